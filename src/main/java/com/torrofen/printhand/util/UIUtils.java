package com.torrofen.printhand.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.ListView;

/**
 * The API-level checks and screen helpers that the screens call by these names; the device work is
 * done by DeviceUtils.
 */
public class UIUtils {

	/**
	 * Each version check is true on the named release and on every later one, because it compares
	 * SDK_INT with at least.
	 */
	public static boolean isFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isHoneycombMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	public static boolean isSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isSandwichMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	public static boolean isJellybean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isJellybeanMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * The device checks below only forward to DeviceUtils, so their results and edge cases are
	 * DeviceUtils's.
	 */
	public static boolean isTablet(Context context) {
		return DeviceUtils.isTablet(context);
	}

	public static boolean isKindleFire() {
		return DeviceUtils.isKindleFire();
	}

	public static int getScreenWidth(Context context) {
		return DeviceUtils.getScreenWidth(context);
	}

	/**
	 * Returns DeviceUtils.getRealScreenSize's array as it comes.
	 */
	public static int[] getScreenWidthes2(Activity activity) {
		return DeviceUtils.getRealScreenSize(activity);
	}

	/**
	 * The sign of the result follows DeviceUtils.compareVersions.
	 */
	public static int compareVersionStrings(String version1, String version2) {
		return DeviceUtils.compareVersions(version1, version2);
	}

	/**
	 * showDialog and key_flavor go through unchanged to DeviceUtils.checkGooglePlayServices.
	 */
	public static boolean isGooglePlayServicesAvailable(Context context, String key_flavor, boolean showDialog) {
		return DeviceUtils.checkGooglePlayServices(context, key_flavor, showDialog);
	}

	public static boolean isAllowedInRestrictedProfile(Context context, String key_flavor) {
		return DeviceUtils.checkRestriction(context, key_flavor);
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		DeviceUtils.setListViewHeightToContent(listView);
	}
}
