/*
 * Answers static yes/no questions about which printer discovery channels and printer-list sections
 * the app should offer. Each check ORs together campaign ID string matches, Company predicates and
 * a boolean restrictions preference. When that preference is true the channel is turned off, and
 * when it is missing it reads as false, so it has no effect. Nothing is cached: every call
 * re-reads the campaign ID and preferences, so results follow configuration changes. Bluetooth
 * also reads the OS version file on QNX, and USB hands the final answer to PrintHand.checkUSB.
 */
package com.torrofen.printhand.services;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class PrintersTypesManager {

    private static final String COMPANY_ENGINASION = "enginasion";
	private static final String COMPANY_PRESSUREPROFILE = "pressureprofile";

    /**
     * Wi-Fi is hidden by the printersWiFi restriction, the gd or enginasion campaign, or
     * Winchannel. In every other case it is offered.
     */
    public static boolean isWiFiDiscoverAvailable() {
        if (PrintHand.getRestictionsPreferences().getBoolean("printersWiFi", false)
    			|| PrintHand.getCampaignID().equals("gd")
    			|| PrintHand.getCampaignID().equals(COMPANY_ENGINASION)
                || Company.isWinchannel()) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Any exception is reported and the method returns true. Reading the version file or comparing
     * versions therefore never hides Bluetooth. This path also skips the campaign and restriction
     * checks below, because those run only after the version check succeeds.
     */
    public static boolean isBluetoothDiscoverAvailable() {
		try {
			boolean bbh_ver_ok = true;
			// on QNX (BlackBerry) Bluetooth needs OS version 10.2.1 or later
			if ("qnx".equals(System.getProperty("os.name"))) {
				File file = new File("/etc/os.version");
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(file));
					// Only the first line of the version file is compared. A non-negative result
					// from compareVersionStrings counts as new enough.
					bbh_ver_ok = UIUtils.compareVersionStrings(br.readLine(), "10.2.1") >= 0;
				} finally {
					if (br != null) {
						br.close();
					}
				}
			}
			// A QNX version that is too old disables Bluetooth no matter what the campaign is. The
			// remaining conditions apply on every OS.
			if (!bbh_ver_ok
					|| PrintHand.getCampaignID().equals("knox")
					|| PrintHand.getCampaignID().equals("denovix")
					|| PrintHand.getCampaignID().equals("gd")
					|| Company.isUsst()
					|| PrintHand.getRestictionsPreferences().getBoolean("printersBluetooth", false)
					|| Company.isWinchannel()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			UEH.reportThrowable(ex);
			return true;
		}
    }
    
    /**
     * QNX always excludes USB here, unlike Bluetooth, where QNX is only version-gated.
     */
    public static boolean isUSBDiscoverAvailable() {
    	if (PrintHand.getCampaignID().equals("knox")
    			|| PrintHand.getCampaignID().equals("denovix")
    			|| PrintHand.getCampaignID().equals("gd")
    			|| PrintHand.getCampaignID().equals(COMPANY_ENGINASION)
    			|| PrintHand.getRestictionsPreferences().getBoolean("printersUSB", false)
                || Company.isWinchannel()
                || "qnx".equals(System.getProperty("os.name"))) {
            return false;
        } else {
            // Passing the exclusions is not enough: the result is whatever PrintHand.checkUSB
            // returns, so USB can still be unavailable.
            return PrintHand.checkUSB();
        }
    }
    
    public static boolean isSMBDiscoverAvailable() {
        if (PrintHand.getCampaignID().equals("denovix")
                || PrintHand.getCampaignID().equals("gd")
                || PrintHand.getRestictionsPreferences().getBoolean("printersSMB", false)
                || PrintHand.getCampaignID().equals(COMPANY_ENGINASION)
                || Company.isUsst()
                || Company.isWinchannel()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * This has the longest exclusion list of the discovery channels. It adds the samsungapps,
     * signet, sonosite and pressureprofile campaigns to the common ones.
     */
    public static boolean isGoogleCloudDiscoverAvailable() {
        if (PrintHand.getCampaignID().equals("knox")
                || PrintHand.getCampaignID().equals("samsungapps")
                || PrintHand.getCampaignID().equals("signet")
                || PrintHand.getCampaignID().equals("sonosite")
                || PrintHand.getCampaignID().equals("denovix")
                || PrintHand.getRestictionsPreferences().getBoolean("printersCloudprint", false)
                || PrintHand.getCampaignID().equals("gd")
                || PrintHand.getCampaignID().equals(COMPANY_PRESSUREPROFILE)
                || PrintHand.getCampaignID().equals(COMPANY_ENGINASION)
                || Company.isUsst()
                || Company.isWinchannel()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Besides the campaign checks, the global is_hm and is_h2p build flags also turn off business
     * discovery.
     */
    public static boolean isBusinessDiscoverAvailable() {
        if (PrintHand.is_hm
                || PrintHand.is_h2p
                || PrintHand.getCampaignID().equals("sonosite")
                || PrintHand.getCampaignID().equals("denovix")
                || PrintHand.getRestictionsPreferences().getBoolean("printersBusiness", false)
                || PrintHand.getCampaignID().equals(COMPANY_PRESSUREPROFILE)
                || PrintHand.getCampaignID().equals(COMPANY_ENGINASION)
                || Company.isUsst()
                || Company.isWinchannel()) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isScanDiscoverAvailable() {
        if (PrintHand.getCampaignID().equals("knox")
                || PrintHand.getCampaignID().equals("samsungapps")
                || PrintHand.getCampaignID().equals("signet")
                || PrintHand.getCampaignID().equals("sonosite")
                || PrintHand.getCampaignID().equals("denovix")
                || PrintHand.getCampaignID().equals("gd")
                || PrintHand.getRestictionsPreferences().getBoolean("printersScan", false)
                || PrintHand.getCampaignID().equals(COMPANY_ENGINASION)
                || Company.isWinchannel()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * PDF printing needs both the isKitKat check and the is_dev flag. Either one alone returns
     * false.
     */
    public static boolean isPrintPDFAvailable() {
        if (UIUtils.isKitKat() && PrintHand.is_dev) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNearbyPrintersHolderAvailable() {
        if (Company.isWinchannel()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * This uses only Company predicates, not campaign string matches. isWizardHolderAvailable
     * applies the same four predicates.
     */
    public static boolean isRemotePrintersHolderAvailable() {
        if (Company.isWinchannel()
                || Company.isDenovix()
                || Company.isSonosite()
                || Company.isUsst()) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isWizardHolderAvailable() {
        if (Company.isWinchannel()
            || Company.isDenovix()
            || Company.isSonosite()
            || Company.isUsst()) {
            return false;
        } else {
            return true;
        }
    }
    
}
