package com.torrofen.printhand.services;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torrofen.printhand.PrintHand;

/**
 * Which ways of reaching a printer this device offers, from the system features it declares. The
 * setup wizard shows only the connection choices that answer true.
 */
public class NetworkState {

	/**
	 * A null context or package manager answers false, which hides that connection choice.
	 */
	private static boolean hasFeature(Context context, String feature) {
		if (context == null) {
			return false;
		}
		PackageManager packageManager = context.getPackageManager();
		return packageManager != null && packageManager.hasSystemFeature(feature);
	}

	public static boolean isWifiSupported() {
		return hasFeature(PrintHand.getContext(), PackageManager.FEATURE_WIFI);
	}

	/** Windows sharing runs over the Wi-Fi network. */
	public static boolean isSmbSupported() {
		return isWifiSupported();
	}

	public static boolean isBluetoothSupported() {
		return hasFeature(PrintHand.getContext(), PackageManager.FEATURE_BLUETOOTH);
	}

	public static boolean isWifiDirectSupported() {
		return hasFeature(PrintHand.getContext(), PackageManager.FEATURE_WIFI_DIRECT);
	}

	public static boolean isUsbSupported() {
		return hasFeature(PrintHand.getContext(), PackageManager.FEATURE_USB_HOST);
	}

	/** Printing through a computer on the same network. */
	public static boolean isRemoteSupported(Context context) {
		// Uses the caller's context instead of the app's, but asks the same Wi-Fi feature as
		// isWifiSupported.
		return hasFeature(context, PackageManager.FEATURE_WIFI);
	}

	/** The online services (cloud and business printing) only need a data connection. */
	public static boolean isRemoteServiceSupported() {
		return isCloudPrintAvailable(PrintHand.getContext()) || isBusinessAvailable();
	}

	public static boolean isCloudPrintAvailable(Context context) {
		// Only checks that a connectivity service exists, not that a network is connected now.
		return context != null && context.getSystemService(Context.CONNECTIVITY_SERVICE) != null;
	}

	public static boolean isBusinessAvailable() {
		Context context = PrintHand.getContext();
		// The same check as isCloudPrintAvailable, made on the app context.
		return context != null && context.getSystemService(Context.CONNECTIVITY_SERVICE) != null;
	}

}
