/*
 * Builds a confirmation AlertDialog whose layout carries a check box that, once setDontAskOption
 * enables it, stores a per-key preference. show then consults that preference: if it is set, the
 * dialog is not displayed and the callback fires instead. The check box writes to the default
 * shared preferences each time it toggles, so the choice holds for the next show call even if this
 * dialog is cancelled.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torrofen.printhand.premium.R;

/**
 * AlertDialog.Builder subclass with a "don't ask again" check box and the logic associated with it
 */
public class ConfirmDialog extends AlertDialog.Builder {
	
	private Context context;
	private CheckBox checkBox;
	private ConfirmCallback callback;
	private String dontAskKey;

	public interface ConfirmCallback {
		void onDontAskSkipped();
	}
	
	/**
	 * The positive button runs the given listener; a cancelResourceId of 0 leaves out the cancel
	 * button, and any other value adds one that just cancels the dialog.
	 */
	public ConfirmDialog(Context context, String message, int okResourceId, DialogInterface.OnClickListener listener, int cancelResourceId) {
		super(context);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.custom_dialog, null);
		checkBox = (CheckBox)view.findViewById(R.id.checkbox_dontask);
		this.setView(view);
		this.setMessage(message);
		this.setPositiveButton(okResourceId, listener);
		if (cancelResourceId != 0) {
			this.setNegativeButton(cancelResourceId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}
	}

	/**
	 * Builds a single-button dialog: the given listener goes on the negative button, so there is
	 * no positive action.
	 */
	public ConfirmDialog(Context context, String message, int cancelResourceId, DialogInterface.OnClickListener listener) {
		super(context);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.custom_dialog, null);
		checkBox = (CheckBox)view.findViewById(R.id.checkbox_dontask);
		this.setView(view);
		this.setMessage(message);
		this.setNegativeButton(cancelResourceId, listener);
	}

	/**
	 * Must be called before show for the skip to apply; without it dontAskKey stays null and show
	 * always displays the dialog.
	 */
	public AlertDialog.Builder setDontAskOption(String caption, final String key, ConfirmCallback callback) {
		this.dontAskKey = key;
		this.callback = callback;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		checkBox.setText(caption);
		checkBox.setChecked(prefs.getBoolean(key, false));
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(key, isChecked).apply();
			}
		});
		return this;
	}

	@Override
	public AlertDialog show() {
		if (dontAskKey != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean(dontAskKey, false)) {
				if (callback != null) callback.onDontAskSkipped();
				// Returns null when skipped, so callers of show must not assume a dialog came
				// back.
				return null;
			}
		}
		return super.show();
	}

}
