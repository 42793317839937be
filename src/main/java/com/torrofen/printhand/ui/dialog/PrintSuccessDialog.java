/*
 * Dialog shown after a print or scan job ends, built from arguments written by newInstance. It
 * handles three cases: a cancelled job, a completed job with a plain OK button, and a completed
 * job with a rating prompt. A static jobCode adds a sent-job message and is cleared once shown.
 * Buttons store the "don't ask" checkbox under "dontshowprintsuccess" or "dontshowrate". The
 * rating path leads either to the store page or to a contact-support dialog that composes a
 * feedback email.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printservice.Printer;
import com.torrofen.printhand.premium.R;

import app.crash.CrashReporter;
import app.common.DeviceInfo;

public class PrintSuccessDialog extends DialogFragment {
	/**
	 * Assigned in onCreateDialog; the helper dialogs and sendFeedbackEmail depend on it, so they
	 * only work after that call.
	 */
	private ActivityBase dialogActivity;

	/**
	 * prefs and dontAsk are both set in onCreateDialog and read by setDontShowFlag when a button
	 * is pressed.
	 */
	private SharedPreferences prefs;
	private CheckBox dontAsk;

	/**
	 * Static, so it is shared by every instance. The next onCreateDialog consumes it and resets it
	 * to null.
	 */
	public static String jobCode;
	
	/**
	 * Restored from the arguments in onCreateDialog; a missing "scanning" key yields false.
	 */
	private boolean scanning;

	/**
	 * Reached from the "not really" button. OK composes the feedback email, and the other button
	 * only closes.
	 */
	private void showContactSupportDialog() {
		AlertDialog contactSupportDialog = new AlertDialog.Builder(dialogActivity)
			.setTitle(getString(R.string.app_name))
			.setMessage(R.string.dialog_satisfied_contact_support_message)
			.setPositiveButton(R.string.button_ok_sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					sendFeedbackEmail();
				}
			})
			.setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.create();
		contactSupportDialog.show();
	}
	
	/**
	 * Opens the app's own package page through a market URI, with flags that keep the store screen
	 * off the task's history.
	 */
	private void showRateDialog() {
		AlertDialog rateDialog = new AlertDialog.Builder(dialogActivity)
		.setTitle(getString(R.string.app_name))
		.setMessage(R.string.dialog_satisfied_rate_message)
		.setPositiveButton(R.string.button_ok_sure,
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=" + PrintHand.getContext().getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				dialogActivity.startActivity(intent);
			}
			}
		).setNegativeButton(R.string.button_no_thanks,
			new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}
		).create();
	rateDialog.show();
	}
	
	
	/**
	 * Requires arguments, as set by newInstance; getArguments returning null would throw here.
	 * Missing booleans read as false and missing ints as 0.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		dialogActivity = (ActivityBase) this.getActivity();
		
		Bundle arg = this.getArguments();
		boolean reviewOption = arg.getBoolean("rateApp");
		boolean isCancelled = arg.getBoolean("canceled");
		int pagesCount = arg.getInt("pagesCount");
		int printedCount = arg.getInt("pagesPrinted");
		scanning = arg.getBoolean("scanning");
		
		View dialogView = dialogActivity.getLayoutInflater().inflate(R.layout.dialog_fragment_printsuccess, null);

		prefs = PreferenceManager.getDefaultSharedPreferences(dialogActivity);
		dontAsk = (CheckBox) dialogView.findViewById(R.id.check_dontask);
		// The checkbox starts from the stored "dontshowprintsuccess" value; the rating branch
		// overrides this with true.
		dontAsk.setChecked(prefs.getBoolean("dontshowprintsuccess", false));

		AlertDialog.Builder alert = new AlertDialog.Builder(dialogActivity).setView(dialogView).setTitle(getString(R.string.app_name));
		
		TextView tv = (TextView) dialogView.findViewById(R.id.printsuccess_message);
		// This text survives only in the plain, non-scanning completion case. The cancelled,
		// scanning and rating branches overwrite the same TextView.
		if (jobCode != null) {
			dontAsk.setVisibility(View.GONE);
			
			String message = String.format(getResources().getString(R.string.label_printing_completed_code), jobCode);
			message = PrintHand.getContext().getString(R.string.notification_teamprinter_job_sent) + ". " + message;
			
			tv.setText(message);
			
			jobCode = null;
		}
		if (isCancelled) {
			dontAsk.setVisibility(View.GONE);

			String message = scanning ? getString(R.string.label_scanning_canceled)
					: getString(R.string.label_printing_canceled);
			// Example: 3 of 10 pages printed formats the count string with (3, 10). Zero printed
			// pages picks the "nothing" variant for scan or print.
			if (printedCount != 0) {
				message += " " + String.format(getString(R.string.label_printing_canceled_count), printedCount, pagesCount);
			} else {
				if (scanning) {
					message += " " + getString(R.string.label_scanning_canceled_nothing);
				} else {
					message += " " + getString(R.string.label_printing_canceled_nothing);
				}
			}
			
			tv.setText(message);
			
			alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
		} else {
			// Without a rating prompt, OK stores the checkbox under "dontshowprintsuccess". For
			// printing, the text stays as laid out or as set from jobCode.
			if (!reviewOption) {
				alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setDontShowFlag("dontshowprintsuccess");
						dialog.cancel();
					}
				});
				if (scanning) {
					tv.setText(getString(R.string.label_scanning_completed));
				}
			} else {
				// With the checkbox preset to checked, every button stores "dontshowrate" as true
				// unless the user unchecks it first.
				dontAsk.setChecked(true);

				String message = scanning ? getString(R.string.label_scanning_completed)
						: getString(R.string.label_printing_completed);
				message += " " + String.format(getString(R.string.dialog_satisfied_message), getString(R.string.app_name));
				tv.setText(message);

				alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setDontShowFlag("dontshowrate");
						dialog.cancel();
					}
				}).setNeutralButton(R.string.button_not_really, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setDontShowFlag("dontshowrate");
						showContactSupportDialog();
					}
				}).setPositiveButton(R.string.button_sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setDontShowFlag("dontshowrate");
						showRateDialog();
					}
				});
			}
		}
		
		return alert.create();
	}

	/**
	 * Builds the app, vendor, Android, device and optional printer lines, then opens an email
	 * chooser. Any exception is printed, reported and otherwise swallowed.
	 */
	public void sendFeedbackEmail() {
		try {
			String appVersion = AppUtils.getAppVersionName(dialogActivity);
			String imei = AppUtils.getBuildDay(dialogActivity);
			String appMessage = String.format(dialogActivity.getResources().getString(R.string.app_version), appVersion) + (PrintHand.isPremium() ? " Premium" : "") + ", build " + imei;
			
			String campaignId = CampaignUtils.getCampaignId();
			// An empty campaign id is reported as the Google Play vendor.
			String vendorMessage = campaignId.equals("") ? "Google Play" : campaignId;

            Printer printer = PrintHand.printerManager.getCurrentPrinter();
            String printerMessage = "";
            // The printer block is added only when a current printer exists; otherwise it stays
            // empty.
            if (printer != null) {
                printerMessage = "Printer:\n"+
                        "\tName: " + printer.getName() +"\n"+
                        "\tDescription: " + printer.getDescription()+"\n"+
                        "\tDriver name: " + printer.getDriverName()+"\n\n";
            }

			String to = dialogActivity.getResources().getString(R.string.email);
			String subject = String.format(dialogActivity.getResources().getString(R.string.label_email_feedback_header), dialogActivity.getResources().getString(R.string.app_name));
			// The device id is appended so the support subject identifies the device.
			subject += " " + DeviceInfo.getDeviceId(PrintHand.getContext());
            String message = "";
            message += "Application: " + appMessage + "\n";
            message += "Vendor: " + vendorMessage + "\n";
            message += "Android: " + Build.VERSION.RELEASE + "\n";
            message += "Device: " + Build.MODEL + "\n\n";
            message += printer != null ? printerMessage : "";

			String title = dialogActivity.getResources().getString(R.string.label_choose_email_app);
            // ACTION_SENDTO with a mailto URI restricts the chooser to apps that handle email.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            dialogActivity.startActivity(Intent.createChooser(intent, title));
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.reportException(e);
		}
	}

	/**
	 * Writes the current checkbox state under the given key; apply saves it asynchronously.
	 */
	private void setDontShowFlag(String pref) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(pref, dontAsk.isChecked());

		// Apply the edits!
		editor.apply();
	}
	
	/**
	 * Packs all inputs into the argument bundle, so onCreateDialog can read them even after the
	 * fragment is recreated.
	 */
	public static PrintSuccessDialog newInstance(boolean rateApp, boolean isCancelled, int pagesCount, int printedCount) {
		PrintSuccessDialog f = new PrintSuccessDialog();
		
		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putBoolean("rateApp", rateApp);
		args.putBoolean("canceled", isCancelled);
		args.putInt("pagesCount", pagesCount);
		args.putInt("pagesPrinted", printedCount);
		f.setArguments(args);
		
		// Only the five-argument overload sets scanning; it also stores it in the arguments so it
		// is restored when the fragment is recreated.
		f.scanning = false;

		return f;
	}
	
	/**
	 * Builds on the four-argument version and then adds the scanning flag to its bundle.
	 */
	public static PrintSuccessDialog newInstance(boolean rateApp, boolean isCancelled, int pagesCount, int printedCount, boolean scanning) {
		PrintSuccessDialog f = newInstance(rateApp, isCancelled, pagesCount, printedCount);
		f.scanning = scanning;
		f.getArguments().putBoolean("scanning", scanning);
		
		return f;
	}
	
}
