/*
 * Base for the per-connection printer details view models: it keeps the subclass's PrinterDetails,
 * attaches two observers to that source's getResult() holder, and releases the source in
 * onCleared. Non-OK results go to errorLive, and an OK result with a known, empty printer list
 * goes to noPrintersLive.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;

import com.torrofen.printservice.Printer;
import com.torrofen.printservice.Result;
import com.torrofen.teamprinter.core.livedata.LiveEvent;
import com.torrofen.teamprinter.merchant.details.PrinterDetails;

import java.util.List;

public abstract class ViewModelPrinterDetails extends AndroidViewModel {

    protected PrinterDetails printerDetails;



    private MediatorLiveData<Result> errorLive = new LiveEvent<>();
    private MediatorLiveData<Boolean> noPrintersLive = new LiveEvent<>();

    protected LiveEvent<Boolean> connectingLive = new LiveEvent<>();

    ViewModelPrinterDetails(Application application, PrinterDetails printerDetails) {
        super(application);
        this.printerDetails = printerDetails;

        errorLive.a(printerDetails.getResult(), new Observer<Result>() {
            @Override
            public void onChanged(Result result) {
                // This is a reference comparison, so only the Result.OK instance itself counts as
                // success.
                if (Result.OK != result) {
                    errorLive.b(result);
                }
            }
        });

        noPrintersLive.a(printerDetails.getResult(), new Observer<Result>() {
            @Override
            public void onChanged(Result result) {

                List<Printer> printers = printerDetails.getPrinters().a();

                // With no printer list yet, an OK result reports nothing; noPrintersLive only ever
                // receives true, never false.
                if (printers == null) {
                    return;
                }

                if (Result.OK == result && printers.isEmpty()) {
                    noPrintersLive.b(true);
                }
            }
        });

    }

    @Override
    protected void onCleared() {
        super.onCleared();

        printerDetails.release();

    }
}
