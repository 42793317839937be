/*
 * Connects a printer setup task to the print service: when the task fires taskListener,
 * runPrintOperation passes the printer, options, connection and page-range flag with
 * operationCallback to PrintHand's printer manager. That callback relays start, progress and
 * finish to whichever PrinterSetupCallback and PrinterSetupView are registered at the time,
 * skipping any that are unset or collected. Subclasses create the task and may send
 * runPrintOperation elsewhere; setting the view or callback reattaches both to an existing task.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.arch.lifecycle.ViewModel;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.OperationCallback;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrinterConnection;
import com.torrofen.printservice.PrinterOptions;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.teamprinter.core.livedata.LiveEvent;
import com.torrofen.teamprinter.merchant.setup.PrinterSetupCallback;
import com.torrofen.teamprinter.merchant.setup.PrinterSetupTask;
import com.torrofen.teamprinter.merchant.setup.PrinterSetupView;

import java.lang.ref.WeakReference;

public class PrinterSetupViewModel extends ViewModel {

    protected PrinterSetupTask printerSetupTask;

    /**
     * Weak references keep this view model from holding a finished screen in memory; each use
     * calls get() and copes with null, including before any setter runs.
     */
    protected WeakReference<PrinterSetupView> printerSetupView = new WeakReference<>(null);
    protected WeakReference<PrinterSetupCallback> printerSetupCallback = new WeakReference<>(null);
    private LiveEvent<Boolean> operationInProgress = new LiveEvent<>();

    protected void runPrintOperation(Printer resource, PrinterOptions options, PrinterConnection printer, boolean pageRange) {
        PrintHand.printerManager.setupPrinter(resource, options, printer, pageRange, operationCallback);
    }

    /**
     * Shared by subclasses, so an overridden runPrintOperation still reports through these same
     * relays.
     */
    protected OperationCallback operationCallback = new OperationCallback() {

        @Override
        public void onStart() {
            PrinterSetupCallback callback = printerSetupCallback.get();
            if (callback != null) callback.onSetupStart();
        }

        @Override
        public void onProgress(int progress) {
            PrinterSetupCallback callback = printerSetupCallback.get();
            if (callback != null) callback.onSetupProgress(progress);
        }

        // The callback hears finish before the view sees the result; only the library-pack-missing
        // type gets its own view method, and every other result goes to showResult.
        @Override
        public void onFinish(Result result) {
            PrinterSetupCallback callback = printerSetupCallback.get();
            if (callback != null) callback.onSetupFinish();
            PrinterSetupView view = printerSetupView.get();
            if (view != null) {
                if (result.getType() == ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED) {
                    view.showLibraryPackNotInstalled();
                } else {
                    view.showResult(result);
                }
            }
        }

    };


    public void setPrinterSetupView(PrinterSetupView view) {
        printerSetupView = new WeakReference<PrinterSetupView>(view);
        if (printerSetupTask != null) {
            printerSetupTask.attach(printerSetupView.get(), printerSetupCallback.get());
        }
    }

    public void setPrinterSetupCallback(PrinterSetupCallback callback) {
        printerSetupCallback = new WeakReference<>(callback);
        if (printerSetupTask != null) {
            printerSetupTask.attach(printerSetupView.get(), printerSetupCallback.get());
        }
    }

    protected PrinterSetupTask.PrinterSetupTaskListener taskListener = new PrinterSetupTask.PrinterSetupTaskListener() {
        @Override
        public void onPrinterSetup(Printer printData, PrinterOptions options, PrinterConnection printer, boolean isPageRange) {

            runPrintOperation(printData, options, printer, isPageRange);
        }
    };

}
