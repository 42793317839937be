/*
 * Static gates that decide which settings screens and management entries to show. They mostly use
 * campaign ID matches, Company predicates, build flags and UIUtils platform checks. The two
 * library-management gates use PrintersTypesManager's discovery gates, so restricting channels
 * there can hide these entries too.
 */
package com.torrofen.printhand.services;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.UIUtils;

public class SettingsManager {

	private static final String COMPANY_SAMSUNG_KNOX = "knox";
	private static final String COMPANY_ALTARIX = "altarix";
	private static final String COMPANY_GOOD = "gd";
	private static final String COMPANY_SONOSITE = "sonosite";
	private static final String COMPANY_BLACKBERRY = "blackberry";

	public static boolean isPrinterSettingAvailable() {
		return true;
	}

	public static boolean isMenuCustomizeSettingAvailable() {
		if (PrintHand.getCampaignID().equals(COMPANY_SONOSITE)
				|| PrintHand.getCampaignID().equals(Company.DENOVIX)
				|| Company.isUsst()) {
			return false;
		}
		return true;
	}

	public static boolean isLibrariesSettingAvailable() {
		if (PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_KNOX)
				|| PrintHand.getCampaignID().equals(COMPANY_ALTARIX)
				|| PrintHand.getCampaignID().equals(COMPANY_SONOSITE)
				|| Company.isWinchannel()) {
			return false;
		}
		return true;
	}

	public static boolean isCloudSettingAvailable() {
		if (PrintHand.getCampaignID().equals(COMPANY_SONOSITE)
				|| PrintHand.getCampaignID().equals(Company.DENOVIX)
				|| PrintHand.getCampaignID().equals(COMPANY_GOOD)
				|| Company.isUsst()) {
			return false;
		}
		return true;
	}

	public static boolean isDialogsSettingAvailable() {
		return true;
	}

	public static boolean isThemeSettingAvailable() {
		if (PrintHand.is_hm || PrintHand.is_h2p || PrintHand.getCampaignID().equals(COMPANY_GOOD)) {
			return false;
		}
		return true;
	}

	public static boolean isLanguageSettingAvailable() {
		if (PrintHand.getCampaignID().equals(COMPANY_GOOD)) {
			return false;
		}
		return true;
	}

	public static boolean isAdvancedSettingsAvailable() {
		return true;
	}

	/**
	 * Shown only when UIUtils.isFroyo reports true. The fonts-archive gate below uses the same
	 * check.
	 */
	public static boolean isRenderingLibraryManageAvailable() {
		if (UIUtils.isFroyo()) {
			return true;
		}
		return false;
	}

	public static boolean isFontsArchiveManageAvailable() {
		if (UIUtils.isFroyo()) {
			return true;
		}
		return false;
	}

	/**
	 * True if at least one of Bluetooth, SMB, USB or Wi-Fi discovery is offered. Google Cloud and
	 * business discovery are not considered. Because of the short-circuit, the Bluetooth check,
	 * with its possible file read on QNX, always runs first.
	 */
	public static boolean isPrintLibrariesManageAvailable() {
		return PrintersTypesManager.isBluetoothDiscoverAvailable()
				|| PrintersTypesManager.isSMBDiscoverAvailable()
				|| PrintersTypesManager.isUSBDiscoverAvailable()
				|| PrintersTypesManager.isWiFiDiscoverAvailable();
	}

	/**
	 * Scan libraries follow the scan discovery gate exactly.
	 */
	public static boolean isScanLibrariesManageAvailable() {
		return PrintersTypesManager.isScanDiscoverAvailable();
	}

}
