package com.torrofen.printhand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import app.common.StorageUtils;
import app.common.settings.Settings2;
import app.crash.CrashReporter;

import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printservice.IReport;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.libpack.LibraryPackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: the context, preferences and folders that the whole program reads through static
 * members, the theme and locale, and the print engine's managers.
 */
public class PrintHand extends Application implements PrintersManager.ErrorListener {

	private static Context context;

	/** Set once the application is up; ActivityBase opens the splash while it is null. */
	public static Object appConfig;

	public static boolean is_hm = false;
	public static boolean is_h2p = false;
	public static boolean is_dev = false;
	public static boolean debugBuild = false;
	public static boolean testBuild = false;

	/** 1 is the dark style. */
	public static int theme;
	public static boolean isBlackTheme;
	public static boolean darkTheme;

	public static boolean setupInProgress;
	public static boolean reloadMenu;
	public static boolean hasTelephony;
	public static boolean hasTelephonyService;

	public static PrintersManager printersManager;
	public static PrintersManager printerManager;
	public static PrintersManager printService;
	public static PrintersManager printManager;

	/** Where the program's errors go: the crash reporter. */
	public static final IReport reports = new IReport() {
		@Override
		public void reportThrowable(Throwable ex) {
			CrashReporter.reportException(ex);
		}

		@Override
		public void reportThrowable(Throwable ex, String message) {
			CrashReporter.reportExceptionWithInfo(ex, message);
		}
	};

	public static final ErrorReporter errorReporter = new ErrorReporter();

	public static class ErrorReporter {
		public void reportException(Throwable e) {
			CrashReporter.reportException(e);
		}

		public void reportError(Throwable e) {
			CrashReporter.reportException(e);
		}
	}

	public static final ErrorLogger errorLogger = new ErrorLogger();

	/** Failures of library pack work, sent to the crash reports. */
	public static class ErrorLogger {
		public void log(Throwable e) {
			CrashReporter.reportException(e);
		}

		public void logException(Throwable e) {
			CrashReporter.reportException(e);
		}
	}

