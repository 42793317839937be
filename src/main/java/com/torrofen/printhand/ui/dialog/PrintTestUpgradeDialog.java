/*
 * Upgrade-required prompt shown over a preview activity. The "isScan" argument picks the message
 * and the neutral button label. Upgrade opens the Samsung Apps product page for Samsung campaigns
 * and otherwise shows a PaymentDialog. The neutral button runs a preview action, and cancel only
 * closes.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.PreviewActivityBase;
import com.torrofen.printhand.util.CampaignUtils;

public class PrintTestUpgradeDialog extends DialogFragment {

    /**
     * Read from the "isScan" argument and defaults to false when the key is absent.
     */
    boolean scan;
    private View dialogView;
    private String neutralLabel;
    /**
     * Set to true in onCreateDialog and never changed here, so the neutral button always takes the
     * printPreviewPage(false) branch.
     */
    private boolean testPrint;

    /**
     * Public, static and non-final; used as the fragment tag.
     */
    public static String TAG_NAME = "DialogFragmentPrintTest";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host must be a PreviewActivityBase, otherwise this cast throws.
        final PreviewActivityBase activity = (PreviewActivityBase) getActivity();
        dialogView = activity.getLayoutInflater().inflate(
                R.layout.dialog_fragment_print_test, null);
        // Arguments must be set before showing; a null bundle throws on the next line.
        Bundle arg = this.getArguments();
        scan = arg.getBoolean("isScan", false);

        TextView tv = (TextView) dialogView.findViewById(R.id.label_message);
        if (scan) {
            tv.setText(activity.getResources().getString(R.string.dialog_upgrade_scan));
        } else {
            tv.setText(activity.getResources().getString(R.string.dialog_upgrade_test));
        }

        // The neutral label matches the mode: scan preview for scanning, test print otherwise.
        neutralLabel = activity.getResources().getString(scan ? R.string.btn_scan_preview : R.string.button_print_test);

        testPrint = true;
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.dialog_upgrade_required))
                .setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.button_upgrade), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        // Samsung campaigns go straight to the store product page instead of the
                        // in-app payment dialog.
                        if (CampaignUtils.isSamsungApps()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("samsungapps://ProductDetail/com.torrofen.printhand.premium"));
                            PrintTestUpgradeDialog.this.startActivity(intent);
                        } else {
                            DialogFragment paymentDialog = new PaymentDialog((ActivityBase) getActivity());
                            // Uses this fragment's manager when available and otherwise falls back
                            // to the activity's support fragment manager.
                            if (getFragmentManager() != null) {
                                paymentDialog.show(getFragmentManager(), "DialogFragmentPayment");
                            } else {
                                paymentDialog.show(PrintTestUpgradeDialog.this.getActivity().getSupportFragmentManager(), "DialogFragmentPayment");
                            }
                        }
                    }
                })

                .setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Closes the dialog first, then prints a preview page, or finishes
                        // printing when testPrint is false.
                        if (testPrint) {
                            activity.printPreviewPage(false);
                        } else {
                            activity.onPrintFinished();
                        }
                    }
                })

                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })

                .create();

        return alertDialog;
    }

}
