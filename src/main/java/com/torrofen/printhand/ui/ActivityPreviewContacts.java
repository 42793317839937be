package com.torrofen.printhand.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.torrofen.printhand.PrintHand;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview and print of the contacts whose ids are in the "data" extra: each contact's name, then
 * its phone numbers and e-mail addresses, then a blank line. Ids of 0 are unchecked rows.
 */
public class ActivityPreviewContacts extends ActivityPreviewRendered {

	/**
	 * Each value goes on its own line, indented four spaces under the name. No rows add no lines.
	 */
	private static void addValues(List<String> lines, android.net.Uri uri, String column, String contactColumn, int id) {
		Cursor cursor = PrintHand.getContext().getContentResolver().query(uri, new String[] {column},
				contactColumn + " = ?", new String[] {String.valueOf(id)}, null);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				lines.add("    " + cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
	}

	static List<String> readContacts(int[] ids) {
		List<String> lines = new ArrayList<String>();
		// A missing "data" extra gives an empty preview.
		if (ids == null) {
			return lines;
		}
		for (int id : ids) {
			if (id == 0) {
				continue;
			}
			Cursor cursor = PrintHand.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] {ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + " = ?",
					new String[] {String.valueOf(id)}, null);
			if (cursor == null) {
				continue;
			}
			try {
				// An id with no contact adds nothing, not even the blank line; the finally still
				// closes the cursor.
				if (!cursor.moveToFirst()) {
					continue;
				}
				// A null name still gives a line, so the numbers and addresses keep their heading.
				lines.add(cursor.getString(0) != null ? cursor.getString(0) : "");
			} finally {
				cursor.close();
			}
			addValues(lines, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
			addValues(lines, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);
			lines.add("");
		}
		return lines;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showLines(readContacts(getIntent().getIntArrayExtra("data")), "");
	}
}
