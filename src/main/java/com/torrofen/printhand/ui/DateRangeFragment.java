/*
 * Lets the user pick a date range for printing either calendar events or call log entries, with
 * the mode chosen by getType2(), and then opens the matching preview screen for that range. A
 * single rangeIndex drives the screen: the range dialog sets it, updateRange turns it into
 * fromTime and toTime measured from today's bounds, and refreshViews shows the label and dates.
 * The calendar uses indices 0 to 4 and the call log uses 10 to 14, so for the call log the list
 * position is offset by 10. The print button checks the range, asks the preview class whether
 * anything falls inside it, and starts that preview with the range in milliseconds.
 */
package com.torrofen.printhand.ui;

import androidx.fragment.app.FragmentTransaction;
import android.Manifest;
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

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printhand.util.PermissionUtils;

import java.util.Date;

public class DateRangeFragment extends DetailsFragment {
	
	Activity activity;
	boolean isCalendar;
	boolean isCallLog;
	View rootView;
	
	OptionView rangeOption;
	OptionView fromOption;
	OptionView toOption;
	
	String[] rangeLabels;
	
	/**
	 * Current range choice; onCreateView sets it to 2 for the calendar or 12 for the call log
	 * before the first updateRange.
	 */
	int rangeIndex;
	/**
	 * Bounds of the chosen range; updateRange replaces them with new objects, while the date
	 * pickers edit them in place for the custom range.
	 */
	Time fromTime;
    Time toTime;
	/**
	 * Today's local midnight and 23:59:59, computed by initToday each time the view is created;
	 * every preset range starts from copies of these.
	 */
	Time todayStart;
    Time todayEnd;
	
