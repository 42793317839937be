package com.torrofen.printhand.util;

/**
 * The build flavours; this build is the app's own, for phones and tablets.
 */
public class BuildFlavor {

	public static boolean isPrinterBrandBuild() {
		return CampaignUtils.isHmBuild() || CampaignUtils.isH2pBuild();
	}

	public static boolean isPartnerBuild() {
		return CampaignUtils.isPartnerOneBuild() || CampaignUtils.isPartnerTwoBuild();
	}

	/**
	 * Always false in this build, so embedded-device and always-on-wifi paths never run.
	 */
	public static boolean isEmbeddedDeviceBuild() {
		return false;
	}

	public static boolean isAlwaysOnWifiBuild() {
		return false;
	}
}
