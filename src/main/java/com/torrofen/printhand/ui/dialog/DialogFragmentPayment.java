/*
 * Shows the premium-upgrade chooser and routes the user's pick to a purchase flow, a restore flow,
 * a promo-code check or, in dev builds, offline activation. Billing callbacks, background network
 * threads and local dialogs all report back by posting Message codes to the shared handler. The
 * handler grants or revokes premium in preferences and PrintHand, shows toasts or errors, logs an
 * analytics event, and closes Kernel.billing when needCloseGooglePlayBilling says a purchase was
 * opened from a restore result. initGooglePlay and initCloudlink bind the shared Kernel.billing to
 * this handler, and initsStarted counts pending replies so show() runs after the last one.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.UEH;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.Billing;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBNPaymentActivity;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.OLC;
import com.torrofen.printhandutils.XmlUtil;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DialogFragmentPayment extends DialogFragment {

	public static final String TAG = "DialogFragmentPayment";

	/**
	 * Takes the host up front so mActivity is usable as soon as onCreateDialog runs.
	 */
	public DialogFragmentPayment(ActivityBase activity) {
		mActivity = activity;
	}

	/**
	 * Used when the framework re-creates the fragment; before attachment getActivity() returns
	 * null, so mActivity stays null here and is filled in again by onResume.
	 */
	public DialogFragmentPayment() {
		try {
			mActivity = (ActivityBase)getActivity();
		} catch (Exception e) {
			UEH.reportThrowable(e);
			e.printStackTrace();
		}
	}

	protected ActivityBase mActivity;

	protected View root;

	protected RadioGroup radioGroup;

	/**
	 * Builds the chooser. For one campaign it hides the radio group, shows a fixed message and
	 * gives the positive button a null label, which leaves only Cancel on the dialog.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();

		// Relies on mActivity already being set, which the one-argument constructor guarantees
		// because this runs before onResume.
		mActivity.alertStatusDialog(PrintHand.getContext().getResources().getString(R.string.label_processing));
		
		root = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_payment, null);

		((TextView)root.findViewById(R.id.label_message)).setVisibility(View.GONE);

		radioGroup = (RadioGroup)root.findViewById(R.id.radio_group);

		initRadioButtons();

		boolean isKnox = PrintHand.getCampaignID().equals("knox");

		if (isKnox) {
			radioGroup.setVisibility(View.GONE);
			((TextView)root.findViewById(R.id.label_message)).setVisibility(View.VISIBLE);

			((TextView)root.findViewById(R.id.label_message)).setText(R.string.dialog_upgrade_knox);
		}

		mActivity.stopStatusDialog();

		return new AlertDialog.Builder(activity)
				       .setTitle(getResources().getString(R.string.upgrade_premium))
				       .setView(root)
				       .setPositiveButton(isKnox ? null : getResources().getString(R.string.button_continue), new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int id) {
				       	      // The checked id is passed on, but radioButtonSelected decides its
				       	      // branch by reading each button's checked state, not by this id.
				       	      radioButtonSelected(radioGroup.getCheckedRadioButtonId());
				       		  dialog.cancel();
					       }
				       })
				       .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int id) {
				       	      dialog.cancel();
					       }
				       })
				       .create();
	}

	@Override
	public void onResume() {

		super.onResume();

		// The if covers the whole try statement. The catch reports a host that is not an
		// ActivityBase through UEH, leaving mActivity null.
		if (mActivity == null)

			try {
				mActivity = (ActivityBase)getActivity();
			} catch (Exception e) {
				UEH.reportThrowable(e);
				e.printStackTrace();
			}

	}

	/**
	 * New, restore and promo options are always shown; offline activation only appears when
	 * PrintHand.is_dev is set.
	 */
	protected void initRadioButtons() {
		root.findViewById(R.id.new_upgrade).setVisibility(View.VISIBLE);
		root.findViewById(R.id.restore_upgrade).setVisibility(View.VISIBLE);

		root.findViewById(R.id.upgrade_restore_promo).setVisibility(View.VISIBLE);

		if (PrintHand.is_dev) {
			root.findViewById(R.id.upgrade_restore_offline).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Values for Message.what shared by billing, the network threads and handler. ALIPAY_OK is
	 * only compared against msg.arg1.
	 */
	public static final int PAYPAL_OK = 0;

	public static final int PAYPAL_ERROR = 1;

	public static final int GOOGLE_PLAY_OK = 2;

	public static final int GOOGLE_PLAY_ERROR = 3;

	public static final int GOOGLE_PLAY_RESTORE_OK = 4;

	public static final int GOOGLE_PLAY_RESTORE_ERROR = 5;

	public static final int PURCHASE_OK = 6;

	public static final int PURCHASE_FAILED = 7;

	public static final int PURCHASE_CANCEL = 8;

	public static final int RESTORE_OK = 9;

	public static final int RESTORE_FAILED = 10;

	public static final int PURCHASE_REFUNDED = 11;

	public static final int RESTORE_OK_PAYPAL = 12;

	public static final int RESTORE_OK_PROMO = 13;

	public static final int PURCHASE_OK_PROMO = 14;

	public static final int ALIPAY_OK = 20;

	protected boolean payPalInitialized = false;

	/**
	 * Set by paymentsCheck: true when the server's result code is nonzero, false on an error
	 * element, a bad HTTP status or any exception.
	 */
	protected boolean payPalGPworkaround = false;

	/**
	 * True only after GOOGLE_PLAY_OK in the main package. cloudLinkInitialized always mirrors it
	 * in the handler.
	 */
	protected boolean googlePlayInitialized = false;

	protected boolean cloudLinkInitialized = false;

	/**
	 * While true, GOOGLE_PLAY_OK and GOOGLE_PLAY_ERROR count down initsStarted and close billing.
	 * restoreGooglePlay clears it so those replies leave billing open.
	 */
	protected boolean init = false;

	/**
	 * Set when a restore result starts a purchase. The final purchase or restore outcome then
	 * closes Kernel.billing once and clears the flag.
	 */
	protected boolean needCloseGooglePlayBilling = false;

	// Asks the payments server whether the PayPal workaround applies to this device and campaign
	Thread paymentsCheck = new Thread() {

		@Override
		public void run() {

			// A Thread object can be started only once, so this instance runs at most one check
			// per dialog.
			synchronized (paymentsCheck) {

				String address = "https://vendor.example/php/payments_api.php";

				HttpTransportBase httpTransport = null;

				try
				{

					httpTransport = HttpTransportBase.getTransport(getActivity());
					httpTransport.setTimeout(15000);
					httpTransport.addParam("devId", PrintHand.getDeviceID());
					httpTransport.addParam("company", PrintHand.getCampaignID());

					httpTransport.post(address);
					httpTransport.getResponse();

					// Newlines and tabs are stripped first so no whitespace text nodes sit between
					// elements. Document.getChildNodes() yields the root, so "response" must be
					// the root element. The first error or result child decides, and if neither
					// appears the flag keeps its previous value.
					if (httpTransport.isHttpOk()) {
						String total = httpTransport.getResponseData();
						total = total.replace("\n", "");
						total = total.replace("\t", "");
						InputStream  stream = new ByteArrayInputStream(total.getBytes("UTF-8"));
						Document doc = XmlUtil.getDocument(stream);
						NodeList nodes = doc.getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							if (nodes.item(i).getNodeName().equals("response")) {
								NodeList elements = nodes.item(i).getChildNodes();
								for (int j = 0; j < elements.getLength(); j++) {
									if (elements.item(j).getNodeName().equals("error")) {
										payPalGPworkaround = false;
										return;
									} else if (elements.item(j).getNodeName().equals("result")) {
										// The code attribute is trimmed and parsed as an integer:
										// " 1 " gives 1 and the workaround is on, "0" turns it
										// off. A missing attribute or non-numeric text throws, and
										// the catch turns that into false.
										String pp = elements.item(j).getAttributes().getNamedItem("code").getNodeValue();
										pp = pp.trim();
										int result = Integer.valueOf(pp);
										if (result == 0) {
											payPalGPworkaround = false;
										} else {
											payPalGPworkaround = true;
										}
										return;
									}
								}
							}
						}
					} else {
						payPalGPworkaround = false;
						return;
					}

				} catch (Exception e) {
					payPalGPworkaround = false;
					return;
				}

			}
		}

	};

	/**
	 * Hook called when initsStarted drops back to zero; it does nothing here.
	 */
	protected void show() {
	}

	/**
	 * Only decremented in handler. PAYPAL_ERROR always decrements it; the Google Play replies
	 * decrement it only while init is set.
	 */
	protected int initsStarted = 0;

	/**
	 * Created without a Looper, so it binds to the thread that constructs the fragment. Messages
	 * posted from background threads are therefore handled on that thread.
	 */
	protected Handler handler = new Handler() {

		public synchronized void handleMessage(Message msg) {

			switch (msg.what) {

				case PAYPAL_ERROR:
					payPalInitialized = false;
					initsStarted--;
					if (initsStarted == 0) {
						show();
					}
					break;

				case GOOGLE_PLAY_OK:
					// Billing counts as available only when the running package is the main app
					// package; every other build records false.
					googlePlayInitialized = PrintHand.getContext().getPackageName().equals("com.torrofen.printhand");
					cloudLinkInitialized = googlePlayInitialized;
					if (init) {
						initsStarted--;
						if (initsStarted == 0) {
							show();
						}
						Kernel.billing.close();
					}
					break;

				case GOOGLE_PLAY_ERROR:
					googlePlayInitialized = false;
					cloudLinkInitialized = googlePlayInitialized;
					if (init) {
						// The null check covers the error posted by initGooglePlay when Billing
						// construction itself threw before Kernel.billing was assigned.
						if (Kernel.billing != null) {
							Kernel.billing.close();
						}
						initsStarted--;
						if (initsStarted == 0) {
							show();
						}
					}
					break;

				case GOOGLE_PLAY_RESTORE_OK:
					// After a restore, a user who is still not premium goes straight into a
					// purchase, and billing is closed later by the purchase outcome. An
					// already-premium user has billing closed now.
					if (!PrintHand.isPremium()) {
						needCloseGooglePlayBilling = true;
						Kernel.billing.purchase();
					} else {
						Kernel.billing.close();
					}
					break;

				case GOOGLE_PLAY_RESTORE_ERROR:
					mActivity.stopStatusDialog();
					if (!PrintHand.isPremium()) {
						needCloseGooglePlayBilling = true;
						Kernel.billing.purchase();
					} else {
						Kernel.billing.close();
					}
					break;

				// Every success code takes the same path: persist the premium key, set premium,
				// toast, refresh the UI, then log an event chosen from the code.
				case PURCHASE_OK:
				case RESTORE_OK:
				case RESTORE_OK_PAYPAL:
				case RESTORE_OK_PROMO:
				case PURCHASE_OK_PROMO:
					mActivity.stopStatusDialog();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
					SharedPreferences.Editor editor = prefs.edit();
					// Stores the package name's characters at indices 4 to 18; substring throws if
					// the name is shorter than 19 characters. PURCHASE_REFUNDED removes the same
					// key.
					editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
					editor.commit();

					PrintHand.setPremium(true);

					Toast.makeText(mActivity, R.string.toast_purchase_ok, Toast.LENGTH_LONG).show();

					mActivity.getActivityHelper().updatePremium();

					String eventName = "Purchase";
					String eventBilling = "Google Play";

					// Maps the code to an event name and billing label. For example,
					// RESTORE_OK_PROMO logs "Restore" with Billing "Promo", and PURCHASE_OK logs
					// "Purchase" with "Google Play".
					switch (msg.what) {

					case PURCHASE_OK:
						eventName = "Purchase";
						eventBilling = "Google Play";
						break;
					case RESTORE_OK:
						eventName = "Restore";
						eventBilling = "Google Play";
						break;
					case RESTORE_OK_PAYPAL:
						if (msg.arg1 == ALIPAY_OK) {
						}
						eventBilling = "PayPal";
						eventName = "Restore";
						break;
					case RESTORE_OK_PROMO:
						eventBilling = "Promo";
						eventName = "Restore";
						break;
					case PURCHASE_OK_PROMO:
						eventBilling = "Promo";
						eventName = "Purchase";
						break;
					}

					Hashtable<String, String> evnt_dat = new Hashtable<String , String>();
					evnt_dat.put("Billing", eventBilling);
					evnt_dat.put("Company", Company.getCompany());

					FlurryAgent.logEvent(eventName, evnt_dat);

					if (needCloseGooglePlayBilling) {
						Kernel.billing.close();
						needCloseGooglePlayBilling = false;
					}
					break;

				case PURCHASE_FAILED:
					mActivity.stopStatusDialog();
					mActivity.showErrorDialog(R.string.error_upgrade_failed);
					if (needCloseGooglePlayBilling) {
						Kernel.billing.close();
						needCloseGooglePlayBilling = false;
					}
					break;

				case PURCHASE_CANCEL:
					mActivity.stopStatusDialog();
					if (needCloseGooglePlayBilling) {
						Kernel.billing.close();
						needCloseGooglePlayBilling = false;
					}
					break;

				// A null obj gives the generic restore error. Otherwise obj must be a numeric
				// String: "4" selects the transaction message, "12" the devices message, and any
				// other value such as "7" the internal message with "7" formatted in. Non-numeric
				// text throws NumberFormatException here.
				case RESTORE_FAILED:
					mActivity.stopStatusDialog();
					if (msg.obj == null) {
						mActivity.showErrorDialog(R.string.error_restore_failed);
					} else {
						final int code = Integer.parseInt((String)msg.obj);
						if (code == 4) {
							mActivity.showErrorDialogWithFormat(R.string.error_restore_failed_code, R.string.error_paypal_transaction);
						} else if (code == 12) {
							mActivity.showErrorDialogWithFormat(R.string.error_restore_failed_code, R.string.error_paypal_devices);
						} else {
							mActivity.showErrorDialogWithFormatFormat(R.string.error_restore_failed_code, R.string.error_paypal_internal, Integer.toString(code));
						}
					}
					if (needCloseGooglePlayBilling) {
						Kernel.billing.close();
						needCloseGooglePlayBilling = false;
					}
					break;

				// Reverses a premium grant. The UI refresh and the billing close are guarded
				// separately, so a failure in one, reported via UEH, still lets the other run.
				case PURCHASE_REFUNDED:
					SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
					SharedPreferences.Editor editor2 = prefs2.edit();
					editor2.remove("dynamixsofware");
					editor2.commit();

					PrintHand.setPremium(false);
					try {
						mActivity.getActivityHelper().updatePremium();
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
					try {
						if (needCloseGooglePlayBilling) {
							Kernel.billing.close();
							needCloseGooglePlayBilling = false;
						}
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
					break;

			}
		}
	};

	/**
	 * Checks the buttons in a fixed order: new, restore, promo, offline. For one campaign,
	 * purchase and restore open a separate payment activity with extra "upgrade" true or false,
	 * stopping the status dialog first. Otherwise they hand off to helper objects built with the
	 * fragment manager.
	 */
	protected void radioButtonSelected(int id) {
		mActivity.alertStatusDialog(PrintHand.getContext().getResources().getString(R.string.label_processing));

		if (((RadioButton) root.findViewById(R.id.new_upgrade)).isChecked()) {
			if (PrintHand.getCampaignID().equals("barnesnoble")) {
				Intent intent = new Intent(mActivity,ActivityBNPaymentActivity.class);
				intent.putExtra("upgrade", true);
				mActivity.stopStatusDialog();
				mActivity.startActivity(intent);
			} else {
				DialogFragmentPaymentUpgrade dialogFragmentPaymentUpgrade = new DialogFragmentPaymentUpgrade(mActivity, getFragmentManager());
				dialogFragmentPaymentUpgrade.init();
			}
		} else if (((RadioButton) root.findViewById(R.id.restore_upgrade)).isChecked()) {
			if (PrintHand.getCampaignID().equals("barnesnoble")) {
				Intent intent = new Intent(mActivity,ActivityBNPaymentActivity.class);
				intent.putExtra("upgrade", false);
				mActivity.stopStatusDialog();
				mActivity.startActivity(intent);
			} else {
				DialogFragmentPaymentRestore dialogFragmentPaymentRestore = new DialogFragmentPaymentRestore(mActivity, getFragmentManager());
				dialogFragmentPaymentRestore.init();
			}
		} else if (((RadioButton) root.findViewById(R.id.upgrade_restore_promo)).isChecked()) {
			promoCodeDialog();
		} else if (((RadioButton) root.findViewById(R.id.upgrade_restore_offline)).isChecked()) {
			checkOffline();
		}

	}

	/**
	 * Reuses the transaction layout with its activation label and field made visible. OK accepts
	 * only an id of exactly 16 characters and a non-empty activation code. An id of 15 characters,
	 * or a 16-character id with an empty code, shows an error whose OK reopens this dialog.
	 */
	private void checkOffline() {

		final View viewDialog = LayoutInflater.from(mActivity).inflate(R.layout.dialog_transaction, null);

		TextView tv  = ((TextView)viewDialog.findViewById(R.id.activation_label));
		tv.setText(R.string.label_activation_key);
		tv.setVisibility(View.VISIBLE);
		viewDialog.findViewById(R.id.edit_activation).setVisibility(View.VISIBLE);

		// On the validation-error and Cancel paths this status dialog is stopped right away; on
		// the success path it stays up until a handler case stops it.
		mActivity.alertStatusDialog(PrintHand.getContext().getResources().getString(R.string.label_processing));

		new AlertDialog.Builder(mActivity)
				.setIcon(R.drawable.ic_launcher2)
				.setTitle(R.string.label_upgrade_restore_promo)
				.setView(viewDialog)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						final String id = ((EditText)viewDialog.findViewById(R.id.password_edit)).getText().toString();
						final String activation = ((EditText)viewDialog.findViewById(R.id.edit_activation)).getText().toString();

						if (id.isEmpty() || id.length()!= 16) {
							mActivity.showErrorDialog(R.string.error_transactionid_field_empty, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									checkOffline();
								}
							});
							mActivity.stopStatusDialog();

						} else if (activation.isEmpty()) {
							mActivity.showErrorDialog(R.string.error_activationcode_field_empty, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									checkOffline();
								}
							});
							mActivity.stopStatusDialog();
						} else {

							new Thread() {
								@Override
								public void run() {
									try {
										OLC olc = new OLC();
										// id.getBytes() uses the platform default charset. OLC
										// receives handler, so any result it posts is handled like
										// the other codes.
										olc.run(id.getBytes(), activation, handler);

									} catch (Throwable e) {
										// Throwables from OLC are only printed; nothing is posted
										// to handler for them.
										e.printStackTrace();
									}
								}}.start();
						}
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mActivity.stopStatusDialog();
				dialog.cancel();
			}
		}).create()
				.show();

	}

	/**
	 * An empty code shows an error and reopens the dialog. One fixed code shows a welcome dialog
	 * whose OK sets the company ID and posts PURCHASE_OK_PROMO locally, with no server call. Any
	 * other code goes to restoreWithPromo.
	 */
	private void promoCodeDialog(){
		mActivity.stopStatusDialog();

		final View viewDialog = LayoutInflater.from(mActivity).inflate(R.layout.dialog_transaction, null);
		((TextView)viewDialog.findViewById(R.id.password_label)).setText(R.string.label_upgrade_restore_promo_reqired);

		new AlertDialog.Builder(mActivity)
				.setIcon(R.drawable.ic_launcher2)
				.setTitle(R.string.label_upgrade_restore_promo)
				.setView(viewDialog)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						final String id = ((EditText)viewDialog.findViewById(R.id.password_edit)).getText().toString();
						if (id.equals("")) {
							mActivity.showErrorDialog(R.string.error_code_field_empty, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									promoCodeDialog();
								}
							});
						} else if (id.equals("IPaper")) {
							AlertDialogAd pd = new AlertDialogAd(mActivity);
							pd.hammermillWelcome();
							pd.setCancelable(false);
							pd.setButton(AlertDialogAd.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									PrintHand.setCompanyID("hammermill");
									handler.sendEmptyMessage(PURCHASE_OK_PROMO);
								}
							});
							pd.show();
						} else {
							restoreWithPromo(id);
						}
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).create()
				.show();
	}

	/**
	 * Makes two independent attempts. The first confirms the store app is installed
	 * (getApplicationInfo throws if not, except for one campaign, which skips that check), binds
	 * billing and starts paymentsCheck. The second does the same for another store package, but
	 * only binds billing if googlePlayInitialized is still false. GOOGLE_PLAY_ERROR is posted only
	 * when both attempts fail outside that campaign.
	 */
	protected void initGooglePlay() {
		boolean failGP = false;
		boolean failCloudlink = false;
		try {
			if (!PrintHand.getCampaignID().equals("blackberry")) {
				mActivity.getPackageManager().getApplicationInfo("com.android.vending", 0);
			}
			// Kernel.billing is shared. An existing instance is rebound to this activity and
			// handler rather than replaced.
			if (Kernel.billing == null) {
				Kernel.billing = new Billing(handler, mActivity);
			} else {
				Kernel.billing.init(mActivity, handler);
			}
			// A second call on the same dialog makes start() throw IllegalThreadStateException,
			// which the catch turns into failGP.
			paymentsCheck.start();
		} catch (Throwable e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
			failGP = true;
		}
		try {
			mActivity.getPackageManager().getApplicationInfo("com.app47.estore", 0);
			if (!googlePlayInitialized) {
				if (Kernel.billing == null) {
					Kernel.billing = new Billing(handler, mActivity);
				} else {
					Kernel.billing.init(mActivity, handler);
				}
			}
		} catch (Throwable e) {
			failCloudlink = true;
		}
		if (failGP && failCloudlink && !PrintHand.getCampaignID().equals("blackberry")) {
			handler.sendEmptyMessage(DialogFragmentPayment.GOOGLE_PLAY_ERROR);
		}
	}

	/**
	 * Same as the second half of initGooglePlay, except that a failure clears cloudLinkInitialized
	 * instead of posting an error.
	 */
	protected void initCloudlink() {
		try {
			mActivity.getPackageManager().getApplicationInfo("com.app47.estore", 0);
			if (!googlePlayInitialized) {
				if (Kernel.billing == null) {
					Kernel.billing = new Billing(handler, mActivity);
				} else {
					Kernel.billing.init(mActivity, handler);
				}
			}
		} catch (Throwable e) {
			cloudLinkInitialized = false;
		}

	}

	/**
	 * Picks the verification path by campaign. One campaign uses Kernel.TransactionDetailsThread
	 * with a license callback; all others post the code and the device ID to the code-check
	 * server.
	 */
	private void restoreWithPromo(final String id) {

		mActivity.alertStatusDialog(PrintHand.getContext().getResources().getString(R.string.label_processing));

		Thread getTransactionDetailsThread = new Thread() {

			public void run() {

				String DeviceId = PrintHand.getDeviceID();

				String address = "https://vendor.example/php/CheckCode.php";

				HttpTransportBase httpTransport = null;

				try
				{

					httpTransport = HttpTransportBase.getTransport(getActivity());
					httpTransport.setTimeout(15000);
					httpTransport.addParam("id", id);
					httpTransport.addParam("devId", DeviceId);

					httpTransport.post(address);
					httpTransport.getResponse();

					if (httpTransport.isHttpOk()) {
						String total = httpTransport.getResponseData();
						total = total.replace("\n", "");
						total = total.replace("\t", "");
						InputStream  stream = new ByteArrayInputStream(total.getBytes("UTF-8"));
						Document doc = XmlUtil.getDocument(stream);
						NodeList nodes = doc.getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							if (nodes.item(i).getNodeName().equals("response")) {
								NodeList elements = nodes.item(i).getChildNodes();
								for (int j = 0; j < elements.getLength(); j++) {
									if (elements.item(j).getNodeName().equals("error")) {
										handler.sendEmptyMessage(RESTORE_FAILED);

										return;
									} else if (elements.item(j).getNodeName().equals("result")) {
										// Unlike paymentsCheck, the code is not trimmed: only "0"
										// exactly succeeds, so " 0" falls to RESTORE_FAILED with a
										// null obj and shows the generic error.
										String result = elements.item(j).getAttributes().getNamedItem("code").getNodeValue();
										String RESTORE_SUCCESS = "0";
										if(result.equals(RESTORE_SUCCESS)){

											handler.sendEmptyMessage(RESTORE_OK_PROMO);
										}
										else {
											Message msg = new Message();
											msg.what = RESTORE_FAILED;
											msg.obj = null;
											handler.sendMessage(msg);
										}

										return;
									}
								}
							}
						}
					} else {
						handler.sendEmptyMessage(RESTORE_FAILED);
						return;
					}

				} catch (Exception e) {
					// Posts RESTORE_FAILED and also, on the UI thread, shows an
					// invalid-transaction error whose OK retries with the same code.
					handler.sendEmptyMessage(RESTORE_FAILED);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mActivity.stopStatusDialog();
							mActivity.showErrorDialog(R.string.error_invalid_transaction, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									restoreWithPromo(id);
								}
							});
						}
					});
				} finally {
					// Runs on every path, including the early returns inside the parse loop.
					if (httpTransport != null) httpTransport.disconnect();
				}
			}
		};

		if (PrintHand.getCampaignID().equals("denovix")) {
			Kernel.TransactionDetailsThread tt = new Kernel.TransactionDetailsThread(id, new ISetLicenseCallback.Stub() {

				@Override
				public void start() throws RemoteException {
				}

				@Override
				public void serverCheck() throws RemoteException {
				}

				@Override
				public void finish(Result arg0) throws RemoteException {
					// The first constant of Result counts as success and maps to
					// RESTORE_OK_PAYPAL; any other result becomes RESTORE_FAILED.
					if (arg0.ordinal() == 0) {
						handler.sendEmptyMessage(RESTORE_OK_PAYPAL);
					} else {
						handler.sendEmptyMessage(RESTORE_FAILED);
					}
				}
			}, null);
			tt.start();

		} else {
			getTransactionDetailsThread.start();
		}

	}

	/**
	 * Clears init so the billing replies neither count down initsStarted nor close billing. Needs
	 * Kernel.billing to exist already. For one campaign, when the runtime class name contains the
	 * upgrade dialog's name, it purchases directly. Otherwise it restores, and the restore result
	 * leads into a purchase if the user is still not premium.
	 */
	protected void restoreGooglePlay() {
		init = false;
		Kernel.billing.init(mActivity, handler);
		if (PrintHand.getCampaignID().equals("blackberry") && getClass().getName().contains("DialogFragmentPaymentUpgrade")) {
			Kernel.billing.purchase();
		} else {
			Kernel.billing.restoreTransaction();
		}
		mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
	}

}
