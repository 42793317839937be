/*
 * Shows the purchase form of the payment dialog and starts the chosen payment channel. init()
 * shows a processing status. On a background thread it sets up the Amazon listener and queries
 * when the campaign is "amazon", runs initGooglePlay() and only then marks PayPal ready.
 * initRadioButtons() reveals a button for each channel whose campaign list contains the current
 * campaign ID, including Alipay. It then checks the first usable button, and radioButtonSelected()
 * starts the purchase for the checked one. The PayPal path fetches a checkout token on a worker
 * thread and hands it to ActivityPayPalPayment.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioButton;

import com.amazon.device.iap.PurchasingService;
import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.AmazonPurchaseListener;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBNPaymentActivity;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.ActivityPayPalPayment;
import com.torrofen.printhand.util.billing.Alipay;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DialogFragmentPaymentUpgrade extends DialogFragmentPayment {

	final public static String TAG = "DialogFragmentPaymentUpgrade";
	/**
	 * The response body from this endpoint is passed on as the checkout token.
	 */
	public final static String SET_EXPRESS_CHECKOUT ="https://www.vendor.example/php/ECSetExpressCheckout.php";
	private FragmentManager fragmentManager;
	public Alipay alipay;
	/**
	 * Matched the same way as in the restore dialog. The PayPal list here lacks "mobiroo" and
	 * "gibdd", so those campaigns see PayPal only in the restore dialog.
	 */
	final private String [] googlePlay = {"", "altarix", "blackberry", "lenovo", "toshiba_eu", "toshiba_row", "toshiba_us", "prestigio", "viewsonic","intel", "mobiroo","tcl"};
	final private String [] carrierBilling = {"fortumo", "prestigio", "tcl", "barnesnoble"};
	final private String [] payPal = {"", "altarix", "blackberry", "lenovo", "panasonic_germany", "snappcloud", "toshiba_eu", "toshiba_row", "toshiba_us", 
			"prestigio", "viewsonic", "intel", "cpwm", "denovix", "pressureprofile", "enginasion", "tcl"};
	final private String [] cloudlink = {"cloudlink"};
	final private String [] amazon = {"amazon"};
	final private String [] barnesnoble ={"barnesnoble"};
	private AmazonPurchaseListener amazonPurchaseListener;
	
	/**
	 * A public no-argument constructor lets the framework recreate the fragment. Any exception
	 * while looking up the activity or fragment manager is reported and printed rather than
	 * thrown.
	 */
	public DialogFragmentPaymentUpgrade(){
		try{
		mActivity = (ActivityBase) getActivity();
		fragmentManager = getFragmentManager();
		}catch (Exception e) {
			UEH.reportThrowable(e);
			e.printStackTrace();
		}
	}
	public DialogFragmentPaymentUpgrade(ActivityBase mActivity,
			FragmentManager fragmentManager) {
		super(mActivity);
		this.fragmentManager = fragmentManager;
	}
	/**
	 * The listener is registered before getUserData and getPurchaseUpdates, so their responses
	 * reach it. false requests only the updates since the last request. payPalInitialized becomes
	 * true only after initGooglePlay() returns, so buttons set up before then leave PayPal
	 * disabled.
	 */
	public void init() {
		mActivity.alertStatusDialog(PrintHand.getContext().getResources().getString(R.string.label_processing));
		initsStarted = 1;
		Thread initLibrary = new Thread() {
			public void run() {
				init = true;
				if(PrintHand.getCampaignID().equals("amazon")){
					amazonPurchaseListener = new AmazonPurchaseListener(mActivity);
					PurchasingService.registerListener(mActivity, amazonPurchaseListener);
					PurchasingService.getUserData();
					PurchasingService.getPurchaseUpdates(false);
				}
				initGooglePlay();					
				payPalInitialized = true;
			}
		};
		initLibrary.start();
	}

	/**
	 * Each loop stops at its first match. Google Play, cloud link and PayPal follow their
	 * initialized flags, and the other matched buttons are always enabled.
	 */
	protected void initRadioButtons() {
		String vendor = PrintHand.getCampaignID();

		// Google Play
		for (int i = 0; i < googlePlay.length; i++) {
			if (googlePlay[i].equals(vendor)) {
				RadioButton radioButtonUpgradeGP = (RadioButton) root.findViewById(R.id.upgrade_google_play);
				radioButtonUpgradeGP.setVisibility(View.VISIBLE);
				radioButtonUpgradeGP.setEnabled(googlePlayInitialized);
				break;
			}
		}
		// Carrier Billing
		for(int i = 0; i < carrierBilling.length; i++){
			if(carrierBilling[i].equals(vendor)){
				RadioButton radioButtonUpgradeFortumo = (RadioButton) root.findViewById(R.id.upgrade_carrier);
				radioButtonUpgradeFortumo.setVisibility(View.VISIBLE);
				radioButtonUpgradeFortumo.setEnabled(true);
				break;
			}
		}
		// CloudLink
		for(int i = 0; i < cloudlink.length; i++){
			if(cloudlink[i].equals(vendor)){
				RadioButton radioButtonUpgradeCloudlink = (RadioButton) root.findViewById(R.id.upgrade_cloudlink);
				radioButtonUpgradeCloudlink.setVisibility(View.VISIBLE);
				radioButtonUpgradeCloudlink.setEnabled(cloudLinkInitialized);
				break;
			}
		}	
        // Barnes & Noble
        for(int i = 0; i < barnesnoble.length; i++){
            if(barnesnoble[i].equals(vendor)){
                RadioButton radioButtonUpgradeBN = (RadioButton) root.findViewById(R.id.upgrade_barnesnoble);
                radioButtonUpgradeBN.setVisibility(View.VISIBLE);
                radioButtonUpgradeBN.setEnabled(true);
                break;
            }
        }        
        // Amazon
        for(int i = 0; i < amazon.length; i++){
            if(amazon[i].equals(vendor)){
                RadioButton radioButtonUpgradeAmazon = (RadioButton) root.findViewById(R.id.upgrade_amazon);
                radioButtonUpgradeAmazon.setVisibility(View.VISIBLE);
                radioButtonUpgradeAmazon.setEnabled(true);
                break;
            }
        }
		// PayPal
		for (int i = 0; i < payPal.length; i++) {
			if (payPal[i].equals(vendor)) {
				RadioButton radioButtonUpgradePayPal = (RadioButton) root.findViewById(R.id.upgrade_paypal);
				radioButtonUpgradePayPal.setVisibility(View.VISIBLE);
				radioButtonUpgradePayPal.setEnabled(payPalInitialized);
				// For an empty campaign ID without payPalGPworkaround, PayPal is hidden and
				// disabled, not relabelled as in the restore dialog. invalidate() forces a redraw.
				synchronized (paymentsCheck) {
					if("".equals(vendor)){
						if (!payPalGPworkaround) {
							radioButtonUpgradePayPal.setVisibility(View.GONE);
							radioButtonUpgradePayPal.setEnabled(false);
							radioButtonUpgradePayPal.invalidate();
						}	
					}
				}
				break;
			}
		}
		//Alipay
		for(int i = 0; i < Alipay.alipayBuilds.length; i++){
			if(Alipay.alipayBuilds[i].equals(vendor)){
				RadioButton radioButtonUpgradeAliPay = (RadioButton) root.findViewById(R.id.upgrade_alipay);
				radioButtonUpgradeAliPay.setVisibility(View.VISIBLE);
				radioButtonUpgradeAliPay.setEnabled(true);
				break;
			}
		}
		// select first possible button
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			View v = radioGroup.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE && v.isEnabled()) {
				radioGroup.check(v.getId());
				break;

			}
		}

	}
	/**
	 * Alipay is checked in a separate if after the chain. Only one radio button can be checked, so
	 * in practice only one action runs. The carrier and barnes & noble buttons open the payment
	 * activity with "upgrade" true.
	 */
	protected void radioButtonSelected(int id) {
		if (((RadioButton) root.findViewById(R.id.upgrade_google_play)).isChecked()) {
			mActivity.runBilling();
		} else if (((RadioButton) root.findViewById(R.id.upgrade_paypal)).isChecked()) {
			payPalUpgrade();
		} else if (((RadioButton) root.findViewById(R.id.upgrade_barnesnoble)).isChecked() || ((RadioButton) root.findViewById(R.id.upgrade_carrier)).isChecked()) {
			Activity activity = getActivity();
			Intent intent = new Intent(activity, ActivityBNPaymentActivity.class);
			intent.putExtra("upgrade", true);
			activity.startActivity(intent);
		}  else if (((RadioButton) root.findViewById(R.id.upgrade_amazon)).isChecked()) {
			ActivityBase activity = (ActivityBase) getActivity();
			activity.alertStatusDialog(getResources().getString(R.string.label_processing));
			// Buys the SKU "printhand.premium". The outcome arrives through the listener
			// registered in init().
			PurchasingService.purchase("printhand.premium");
		} else if(((RadioButton) root.findViewById(R.id.upgrade_cloudlink)).isChecked()){
			restoreGooglePlay();
		}		
		if (((RadioButton) root.findViewById(R.id.upgrade_alipay)).isChecked()) {
			alipay = new Alipay(handler, mActivity);
		} 

	}
	
	/**
	 * Shows a processing status, does the network call on a worker thread and returns to the UI
	 * thread to stop the status. It then opens the payment screen, or shows an error when no token
	 * was obtained.
	 */
	protected void payPalUpgrade() {
		final ActivityBase activity = (ActivityBase) getActivity();
		activity.alertStatusDialog(getResources().getString(R.string.label_processing));
		Thread t = new Thread() {
			public void run() {			
				InputStream is = null;
				String result=null;
				boolean useHttpClient = false;
				// http post
				String address = SET_EXPRESS_CHECKOUT;
				HttpTransportBase httpTransport = null;
				// An IOException here leaves result null, which leads to the error dialog on the
				// UI thread.
				try {
					httpTransport = HttpTransportBase.getTransport(getActivity());		
					httpTransport.post(address);
					httpTransport.getResponse();
					result = httpTransport.getResponseData();
				} catch (IOException e1) {
					e1.printStackTrace();
				}finally {
					if (httpTransport != null) {
						httpTransport.disconnect();
					}
				}
				try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
					StringBuilder sb = new StringBuilder();
					sb.append(reader.readLine());
					String line=null;
					while((line=reader.readLine())!= null){
						sb.append(line);
					}
					if(useHttpClient){
						is.close();
					}
					result = sb.toString();
				}catch(Exception e){
					UEH.reportThrowable(e);
				}
				// Copied into a final local so the UI-thread runnable can read it.
				final String checkoutToken = result;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.stopStatusDialog();
						if (checkoutToken != null) {
							Intent intent = new Intent(activity, ActivityPayPalPayment.class);
							intent.putExtra("checkoutToken", checkoutToken);
							// Request code 98 identifies this launch when the payment screen
							// returns its result to the activity.
							activity.startActivityForResult(intent, 98);		
						} else {
							activity.showErrorDialog(R.string.error_paypal_payment);
						}

					}
				});

			}
		};	
		t.start();
	}
	
	/**
	 * Stops the processing status left by init() and then adds this fragment under TAG.
	 */
	protected void show() {
		mActivity.stopStatusDialog();
        show(fragmentManager, TAG);
	}
}
