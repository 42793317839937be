/*
 * Saves a profile through a ProfileSetupTask created on first use with the inherited taskListener
 * and attached to the current view and callback; later saves reuse that task, whose listener leads
 * to the base printer-manager route.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import com.torrofen.printservice.Profile;
import com.torrofen.teamprinter.merchant.setup.PrinterSetupTask;
import com.torrofen.teamprinter.merchant.setup.ProfileSetupTask;

public class ProfileSetupViewModel extends PrinterSetupViewModel {

    public void saveProfile(Profile p) {
        ((ProfileSetupTask)getProfileTask()).setupProfile(p);
    }

    private PrinterSetupTask getProfileTask() {
        if (printerSetupTask == null) {
            printerSetupTask = new ProfileSetupTask(taskListener);
            printerSetupTask.attach(printerSetupView.get(), printerSetupCallback.get());
        }

        return printerSetupTask;
    }

}
