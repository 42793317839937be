package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.premium.R;

import java.util.List;

/**
 * "Tell others": lists the apps that can send a text and sends the app's name with its store
 * address through the one chosen.
 */
public class ShareDialog extends DialogFragment {

	private Intent createShareIntent() {
		String text = getString(R.string.app_name) + " - market://details?id=" + getActivity().getPackageName();
		return new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
				.putExtra(Intent.EXTRA_TEXT, text);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final PackageManager packageManager = getActivity().getPackageManager();
		// Flag 0 lists every activity that takes a plain-text ACTION_SEND; with none the list is
		// empty and only Cancel is shown.
		final List<ResolveInfo> targets = packageManager.queryIntentActivities(createShareIntent(), 0);
		CharSequence[] labels = new CharSequence[targets.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = targets.get(i).loadLabel(packageManager);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.label_tell_others))
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ResolveInfo target = targets.get(which);
						Intent intent = createShareIntent();
						// Setting the component sends straight to the tapped app without the
						// system chooser; labels and targets share indexes, so which picks the
						// matching entry.
						intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
						startActivity(intent);
					}
				})
				.setNegativeButton(getString(R.string.button_cancel), null)
				.create();
	}
}
