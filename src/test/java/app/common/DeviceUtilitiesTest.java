package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.analytics.events.Analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Page ranges, Wi-Fi settings, first-use tracking of how the app was started, and the app's
 * folders.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilitiesTest {

	@Test
	public void pageRangesNeedPositivePagesAndRisingRanges() {
		// A range list is comma-separated pages or from-to pairs, and spaces are allowed. Pages
		// start at 1 and a pair must rise strictly, so "5-5" fails. A trailing comma, three ends
		// or a non-number also fail.
		assertTrue(DeviceInfo.isValidPageRange("1-3,5"));
		assertTrue(DeviceInfo.isValidPageRange(" 2 - 4 , 7"));
		assertFalse(DeviceInfo.isValidPageRange("5-5"));
		assertFalse(DeviceInfo.isValidPageRange("4-2"));
		assertFalse(DeviceInfo.isValidPageRange("1,"));
		assertFalse(DeviceInfo.isValidPageRange("0"));
		assertFalse(DeviceInfo.isValidPageRange("1-2-3"));
		assertFalse(DeviceInfo.isValidPageRange("a"));
	}

	@Test
	public void wifiSettingsOpenForAResultOnlyWithCodeZeroOrForThePartner() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);

		// a plain start shows as request code -1
		WifiSettingsLauncher.openWifiSettings(activity, 5);
		// A code other than 0 is not passed on.
		ShadowActivity.IntentForResult plain = shadow.getNextStartedActivityForResult();
		assertEquals(-1, plain.requestCode);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, plain.intent.getAction());

		// Code 0 is the one caller code that is kept: the page opens for a result with that code.
		WifiSettingsLauncher.openWifiSettings(activity, 0);
		assertEquals(0, shadow.getNextStartedActivityForResult().requestCode);

		// With this campaign id stored, any code is replaced by 0 and the settings page is asked
		// to show its button bar.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("campaign_id", "examplepartner").commit();
		WifiSettingsLauncher.openWifiSettings(activity, 5);
		ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
		assertEquals(0, forResult.requestCode);
		assertTrue(forResult.intent.getBooleanExtra("extra_prefs_show_button_bar", false));
	}

	@Test
	public void eachWayOfStartingIsLoggedOnlyTheFirstTime() {
		Context context = RuntimeEnvironment.getApplication();
		// Counts are compared as differences, because the counters may already hold events from
		// earlier tests in the same process.
		int api = Analytics.getEventCount("SDK usage: IntentAPI");
		int implicit = Analytics.getEventCount("SDK usage: SHARE implicit");
		int explicit = Analytics.getEventCount("SDK usage: SHARE explicit");

		// Only the first start of each kind is logged. The repeated PRINT intent adds nothing, and
		// each counter rises by exactly one across all six starts.
		IntentTracker.trackIntent(new Intent("com.torrofen.printhand.PRINT"), context);
		IntentTracker.trackIntent(new Intent("com.torrofen.printhand.PRINT"), context);
		IntentTracker.trackIntent(new Intent(Intent.ACTION_SEND), context);
		IntentTracker.trackIntent(new Intent(Intent.ACTION_VIEW).setPackage("com.torrofen.printhand"), context);
		IntentTracker.trackIntent(new Intent(Intent.ACTION_VIEW), context);
		IntentTracker.trackIntent(new Intent(Intent.ACTION_MAIN), context);

		assertEquals(api + 1, Analytics.getEventCount("SDK usage: IntentAPI"));
		assertEquals(implicit + 1, Analytics.getEventCount("SDK usage: SHARE implicit"));
		assertEquals(explicit + 1, Analytics.getEventCount("SDK usage: SHARE explicit"));
	}

	@Test
	public void clearingTheCacheEmptiesItButKeepsIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File cache = StorageUtils.getCacheDir(context, false);
		File sub = new File(cache, "a/b");
		sub.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(sub, "f.txt"))) {
			out.write(1);
		}
		new File(cache, "top.txt").createNewFile();

		// Passing true empties the folder, nested folders included, and returns the same folder,
		// which still exists.
		File cleared = StorageUtils.getCacheDir(context, true);
		assertEquals(cache, cleared);
		assertTrue(cleared.isDirectory());
		assertEquals(0, cleared.list().length);
	}

	@Test
	public void filesAreCopiedWhole() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File from = new File(dir, "from.bin");
		// There are 300000 bytes in a repeating 0..255 pattern, so a dropped, repeated or
		// reordered block changes the copy.
		byte[] data = new byte[300000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		Files.write(from.toPath(), data);
		File to = new File(StorageUtils.getFilesSubdir(RuntimeEnvironment.getApplication(), "copies"), "to.bin");
		StorageUtils.copyFile(from.getPath(), to.getPath());
		assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(to.toPath())));
		// deleteRecursively removes the folder itself, not only what it holds.
		StorageUtils.deleteRecursively(to.getParentFile());
		assertFalse(to.getParentFile().exists());
	}
}
