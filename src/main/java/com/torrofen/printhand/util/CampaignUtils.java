/*
 * Decides which campaign and distribution variant the running copy belongs to. getCampaignId takes
 * the id from a stored preference, a bundled asset or a system app package, and writes the result
 * back to the default shared preferences. The campaign predicates compare that id with fixed
 * values, while the remaining checks return constants, delegate to BuildFlavor, or read static
 * flags on the app class. Each campaign predicate calls getCampaignId again, so each check reads
 * preferences and writes them back.
 */
package com.torrofen.printhand.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.crash.CrashReporter;
import com.torrofen.printhand.PrintHand;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CampaignUtils {

	/**
	 * Sources in order: the stored campaign_id, then the asset "CID", then a CID entry inside a
	 * system app package; the first non-empty value wins.
	 */
	public static String getCampaignId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
		String campaignId = prefs.getString("campaign_id", null);
		if (campaignId == null || "".equals(campaignId)) {
			try {
				// Only the first line of the asset is used, and an empty line counts as no id.
				DataInputStream is = new DataInputStream(PrintHand.getContext().getAssets().open("CID"));
				String data = is.readLine();
				is.close();
				if (data != null && data.length() > 0)
					campaignId = data;
			} catch (FileNotFoundException ex) {
				// no CID file found
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.reportException(e);
			}
		}
		if (campaignId == null || "".equals(campaignId)) {
			try {
				// Only the first file in /system/app whose lower-cased name contains the fixed
				// substring is opened as a zip, and only the first entry whose name ends with CID
				// is read; the outer break stops after that one file.
				File[] files = new File("/system/app").listFiles();
				if (files != null) for (File file : files) {
					if (file.getName().toLowerCase().contains("printhand")) {
						FileInputStream fis = new FileInputStream(file);
						ZipInputStream is = new ZipInputStream(fis);
						ZipEntry ze;
						while ((ze = is.getNextEntry()) != null) {
							if (ze.getName().endsWith("CID")) {
								DataInputStream dis = new DataInputStream(is);
								String data = dis.readLine();
								dis.close();
								if (data != null && data.length() > 0)
									campaignId = data;
								break;
							}
						}
						fis.close();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.reportException(e);
			}
		}
		// An empty result is stored as "". Since an empty stored value counts as missing, the
		// asset and system lookups run again on the next call.
		if (campaignId == null)
			campaignId = "";
		prefs.edit().putString("campaign_id", campaignId).apply();
		return campaignId;
	}

	/**
	 * Stack traces of reported errors are printed only in debug and test builds.
	 */
	public static boolean isLoggingDisabled() {
		return !PrintHand.debugBuild && !PrintHand.testBuild;
	}

	public static boolean isCampaignEmpty() {
		// True when every source gave nothing.
		return getCampaignId().length() == 0;
	}

	public static boolean isBrandedCampaign() {
		// Each campaign check is an exact, case-sensitive match with one fixed id.
		return getCampaignId().equals("hammermill");
	}

	public static boolean isBrandedPartnerCampaign() {
		return getCampaignId().equals("happy2print");
	}

	public static boolean isAmazon() {
		return getCampaignId().equals("amazon");
	}

	public static boolean isLabInstrumentCampaign() {
		return getCampaignId().equals("denovix");
	}

	public static boolean isPostalCampaign() {
		return getCampaignId().equals("australian_post");
	}

	public static boolean isDefenseCampaign() {
		return getCampaignId().equals("aselsan");
	}

	public static boolean isLabSupplierCampaign() {
		return getCampaignId().equals("thermofisher");
	}

	public static boolean isHardwareVendorCampaign() {
		return getCampaignId().equals("benq");
	}

	public static boolean isSamsungApps() {
		return getCampaignId().equals("samsungapps");
	}

	public static boolean isSensorVendorCampaign() {
		return getCampaignId().equals("pressureprofile");
	}

	/** This build is the app's own edition: no OEM, partner or branded flavour. */
	public static boolean isOemEdition() {
		return false;
	}

	public static boolean isPartnerEdition() {
		return false;
	}

	public static boolean isPartnerOneBuild() {
		return false;
	}

	public static boolean isPartnerTwoBuild() {
		return false;
	}

	public static boolean isUnrestrictedPartnerBuild() {
		return false;
	}

	public static boolean isSerialRestrictedPartnerBuild() {
		return false;
	}

	/** Branded for the paper maker's campaign. */
	public static boolean isBrandedBuild() {
		return isBrandedCampaign();
	}

	/** Branded for the partner's campaign. */
	public static boolean isPrivateLabelBuild() {
		return isBrandedPartnerCampaign();
	}

	public static boolean isPartnerBuild() {
		return BuildFlavor.isPartnerBuild();
	}

	/** The lab-instrument edition checks its licence before each print. */
	public static boolean isLicenseCheckBuild() {
		return isLabInstrumentCampaign();
	}

	public static boolean isSupportDialogBuild() {
		// Always false, since isOemEdition is; the same holds for isBundledBuild, isCustomBuild
		// and isTroubleshootingHidden.
		return isOemEdition();
	}

	public static boolean isBundledBuild() {
		return isOemEdition();
	}

	public static boolean isCustomBuild() {
		return isOemEdition();
	}

	public static boolean isGooglePlayPartnerBuild() {
		return isPartnerOneBuild();
	}

	public static boolean isGooglePlayResellerBuild() {
		return isPartnerTwoBuild();
	}

	public static boolean usesExternalLicenseService() {
		// Always false, since both partner checks return constant false.
		return isUnrestrictedPartnerBuild() || isSerialRestrictedPartnerBuild();
	}

	/** Campaigns of app stores where the rating prompt is shown too. */
	public static boolean isRatePromptCampaign() {
		return isAmazon();
	}

	public static boolean isRatePromptPartnerCampaign() {
		return isSamsungApps();
	}

	// Embedded devices on a wired network: none of these hold for phones and tablets.

	public static boolean allowsEthernetScan() {
		return BuildFlavor.isEmbeddedDeviceBuild();
	}

	public static boolean isEthernetScanAllowed() {
		// Same answer as allowsEthernetScan, so both follow the embedded-device flavour.
		return allowsEthernetScan();
	}

	public static boolean isEthernetCheckSkipped() {
		return BuildFlavor.isEmbeddedDeviceBuild();
	}

	public static boolean skipsConnectivityChecks() {
		return BuildFlavor.isAlwaysOnWifiBuild();
	}

	public static boolean hasExitMenuItem() {
		return BuildFlavor.isEmbeddedDeviceBuild();
	}

	public static boolean hasReducedMenu() {
		return BuildFlavor.isEmbeddedDeviceBuild();
	}

	public static boolean hidesManualSetup() {
		return BuildFlavor.isEmbeddedDeviceBuild();
	}

	public static boolean isTroubleshootingHidden() {
		return isOemEdition();
	}

	public static boolean usesPlainPermissionMode() {
		return BuildFlavor.isEmbeddedDeviceBuild();
	}

	public static boolean usesSimpleNoConnectionDialog() {
		return BuildFlavor.isEmbeddedDeviceBuild();
	}

	/** Who distributes this copy: the campaign, or the app itself when there is none. */
	public static String getVendor() {
		String campaign = getCampaignId();
		// An empty campaign id falls back to a fixed default vendor name.
		return campaign.length() > 0 ? campaign : "torrofen";
	}

	public static boolean isHmBuild() {
		// Reads static flags on the app class rather than the campaign id.
		return PrintHand.is_hm;
	}

	public static boolean isH2pBuild() {
		return PrintHand.is_h2p;
	}

}
