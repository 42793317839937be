/*
 * Installs one library off the UI thread, then reacts on the UI thread. doInBackground checks
 * connectivity and calls LibraryAdapter.install synchronously. For k2render keys it also loads the
 * native library to prove it works. onPostExecute then offers a retry, cleans up after a failure,
 * or does nothing. A retry is a new task with showErrors set to true, so a second load failure is
 * reported instead of asking again.
 */
package com.torrofen.printhand.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.AppUtils;
import app.common.StorageUtils;
import app.crash.CrashReporter;

import java.io.File;

class LibraryInstallTask extends AsyncTask<Object, Void, LibraryAdapter.InstallResult> {
	
	final LibraryAdapter adapter;
	final LibraryEntry entry;
	LibraryItemView itemView;
	String key;
	LibraryEntry library;
	/**
	 * False on a first attempt; true on the retry started from the alternative-render dialog, when
	 * failures are reported.
	 */
	Boolean showErrors;
	
	LibraryInstallTask(LibraryAdapter adapter, LibraryEntry entry) {
		this.adapter = adapter;
		this.entry = entry;
	}
	
	@Override
	protected LibraryAdapter.InstallResult doInBackground(Object... params) {
		// Arguments arrive as an untyped array in the order item view, key, entry, showErrors. Any
		// other order fails here with a ClassCastException.
		itemView = (LibraryItemView) params[0];
		key = (String) params[1];
		library = (LibraryEntry) params[2];
		showErrors = (Boolean) params[3];
		if (AppUtils.isNetworkConnected(adapter.activity)) {
			// install
			try {
				// entry.isArchSpecific() goes to install's noCheckArch parameter, and showErrors
				// goes to its reenable parameter.
				adapter.install(itemView, key, entry.isArchSpecific(), showErrors);
				// RENDER install as ALT with Crash Reporting
				if (key.contains("k2render")) {
					File renderDir = StorageUtils.getFilesSubdir(adapter.activity, "lib_k2render");
					File k2renderLib = new File(renderDir, "libk2renderJNI.so");
					if (k2renderLib.exists()) {
						try {
							// A successful load confirms that the extracted native library is
							// usable on this device.
							System.load(k2renderLib.getAbsolutePath());
							return LibraryAdapter.InstallResult.RES_OK;
						} catch (UnsatisfiedLinkError e) {
							if (showErrors) {
								String installationError = "Alternative k2render install failed (lib menu)";
								CrashReporter.reportExceptionWithInfo(new UnsatisfiedLinkError(installationError), installationError);
								return LibraryAdapter.InstallResult.RES_ERROR;
							}
							else {
								return LibraryAdapter.InstallResult.RES_ALTNEEDED;
							}
						}
					} else {
						// The library file never appeared, so the install counts as failed and
						// onPostExecute removes whatever was written.
						return LibraryAdapter.InstallResult.RES_ERROR;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return LibraryAdapter.InstallResult.RES_ERROR;
			}
		} else {
			// Without a network only the dialog is shown, and the result is still RES_OK, so no
			// cleanup or error follows.
			adapter.showNoInternetDialog();
		}
		return LibraryAdapter.InstallResult.RES_OK;
	}
	
	@Override
	protected void onPostExecute(LibraryAdapter.InstallResult result) {
		switch(result) {
			case RES_ALTNEEDED: {
				LayoutInflater inflater = (LayoutInflater)adapter.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.install_libs_dialog,null);
				RadioGroup choice = (RadioGroup) layout.findViewById(R.id.choose_libs);
				TextView message = (TextView) layout.findViewById(R.id.install_message);
				message.setText(R.string.dialog_install_alternative_render);
				choice.setVisibility(View.GONE);
				final ActivityBase activity = adapter.activity;

				AlertDialog.Builder altRunDialog = new AlertDialog.Builder(activity);
				altRunDialog.setView(layout)
						.setIcon(R.drawable.ic_dialog_alert)
						.setTitle(R.string.dialog_user_action_title)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								LibraryInstallTask task = new LibraryInstallTask(adapter, entry);
								task.execute(itemView, key, library, true);
							}
						})
						.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								dialog.cancel();
							}
						});
				AlertDialog dialog = altRunDialog.create();
				dialog.show();
			} break;

			case RES_ERROR: {
				// Deletes any partly installed files and resets the button label before the
				// optional error message.
				adapter.uninstall(itemView, key);
				if (showErrors) {
					adapter.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.activity.showErrorResource(R.string.error_cant_install_render_library);
						}
					});

				}
			} break;

			default: break;
		}
	}
}
