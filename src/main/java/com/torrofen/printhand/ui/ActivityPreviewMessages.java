package com.torrofen.printhand.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.MessageHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview and print of the text message conversations chosen in the messages pane ("data", an
 * array of MessageHeader): for each one its contact, then every message with its date, oldest
 * first, then a blank line.
 */
public class ActivityPreviewMessages extends ActivityPreviewRendered {

	/**
	 * A null array gives an empty list. Each header adds its contact line, its messages and one
	 * blank line.
	 */
	static List<String> readConversations(MessageHeader[] headers) {
		List<String> lines = new ArrayList<String>();
		if (headers == null) {
			return lines;
		}
		for (MessageHeader header : headers) {
			// Shows "name (number)", or only the name, or only the number when there is no name
			// ("null" if both are missing).
			lines.add(header.from != null ? header.from + (header.number != null ? " (" + header.number + ")" : "") : String.valueOf(header.number));
			Cursor cursor = PrintHand.getContext().getContentResolver().query(Uri.parse("content://sms"),
					new String[] {"date", "body"}, "thread_id = ?", new String[] {String.valueOf(header.thread_id)}, "date ASC");
			// ContentResolver.query may return null, for example without SMS access; that
			// conversation then shows only its contact line.
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						String when = DateUtils.formatDateTime(PrintHand.getContext(), cursor.getLong(0),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
						String body = cursor.getString(1) != null ? cursor.getString(1) : "";
						// A multi-line body gives one line per text line, with the date only on
						// the first. Example: "a\nb" gives "<date>  a" and "  b".
						for (String part : body.split("\n")) {
							lines.add(when + "  " + part);
							when = "";
						}
					}
				} finally {
					cursor.close();
				}
			}
			lines.add("");
		}
		return lines;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Serializable data = getIntent().getSerializableExtra("data");
		MessageHeader[] headers = null;
		// Anything other than an array leaves headers null and shows an empty list; an element
		// that is not a MessageHeader throws here.
		if (data instanceof Object[]) {
			Object[] items = (Object[]) data;
			headers = new MessageHeader[items.length];
			for (int i = 0; i < items.length; i++) {
				headers[i] = (MessageHeader) items[i];
			}
		}
		showLines(readConversations(headers), "");
	}
}
