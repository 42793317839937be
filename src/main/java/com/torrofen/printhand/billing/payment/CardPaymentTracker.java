package com.torrofen.printhand.billing.payment;

import java.util.Hashtable;

import com.torrofen.printhand.util.CampaignUtils;

import app.analytics.events.Analytics;

/**
 * Reports to analytics that the user opened the web (card) payment page.
 */
public class CardPaymentTracker {

	private CardPaymentTracker() {
	}

	public static void openCardPayment() {
		// Hashtable rejects null values, so a null campaign id throws NullPointerException here.
		Hashtable<String, String> value = new Hashtable<>();
		value.put("Billing", "Card");
		value.put("Company", CampaignUtils.getCampaignId());
		Analytics.logEvent("Card payment opened", value);
	}
}