	/**
	 * Maps rangeIndex back to a label position, so call log index 13 shows rangeLabels[3]. The
	 * date rows can only be edited for the custom choice (4 or 14), and %x formats each date in
	 * the locale's date format.
	 */
	protected void refreshViews() {
		rangeOption.setValue(rangeLabels[isCalendar ? rangeIndex : rangeIndex - 10]);
		boolean dateRangeMode = rangeIndex == 4 || rangeIndex == 14;
		fromOption.setValue(fromTime.format("%x"));
		fromOption.setEnabled(dateRangeMode);
		toOption.setValue(toTime.format("%x"));
		toOption.setEnabled(dateRangeMode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container nothing is built, so none of the listeners below are set.
		if (container == null) {
			return null;
		}

		activity = getActivity();

		isCalendar = "calendar".equals(getType2());
		isCallLog = "call_log".equals(getType2());

		rootView = inflater.inflate(R.layout.fragment_details_calendar, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		rangeIndex = isCalendar ? 2 :  12;
		rangeLabels = getResources().getStringArray(isCalendar ? R.array.calendar_ranges : R.array.call_log_ranges);

		rangeOption = (OptionView) rootView.findViewById(R.id.option_range);
		rangeOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.label_date_range);
				// The checked item is the label position, so the call log index is shifted down by
				// 10; the chosen position is shifted back up before updateRange runs.
				builder.setSingleChoiceItems(rangeLabels, isCalendar ? rangeIndex : rangeIndex - 10, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						rangeIndex = isCalendar ? which :  which + 10;
						updateRange();
						refreshViews();
					}
				});
				builder.create().show();
				
			}
		});
		
		fromOption = (OptionView) rootView.findViewById(R.id.option_from);
		fromOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the current from date; Time.month is zero-based, which
				// matches the month that DatePickerDialog expects.
				new DatePickerDialog(activity, fromDateListener, fromTime.year, fromTime.month, fromTime.monthDay).show();
			}
		});
		
		toOption = (OptionView) rootView.findViewById(R.id.option_to);
		toOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(activity, toDateListener, toTime.year, toTime.month, toTime.monthDay).show();
			}
		});
		
		// today
		initToday();
		// initToday must run first because updateRange copies todayStart and todayEnd, and
		// updateRange must run before refreshViews, which formats fromTime and toTime.
		updateRange();
		refreshViews();

		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					((ActivityBase) activity).showProgressMessage(getResources().getString(R.string.label_processing));

					// A range that ends before it starts is refused with a toast and the progress
					// message is taken down; equal bounds are allowed.
					if (toTime.before(fromTime)) {
						Toast.makeText(activity, R.string.toast_incorrect_date_range, Toast.LENGTH_LONG).show();
						((ActivityBase) activity).dismissProgress();
						return;
					} else {
						((ActivityBase) activity).showProgressMessage(getResources().getString(R.string.label_processing));
					} 
					
					boolean isNotEmpty = true;
					Intent intent = new Intent();
					
					if (isCalendar) {
						// Both bounds are passed as epoch milliseconds in local time; a calendar
						// range from the 3rd at 00:00:00 to the 9th at 23:59:59 covers seven whole
						// days.
						isNotEmpty = ActivityPreviewCalendar.hasEvents(fromTime.toMillis(false), toTime.toMillis(false));
						intent.setClass(activity, ActivityPreviewCalendar.class);
					} else if (isCallLog) {
						isNotEmpty = ActivityPreviewCallLog.hasCalls(fromTime.toMillis(false), toTime.toMillis(false));
						intent.setClass(activity, ActivityPreviewCallLog.class);
					}

					((ActivityBase) activity).dismissProgress();

					// The preview opens only when the range is not empty; request code 10 marks
					// the result that comes back from it.
					if (isNotEmpty) {

						intent.putExtra("type", getType2());
						intent.putExtra("start", fromTime.toMillis(false));
						intent.putExtra("end", toTime.toMillis(false));

						startActivityForResult(intent, 10);

					} else {

						((ActivityBase) activity).dismissProgress();

						Toast.makeText(getActivity(), (isCalendar ?
								R.string.toast_empty_calendar :
								R.string.toast_empty_call_log),
								Toast.LENGTH_LONG).show();

					}

				} catch (Exception e) {
					e.printStackTrace();
					((ActivityBase) activity).dismissProgress();
					// A SecurityException from the event or call query means read permission is
					// missing, so the user sees the rationale for the permission this mode needs.
					if (e instanceof SecurityException) {
						showChoiceDialog(new String[] {isCallLog ? Manifest.permission.READ_CALL_LOG : Manifest.permission.READ_CALENDAR},
								(isCallLog ? R.string.permission_rationale_calllog : R.string.permission_rationale_calendar));
					}
				}
			}
		});

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	  super.onActivityCreated(savedInstanceState);
	  // the call log view is replaced by the policies page instead of asking for the permission
	  if (isCallLog) {
	      if(getFragmentManager() != null) {
	          FragmentTransaction callLog = getFragmentManager().beginTransaction();
	          // The container id depends on the host: the two phone detail activities use
	          // details_content, and any other host uses details.
	          callLog.replace(activity instanceof ActivityDetails || activity instanceof ActivityPrinterDetails ? R.id.details_content : R.id.details, new GooglePoliciesFragment());
	          callLog.commitAllowingStateLoss();
	      }
	  } else {
          String permission = isCallLog ? Manifest.permission.READ_CALL_LOG : Manifest.permission.READ_CALENDAR;
          // Calendar mode asks for permission as soon as the fragment is attached, so a denial is
          // known before the print button is pressed.
          boolean hasPermissions = PermissionUtils.hasAllPermissions(requireContext(), permission);
          if (!hasPermissions) {
              requestPermissions(new String[] {permission}, 34556);
          }
      }
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The outcome is judged by checking the permissions again rather than by reading
        // grantResults; if any is still missing, the rationale dialog is shown.
        if (requestCode == 34556) {
            boolean hasPermissions = PermissionUtils.hasAllPermissions(requireContext(), permissions);
            if (!hasPermissions) {
                showChoiceDialog(permissions, (isCallLog ? R.string.permission_rationale_calllog : R.string.permission_rationale_calendar));
            }
        }
	}

	/**
	 * Takes the current moment in the local time zone and clears the time of day; todayEnd is a
	 * copy set to the last second of the same day.
	 */
	private void initToday() {
		todayStart = new Time();
		todayStart.set(new Date().getTime());
		todayStart.minute = 0;
		todayStart.hour = 0;
		todayStart.second = 0;
		todayEnd = new Time(todayStart);
		todayEnd.hour = 23;
		todayEnd.minute = 59;
		todayEnd.second = 59;
	}

	// indices 0-4 are calendar ranges, 10-14 call log ranges; 4 and 14 keep the chosen dates
	void updateRange() {
		switch (rangeIndex) {
		
		case 0:
		case 10:
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			break;
		
		case 1:
			fromTime = new Time(todayStart);
			fromTime.monthDay++;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			toTime.monthDay++;
			toTime.normalize(false);
			break;
			
		case 2:
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			toTime.monthDay += 6;
			toTime.normalize(false);
			break;
			
		case 3:
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			toTime.monthDay += 29;
			toTime.normalize(false);
			break;
			
		case 11:
			fromTime = new Time(todayStart);
			fromTime.monthDay--;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			toTime.monthDay--;
			toTime.normalize(false);
			break;
	
		case 12:
			fromTime = new Time(todayStart);
			fromTime.monthDay -= 6;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			break;
	
		case 13:
			fromTime = new Time(todayStart);
			fromTime.monthDay -= 29;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			break;
		}
	}
	
	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Only the date fields change, so the from bound keeps the 00:00:00 time set by
			// updateRange; the fields are not normalized here.
			fromTime.year = year;
			fromTime.month = monthOfYear;
			fromTime.monthDay = dayOfMonth;
			refreshViews();
		}
	};
	
	private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The to bound keeps its 23:59:59 time, so the whole of the picked end date is
			// included.
			toTime.year = year;
			toTime.month = monthOfYear;
			toTime.monthDay = dayOfMonth;
			refreshViews();
		}
	};
	
}
