/*
 * Listens for a billing broadcast and, when its billing_status extra equals 2, stores the premium
 * marker in default shared preferences, marks PrintHand premium and logs a Purchase event to
 * Flurry. Any other status is ignored, so premium is never revoked here.
 */
package com.torrofen.printhand.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.Company;
import com.flurry.android.FlurryAgent;

import java.util.Hashtable;

public class BNPaymentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		int transactionStatusCode = extras
				.getInt("billing_status");
		if (transactionStatusCode == 2) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor spe = sp.edit();
			spe.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
			spe.commit();
			

			PrintHand.setPremium(true);
			
			// Flurry logging
			Hashtable<String, String> evnt_dat = new Hashtable<String, String>();
			// The billing label depends on the Company check.
			String billing = Company.isBarnesNoble() ? "Fortumo billing for Barnes&Noble" : "Carrier billing";
			evnt_dat.put("Billing", billing);
			evnt_dat.put("Company", Company.getCompany());
			FlurryAgent.logEvent("Purchase");
		}
	}
}
