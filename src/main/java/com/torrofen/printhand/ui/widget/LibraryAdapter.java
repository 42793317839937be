/*
 * Backs the library list: each row is a LibraryItemView whose manage button either starts a
 * LibraryInstallTask or deletes the library's files. Keys are pipe-separated and may begin with
 * "SANE|<backend>|". After that prefix, the first part names the storage subdirectory and an
 * optional third part names a file whose presence marks the library installed. install runs on the
 * task's background thread, posts progress and results to the UI thread, and passes error text
 * through lastError. Both install and uninstall update the row's button label through
 * setInstalled.
 */
package com.torrofen.printhand.ui.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.internaldrivers.SaneDriver;
import app.common.StorageUtils;
import app.common.WifiSettingsLauncher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

public class LibraryAdapter extends BaseAdapter {
	
	enum InstallResult {
		RES_OK,
		RES_ALTNEEDED,
		RES_ERROR
	}
	
	ActivityBase activity;
	private List<LibraryEntry> libraries;
	/**
	 * Set by install's worker code and read later by the UI-thread runnable it posts; null means
	 * the last install succeeded.
	 */
	private String lastError;
	
	public LibraryAdapter(ActivityBase activity, List<LibraryEntry> libraries) {
		this.activity = activity;
		this.libraries = libraries;
	}
	
	@Override
	public int getCount() {
		return libraries.size();
	}
	
