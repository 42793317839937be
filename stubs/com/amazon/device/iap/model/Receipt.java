// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap), which no registry serves.
package com.amazon.device.iap.model;

public final class Receipt {

	private final String sku;

	public Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
