/*
 * Bluetooth variant of the printer details view model: it gives the base class a new
 * BluetoothPrinterDetails, whose results the base turns into error and no-printers events.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;

import com.torrofen.teamprinter.core.livedata.LiveEvent;
import com.torrofen.teamprinter.merchant.details.BluetoothPrinterDetails;

public class VMPrinterDetailsBluetooth extends ViewModelPrinterDetails {

    private LiveEvent<Boolean> bluetoothConnecting = new LiveEvent<>();

    public VMPrinterDetailsBluetooth(Application application) {
        super(application, new BluetoothPrinterDetails());
    }
}
