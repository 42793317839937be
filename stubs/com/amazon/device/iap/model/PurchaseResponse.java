// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap), which no registry serves.
package com.amazon.device.iap.model;

public final class PurchaseResponse {

	public enum RequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}
}
