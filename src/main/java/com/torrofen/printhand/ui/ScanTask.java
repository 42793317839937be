/*
 * Installs the scan libraries chosen in the driver dialog on a background thread, then initialises
 * SANE and resumes scanning on the fragment. doInBackground installs each selected driver's
 * library that is not yet installed, passing a LibraryInstallListener that reports through
 * postProgress; the first failed install stops the loop with SETUP_ERROR, and with nothing to
 * install the result is OK. onPostExecute shows an error unless the result is OK and initSane
 * succeeds, in which case the scan button is re-enabled and the scan started.
 */
package com.torrofen.printhand.ui;

import android.os.AsyncTask;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.ScanDriversDialogFragment;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintersManager;

class ScanTask extends AsyncTask<Void, ProgressInfo, OperationStage> {

    final PrinterListFragment fragment;
    final ScanDriversDialogFragment.DriverListHolder backends;

    ScanTask(PrinterListFragment s, ScanDriversDialogFragment.DriverListHolder g) {
        fragment = s;
        backends = g;
    }

    // Lets the install listener publish progress from outside this task.
    void postProgress(ProgressInfo info) {
        // publishProgress is protected in AsyncTask, so the listener, being neither a subclass nor
        // in its package, can only reach it through this method.
        publishProgress(info);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(final OperationStage result) {
        fragment.activity.dismissProgress();
        boolean initialized = false;
        try {
            initialized = PrintHand.printService.initSane();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            PrintersManager.reportErrorWithMessage(e, "lib name = " + PrintHand.printService.getLibraryPath());
        }
        if (!OperationStage.OK.equals(result) || !initialized) {
            fragment.activity.showErrorText(fragment.activity.getString(R.string.error_library_pack_installation));
        } else {
            fragment.scanButton.setEnabled(true);
            fragment.startScan(fragment.wizardMode);
        }
    }

    @Override
    protected void onProgressUpdate(final ProgressInfo... values) {
        if (values[0].message != null) {
            fragment.activity.dismissProgress();
            fragment.activity.showProgressMessage(fragment.activity.getResources().getString(R.string.label_processing) + " " + values[0].message);
        } else {
            fragment.activity.updateProgress(values[0].progress);
        }
    }

    @Override
    protected OperationStage doInBackground(final Void... params) {
        OperationStage errorResult = OperationStage.OK;
        for (final ScanDriversDialogFragment.DriverItem clientInfo : backends.getItems()) {
            if (clientInfo.isSelected() && !PrintHand.printService.isLibraryInstalled(clientInfo.getDriver()) && !PrintHand.printService.installLibraryWithCallback(clientInfo.getDriver(), true, new LibraryInstallListener(this, clientInfo))) {
                errorResult = OperationStage.SETUP_ERROR;
                break;
            }
        }
        return errorResult;
    }
}
