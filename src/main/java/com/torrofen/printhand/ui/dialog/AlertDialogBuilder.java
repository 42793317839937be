/*
 * Extends the platform alert builder with a custom view that carries a hidden "don't ask" check
 * box, plus a suppression rule backed by preferences. A constructor sets the message and buttons.
 * addDontShowCheckBox then shows the box and binds it to a boolean in the default shared
 * preferences. show reads that key, and once the key is true the dialog is skipped and the
 * listener is told instead.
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

import com.torrofen.printhand.dev.R;

public class AlertDialogBuilder extends AlertDialog.Builder {

	private CheckBox dontShow;
	private Context context;
	private OnDontShowListener onDontShowListener;
	private String preferenceKey;

	/**
	 * A label_negative of 0 means no negative button; any other value adds one that only cancels
	 * the dialog.
	 */
	public AlertDialogBuilder(Context context, String message, int label_positive, DialogInterface.OnClickListener positiveClick, int label_negative) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View checBoxLayout = inflater.inflate(R.layout.custom_dialog, null);
		dontShow = (CheckBox) checBoxLayout.findViewById(R.id.checkbox_dontask);
		setView(checBoxLayout);
		setMessage(message);
		setPositiveButton(label_positive, positiveClick);
		if (label_negative != 0) {
			setNegativeButton(label_negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		}
	}
	/**
	 * Negative-only variant, in which the supplied listener handles the single button.
	 */
	public AlertDialogBuilder(Context context, String message, int label_negative, DialogInterface.OnClickListener negativeClick) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View checBoxLayout = inflater.inflate(R.layout.custom_dialog, null);
		dontShow = (CheckBox) checBoxLayout.findViewById(R.id.checkbox_dontask);
		setView(checBoxLayout);
		setMessage(message);
		setNegativeButton(label_negative, negativeClick);
	}

	/**
	 * Must be called before show for suppression to apply. The box starts in the stored state,
	 * false if the key is unset, and each toggle commits at once, so the choice persists even if
	 * the dialog is then cancelled.
	 */
	public AlertDialog.Builder addDontShowCheckBox(String text, final String preferenceKey, OnDontShowListener listener) {
		this.preferenceKey = preferenceKey;
		onDontShowListener = listener;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		dontShow.setText(text);
		dontShow.setChecked(prefs.getBoolean(preferenceKey, false));
		dontShow.setVisibility(View.VISIBLE);
		dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				prefs.edit().putBoolean(preferenceKey, checked).commit();
			};
		});
		return this;
	}

	@Override
	public AlertDialog show() {
		// With no key bound, show behaves like the base builder. When the stored flag is true it
		// builds nothing and returns null, so callers must handle null.
		if (preferenceKey != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean(preferenceKey, false)) {
				if (onDontShowListener != null) {
					onDontShowListener.onDontShow();
				}
				return null;
			}
		}
		return super.show();
	}

	public interface OnDontShowListener {
		public void onDontShow();

	}

}
