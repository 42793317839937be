/*
 * The base screen that the app's activities extend. It sets the theme and the saved locale, routes
 * first runs to the splash screen, and owns one progress dialog plus one "canceling" dialog that
 * every progress helper replaces, updates and dismisses. Error helpers turn print results and
 * resource ids into pairs of default and localized texts; the troubleshooting dialog uses the
 * localized pair. installLibraryPack fetches a pack from the assets or from a list of mirrors and
 * unpacks it into the app's directories. The print service listener and the restrictions receiver
 * are paired across lifecycle calls: onCreate adds the listener and onDestroy removes it, while
 * onStart registers the receiver and onStop unregisters it.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.analytics.events.Analytics;
import app.crash.CrashReporter;
import app.common.DeviceInfo;
import app.common.IntentTracker;
import app.common.StorageUtils;
import app.common.WifiSettingsLauncher;
import app.common.XmlParser;
import app.common.net.HttpRequest;
import app.push.client.messaging.gcm.GcmRegistrar;

import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.BillingHelper;
import com.torrofen.printhand.system_private_api.SystemPrivateApiAccessor;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.dialog.InfoDialogFragment;
import com.torrofen.printhand.ui.dialog.PrintSuccessDialog;
import com.torrofen.printhand.ui.dialog.SupportDialogFragment;
import com.torrofen.printhand.util.ActionBarCompatHelper;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintServiceListener;
import com.torrofen.printservice.libpack.LibraryPackManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract base FragmentActivity for the app's screens. Subclasses inherit the dialog,
 * error-mapping, library pack and registration helpers, and can override onPrintFinished and
 * onPrintCancelled as hooks.
 */
public abstract class ActivityBase extends FragmentActivity {

	/**
	 * Shared by every instance of every subclass. It is set by initGcm or by the registration
	 * task, and onResume starts GCM setup only while it is still null.
	 */
	private static volatile GcmRegistrar gcmRegistrar;
	/**
	 * One billing helper shared across activities. showBillingFlow creates it on demand, and
	 * onActivityResult discards it after handing it the result for request 10001.
	 */
	public static BillingHelper billingHelper;

	public boolean pendingStart;
	public boolean wasStopped;

	public String currentSection = "overview";

	/**
	 * Selects the scan wording over the print wording in the progress messages, and selects the
	 * scan variant of the success dialog; onCreate resets it to false.
	 */
	protected boolean isScanning;

	/**
	 * Set to true by the Cancel button of the action-2 progress dialog; showProgressWithCancel
	 * resets it to false when it builds that dialog.
	 */
	protected boolean scanCanceled;

	/**
	 * Set to true by the Cancel button of the action-0 and action-3 progress dialogs, and reset to
	 * false each time one of those dialogs is built.
	 */
	protected boolean printCanceled;

	/**
	 * Copied onto the active printer on every resume; onCreate starts it at ContextType.DEFAULT.
	 */
	protected ContextType printServiceState;
	/**
	 * Filled lazily by onConfigurationChanged and reassigned by the print success helpers right
	 * before they read it.
	 */
	private SharedPreferences preferences;

	/**
	 * True when onCreate launched the splash screen for result under request code 89.
	 */
	protected boolean startingSplash;

	/**
	 * The single progress dialog on screen. Every show method dismisses the previous one before
	 * creating a new one, and dismissDialogs clears the reference. The show methods store
	 * ProgressDialog instances in this field.
	 */
	private AlertDialog progressDialog;
	/**
	 * The "canceling" dialog, which is created next to progressDialog and shown on top of it once
	 * the user presses that dialog's Cancel button.
	 */
	private ProgressDialog cancelDialog;
	/**
	 * Resources built for the saved language. getResources builds them once per activity instance,
	 * so a language change takes effect in activities created after it.
	 */
	private Resources localeResources;
	/**
	 * The GCM registration id last read from preferences by initGcm or last received from the
	 * registrar.
	 */
	private String registrationId;

	final ActionBarCompatHelper configHelper = ActionBarCompatHelper.create(this);
	/**
	 * Matches the broadcast sent when app restrictions change; onStart rebuilds it on every start.
	 */
	IntentFilter restrictionsFilter;

	/**
	 * True unless CampaignUtils hides troubleshooting. The error dialogs in this class add their
	 * Troubleshooting button only when this is true.
	 */
	public static boolean isFreeVersion() {
		return !CampaignUtils.isTroubleshootingHidden();
	}

