/*
 * Wi-Fi Direct variant of the printer details view model: the base class does all the work on the
 * new WiFiDirectPrinterDetails given here.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;

import com.torrofen.teamprinter.core.livedata.LiveEvent;
import com.torrofen.teamprinter.merchant.details.WiFiDirectPrinterDetails;

public class VMPrinterDetailsWiFiDirect extends ViewModelPrinterDetails {

    private LiveEvent<Boolean> wiFiDirectConnecting = new LiveEvent<>();

    public VMPrinterDetailsWiFiDirect(Application application) {
        super(application, new WiFiDirectPrinterDetails());
    }

}
