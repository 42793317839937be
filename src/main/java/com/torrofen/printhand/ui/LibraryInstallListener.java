/*
 * Relays one driver's library install progress into its ScanTask: start() posts 0 with the
 * driver's library name, shown as a new message, and each progress callback posts the bare value
 * with no message, which only updates the progress display.
 */
package com.torrofen.printhand.ui;

import com.torrofen.printhand.ui.dialog.ScanDriversDialogFragment;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.OperationStage;

class LibraryInstallListener implements DriverInstallListener {

    final ScanTask scanTask;
    final ScanDriversDialogFragment.DriverItem backend;

    LibraryInstallListener(ScanTask task, ScanDriversDialogFragment.DriverItem f) {
        scanTask = task;
        backend = f;
    }

    @Override
    public void onComplete(OperationStage result) {
    }

    @Override
    public void libraryPackInstallationProcess(int progress) {
        scanTask.postProgress(new ProgressInfo(scanTask.fragment, progress, null));
    }

    @Override
    public void start() {
        scanTask.postProgress(new ProgressInfo(scanTask.fragment, 0, backend.getDriver().getLibName()));
    }
}
