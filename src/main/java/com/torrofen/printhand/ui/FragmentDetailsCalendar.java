/*
 * Detail fragment that picks a date range for printing either calendar events or the call log,
 * depending on the shown type. A single range field covers both modes: call-log codes are the
 * calendar codes plus 10, and dialog indexes are converted back and forth. After a range is
 * chosen, calculateDates rebuilds start and end from today's bounds and displayDates refreshes the
 * options. The print button checks the range and asks the matching preview class whether any data
 * exists before it launches the preview.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.OptionView;

import java.util.Date;

public class FragmentDetailsCalendar extends FragmentDetails {

	static final String dateFormat = "%x";
	/**
	 * These values double as indexes into the calendar_ranges string array. RANGE_CUSTOM must stay
	 * index 4.
	 */
	static final int RANGE_TODAY = 0;
	static final int RANGE_TOMORROW = 1;
	static final int RANGE_7DAYS = 2;
	static final int RANGE_30DAYS = 3;
	static final int RANGE_CUSTOM = 4;

	/* Callog ranges start from value = 10 */
	static final int RANGE_TODAY_2 = RANGE_TODAY + 10;
	/**
	 * Call-log ranges look backwards, so index 1 means yesterday here rather than tomorrow.
	 * Subtracting 10 gives the index into call_log_ranges.
	 */
	static final int RANGE_YESTERDAY = RANGE_TOMORROW + 10;
	static final int RANGE_PAST7DAYS = RANGE_7DAYS + 10;
	static final int RANGE_PAST30DAYS = RANGE_30DAYS + 10;
	static final int RANGE_CUSTOM_2 = RANGE_CUSTOM + 10;

	Activity mActivity;
	int range;
	boolean isCalendar, isCallLog;
	String []ranges;
	OptionView optionRange;
	OptionView optionFrom;
	OptionView optionTo;
	Time start, end, today_start, today_end;
	View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = null;
		if (container != null) {
			mActivity = getActivity();
			isCalendar = "calendar".equals(getShownType());
			isCallLog = "call_log".equals(getShownType());
			
			root = inflater.inflate(R.layout.fragment_details_calendar, null);
			root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// Both modes start with a 7-day window: the next 7 days for the calendar and the past
			// 7 days for the call log.
			range = isCalendar ? RANGE_7DAYS : RANGE_PAST7DAYS;

			ranges = getResources().getStringArray(isCalendar ?
					R.array.calendar_ranges : R.array.call_log_ranges);

			optionRange = (OptionView) root.findViewById(R.id.option_range);
			optionRange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(R.string.label_date_range);
					// The dialog index is the stored range minus 10 in call-log mode. For example,
					// RANGE_PAST7DAYS (12) preselects item 2.
					builder.setSingleChoiceItems(ranges,
							isCalendar ? range : range - 10,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// Choosing custom leaves start and end as they were, because
							// calculateDates has no custom case. It only enables the date pickers.
							range = isCalendar ? item : item + 10;
							calculateDates();
							displayDates();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			optionFrom = (OptionView) root.findViewById(R.id.option_from);
			optionFrom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DatePickerDialog dialog = new DatePickerDialog(
							mActivity,
							startDateSetListener,
							start.year,
							start.month,
							start.monthDay);
					dialog.show();
				}
			});

			optionTo = (OptionView) root.findViewById(R.id.option_to);
			optionTo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DatePickerDialog dialog = new DatePickerDialog(
							mActivity,
							endDateSetListener,
							end.year,
							end.month,
							end.monthDay);
					dialog.show();
				}
			});

			// The order matters. calculateDates copies today_start and today_end, and displayDates
			// formats start and end, so each step needs the fields set by the one before it.
			populateToday();
			calculateDates();
			displayDates();

			View buttonPrint = root.findViewById(R.id.button_print);
			buttonPrint.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						((ActivityBase) mActivity)
								.alertStatusDialog(getResources().getString(
										R.string.label_processing));
						// An end before the start only shows a toast and closes the status dialog.
						// No data is checked.
						if (end.before(start)) {
							Toast.makeText(mActivity,R.string.toast_incorrect_date_range,Toast.LENGTH_LONG).show();
							((ActivityBase) mActivity).stopStatusDialog();
						} else {
							((ActivityBase) mActivity)
									.alertStatusDialog(getResources().getString(
											R.string.label_processing));
							Intent startIntent = new Intent();
							boolean startActivity = true;
							if (isCalendar) {
								startActivity = ActivityPreviewCalendar.checkData(
										start.toMillis(false),
										end.toMillis(false));
								startIntent.setClass(mActivity,
										ActivityPreviewCalendar.class);
							}
							else if (isCallLog) {
								startActivity = ActivityPreviewCallLog.checkData(
										start.toMillis(false),
										end.toMillis(false));
								startIntent.setClass(mActivity,
										ActivityPreviewCallLog.class);
							}
							((ActivityBase) mActivity).stopStatusDialog();
							// checkData gets the same millisecond bounds that are later passed to
							// the preview. If it returns false, an "empty" toast is shown instead
							// of the preview.
							if (startActivity) {
								startIntent.putExtra("type", getShownType());
								startIntent.putExtra("start",
										start.toMillis(false));
								startIntent
										.putExtra("end", end.toMillis(false));
								startActivityForResult(startIntent, 10);
							} else {
								((ActivityBase) mActivity).stopStatusDialog();
								Toast t = Toast.makeText(
										getActivity(),
										isCalendar ? R.string.toast_empty_calendar
												: R.string.toast_empty_call_log,
										Toast.LENGTH_LONG);
								t.show();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			});

			result = root;
		}

		return result;
	}

	/**
	 * Today's bounds are local midnight through 23:59:59. Every range is copied from these two
	 * values.
	 */
	private void populateToday() {
		today_start = new Time();
		today_start.set(new Date().getTime());
		today_start.minute = 0;
		today_start.hour = 0;
		today_start.second = 0;

		today_end = new Time(today_start);
		today_end.hour = 23;
		today_end.minute = 59;
		today_end.second = 59;
	}

	/**
	 * Days are shifted on monthDay and then normalized to roll over month ends. For example, day
	 * 28 of a 30-day month plus 6 gives 34, which normalizes to day 4 of the next month. Forward
	 * ranges keep start at today; past ranges keep end at today. Seven days means an offset of 6,
	 * because both end days are included.
	 */
	void calculateDates() {
		switch (range) {
		case RANGE_TODAY:
		case RANGE_TODAY_2:
			start = new Time(today_start);
			end = new Time(today_end);
			return;
		case RANGE_TOMORROW:
			start = new Time(today_start);
			start.monthDay++;
			start.normalize(false);
			end = new Time(today_end);
			end.monthDay++;
			end.normalize(false);
			return;
		case RANGE_7DAYS:
			start = new Time(today_start);
			end = new Time(today_end);
			end.monthDay += 6;
			end.normalize(false);
			return;
		case RANGE_30DAYS:
			start = new Time(today_start);
			end = new Time(today_end);
			end.monthDay += 29;
			end.normalize(false);
			return;
		case RANGE_YESTERDAY:
			start = new Time(today_start);
			start.monthDay--;
			start.normalize(false);
			end = new Time(today_end);
			end.monthDay--;
			end.normalize(false);
			return;
		case RANGE_PAST7DAYS:
			start = new Time(today_start);
			start.monthDay -=6;
			start.normalize(false);
			end = new Time(today_end);
			return;
		case RANGE_PAST30DAYS:
			start = new Time(today_start);
			start.monthDay -= 29;
			start.normalize(false);
			end = new Time(today_end);
			return;
		}
	}

	protected void displayDates() {
		optionRange.setValue(ranges[isCalendar ? range : range - 10]);
		// The from and to pickers can only be edited for the custom range in either mode.
		boolean enabled = range == RANGE_CUSTOM
				|| range == RANGE_CUSTOM_2;
		optionFrom.setValue(start.format(dateFormat));
		optionFrom.setEnabled(enabled);
		optionTo.setValue(end.format(dateFormat));
		optionTo.setEnabled(enabled);
	}

	/**
	 * Only the date fields change. start keeps its time of day from the last calculated range,
	 * which is midnight, and is not normalized here.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			start.year = year;
			start.month = monthOfYear;
			start.monthDay = dayOfMonth;
			displayDates();
		}
	};

	/**
	 * end keeps its 23:59:59 time, so a picked end day is included in full.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			end.year = year;
			end.month = monthOfYear;
			end.monthDay = dayOfMonth;
			displayDates();
		}
	};

}
