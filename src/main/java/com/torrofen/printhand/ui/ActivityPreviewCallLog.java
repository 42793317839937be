package com.torrofen.printhand.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateUtils;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview and print of the calls between the "start" and "end" extras (milliseconds), one line
 * per call: date, number or name, and duration in seconds.
 */
public class ActivityPreviewCallLog extends ActivityPreviewRendered {

	private static Cursor query(long from, long to) {
		// Both ends are inclusive, so a call at exactly "end" is listed. readCalls reads the
		// columns by index in this order.
		return PrintHand.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] {CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION},
				CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " <= ?",
				new String[] {String.valueOf(from), String.valueOf(to)}, CallLog.Calls.DATE + " ASC");
	}

	/** Whether the range holds at least one call. */
	public static boolean hasCalls(long from, long to) {
		Cursor cursor = query(from, to);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	static List<String> readCalls(long from, long to) {
		List<String> lines = new ArrayList<String>();
		Cursor cursor = query(from, to);
		if (cursor == null) {
			return lines;
		}
		try {
			while (cursor.moveToNext()) {
				String when = DateUtils.formatDateTime(PrintHand.getContext(), cursor.getLong(0),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
				// The cached contact name when there is one, else the raw number.
				String who = cursor.getString(2) != null ? cursor.getString(2) : cursor.getString(1);
				// Duration in seconds, e.g. 125 prints as 02:05 and 3725 as 1:02:05.
				lines.add(when + "  " + who + "  " + DateUtils.formatElapsedTime(cursor.getLong(3)));
			}
		} finally {
			cursor.close();
		}
		return lines;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showLines(readCalls(getIntent().getLongExtra("start", 0), getIntent().getLongExtra("end", 0)),
				getString(R.string.label_call_log));
	}
}
