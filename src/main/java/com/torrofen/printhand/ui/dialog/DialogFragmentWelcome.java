/*
 * Shows the first-run welcome dialog that offers printer setup, with text and buttons that depend
 * on a quick printer discovery. newInstance stores quick_discovered and an optional printer_name.
 * Without discovery the dialog offers ActivityPrinter and the setup wizard. With discovery it
 * offers one button into the wizard, worded for a single named printer or for several. Every
 * button saves the "don't ask" checkbox under SETTING_DONTASK through checkDontAsk before
 * cancelling, and branded builds replace the text, tint it, show a banner and hide the checkbox.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

public class DialogFragmentWelcome extends DialogFragment {

	/**
	 * Key in the default shared preferences; true means the user asked not to be prompted to set
	 * up a printer again.
	 */
	public static final String SETTING_DONTASK = "DontAskSetupPrinter";

	private CheckBox check_dontask;
	private SharedPreferences prefs;

	public static DialogFragmentWelcome newInstance(boolean quickDiscovered, String printerName) {
		DialogFragmentWelcome f = new DialogFragmentWelcome();

		Bundle args = new Bundle();
		args.putBoolean("quick_discovered", quickDiscovered);
		// printer_name is left out when null, so getString later returns null, which
		// onCreateDialog treats as several printers found.
		if (printerName != null) {
			args.putString("printer_name", printerName);
		}
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		final boolean quickDiscovered = bundle.getBoolean("quick_discovered");
		final String printerName = bundle.getString("printer_name");

		final Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		View root = inflater.inflate(R.layout.dialog_fragment_welcome, null);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		check_dontask = (CheckBox) root.findViewById(R.id.check_dontask);

		TextView tMessage = (TextView)root.findViewById(R.id.welcome_message);
		String mess = getResources().getString(R.string.dialog_ask_setup_printer_text);
		// Message choice: no discovery gives the generic setup text; discovery with no name gives
		// the several-printers text; discovery with a name formats that name into the
		// found-printer text.
		if (quickDiscovered) {
			if (printerName == null) {
				mess = getResources().getString(R.string.dialog_ask_setup_found_several_printer_text);
			} else {
				mess = String.format(getResources().getString(R.string.dialog_ask_setup_found_printer_text), printerName);
			}
		}
		tMessage.setText(mess);


		// Branded builds overwrite the discovery-based message, so the quick-discovery text is
		// never shown there, although the buttons still follow quickDiscovered.
		if (PrintHand.is_hm | PrintHand.is_h2p) { // check for branded app builds
			mess = getResources().getString(R.string.dialog_welcome_hammermill);
			int blue = getResources().getColor(R.color.hammermill_blue);
			tMessage.setTextColor(blue);
			// The hidden checkbox cannot be changed by the user, but checkDontAsk still saves
			// whatever state it holds.
			check_dontask.setVisibility(View.GONE);
			if (PrintHand.is_hm) {
				int idPic = activity.getResources().getIdentifier("hammermill_color_copy_ream", "drawable", activity.getPackageName());
				((ImageView)root.findViewById(R.id.banner_image)).setImageResource(idPic);
				tMessage.setText(Html.fromHtml(mess.replace("®","<sup>®</sup>")));
			} else {
				int idPic = activity.getResources().getIdentifier("p2h_paper", "drawable", activity.getPackageName());
				((ImageView)root.findViewById(R.id.banner_image)).setImageResource(idPic);
				// The is_h2p path shows a fixed string rather than the dialog_welcome_hammermill
				// text loaded above.
				tMessage.setText(R.string.dialog_welcome_happy2print);
			}
		} else {
			((ImageView)root.findViewById(R.id.banner_image)).setVisibility(View.GONE);
		}

		// is_hm takes priority over is_h2p; when neither is set, the default app name is used.
		int resAppName = PrintHand.is_hm ? R.string.app_name_hm : PrintHand.is_h2p? R.string.app_name_h2p : R.string.app_name;
		String title = String.format(getResources().getString(R.string.label_welcome), getResources().getString(resAppName));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(title)
			.setView(root);

		// Without discovery there are two routes: manage printers directly, or run the setup
		// wizard.
		if (!quickDiscovered) {
			builder.setPositiveButton(
				getResources().getString(R.string.button_manage_printers),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						checkDontAsk();

						Intent intent = new Intent(activity, ActivityPrinter.class);
						activity.startActivity(intent);

						dialog.cancel();
					}
				}
			)
			.setNeutralButton(
				getResources().getString(R.string.button_printer_setup_wizard),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						checkDontAsk();

						Intent intent = new Intent(activity, ActivityWizard.class);
						activity.startActivity(intent);

						dialog.cancel();
					}
				}
			);
		} else {
			builder.setPositiveButton(
				getResources().getString(printerName==null ? R.string.button_select_printer : R.string.button_complete_setup),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						checkDontAsk();

						Intent intent = new Intent(activity, ActivityWizard.class);
						// This branch runs only when quickDiscovered is true, so the wizard always
						// receives QuickDiscover set to true.
						intent.putExtra("QuickDiscover", quickDiscovered);
						activity.startActivity(intent);

						dialog.cancel();
					}
				}
			);
		}
		builder.setNegativeButton(
			getResources().getString(R.string.button_skip),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					checkDontAsk();
					dialog.cancel();
				}
			}
		);

		return builder.create();
	}

	/**
	 * Reads the checkbox and commits it synchronously, so the choice is saved before the dialog is
	 * cancelled and the next activity starts.
	 */
	private void checkDontAsk() {
		boolean checked = check_dontask.isChecked();

		Editor edit = prefs.edit();
		edit.putBoolean(SETTING_DONTASK, checked);
		edit.commit();
	}

}
