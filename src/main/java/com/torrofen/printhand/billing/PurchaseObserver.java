package com.torrofen.printhand.billing;

import android.app.Activity;

/**
 * Receives the answers of the billing service; ResponseHandler calls the observers it holds.
 */
public abstract class PurchaseObserver {

	/**
	 * The activity is set by whoever registers the observer and may be null.
	 */
	protected Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * ResponseHandler calls every method here on the main thread.
	 */
	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
