// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap), which no registry serves.
package com.amazon.device.iap.model;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseUpdatesResponse {

	public enum RequestStatus {
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;

	public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public List<Receipt> getReceipts() {
		// Always empty here, unlike the Amazon SDK, which returns the receipts in the response.
		return new ArrayList<Receipt>();
	}
}
