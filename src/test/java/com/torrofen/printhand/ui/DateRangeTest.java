package com.torrofen.printhand.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.Time;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRestrictionsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar and call log panes pick a date range: presets look ahead for events and back for
 * calls; only the custom range lets the dates be edited.
 */
@RunWith(RobolectricTestRunner.class)
public class DateRangeTest {

	@Before
	public void emptyRestrictions() {
		// A device answers an empty bundle when no restrictions are set.
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		((ShadowRestrictionsManager) Shadow.extract(restrictions)).setApplicationRestrictions(new Bundle());
	}

	private static final long DAY = 24L * 60 * 60 * 1000;

	private DateRangeFragment pane(String type) {
		// setup() runs the activity through create, start and resume, so the fragment is attached
		// when it is looked up.
		ActivityDetails activity = Robolectric.buildActivity(ActivityDetails.class, new Intent().putExtra("type", type)).setup().get();
		return (DateRangeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
	}

	private static long days(Time from, Time to) {
		// Rounding to whole days absorbs a daylight-saving hour: a week that loses one hour spans
		// 167 hours, 6.96 days, which still rounds to 7.
		return Math.round((to.toMillis(false) - from.toMillis(false)) / (double) DAY);
	}

	@Test
	public void calendarLooksSevenDaysAhead() {
		DateRangeFragment calendar = pane("calendar");
		assertEquals(2, calendar.rangeIndex);
		assertEquals(calendar.todayStart.toMillis(false), calendar.fromTime.toMillis(false));
		assertEquals(7, days(calendar.fromTime, calendar.toTime));
		assertFalse(calendar.fromOption.isEnabled());
	}

	@Test
	public void callLogRangesLookBackAndYesterdayIsOneDay() {
		// The call log pane gives way to the policies page, so its ranges (10 to 14) are checked
		// on the calendar pane's fragment.
		DateRangeFragment callLog = pane("calendar");
		callLog.rangeIndex = 12;
		callLog.updateRange();
		assertEquals(callLog.todayEnd.toMillis(false), callLog.toTime.toMillis(false));
		assertEquals(7, days(callLog.fromTime, callLog.toTime));

		callLog.rangeIndex = 11;
		callLog.updateRange();
		// Yesterday has to end before today starts.
		assertTrue(callLog.toTime.toMillis(false) < callLog.todayStart.toMillis(false));
		assertEquals(1, days(callLog.fromTime, callLog.toTime));
	}

	@Test
	public void customRangeKeepsTheChosenDatesAndEnablesThem() {
		DateRangeFragment calendar = pane("calendar");
		calendar.rangeIndex = 4;
		// Read before updateRange, to show that the custom range keeps the dates it already had.
		long from = calendar.fromTime.toMillis(false);
		calendar.updateRange();
		calendar.refreshViews();
		assertEquals(from, calendar.fromTime.toMillis(false));
		assertTrue(calendar.fromOption.isEnabled());
		assertTrue(calendar.toOption.isEnabled());
	}

	@Test
	public void aRangeEndingBeforeItStartsIsNotPrinted() {
		DateRangeFragment calendar = pane("calendar");
		calendar.rangeIndex = 4;
		// A copy of fromTime, so moving toTime back leaves the start where it was.
		calendar.toTime = new Time(calendar.fromTime);
		calendar.toTime.monthDay -= 3;
		// normalize carries the negative day into the previous month, e.g. the 2nd minus 3 days
		// becomes the last day but one of the month before.
		calendar.toTime.normalize(false);
		calendar.rootView.findViewById(R.id.button_print).performClick();
		assertEquals(calendar.getString(R.string.toast_incorrect_date_range), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** A calendar provider that, like the system one, refuses callers without READ_CALENDAR. */
	public static class GuardedCalendar extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			throw new SecurityException("Permission Denial: requires android.permission.READ_CALENDAR");
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void printWithoutCalendarPermissionShowsThePermissionPane() {
		// The provider is registered before the pane is built, so the query that printing makes
		// hits it and gets the SecurityException.
		Robolectric.setupContentProvider(GuardedCalendar.class, CalendarContract.AUTHORITY);
		DateRangeFragment calendar = pane("calendar");
		ActivityDetails activity = (ActivityDetails) calendar.getActivity();
		calendar.rootView.findViewById(R.id.button_print).performClick();
		// The switch to the permission pane is posted to the main looper, so it must run before
		// the fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_content) instanceof PermissionRequiredFragment);
	}
}
