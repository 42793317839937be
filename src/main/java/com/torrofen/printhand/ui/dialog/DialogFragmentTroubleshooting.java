/*
 * Shows a troubleshooting dialog for a print error and, on request, sends a support email with a
 * device log attached. newInstance stores four strings in the fragment arguments: the localized
 * and English title and description. onCreateDialog reads them back, picks a hint by matching the
 * English pair against known error markers, and wires two buttons. The contact button calls
 * makeEmail, which gathers app, device and current-printer details, writes the recent system log
 * to a timestamped file in the temp dir and opens an email chooser with that file attached. Any
 * exception along that chain is caught and handed to UEH.reportThrowable instead of being shown to
 * the user.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printservice.IPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DialogFragmentTroubleshooting extends DialogFragment {

	/**
	 * Argument keys shared by newInstance and onCreateDialog; both sides must use the same
	 * constant, or the dialog reads null for that value.
	 */
	public static final String ERR_TITLE = "err_title";
	public static final String ERR_DESCRIPTION = "err_description";
	public static final String ERR_ENG_TITLE = "err_eng_title";
	public static final String ERR_ENG_DESCRIPTION = "err_eng_description";

	/**
	 * The strings go into a Bundle rather than fields so they survive the fragment being
	 * re-created. The English pair drives hint matching, while the localized pair is what the user
	 * saw.
	 */
	public static DialogFragmentTroubleshooting newInstance(String errTitle, String errDescription, String errEngTitle, String errEngDescription) {
		DialogFragmentTroubleshooting f = new DialogFragmentTroubleshooting();

		Bundle args = new Bundle();
		args.putString(ERR_TITLE, errTitle);
		args.putString(ERR_DESCRIPTION, errDescription);
		args.putString(ERR_ENG_TITLE, errEngTitle);
		args.putString(ERR_ENG_DESCRIPTION, errEngDescription);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments is only set by newInstance, so a fragment built any other way fails here.
		final String title = getArguments().getString(ERR_TITLE);
		final String message = getArguments().getString(ERR_DESCRIPTION);
		final String engTitle = getArguments().getString(ERR_ENG_TITLE);
		final String engMessage = getArguments().getString(ERR_ENG_DESCRIPTION);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_fragment_troubleshooting, null);

		TextView tvSolution = (TextView)view.findViewById(R.id.solution);

		// getSolution returns a string resource id, so setText(int) resolves it; both English
		// strings must be non-null because getSolution calls contains on them.
		tvSolution.setText(getSolution(engTitle, engMessage));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder
			.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dismiss();
				}
			})
			.setPositiveButton(R.string.button_contact_support, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// makeEmail runs before dismiss, so the fragment still has its activity while
					// it reads resources and starts the chooser.
					makeEmail(title, message, engTitle, engMessage);
					dismiss();
				}
			})
			.setView(view)
			.setTitle(R.string.troubleshooting)
			.setIcon(R.drawable.ic_dialog_troubleshooting);

		return builder.create();
	}

	/**
	 * The English title and description are added to the body only when the UI language is not
	 * English, so English users see each text once. Failures at any step, such as the log command,
	 * file writing or a missing email app, end in the catch block and no email is sent.
	 */
	public void makeEmail(String errType, String errDesc, String errTypeEng, String errDescEng) {
		try {
			String appVersion = Utils.getVersion(getActivity());
			String buildVers = Utils.getBuild(getActivity());

			// For example, if app_version is "Version %s", the version is 5.2, the app is premium
			// and not dev, and the build is 123, this yields "Version 5.2 Premium, build 123".
			String appID = String.format(getResources().getString(R.string.app_version), appVersion)
					+ (PrintHand.isPremium()?" Premium":"") + (PrintHand.is_dev?" Dev":"") + ", "
					+ "build " + buildVers;
	
			String vendorID = PrintHand.getCampaignID();
			String printerInfo = "";
	
			// Printer details are included only when a current printer is set; otherwise
			// printerInfo stays empty.
			IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
			if (printer != null) {
			    printerInfo = "Printer:\n" +
			        "\tName: "+printer.getName() + "\n" +
                    "\tDescription: "+printer.getDescription() + "\n" +
                    "\tDriver name: "+printer.getDriverName() + "\n\n";
			}
	
			// get log
			java.lang.Process process = Runtime.getRuntime().exec("logcat -d");
			// "logcat -d" dumps the current log buffer and exits, so readLine reaches end of
			// stream and the loop below ends.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			List<String> log = new ArrayList<String>();
	 
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.add(line);
			}
	
			// write log
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
	        String currentDateTime = sdf.format(new Date());
	        String reportFilename = "report" + currentDateTime + ".txt";
	        
	        File reportLog = new File(PrintHand.getTempDir(false), reportFilename);
	        FileOutputStream fos = new FileOutputStream(reportLog);
	        // Only the last 1000 lines are written: with 2500 lines the loop starts at 1500 and
	        // writes indices 1500 to 2499; with 300 lines it starts at 0 and writes them all.
	        for (int i = log.size()>=1000?log.size()-1000:0; i < log.size(); i++) {
	        	fos.write((log.get(i) + "\n").getBytes());
	        }
			fos.close();

			String address;
	        // Branded builds, with either flag set, send to email_hm; all other builds send to
	        // email_ph.
	        if (PrintHand.is_hm | PrintHand.is_h2p) {
	        	address = getResources().getString(R.string.email_hm);
	        } else {
	        	address = getResources().getString(R.string.email_ph);
	        }
	        // The device ID in the subject lets separate reports from one device be grouped.
	        String subject = "Error report " + PrintHand.getDeviceID();
	        StringBuilder bodyBuilder = new StringBuilder();
	        bodyBuilder
	                .append(errType + "\n\n")
	                .append(errDesc + "\n\n");
	        if (!getResources().getConfiguration().locale.getLanguage().equals("en")) {
	            bodyBuilder
	                    .append(errTypeEng + "\n\n")
	                    .append(errDescEng + "\n\n");
	        }

	        // An empty campaign ID is reported under a fixed store name instead of as a blank
	        // vendor.
	        bodyBuilder
	                .append("Application: " + appID + "\n")
	                .append("Vendor: " + (vendorID.equals("")?"Google Play":vendorID) + "\n")
	                .append("Android: " + android.os.Build.VERSION.RELEASE + "\n")
	                .append("Device: " + android.os.Build.MODEL + "\n\n")
	                .append( null==printer ? "":printerInfo );
	
	        String body = bodyBuilder.toString();
	        String chooserTitle = getResources().getString(R.string.label_choose_email_app);
	        Uri fileuri = Uri.fromFile(reportLog);
	        // ACTION_SEND with the message/rfc822 type limits the chooser to apps that handle email.
	        Intent levelIntent = new Intent(Intent.ACTION_SEND);
	        levelIntent.setType("message/rfc822");
	        levelIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
	        levelIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        levelIntent.putExtra(Intent.EXTRA_TEXT, body);
	        levelIntent.putExtra(Intent.EXTRA_STREAM, fileuri);
	        
	        // createChooser always shows the picker, titled with label_choose_email_app, even when
	        // a default email app is set.
	        startActivity(Intent.createChooser(levelIntent, chooserTitle));
		
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are logged and reported only; the dialog has already been told to dismiss, so
			// the user gets no on-screen message.
			UEH.reportThrowable(e);
		}
	}

	/**
	 * The markers are checked in a fixed order, and the first one found in either the title or the
	 * description wins. For example, a description containing both "ECONNRESET" and "EPIPE" gets
	 * the ECONNRESET hint. Matching is a case-sensitive substring test, and text with no marker
	 * falls through to troubleshoot_default.
	 */
	private int getSolution(String engTtitle, String engDescription) {

		if (engTtitle.contains("ECONNREFUSED")||engDescription.contains("ECONNREFUSED")) {
			return R.string.troubleshoot_ECONNREFUSED;
		} else if (engTtitle.contains("ECONNRESET")||engDescription.contains("ECONNRESET")) {
			return R.string.troubleshoot_ECONNRESET;
		} else if (engTtitle.contains("EPIPE")||engDescription.contains("EPIPE")) {
			return R.string.troubleshoot_EPIPE;
		} else if (engTtitle.contains("Access is denied")||engDescription.contains("Access is denied")) {
			return R.string.troubleshoot_access_denied;
		} else if (engTtitle.contains("Out of memory")||engDescription.contains("Out of memory")) {
			return R.string.troubleshoot_out_of_memory;
		} else if (engTtitle.contains("Go to the Outlook.com options page to enable POP")||engDescription.contains("Go to the Outlook.com options page to enable POP")) {
			return R.string.troubleshoot_outlook_pop;
		} else if (engTtitle.contains("Library not found")||engDescription.contains("Library not found")) {
			return R.string.troubleshoot_library_not_found;
		} else if (engTtitle.contains("Library pack installation error")||engDescription.contains("Library pack installation error")) {
			return R.string.troubleshoot_library_installation_error;
		} else if (engTtitle.contains("failed to connect to")||engDescription.contains("failed to connect to")) {
			return R.string.troubleshoot_failed_to_connect;
		} else if (engTtitle.contains("read failed, socket might closed")||engDescription.contains("read failed, socket might closed")) {
			return R.string.troubleshoot_bt_read_failed;
		} else if (engTtitle.contains("EADDRNOTAVAIL")||engDescription.contains("EADDRNOTAVAIL")) {
			return R.string.troubleshoot_EADDRNOTAVAIL;
		} else if (engTtitle.contains("only position independent executables (PIE) are supported")||engDescription.contains("only position independent executables (PIE) are supported")) {
			return R.string.troubleshoot_PIE;
		} else if (engTtitle.contains("Printer is off")||engDescription.contains("Printer is off")) {
			return R.string.troubleshoot_printer_off;
		} else if (engTtitle.contains("EHOSTUNREACH")||engDescription.contains("EHOSTUNREACH")) {
			return R.string.troubleshoot_EHOSTUNREACH;
		} else {
			return R.string.troubleshoot_default;
		}

	}

}
