package com.torrofen.printhand.services;

import com.torrofen.cloudapi.CloudManager;
import com.torrofen.printhand.PrintHand;

/**
 * The app's credentials at a cloud service (Dropbox, Box, OneDrive, Adobe, Evernote). They are not
 * part of this source: they are read from the preferences "cloud_key_" and "cloud_secret_" plus the
 * service's name, and are empty until set, so the service refuses the sign-in.
 */
public class CloudKeys {

	/**
	 * The preferences are read on each call, so a key stored later reaches the next manager built.
	 */
	public static CloudManager getCloudKeys(String service) {
		return new CloudManager(
				PrintHand.getPreferences().getString("cloud_key_" + service, ""),
				PrintHand.getPreferences().getString("cloud_secret_" + service, ""));
	}
}