	private static boolean premium;
	private static boolean trustAll;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: getPreferences and setLocale read the static context.
		context = this;
		SharedPreferences prefs = getPreferences();
		theme = prefs.getInt("theme", 0);
		// Only theme 1 is dark, and any other stored value is light.
		isBlackTheme = darkTheme = theme == 1;
		String locale = prefs.getString("locale", null);
		if (locale != null) {
			// Applied before the managers are built, so resources they load already use the chosen
			// language. setLocale also writes the value back.
			setLocale(locale);
		}
		PackageManager pm = getPackageManager();
		hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		// getSystemService can give null where the service is absent, so hasTelephonyService may
		// differ from hasTelephony.
		hasTelephonyService = getSystemService(Context.TELEPHONY_SERVICE) != null;
		// The four manager fields hold one object. Replacing one does not update the others.
		printersManager = new PrintersManager(this, this);
		printerManager = printersManager;
		printService = printManager = printersManager;
		// Set only after the managers exist, so a non-null appConfig means printersManager is
		// ready.
		appConfig = prefs;
		new AppEnvironment(this);
	}

	@Override
	public void onError(Throwable t) {
		CrashReporter.reportException(t);
	}

	@Override
	public void onError(Throwable t, String message) {
		CrashReporter.reportExceptionWithInfo(t, message);
	}

	public static Context getContext() {
		return context;
	}

	/** The preferences, the restrictions and the app's settings share one file. */
	public static SharedPreferences getPreferences() {
		// Relies on onCreate having set context. No preferences are available before that.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences getRestictionsPreferences() {
		return getPreferences();
	}

	public static SharedPreferences getAppPreferences() {
		return getPreferences();
	}

	public static String getCampaignID() {
		return CampaignUtils.getCampaignId();
	}

	public static void setLocale(String language) {
		// "zh_TW" gives Traditional Chinese. Any other value is taken whole as the language, with
		// no region split off.
		Locale locale = language.startsWith("zh") && language.endsWith("TW") ? Locale.TRADITIONAL_CHINESE : new Locale(language);
		Locale.setDefault(locale);
		// Works on a copy rather than the configuration object held by the resources.
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
		// Persisted so that onCreate applies the same locale on the next start.
		getPreferences().edit().putString("locale", language).apply();
	}

	public static File getTempDir(boolean clear) {
		return StorageUtils.getCacheDir(context, clear);
	}

	public static File getTempDir() {
		return getTempDir(false);
	}

	public static File getFilesDirInt(String subdir) {
		return StorageUtils.getFilesSubdir(context, subdir);
	}

	public static File getFilesDirExt(String subdir) {
		return StorageUtils.getExternalFilesSubdir(context, subdir);
	}

	public static String getDefaultDirectory() {
		// With no folder chosen, output goes to the root of external storage.
		return getPreferences().getString("output_folder", Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public static void setOutputFolder(String folder) {
		getPreferences().edit().putString("output_folder", folder).apply();
	}

	public static String getScanPath() {
		File dir = new File(getDefaultDirectory(), "Scans");
		// The path is returned whether or not the folder could be made.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** The id that Kernel cuts at its first '*'. */
	public static String getDeviceID() {
		return PrintersManager.getDeviceId2();
	}

	public static String getUserAgent() {
		// Gives the package name, then the Android release and device model in brackets.
		return context.getPackageName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** The ABI suffix of the library packs' zip names, as the engine names its packs. */
	public static String getCPUABI(Context context, boolean library, boolean driver) {
		return LibraryPackManager.getPlatformName(context, library, driver);
	}

	public static String getCpuType(Context context, boolean library, boolean driver) {
		return getCPUABI(context, library, driver);
	}

	public static String getArchitecture(Context context, boolean library, boolean driver) {
		return getCPUABI(context, library, driver);
	}

	public static String getArchSuffix(Context context, boolean library, boolean driver) {
		return getCPUABI(context, library, driver);
	}

	public static boolean checkUSB() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}

	/** The names of the device's Google accounts. */
	public static List<String> getAccounts() {
		List<String> names = new ArrayList<String>();
		try {
			// Without account access this throws before any name is added. The list comes back
			// empty and the exception goes to the crash reports.
			for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
				names.add(account.name);
			}
		} catch (SecurityException e) {
			CrashReporter.reportException(e);
		}
		return names;
	}

	public static Settings2 getAdvancedSettings() {
		return PrintersManager.getAdvancedSettings();
	}

	/** Premium as billing records it in this process; nothing here grants it. */
	public static boolean isPremium() {
		// Kept only in memory, so it is false at every process start until billing sets it.
		return premium;
	}

	public static void setPremium(boolean value) {
		premium = value;
	}

	/** The free-page counter: none are left in this build. */
	public static int getFPC() {
		// Always 0 here, whatever was counted before.
		return 0;
	}

	public static String getOfflineTransactionID() {
		return getPreferences().getString("offline_transaction_id", "");
	}

	public static String getLicenseId() {
		return getPreferences().getString("license_id", "");
	}

	public static void trustAll() {
		trustAll = true;
	}

	public static boolean isTrustAll() {
		return trustAll;
	}

	private static com.torrofen.printhand.services.ImageLoader imageLoader;
	private static boolean offlineLicense;

	private static com.torrofen.printhand.services.ThumbnailLoader thumbnailLoader;

	/** Thumbnails of the device's images. */
	public static synchronized com.torrofen.printhand.services.ThumbnailLoader getThumbnailLoader() {
		if (thumbnailLoader == null) {
			thumbnailLoader = new com.torrofen.printhand.services.ThumbnailLoader();
		}
		return thumbnailLoader;
	}

	/** Loads images from web addresses (albums, links to print). */
	public static synchronized com.torrofen.printhand.services.ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new com.torrofen.printhand.services.ImageLoader();
		}
		return imageLoader;
	}

	/** The advanced settings the settings screens list and reset by category. */
	public static Settings2 getSettingsManager() {
		return getAdvancedSettings();
	}

	/** Set by the partner licence check: the licence holds while the server cannot be reached. */
	public static void setOfflineLicense(boolean value) {
		offlineLicense = value;
	}

	/** The licence number before the first '*'; this build holds none. */
	public static String getLicenseInfo() {
		// Cutting at the first '*' gives "0".
		return "0*";
	}

	/** No push service is served to this build. */
	public static boolean isPushDisabled() {
		return true;
	}
}
