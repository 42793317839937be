/*
 * Shows the cloud printers for a signed-in account and lets the user pick one to set up. Discovery
 * runs through PrintHand.printersManager.startDiscoverCloud with a static DiscoverCloudCallback.
 * That callback turns each event into a message to this fragment's handler, which updates
 * printerList and the adapter, dismisses the status dialog or shows errors. Credentials are either
 * an account name chosen through Google Play services or, when those are unavailable, an OAuth
 * refresh token kept in default shared preferences. Because the callback is static, its last
 * printer list outlives the fragment and seeds the next one's list.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.AlertDialogBuilder;
import com.torrofen.printhand.ui.dialog.WebDialogOAuth;
import com.torrofen.printhand.ui.widget.PrinterAdapter;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.OAuth2;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printservice.IDiscoverCloudCallback;
import com.torrofen.printservice.IDriverHandle;
import com.torrofen.printservice.IFindDriversCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;

import java.util.LinkedHashMap;
import java.util.List;

public class FragmentPrinterDetailsCloud extends FragmentPrinterDetails {
		
	/**
	 * Shared by every instance and created once by initDiscoverCloudCallback; later refreshes only
	 * repoint its handler, so the last printers found survive a recreated fragment.
	 */
	public static DiscoverCloudCallback discoverCallback;
	public static final String GOOGLE_CLOUD_ACCOUNT = "GoogleCloudAccount";
	public static final String CLOUDPRINT_SCOPE = "https://www.googleapis.com/auth/cloudprint";
	
	/**
	 * Message codes sent from DiscoverCloudCallback and worker threads to handler; each value must
	 * stay distinct from the others.
	 */
	private static final int MESSAGE_PRINTERS_FOUND = 0;
	private static final int MESSAGE_START = 1;
	private static final int MESSAGE_FINISH = 2;
	private static final int MESSAGE_ERROR = 3;
	private static final int MESSAGE_AUTHORIZATION = 4;
	private static final int MESSAGE_OAUTH = 5;
	private static final int MESSAGE_SETUP_PRINTER = 6;
	
	private String accountName;
	private String refreshToken;
	private Button button_refresh;
	private Button button_accounts;
	private SharedPreferences prefs;
	private View root;
	/**
	 * Flips on each MESSAGE_AUTHORIZATION, so alternate requests either launch the authorization
	 * screen or report a failure; onResume re-runs discovery while it is true.
	 */
	private boolean authShowed = false;
	/**
	 * Chooses the sign-in mode: true discovers by accountName from the account picker, false by
	 * the refresh token from the web OAuth dialog.
	 */
	private boolean isGooglePlayAvailable;
	
	/**
	 * Discovery callbacks and worker threads reach views and printerList only through these
	 * messages, which run on the thread that created the fragment.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
	    	switch (msg.what) {
	        	case MESSAGE_PRINTERS_FOUND:
	        		try {
	        			// The message carries the full list, so old entries are dropped rather
	        			// than merged.
	        			printerListClear();
	        			printerList.addAll((List<IPrinter>) msg.obj);
	        			adapter.notifyDataSetChanged();
	            		if (isWizard) {
	            			// Delayed so the list has its new rows before
	            			// setListViewHeightBasedOnChildren sizes it from them.
	            			postDelayed(new Runnable() {
								@Override
								public void run() {
									UIUtils.setListViewHeightBasedOnChildren((ListView) root.findViewById(android.R.id.list));
								}
							}, 100);
	            		}
	        		} catch (Exception e) {
	        			UEH.reportThrowable(e);
	        		}
					break;
				case MESSAGE_START:
	        		try {
	        			printerListClear();
	        			adapter.notifyDataSetChanged();
	            		if (isWizard) {
	            			postDelayed(new Runnable() {
								@Override
								public void run() {
									UIUtils.setListViewHeightBasedOnChildren((ListView) root.findViewById(android.R.id.list));
								}
							}, 100);
	            		}
	        		} catch (Exception e) {
	        			UEH.reportThrowable(e);
	        		}
					break;
				case MESSAGE_FINISH:
	        		try {
	        			mActivity.stopStatusDialog();
	        			// An empty result after a successful finish prompts the no-printers
	        			// dialog, which itself stays silent in the wizard or when hidden.
	        			if (printerList.size() == 0) {
	        				showNoPrintersDialog();
	        			}
	        		} catch (Exception e) {
	        			UEH.reportThrowable(e);
	        		}
					break;
				case MESSAGE_ERROR:
	        		try {
	        			mActivity.showErrorDialog((Result) msg.obj);
	        		} catch (Exception e) {
	        			UEH.reportThrowable(e);
	        		}
					break;
				case MESSAGE_AUTHORIZATION:
	        		try {
	        			// Example: on the first request authShowed is false, so the intent starts
	        			// and the flag becomes true, and onResume then re-runs discovery; if that
	        			// run asks again, the flag is true, so an authorization-failed error is
	        			// shown and the flag returns to false.
	        			if (!authShowed) {
	        				startActivity((Intent) msg.obj);
	        				mActivity.stopStatusDialog();
	        			} else {
	        				Result result = Result.DISCOVER_ERROR;
	        				result.setType(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
	        				mActivity.showErrorDialog(result);
	        			}
	        			authShowed = !authShowed;
	        		} catch (Exception e) {
	        			UEH.reportThrowable(e);
	        		}
					break;
				case MESSAGE_OAUTH:
					// Sent after the worker thread in setLogin has stored the new token in the
					// field read here.
					refresh(true, refreshToken);
					break;
				case MESSAGE_SETUP_PRINTER:
	        		try {
	    				// Sent once findDrivers has chosen the default transport and driver in
	    				// onListItemClick; setupPrinterCallback reports the outcome through
	    				// setupPrinterHandler.
	    				mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
						// setting up the printer
						PrintHand.printersManager.setup(ActivityPrinter.printer, 
								ActivityPrinter.defaultDriverHandle, ActivityPrinter.defaultTransportType, 
								false, setupPrinterCallback);
	        		} catch (Exception e) {
	        			UEH.reportThrowable(e);
	        		}
	    			break;
	        }
    	};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// A null container means there is no view to show, so no layout is inflated;
    	// onActivityCreated then skips its view setup.
    	if (container == null) {
    		return null;
    	} 
    	if (prefs == null) {
    		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    	}

		root = inflater.inflate(R.layout.fragment_printer_details_cloud, container, false);
		
		listView = (ListView) root.findViewById(android.R.id.list);
		listView.setOnItemClickListener(mOnClickListener);
		listView.setOnItemLongClickListener(mOnLongClickListener);
		
		isWizard = isWizard();
    	
    	// The wizard uses the refresh button in the bottom panel and hides the top panel; either
    	// branch must bind button_refresh, since onActivityCreated uses it.
    	if (isWizard) {
    		button_refresh = (Button) root.findViewById(R.id.button_refresh_bottom);
    		root.findViewById(R.id.text_account_panel).setVisibility(View.VISIBLE);
    		((TextView)root.findViewById(R.id.text_account)).setText(accountName);
        	root.findViewById(R.id.top_panel).setVisibility(View.GONE);
        	root.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
    	} else {
    		button_refresh = (Button) root.findViewById(R.id.button_refresh);
    	}
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityBase) getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		accountName = prefs.getString(GOOGLE_CLOUD_ACCOUNT, null);
		refreshToken = prefs.getString("cloudprint_refresh_token", null);
		
		// The stored result is compared again in onResume; a change there re-runs this method to
		// switch the sign-in mode.
		isGooglePlayAvailable = UIUtils.isGooglePlayServicesAvailable(mActivity, "cloud", true);
		// No view means onCreateView got a null container, so the buttons are unbound and the
		// setup below is skipped.
		if (getView() == null) {
			return;
		}
		
		button_refresh.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// With Google Play services the account name alone drives discovery; otherwise
    			// refresh runs only once a refresh token is stored.
    			if (isGooglePlayAvailable) {
    	    		refresh(true, null);
    			} else {
    				if (isAuthorised()) {
    					refresh(true, refreshToken);
    				}
    			}
    		}
    	});
		
		button_accounts = (Button)root.findViewById(R.id.button_accounts);
		if (isGooglePlayAvailable) {
			button_refresh.setEnabled(true);
			button_accounts.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	        		showAccountsDialog();
	    		};
	    	});
		} else {
			// Without Google Play services the accounts button becomes a sign-in or log-out
			// toggle, depending on whether a refresh token is stored.
			if (isAuthorised()) {
				setLogout();
			} else {
				setLogin();
			}
		}
		
		setupPrinterCallback = new BaseSetupPrinterCallback(setupPrinterHandler);


		// Also runs when onResume calls this method with null after the Google Play state changed,
		// rebuilding the list and adapter.
		if (savedInstanceState == null) {
            printerList = Lists.newArrayList();
            if (discoverCallback != null ) {
            	// Seeds the list with the last discovery's printers so the screen is filled before
            	// the new discovery answers.
            	printerList.addAll(discoverCallback.getPrinterList());
            }
            adapter = new PrinterAdapter(mActivity, printerList);
            
            // Outside the wizard forceRefresh is false, so an existing callback's results are
            // reused without a new discovery.
            refresh(isWizard, refreshToken);
            
            listView.setAdapter(adapter);
    	}
	}
	
	/**
	 * Signed-out state: refresh stays disabled until the web OAuth dialog returns an authorization
	 * code.
	 */
	private void setLogin() {
		button_refresh.setEnabled(false);
		button_accounts.setText(R.string.label_sign_in);
		
		button_accounts.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			WebDialogOAuth dialog = new WebDialogOAuth(mActivity, CLOUDPRINT_SCOPE, new WebDialogOAuth.OnCompleteListener() {
    				public void onComplete(final String code) {
    					setLogout();
    					// The code-for-token exchange runs off the main thread, and its result
    					// reaches the UI only through MESSAGE_OAUTH.
    					new Thread(new Runnable() {
							@Override
							public void run() {
								refreshToken = OAuth2.getGoogleRefreshToken(code);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("cloudprint_refresh_token", refreshToken);
								editor.commit();
								handler.sendEmptyMessage(MESSAGE_OAUTH);
							}
						}).start();
    				}
				}, WebDialogOAuth.Service.GOOGLE);
    			dialog.show();
    		};
    	});
	}
	
	/**
	 * Signed-in state; logging out returns to setLogin, empties both printer lists and deletes the
	 * stored token.
	 */
	private void setLogout() {
		button_refresh.setEnabled(true);
		button_accounts.setText(R.string.button_logout);
		button_accounts.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
        		setLogin();
    			printerListClear();
    			// Clears the shared static list too, so a new fragment does not show the
    			// signed-out account's printers, when a discovery session exists.
    			if (discoverCallback != null) discoverCallback.listPrinters.clear();
    			adapter.notifyDataSetChanged();
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("cloudprint_refresh_token");
				editor.commit();
				
    		};
    	});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// If Google Play availability changed since onActivityCreated, the cached printers are
		// dropped and the screen is rebuilt in the other sign-in mode.
		if (isGooglePlayAvailable != UIUtils.isGooglePlayServicesAvailable(mActivity, "cloud", false)) {
			if (discoverCallback != null) discoverCallback.listPrinters.clear();
			onActivityCreated(null);
		} else {
			// Coming back from the authorization screen re-runs discovery by account name.
			if (authShowed) {
				refresh(true, null);
			}
		}
	}
	
	/**
	 * Falls back to the stored token, so a token saved after the field was first read is still
	 * found.
	 */
	private boolean isAuthorised() {
		if (refreshToken == null) {
			refreshToken = prefs.getString("cloudprint_refresh_token", null);
		}
		return refreshToken != null;
	}
	
	private void showAccountsDialog() {
		showAccountsDialog(new FragmentDetails.OnAccountChosenListener() {
			@Override
			public void onAccountChosen(String account) {
				// Picking the same account again does nothing; a new account is saved and
				// discovery is forced.
				if (!account.equals(accountName)) {
					accountName = account;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(GOOGLE_CLOUD_ACCOUNT, accountName);
					editor.commit();
					refresh(true, null);
				}
			}
		});
	}
	
	/**
	 * The refreshToken parameter shadows the field, and callers pass null to discover by account
	 * name. A first call creates the callback and always starts discovery; later calls start it
	 * only when forceRefresh is true, after pointing the callback at this fragment's handler.
	 * Example: with no account and no token it only opens the account picker, and only when Google
	 * Play services exist.
	 */
	private void refresh(boolean forceRefresh, String refreshToken) {
		
		if (isAdded()) {
			if (accountName == null && refreshToken == null) {
				if (isGooglePlayAvailable) {
					showAccountsDialog();
				}
			} else {
				if (discoverCallback == null) {
					initDiscoverCloudCallback(handler);
					mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
					PrintHand.printersManager.startDiscoverCloud(accountName, refreshToken, discoverCallback);
				} else {
					// refresh if requested
					if (forceRefresh) {
						discoverCallback.setHandler(handler);
						mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
						PrintHand.printersManager.startDiscoverCloud(accountName, refreshToken, discoverCallback);
					}
				}
				
				// The accounts button shows the chosen account name in place of its label.
				if(isGooglePlayAvailable && accountName != null)
					button_accounts.setText(accountName);

			}
		}

	}

    /**
     * Creates the shared callback only once; a later call with another handler leaves the existing
     * one unchanged, which is why refresh uses setHandler.
     */
    public static void initDiscoverCloudCallback(Handler handler){
        if(discoverCallback == null) {
            discoverCallback = new DiscoverCloudCallback(handler);
        }
    }
	
	private void showNoPrintersDialog() {
		// No dialog is shown in the wizard or while the fragment is not visible.
		if (isWizard()) {
			return;
		}
    	if (!isVisible()) {
    		return;
    	}
        new AlertDialogBuilder(
        		mActivity, 
        		getResources().getString(R.string.label_no_printers_found) + "\n\n" + 
        		getResources().getString(R.string.dialog_no_cloud_printers_text),
				R.string.button_ok,
		        new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}, 0).show();
    }
	
	/**
	 * Receives discovery events and turns each into a handler message; it keeps the last printer
	 * list so a new fragment can show it at once.
	 */
	public static class DiscoverCloudCallback implements IDiscoverCloudCallback  {
		
		private Handler handler;
		private List<IPrinter> listPrinters = Lists.newArrayList();
		
		public DiscoverCloudCallback(Handler handler) {
			this.handler = handler;
		}
		
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
		
		public List<IPrinter> getPrinterList() {
			return listPrinters;
		}
		
		@Override
		public void start() {
			handler.sendEmptyMessage(MESSAGE_START);
		}

		@Override
		public void printerFound(List<IPrinter> listPrinters) {
			// Keeps the list it was given, and the same object goes into the message for the
			// handler to copy into printerList.
			this.listPrinters = listPrinters;
			Message msg = new Message();
			msg.what = MESSAGE_PRINTERS_FOUND;
			msg.obj = listPrinters;
			handler.sendMessage(msg);
		}

		@Override
		public void finish(Result result) {
			// Only Result.OK counts as success; any other result is sent to the error dialog.
			if (result == Result.OK) {
				handler.sendEmptyMessage(MESSAGE_FINISH);
			} else {
				Message msg = new Message();
				msg.what = MESSAGE_ERROR;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void showAuthorization(Intent intent) {
			Message msg = new Message();
			msg.what = MESSAGE_AUTHORIZATION;
			msg.obj = intent;
			handler.sendMessage(msg);
		}

		@Override
		public String getAccessToken(String refreshToken) {
			return OAuth2.getGoogleAccessToken(refreshToken);
		}
		
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
				
		// The chosen printer is kept in ActivityPrinter's static fields, which the
		// MESSAGE_SETUP_PRINTER case reads later.
		IPrinter printer = (IPrinter) printerList.get(position);
		ActivityPrinter.printer = printerList.get(position);
		
		PrintHand.printersManager.findDrivers(printer, new IFindDriversCallback() {				
			public void start() { }			
	    	public void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> driverHandles) {
    			// The printer's first transport type and that type's first driver become the
    			// defaults; setup then runs from the handler.
    			ActivityPrinter.defaultTransportType = ActivityPrinter.printer.getTransportTypeList().get(0);
    			// Get the first available driver on the list
				ActivityPrinter.defaultDriverHandle = driverHandles.get(ActivityPrinter.defaultTransportType).get(0);
				handler.sendEmptyMessage(MESSAGE_SETUP_PRINTER);
			}
		});
					
		adapter.notifyDataSetChanged();
	}
	
}
