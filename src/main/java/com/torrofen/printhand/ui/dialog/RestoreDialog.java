/*
 * Restore variant of the payment dialog. startRestore does startup in the background with one
 * pending step, and the dialog shows itself only when messageHandler reports that step done.
 * updateOptions then reveals the Google Play, Amazon and PayPal restore routes based on the
 * campaign id and device state. applySelection sends the chosen route to the activity's billing
 * flow, a transaction-id prompt checked by LicensingClient, or an Amazon purchase-updates query.
 */
package com.torrofen.printhand.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.amazon.device.iap.PurchasingService;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.AmazonPurchaseListener;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printhand.util.AppUtils;
import app.common.LicensingClient;

public class RestoreDialog extends PaymentDialog {

	@SuppressLint("NewApi")
	public RestoreDialog(ActivityBase activity, FragmentManager fragmentManager) {
		super(activity);
		this.fragmentManager = fragmentManager;
		// Enables the PayPal option unless a code 1 message clears it later.
		restoreEnabled = true;
	}
	
	private FragmentManager fragmentManager;
	private AmazonPurchaseListener billingObserver;
		
	/**
	 * Campaign ids that may show the Google Play and PayPal restore options; a match needs an
	 * exact, case-sensitive equals.
	 */
	private String googlePlayRegionCodes[] = {"", "happy2print", "hammermill"};
	private String paypalRegionCodes[] = {"", "cpwm", "denovix", "china", "australian_post", "happy2print", "hammermill", "amazon", "max123", "inkript","pressureprofile"};

	/**
	 * Prompts for a transaction id and checks it on a background thread. Status 100 posts 12 and
	 * saves the device id; any other status posts 10 with that status, and no answer posts 10
	 * alone.
	 */
	private void showRestoreDialog(int title, int message) {

		
		LayoutInflater li = LayoutInflater.from(activity);
        final View view = li.inflate(R.layout.dialog_transaction, null);
        ((TextView)view.findViewById(R.id.password_label)).setText(message);
		
		new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {						
						activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
						// Upper-casing makes entry case-insensitive; for example, ab12 is sent as
						// AB12.
						final String transationId = ((EditText)view.findViewById(R.id.password_edit)).getText().toString().toUpperCase();
						(new Thread() {
							public void run() {
								Pair<Integer, String> p = new LicensingClient(PrintHand.getContext()).requestLicense(transationId);
								if (p != null) {
									int x = p.first;
									String device = p.second;
		    						if (x == 100) {
		    							messageHandler.sendEmptyMessage(12);
		    							PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().putString("device_id", device).apply();
		    						} else {
		    							Message msg = messageHandler.obtainMessage(10, x);
		    							messageHandler.sendMessage(msg);
		    						}
		    					} else {
		    						messageHandler.sendEmptyMessage(10);
		    					}
							}
						}).start();						
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {	    						
						dialog.cancel();
					}
				}).show();
	}
	
	private void showPaypalRestore() {
		showRestoreDialog(R.string.label_restore_paypal_transaction, R.string.label_restore_paypal_transaction_id);
	}

	@Override
	protected void applySelection(int checkedId) {
		RadioButton radioButton_gp = (RadioButton) paymentView.findViewById(R.id.restore_google_play);
		RadioButton radioButton_paypal = (RadioButton) paymentView.findViewById(R.id.restore_paypal);
		RadioButton radioButton_amazon = (RadioButton) paymentView.findViewById(R.id.restore_amazon);
		if (radioButton_gp.isChecked()) {
			activity.showBillingFlow();
		} else if (radioButton_paypal.isChecked()) {
			showPaypalRestore();
		} else if (radioButton_amazon.isChecked()) {
			((ActivityBase) getActivity()).showProgressMessage(getResources().getString(R.string.label_processing));
			// Results arrive through the AmazonPurchaseListener registered in startRestore, not
			// through this dialog.
			PurchasingService.getPurchaseUpdates(true);
		}
	}

	@Override
	protected void updateOptions() {
		final String regionCode = CampaignUtils.getCampaignId();
		boolean googlePlay = false;

		if (AppUtils.isGooglePlayServicesAvailable(activity)) {
			for (int i = 0; i < googlePlayRegionCodes.length; i++) {
				// Google Play shows only when Play services are present, the campaign is listed
				// and the build is not an Amazon one; whether it is enabled comes from
				// googlePlayEnabled, set by message 2.
				if ((googlePlayRegionCodes[i].equals(regionCode)) && (!CampaignUtils.isAmazon())) {					
					RadioButton radioButton = (RadioButton) paymentView.findViewById(R.id.restore_google_play);
					radioButton.setVisibility(View.VISIBLE);
					radioButton.setEnabled(googlePlayEnabled);
					googlePlay = true;
					break;					
				}
			}
		}

		if (CampaignUtils.isAmazon()) {
			RadioButton radioButton = (RadioButton) paymentView.findViewById(R.id.restore_amazon);
			radioButton.setVisibility(View.VISIBLE);
			radioButton.setEnabled(isAmazonStoreEnabled());
		}

		for (int i = 0; i < paypalRegionCodes.length; i++) {
			if (paypalRegionCodes[i].equals(regionCode)) {
				RadioButton radioButton = (RadioButton) paymentView.findViewById(R.id.restore_paypal);
				radioButton.setVisibility(View.VISIBLE);
				radioButton.setEnabled(restoreEnabled);	
				synchronized (activationThread) {
					// With an empty campaign id, Google Play shown and no confirmed activation,
					// the PayPal option is relabelled for an activation code. If the check is
					// still running, taking its lock makes this wait for its answer.
					if (("".equals(regionCode)) && (!activated) && (googlePlay)) {
						radioButton.setText(R.string.button_restore_activation_code);
					}
				}
				break;
			}
		}
		

		// Preselect the first visible and enabled option
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			View view = radioGroup.getChildAt(i);
			if ((view.getVisibility() == View.VISIBLE) && (view.isEnabled())) {
				radioGroup.check(view.getId());
				break;
			}
		}
	}

	@Override
	protected void onPendingTasksDone() {
		activity.dismissProgress();
		show(fragmentManager, "DialogFragmentPaymentRestore");
	}

	
	 /**
	  * Counts exactly one startup step. This thread sets billingStarted before posting message 2,
	  * so that message decrements the count. The activation check then starts, and it may still be
	  * running when the dialog's updateOptions reads activated.
	  */
	 public void startRestore() {
	    		pendingTasks = 1;
	    		new Thread() {
					public void run() {
						billingStarted = true;
						if (CampaignUtils.isAmazon()) {
							// Amazon builds register the purchase listener before any restore
							// query can be made.
							billingObserver = new AmazonPurchaseListener(activity);
							PurchasingService.registerListener(activity, billingObserver);
						}
						messageHandler.sendEmptyMessage(2);
						activationThread.start();
					}
				}.start();
	    	}

	 @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Sets the title on the framework-created dialog once the base view exists.
			View v = super.onCreateView(inflater, container, savedInstanceState);
			getDialog().setTitle(getResources().getString(R.string.upgrade_premium));
			return v;
		}
}
