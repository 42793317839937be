/*
 * Shows a troubleshooting dialog for a reported error and, on request, mails a support report. The
 * factory packs four strings into the fragment arguments: a localized and an English title and
 * description. onCreateDialog reads them back, picks a hint text by matching the English pair
 * against known error phrases, and sets up two buttons. The contact-support button passes the same
 * four strings to sendErrorReport. That method dumps the device log to a cache file, builds a
 * message body with app, vendor, Android, device and current printer details, and hands both to an
 * email chooser.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printservice.Printer;
import app.crash.CrashReporter;
import app.common.DeviceInfo;
import app.common.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InfoDialogFragment extends DialogFragment {

    /**
     * The arguments go into the fragment's Bundle rather than into fields, so the framework
     * restores them when it recreates the fragment; onCreateDialog reads them back under the same
     * four keys.
     */
    public static InfoDialogFragment newInstance(String errTitle, String errDescription, String errEngTitle, String errEngDescription) {
        Bundle args = new Bundle();
        args.putString("err_title", errTitle);
        args.putString("err_description", errDescription);
        args.putString("err_eng_title", errEngTitle);
        args.putString("err_eng_description", errEngDescription);

        InfoDialogFragment fragment = new InfoDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds and sends the report in one pass: version string, optional printer block, log file,
     * then the mail intent. Any exception along the way, such as a failing logcat run or file
     * write, is printed and passed to CrashReporter, and the user sees no message. Needs an
     * attached activity, since it reads resources and starts the chooser.
     */
    public void sendErrorReport(String errTitle, String errDescription, String errEngTitle, String errEngDescription) {

        try {

            String appVersionName = AppUtils.getVersionName(getActivity());
            String appBuildDate = AppUtils.getBuild(getActivity());

            StringBuilder builder = new StringBuilder();
            // The app_version resource is a format string that takes the version name; " Premium"
            // and the build id are appended after it, giving "<formatted version> Premium, build
            // <build>".
            builder.append(String.format(getResources().getString(com.torrofen.printhand.premium.R.string.app_version), appVersionName));
            builder.append(PrintHand.isPremium() ? " Premium" : "");
            builder.append(", build ");
            builder.append(appBuildDate);
            String appVersion = builder.toString();
            String vendor = CampaignUtils.getVendor();
            // The printer block is built only when a current printer exists; otherwise printerInfo
            // stays empty and is skipped again when the body is assembled.
            Printer printer = PrintHand.printerManager.getCurrentPrinter();
            String printerInfo = "";

            if (printer != null) {
                builder = new StringBuilder();
                builder.append("Printer:");
                builder.append("\n");
                builder.append("\tName: ");
                builder.append(printer.getName());
                builder.append("\n");
                builder.append("\tDescription: ");
                builder.append(printer.getDescription());
                builder.append("\n");
                builder.append("\tDriver name: ");
                builder.append(printer.getDriverName());
                builder.append("\n\n");

                printerInfo = builder.toString();
            }


            // "logcat -d" prints the log buffer as it stands and exits, so the read loop below
            // ends at end of stream instead of waiting for new lines. All lines are held in memory
            // before trimming.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            List<String> log = new ArrayList<String>();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.add(line);
            }

            File logFile;

            // The name carries the time down to the second, in day, month, year, hour, minute,
            // second order, so reports made in different seconds get separate files in the cache
            // directory.
            String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
            String fileName = "report" + timeStamp + ".txt";

            logFile = new File(StorageUtils.getCacheDir(PrintHand.getContext(), false), fileName);

            // The start index is size minus 1000 when there are at least 1000 lines, else 0. With
            // 2500 lines the loop writes indices 1500 to 2499; with 300 lines it writes all of
            // them. Each line is written with its newline in the platform default charset.
            FileOutputStream fos = new FileOutputStream(logFile);

            // only the last 1000 log lines go into the report
            for (int i = log.size() >= 1000 ? log.size() - 1000 : 0; i < log.size(); i++) {
                fos.write((log.get(i) + "\n").getBytes());
            }

            fos.close();

            // The recipient comes from a string resource.
            String [] recipient = new String[] {getResources().getString(com.torrofen.printhand.premium.R.string.email)};
            String subject = "Error report " + DeviceInfo.getDeviceId(PrintHand.getContext());

            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(errTitle + "\n\n");
            stringBuilder.append(errDescription + "\n\n");

            // The English title and description are added only when the UI language is not
            // English, so an English-locale report carries just one pair.
            if (!getResources().getConfiguration().locale.getLanguage().equals("en")) {

                stringBuilder.append(errEngTitle + "\n\n");
                stringBuilder.append(errEngDescription + "\n\n");
            }

            stringBuilder.append("Application: " + appVersion + "\n");
            // An empty vendor string from CampaignUtils is reported as "Google Play"; any other
            // value is reported as it is.
            stringBuilder.append("Vendor: " + (vendor.equals("") ? "Google Play" : vendor) + "\n");
            stringBuilder.append("Android: " + Build.VERSION.RELEASE + "\n");
            stringBuilder.append("Device: " + Build.MODEL + "\n\n");

            if (printer != null) {

                stringBuilder.append(printerInfo);
            }

            String text = stringBuilder.toString();

            String title = getResources().getString(com.torrofen.printhand.premium.R.string.label_choose_email_app);

            Uri uri = Uri.fromFile(logFile);

            // ACTION_SEND with the message/rfc822 type offers only apps that handle email. The log
            // file rides along as EXTRA_STREAM.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipient);

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // The chooser title comes from label_choose_email_app, and the report is sent from
            // whichever mail app the user picks.
            startActivity(Intent.createChooser(emailIntent, title));

        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.reportException(e);
        }
    }

    /**
     * The hint text is chosen from the English strings, so matching works the same whatever the UI
     * language; the localized pair is kept only for the report.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String errTitle = getArguments().getString("err_title");
        String errDescription = getArguments().getString("err_description");
        String errEngTitle = getArguments().getString("err_eng_title");
        String errEngDescription = getArguments().getString("err_eng_description");

        View view = getActivity().getLayoutInflater().inflate(com.torrofen.printhand.premium.R.layout.dialog_fragment_troubleshooting, null);

        TextView message = view.findViewById(com.torrofen.printhand.premium.R.id.solution);
        message.setText(getTroubleshootingMessage(errEngTitle, errEngDescription));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setNegativeButton(com.torrofen.printhand.premium.R.string.button_ok, new DialogInterface.OnClickListener() {
                    // OK closes the dialog without sending anything.
                    public void onClick(DialogInterface dialog, int id) {

                        dismiss();
                    }
                })
                .setPositiveButton(com.torrofen.printhand.premium.R.string.button_contact_support, new DialogInterface.OnClickListener() {
                    // Contact support starts the report chooser first and then dismisses this
                    // dialog.
                    public void onClick(DialogInterface dialog, int id) {

                        sendErrorReport(errTitle, errDescription, errEngTitle, errEngDescription);

                        dismiss();
                    }
                })
                .setView(view)
        ;
        builder.setTitle(com.torrofen.printhand.premium.R.string.troubleshooting);
        builder.setIcon(com.torrofen.printhand.premium.R.drawable.ic_dialog_troubleshooting);

        return builder.create();
    }

    /**
     * Returns the first hint whose phrase appears in the title or the description, testing in the
     * order written with case-sensitive contains. For example, a description holding both
     * "ECONNRESET" and "EPIPE" gets the ECONNRESET hint. Anything unmatched gets
     * troubleshoot_default. Both arguments must be non-null, since contains is called on each.
     */
    private String getTroubleshootingMessage(String errTitle, String errDescription) {

        if (errTitle.contains("ECONNREFUSED") || errDescription.contains("ECONNREFUSED")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_ECONNREFUSED);
        } else if (errTitle.contains("ECONNRESET") || errDescription.contains("ECONNRESET")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_ECONNRESET);
        } else if (errTitle.contains("EPIPE") || errDescription.contains("EPIPE")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_EPIPE);
        } else if (errTitle.contains("Access is denied") || errDescription.contains("Access is denied")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_access_denied);
        } else if (errTitle.contains("Out of memory") || errDescription.contains("Out of memory")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_out_of_memory);
        } else if (errTitle.contains("Go to the Outlook.com options page to enable POP") || errDescription.contains("Go to the Outlook.com options page to enable POP")) {

            // This hint is a format string and receives the app name as its argument.
            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_outlook_pop, getString(com.torrofen.printhand.premium.R.string.app_name));
        } else if (errTitle.contains("Library not found") || errDescription.contains("Library not found")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_library_not_found);
        } else if (errTitle.contains("Library pack installation error") || errDescription.contains("Library pack installation error")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_library_installation_error);
        } else if (errTitle.contains("failed to connect to") || errDescription.contains("failed to connect to")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_failed_to_connect);
        } else if (errTitle.contains("read failed, socket might closed") || errDescription.contains("read failed, socket might closed")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_bt_read_failed);
        } else if (errTitle.contains("EADDRNOTAVAIL") || errDescription.contains("EADDRNOTAVAIL")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_EADDRNOTAVAIL);
        } else if (errTitle.contains("only position independent executables (PIE) are supported") || errDescription.contains("only position independent executables (PIE) are supported")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_PIE);
        } else if (errTitle.contains("Printer is off") || errDescription.contains("Printer is off")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_printer_off);
        } else if (errTitle.contains("EHOSTUNREACH") || errDescription.contains("EHOSTUNREACH")) {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_EHOSTUNREACH);
        } else {

            return getString(com.torrofen.printhand.premium.R.string.troubleshoot_default);
        }
    }

}
