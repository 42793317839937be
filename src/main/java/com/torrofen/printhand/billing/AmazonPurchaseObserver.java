/*
 * Turns the results of in-app purchasing callbacks into the app's premium flag. Each callback
 * first decides success from the response: a successful item data request, a purchase that
 * succeeded or was already entitled, or a "printhand.premium" receipt among the purchase updates.
 * On success it closes the activity's status dialog, writes a marker string under the
 * "dynamixsofware" preference key, sets PrintHand premium to true and asks the activity helper to
 * refresh the premium UI. On failure the item-data and updates callbacks remove the marker and
 * clear premium, while the purchase callback only closes the dialog and leaves stored state as it
 * was.
 */
package com.torrofen.printhand.billing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityBase;

import java.util.Set;

public class AmazonPurchaseObserver extends BasePurchasingObserver {

    /**
     * Activity whose status dialog is closed and whose helper is told to update premium state; the
     * base observer also receives it.
     */
    private ActivityBase mActivity;

    public AmazonPurchaseObserver(ActivityBase activity) {
        super(activity);
        mActivity = activity;
    }

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        if (itemDataResponse.getItemDataRequestStatus().equals(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL)) {
            mActivity.stopStatusDialog();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the package name's characters at indices 4 to 18 (15 characters); substring
            // throws if the name is shorter than 19 characters. commit() writes synchronously, so
            // the marker is saved before the premium flag is set.
            editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
            editor.commit();
            PrintHand.setPremium(true);
            mActivity.getActivityHelper().updatePremium();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            prefs.edit();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
            editor.remove("dynamixsofware");
            editor.commit();
            PrintHand.setPremium(false);
            mActivity.stopStatusDialog();
        }
    }

    /**
     * ALREADY_ENTITLED takes the same path as a fresh purchase, so an owner is restored to
     * premium; any other status only dismisses the dialog without revoking premium.
     */
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (purchaseResponse.getPurchaseRequestStatus().equals(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
                || purchaseResponse.getPurchaseRequestStatus().equals(PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED)) {
            mActivity.stopStatusDialog();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
            editor.commit();
            PrintHand.setPremium(true);
            mActivity.getActivityHelper().updatePremium();
        } else {
            mActivity.stopStatusDialog();
        }
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Stays false when the request fails or when no receipt carries the premium SKU, including
        // an empty receipt set, and that leads to revoking premium below. One matching receipt is
        // enough.
        boolean result = false;
        if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus().equals(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)) {
            Set<Receipt> receiptSet = purchaseUpdatesResponse.getReceipts();
            for (Receipt receipt : receiptSet) {
                if (receipt.getSku().equals("printhand.premium")) {
                    result = true;
                }
            }
        }
        if (result) {
            mActivity.stopStatusDialog();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
            editor.commit();
            PrintHand.setPremium(true);
            mActivity.getActivityHelper().updatePremium();
        } else {
            // Same failure handling as onItemDataResponse: the marker key is removed and premium
            // is cleared before the dialog closes.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            prefs.edit();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
            editor.remove("dynamixsofware");
            editor.commit();
            PrintHand.setPremium(false);
            mActivity.stopStatusDialog();
        }
    }

}
