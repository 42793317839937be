/*
 * Offers a premium upgrade in a dialog and, when the user accepts, sets up in-app billing, picks a
 * product id and runs the purchase flow. The upgrade button creates an IabHelper, whose setup
 * callback launches the purchase with the id built by makeInAppItem, and mPurchaseFinishedListener
 * records a successful purchase in shared preferences and turns premium on. The product id depends
 * on the campaign id and on a sale stored in the "GMC" preferences, and building it also clears an
 * expired sale from those preferences.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.billing.IabHelper;
import com.torrofen.printhand.util.billing.IabResult;
import com.torrofen.printhand.util.billing.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogFragmentSaleUpgrade extends DialogFragment {
    private static final String PRODUCT_ID = "printhand.premium";
    private static final String PRODUCT_ID_BLACKBERRY = "printhand_premium_blackberry";
    public static final String TAG = "DialogFragmentSaleUpgrade";
    /**
     * Request code handed to launchPurchaseFlow so this purchase's result can be matched.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Created only when the upgrade button is pressed; both billing callbacks return early while
     * it is null.
     */
    IabHelper mHelper;
    ActivityBase mActivity;
    protected View root;

    /**
     * Fills the dialog from the "message" and "header" arguments, so the fragment must be given
     * both before it is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mActivity = (ActivityBase)getActivity();
        root = mActivity.getLayoutInflater().inflate(R.layout.dialog_fragment_payment_sale, null);
        ((TextView) root.findViewById(R.id.label_message)).setVisibility(View.VISIBLE);
        ((TextView) root.findViewById(R.id.label_message)).setText(getArguments().getString("message"));
        String title = getArguments().getString("header");
        return new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setView(root)
                .setPositiveButton(getResources().getString(R.string.button_upgrade), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mHelper = new IabHelper(mActivity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                        // The processing status stays up until the setup callback stops it, then
                        // the purchase listener stops it again when the flow ends.
                        mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
                        try {
                            // Setup runs asynchronously, and the purchase flow starts only from
                            // this callback after a successful result.
                            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                public void onIabSetupFinished(IabResult result) {
                                    mActivity.stopStatusDialog();
                                    Log.d(TAG, "Setup finished.");
                                    if (!result.isSuccess()) { mActivity.stopStatusDialog();return; }
                                    if (mHelper == null) return;
                                    Log.d(TAG, "Setup successful. Querying inventory.");
                                    mHelper.launchPurchaseFlow(mActivity, makeInAppItem(), RC_REQUEST, mPurchaseFinishedListener, "");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            UEH.reportThrowable(e);
                        }
                        // Closes this dialog right after setup is started, without waiting for
                        // billing; the outcome is handled by the listeners through mActivity.
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            mActivity.stopStatusDialog();
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Returns before any state changes if the helper has been cleared.
            if (mHelper == null) return;

            if (result.isFailure()) {
                mActivity.showErrorDialog(R.string.error_upgrade_failed);
                return;
            }
            Log.d(TAG, "Purchase successful.");

            // Success is first persisted in the default preferences, then applied in memory with
            // setPremium and shown in the activity through updatePremium.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            preferencesEditor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
            preferencesEditor.commit();
            PrintHand.setPremium(true);
            Toast.makeText(mActivity, R.string.toast_purchase_ok, Toast.LENGTH_LONG).show();
            mActivity.getActivityHelper().updatePremium();
        }
    };

    /**
     * A campaign id containing "blackberry" always selects the BlackBerry product and skips the
     * sale check; otherwise the id is PRODUCT_ID plus the campaign suffix, plus a sale value while
     * a stored sale has not expired.
     */
    private String makeInAppItem() {
        String inAppItem;
        if (checkCampaignId().contains("blackberry")) {
            inAppItem = "printhand_premium_blackberry";
        } else {
            String campaign_id = checkCampaignId();
            SharedPreferences sp = PrintHand.getContext().getSharedPreferences("GMC", 0);
            if (sp.contains("expirationDate")) {
                Date date = new Date(), currentDate = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // If parsing fails, date keeps its initial value, which is not after
                    // currentDate, so the sale is handled as expired.
                    date = dateFormat.parse(sp.getString("expirationDate", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (date.after(currentDate)) {
                    int saleValue = sp.getInt("saleValue", 0);
                    // Example: campaign ".x" with saleValue 30 gives "printhand.premium.x.30"; a
                    // stored 0 gives "printhand.premium.x.0".
                    inAppItem = PRODUCT_ID + campaign_id + "." + (saleValue != 0 ? String.valueOf(saleValue) : 0);
                } else {
                    // The expired sale's keys are removed, so later calls take the plain branch
                    // without parsing a date.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("expirationDate");
                    editor.remove("saleValue");
                    editor.commit();
                    inAppItem = PRODUCT_ID + campaign_id;
                }
            } else {
                inAppItem = PRODUCT_ID + campaign_id;
            }
        }
        return inAppItem;
    }

    /**
     * Returns "" when no campaign is set, else the id with a leading dot, ready to append to
     * PRODUCT_ID.
     */
    private String checkCampaignId() {
        String campaign_id = "";
        if (!PrintHand.getCampaignID().equals("")) {
            campaign_id = "." + PrintHand.getCampaignID();
        }
        return campaign_id;
    }
}
