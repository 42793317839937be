/*
 * Shows a notice that the app can scan, with a checkbox to stop the notice from being shown again.
 * onCreateDialog reuses the welcome layout, replaces its checkbox label and message, and restyles
 * it for branded builds. Both buttons call checkDontAsk to save the checkbox under
 * SETTING_DONTTELL_CANSCAN before cancelling; the positive button also opens ActivityPrinter.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

public class DialogFragmentWeCanScan extends DialogFragment {

	/**
	 * Key in the default shared preferences; true means the user asked not to see this notice
	 * again. It is rewritten on every button press.
	 */
	public static final String SETTING_DONTTELL_CANSCAN = "DontTellWeCanScan";

	/**
	 * Set in onCreateDialog; checkDontAsk reads it and prefs, so it works only after the dialog
	 * has been built.
	 */
	private CheckBox check_dontask;
	private SharedPreferences prefs;

	/**
	 * No arguments are stored, so the re-created fragment has nothing to restore.
	 */
	public static DialogFragmentWeCanScan newInstance(Context context) {
		DialogFragmentWeCanScan f = new DialogFragmentWeCanScan();
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View root = inflater.inflate(R.layout.dialog_fragment_welcome, null);

		check_dontask = (CheckBox) root.findViewById(R.id.check_dontask);
		// The layout is shared with the welcome dialog, so the checkbox label is replaced with the
		// "don't show" text.
		check_dontask.setText(R.string.label_check_dontshow);

		TextView tMessage = (TextView)root.findViewById(R.id.welcome_message);
		String mess = getResources().getString(R.string.label_canscan_message);
		tMessage.setText(mess);

		if (PrintHand.is_hm | PrintHand.is_h2p) { // check for branded app builds
			int blue = getResources().getColor(R.color.hammermill_blue);
			tMessage.setTextColor(blue);
			// The banner drawable is looked up by name at run time: one image for is_hm builds and
			// another for the other branded builds.
			int idPic = activity.getResources().getIdentifier(
					(PrintHand.is_hm?"hammermill_color_copy_ream":"p2h_paper"), "drawable",
					activity.getPackageName());
			((ImageView)root.findViewById(R.id.banner_image)).setImageResource(idPic);
			if (PrintHand.is_hm) {
				// For is_hm only, each ® is wrapped in a sup tag and the text is rendered as HTML,
				// replacing the plain message set above.
				tMessage.setText(Html.fromHtml(mess.replace("®","<sup>®</sup>")));
			}
		} else {
			((ImageView)root.findViewById(R.id.banner_image)).setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(getResources().getString(R.string.label_canscan_title))
			.setView(root);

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
		);
		builder.setNegativeButton(
			getResources().getString(R.string.button_skip),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					checkDontAsk();
					dialog.cancel();
				}
			}
		);

		Dialog dialog = builder.create();

		return dialog;
	}

	private void checkDontAsk() {
		boolean checked = check_dontask.isChecked();

		Editor edit = prefs.edit();
		edit.putBoolean(SETTING_DONTTELL_CANSCAN, checked);
		// commit writes the preference to storage before returning, so the value is saved before
		// the next activity starts.
		edit.commit();
	}

}
