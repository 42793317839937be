package com.torrofen.printhand.billing;

/**
 * The codes of the Market in-app billing (version 2) exchange.
 */
public class Consts {

	/** The answer codes of a billing request, in the order of their numbers. */
	public enum ResponseCode {
		/**
		 * Ordinals are the protocol's numbers, so reordering changes the mapping. For example,
		 * valueOf(3) is RESULT_BILLING_UNAVAILABLE.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** An unknown number counts as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** The states of a purchase the store reports, in the order of their numbers. */
	public enum PurchaseState {
		/**
		 * valueOf(0) is PURCHASED. An unknown number maps to CANCELED, so it never counts as
		 * bought.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** An unknown number counts as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	public static final String ITEM_TYPE_INAPP = "inapp";
}
