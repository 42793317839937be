/*
 * Receives Amazon in-app purchasing callbacks for one activity and turns each result into the
 * app's premium state. On success it writes a marker under the "dynamixsofware" key in default
 * shared preferences, sets PrintHand premium and refreshes the activity's premium UI. The
 * product-data and purchase-updates failure paths remove that marker and clear premium, while a
 * failed purchase only closes the status dialog. The user data callback only logs.
 */
package com.torrofen.printhand.billing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityBase;

import java.util.List;

public class AmazonPurchaseListener implements PurchasingListener {
	
	private ActivityBase mActivity;
	
	public AmazonPurchaseListener(ActivityBase activity){
		mActivity = activity;
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {
		System.out.println("!!! onUserDataResponse "+userDataResponse.getRequestId().toString());
		
	}
	
	@Override
	public void onProductDataResponse(ProductDataResponse itemDataResponse) {
		System.out.println("!!! onProductDataResponse "+itemDataResponse.getRequestId().toString());
		// A successful product data response alone grants premium here, without looking at any
		// receipt.
		if (itemDataResponse.getRequestStatus().equals(ProductDataResponse.RequestStatus.SUCCESSFUL) ) {
			mActivity.stopStatusDialog();

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor spe = sp.edit();
			// The stored value is characters 4 to 18 of the package name, so substring needs a
			// package name at least 19 characters long.
			spe.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
			spe.commit();
			PrintHand.setPremium(true);
			mActivity.getActivityHelper().updatePremium();
			
		}else{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor spe = sp.edit();
			sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			spe = sp.edit();
			spe.remove("dynamixsofware");
			spe.commit();
			PrintHand.setPremium(false);
			mActivity.stopStatusDialog();
			
        }
	
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		System.out.println("!!! onPurchaseResponse "+purchaseResponse.getRequestId().toString());
		// ALREADY_PURCHASED is granted the same way as a new purchase, so buying an owned item
		// restores premium instead of failing.
		if (purchaseResponse.getRequestStatus().equals(PurchaseResponse.RequestStatus.SUCCESSFUL) ||
				purchaseResponse.getRequestStatus().equals(PurchaseResponse.RequestStatus.ALREADY_PURCHASED)) {
			mActivity.stopStatusDialog();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor spe = sp.edit();
			spe.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
			spe.commit();
			PrintHand.setPremium(true);
			mActivity.getActivityHelper().updatePremium();
			
		}else{
			// Any other status leaves a stored premium marker untouched.
			mActivity.stopStatusDialog();
        }
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		System.out.println("!!! onPurchaseUpdatesResponse " + purchaseUpdatesResponse.getRequestId().toString());		
		boolean status = false;
		
		
		// Only a successful response is scanned. Any other status, or a receipt list without the
		// printhand.premium SKU, falls through to the branch that revokes premium.
		if(purchaseUpdatesResponse.getRequestStatus().equals(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)){
			List<Receipt> receiptSet = purchaseUpdatesResponse.getReceipts();
			for(Receipt receipt: receiptSet ){
				// One matching receipt is enough; the loop keeps going, but nothing later resets
				// status to false.
				if(receipt.getSku().equals("printhand.premium")){
					status = true;
					
				}
			}			
		}
		
		if (status) {			
			mActivity.stopStatusDialog();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor spe = sp.edit();
			spe.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
			spe.commit();
			PrintHand.setPremium(true);
			mActivity.getActivityHelper().updatePremium();
			 
		}else{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor spe = sp.edit();
			sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			spe = sp.edit();
			spe.remove("dynamixsofware");
			spe.commit();
			PrintHand.setPremium(false);
			mActivity.stopStatusDialog();
			
        }
	}
	
}
