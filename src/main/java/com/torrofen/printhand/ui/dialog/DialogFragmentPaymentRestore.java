/*
 * Shows the restore-purchase form of the payment dialog and sends the user's choice to the
 * matching restore channel. init() shows a processing status. On a background thread it registers
 * the Amazon purchase listener when the campaign ID is "amazon", then calls initGooglePlay().
 * initRadioButtons() reveals one radio button for each channel whose campaign list contains the
 * current campaign ID, then checks the first usable button. radioButtonSelected() routes the
 * checked button to Google Play billing, a PayPal transaction lookup, a separate payment activity,
 * an Amazon purchase-updates query or restoreGooglePlay(). The PayPal lookup reports its outcome
 * through the inherited handler, and show() clears the status before displaying the fragment under
 * TAG.
 */
package com.torrofen.printhand.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.amazon.device.iap.PurchasingService;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.AmazonPurchaseListener;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBNPaymentActivity;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogFragmentPaymentRestore extends DialogFragmentPayment {

	private String DeviceId = null;
	final public static String TAG = "DialogFragmentPaymentRestore";
	private FragmentManager fragmentManager;
	/**
	 * Response code meaning the server accepted the transaction ID. Any other number, or a body
	 * with no number (mapped to -1), is treated as an invalid transaction.
	 */
	private static final int PAYPAL_RESTORE_SUCCESS = 0;

	/**
	 * Campaign IDs for which each channel's button is shown, compared with equals against
	 * PrintHand.getCampaignID(). The empty string matches builds with an empty campaign ID. An ID
	 * may sit in several lists, so "tcl" shows the Google Play, carrier and PayPal buttons
	 * together.
	 */
	final private String [] googlePlay = {"", "altarix", "blackberry", "lenovo", "toshiba_eu", "toshiba_row", "toshiba_us", 
			"prestigio", "viewsonic", "intel", "mobiroo","tcl"};
	final private String [] carrierBilling = {"fortumo", "prestigio", "tcl", "barnesnoble"};
	final private String [] payPal = {"", "altarix", "blackberry", "lenovo", "panasonic_germany", "snappcloud", "toshiba_eu", "toshiba_row", "toshiba_us", 
			"prestigio", "viewsonic", "intel", "mobiroo", "cpwm", "denovix", "gibdd", "pressureprofile", "enginasion", "tcl"};
	final private String [] cloudlink = {"cloudlink"};
	final private String [] amazon = {"amazon"};
	final private String [] barnesnoble ={"barnesnoble"};
	private AmazonPurchaseListener amazonPurchaseListener;
	/**
	 * Marks PayPal as initialized at construction, so the restore PayPal button is enabled
	 * whenever its campaign matches, without waiting for init().
	 */
	@SuppressLint("NewApi")
	public DialogFragmentPaymentRestore(ActivityBase mActivity,
			FragmentManager fragmentManager) {
		super(mActivity);
		this.fragmentManager = fragmentManager;
		payPalInitialized = true;
		DeviceId = PrintHand.getDeviceID();
	}

	/**
	 * Reuses the parent's view and only replaces the title. getDialog() is non-null only while the
	 * fragment is shown as a dialog.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
        getDialog().setTitle(getResources().getString(R.string.upgrade_premium));
		return result;
	}

	/**
	 * Sets initsStarted before the thread starts. Listener registration and initGooglePlay() run
	 * off the UI thread, and the processing status shown here stays up until show() stops it.
	 */
	public void init() {
		initsStarted = 1;
		mActivity.alertStatusDialog(PrintHand.getContext().getResources().getString(R.string.label_processing));
		
		Thread initLibrary = new Thread() {
			public void run() {
				init = true;
				// Registering the listener here lets the later getPurchaseUpdates call in
				// radioButtonSelected deliver its results to this listener.
				if(PrintHand.getCampaignID().equals("amazon")){
					amazonPurchaseListener = new AmazonPurchaseListener(mActivity);
					PurchasingService.registerListener(mActivity, amazonPurchaseListener);
				}
				initGooglePlay();			
			}
		};
		initLibrary.start();

	}

	/**
	 * Each loop stops at its first match, so each button is set up at most once. Google Play,
	 * cloud link and PayPal follow their initialized flags, and the other matched buttons are
	 * always enabled. Buttons whose lists do not contain the campaign keep the visibility the
	 * layout gives them.
	 */
	protected void initRadioButtons() {
		String vendor = PrintHand.getCampaignID();

		// Google Play
		for (int i = 0; i < googlePlay.length; i++) {
			if (googlePlay[i].equals(vendor)) {
				RadioButton radioButtonUpgradeGP = (RadioButton) root.findViewById(R.id.restore_google_play);
				radioButtonUpgradeGP.setVisibility(View.VISIBLE);
				radioButtonUpgradeGP.setEnabled(googlePlayInitialized);
				break;
			}
		}
		// Carrier Billing
		for (int i = 0; i < carrierBilling.length; i++) {
			if (carrierBilling[i].equals(vendor)) {
				RadioButton radioButtonUpgradeFortumo = (RadioButton) root.findViewById(R.id.restore_carrier);
				radioButtonUpgradeFortumo.setVisibility(View.VISIBLE);
				radioButtonUpgradeFortumo.setEnabled(true);
				break;
			}
		}
		// CloudLink
		for (int i = 0; i < cloudlink.length; i++) {
			if (cloudlink[i].equals(vendor)) {
				RadioButton radioButtonUpgradeCloudlink = (RadioButton) root.findViewById(R.id.restore_cloudlink);
				radioButtonUpgradeCloudlink.setVisibility(View.VISIBLE);
				radioButtonUpgradeCloudlink.setEnabled(cloudLinkInitialized);
				break;
			}
		}
        // Barnes & Noble
        for(int i = 0; i < barnesnoble.length; i++){
            if(barnesnoble[i].equals(vendor)){
                RadioButton radioButtonUpgradeBN = (RadioButton) root.findViewById(R.id.restore_barnesnoble);
                radioButtonUpgradeBN.setVisibility(View.VISIBLE);
                radioButtonUpgradeBN.setEnabled(true);
                break;
            }
        }        
        // Amazon
        for(int i = 0; i < amazon.length; i++){
            if(amazon[i].equals(vendor)){
                RadioButton radioButtonUpgradeAmazon = (RadioButton) root.findViewById(R.id.restore_amazon);
                radioButtonUpgradeAmazon.setVisibility(View.VISIBLE);
                radioButtonUpgradeAmazon.setEnabled(true);
                break;
            }
        }
		// PayPal
		for (int i = 0; i < payPal.length; i++) {
			if (payPal[i].equals(vendor)) {
				RadioButton radioButtonUpgradePayPal = (RadioButton) root.findViewById(R.id.restore_paypal);
				radioButtonUpgradePayPal.setVisibility(View.VISIBLE);
				radioButtonUpgradePayPal.setEnabled(payPalInitialized);
				// Under the shared paymentsCheck lock, an empty campaign ID without
				// payPalGPworkaround keeps the PayPal button but relabels it as activation-code
				// restore.
				synchronized (paymentsCheck) {
				if("".equals(vendor)){
					if (!payPalGPworkaround) {
						radioButtonUpgradePayPal.setText(R.string.button_restore_activation_code);
					}	
				}
				}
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
	 * The id argument is not consulted; the first checked button in this chain decides the action.
	 * The barnes & noble and carrier buttons open the same activity, with "upgrade" false to mark
	 * a restore.
	 */
	protected void radioButtonSelected(int id) {
		if (((RadioButton) root.findViewById(R.id.restore_google_play)).isChecked()) {
			mActivity.runBilling();
		} else if (((RadioButton) root.findViewById(R.id.restore_paypal)).isChecked()) {
			dialogPaypalTransaction();	
		} else if (((RadioButton) root.findViewById(R.id.restore_barnesnoble)).isChecked() || ((RadioButton) root.findViewById(R.id.restore_carrier)).isChecked()) {
			Activity activity = getActivity();
			Intent intent = new Intent(activity, ActivityBNPaymentActivity.class);
			intent.putExtra("upgrade", false);
			activity.startActivity(intent);
		} else if (((RadioButton) root.findViewById(R.id.restore_amazon)).isChecked()) {
			ActivityBase activity = (ActivityBase) getActivity();
			activity.alertStatusDialog(getResources().getString(R.string.label_processing));
			// Passing true asks the Amazon SDK for the full purchase history rather than only the
			// changes since the last request. The results arrive through the listener registered
			// in init().
			PurchasingService.getPurchaseUpdates(true);
		} else if(((RadioButton) root.findViewById(R.id.restore_cloudlink)).isChecked()){
			restoreGooglePlay();
		}					
	}
	/**
	 * Builds a non-cancelable dialog that asks for a transaction ID. OK starts a background
	 * request, and Cancel just closes the dialog.
	 */
	private void dialogPaypalTransaction(){
		final View view_dialog_authorization = LayoutInflater.from(mActivity).inflate(R.layout.dialog_transaction, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.label_restore_paypal_transaction)
		.setView(view_dialog_authorization)
		.setCancelable(false)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mActivity.alertStatusDialog(PrintHand.getContext().getResources().getString(R.string.label_processing));
				// Uppercasing makes "ab12cd" and "AB12CD" send the same id.
				final String id = ((EditText) view_dialog_authorization.findViewById(R.id.password_edit)).getText().toString().toUpperCase();
				Thread getTransactionDetailsThread = new Thread() {
					public void run() {
						String address = "https://vendor.example/php/GetLicense.php?";
						HttpTransportBase httpTransport = HttpTransportBase.getTransport(getActivity());
						// Requests that take longer than 15 seconds fail into the catch block
						// below, which sends message 10.
						httpTransport.setTimeout(15000);

			        	httpTransport.addParam("id", id);
			        	httpTransport.addParam("devId", PrintHand.getDeviceID());
			        	httpTransport.addParam("company", PrintHand.getCampaignID());
						try {
							httpTransport.post(address);
							httpTransport.getResponse();
							
							if (httpTransport.isHttpOk()) {
								String result = httpTransport.getResponseData();
								int res = -1;
					        	// Takes the first signed integer anywhere in the body. For
					        	// example, "status 0" gives 0 (success), "-3 bad id" gives -3
					        	// (failure) and "OK" gives -1 (failure).
					        	Pattern p = Pattern.compile("-?\\d+");
								Matcher m = p.matcher(result);
								if (m.find()) {
								    res = Integer.parseInt(m.group());
								} else {
									res = -1;
								}
								// On failure, shows an error on the UI thread whose button reopens
								// this dialog so the ID can be entered again. The return skips the
								// success message.
								if (res != PAYPAL_RESTORE_SUCCESS) {
									mActivity.runOnUiThread(new Runnable() {
										public void run() {
											mActivity.stopStatusDialog();
											mActivity.showErrorDialog(R.string.error_invalid_transaction, new android.content.DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialogPaypalTransaction();
												}
											});
										}
									});
									return;
								}
								// Message 12 reports a successful restore. Message 10 is sent both
								// for a non-OK HTTP status and for any exception during the
								// request.
								handler.sendEmptyMessage(12);
							} else {
								handler.sendEmptyMessage(10);
							}

						} catch (Exception e) {
							handler.sendEmptyMessage(10);
						} finally {
							// The finally block closes the connection on every path, including the
							// early return after an invalid transaction.
							if (httpTransport != null) {
								httpTransport.disconnect();
							}
						}
					}
				};
				getTransactionDetailsThread.start();
			}			      
		}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	/**
	 * Stops the processing status left by init() and then adds this fragment under TAG.
	 */
	protected void show(){
		mActivity.stopStatusDialog();
        show(fragmentManager, TAG);
	}

}
