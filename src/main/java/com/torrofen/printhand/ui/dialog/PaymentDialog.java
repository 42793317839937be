/*
 * Presents the premium-upgrade choice dialog and routes purchase, restore and promo-code outcomes
 * through one Handler that acts on integer message codes. Background work (the activation check,
 * the promo verification thread and the external license callback) does not touch the UI. It posts
 * codes to messageHandler, which updates the premium flag, shared preferences, analytics and
 * billingManager. pendingTasks counts outstanding startup steps, and when it reaches zero
 * onPendingTasksDone runs, which a subclass overrides to show itself. purchasePending decides
 * whether a final outcome hands control back to billingManager through complete() or simply clears
 * the flag.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.AppEnvironment.LicenseCheckThread;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.CampaignUtils;
import app.crash.CrashReporter;
import app.common.LicensingClient;
import app.common.XmlParser;
import app.common.net.ServiceHost;
import app.common.net.HttpRequest;
import app.analytics.events.Analytics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PaymentDialog extends DialogFragment {
	
	/**
	 * Host used for progress, error and toast UI; it may be null, in which case onResume falls
	 * back to getActivity().
	 */
	protected ActivityBase activity;
	protected RadioGroup radioGroup;
	protected View paymentView;
	/**
	 * Decides whether the PayPal restore option is enabled; handler code 1 clears it.
	 */
	protected boolean restoreEnabled = false;
	/**
	 * Answer from activationThread's server check; the thread writes it while holding the
	 * activationThread lock, and updateOptions reads it under the same lock.
	 */
	protected boolean activated = false;
	/**
	 * Set by handler codes 2 and 3 and read by updateOptions to enable the Google Play option.
	 */
	protected boolean googlePlayEnabled = false;
	/**
	 * Handler codes 2 and 3 count a startup step only while this is true.
	 */
	protected boolean billingStarted = false;
	/**
	 * True while a purchase started by codes 4 or 5 awaits its outcome, so the outcome case calls
	 * billingManager.complete().
	 */
	protected boolean purchasePending = false;
	/**
	 * Startup steps still outstanding; each finished step decrements it, and reaching 0 calls
	 * onPendingTasksDone.
	 */
	protected int pendingTasks = 0;
	
	public PaymentDialog(ActivityBase activity) {
		this.activity = activity;
	}	
	
	@Override
	public void onResume() {  
		super.onResume();
		if (activity == null) {
			try {
				// The cast fails if the host is not an ActivityBase; the exception is reported and
				// activity stays null.
				activity = (ActivityBase) getActivity();
			} catch (Exception ee) {
				CrashReporter.reportException(ee);
				ee.printStackTrace();
					
			}
		}
	};	
	
	/**
	 * Hook for subclasses, called from the handler when pendingTasks drops to 0; empty here.
	 */
	protected void onPendingTasksDone() {
	}
	
	/**
	 * Asks the payments service whether this build's campaign is activated and stores the answer
	 * in activated. Every failure path leaves activated false: a non-success response, a parse
	 * error, an error element, or a missing or non-numeric code attribute (which throws into the
	 * catch).
	 */
	Thread activationThread = new Thread() {
		public void run() {
			synchronized (activationThread) {				
				try {
					HttpRequest request = new HttpRequest(getActivity());
					// A 15000 ms timeout bounds how long updateOptions can be held waiting on this
					// lock.
					request.setTimeout(15000);
					request.addParam("company", CampaignUtils.getCampaignId());
					request.post(ServiceHost.resolve("https://payments.example/php/payments_api.php"));
					request.fetchResponse();
					if (!request.isSuccess()) {
						activated = false;
					} else {
						String body = request.getResponseBody();
						// Stripping newlines and tabs removes most whitespace-only text nodes
						// before the document is parsed.
						body = body.replace("\n", "");
						body = body.replace("\t", "");
						InputStream body_is = new ByteArrayInputStream(body.getBytes("UTF-8"));
						Document xml = 	XmlParser.parse(body_is);
						NodeList xml_childs = xml.getChildNodes();
						// Only the first error or result child of a top-level response element
						// decides the outcome; the thread returns as soon as it meets one.
						for (int i = 0; i < xml_childs.getLength(); i++) {
							if (xml_childs.item(i).getNodeName().equals("response")) {
								NodeList xml_subchilds = xml_childs.item(i).getChildNodes();
								for (int j = 0; j < xml_subchilds.getLength(); j++) {
									if (xml_subchilds.item(j).getNodeName().equals("error")) {
										activated = false;
										return;
									} else if (xml_subchilds.item(j).getNodeName().equals("result")) {							
										// A code of 0 means not activated, and any other integer,
										// such as 1 or -3, sets activated to true.
										Integer code = Integer.valueOf(xml_subchilds.item(j).getAttributes().getNamedItem("code").getNodeValue().trim());
										if (code == 0) {
											activated = false;
											return;
										}
										activated = true;
										return;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					activated = false;
				}
			}
		};
	};
	
	/**
	 * Dispatches the codes posted by this file's background work. The cases fall into groups:
	 * startup progress (1 to 3), purchase start (4, 5), success (6, 9, 12 to 14), other outcomes
	 * (7, 8, 10) and premium removal (11).
	 */
	protected Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			synchronized (this) {				
				switch (msg.what) {      
					// Code 1: restore is unavailable, so the PayPal option will be disabled, and
					// one startup step is done.
					case 1:					
						restoreEnabled = false;
						pendingTasks--;							
						if (pendingTasks == 0) {
							onPendingTasksDone();
						}
						break;		
					case 2:
						// Availability depends only on the package name or the partner and
						// reseller build checks, not on anything carried by the message.
						googlePlayEnabled = (PrintHand.getContext().getPackageName().equals("com.torrofen.printhand") || CampaignUtils.isGooglePlayPartnerBuild() || CampaignUtils.isGooglePlayResellerBuild()) ? true : false;
						if (billingStarted) {
							pendingTasks--;							
							if (pendingTasks == 0) {
								onPendingTasksDone();								
							}
							if (AppEnvironment.billingManager != null) {
								AppEnvironment.billingManager.complete();
							}														
						}
						break;
					case 3:
						googlePlayEnabled = false;
						// Without a billingManager this message itself finishes the startup step;
						// with one, only complete() is called and pendingTasks is left unchanged.
						if (billingStarted) {
							if (AppEnvironment.billingManager != null) {
								AppEnvironment.billingManager.complete();
							} else {
								pendingTasks--;								
								if (pendingTasks == 0) {
									onPendingTasksDone();								
								}
							}
						}
						break;
					// Codes 4 and 5 start a purchase unless premium is already set, marking
					// purchasePending so the outcome calls complete(); code 5 also closes the
					// progress message first.
					case 4:
						if (!PrintHand.isPremium()) {
							purchasePending = true;
							if (AppEnvironment.billingManager != null) {
								AppEnvironment.billingManager.startPurchase();
							}
						} else {
			        		if (AppEnvironment.billingManager != null) {
			        			AppEnvironment.billingManager.complete();
			        		}
						}
						break;
					case 5:
						activity.dismissProgress();						
						if (!PrintHand.isPremium()) {
							purchasePending = true;
							if (AppEnvironment.billingManager != null) {
								AppEnvironment.billingManager.startPurchase();
							}
						} else {
			        		if (AppEnvironment.billingManager != null) {
			        			AppEnvironment.billingManager.complete();
			        		}
			        	}
						break;					
					// Every success code grants premium the same way and differs only in the
					// analytics action and billing label chosen below; for example, 12 logs
					// Restore with PayPal.
					case 6:
					case 9:
					case 12:
					case 13:
					case 14:			
						activity.dismissProgress();						
						
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
						// Stores characters 4 to 18 of the package name under this key; code 11
						// removes the same key.
						editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
						editor.apply();
						PrintHand.setPremium(true);
						
						String message = activity.getString(R.string.toast_purchase_ok, activity.getString(R.string.app_name));
						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
						activity.getConfigHelper().refresh();
						
						Hashtable<String, String> value = new Hashtable<>();
						String action;
						String billing;
						switch (msg.what) {
							case 6:
								action = "Purchase";
								billing = "Google Play";
								break;
							case 9:
								action = "Restore";
								billing = "Google Play";
								break;
							case 12:
								action = "Restore";
								billing = "PayPal";
								break;
							case 13:
								action = "Restore";
								billing = "Promo";
								break;
							case 14:
								action = "Purchase";
								billing = "Promo";
								break;
							// The default branch cannot be reached, because the outer case admits
							// only these five codes; it exists to satisfy definite assignment of
							// action and billing.
							default:
								action = "Purchase";
								billing = "Google Play";
						}
						value.put("Billing", billing);
						value.put("Company", CampaignUtils.getCampaignId());
						Analytics.logEvent(action, value);

						// A pending purchase is handed back to billingManager, otherwise the flag
						// is just cleared; each outcome case below ends the same way.
						if ((purchasePending) && (AppEnvironment.billingManager != null)) {
							AppEnvironment.billingManager.complete();
						} else {
			        		purchasePending = false;
			        	}

						break;						

	        		// Code 7: the upgrade failed, so an error is shown before the purchase is
	        		// closed.
	        		case 7:
	        			activity.dismissProgress();						
	        			activity.showErrorResource(R.string.error_upgrade_failed);	
	        			if ((purchasePending) && (AppEnvironment.billingManager != null)) {
	        				AppEnvironment.billingManager.complete();
	        			} else {
			        		purchasePending = false;
			        	}						
						break;
					// Code 8 closes progress and the pending purchase without any message or
					// premium change.
					case 8:
						activity.dismissProgress();						
						if ((purchasePending) && (AppEnvironment.billingManager != null)) {
							AppEnvironment.billingManager.complete();
						} else {
			        		purchasePending = false;
			        	}						
						break;
					// msg.obj holds the server status when one was received, as in
					// obtainMessage(10, x), and a formatted error is shown. A null obj means there
					// was no response, and the plain failure text is shown.
					case 10:		
						activity.dismissProgress();						
			    		if (msg.obj == null) {
			    			activity.showErrorResource(R.string.error_restore_failed);
			    		} else {
			    			activity.showFormattedResourceError(R.string.error_restore_failed_code, R.string.error_paypal_transaction, R.string.email);
			    		}
			    		if ((purchasePending) && (AppEnvironment.billingManager != null)) {
			    			AppEnvironment.billingManager.complete();
			    		} else {
			        		purchasePending = false;
			        	}					
						break;					
					// Code 11 reverses a grant: it removes the stored key and clears premium, and
					// refresh failures are reported rather than thrown.
					case 11:
						SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
						editor2.remove("dynamixsofware");
						editor2.apply();
						PrintHand.setPremium(false);
						try {							
							activity.getConfigHelper().refresh();
						} catch (Exception ee) {
							CrashReporter.reportException(ee);
							ee.printStackTrace();
						}
						
					try {
			    		if ((purchasePending) && (AppEnvironment.billingManager != null)) {
			    			AppEnvironment.billingManager.complete();
			    		} else {
			        		purchasePending = false;
			        		return;
			        	}
					} catch (Exception ee) {
						CrashReporter.reportException(ee);
						ee.printStackTrace();
					}
				}
			}
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity_ = getActivity();
		// Progress is shown and dismissed around the synchronous build of the options.
		activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
		
		paymentView = activity_.getLayoutInflater().inflate(R.layout.dialog_fragment_payment, null);
		
		((TextView) paymentView.findViewById(R.id.label_message)).setVisibility(View.GONE);
		
		radioGroup = (RadioGroup) paymentView.findViewById(R.id.radio_group);
		// Subclass hook that sets which radio buttons are visible and enabled; it runs before the
		// AlertDialog exists, so it works only on paymentView and radioGroup.
		updateOptions();
		
		activity.dismissProgress();
		return 
				(new AlertDialog.Builder(activity_)                    
				.setTitle(getResources().getString(R.string.upgrade_premium))	
				.setView(paymentView)
				.setPositiveButton(getResources().getString(R.string.button_continue), new DialogInterface.OnClickListener() {	    					
					public void onClick(DialogInterface dialog, int whichButton) {
						// The base applySelection ignores this id and reads the buttons directly.
						applySelection(radioGroup.getCheckedRadioButtonId());   		    						
						dialog.cancel();
					}
				})
				.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {	    					
					public void onClick(DialogInterface dialog, int whichButton) {	    						
						dialog.cancel();
					}
				})
				.create());
	}
	
	protected void updateOptions() {
		paymentView.findViewById(R.id.new_upgrade).setVisibility(View.VISIBLE);
		paymentView.findViewById(R.id.restore_upgrade).setVisibility(View.VISIBLE);
		paymentView.findViewById(R.id.upgrade_restore_promo).setVisibility(View.VISIBLE);	
	}
	
	protected void applySelection(int checkedId) {
		// Progress stays up for the chosen flow; showPromoDialog dismisses it immediately.
		activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
		RadioButton radioButton_new = (RadioButton) paymentView.findViewById(R.id.new_upgrade);
		RadioButton radioButton_restore = (RadioButton) paymentView.findViewById(R.id.restore_upgrade);
		RadioButton radioButton_promo = (RadioButton) paymentView.findViewById(R.id.upgrade_restore_promo);
		
		// Buttons are tested in order, so the first checked one wins.
		if (radioButton_new.isChecked()) {
			new PaymentUpgradeDialog(activity, getParentFragmentManager()).startUpgrade();				
		} else if (radioButton_restore.isChecked()) {				
			new RestoreDialog(activity, getParentFragmentManager()).startRestore();				
		} else if (radioButton_promo.isChecked()) {
			showPromoDialog();
		}
	}
	
	/**
	 * Reports whether the named store package is installed and enabled; a missing package throws,
	 * and the method returns false.
	 */
	boolean isAmazonStoreEnabled() {
		boolean enabled = false;
		try {
			ApplicationInfo i = activity.getPackageManager().getApplicationInfo("com.amazon.venezia", 0);
			enabled = i.enabled;
		} catch (Exception e) {
			// ignore
		}
		return enabled;
	}
	
	/**
	 * Verifies a promo key either through the external license service or through the local verTh
	 * thread, never both; both routes report back only through messageHandler.
	 */
	private void verifyLicenseKey(final String licenseKey) {
		activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
		Thread verTh = new Thread() {
     			public void run() {
     				Pair<Integer, String> p = new LicensingClient(PrintHand.getContext()).requestPromo(licenseKey);
				     	if (p != null) {
				     		int x = p.first;
				     		String device = p.second;
				     		// Status 100 means accepted: code 13 grants premium and the returned
				     		// device id is saved. Any other status, for example 404, goes to code
				     		// 10 with the status in msg.obj.
				     		if (x == 100) {
				     			messageHandler.sendEmptyMessage(13);
				     			PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().putString("device_id", device).apply();
				     		} else {
				     			Message msg = messageHandler.obtainMessage(10, x);
				     			messageHandler.sendMessage(msg);
				     		}
				     	} else {
				     		messageHandler.sendEmptyMessage(10);
				     	}
     			}
     		};
     		if (CampaignUtils.usesExternalLicenseService()) {
			new LicenseCheckThread(licenseKey, new ISetLicenseCallback.Stub() {
			@Override
			public void start() throws RemoteException {
		  	
		      }

			@Override
			public void finish(Result code) throws RemoteException {
		    	// Only the first Result constant (ordinal 0) counts as success and posts 12; every
		    	// other constant posts 10 with no obj, so the plain failure text is shown.
		    	int resultCode = code.ordinal();
		    		if (resultCode == 0) {
		    			messageHandler.sendEmptyMessage(12);		    		
		    		} else {
		    			messageHandler.sendEmptyMessage(10);
		    		}
		      }

			@Override
			public void serverCheck() throws RemoteException {
		  	
		      }
			}, null).start();
	}      	else {
	      		verTh.start();
	    	}
	}
	
	/**
	 * Asks for a promo code in a dialog that cannot be cancelled by back press. An empty entry
	 * shows an error whose retry reopens this dialog, and any other text goes to verifyLicenseKey.
	 */
	private void showPromoDialog() {
		activity.dismissProgress();
		
		LayoutInflater li = LayoutInflater.from(activity);
        final View view = li.inflate(R.layout.dialog_transaction, null);
        ((TextView)view.findViewById(R.id.password_label)).setText(R.string.label_upgrade_restore_promo_reqired);
		
		new AlertDialog.Builder(activity)            
				
				.setTitle(R.string.label_upgrade_restore_promo)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						
						final String transationId = ((EditText)view.findViewById(R.id.password_edit)).getText().toString();
						if (transationId.equals("")) {
							activity.showErrorWithRetry(R.string.error_code_field_empty, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface arg0, int arg1) {
									showPromoDialog();
								}
							});							
						} else {						
							verifyLicenseKey(transationId);
						}
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {	    						
						dialog.cancel();
					}
				})	    			
				.create().show();
	}
}
