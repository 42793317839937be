package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview and print of the calendar events between the "start" and "end" extras (milliseconds),
 * one line per event: its time and title.
 */
public class ActivityPreviewCalendar extends ActivityPreviewRendered {

	/**
	 * readEvents reads these columns by index 0 to 3, so their order here must not change.
	 */
	private static final String[] PROJECTION = {CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
			CalendarContract.Instances.TITLE, CalendarContract.Instances.ALL_DAY};

	private static Cursor query(long from, long to) {
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// The range goes into the Instances URI as two path segments, begin then end.
		ContentUris.appendId(builder, from);
		ContentUris.appendId(builder, to);
		return PrintHand.getContext().getContentResolver().query(builder.build(), PROJECTION, null, null,
				CalendarContract.Instances.BEGIN + " ASC");
	}

	/** Whether the range holds at least one event. */
	public static boolean hasEvents(long from, long to) {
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

	static List<String> readEvents(long from, long to) {
		List<String> lines = new ArrayList<String>();
		Cursor cursor = query(from, to);
		if (cursor == null) {
			return lines;
		}
		try {
			while (cursor.moveToNext()) {
				// All-day events show only the date; timed events show date and time.
				boolean allDay = cursor.getInt(3) != 0;
				String when = DateUtils.formatDateRange(PrintHand.getContext(), cursor.getLong(0), cursor.getLong(1),
						allDay ? DateUtils.FORMAT_SHOW_DATE : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
				// A null title leaves only the time followed by two spaces.
				lines.add(when + "  " + (cursor.getString(2) != null ? cursor.getString(2) : ""));
			}
		} finally {
			cursor.close();
		}
		return lines;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra reads as 0 milliseconds.
		showLines(readEvents(getIntent().getLongExtra("start", 0), getIntent().getLongExtra("end", 0)),
				getString(R.string.label_calendar));
	}
}