	/**
	 * Logs a single analytics event per flavor. The preference "campaign_<flavor>" is written
	 * right after the event, so later resumes skip the logging.
	 */
	private void sendCampaignStats() {
		String flavor = "";
		// A build counts as premium when PrintHand reports premium or the package name ends in
		// ".premium"; for example, a package named x.premium gives "premium" even without a
		// license.
		if (!PrintHand.isPremium() && !getPackageName().endsWith(".premium")) {
			flavor = "free";
		} else {
			flavor = "premium";
		}

		// The check reads the default preferences, so the event fires again only after app data is
		// cleared.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("campaign_" + flavor, null) == null) {
			String cpuAbi = Build.CPU_ABI;
			String certname = getSigningKey();

			Hashtable<String, String> parameters = new Hashtable<String, String>();
			parameters.put("cpu_abi", cpuAbi);
			parameters.put("certname", certname);
			// The event name is "version_free_premium" or "version_premium_premium", with the CPU
			// ABI and the signing public key text as parameters.
			Analytics.logEvent("version_" + flavor + "_" + "premium", parameters);

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("campaign_" + flavor, "premium");
			editor.commit();
		}
	}

	/**
	 * Copies the managed app restrictions into the app preferences as booleans. Bundle.getBoolean
	 * gives false for a key the restrictions don't set, so an unset restriction turns its source
	 * or printer type off. This runs on every start and on each change broadcast, so the
	 * preferences track the latest restrictions.
	 */
	private void applyAppRestrictions() {
		RestrictionsManager manager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
		Bundle appRestrictions = manager.getApplicationRestrictions();

		SharedPreferences.Editor editor = PrintHand.getAppPreferences().edit();
		editor.putBoolean("sourceImages", appRestrictions.getBoolean("sourceImages"));
		editor.putBoolean("sourceFiles", appRestrictions.getBoolean("sourceFiles"));
		editor.putBoolean("sourceWeb", appRestrictions.getBoolean("sourceWeb"));
		editor.putBoolean("sourceDrive", appRestrictions.getBoolean("sourceDrive"));
		editor.putBoolean("sourceMessages", appRestrictions.getBoolean("sourceMessages"));
		editor.putBoolean("sourceGmail", appRestrictions.getBoolean("sourceGmail"));
		editor.putBoolean("sourceMail", appRestrictions.getBoolean("sourceMail"));
		editor.putBoolean("sourceContacts", appRestrictions.getBoolean("sourceContacts"));
		editor.putBoolean("sourceCalendar", appRestrictions.getBoolean("sourceCalendar"));
		editor.putBoolean("sourceCallLog", appRestrictions.getBoolean("sourceCallLog"));
		editor.putBoolean("sourceFacebook", appRestrictions.getBoolean("sourceFacebook"));
		editor.putBoolean("sourceBox", appRestrictions.getBoolean("sourceBox"));
		editor.putBoolean("sourceDropbox", appRestrictions.getBoolean("sourceDropbox"));
		editor.putBoolean("sourceSugarSync", appRestrictions.getBoolean("sourceSugarSync"));
		editor.putBoolean("sourceOneDrive", appRestrictions.getBoolean("sourceOneDrive"));
		editor.putBoolean("sourceEvernote", appRestrictions.getBoolean("sourceEvernote"));
		editor.putBoolean("sourceAdobe", appRestrictions.getBoolean("sourceAdobe"));
		editor.putBoolean("sourceScan", appRestrictions.getBoolean("sourceScan"));
		editor.putBoolean("printersWiFI", appRestrictions.getBoolean("printersWiFi"));
		editor.putBoolean("printersBluetooth", appRestrictions.getBoolean("printersBluetooth"));
		editor.putBoolean("printersWiFiDirect", appRestrictions.getBoolean("printersWiFiDirect"));
		editor.putBoolean("printersUSB", appRestrictions.getBoolean("printersUSB"));
		editor.putBoolean("printersSMB", appRestrictions.getBoolean("printersSMB"));
		editor.putBoolean("printersCloudprint", appRestrictions.getBoolean("printersCloudprint"));
		editor.putBoolean("printersBusiness", appRestrictions.getBoolean("printersBusiness"));
		editor.putBoolean("printersScan", appRestrictions.getBoolean("printersScan"));
		editor.commit();
	}

	/**
	 * Returns Resources for the language saved under "locale" in the default preferences. It falls
	 * back to the stock Resources when no language is saved or on API levels below 17.
	 */
	@Override
	public Resources getResources() {
		// createConfigurationContext needs API 17 (JELLY_BEAN_MR1), so older devices always get
		// the stock resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (localeResources == null) {
				String language = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", null);
				if (language != null) {
					Locale locale;
					// A saved value such as "zh_TW" starts with "zh" and ends with "TW", so it
					// maps to Locale.TRADITIONAL_CHINESE. Any other value goes whole into new
					// Locale(language), which treats it as a language code.
					if (language.startsWith("zh") && language.endsWith("TW")) {
						locale = Locale.TRADITIONAL_CHINESE;
					} else {
						locale = new Locale(language);
					}
					Configuration configuration = new Configuration();
					configuration.setLocale(locale);
					localeResources =  createConfigurationContext(configuration).getResources();
				} else {
					localeResources = super.getResources();
				}
			}
			return localeResources;
		} else {
			return super.getResources();
		}
	}

	/**
	 * Both getters return the same helper instance.
	 */
	public ActionBarCompatHelper getConfigHelper() {
		return configHelper;
	}

	public ActionBarCompatHelper getActivityHelper() {
		return configHelper;
	}

	/**
	 * Closes both the progress dialog and the cancel dialog, switching to the UI thread when
	 * needed.
	 */
	public void stopStatusDialog() {
		dismissProgress();
	}

	/** The licence server confirmed the licence: premium is on. */
	public void onLicenseActivated() {
		new ConfirmDialog(this, getString(com.torrofen.printhand.premium.R.string.label_congratulations), com.torrofen.printhand.premium.R.string.button_ok, null, 0).show();
	}

	/**
	 * Shows the "unauthorized" error through the standard error dialog path.
	 */
	public void onLicenseCheckFailed() {
		showErrorResource(com.torrofen.printhand.premium.R.string.error_unauthorized);
	}

	public ContextType getPrintServiceState() {
		return printServiceState;
	}
	
	/**
	 * Reuses the shared helper when there is one, so a flow started by another activity keeps the
	 * same instance.
	 */
	public void showBillingFlow() {
		if (billingHelper == null) {
			billingHelper = new BillingHelper(this);
		}
		billingHelper.run();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 10001 is the request code this class handles for billing; other codes are left to super
		// and to subclasses.
		if (requestCode == 10001) {
			// Locks on the class because billingHelper is static and shared by every activity.
			synchronized (ActivityBase.class) {
				if (billingHelper == null) {
					billingHelper = new BillingHelper(this);
				}
				billingHelper.handleActivityResult(requestCode, resultCode, data);
				// Cleared after each result, so the next billing flow builds a fresh helper bound
				// to whichever activity starts it.
				billingHelper =  null;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// The saved language is applied through PrintHand.setLocale before super runs. It is
		// re-applied on every configuration change, such as a rotation.
		String language = preferences.getString("locale", null);
		if (language != null) {
			PrintHand.setLocale(language);
		}

		super.onConfigurationChanged(newConfig);

		// The printer button is refreshed after the configuration change has been applied.
		configHelper.updatePrinterButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isScanning = false;

		boolean dontAskSetupPrinter = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DontAskSetupPrinter", false);
		
		// setTheme only affects views inflated after it, so it runs here before any subclass code
		// that follows super.onCreate. Theme 1 selects the black theme, and every other value
		// selects the default theme.
		if (PrintHand.theme == 1) {
			setTheme(com.torrofen.printhand.premium.R.style.Theme_PrintHandBlack);
		} else {
			setTheme(com.torrofen.printhand.premium.R.style.Theme_PrintHand);
		}

		startingSplash = false;
		printServiceState = ContextType.DEFAULT;
		
		Intent intent = getIntent();
		
		// Without an app configuration the splash screen always runs. Results arrive under request
		// code 89, and startingSplash lets subclasses know about it.
		if (PrintHand.appConfig == null) {
			startingSplash = true;
			startActivityForResult(new Intent(this, ActivitySplash.class), 89);
		} else if (PrintHand.printersManager.getActivePrinter() == null && PrintHand.printersManager.getRecentPrinters().size() == 0 && savedInstanceState == null && !dontAskSetupPrinter) {
			if (Intent.ACTION_MAIN.equals(intent.getAction())) {
				startingSplash = true;
				startActivityForResult(new Intent(this, ActivitySplash.class), 89);				
			}			
		}
		
		// The static registeredListener remembers which activity's listener went in last.
		// onDestroy compares against it so that it only removes its own listener.
		if (PrintHand.printersManager != null) {
			PrintHand.printersManager.addListener(printServiceListener);
			registeredListener = printServiceListener;
		}
	}
	
	/** The manager holds one listener, the last one set; an activity clears only its own. */
	private static PrintServiceListener registeredListener;

	/**
	 * When the print service activates, a non-premium install shows a one-button welcome dialog if
	 * the "SLS" preferences hold a "welcome_text".
	 */
	private PrintServiceListener printServiceListener = new PrintServiceListener() {
		
		@Override
		public void onActivated() {
			// Premium here is the boolean under "premium" followed by the package name in the
			// default preferences; a missing key counts as not premium.
			if (!PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getBoolean("premium" + PrintHand.getContext().getPackageName(), false)) {
				String welcomeMessage = PrintHand.getContext().getSharedPreferences("SLS", Context.MODE_PRIVATE).getString("welcome_text", null);
				if (welcomeMessage != null) {
					// The dialog is built through runOnUiThread, which posts it when the callback
					// arrives on another thread and runs it at once when it is already on the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A failure while showing the dialog is reported to CrashReporter and
							// printed instead of being thrown.
							try {
								new ConfirmDialog(ActivityBase.this, welcomeMessage, com.torrofen.printhand.premium.R.string.button_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}, 0)
										.setIcon(android.R.drawable.ic_dialog_info)
										.setTitle(com.torrofen.printhand.premium.R.string.label_congratulations)
										.show();
							} catch (Exception e) {
								CrashReporter.reportException(e);
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The progress dialogs are dismissed first so that no dialog outlives its window.
		dismissProgress();

		// Detaches only when the stored listener is this activity's. A newer activity's listener
		// stays in place when an older activity is destroyed after it.
		if (PrintHand.printersManager != null && registeredListener == printServiceListener) {
			PrintHand.printersManager.setListener(null);
			registeredListener = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		// AppEnvironment.forceGarbageCollection is called after the framework's own low-memory
		// handling.
		AppEnvironment.forceGarbageCollection();
	}

	@Override
	public void onPause() {
		super.onPause();	
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the printer button, since the active printer may have changed while this
		// activity was in the background.
		configHelper.updatePrinterButton();

		sendCampaignStats();

		// GCM setup runs for non-premium package names, or when isCracked reports an unknown
		// signing key, and only while no registrar exists yet.
		synchronized("YOUR_GCM_SENDER_ID") {
			if (!PrintHand.getContext().getPackageName().endsWith("premium") || isCracked()) {
				if (gcmRegistrar == null) {
					initGcm();
				}
			}
		}

		// The activity's print service context is pushed to the active printer on each resume, so
		// the printer follows whichever screen is in front.
		Printer printer = PrintHand.printersManager.getActivePrinter();
		if (printer != null) {
			printer.setContextType(printServiceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Each onStart opens an analytics session, and the matching onStop ends it.
		Analytics.startSession(this);
		IntentTracker.trackIntent(getIntent(), getApplicationContext());

		// RestrictionsManager and the ACTION_APPLICATION_RESTRICTIONS_CHANGED broadcast need API
		// 21. On older devices no receiver is registered at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			applyAppRestrictions();
			restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
			registerReceiver(restrictionsReceiver, restrictionsFilter);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		Analytics.endSession(this);

		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, as happens below API 21, so that exception is swallowed.
		try {
			unregisterReceiver(restrictionsReceiver);
		} catch (IllegalArgumentException ignored) {

		}
	}

	/**
	 * Tracks the "time" preference in seconds of elapsed time. The first call finds no stored
	 * time, defaults it to now and gets a difference of 0, so it stores the current time and
	 * returns false.
	 */
	private boolean isRateReminderDue() {
		SharedPreferences rateReminderSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long rem = rateReminderSettings.getLong("time", System.currentTimeMillis());
		long current = System.currentTimeMillis();

		long diff = (current - rem) / 1000;
		// A call within 600 seconds (10 minutes) of the stored time moves the stored time up to
		// now. Repeated prints close together therefore keep pushing the reminder back.
		if (diff < 600) {
			SharedPreferences.Editor editor = rateReminderSettings.edit();
			editor.putLong("time",current);
			editor.commit();
			return false;
		} else if (diff > 24 * 3600) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * OK opens a chooser for the system Wi-Fi settings, and Cancel only closes the dialog.
	 */
	public void showWifiDirectRequired() {
		new ConfirmDialog(this, getResources().getString(com.torrofen.printhand.premium.R.string.label_wifidirect_required), com.torrofen.printhand.premium.R.string.button_ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(Intent.createChooser(
					    new Intent(Settings.ACTION_WIFI_SETTINGS), getResources().getString(com.torrofen.printhand.premium.R.string.error_open_wifi_settings)));
			}
		}, com.torrofen.printhand.premium.R.string.button_cancel).show();
	}
	
	public void showProcessing() {
		showProgressMessage(getResources().getString(com.torrofen.printhand.premium.R.string.label_processing));
	}

	/**
	 * Dialogs must be dismissed on the UI thread, so calls from other threads are posted through
	 * runOnUiThread.
	 */
	public void dismissProgress() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dismissDialogs();
		} else {
			runOnUiThread(new Runnable() {  
				@Override  
				public void run() {
					dismissDialogs();
				}  
			});
		}
	}

	/**
	 * The dialog is shown through the support fragment manager under SupportDialogFragment.TAG.
	 */
	public void showSupportDialog() {
		SupportDialogFragment newFragment = new SupportDialogFragment();
		if (getFragmentManager() != null) {
			newFragment.show(getSupportFragmentManager(), SupportDialogFragment.TAG);
		}
	}

	/**
	 * A callback that showCancelableProgress runs when the user presses that dialog's Cancel
	 * button.
	 */
	public static abstract interface CancelCallback {
		public abstract void cancel();
	}

	/**
	 * Dismisses any earlier progress dialog so that only one is on screen. On an exception while
	 * showing, it reports to CrashReporter and drops the reference, which leaves later update
	 * calls doing nothing.
	 */
	private void showProgress(String message) {
		try {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			progressDialog = ProgressDialog.show(this, null, message);
		} catch (Exception e) {
			CrashReporter.reportException(e);
			progressDialog = null;
		}
	}

	/**
	 * Safe to call from worker threads: a call from another thread is posted to the UI thread,
	 * while a call on the UI thread shows the dialog at once.
	 */
	public void showProgressMessage(final String message) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showProgress(message);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(message);
				}
			});
		}
	}

	/**
	 * Render error 65 gets the file-open and HTML message pair. Every other code is formatted into
	 * the generic rendering message together with the email string.
	 */
	protected void showRenderError(int error) {
		if (error == 65) {
			showErrorResources(com.torrofen.printhand.premium.R.string.error_file_open, com.torrofen.printhand.premium.R.string.error_file_is_html);
		} else {
			showFormattedError(com.torrofen.printhand.premium.R.string.error_rendering, Integer.toString(error), com.torrofen.printhand.premium.R.string.email);
		}

		// A local Error subclass, so crash reports group render failures under their own type name
		// with the code as the message.
		class K2RenderError extends Error {
			public K2RenderError(String message) {
				super(message);
			}
		}

		// Codes below 0x1000000 (16777216) are reported plain. Codes at or above it go out as the
		// subclass type, with a text listing the signing check result and package checks.
		if (error < 0x1000000) {
			CrashReporter.reportException(new K2RenderError(Integer.toString(error)));
		} else {

			// The extra info records isCracked and whether certain named packages are installed,
			// plus whether one of them is a system app.
			String reportAdditionalInfo = "";
			reportAdditionalInfo += "resigned: " + isCracked() + "; ";
			reportAdditionalInfo += "Blackmart: " + (isPackageInstalled("org.blackmart.market")) + "; ";
			reportAdditionalInfo += "Freedom: " + (isPackageInstalled("cc.cz.madkite.freedom")) + "; ";
			reportAdditionalInfo += "LuckyPatcher: " + (isPackageInstalled("com.dimonvideo.luckypatcher")) + "; ";
			reportAdditionalInfo += "LuckyPatcher modified: " + (isPackageInstalled("com.android.protips")) + "; system: " + isSystemApp("com.android.protips");

			class K2RenderErrorCracked extends K2RenderError {
				public K2RenderErrorCracked(String message) {
					super(message);
				}
			}

			CrashReporter.reportExceptionWithInfo(new K2RenderErrorCracked(Integer.toString(error)), reportAdditionalInfo);
		}
	}

	/**
	 * Marshals percent updates to the UI thread the same way showProgressMessage does.
	 */
	public void updateProgress(final int percent) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			updateProgressMessage(percent);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateProgressMessage(percent);
				}
			});
		}

	}
	
	/**
	 * Unlike updateProgress, this writes to the dialog on the calling thread, and it does nothing
	 * when no progress dialog exists.
	 */
	public void updatePageProgress(final int page) {
		if (progressDialog != null) {
			if (isScanning) {
				// The scan string is formatted without arguments, so the page number appears only
				// in the print wording.
				progressDialog.setMessage(String.format(getResources().getString(com.torrofen.printhand.premium.R.string.label_scan_page)));
			} else {
				progressDialog.setMessage(String.format(getResources().getString(com.torrofen.printhand.premium.R.string.label_prepare_page), page));
			}
		}
	}

	/**
	 * Formats the percent into the processing string; for example, 40 fills the string's
	 * placeholder with 40.
	 */
	private void updateProgressMessage(final int percent) {
		if (progressDialog != null) {
			progressDialog.setMessage(String.format(getResources().getString(com.torrofen.printhand.premium.R.string.label_processing_progress), percent));
		}
	}

	/**
	 * Builds the error type and detail twice, once from the default resources and once through
	 * DeviceInfo.getLocalizedString. The troubleshooting info dialog later receives both pairs.
	 */
	public void handlePrintError(OperationStage result) {
		String errorType = getErrorTypeText(result, false);
		PrintResult error = result.getResult();
		String errorDetail = getErrorDetailText(error, false);
		String errorTypeLocalized = getErrorTypeText(result, true);
		String errorDetailLocalized = getErrorDetailText(error, true);

		// The exact message "wifi p2p disabled" takes priority over the stage and shows the Wi-Fi
		// Direct prompt instead of an error dialog.
		if ("wifi p2p disabled".equals(error.getMessage())) {
			showWifiDirectRequired();
		} else {
			String message = error.getMessage();
			// A non-empty message is appended after a blank line and the "detailed" label, giving
			// text such as the detail, a blank line, the label and "timeout". error.getMessage()
			// is dereferenced directly, so it must not be null.
			errorDetail += (message.equals("") ? "" : " \n\n" + getResources().getString(com.torrofen.printhand.premium.R.string.error_detailed) + " " + message);
			errorDetailLocalized += (message.equals("") ? "" : " \n\n" + DeviceInfo.getLocalizedString(com.torrofen.printhand.premium.R.string.error_detailed, this) + " " + message);

			// OK and CANCEL stages show nothing. Any other stage closes the progress dialogs
			// first, so the error is not hidden behind them.
			if (result != OperationStage.OK && result != OperationStage.CANCEL) {
				dismissProgress();

				// ERROR_NO_CONNECTION gets the connection dialog with settings shortcuts instead
				// of the generic error dialog.
				if (error == PrintResult.ERROR_NO_CONNECTION) {
					showNoConnectionDialog(result);
				} else {
					showErrorDialog(errorType, errorDetail, errorTypeLocalized, errorDetailLocalized);
				}
			}
		}
	}

	/**
	 * Either delegates to showConfirmDialog with Wi-Fi and network buttons, or builds its own
	 * dialog titled with the stage text, depending on CampaignUtils.
	 */
	private void showNoConnectionDialog(OperationStage result) {
		if (CampaignUtils.usesSimpleNoConnectionDialog()) {
			DialogInterface.OnClickListener switchWifiListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					WifiSettingsLauncher.openWifiSettings(ActivityBase.this, 0);
				}
			};
			// The no-internet text is shown with a Wi-Fi button as the positive action. A null
			// neutral listener means showConfirmDialog adds no neutral button, and showDetailed
			// true adds Cancel and drops the troubleshooting button.
			showConfirmDialog(com.torrofen.printhand.premium.R.string.wizard_text_no_internet, switchWifiListener, null, com.torrofen.printhand.premium.R.string.radiobutton_switch_wifi_on, com.torrofen.printhand.premium.R.string.button_switch_network_connection_on, true);
		} else {
			PrintResult error = result.getResult();
			String errorType = getErrorTypeText(result, false);
			String errorDetail = getErrorDetailText(error, false);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(errorType).setMessage(errorDetail).setCancelable(true);
			builder.setPositiveButton(getResources().getString(com.torrofen.printhand.premium.R.string.radiobutton_switch_wifi_on), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					WifiSettingsLauncher.openWifiSettings(ActivityBase.this, 0);
				}
			});
			builder.setNegativeButton(com.torrofen.printhand.premium.R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			// The data roaming button is added only when some activity resolves the roaming
			// settings intent, so devices without that screen don't get a button that would fail.
			final Intent dataRoamingIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
			if (dataRoamingIntent.resolveActivity(getPackageManager()) != null) {
				builder.setNeutralButton(getResources().getString(com.torrofen.printhand.premium.R.string.button_switch_network_connection_on), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(dataRoamingIntent);
					}
				});
			}
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Picks start or finish wording for a scan job or a print job. Like updatePageProgress, it
	 * writes on the calling thread.
	 */
	public void updateJobMessage(boolean isStarted) {
		if (progressDialog != null) {
			if (isScanning) {
				progressDialog.setMessage(String.format(getResources().getString(isStarted ? com.torrofen.printhand.premium.R.string.label_scanjob_start : com.torrofen.printhand.premium.R.string.label_scanjob_finish)));
			} else {
				progressDialog.setMessage(String.format(getResources().getString(isStarted ? com.torrofen.printhand.premium.R.string.label_printjob_start : com.torrofen.printhand.premium.R.string.label_printjob_finish)));
			}
		}
	}
	
	/**
	 * Formats page and total into the scan or print string; for example, page 2 of 5 fills the
	 * placeholders with 2 and 5.
	 */
	public void updateScanOrPrintProgress(int page, int total) {
		if (progressDialog != null) {
			if (isScanning) {
				progressDialog.setMessage(String.format(getResources().getString(com.torrofen.printhand.premium.R.string.label_processing_progress_scan), page, total));
			} else {
				progressDialog.setMessage(String.format(getResources().getString(com.torrofen.printhand.premium.R.string.label_processing_progress_printing), page, total));
			}			
		}
	}

	/**
	 * Hook with no body; subclasses override it.
	 */
	public void onPrintFinished() {

	}

	/**
	 * Hook run by the Cancel button of the action-1 progress dialog, right after the cancel dialog
	 * appears.
	 */
	protected void onPrintCancelled() {
		
	}

	/**
	 * Shows a non-cancelable progress dialog whose Cancel button depends on action. Actions 0 and
	 * 3 set printCanceled, action 1 calls onPrintCancelled, action 2 sets scanCanceled, and any
	 * other value gives no Cancel button. Each branch also shows the "canceling" dialog.
	 */
	public void showProgressWithCancel(String message, int action) {
		try {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// setCancelable(false) stops back-press dismissal, so the Cancel button is the only
			// way out while work runs.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);

			if (cancelDialog != null) {
				cancelDialog.dismiss();
			}
			cancelDialog = new ProgressDialog(this);
			cancelDialog.setMessage(getResources().getString(com.torrofen.printhand.premium.R.string.label_canceling));
			// printCanceled is reset only here, so it stays true after a cancel until the next
			// action-0 or action-3 dialog is built.
			if (action == 0 || action == 3) {
				printCanceled = false;
				progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(com.torrofen.printhand.premium.R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						printCanceled = true;
						cancelDialog.show();
					}
				});
			} else if (action == 1) {
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(com.torrofen.printhand.premium.R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelDialog.show();
						onPrintCancelled();
					}
				});
			} else if (action == 2) {
				scanCanceled = false;
				progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(com.torrofen.printhand.premium.R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						scanCanceled = true;
						cancelDialog.show();
					}
				});
			}
			progressDialog.show();
		} catch (Exception e) {
			CrashReporter.reportException(e);
			progressDialog =  null;
			cancelDialog = null;
		}
	}

	/**
	 * Same dialog pair as showProgressWithCancel, but the Cancel button runs the caller's callback
	 * before showing the "canceling" dialog. Unlike the other show methods, it has no try block
	 * and no thread switch.
	 */
	public void showCancelableProgress(final CancelCallback callback) {
		String message = getResources().getString(com.torrofen.printhand.premium.R.string.label_loading);

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);

		if (cancelDialog != null) {
			cancelDialog.dismiss();
		}
		cancelDialog = new ProgressDialog(this);
		cancelDialog.setMessage(getResources().getString(com.torrofen.printhand.premium.R.string.label_canceling));
		scanCanceled = false;
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(com.torrofen.printhand.premium.R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.cancel();
				cancelDialog.show();
			}
		});

		progressDialog.show();
	}

	/**
	 * A null retry falls back to the plain error dialog. Otherwise it shows a ConfirmDialog with
	 * OK wired to retry.
	 */
	public void showErrorWithRetry(int message, DialogInterface.OnClickListener retry) {
		if (retry == null) {
			showErrorResource(message);
		} else {
			final String title = getResources().getString(com.torrofen.printhand.premium.R.string.label_error);
			final String msg = getResources().getString(message);
			final String titleLocalized = DeviceInfo.getLocalizedString(com.torrofen.printhand.premium.R.string.label_error, this);
			final String msgLocalized = DeviceInfo.getLocalizedString(message, this);

			if (!isFinishing()) {
				ConfirmDialog dialog =
						new ConfirmDialog(this,
								msg,
								com.torrofen.printhand.premium.R.string.button_ok, retry);

				// In the free version the positive button becomes Troubleshooting. Its click shows
				// the info dialog and then still calls retry, so retrying is not skipped.
				if (isFreeVersion()) {
					dialog.setPositiveButton(com.torrofen.printhand.premium.R.string.troubleshooting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showInfoDialog(title, msg, titleLocalized, msgLocalized);
							retry.onClick(dialog, which);
						}
					});
				}

				dialog.show();
			}
		}
	}

	/**
	 * The given text is used as both the default and the localized message; only the title is
	 * localized separately.
	 */
	public void showErrorText(String message) {
		String title = getResources().getString(com.torrofen.printhand.premium.R.string.label_error);
		final String localizedKey = DeviceInfo.getLocalizedString(com.torrofen.printhand.premium.R.string.label_error, this);
		if (!isFinishing()) {
			showErrorDialog(title, message, localizedKey, message);
		}
	}

	/**
	 * Builds the error title and the message from resource ids in both default and localized
	 * forms. Like every helper below, it does nothing once the activity is finishing.
	 */
	public void showErrorResource(int message) {
		String title = getResources().getString(com.torrofen.printhand.premium.R.string.label_error);
		final String msg = getResources().getString(message);
		final String titleLocalized = DeviceInfo.getLocalizedString(com.torrofen.printhand.premium.R.string.label_error, this);
		final String msgLocalized = DeviceInfo.getLocalizedString(message, this);
		if (!isFinishing()) {
			showErrorDialog(title, msg, titleLocalized, msgLocalized);
		}
	}

	/**
	 * Same as showErrorResource, but with a caller-chosen title resource in place of the fixed
	 * error label.
	 */
	public void showErrorResources(int title, int message) {
		String titleLocalized = getResources().getString(title);
		String msgLocalized = getResources().getString(message);
		final String titleLocalizedLocalized = DeviceInfo.getLocalizedString(title, this);
		final String msgLocalizedLocalized = DeviceInfo.getLocalizedString(message, this);

		if (!isFinishing()) {
			showErrorDialog(titleLocalized, msgLocalized, titleLocalizedLocalized, msgLocalizedLocalized);
		}
	}	
	
	/**
	 * Caller-supplied strings fill both the default and the localized slots unchanged.
	 */
	public void showErrorMessage(String title, String message) {
		if (!isFinishing()) {
			showErrorDialog(title, message, title, message);
		}
	}

	/**
	 * Localizes only the title resource; the message text is reused in both slots.
	 */
	public void showErrorWithText(int title, String message) {
		String titleStr = getResources().getString(title);
		final String titleStrLocalized = DeviceInfo.getLocalizedString(title, this);
		if (!isFinishing()) {
			showErrorDialog(titleStr, message, titleStrLocalized, message);
		}
	}

	/**
	 * The format gets the value and the string for the secondValue resource; for example, render
	 * error 7 gives the rendering message with "7" and the email address string.
	 */
	public void showFormattedError(int format, String value, int secondValue) {
		final String title = getResources().getString(com.torrofen.printhand.premium.R.string.label_error);
		final String msg = String.format(getResources().getString(format), value, getResources().getString(secondValue));
		final String titleLocalized = DeviceInfo.getLocalizedString(com.torrofen.printhand.premium.R.string.label_error, this);
		final String msgLocalized = String.format(DeviceInfo.getLocalizedString(format, this), value, DeviceInfo.getLocalizedString(secondValue, this));
		if (!isFinishing()) {
			showErrorDialog(title, msg, titleLocalized, msgLocalized);
		}
	}

	/**
	 * All three resources are looked up in both default and localized form before being formatted,
	 * so the two messages match argument for argument.
	 */
	public void showFormattedResourceError(int format, int secondValue, int thirdValue) {
		final String title = getString(com.torrofen.printhand.premium.R.string.label_error);
		final String msg = String.format(getString(format), getString(secondValue), getString(thirdValue));
		final String titleLocalized = DeviceInfo.getLocalizedString(com.torrofen.printhand.premium.R.string.label_error, this);
		final String msgLocalized = String.format(DeviceInfo.getLocalizedString(format, this), DeviceInfo.getLocalizedString(secondValue, this), DeviceInfo.getLocalizedString(thirdValue, this));
		if (!isFinishing()) {
			showErrorDialog(title, msg, titleLocalized, msgLocalized);
		}
	}

	/**
	 * A zero positiveButton or zero neutralButton falls back to OK. The neutral button is added
	 * only when its listener is non-null. showDetailed true adds Cancel, and the title is always
	 * the error label.
	 */
	public void showConfirmDialog(int message, DialogInterface.OnClickListener retry, DialogInterface.OnClickListener neutralListener, int positiveButton, int neutralButton, boolean showDetailed) {
		final String title = getResources().getString(com.torrofen.printhand.premium.R.string.label_error);
		final String msg = getResources().getString(message);
		final String titleLocalized = DeviceInfo.getLocalizedString(com.torrofen.printhand.premium.R.string.label_error, this);
		final String msgLocalized = DeviceInfo.getLocalizedString(message, this);

		if (!isFinishing()) {
			ConfirmDialog dialog =
					new ConfirmDialog(this,
							msg,
							positiveButton == 0 ? com.torrofen.printhand.premium.R.string.button_ok : positiveButton,
							retry, showDetailed ? com.torrofen.printhand.premium.R.string.button_cancel : 0);
			dialog.setIcon(com.torrofen.printhand.premium.R.drawable.ic_dialog_alert).setTitle(title);
			if (neutralListener != null) {
				dialog.setNeutralButton(neutralButton == 0 ? com.torrofen.printhand.premium.R.string.button_ok : neutralButton, neutralListener);
			}

			// The Troubleshooting negative button appears only when showDetailed is false, because
			// showDetailed has already used that slot for Cancel.
			if (!showDetailed && isFreeVersion()) {
				dialog.setNegativeButton(com.torrofen.printhand.premium.R.string.troubleshooting, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showInfoDialog(title, msg, titleLocalized, msgLocalized);
					}
				});
			}

			dialog.show();
		}
	}

	/**
	 * Dialogs must be built on the UI thread, so calls from worker threads are posted; both text
	 * pairs are carried across unchanged.
	 */
	private void showErrorDialog(final String title, final String msg, final String titleLocalized, final String msgLocalized) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showTroubleshootDialog(title, msg, titleLocalized, msgLocalized);
		} else {
			runOnUiThread(new Runnable() {  
				@Override  
				public void run() {
					showTroubleshootDialog(title, msg, titleLocalized, msgLocalized);
				}
			});
		}
	}

    /**
     * Shows the troubleshooting info with both text pairs as a dialog fragment tagged "dialog".
     */
    private void showInfoDialog(final String title, final String msg, final String titleLocalized, final String msgLocalized) {
    	InfoDialogFragment newFragment = InfoDialogFragment.newInstance(title, msg, titleLocalized, msgLocalized);
    	newFragment.show(getSupportFragmentManager(), "dialog");	    	
    }

	/**
	 * Rebuilds the dialog each time with OK on the negative button. The free version adds
	 * Troubleshooting on the positive button, which opens the info dialog with the localized pair.
	 */
	private void showTroubleshootDialog(final String title, final String msg, final String titleLocalized, final String msgLocalized) {

		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setMessage(msg).setCancelable(true).setIcon(com.torrofen.printhand.premium.R.drawable.ic_dialog_alert);
				
			builder.setNegativeButton(getResources().getString(com.torrofen.printhand.premium.R.string.button_ok),  new DialogInterface.OnClickListener() {
					   @Override
						public void onClick(DialogInterface dialog, int which) {
						   	dialog.cancel();
						} 
					});			
			
			if (isFreeVersion()) {
				builder.setPositiveButton(com.torrofen.printhand.premium.R.string.troubleshooting, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showInfoDialog(title, msg, titleLocalized, msgLocalized);
					}
				});
			}

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Maps the four error stages to titles. Any other stage falls back to the name of its
	 * PrintResult, so an unmapped stage never yields a blank title.
	 */
	public String getErrorTypeText(OperationStage result, boolean localized) {
		int resId = 0;
		if (result == OperationStage.DISCOVER_ERROR) {
			resId = com.torrofen.printhand.premium.R.string.error_discover;
		} else if (result == OperationStage.PRINTING_ERROR) {
			resId = com.torrofen.printhand.premium.R.string.error_printing;
		} else if (result == OperationStage.SETUP_ERROR) {
			resId = com.torrofen.printhand.premium.R.string.error_setup;
		} else if (result == OperationStage.SCAN_ERROR) {
			resId = com.torrofen.printhand.premium.R.string.error_scanning;
		}
		if (resId != 0) {
			return localized ? DeviceInfo.getLocalizedString(resId, this) : getString(resId);
		} else {
			return result.getResult().toString();
		}
	}

	/**
	 * Maps known print results to message resources. Unmapped results, including OK, give their
	 * enum name.
	 */
	public String getErrorDetailText(PrintResult result, boolean localized) {
		int resId = 0;
		if (result == PrintResult.ERROR_LIBRARY_PACK_NOT_INSTALLED) {
			resId = com.torrofen.printhand.premium.R.string.error_library_pack_not_installed;
		} else if (result == PrintResult.ERROR_LIBRARY_PACK_INSTALLATION) {
			resId = com.torrofen.printhand.premium.R.string.error_library_pack_installation;
		} else if (result == PrintResult.ERROR_TRANSPORT) {
			resId = com.torrofen.printhand.premium.R.string.error_transport;
		} else if (result == PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE) {
			resId = com.torrofen.printhand.premium.R.string.error_printer_off;
		} else if (result == PrintResult.ERROR_BLUETOOTH) {
			resId = com.torrofen.printhand.premium.R.string.error_bluetooth;
		} else if (result == PrintResult.ERROR_DRIVER) {
			resId = com.torrofen.printhand.premium.R.string.error_driver;
		} else if (result == PrintResult.ERROR_WIFIDIRECT) {
			resId = com.torrofen.printhand.premium.R.string.error_wifidirect;
		} else if (result == PrintResult.ERROR_ETHERNET) {
			resId = com.torrofen.printhand.premium.R.string.error_ethernet;
		} else if (result == PrintResult.ERROR_CLOUD) {
			resId = com.torrofen.printhand.premium.R.string.error_cloud;
		} else if (result == PrintResult.ERROR_CLOUD_AUTHORIZATION_FAILED) {
			resId = com.torrofen.printhand.premium.R.string.error_cloud_authorization_failed;
		} else if (result == PrintResult.ERROR_SMB) {
			resId = com.torrofen.printhand.premium.R.string.error_smb;
		} else if (result == PrintResult.ERROR_UNAUTHORIZED) {
			resId = com.torrofen.printhand.premium.R.string.error_unauthorized;
		} else if (result == PrintResult.ERROR_PRINTER_UNSUPPORTED) {
			resId = com.torrofen.printhand.premium.R.string.error_printer_unsupported;
		} else if (result == PrintResult.ERROR_INTERNAL) {
			resId = com.torrofen.printhand.premium.R.string.error_internal;
		} else if (result == PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE) {
			resId = com.torrofen.printhand.premium.R.string.error_out_of_memory_page_size_too_large;
		} else if (result == PrintResult.ERROR_NO_CONNECTION) {
			resId = com.torrofen.printhand.premium.R.string.wizard_text_no_internet;
		} else if (result == PrintResult.ERROR_SCANNING) {
			resId = com.torrofen.printhand.premium.R.string.error_scanning;
		} else if (result == PrintResult.ERROR_N5_PRINTER_NOT_READY) {
			resId = com.torrofen.printhand.premium.R.string.error_n5_not_ready;
		}
		if (resId != 0) {
			return localized ? DeviceInfo.getLocalizedString(resId, this) : getString(resId);
		} else {
			return result.toString();
		}
	}

	/**
	 * Counts successful prints and decides whether to show the success dialog and whether it
	 * should carry a rate prompt.
	 */
	public void showPrintSuccess(boolean isPDF, int pageCount, int job, String printerId) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int count = getPrintSuccessCount();
		boolean changed = false;
		// Only a non-PDF job whose pageCount equals job counts as a success. A PDF never raises
		// the stored "psc" count.
		if (!isPDF && pageCount == job) {
			changed = true;
		}
		if (changed) {
			count++;
			savePrintSuccessCount(count);
		}
		
		boolean isMarketDetected = false;
        
        try {
        	// Probes for the market package; NameNotFoundException means it is absent, and any
        	// other failure is reported and also treated as absent.
        	getPackageManager().getApplicationInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
        	isMarketDetected = true;
        } catch (PackageManager.NameNotFoundException e) {
        	isMarketDetected = false;
        } catch (Exception e) {
            CrashReporter.reportException(e);
        	e.printStackTrace();
        	isMarketDetected = false;
        }

		// The rate prompt needs the market package, a due reminder, this print counted, and a
		// count above 3, so it can first appear on the fourth counted print. It also needs
		// "dontshowrate" unset and a campaign that is empty or is one of the two rate-prompt
		// campaigns.
		boolean showRemind = isMarketDetected && isRateReminderDue() && changed && count > 3 &&
    		!preferences.getBoolean("dontshowrate", false) &&
    		(CampaignUtils.isCampaignEmpty() || CampaignUtils.isRatePromptCampaign() || CampaignUtils.isRatePromptPartnerCampaign());

		// Despite its name, this holds the user's "dontshowprintsuccess" choice. The dialog is
		// still shown for PDFs, rate prompts or a non-null printerId even when that choice is
		// true.
		boolean showPrintSuccess = preferences.getBoolean("dontshowprintsuccess", false);

		if (isPDF || showRemind || !showPrintSuccess || printerId != null) {
			try {
				DialogFragment newFragment = isScanning ? PrintSuccessDialog.newInstance(showRemind, isPDF, pageCount, job, true) :
					PrintSuccessDialog.newInstance(showRemind, isPDF, pageCount, job);
				// jobCode is static on PrintSuccessDialog, so it is set right before show for this
				// dialog to read; a null printerId clears it.
				PrintSuccessDialog.jobCode = printerId;
				newFragment.show(getSupportFragmentManager(), "DialogFragmentPrintSuccess");
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.reportException(e);
			}
		}

	}
	
	/**
	 * Persists the counted successes under "psc" with commit, which writes synchronously on the
	 * calling thread.
	 */
	private void savePrintSuccessCount(int count) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("psc", count);
		editor.commit();

	}

	private int getPrintSuccessCount() {
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return preferences.getInt("psc", 0);
	}
	
	/**
	 * Installs with the chosen ABI, without swapping to the alternate one.
	 */
	public void installLibrary(String library, boolean useLocalError) {
        installLibraryPack(library, useLocalError, false);
    }

	@SuppressLint("Wakelock")
	@SneakyThrows
	public void installLibraryPack(String library, boolean useLocalError, boolean revertABI) {
		String[] data = library.split("\\|");
		// The CPU type depends on whether the pack name starts with "lib_" or "drv_".
		String cpu = PrintHand.getCpuType(this, data[0].startsWith("lib_"), data[0].startsWith("drv_"));
		// revertABI swaps each architecture for its other word size: arm with arm_64 and x86 with
		// x86_64. Any other CPU value is kept.
		if (revertABI) {
			if (cpu.equals("arm_64")) {
				cpu = "arm";
			} else if (cpu.equals("arm")) {
				cpu = "arm_64";
			} else if (cpu.equals("x86")) {
				cpu = "x86_64";
			} else if (cpu.equals("x86_64")) {
				cpu = "x86";
			}
		}
		// Dots and dashes in the version become underscores. For example, "lib_fonts|1.2-3" on arm
		// with useLocalError true gives "lib_fonts_1_2_3_arm.zip"; with useLocalError false it
		// gives "lib_fonts_1_2_3.zip".
		String filename = data[0] + "_" + data[1].replaceAll("\\.", "_").replaceAll("\\-", "_") + (useLocalError ? "_" + cpu : "") + ".zip";
        
		InputStream stream = null;
		AssetManager assetManager = getApplicationContext().getAssets();

		// A pack bundled in the assets is installed without downloading
		try {
			// openFd throws FileNotFoundException when the asset is missing, and that exception is
			// what sends the install to the download path. The asset length sizes the progress
			// percentage.
			AssetFileDescriptor fd = assetManager.openFd(filename);
			fd.getFileDescriptor();
			stream = new ProgressInputStream(new BufferedInputStream(fd.createInputStream(), 4096), (int)fd.getLength());
			extractLibraryPack(library, stream);
			// extractLibraryPack has already closed the stream by this point, so only the
			// descriptor is closed here.
			fd.close();
			if (data[0].equals("lib_extra_fonts")) {
				writeFontsVersionFile();
			}
			return;
		} catch (FileNotFoundException ignored) {

		} catch (Exception e) {
			// Any other failure while reading the asset is reported, and the install then also
			// falls through to the download path.
			e.printStackTrace();
			CrashReporter.reportException(e);
		}

		// A partial wake lock keeps the CPU running through the download and extraction; it is
		// released in the outer finally whether the install succeeds or throws.
		PowerManager.WakeLock wakelock = null;
		try {
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrintHand");
			wakelock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.reportException(e);
		}

		try {
			HttpRequest httpRequest = null;
			// The engine's mirrors (LibraryPackManager): http addresses or a folder on this machine (file:)
			String[] libpackUrls = LibraryPackManager.mirrorUrls(PreferenceManager.getDefaultSharedPreferences(this));
			int libraryUrlIndex = 0;
			// err counts completed extra rounds. With 2 mirrors, the loop makes up to 8 attempts
			// with a 500 ms pause between rounds before giving up.
			int err = 0;
			// Tries every mirror in turn, up to three more rounds
			while (true) {
				httpRequest = null;
				try {
					// A file: mirror is read straight from disk. A missing file throws
					// FileNotFoundException, which the IOException handler treats like a failed
					// download and moves to the next mirror.
					if (libpackUrls[libraryUrlIndex].startsWith("file:")) {
						File local = new File(new File(java.net.URI.create(libpackUrls[libraryUrlIndex])), filename);
						extractLibraryPack(library, new ProgressInputStream(new BufferedInputStream(new FileInputStream(local), 4096), (int) local.length()));
						break;
					}
					String fileToDownload = libpackUrls[libraryUrlIndex] + filename;
					httpRequest = new HttpRequest(this);

					// Each attempt gets a fresh request with a 15-second timeout and "Connection:
					// close", so no connection is shared between mirrors.
					httpRequest.setTimeout(15000);
					httpRequest.setDoInput(true);
					httpRequest.setDoOutput(false);
					httpRequest.addHeader("Connection", "close");
					httpRequest.setUserAgent(PrintHand.getUserAgent());

					httpRequest.get(fileToDownload);
					httpRequest.fetchResponse();

					// A successful response streams straight into the extractor. Its content
					// length drives the progress, and a length of -1 turns progress off.
					if (httpRequest.isSuccess()) {
						stream = new ProgressInputStream(httpRequest.getInputStream(), httpRequest.getContentLength());
						extractLibraryPack(library, stream);
						break;
					}

					// An unsuccessful response moves on to the next mirror; only after the last
					// mirror does the loop count a round.
					if (libraryUrlIndex < libpackUrls.length - 1) {
						libraryUrlIndex++;
						continue;
					} else {
						if (err < 3) {
							err++;
							libraryUrlIndex = 0;
							Thread.sleep(500);
						} else {
							// After the final round, a response that is not a 404 throws with the
							// server's message, or "." when there is none. A 404 throws the
							// localized "server unavailable" text.
							String responseMessage = httpRequest.getResponseMessage();
							if (!httpRequest.isNotFound()) {
								throw new Exception(responseMessage == null ? "." : responseMessage);
							}
							throw new Exception(getString(com.torrofen.printhand.premium.R.string.error_server_unavailable));
						}
					}
				} catch (IOException e) {
					// IOExceptions, including those thrown while extracting, follow the same
					// mirror-then-round schedule. After the last round they are wrapped in the
					// data-transfer error.
					if (libraryUrlIndex < libpackUrls.length - 1) {
						libraryUrlIndex++;
						continue;
					} else {
						if (err < 3) {
							err++;
							libraryUrlIndex = 0;
							Thread.sleep(500);
						} else {
							throw new Exception(getResources().getString(com.torrofen.printhand.premium.R.string.error_data_transfer), e);
						}
					}
				} finally {
					// Disconnects after every attempt, including after a successful extraction,
					// because extraction finishes inside the try.
					if (httpRequest != null) {
						httpRequest.disconnect();
					}
				}
			}
		} finally {
			if (wakelock != null) {
				try {
					wakelock.release();
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.reportException(e);
				}
			}
		}

		// The fonts pack also gets its version marker after a mirror install, matching the asset
		// path.
		if (data[0].equals("lib_extra_fonts")) {
				writeFontsVersionFile();

		}
	}
	
	/**
	 * Writes "1.0.1" to ".ver" in the external lib_extra_fonts directory. The PrintWriter
	 * constructor throws FileNotFoundException when that directory can't hold the file.
	 */
	private void writeFontsVersionFile() throws FileNotFoundException {
		File fontsVersionFile = new File(StorageUtils.getExternalFilesSubdir(this, "lib_extra_fonts"), ".ver");
		PrintWriter out = new PrintWriter(fontsVersionFile);
		out.print("1.0.1");
		out.flush();
		out.close();
	}

	/**
	 * Unpacks the zip into the pack's two directories, marks the optional third field's file as
	 * executable, and then records the installed version under the pack name. A failed extraction
	 * throws before the version is stored, so the old version is not overwritten.
	 */
	private void extractLibraryPack(String library, InputStream stream) throws Exception {
        String[] data = library.split("\\|");
		ZipInputStream zin = new ZipInputStream(stream);

		// filesDirSdcard holds StorageUtils.getFilesSubdir and filesDirExternal holds
		// StorageUtils.getExternalFilesSubdir, both named after the pack.
		File filesDirSdcard = StorageUtils.getFilesSubdir(this, data[0]);
		File filesDirExternal = StorageUtils.getExternalFilesSubdir(this, data[0]);

		ZipEntry zipEntry = null;
		
		byte[] buffer = new byte[4096];
		int len = 0;
		File targetFile;
		File baseDir;
		
		// Entries under "phone/" go to the files dir, entries under "sdcard/" to the external files dir
		while ((zipEntry = zin.getNextEntry()) != null){
			
			String name = zipEntry.getName();
			if (name.startsWith("phone")) {
				// "phone/bin/tool" leaves "/bin/tool" and lands at bin/tool under filesDirSdcard.
				// "phonebook/x" leaves "book/x", which doesn't start with "/", so it is skipped.
				String path = name.substring(5);
                if (!path.startsWith("/")) {
                    continue;
                }
                baseDir = filesDirSdcard;
                targetFile = new File(baseDir, path.substring(1));
            } else if (name.startsWith("sdcard")) {
                // Same split for the external tree: "sdcard/fonts/a.ttf" becomes fonts/a.ttf under
                // filesDirExternal.
                String path = name.substring(6);
                if (!path.startsWith("/")) {
                    continue;
                }
                baseDir = filesDirExternal;
                targetFile = new File(baseDir, path.substring(1));
            } else {
				continue;
			}

			// Entries whose canonical path leaves the base directory, such as "phone/../../x", are
			// skipped rather than written.
			if (!isInsideDirectory(baseDir, targetFile)) {
				continue;
			}
			
			if (targetFile.exists() && targetFile.lastModified() == zipEntry.getTime()) {
				continue;
			}
			
            if (!zipEntry.isDirectory()) {
				// Writing assumes the parent directory already exists. It comes from an earlier
				// directory entry in the zip or is already present on disk.
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile), 16386);
				int size = 0;
				// Copies until exactly getSize bytes are written. A read of -1 before that point
				// means the archive ended early and throws the localized archive-end error.
				while (size != zipEntry.getSize()) {
					len = zin.read(buffer);
					if (len > 0) {
						os.write(buffer, 0, len);
						size += len;
					} else if (len == -1) {
						throw new Exception(DeviceInfo.getLocalizedString(com.torrofen.printhand.premium.R.string.error_archive_end, this));
					}
				}
				os.close();				
			} else if (!targetFile.exists() && !targetFile.mkdirs()) {
				throw new Exception(DeviceInfo.getLocalizedString(com.torrofen.printhand.premium.R.string.error_cant_make_directory, this)+ " " + targetFile.getAbsolutePath());
			}
			
			targetFile.setLastModified(zipEntry.getTime());
		}

		// The executable name is resolved against the files directory only, never the external
		// one.
		if (data.length > 2 && data[2].length() > 0) {
			File file = new File(filesDirSdcard, data[2]);
			boolean result = false;
			try {
				// Calls File.setExecutable(true) reflectively. A missing method only prints a
				// trace, and any other failure is reported; both leave result false.
				Method method = file.getClass().getMethod("setExecutable", boolean.class);
				result = (Boolean) method.invoke(file, true);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				PrintHand.errorReporter.reportError(e);
			}

			if (!result) {
				// When that fails, permissions are set through SystemPrivateApiAccessor with octal
				// 0777, or 0100777 depending on CampaignUtils. The two -1 values are passed
				// through unchanged.
				final int mode = CampaignUtils.usesPlainPermissionMode() ? 0777 : 0100777;
				SystemPrivateApiAccessor.setPermissions(file.getAbsolutePath(), mode, -1, -1);
			}
		}
		
		// The version is stored under the pack name, for example "lib_fonts" with "1.2-3", only
		// after every entry has been written.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putString(data[0], data[1]);
		editor.commit();
		
		zin.close();
		stream.close();
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the check.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator keeps "/data/lib" from accepting "/data/libx/a". The directory
		// itself still passes through the equals test.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}

	/**
	 * A buffered stream that counts the bytes delivered and reports whole-percent changes to
	 * updateProgress on the UI thread.
	 */
	class ProgressInputStream extends BufferedInputStream {
		
		private int totalBytes;
		private int bytesRead;
		private int lastPercent;
		
		public ProgressInputStream(InputStream in, int total) {
			super(in, 4096);
			totalBytes = total;
			bytesRead = 0;
			lastPercent = 0;
		}

		private void updateReadProgress() {
			// A total of -1 means the length is unknown, so no progress is reported.
			if (totalBytes == -1) {
				return;
			}
			
			// Integer percent of the total; for example, 2048 of 8192 bytes gives 25. Only a
			// change in percent posts an update, which keeps UI posts to about one per percent.
			final int percent = bytesRead * 100 / totalBytes;
			if (percent != lastPercent) {
				lastPercent = percent;
				runOnUiThread(new Runnable() {  
					@Override  
					public void run() {  
						updateProgress(percent);  
					}  
				});
			}
		}

		@Override
		public int read() throws IOException {
			int bytes = super.read();
			if (bytes != -1) {
				bytesRead++;
				updateReadProgress();
			}
			return bytes;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Routes through the three-argument read so that bulk reads are counted in one place.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int offset, int count) throws IOException {
			int bytes = super.read(buffer, offset, count);
			bytesRead += bytes;
			updateReadProgress();
			return bytes;
		}
		
	}
	
	/**
	 * Any installed package counts, whether enabled or not; a lookup that finds nothing returns
	 * false.
	 */
	private boolean isPackageInstalled(String name) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(name, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private boolean isSystemApp(String name) {
		PackageManager pm = getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = pm.getPackageInfo(name, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// ApplicationInfo.FLAG_SYSTEM has the value 1, so the masked value equals 1 exactly when
		// the flag is set.
		if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Dismisses and forgets both dialogs. An exception from a dismiss is reported, and the
	 * remaining steps of the try are skipped.
	 */
	private void dismissDialogs() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			if (cancelDialog != null) {
				cancelDialog.dismiss();
			}
			cancelDialog = null;
		} catch (Exception e) {
			CrashReporter.reportException(e);
		}
	}

	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getVersionCode(Context context) {
		// A lookup of its own package name failing is treated as fatal and rethrown as a
		// RuntimeException.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration ID is invalid or not available.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.equals("")) {
			return "";
		}
		// the stored ID is dropped when the app version or the premium state changed
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getVersionCode(context);
		if (registeredVersion != currentVersion) {
			// Removing "sendGcm" makes initGcm register again and send the device registration on
			// its next run.
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").commit();
			return "";
		}
		// A missing "wasPremium" defaults to the current premium state, so an id saved without
		// that flag is kept.
		boolean isPremium = prefs.getBoolean("wasPremium", PrintHand.isPremium());
		if (isPremium != PrintHand.isPremium()) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").commit();
			return "";
		}

		return registrationId;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void saveRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences();
		int appVersion = getVersionCode(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// Storing the premium state lets getRegistrationId drop the id once the user's premium
		// state flips.
		editor.putBoolean("wasPremium", PrintHand.isPremium());
		editor.commit();
	}

	/**
	 * Registration is sent only once, with no further retry or backoff.
	 */
	private void retryDeviceRegistration() {
		sendDeviceRegistration();
	}	

	/**
	 * GCM data lives in its own private "GCM" preferences file, apart from the default
	 * preferences.
	 */
	private SharedPreferences getGcmPreferences() {
		return PrintHand.getContext().getSharedPreferences("GCM", Context.MODE_PRIVATE);
	}

	/**
	 * Registers with GCM on an AsyncTask background thread, saves the id, and then starts the
	 * device registration upload on another thread. An IOException is only reported, and sendGcm
	 * stays unset, so a later resume tries again.
	 */
	private void registerGcmAsync() {
		new AsyncTask<Void,Void,String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					if (gcmRegistrar == null) {
						gcmRegistrar = GcmRegistrar.getInstance(ActivityBase.this);
					}
					registrationId = gcmRegistrar.register("YOUR_GCM_SENDER_ID");
					saveRegistrationId(PrintHand.getContext(), registrationId);
					retryDeviceRegistration();
				} catch (IOException ex) {
					CrashReporter.reportException(ex);
				}
				return "";
			}
		}.execute(null, null, null);
	}

	/**
	 * Skipped when the CampaignUtils check is true. Otherwise it posts the device, registration
	 * and license state as XML on a new thread, and sets "sendGcm" only when the server answers
	 * with a result element.
	 */
	private void sendDeviceRegistration() {
		if (CampaignUtils.isSamsungApps()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				HttpRequest request = new HttpRequest(ActivityBase.this);
				request.setTimeout(15000);
				try {
					StringBuffer requestBody = new StringBuffer();
					// The body carries the device id twice, the current registration id (which may
					// be empty), premium and cracked flags as 1 or 0, and a fixed company value.
					requestBody.append("<data xmlns=\"\">");
					requestBody.append("<id>" + DeviceInfo.getDeviceId(ActivityBase.this) + "</id>");
					requestBody.append("<dev_id>" + DeviceInfo.getDeviceId(ActivityBase.this) + "</dev_id>");
					requestBody.append("<reg_id>" + getRegistrationId(PrintHand.getContext()) + "</reg_id>");
					requestBody.append("<premium>" + (PrintHand.isPremium() ? "1" : "0") + "</premium>");
					requestBody.append("<cracked>" + (isCracked() ? "1" : "0") + "</cracked>");
					requestBody.append("<company>" + "premium" + "</company>");
					requestBody.append("</data>");
					request.setBody(requestBody.toString().getBytes());

					request.post("https://vendor-one.example/php/gcm/SetDevice.php");
					request.fetchResponse();
					if (request.isSuccess()) {
						String response = request.getResponseBody().toString();
						// Newlines and tabs are stripped so that the parser sees no whitespace
						// text nodes between elements.
						String fixedResponse = response.replace("\n", "");
						fixedResponse = fixedResponse.replace("\t", "");
						ByteArrayInputStream is = new ByteArrayInputStream(fixedResponse.getBytes("UTF-8"));
						Document document = XmlParser.parse(is);
						NodeList nodes = document.getChildNodes();
						// Only the top-level "response" element is examined. Its first "error" or
						// "result" child decides the outcome, and "error" returns without setting
						// the flag.
						for (int i = 0; i < nodes.getLength(); i++) {
							Node node = nodes.item(i);
							if (node.getNodeName().equals("response")) {
								NodeList subNodes = node.getChildNodes();
								for (int j = 0; j < subNodes.getLength(); j++) {
									Node subNode = subNodes.item(j);
									if (subNode.getNodeName().equals("error")) {
										return;
									} else if (subNode.getNodeName().equals("result")) {
										// The "sendGcm" flag stops initGcm from registering again
										// until getRegistrationId clears it.
										SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this).edit();
										editor.putString("sendGcm", "sendGcm");
										editor.commit();
										return;
									}
								}
							}
						}
					}
				} catch(Exception e) {
					// Any failure, including a parse error, is reported through PrintersManager
					// and leaves the flag unset.
					e.printStackTrace();
					PrintersManager.reportError(e);
				} finally {
					request.disconnect();
				}
			}
		}.start();
	}

	/**
	 * Reads the stored id, which may clear "sendGcm" when the version or premium state changed. It
	 * registers only when the flag is unset and AppUtils reports Play services available.
	 */
	private synchronized void initGcm() {
		if (CampaignUtils.isSamsungApps()) {
			return;
		}
		registrationId = getRegistrationId(PrintHand.getContext());
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("sendGcm", null) == null &&
				AppUtils.isGooglePlayServicesAvailable(this)) {
			gcmRegistrar = GcmRegistrar.getInstance(this);
			registerGcmAsync();
		}
	}

	/**
	 * Returns the text of the public key from the first signing certificate, or an empty string
	 * when any step fails or no signature exists.
	 */
	private String getSigningKey() {
		String publickeyString = "";
		try {

			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

			if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
				Signature signature = packageInfo.signatures[0];
				byte[] signatureBytes = signature.toByteArray();
				InputStream in = new ByteArrayInputStream(signatureBytes);
				// The first signature's bytes are parsed as an X.509 certificate, and only its
				// public key's text form is kept.
				CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
				X509Certificate x509certificate = (X509Certificate) certificateFactory.generateCertificate(in);
				PublicKey publickey = x509certificate.getPublicKey();
				publickeyString = publickey.toString();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			CrashReporter.reportException(ex);
		}

		return publickeyString;
	}

	// True when the signing key matches none of the known release keys
	private boolean isCracked() {
		// Calls getSigningKey up to three times, each time re-reading package info. A key that
		// can't be read also counts as a mismatch.
		return !getSigningKey().contains("831a18a4266aa7c8d4a94b44e8b1faae3a4611985f6af707b93e61e5b0553c6bc43b067f993f8ee31b304fb7d6411b7a7daa86") &&
				!getSigningKey().contains("8009fa18c87d2f3b18d788114b9b0015d3a97919cd61e7b2dbc") &&
				!getSigningKey().contains("a5f59d7400aa734502b322ab6ef36bee831bedba0aa1f66be4");
	}

	/**
	 * Re-applies restrictions when they change while the activity is started; onStart registers it
	 * and onStop unregisters it.
	 */
	BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyAppRestrictions();
		}
	};

}
