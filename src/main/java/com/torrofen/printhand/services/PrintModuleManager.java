/*
 * Decides which print sources the app offers, with one static check per source. Each check
 * combines a restrictions preference that disables the source when set to true, an Android version
 * check from UIUtils, the campaign id, Company flags, the os.name system property, telephony
 * support or cloud service availability. Nothing is cached, so every call reads the current
 * preferences and state.
 */
package com.torrofen.printhand.services;

import android.content.Context;

import com.torrofen.UEH;
import com.torrofen.cloudapi.CloudService;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printservice.libpack.Printer;

public class PrintModuleManager {
	
	private static final String COMPANY_DENOVIX = "denovix";
	/**
	 * Compared with PrintHand.getCampaignID() to hide the Google Drive, Gmail and calendar
	 * sources.
	 */
	private static final String COMPANY_BARNESNOBLE = "barnesnoble";
	private static final String COMPANY_SIGNET = "signet";
	private static final String COMPANY_CLOUDLINK = "cloudlink";
	private static final String COMPANY_GOOD = "gd";
	private static final String COMPANY_BLACKBERRY = "blackberry";
	private static final String COMPANY_SAMSUNG_KNOX = "knox";
	private static final String COMPANY_SAMSUNG_APPS = "samsungapps";
	private static final String COMPANY_SONOSITE = "sonosite";
	private static final String COMPANY_GIBDD = "gibdd";
	private static final String COMPANY_PANASONIC_EU = "eu_panasonic";
	
	public static boolean isImagesPrintModuleAvailable() {
		// Missing preference keys default to false, so each source is offered unless explicitly
		// restricted.
		return !PrintHand.getRestictionsPreferences().getBoolean("sourceImages", false);
	}

	public static boolean isFilesPrintModuleAvailable() {
		// File printing also needs at least the Froyo API level.
		return (!PrintHand.getRestictionsPreferences().getBoolean("sourceFiles", false) && UIUtils.isFroyo());
	}

	public static boolean isWebPrintModuleAvailable() {
		return (!PrintHand.getRestictionsPreferences().getBoolean("sourceWeb", false));
	}

	public static boolean isGoogleDrivePrintModuleAvailable() {
		// Hidden for the Barnes & Noble campaign, for Alipay builds, or when restricted.
		return 
			(!PrintHand.getCampaignID().equals(COMPANY_BARNESNOBLE) && 
			!Company.isAlipay()				&&
			!PrintHand.getRestictionsPreferences().getBoolean("sourceDrive", false));
	
	}

	public static boolean isMessagsePrintModuleAvailable() {
		// The constant is the receiver of equals, so a null os.name property counts as not qnx;
		// SMS also needs telephony.
		return (
			!"qnx".equals(System.getProperty("os.name")) &&
			!PrintHand.getRestictionsPreferences().getBoolean("sourceMessages", false) &&
			PrintHand.hasTelephonyService);
	}

	public static boolean isGmailPrintModuleAvailable() {
		// Unlike Google Drive, Gmail is also hidden for Good builds.
		return (
			!PrintHand.getCampaignID().equals(COMPANY_BARNESNOBLE) && 
			!Company.isAlipay() &&
			!Company.isGood() &&
			!PrintHand.getRestictionsPreferences().getBoolean("sourceGmail", false) );
	}

	public static boolean isEmailsPrintModuleAvailable() {
			return (!PrintHand.getRestictionsPreferences().getBoolean("sourceMail", false));
	}

	public static boolean isContactsPrintModuleAvailable() {
		return (!PrintHand.getRestictionsPreferences().getBoolean("sourceContacts", false) &&
				!Company.isAlipay()
				);
	}

	public static boolean isCalendarPrintModuleAvailable(final Context context) {
		try {
			// On Jelly Bean MR2 and later, a restricted profile that does not allow contacts hides
			// the calendar.
			if (UIUtils.isJellybeanMR2() && !UIUtils.isAllowedInRestrictedProfile(context, "contacts")){
					return false;
			}
			if (Company.isAlipay()) {
				return false;
			}
			
		} catch (Throwable e) {
			// A failure in these checks is reported and then ignored, so the campaign and
			// preference checks below still decide.
			e.printStackTrace();
			UEH.reportThrowable(e);
		}
		
		return (!PrintHand.getCampaignID().equals(COMPANY_BARNESNOBLE) && 
				!PrintHand.getRestictionsPreferences().getBoolean("sourceCalendar", false) );
	}

	public static boolean isCallLogPrintModuleAvailable() {
		return (
			!"qnx".equals(System.getProperty("os.name")) &&
			!PrintHand.getRestictionsPreferences().getBoolean("sourceCallLog", false) &&
			PrintHand.hasTelephonyService);
	}

	public static boolean isLastPrintModuleAvailable() {
		// Always false, so this source is never offered.
		return (false);
	}

	public static boolean isFacebookModuleAvailable() {
		// Facebook needs Ice Cream Sandwich MR1 or later.
		return (UIUtils.isSandwichMR1() && !PrintHand.getRestictionsPreferences().getBoolean("sourceFacebook", false));
	}

	public static boolean isBoxModuleAvailable() {
		return (
				UIUtils.isSandwich() &&
				CloudService.isAvailable("box") &&
				!PrintHand.getRestictionsPreferences().getBoolean("sourceBox", false)
				);
	}

	public static boolean isDropboxModuleAvailable() {
		return (
				UIUtils.isSandwich() &&
				!PrintHand.getRestictionsPreferences().getBoolean("sourceDropbox", false) &&
				CloudService.isAvailable("dropbox") &&
				!Company.isGood()
				);
	}

	public static boolean isSugarSyncModuleAvailable() {
		return (
				!PrintHand.getRestictionsPreferences().getBoolean("sourceSugarSync", false)
				);
	}

	public static boolean isOneDriveModuleAvailable() {
		return (
				UIUtils.isSandwich() &&
				CloudService.isAvailable("onedrive") &&
				!PrintHand.getRestictionsPreferences().getBoolean("sourceOneDrive", false)
				);
	}

	public static boolean isEvernoteModuleAvailable() {
		return (UIUtils.isGingerbread() && !PrintHand.getRestictionsPreferences().getBoolean("sourceEvernote", false));
	}
	
	public static boolean isAdobeModuleAvailable() {
		// Adobe needs Jelly Bean, is not offered on qnx, and is hidden for Good builds.
		return (
				!"qnx".equals(System.getProperty("os.name")) &&
				CloudService.isAvailable("adobe") &&
				!PrintHand.getRestictionsPreferences().getBoolean("sourceAdobe", false) &&
				!Company.isGood() &&
				UIUtils.isJellybean()
				);
	}
	
	public static boolean isScanModuleAvailable() {
		// The null checks come first so the current printer is dereferenced only when it exists;
		// scanning then needs a SANE address and an attached printer.
		return (
				!PrintHand.getRestictionsPreferences().getBoolean("sourceScan", false) && 
				PrintHand.printersManager != null && 
				PrintHand.printersManager.getCurrentPrinter() != null && 
				((Printer) PrintHand.printersManager.getCurrentPrinter()).hasSaneAddress() && 
				!((Printer) PrintHand.printersManager.getCurrentPrinter()).isDetached());

	}
	
}
