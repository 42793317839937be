/*
 * Upgrade dialog that offers Google Play billing, a web payment, or an Amazon in-app purchase,
 * depending on campaign and store. startUpgrade shows a progress message, sets pendingTasks to one
 * and finishes setup on a background thread: it registers an Amazon listener when needed, messages
 * the base handler, starts the activation thread and enables restore. onPendingTasksDone then
 * hides the progress and shows the dialog. updateOptions decides which radio buttons are visible
 * and enabled and checks the first usable one. applySelection sends the user down the checked
 * path; the web path sends a PaymentRequest with one callback that opens the redirect URL and
 * another that shows the error.
 */
package com.torrofen.printhand.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentManager;

import com.amazon.device.iap.PurchasingService;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.AmazonPurchaseListener;
import com.torrofen.printhand.billing.payment.CardPaymentTracker;
import com.torrofen.printhand.billing.payment.PaymentRequest;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;

import java.util.Locale;

import app.crash.CrashReporter;

public class PaymentUpgradeDialog extends PaymentDialog {

    /**
     * Created and registered only in startUpgrade, and only for Amazon campaigns; it stays null
     * otherwise.
     */
    private AmazonPurchaseListener purchaseListener;

    /**
     * Campaign ids for which the Google Play option may be shown. Matching uses equals on the
     * array entry, so a null campaign id matches no entry.
     */
    private String[] googlePlayVendors = {"", "happy2print", "hammermill"};

    /**
     * Campaign ids for which the web payment option is shown; updateOptions stops at the first
     * match.
     */
    private String[] paypalVendors = {"", "cpwm", "denovix", "china", "happy2print", "hammermill", "amazon", "max123", "inkript",
            "pressureprofile"};

	/**
	 * Kept from construction so onPendingTasksDone can show this dialog later, outside the
	 * caller's frame.
	 */
	private FragmentManager fragmentManager;

	public PaymentUpgradeDialog(ActivityBase activity, FragmentManager fragmentManager) {
		super(activity);
		this.fragmentManager = fragmentManager;
	}

