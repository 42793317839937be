/*
 * Greets the user and offers printer setup, with buttons that depend on whether quick discovery
 * found printers. newInstance stores the discovery flag and an optional printer name in the
 * arguments, and onCreateDialog reads them to pick the message and the buttons. Every button, Skip
 * included, first saves the state of the don't-ask checkbox under "DontAskSetupPrinter". It then
 * either opens a printer screen or just closes.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

public class WelcomeDialog extends DialogFragment {
	
	/**
	 * Both fields are set in onCreateDialog and read by the button handlers, so
	 * saveDontAskPreference works only after the dialog has been created.
	 */
	private SharedPreferences prefs;
	private CheckBox dontAskCheckBox;
	
	/**
	 * Stores the checkbox state as it is, so an unchecked box writes false and replaces an earlier
	 * true; apply writes asynchronously.
	 */
	private void saveDontAskPreference(){
		boolean result = dontAskCheckBox.isChecked();
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("DontAskSetupPrinter", result);
		ed.apply();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
        // Missing arguments fall back to defaults: quick_discovered reads as false, and
        // printer_name reads as null when newInstance left it out.
        boolean quickDiscover = b.getBoolean("quick_discovered");
        String printerName = b.getString("printer_name");

		final Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();

		View view = inflater.inflate(com.torrofen.printhand.premium.R.layout.dialog_fragment_welcome, null);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		dontAskCheckBox = (CheckBox)view.findViewById(com.torrofen.printhand.premium.R.id.check_dontask);

		TextView message = (TextView)view.findViewById(com.torrofen.printhand.premium.R.id.welcome_message);

		String messageText = getResources().getString(com.torrofen.printhand.premium.R.string.dialog_ask_setup_printer_text);
		// Three cases. Without quick discovery the generic setup text is shown. Discovery with a
		// name formats that name into the found-printer text. Discovery without a name shows the
		// several-printers text.
		String messageText1 = quickDiscover
                ? (printerName != null)
                  ? String.format(getResources().getString(com.torrofen.printhand.premium.R.string.dialog_ask_setup_found_printer_text), printerName)
                  : getResources().getString(com.torrofen.printhand.premium.R.string.dialog_ask_setup_found_several_printer_text)
                : messageText;
		message.setText(messageText1);

		View bannerView = view.findViewById(com.torrofen.printhand.premium.R.id.banner_image);
		// The banner image in the layout is always hidden here.
		bannerView.setVisibility(View.GONE);

		String welcome = String.format(getResources().getString(com.torrofen.printhand.premium.R.string.label_welcome), getResources().getString(com.torrofen.printhand.premium.R.string.app_name));

		AlertDialog.Builder builder  = new AlertDialog.Builder(activity)
				.setTitle(welcome)
				.setView(view);



        // Without discovery the user gets Manage printers, which opens ActivityPrinter, and a
        // neutral button that opens the setup wizard.
        if (!quickDiscover) {
            builder
                    .setPositiveButton(
                            getResources().getString(com.torrofen.printhand.premium.R.string.button_manage_printers),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    saveDontAskPreference();
                                    Intent activityIntent = new Intent(activity, ActivityPrinter.class);
                                    activity.startActivity(activityIntent);
                                    dialog.cancel();
                                }
                            })
                    .setNeutralButton(
                            getResources().getString(com.torrofen.printhand.premium.R.string.button_printer_setup_wizard),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    saveDontAskPreference();
                                    Intent activityIntent = new Intent(activity, ActivityWizard.class);
                                    activity.startActivity(activityIntent);
                                    dialog.cancel();
                                }
                            })
            ;
        } else {
            // With discovery there is a single positive button to the wizard. It is labelled
            // Select printer when no name is known and Complete setup when one is. The wizard
            // receives QuickDiscover, which is always true on this branch.
            builder.setPositiveButton(
                    getResources().getString((printerName == null)
                            ? com.torrofen.printhand.premium.R.string.button_select_printer
                            : com.torrofen.printhand.premium.R.string.button_complete_setup),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveDontAskPreference();
                            Intent activityIntent = new Intent(activity, ActivityWizard.class);
                            activityIntent.putExtra("QuickDiscover", quickDiscover);
                            activity.startActivity(activityIntent);
                            dialog.cancel();
                        }
                    });
        }
        // Skip is added in every case; it only saves the checkbox state before closing.
        builder.setNegativeButton(
                            getResources().getString(com.torrofen.printhand.premium.R.string.button_skip),
                            new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        saveDontAskPreference();
                                        dialog.cancel();
                                    }
                            });

		return builder.create();
	}

    public static WelcomeDialog newInstance(boolean quickDiscover, String printerName) {
        Bundle args = new Bundle();
        args.putBoolean("quick_discovered", quickDiscover);
        // The name is stored only when given, so otherwise onCreateDialog reads null and picks the
        // several-printers wording.
        if (printerName != null)
            args.putString("printer_name", printerName);
        WelcomeDialog fragment = new WelcomeDialog();
        fragment.setArguments(args);

        return fragment;
    }
}