	@Override
	public Object getItem(int position) {
		return libraries.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * A recycled convertView gets a refreshed name, size and button label. A new click listener is
	 * attached on every call, so the captured key and entry always match the current position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LibraryEntry entry = (LibraryEntry) getItem(position);
		final String key = entry.getKey();
			final LibraryItemView item;
			if (convertView == null) {
				item = new LibraryItemView(activity, entry, isInstalled(key));
			}
			else {
				item = (LibraryItemView) convertView;
				item.setName(entry.getName());
				item.setSizeText(entry.getSize(), entry.isSizeInMb());
				item.setInstalled(isInstalled(key));
			}
			item.setOnManageButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!isInstalled(key)) {
						// LibraryInstallTask reads the view, key, entry and showErrors flag by
						// index. False lets a failed k2render load offer the alternative install
						// instead of reporting an error.
						new LibraryInstallTask(LibraryAdapter.this, entry).execute(item, key, entry, false);
					}
					else {
						uninstall(item, key);
					}
				}
			});
			
			return item;
	}
	
	/**
	 * Drops the "SANE|<backend>|" prefix by cutting after the first pipe at or past index 5. For
	 * "SANE|foo|lib_a|1.0" that pipe is at 8, so the result is "lib_a|1.0".
	 */
	private static String stripSanePrefix(String key) {
		return key.substring(key.indexOf("|", 5) + 1);
	}
	
	/**
	 * May be called from a background thread, so the dialog is built on the UI thread. Custom
	 * builds offer only the Wi-Fi settings button; other builds also offer a chooser for the data
	 * roaming settings screen.
	 */
	final void showNoInternetDialog() {
		// UI thread activation
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (CampaignUtils.isCustomBuild()) {
					activity.showConfirmDialog(R.string.wizard_text_no_internet, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
									WifiSettingsLauncher.openWifiSettings(activity, 0); 
								}
					}, null, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
				} else {
					activity.showConfirmDialog(R.string.wizard_text_no_internet, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
									WifiSettingsLauncher.openWifiSettings(activity, 0); 
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
									activity.startActivity(Intent.createChooser(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS), 
											activity.getResources().getString(R.string.error_open_data_roaming_settings))); 
								}
							}, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
				}
			}
		});
	}
	/**
	 * The key must be at least five characters, because the prefix test takes the first five.
	 * Extra fonts use their own version check. A key with a non-empty third part counts as
	 * installed when that file exists in the private subdirectory. Otherwise the external
	 * subdirectory must hold at least one entry.
	 */
	private boolean isInstalled(String key) {
		// Strip SANE prefix
		boolean sane = (key.substring(0, 5).equals("SANE|") ? true : false);
		if (sane) {
			key = stripSanePrefix(key);
		}
		String[] keys = key.split("\\|");
		if (keys[0].equals("lib_extra_fonts")) {
			return isExtraFontsReady();
		}
		File dir = StorageUtils.getFilesSubdir(activity, keys[0]);
		if (keys.length > 2 && keys[2].length() > 0) {
			File f = new File(dir, keys[2]);
			return f.exists();
		}
		File publicDir = StorageUtils.getExternalFilesSubdir(activity, keys[0]);
		if (publicDir.exists() && publicDir.isDirectory()) {
			File[] list = publicDir.listFiles();
			return (list != null && list.length > 0);
		}
		return false;
	}

	/**
	 * A matching version stored in preferences skips the disk check. Otherwise the external font
	 * directory must be non-empty and its .ver file must start with "1.0.1". A directory without
	 * .ver gets one written with that version and passes. A pass is cached in preferences, which
	 * uninstall clears.
	 */
	private boolean isExtraFontsReady(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

		// check the pref, if it's ok, return true
		String verCheck = "1.0.1";
		if (verCheck.equals(sp.getString("lib_extra_fonts", ""))) {
			return true;
		}

		// check files exist and version is correct
		File pubDir = StorageUtils.getExternalFilesSubdir(activity, "lib_extra_fonts");
		if (pubDir.exists() && pubDir.listFiles().length != 0) {
			String versionTxt = "";
			File versionTxtFile = new File(pubDir, ".ver");
			try {
				if (versionTxtFile.exists()) {
					Scanner s = new Scanner(versionTxtFile);
					versionTxt = s.next();
					s.close();
				} else {
					versionTxt = "1.0.1";
					PrintWriter pw = new PrintWriter(versionTxtFile);
					pw.print(versionTxt);
					pw.flush();
					pw.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (versionTxt.equals(verCheck)) {
				sp.edit().putString("lib_extra_fonts", versionTxt).apply();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For SANE keys, the backend name between the first two pipes is removed from the SANE dll
	 * configuration. The private and the external subdirectory are then both deleted. Each one
	 * that exists updates the button, so the external result wins when both exist.
	 */
	final void uninstall(LibraryItemView itemView, String key) {
		// Strip SANE prefix if any
		if (key.substring(0, 5).equals("SANE|")) {
			String beg = key.substring(5, key.indexOf("|", 5));
			key = stripSanePrefix(key);
			SaneDriver.removeFromDllConf(PrintHand.getContext(), beg);
		}
		String[] keys = key.split("\\|");
		File fileOrDirectory = StorageUtils.getFilesSubdir(activity, keys[0]);
		if (fileOrDirectory.exists()) {
			itemView.setInstalled(!deleteRecursively(fileOrDirectory));
		}
		fileOrDirectory = StorageUtils.getExternalFilesSubdir(activity, keys[0]);
		if (fileOrDirectory.exists()) {
			itemView.setInstalled(!deleteRecursively(fileOrDirectory));
		}
		if (key.startsWith("lib_extra_fonts")) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor ed = sp.edit();
			ed.remove("lib_extra_fonts");
			ed.apply();
		}
	}
	
	/**
	 * Children are deleted first because File.delete only removes empty directories. The returned
	 * value reflects only the top-level delete.
	 */
	private boolean deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
		        deleteRecursively(child);
			}
		}

		return fileOrDirectory.delete();
	}

	/**
	 * Does its work synchronously between the two posted UI runnables, so it is meant to run off
	 * the UI thread, as LibraryInstallTask calls it. Any exception is caught, logged and stored in
	 * lastError, so the caller learns of failure only through the error dialog.
	 */
	final void install(final LibraryItemView itemView, final String key, final boolean noCheckArch, final boolean reenable) {
		// UI thread activation
        activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
        		activity.showProgressMessage(
                		activity.getResources().getString(R.string.label_processing));
			}
		});
        
		lastError = null;
        try {
        	if (key.substring(0, 5).equals("SANE|")) {
        		String beg = key.substring(5, key.length());
        		beg = beg.substring(0, beg.indexOf("|"));
				SaneDriver driver = SaneDriver.findByName(PrintHand.getContext(), beg);
        		// The listener callbacks are empty; only the boolean result matters. False becomes
        		// an exception carrying the localized not-installed message.
        		if (PrintHand.printService.installLibraryWithCallback(driver, true, new DriverInstallListener() {
					
					@Override
					public void onComplete(OperationStage stage) {
					}
					
					@Override
					public void libraryPackInstallationProcess(int percent) {
						// don't reflect this progress here
					}

					@Override
					public void start() {
					}
        			
        		}) == false) {
        			throw new Exception(activity.getString(R.string.msg_scan_lib_notinstalled));
        		}
        	}
        	else {
        		activity.installLibraryPack(key, noCheckArch, reenable);
        		// After a key containing the PDF preview library key is installed, the preview
        		// activity is told about it.
        		if(key.contains(ActivityPreviewFilesPDF.LIBRARY_KEY)) {
        			ActivityPreviewFilesPDF.onLibraryInstalled(activity);
				}
		    }
		} catch (Exception e) {
			lastError = e.getMessage();
			e.printStackTrace();
			PrintHand.errorLogger.logException(e);
		}
		// UI thread activation
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.dismissProgress();
				if (lastError != null) {
					activity.showErrorWithText(R.string.error_internal, lastError);
				} else {
					itemView.setInstalled(true);
				}
			}
		});
    }

}
