/*
 * Decides which print sources the app offers. isSourceEnabled maps a source key to one static
 * check, and any unknown key yields false. Most checks combine a user preference with edition,
 * platform and device conditions read from PrintHand, CampaignUtils, Build and the os.name system
 * property. In those preferences a stored true hides the source, and a missing value leaves it
 * shown.
 */
package com.torrofen.printhand.services;

import android.content.Context;
import android.os.Build;

import app.crash.CrashReporter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.libpack.Printer;

public class SourceChecker {
	/**
	 * The key is matched case-sensitively against the literal labels below, and a null key throws
	 * from the string switch. The "skydrive" label is answered by isOneDriveEnabled and
	 * "google_docs" by isDriveEnabled.
	 */
	public static boolean isSourceEnabled(String which, Context context) {
		boolean enabled = false;
		switch (which) {
		case "web_pages":
			enabled = isWebEnabled();
			break;
		case "gallery":
			enabled = isImagesEnabled();
			break;
		case "messages":
			enabled = isMessagesEnabled();
			break;
		case "emails":
			enabled = isMailEnabled();
			break;
		case "gmail":
			enabled = isGmailEnabled(context);
			break;
		case "files":
			enabled = isFilesEnabled();
			break;
		case "contacts":
			enabled = isContactsEnabled();
			break;
		case "call_log":
			enabled = isCallLogEnabled();
			break;
		case "calendar":
			enabled = isCalendarEnabled(context);
			break;
		case "last_printed":
			enabled = isLastPrintedEnabled();
			break;
		case "dropbox":
			enabled = isDropboxEnabled();
			break;
		case "google_docs":
			enabled = isDriveEnabled(context);
			break;
		case "skydrive":
			enabled = isOneDriveEnabled();
			break;
		case "facebook":
			enabled = isFacebookEnabled();
			break;
		case "box":
			enabled = isBoxEnabled();
			break;
		case "sugarsync":
			enabled = isSugarSyncEnabled();
			break;
		case "evernote":
			enabled = isEvernoteEnabled();
			break;
		case "scan":
			enabled = isScanEnabled();
			break;
		case "adobe":
			enabled = isAdobeEnabled();
			break;
		}
		return enabled;
	}

	public static boolean isSugarSyncEnabled() {
		return !PrintHand.getPreferences().getBoolean("sourceSugarSync", false) && !CampaignUtils.isOemEdition();
	}

	/**
	 * The null checks come first so the short-circuiting && never calls getActivePrinter on a
	 * missing manager or casts a missing printer. Scanning also needs the active printer to report
	 * a SANE address and not be detached.
	 */
	public static boolean isScanEnabled() {
		return !PrintHand.getPreferences().getBoolean("sourceScan", false) && PrintHand.printersManager != null && PrintHand.printersManager.getActivePrinter() != null && ((Printer) PrintHand.printersManager.getActivePrinter()).hasSaneAddress() && !((Printer) PrintHand.printersManager.getActivePrinter()).isDetached();
	}

	/**
	 * OEM builds accept API 16 (Jelly Bean) or later, and other builds API 21 (Lollipop) or later;
	 * on either, available Google Play Services also suffices. A true sourceGmail preference hides
	 * the source regardless.
	 */
	public static boolean isGmailEnabled(Context context) {
		return !PrintHand.getPreferences().getBoolean("sourceGmail", false)
				&& (CampaignUtils.isOemEdition()
						? Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
								|| AppUtils.isGooglePlayServicesAvailable(context)
						: Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
								|| AppUtils.isGooglePlayServicesAvailable(context));

	}

	/**
	 * Same edition, API and Play Services rule as isGmailEnabled, governed by the sourceDrive
	 * preference.
	 */
	public static boolean isDriveEnabled(Context context) {
		return !PrintHand.getPreferences().getBoolean("sourceDrive", false)
				&& (CampaignUtils.isOemEdition()
						? Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
								|| AppUtils.isGooglePlayServicesAvailable(context)
						: Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
								|| AppUtils.isGooglePlayServicesAvailable(context));
	}

	public static boolean isContactsEnabled() {
		return !PrintHand.getPreferences().getBoolean("sourceContacts", false) && !CampaignUtils.isOemEdition();
	}

	public static boolean isDropboxEnabled() {
		// Hidden whenever the os.name system property is exactly "qnx".
		return !"qnx".equals(System.getProperty("os.name")) && !PrintHand.getPreferences().getBoolean("sourceDropbox", false);
	}

	public static boolean isMailEnabled() {
		return !PrintHand.getPreferences().getBoolean("sourceMail", false) && !CampaignUtils.isOemEdition();
	}

	public static boolean isEvernoteEnabled() {
		return !PrintHand.getPreferences().getBoolean("sourceEvernote", false);
	}

	public static boolean isFacebookEnabled() {
		// Requires API 15 (Ice Cream Sandwich MR1) or later and a non-OEM edition.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !CampaignUtils.isOemEdition() && !PrintHand.getPreferences().getBoolean("sourceFacebook", false);
	}

	public static boolean isFilesEnabled() {
		return !PrintHand.getPreferences().getBoolean("sourceFiles", false);
	}

	public static boolean isImagesEnabled() {
		return !PrintHand.getPreferences().getBoolean("sourceImages", false);
	}

	public static boolean isMessagesEnabled() {
		// Also needs PrintHand.hasTelephony, so devices without it never list messages.
		return !"qnx".equals(System.getProperty("os.name")) && !PrintHand.getPreferences().getBoolean("sourceMessages", false) && PrintHand.hasTelephony;
	}

	public static boolean isOneDriveEnabled() {
		return !PrintHand.getPreferences().getBoolean("sourceOneDrive", false);
	}

	public static boolean isAdobeEnabled() {
		// All four must hold: os.name is not qnx, the preference is not set, the edition is not
		// OEM, and the API is 16 or later.
		return !"qnx".equals(System.getProperty("os.name")) && !PrintHand.getPreferences().getBoolean("sourceAdobe", false) && !CampaignUtils.isOemEdition() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

	}

	public static boolean isWebEnabled() {
		return !PrintHand.getPreferences().getBoolean("sourceWeb", false);
	}

	public static boolean isBoxEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !PrintHand.getPreferences().getBoolean("sourceBox", false);
	}

	public static boolean isLastPrintedEnabled() {
		// Fixed at false, so the last_printed key never shows.
		return false;
	}

	public static boolean isCallLogEnabled() {
		return !"qnx".equals(System.getProperty("os.name")) && !PrintHand.getPreferences().getBoolean("sourceCallLog", false) && PrintHand.hasTelephony;
	}

	public static boolean isCalendarEnabled(Context context) {
		try {
			// On API 18 or later the source is off when DeviceUtils.checkRestriction(context,
			// "contacts") returns false. On qnx and in the OEM edition it is off on any version.
			if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !DeviceUtils.checkRestriction(context, "contacts")) || "qnx".equals(System.getProperty("os.name")) || CampaignUtils.isOemEdition())) {
				return false;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			CrashReporter.reportException(e);
		}
		return !PrintHand.getPreferences().getBoolean("sourceCalendar", false);
	}

}
