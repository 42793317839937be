/*
 * Drives the older in-app billing service for the premium product and reports outcomes to a
 * Handler as integer message codes. Code 3 means billing is unsupported or a request failed to
 * start, 2 supported, 6 purchased or request OK, 7 other failure, 8 user cancelled, 4 and 5
 * restore success and failure, and 11 refund. The constructor binds the service and registers an
 * observer with ResponseHandler. init swaps in a new handler and activity, purchase and
 * restoreTransaction start requests, and close unregisters and unbinds. The product id is built
 * from the campaign id and, while a stored sale is active, its discount.
 */
package com.torrofen.printhand.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Billing {

	private static final String PRODUCT_ID_BLACKBERRY = "printhand_premium_blackberry";
	private static final String PRODUCT_ID = "printhand.premium";

	private Handler handler;
	private BillingPurchaseObserver observer;
	private BillingService mBillingService;

	public Billing(Handler handler, Activity mrActivity) {
		this.handler = handler;
		observer = new BillingPurchaseObserver();
		mBillingService = new BillingService();
		mBillingService.setContext(mrActivity);
		ResponseHandler.register(observer);
		// Check if billing is supported.
		if (!mBillingService.checkBillingSupported("inapp")) {
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * This registers the same observer again, and the observer reads the outer handler field at
	 * callback time, so from now on its messages go to handler2.
	 */
	public void init(Activity mActivity, Handler handler2) {
		this.handler = handler2;
		observer.setActivity(mActivity);
		ResponseHandler.register(observer);

		// Check if billing is supported.
		if (!mBillingService.checkBillingSupported("inapp")) {
			handler2.sendEmptyMessage(3);
		}
	}

	public void purchase() {
		if (!mBillingService.requestPurchase(makeInAppItem(), "inapp", null)) {
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * For example, with campaign id "xyz" and an unexpired sale whose saleValue is 20, the id is
	 * "printhand.premium.xyz.20"; without a sale it is "printhand.premium.xyz". A campaign id
	 * containing "blackberry" selects the fixed blackberry product.
	 */
	private String makeInAppItem() {
		String inApp = null;

		if (checkCampaignId().contains("blackberry")) {
			inApp = "printhand_premium_blackberry";
		} else{
			inApp = PRODUCT_ID + checkCampaignId();
			
			String gCampId = checkCampaignId();
			SharedPreferences sp = PrintHand.getContext().getSharedPreferences("GMC", 0);
			if(sp.contains("expirationDate")){
				
				Date currentDate = new Date();
				Date expDate = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		        try {
					expDate = sdf.parse(sp.getString("expirationDate", ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if( expDate.after(currentDate)){
					// an active sale selects the discounted product
					int discount = sp.getInt("saleValue", 0);
					inApp = PRODUCT_ID + gCampId +"."+ ((discount!=0) ? String.valueOf(discount):String.valueOf(discount));
				}else{
					// An expired sale is removed from the GMC preferences, so later calls build
					// the plain campaign product id.
					SharedPreferences.Editor spe = sp.edit();
					spe.remove("expirationDate");
					spe.remove("saleValue");
					spe.commit();
				}
			}
		}
		return inApp;
	}

	public void restoreTransaction() {
		mBillingService.restoreTransactions();
	}

	public void close() {
		ResponseHandler.unregister(observer);
		if (mBillingService != null) {
			mBillingService.unbind();
		}
	}

	private class BillingPurchaseObserver extends PurchaseObserver {

		@Override
		public void onBillingSupported(boolean supported, String type) {
			if (supported) {
				handler.sendEmptyMessage(2);
			} else {
				handler.sendEmptyMessage(3);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			try {
				// A purchased item counts when its id contains the campaign product id. With an
				// empty campaign id, any id containing "printhand.premium" matches.
				if (purchaseState == Consts.PurchaseState.PURCHASED
						&& itemId.contains(checkCampaignId().equals("blackberry") ? "printhand_premium_blackberry" : PRODUCT_ID
								+ checkCampaignId())) {
					handler.sendEmptyMessage(6);
				} else if (purchaseState == Consts.PurchaseState.REFUNDED) {
					// With no handler, the refund is applied directly by removing the premium
					// marker and clearing premium.
					if (handler != null) {
						handler.sendEmptyMessage(11);
					} else {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
						SharedPreferences.Editor spe = sp.edit();
						spe.remove("dynamixsofware");
						spe.commit();
						PrintHand.setPremium(false);
					}
				} else {
					// Any other state, including a purchased item whose id does not match, reports
					// code 7.
					handler.sendEmptyMessage(7);
				}
			} catch (Exception e) {
				e.printStackTrace();
				UEH.reportThrowable(e);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				handler.sendEmptyMessage(8);
			} else if (responseCode == Consts.ResponseCode.RESULT_OK) {
				handler.sendEmptyMessage(6);
			} else {
				handler.sendEmptyMessage(7);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				handler.sendEmptyMessage(4);
			} else {
				handler.sendEmptyMessage(5);
			}
		}
	}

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

}
