/*
 * Builds the end-of-job alert dialog shown after a print or scan finishes or is canceled, plus a
 * survey invitation variant. The static factories pack flags and page counts into the fragment
 * arguments, and onCreateDialog reads them back. It then picks banner images and text by the
 * PrintHand.is_hm and PrintHand.is_h2p flags and attaches buttons depending on whether the job is
 * a survey, canceled or finished. Button handlers save the checkbox state through checkDontAsk,
 * which relies on prefs and check_dontask having been set in onCreateDialog. The rating path can
 * open a second dialog that leads to a store page or to a prefilled support email built by
 * makeEmail.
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
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printservice.IPrinter;
import com.flurry.android.FlurryAgent;

public class DialogFragmentPrintSuccess extends DialogFragment {

	public static final String TAG = "DialogFragmentPrintSuccess";
	/**
	 * Preference key written by the plain OK button of the finished-job dialog; onCreateDialog
	 * also reads it to seed the checkbox.
	 */
	public static final String SETTING_DONTSHOW = "dontshowprintsuccess";
	/**
	 * Preference key written by each button of the rating prompt; this class writes it but never
	 * reads it.
	 */
	public static final String SETTING_DONTSHOW_RATE = "dontshowrate";
	
	private ActivityBase mActivity;
	/**
	 * Never reassigned, so for is_hm builds the campaign banner and campaign text branches are the
	 * ones taken.
	 */
	private boolean campaign = true;
	
	private CheckBox check_dontask;
	private SharedPreferences prefs;

	/**
	 * Every value goes into the arguments Bundle rather than fields so it survives recreation of
	 * the fragment; onCreateDialog reads them back by the same key strings, so both places must
	 * change together.
	 */
	public static DialogFragmentPrintSuccess newInstance(boolean rateApp, boolean canceled, int pagesCount, int pagesPrinted) {
		DialogFragmentPrintSuccess f = new DialogFragmentPrintSuccess();
		Bundle args = new Bundle();
		args.putBoolean("rateApp", rateApp);
		args.putBoolean("canceled", canceled);
		args.putInt("pagesCount", pagesCount);
		args.putInt("pagesPrinted", pagesPrinted);
		f.setArguments(args);
		// scanDialog defaults to false; the scan variant also stores it in the arguments so it
		// is restored when the fragment is recreated.
		f.scanDialog = false;
		return f;
	}
	
	private boolean scanDialog;
	/**
	 * Reuses the four-value factory, then adds the scanDialog flag to the same arguments, and
	 * onCreateDialog reads that flag back into the field.
	 */
	public static DialogFragmentPrintSuccess newInstance(boolean rateApp, boolean canceled, int pagesCount, int pagesPrinted, boolean isScanDialog) {
		DialogFragmentPrintSuccess d = newInstance(rateApp, canceled, pagesCount, pagesPrinted);
		d.scanDialog = isScanDialog;
		d.getArguments().putBoolean("scanDialog", isScanDialog);
		return d;
	}

	private static String surveyURL = "http://survey.example/survey.php?app=%s&locale=%s";
	/**
	 * Sets only the survey key, so the other keys read as false or 0 in onCreateDialog, where the
	 * survey branch takes precedence over the canceled and rating branches.
	 */
	public static DialogFragmentPrintSuccess newInstanceSurvey() {
		DialogFragmentPrintSuccess f = new DialogFragmentPrintSuccess();
		Bundle args = new Bundle();
		args.putBoolean("survey", true);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast assumes the host activity is an ActivityBase; mActivity is kept for the button
		// handlers and makeEmail, which run after this method returns.
		mActivity = (ActivityBase) getActivity();
		boolean rateApp;
		Bundle bundle = this.getArguments();
		// The rating prompt is offered only when the caller asked for it and the build has an
		// empty campaign ID or one of the two flags set; otherwise a finished job gets a plain OK
		// dialog.
		if ((PrintHand.getCampaignID().equals("") || PrintHand.is_hm || PrintHand.is_h2p) && bundle.getBoolean("rateApp")) {
			rateApp = true;
		} else {
			rateApp = false;
		}
		boolean canceled = bundle.getBoolean("canceled");
		int pagesCount = bundle.getInt("pagesCount");
		int pagesPrinted = bundle.getInt("pagesPrinted");
		boolean survey = bundle.getBoolean("survey");
		// Overwrites the field set by the factory so the value also holds after recreation; a
		// missing key gives false.
		scanDialog = bundle.getBoolean("scanDialog");
		
		int appNameId;
		if (PrintHand.is_hm) {
			appNameId = R.string.app_name_hm;
		} else if (PrintHand.is_h2p) {
			appNameId = R.string.app_name_h2p;
		} else {
			appNameId = R.string.app_name;
		}
		
		View root = mActivity.getLayoutInflater().inflate(R.layout.dialog_fragment_printsuccess, null);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		TextView textView;
		// Banner and ad text apply only when is_hm or is_h2p is set. The drawable is chosen from
		// the current printer's lowercased name: "laser" is checked before "ink", so a name
		// containing both gets the laser image, and a null printer or a name with neither word
		// gets the fallback image.
		if (PrintHand.is_hm || PrintHand.is_h2p) {
			IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
			if (campaign && PrintHand.is_hm) {
				if (printer != null && printer.getName().toLowerCase().contains("laser")) {
					// getIdentifier looks the drawable up by name at runtime and returns 0 if the
					// package has no resource with that name.
					int id = mActivity.getResources().getIdentifier("hammermill_premium_ream", "drawable", mActivity.getPackageName());
					((ImageView) root.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, mActivity.getResources()));
				} else if (printer != null && printer.getName().toLowerCase().contains("ink")) {
					int id = mActivity.getResources().getIdentifier("hammermill_premium_ream2", "drawable", mActivity.getPackageName());
					((ImageView) root.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, mActivity.getResources()));
				} else {
					int id = mActivity.getResources().getIdentifier("hammermill_premium_ream", "drawable", mActivity.getPackageName());
					((ImageView) root.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, mActivity.getResources()));
				}
			} else {
				if (printer != null && printer.getName().toLowerCase().contains("laser")) {
					// Each ternary picks the image named for is_hm and otherwise the one named for
					// is_h2p.
					int id = mActivity.getResources().getIdentifier(PrintHand.is_hm ? "hammermill_laser_print_ream" : "p2h_paper_gray", "drawable", mActivity.getPackageName());
					((ImageView) root.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, this.getResources()));
				} else if (printer != null && printer.getName().toLowerCase().contains("ink")) {
					int id = mActivity.getResources().getIdentifier(PrintHand.is_hm ? "hammermill_inkjet_ream" : "p2h_paper_blue", "drawable", mActivity.getPackageName());
					((ImageView) root.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, this.getResources()));
				} else {
					int id = mActivity.getResources().getIdentifier(PrintHand.is_hm ? "hammermill_color_copy_ream" : "p2h_paper", "drawable", mActivity.getPackageName());
					((ImageView) root.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, this.getResources()));
				}
			}
			root.findViewById(R.id.banner_image).setVisibility(View.VISIBLE);
			
			textView = (TextView) root.findViewById(R.id.ad_text);
			textView.setVisibility(View.VISIBLE);
			// For is_hm with campaign set, the printer-based banner chosen above is replaced by a
			// fixed image along with the text.
			if (PrintHand.is_h2p && survey) {
				textView.setText(getString(R.string.label_happy2print_survey_ad));
			} else if (PrintHand.is_hm) { 
				if (campaign) {
					int id = mActivity.getResources().getIdentifier("hammermill_end_2", "drawable", mActivity.getPackageName());
					((ImageView) root.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, mActivity.getResources()));
					textView.setText(R.string.label_hammermill_end_2);
				} else {
					// Wraps each registered-mark sign in superscript tags and renders the string
					// as HTML so the sign appears raised.
					textView.setText(Html.fromHtml(getString(R.string.label_hammermill_end).replace("®", "<sup>®</sup>")));
				}
			}
			// Color and padding are applied whichever text branch ran, including for is_h2p
			// outside a survey, where no text was set here.
			int hammermill_blue = mActivity.getResources().getColor(R.color.hammermill_blue);
			textView.setTextColor(hammermill_blue);
			textView.setPadding(10, 10, 10, 10);
		}
		// For is_h2p outside surveys, the ad text made visible above is hidden again and a second
		// banner image takes its place.
		if (PrintHand.is_h2p && !survey) {
			root.findViewById(R.id.ad_text).setVisibility(View.GONE);
			int id = mActivity.getResources().getIdentifier("p2h_hp_logo", "drawable", mActivity.getPackageName());
			((ImageView) root.findViewById(R.id.banner_image_2)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, this.getResources()));
			root.findViewById(R.id.banner_image_2).setVisibility(View.VISIBLE);
		}
		check_dontask = (CheckBox) root.findViewById(R.id.check_dontask);
		// Seeded from the saved preference, then hidden for is_hm and is_h2p; a hidden checkbox
		// keeps its checked state, which checkDontAsk later saves.
		check_dontask.setChecked(prefs.getBoolean(SETTING_DONTSHOW, false));
		if (PrintHand.is_hm || PrintHand.is_h2p) {
			check_dontask.setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setView(root)
				.setTitle(getString(appNameId))
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher2));
		
		textView = (TextView) root.findViewById(R.id.printsuccess_message);
		// The branches are exclusive in this order: survey, then canceled, then finished, so a
		// survey instance never uses its absent page counts.
		if (survey) {
			check_dontask.setVisibility(View.GONE);
			textView.setText(getString(PrintHand.is_hm ? R.string.label_survey_hammermill : R.string.label_survey_happy2print));
			builder
				.setPositiveButton(getString(R.string.button_sure), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FlurryAgent.logEvent("Survey Start");
						String s = PrintHand.is_h2p ? "h2p" : "hm";
						String locale = mActivity.getResources().getConfiguration().locale.getLanguage();
						// Fills the two %s slots of surveyURL with the build tag and the device's
						// language code, then opens the result with ACTION_VIEW.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(surveyURL, s, locale)));
						startActivity(browserIntent); 
					}
				})
				.setNegativeButton(getString(R.string.button_no_thanks), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			FlurryAgent.logEvent("Survey Show");
		} else if (canceled) {
			check_dontask.setVisibility(View.GONE);
			String canceledText;
			if (scanDialog) {
				canceledText = getString(R.string.label_scanning_canceled);
			} else {
				canceledText = getString(R.string.label_printing_canceled);
			}
			
			// A nonzero pagesPrinted appends a count message; for example pagesPrinted 3 and
			// pagesCount 10 are passed to the format string in that order. Zero printed pages
			// appends a scan- or print-specific "nothing" message instead.
			if (pagesPrinted != 0) {
				canceledText += " "
						+ String.format(getString(R.string.label_printing_canceled_count), pagesPrinted, pagesCount);
			} else if (scanDialog) {
				canceledText += " " + getString(R.string.label_scanning_canceled_nothing);
			} else {
				canceledText += " " + getString(R.string.label_printing_canceled_nothing);
			}
			textView.setText(canceledText);
			builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}); 
		} else {
			if (rateApp) {
				// Forces the checkbox on so that whichever of the three buttons is pressed stores
				// true under SETTING_DONTSHOW_RATE, unless the user unchecked a visible checkbox
				// first.
				check_dontask.setChecked(true);
				String s;
				if (scanDialog) { 
					s = getString(R.string.label_scanning_completed);
				} else {
					s = getString(R.string.label_printing_completed);
				}
				
				// The format string receives the app name chosen above, so the prompt names the
				// current build variant.
				String rateText = s + " " + String.format(getString(R.string.dialog_satisfied_message), getString(appNameId));
				textView.setText(rateText);
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkDontAsk(SETTING_DONTSHOW_RATE);
						dialog.cancel();
					}
				}).setNeutralButton(R.string.button_not_really, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkDontAsk(SETTING_DONTSHOW_RATE);
						// The support prompt is a separate AlertDialog shown from mActivity,
						// because pressing a button closes this one.
						openContactSupportDialog();
					}
				}).setPositiveButton(R.string.button_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkDontAsk(SETTING_DONTSHOW_RATE);
						openRateDialog();
					}
				});
			} else {
				builder
					.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							checkDontAsk(SETTING_DONTSHOW);
							dialog.cancel();
						}
					});
				
				// Only scans get explicit text here; a finished print keeps whatever text the
				// layout gives the message view.
				if (scanDialog) {
					textView.setText(getString(R.string.label_scanning_completed));
				}				
			}
		}
		
		return builder.create();
	}

	/**
	 * Second step of the "not really" path: offers to write to support and calls makeEmail on OK.
	 */
	private void openContactSupportDialog() {
		int i;
		if (PrintHand.is_hm) {
			i = R.string.app_name_hm;
		} else if (PrintHand.is_h2p) {
			i = R.string.app_name_h2p;
		} else {
			i = R.string.app_name;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(getString(i))
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
				.setMessage(R.string.dialog_satisfied_contact_support_message)
				.setPositiveButton(R.string.button_ok_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeEmail();
					}
				}).setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	/**
	 * Second step of the positive rating path; OK opens a store page with flags that keep the
	 * store activity out of the back stack.
	 */
	private void openRateDialog() {
		int i;
		if (PrintHand.is_hm) {
			i = R.string.app_name_hm;
		} else if (PrintHand.is_h2p) {
			i = R.string.app_name_h2p;
		} else {
			i = R.string.app_name;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(getString(i))
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
				.setMessage(R.string.dialog_satisfied_rate_message)
				.setPositiveButton(R.string.button_ok_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri;
						// One campaign ID gets a fixed store-specific URI; all others use a market
						// details URI built from the app's own package name.
						if (PrintHand.getCampaignID().equals("mobiroo")) {
							uri = Uri.parse("mma://app/MOBIROO_APP_ID");
						} else {
							String appPackageName = PrintHand.getContext().getPackageName();
							uri = Uri.parse("market://details?id=" + appPackageName);							
						}
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
						marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						mActivity.startActivity(marketIntent);
					}
				}).setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Collects the app version, build, premium and dev suffixes, campaign ID, Android release,
	 * device model and current printer details into a mailto intent shown through an app chooser.
	 * Any exception on the way is printed and passed to UEH.reportThrowable instead of
	 * propagating.
	 */
	public void makeEmail() { 
		try {
			
			String version = Utils.getVersion(mActivity);
			String build = Utils.getBuild(mActivity);
			
			String appID = String.format(mActivity.getResources().getString(R.string.app_version), version) + (PrintHand.isPremium() ? " Premium" : "") + (PrintHand.is_dev ? " Dev" : "") + ", build " + build;
			String vendorID = PrintHand.getCampaignID();
			String s = "";
			IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
			if (printer != null) {
				s = "Printer:\n"
					+ "\tName: " + printer.getName() + "\n"
					+ "\tDescription: " + printer.getDescription() + "\n"
					+ "\tDriver name: " + printer.getDriverName() + "\n"
					+ "\n";
			}
			
			String emailAddress;
			if (PrintHand.is_hm || PrintHand.is_h2p) {
				emailAddress = mActivity.getResources().getString(R.string.email_hm);
			} else {
				emailAddress = mActivity.getResources().getString(R.string.email_ph);
			}
			
			int appNameId;
			if (PrintHand.is_hm) {
				appNameId = R.string.app_name_hm;
			} else if (PrintHand.is_h2p) {
				appNameId = R.string.app_name_h2p;
			} else {
				appNameId = R.string.app_name;
			}
			String emailSubject = String.format(mActivity.getResources().getString(R.string.label_email_feedback_header), mActivity.getResources().getString(appNameId)) 
					+ " "
					+ PrintHand.getDeviceID();

			StringBuilder emailTextBuilder = new StringBuilder();
			// An empty campaign ID is reported under a fixed vendor label; the printer block is
			// appended only when a current printer exists, and s is empty otherwise anyway.
			emailTextBuilder.append("Application: " + appID + "\n").append("Vendor: " + (vendorID.equals("") ? "Google Play" : vendorID) + "\n").append("Android: " + Build.VERSION.RELEASE + "\n").append("Device: " + Build.MODEL + "\n\n").append(printer != null ? s : "");
			String emailText = emailTextBuilder.toString();

			String chooseAppLabel = mActivity.getResources().getString(R.string.label_choose_email_app);
			
			// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
			// addresses.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", emailAddress, null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
			mActivity.startActivity(Intent.createChooser(emailIntent, chooseAppLabel));
		} catch (Exception e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
		}
	}

	/**
	 * Saves the checkbox state under the given key, and commit writes it synchronously. It needs
	 * prefs and check_dontask from onCreateDialog, so it must only run from the dialog's buttons.
	 */
	private void checkDontAsk(String dialog) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(dialog, check_dontask.isChecked());
		editor.commit();
	}
}
