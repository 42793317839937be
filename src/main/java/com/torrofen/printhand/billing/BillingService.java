package com.torrofen.printhand.billing;

import android.content.Context;

/**
 * The client of the Market in-app billing service, version 2. The store retired that version and
 * answers no request of it any more, so every request here ends with RESULT_BILLING_UNAVAILABLE:
 * billing is not supported, nothing is bought and nothing restored.
 */
public class BillingService {

	private Context context;

	/** A purchase request for one product. */
	public class RequestPurchase {
		/**
		 * Observers receive this same object, so they can match the answer to their request.
		 */
		public final String productId;
		public final String itemType;
		public final String developerPayload;

		public RequestPurchase(String productId, String itemType, String developerPayload) {
			this.productId = productId;
			this.itemType = itemType;
			this.developerPayload = developerPayload;
		}
	}

	/** A request to list the purchases of the account again. */
	public class RestoreTransactions {
	}

	/**
	 * The context is held until unbind.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/** False: the store serves no billing of this version. Observers hear the same. */
	public boolean checkBillingSupported(String itemType) {
		// Observers are told asynchronously, after this returns.
		ResponseHandler.checkBillingSupportedResponse(false, itemType);
		return false;
	}

	/** False: the request cannot be sent; observers get RESULT_BILLING_UNAVAILABLE. */
	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId, itemType, developerPayload),
				Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return false;
	}

	public boolean restoreTransactions() {
		// Restoring finds nothing; observers get RESULT_BILLING_UNAVAILABLE.
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return false;
	}

	public void unbind() {
		// Requests still answer after unbind, since they never use the context.
		context = null;
	}
}
