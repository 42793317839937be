/*
 * Runs Google Play in-app billing v3 setup on its own thread, then either grants premium for a
 * product already owned or launches the purchase flow on the UI thread. After setup it queries the
 * inventory and checks the default id, the campaign id, then four fixed partner ids, granting
 * premium through handlePurchase for the first one owned. The activity must forward its activity
 * results to handleActivityResult, which passes them to IabHelper and then disposes the helper.
 */
package com.torrofen.printhand.billing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.billing.IabException;
import com.torrofen.printhand.util.billing.IabHelper;
import com.torrofen.printhand.util.billing.IabResult;
import com.torrofen.printhand.util.billing.Inventory;
import com.torrofen.printhand.util.billing.Purchase;

public class BillingV3 extends Thread {

	public static final String TAG = "BillingV3";
	private static final String DEFAULT_PRODUCT_ID = "printhand.premium";
	private static final String LENOVO_PRODUCT_ID = "printhand.premium.lenovo";
	private static final String TOSHIBA_EU_PRODUCT_ID = "printhand.premium.toshiba_eu";
	private static final String TOSHIBA_US_PRODUCT_ID = "printhand.premium.toshiba_us";
	private static final String TOSHIBA_ROW_PRODUCT_ID = "printhand.premium.toshiba_row";

	private static final String PRODUCT_ID = "printhand.premium";
	public static final int RC_REQUEST = 10001; // request code of the purchase flow

	private ActivityBase activity;

	private IabHelper mHelper;

	@Override
	public void run() {
		try {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {

					// The status dialog is closed before any outcome is handled, including a
					// failed setup.
					activity.stopStatusDialog();
					if (!result.isSuccess()) {
						activity.showErrorDialog(R.string.error_upgrade_failed);
					} else {
						if(mHelper == null){
							activity.showErrorDialog(R.string.error_upgrade_failed);
						}else{
							Purchase purchase;
							try {
								Inventory inv = mHelper.queryInventory(false, null);					
								// Ids are checked in a fixed order and the first owned one wins;
								// with an empty campaign id, the second check repeats this first
								// one.
								purchase = inv.getPurchase(DEFAULT_PRODUCT_ID);
								
								if(purchase != null){
									handlePurchase(result, purchase);
									return;
								}
								
								else if((purchase = inv.getPurchase(PRODUCT_ID+checkCampaignId())) != null){
									handlePurchase(result, purchase);
									return;
								}
								
								else if((purchase = inv.getPurchase(LENOVO_PRODUCT_ID)) != null){
									handlePurchase(result, purchase);
									return;
								}
								
								else if((purchase = inv.getPurchase(TOSHIBA_EU_PRODUCT_ID)) != null){
									handlePurchase(result, purchase);
									return;
								}
								
								else if((purchase = inv.getPurchase(TOSHIBA_US_PRODUCT_ID)) != null){
									handlePurchase(result, purchase);
									return;
								}
								
								else if((purchase = inv.getPurchase(TOSHIBA_ROW_PRODUCT_ID)) != null){
									handlePurchase(result, purchase);
									return;
								}
								
							} catch (IabException e) {
								activity.stopStatusDialog();
								UEH.reportThrowable(e);
								e.printStackTrace();
							}
							// nothing owned yet (or inventory query failed): start the purchase
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The purchase always asks for the campaign product, never the
									// partner ids, with an empty developer payload; its result
									// comes back through mPurchaseFinishedListener.
									mHelper.launchPurchaseFlow(activity, PRODUCT_ID + checkCampaignId(), RC_REQUEST,  mPurchaseFinishedListener, "");
								}
							});
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
			// Reached only if startSetup itself throws; failures reported through the setup
			// listener are handled above.
			mHelper.dispose();
		}
	}
	
	/**
	 * Routes the purchase flow result into handlePurchase, the same path used for items already
	 * owned.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    = new IabHelper.OnIabPurchaseFinishedListener() {
 @Override
 public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	 handlePurchase(result, purchase);
 }
};

	/**
	 * returns the campaign id prefixed with a dot, or an empty string if there is none
	 * 
	 */
	private String checkCampaignId() {
		String campaignId = "";
		if (!PrintHand.getCampaignID().equals("")) {
			campaignId = "." + PrintHand.getCampaignID();
		}
		return campaignId;
	}

	/**
	 * Only builds the helper; setup begins when the thread is started and run executes.
	 */
	public BillingV3(ActivityBase activity) {
		this.activity = activity;
		// base64-encoded public key of the app at the store
		String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
		mHelper = new IabHelper(activity, base64EncodedPublicKey);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispose follows straight after, so the helper is released once any activity result
		// arrives, whatever its request code.
		mHelper.handleActivityResult(requestCode, resultCode, data);
		mHelper.dispose();
	}
	
	private void handlePurchase(IabResult result, Purchase purchase) {	
		if(mHelper == null){
			this.activity.showErrorDialog(R.string.error_upgrade_failed);
		}else if (result.isFailure()) {
			// -1005: the user cancelled the purchase
			if(result.getResponse() != -1005){
				this.activity.showErrorDialog(R.string.error_upgrade_failed);				
			}
		}else{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor spe = sp.edit();
			// This is the same marker the other billing paths write: characters 4 to 18 of the
			// package name under "dynamixsofware".
			spe.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
			spe.commit();
			PrintHand.setPremium(true);
			Toast.makeText(this.activity, R.string.toast_purchase_ok, Toast.LENGTH_LONG).show();
			this.activity.getActivityHelper().updatePremium();
		}
		
	}
}
