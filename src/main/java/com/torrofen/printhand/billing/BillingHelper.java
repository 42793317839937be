package com.torrofen.printhand.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * The in-app purchase flow the screens start (request code 10001). The store serves no billing to
 * this app, so the flow answers "not supported" and ends without a purchase.
 */
public class BillingHelper {

	public static final int REQUEST_CODE = 10001;
	private static final String PRODUCT_ID = "printhand.premium";

	private final Activity activity;
	private final BillingService billingService = new BillingService();

	public BillingHelper(Activity activity) {
		this.activity = activity;
		billingService.setContext(activity);
	}

	/** Asks the store for premium; false when the store cannot take the request. */
	public boolean run() {
		// BillingService.checkBillingSupported always returns false, so run returns false here and
		// requestPurchase is never reached. Observers get the unsupported answer.
		if (!billingService.checkBillingSupported(Consts.ITEM_TYPE_INAPP)) {
			return false;
		}
		return billingService.requestPurchase(PRODUCT_ID, Consts.ITEM_TYPE_INAPP, null);
	}

	/**
	 * The store's answer to the purchase screen. No purchase screen is opened by this flow, so an
	 * answer only ends it.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 10001 releases the service; other codes are ignored.
		if (requestCode == REQUEST_CODE) {
			billingService.unbind();
		}
	}
}
