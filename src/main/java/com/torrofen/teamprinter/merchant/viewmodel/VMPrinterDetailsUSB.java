/*
 * USB variant of the printer details view model; all behaviour comes from the base class acting on
 * a new UsbPrinterDetails.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;

import com.torrofen.teamprinter.merchant.details.UsbPrinterDetails;

public class VMPrinterDetailsUSB extends ViewModelPrinterDetails {

    public VMPrinterDetailsUSB(Application application) {
        super(application, new UsbPrinterDetails());
    }

}
