/*
 * Offers a retry of the license check when an upgrade is required. Try again shows a progress
 * message and starts a LicenseCheckThread for the license id read when the dialog was created. Its
 * callback either activates premium mode on the UI thread and notifies the activity, or dismisses
 * the progress and reports failure. Cancel only closes the dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.AppEnvironment.LicenseCheckThread;
import com.torrofen.printhand.ui.ActivityBase;

public class SupportDialogFragment extends DialogFragment {

    public static String TAG = "DialogFragmentTryAgain";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host must be an ActivityBase; the cast throws for any other activity.
        final ActivityBase activity = (ActivityBase)getActivity();

        View view = activity.getLayoutInflater().inflate(com.torrofen.printhand.premium.R.layout.dialog_fragment_print_test, null);

        TextView labelMessage = view.findViewById(com.torrofen.printhand.premium.R.id.label_message);
        labelMessage.setText(com.torrofen.printhand.premium.R.string.label_connect_internet);

        // Read once at creation, so every retry from this dialog checks the same id.
        final String expectedId = PrintHand.getLicenseId();

        return new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(com.torrofen.printhand.premium.R.string.dialog_upgrade_required))
                .setView(view)
                .setPositiveButton(getResources().getString(com.torrofen.printhand.premium.R.string.button_try_again), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        activity.showProgressMessage(getResources().getString(com.torrofen.printhand.premium.R.string.label_processing));

                        new LicenseCheckThread(expectedId, new ISetLicenseCallback.Stub() {

                            @Override
                            public void finish(Result result) {
                                // Only Result.OK activates the license; every other result takes
                                // the failure path.
                                if (result.equals(Result.OK)) {
                                    // runOnUiThread posts this work to the main thread, where the
                                    // view and activity calls below must run.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On success the preference entry is written, the
                                            // premium flag set and the config reloaded before the
                                            // progress is dismissed and onLicenseActivated is
                                            // called, so the activity sees the new state when it
                                            // is notified.
                                            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
                                            editor.putString("dynamixsofware", "dynamixsofware");
                                            editor.apply();
                                            PrintHand.setPremium(true);
                                            activity.getConfigHelper().reload();
                                            activity.dismissProgress();
                                            activity.onLicenseActivated();
                                        }
                                    });
                                } else {
                                    activity.dismissProgress();
                                    activity.onLicenseCheckFailed();
                                }
                            }

                            // start and serverCheck are callback hooks that this dialog leaves
                            // empty.
                            public void start() {
                            }

                            public void serverCheck() {
                            }

                        }, null).start();

                    }
                })
                .setNegativeButton(getResources().getString(com.torrofen.printhand.premium.R.string.button_cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
        ;

    }

}
