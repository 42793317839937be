// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap), which no registry serves.
// No Amazon Appstore is present: requests get an id but are never answered, so no listener is
// ever called and nothing is bought or restored.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.RequestId;

public final class PurchasingService {

	private static PurchasingListener listener;

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static RequestId getUserData() {
		return new RequestId();
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		return new RequestId();
	}

	public static RequestId purchase(String sku) {
		return new RequestId();
	}
}
