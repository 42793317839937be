/*
 * Team Wi-Fi variant of the printer details view model: each instance hands the base class a new
 * TeamWiFiPrinterDetails, which the base watches for errors and empty printer lists and releases
 * when cleared.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;

import com.torrofen.teamprinter.core.livedata.LiveEvent;
import com.torrofen.teamprinter.merchant.details.TeamWiFiPrinterDetails;

public class VMPrinterDetailsTeamWiFi extends ViewModelPrinterDetails {

    private LiveEvent<Boolean> teamWiFiConnecting = new LiveEvent<>();
    private LiveEvent<Boolean> teamWiFiAuthorized = new LiveEvent<>();
    private LiveEvent<Boolean> teamWiFiSaved = new LiveEvent<>();

    public VMPrinterDetailsTeamWiFi(Application application) {
        super(application, new TeamWiFiPrinterDetails());
    }

}
