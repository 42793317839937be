/*
 * SMB variant of the printer details view model: each instance hands the base class its own new
 * SmbPrinterDetails, which the base watches for errors and empty printer lists and releases when
 * cleared.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;

import com.torrofen.teamprinter.core.livedata.LiveEvent;
import com.torrofen.teamprinter.merchant.details.SmbPrinterDetails;

public class VMPrinterDetailsSmb extends ViewModelPrinterDetails {

    private LiveEvent<Boolean> smbConnecting = new LiveEvent<>();
    private LiveEvent<Boolean> smbAuthorized = new LiveEvent<>();
    private LiveEvent<Boolean> smbSaved = new LiveEvent<>();

    public VMPrinterDetailsSmb(Application application) {
        super(application, new SmbPrinterDetails());
    }


}
