package com.torrofen.printhand;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contact names of phone numbers, looked up once each; an address with no contact stands for
 * itself.
 */
public class ContactInfoCache {
	private final Context context;
	private final Map<String, String> names = new ConcurrentHashMap<String, String>();

	public ContactInfoCache(Context context) {
		// Keeps the application context so a long-lived cache does not hold an activity.
		this.context = context.getApplicationContext();
	}

	public String getContactName(String address) {
		// Null or empty addresses give "" and are never cached, since ConcurrentHashMap rejects
		// null keys.
		if (TextUtils.isEmpty(address)) {
			return "";
		}
		// Two threads can both miss and query the same address. Each stores the same kind of
		// answer, and the last put wins.
		String name = names.get(address);
		if (name == null) {
			name = lookup(address);
			// The address fallback is cached too, so a contact added later is not seen for that
			// address while this cache lives.
			names.put(address, name);
		}
		return name;
	}

	private String lookup(String address) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
				return c.getString(0);
			}
		} catch (Exception e) {
			// no contacts access: the address is shown instead
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return address;
	}
}
