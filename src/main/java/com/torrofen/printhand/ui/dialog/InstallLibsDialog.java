/*
 * Shows one of two library-install dialogs over an ActivityBase, built through the nested Builder,
 * which supplies the activity and the OK and Cancel listeners. showInstallDialog shows a choice in
 * the layout and keeps its only-render radio button, so isOnlyRenderChecked can read it
 * afterwards. showRenderOnlyDialog hides that choice and shows a fixed message.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;

public class InstallLibsDialog {
	
	private ActivityBase activity;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	
	private boolean reinstall;
	private RadioButton onlyRenderButton;
	
	/**
	 * Hides the choose_libs view, so no choice is shown and onlyRenderButton is not assigned here.
	 */
	public void showRenderOnlyDialog() {
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        View layout = inflater.inflate(R.layout.install_libs_dialog, null);
        layout.findViewById(R.id.choose_libs).setVisibility(View.GONE);
        
        TextView textView = (TextView) layout.findViewById(R.id.install_message);
        textView.setText(R.string.dialog_install_render_only_text);
        
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
			.setView(layout)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialog_user_action_title)
			.setPositiveButton(R.string.button_ok, positiveListener)
			.setNegativeButton(R.string.button_cancel, negativeListener);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Private, so instances come only from Builder.build.
	 */
	private InstallLibsDialog(ActivityBase activity) {
		
		this.activity = activity;
	}
	
	public void showInstallDialog() {
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        View layout = inflater.inflate(R.layout.install_libs_dialog, null);
        onlyRenderButton = (RadioButton) layout.findViewById(R.id.only_render);
        
        TextView textView = (TextView) layout.findViewById(R.id.install_message);
        // reinstall picks between the reinstall and the first-install wording; build copies it
        // from the Builder.
        textView.setText(reinstall ? R.string.dialog_reinstall_render_text : R.string.dialog_install_render_text);
        
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
			.setView(layout)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialog_user_action_title)
			.setPositiveButton(R.string.button_ok, positiveListener)
			.setNegativeButton(R.string.button_cancel, negativeListener);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Valid only after showInstallDialog has run, since that is where onlyRenderButton is
	 * assigned; returns the button's state at the moment of the call.
	 */
	public boolean isOnlyRenderChecked() {
		return onlyRenderButton.isChecked();
	}
	
	public static class Builder {
		
		private ActivityBase activity;
		private boolean reinstall;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		
		public Builder setActivity(ActivityBase activity) {
			
			this.activity = activity;
			return this;
		}
		
		public Builder setPositiveListener(DialogInterface.OnClickListener listener) {
			this.positiveListener = listener;
			return this;
		}
		
		public Builder setNegativeListener(DialogInterface.OnClickListener negativeListener) {
			this.negativeListener = negativeListener;
			return this;
		}
		
		/**
		 * Copies the collected settings into a new dialog. The listeners go unchanged to the
		 * AlertDialog buttons, and a null listener leaves that button only closing the dialog.
		 */
		public InstallLibsDialog build() {
			InstallLibsDialog dialog = new InstallLibsDialog(activity);
			dialog.reinstall = this.reinstall;
			dialog.positiveListener = positiveListener;
			dialog.negativeListener = negativeListener;
			return dialog;
		}
	}
}