    /**
     * Records the web payment in the default preferences; startWebPayment calls it before the
     * request is sent.
     */
    private void saveBillingPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
        PaymentRequest.markWebPayment(prefs);
    }

	/**
	 * The position argument is ignored. The choice comes from whichever radio button is checked,
	 * and if none is checked nothing happens.
	 */
	@Override
	protected void applySelection(int position) {
		if (((RadioButton) paymentView.findViewById(R.id.upgrade_google_play)).isChecked()) {
			activity.showBillingFlow();
		} else if (((RadioButton) paymentView.findViewById(R.id.upgrade_paypal)).isChecked()) {
            startWebPayment();
		} else if (((RadioButton) paymentView.findViewById(R.id.upgrade_amazon)).isChecked()) {
            ((ActivityBase) getActivity()).showProgressMessage(getResources().getString(R.string.label_processing));
            // The Amazon result arrives through the listener registered in startUpgrade, and
            // that listener hides the progress message. This call only starts the purchase.
            PurchasingService.purchase("printhand.premium");
		}
	}

	/**
	 * Google Play is shown only when Play services are available, the campaign is listed and the
	 * build is not Amazon. The Amazon option follows isAmazonStoreEnabled. The web option is shown
	 * for listed campaigns and its enabled state follows restoreEnabled.
	 */
	@Override
	protected void updateOptions() {
		String campaignId = CampaignUtils.getCampaignId();
		
		boolean isGooglePlayAvailable = AppUtils.isGooglePlayServicesAvailable(activity);
		boolean hasGooglePlayVisible = false;
		
		if (isGooglePlayAvailable) {
			for (int i=0; i<googlePlayVendors.length; i++) {
				if (googlePlayVendors[i].equals(campaignId) && !CampaignUtils.isAmazon()) {
					RadioButton googlePlay = (RadioButton) paymentView.findViewById(R.id.upgrade_google_play);
					googlePlay.setVisibility(View.VISIBLE);
					googlePlay.setEnabled(googlePlayEnabled);
					hasGooglePlayVisible = true;
					break;
				}
			}
		}
		
		if (CampaignUtils.isAmazon()) {
			RadioButton amazon = (RadioButton) paymentView.findViewById(R.id.upgrade_amazon);
            amazon.setVisibility(View.VISIBLE);
            amazon.setEnabled(isAmazonStoreEnabled());
		}
		
		for (int i=0; i<paypalVendors.length; i++) {
			if (paypalVendors[i].equals(campaignId)) {
				final RadioButton paypal = (RadioButton) paymentView.findViewById(R.id.upgrade_paypal);
				paypal.setVisibility(View.VISIBLE);
				paypal.setEnabled(restoreEnabled);
				
				// Reads activated while holding the activationThread monitor. It hides the web
				// option for a blank campaign that is not yet activated when Google Play is
				// already offered.
				synchronized (activationThread) {
					if ("".equals(campaignId) && ! activated && hasGooglePlayVisible) {
						paypal.setVisibility(View.GONE);
						paypal.setEnabled(false);
						paypal.invalidate();
					}
				}
				
				// Country comes from the SIM first, then the network, then the default locale. For
				// example, SIM "" falls through to network "us", and equalsIgnoreCase then matches
				// "US". An exception is reported and the locale is used instead.
				if ("".equals(campaignId)) {
					String countryIso = null;
					if (getContext() != null) {
						try {
							TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
							if (telephony != null) {
								countryIso = telephony.getSimCountryIso();
								if (countryIso == null || countryIso.length() != 2) {
									countryIso = telephony.getNetworkCountryIso();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							CrashReporter.reportException(e);
						}
					}
					if (countryIso == null || countryIso.length() != 2) {
						countryIso = Locale.getDefault().getCountry();
					}
					countryIso = countryIso.trim();
					
					// In the US the web option starts disabled. Each call replaces the Google Play
					// click listener with a fresh counter starting at zero, and the fifth click
					// enables the web option.
					if ("US".equalsIgnoreCase(countryIso)) {
						paypal.setEnabled(false);
						
						// Five taps on the Google Play option unlock the web payment
						paymentView.findViewById(R.id.upgrade_google_play).setOnClickListener(
								new View.OnClickListener() {
									int clicks = 0;
									
									@Override
									public void onClick(View v) {
										clicks++;
										if (clicks >= 5) {
											paypal.setEnabled(true);
										}
									}
								});
					}
				}
				
				break;
			}
		}
		
		// Select first available payment method
		for (int i=0; i<radioGroup.getChildCount(); i++) {
			View child = radioGroup.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && child.isEnabled()) {
				radioGroup.check(child.getId());
				break;
			}
		}
	}

	/**
	 * Progress must be dismissed before showing, because startUpgrade left it on screen.
	 */
	@Override
	protected void onPendingTasksDone() {
		activity.dismissProgress();
		this.show(fragmentManager, "DialogFragmentPaymentUpgrade");
	}

	/**
	 * The progress message and pendingTasks are set on the calling thread before the worker
	 * starts. Everything else runs on the new thread.
	 */
	public void startUpgrade() {
        activity.showProgressMessage(
		        PrintHand.getContext().getResources().getString(R.string.label_processing));
		pendingTasks = 1;

		new Thread() {

			@Override
			public void run() {
				billingStarted = true;

                // The listener is registered before the user-data and purchase-update requests, so
                // their results reach it. A later Amazon purchase in applySelection relies on this
                // same listener.
                if (CampaignUtils.isAmazon()) {
                    purchaseListener = new AmazonPurchaseListener(activity);
                    PurchasingService.registerListener(activity, purchaseListener);
                    PurchasingService.getUserData();
                    PurchasingService.getPurchaseUpdates(false);
                }

				// Message 2 goes to the base class handler before the activation thread is
				// started.
				messageHandler.sendEmptyMessage(2);
				
				activationThread.start();

				// Set last, after the activation thread has started. updateOptions uses it as the
				// enabled state of the web option.
				restoreEnabled = true;
			}
			
		}.start();
	}

    /**
     * Order matters: show processing, open the card tracker, mark the preference, then send. The
     * first callback opens the chooser and the second reports the request's error.
     */
    protected void startWebPayment() {
        PaymentRequest request = new PaymentRequest.RequestBuilder().build();
        String title = getResources().getString(R.string.webpayment_chooser_title);
        activity.showProcessing();
        CardPaymentTracker.openCardPayment();
        saveBillingPrefs();
	    request.send(makeChooserRunnable(request, title), makePageRunnable(request));
    }

    /**
     * The request calls this from its own thread, so it hops to the UI thread. There it dismisses
     * progress and opens the redirect URL through a chooser titled with the given text.
     */
    private Runnable makeChooserRunnable(final PaymentRequest request, final String title) {
        return new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgress();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(request.getRedirectUrl()));

                        final Intent chooser = Intent.createChooser(intent, title);
                        activity.startActivity(chooser);
                    }
                });
            }
        };
    }

    private Runnable makePageRunnable(PaymentRequest request) {
        return new PaymentPageRunnable(PaymentUpgradeDialog.this, request);
    }

}
