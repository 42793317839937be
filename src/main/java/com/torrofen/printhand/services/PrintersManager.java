/*
 * Decides which printer discovery channels the app offers, mostly by matching PrintHand's campaign
 * ID against fixed strings. Wi-Fi discovery is always offered. USB discovery also defers to
 * PrintHand.checkUSB, and business discovery also checks PrintHand.is_hm.
 */
package com.torrofen.printhand.services;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;

public class PrintersManager {
    
    public static boolean isWiFiDiscoverAvailable() {
        return true;
    }
    
    /**
     * Any exception during the checks is reported, and the method falls back to true, so Bluetooth
     * stays offered.
     */
    public static boolean isBluetoothDiscoverAvailable() {
        try {
            // check for Blackberry OS
            return (PrintHand.getCampaignID().equals("blackberry") ? false : 
                // check for Knox
                (PrintHand.getCampaignID().equals("knox") ? false :
                (PrintHand.getCampaignID().equals("denovix") ? false : true)));
        } catch (Exception e) {
            e.printStackTrace();
            UEH.reportThrowable(e);
        }
        return true;
    }
    
    public static boolean isUSBDiscoverAvailable() {
        // "knox" gives false without calling checkUSB. There is no try block here, so an exception
        // from these calls reaches the caller.
        return (PrintHand.getCampaignID().equals("knox")  ? false : PrintHand.checkUSB());
    }
    
    /**
     * Only the "blackberry" campaign disables SMB discovery.
     */
    public static boolean isSMBDiscoverAvailable() {
        return (PrintHand.getCampaignID().equals("blackberry") ? false : true);
    }
    
    /**
     * Five campaigns are excluded; any other campaign ID gives true.
     */
    public static boolean isGoogleCloudDiscoverAvailable() {
        // check for Knox
        return (PrintHand.getCampaignID().equals("knox") ? false :
            // check for Samsung
            (PrintHand.getCampaignID().equals("samsungapps") ? false :
            (PrintHand.getCampaignID().equals("signet") ? false :
            (PrintHand.getCampaignID().equals("sonosite") ? false :
            (PrintHand.getCampaignID().equals("denovix") ? false : true)))));
    }

    public static boolean isBusinessDiscoverAvailable() {
        // || binds tighter than ?:, so is_hm being true or a "sonosite" campaign gives false, and
        // "denovix" gives false too.
        return (PrintHand.is_hm || PrintHand.getCampaignID().equals("sonosite") ? false :
            (PrintHand.getCampaignID().equals("denovix") ? false : true));
    }

    /**
     * Excludes the same five campaigns as the Google Cloud check.
     */
    public static boolean isScanDiscoverAvailable() {
        // check for Knox
        return (PrintHand.getCampaignID().equals("knox") ? false :
            // check for Samsung
            (PrintHand.getCampaignID().equals("samsungapps") ? false :
            (PrintHand.getCampaignID().equals("signet") ? false :
            (PrintHand.getCampaignID().equals("sonosite") ? false :
            (PrintHand.getCampaignID().equals("denovix") ? false : true)))));
    }

}
