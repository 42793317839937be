/*
 * Shows the printers found by cloud discovery. It lets the user pick an account or sign in,
 * refresh the list and set up a chosen printer. Discovery runs through the print service with a
 * static PrinterFoundHandler, which outlives any one fragment, caches the last printer list and
 * forwards each event as a numbered message to the current fragment's uiHandler. That handler
 * updates the list adapter, the progress display and the error display. onCreateView must run
 * before onActivityCreated, which uses the root view and refresh button it sets. The list and
 * adapter are built only once READ_CONTACTS is held.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.crash.CrashReporter;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleAuth;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.util.PermissionUtils;
import com.torrofen.printservice.CloudListener;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterOptionsListener;

import java.util.LinkedHashMap;
import java.util.List;

public class CloudPrintersFragment extends PrinterDetailsFragment {

	private Button refreshButton;
	private Button accountsButton;

	/**
	 * Account name chosen in the picker and persisted under GoogleCloudAccount; while it is null,
	 * discovery can start only with a refresh token.
	 */
	private String googleAccount;
	/**
	 * Static, so it survives fragment recreation and keeps the last discovered list;
	 * initSharedCallback creates it at most once, and each fragment rebinds it to its own
	 * uiHandler.
	 */
	public static PrinterFoundHandler sharedCallback;
	/**
	 * Flips on each authorization message. The first one opens the sign-in screen and sets it, and
	 * onResume then retries discovery. A second one while it is set reports an authorization
	 * failure and clears it.
	 */
	private boolean authErrorPending = false;
	/**
	 * Refresh token from the sign-in flow, stored under cloudprint_refresh_token; discovery can
	 * use it when no account is picked.
	 */
	private String refreshToken;
	/**
	 * Result of the Play services check in onActivityCreated; onResume compares it with a fresh
	 * check to detect a change.
	 */
	private boolean cloudEnabled;
	/**
	 * Saved state from onActivityCreated; a non-null value makes showEditDescriptionDialog skip
	 * building the list.
	 */
	private Bundle savedState;
	private View rootView3;
	private SharedPreferences prefs;

	/**
	 * Creates the shared listener bound to the given handler only if none exists yet; later calls
	 * leave the existing listener and its handler as they are.
	 */
	public static void initSharedCallback(Handler handler) {
		if (CloudPrintersFragment.sharedCallback == null) {
			CloudPrintersFragment.sharedCallback = new PrinterFoundHandler(handler);
		}
	}

	/**
	 * Turns print-service callbacks into Handler messages: 0 carries a found list, 1 marks the
	 * start, 2 is success, 3 carries an error stage and 4 an authorization intent.
	 */
	public static class PrinterFoundHandler implements CloudListener {
		private List<Printer> printers = ListUtils.newArrayList();;

		private Handler handler;

		public PrinterFoundHandler(Handler callBack) {
			handler = callBack;
		}

		@Override
		public void printerFound(List<Printer> printers) {
			// Keeps the very list it is given as the cache, and the same object goes out in the
			// message.
			this.printers = printers;
			Message message = new Message();
			message.what = 0;
			message.obj = printers;
			handler.sendMessage(message);
		}

		@Override
		public void showAuthorization(Intent i) {
			Message message = new Message();
			message.what = 4;
			message.obj = i;
			handler.sendMessage(message);
		}

		@Override
		public void start() {
			handler.sendEmptyMessage(1);
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		public List<Printer> getPrinters() {
			return printers;
		}

		@Override
		public void onComplete(OperationStage errorCode) {
			if (errorCode == OperationStage.OK) {
				handler.sendEmptyMessage(2);
			} else {
				Message message = new Message();
				message.what = 3;
				message.obj = errorCode;
				handler.sendMessage(message);
			}
		}

		/**
		 * Token refresh is delegated to GoogleAuth, using the context from PrintHand rather than
		 * from a fragment.
		 */
		@Override
		public String getAccessToken(String encodedString) {
			return GoogleAuth.refreshAccessToken(encodedString, PrintHand.getContext());
		}
	};

	/*
	 * HANDLER
	 */

    private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes 0 to 4 come from PrinterFoundHandler, 5 is posted after sign-in and 6 after
			// printer options load. Each case catches and reports exceptions instead of letting
			// them escape handleMessage.
			switch (msg.what) {
				case 0: {
					try {
						// The list is refilled by loadPrinters before the found printers are
						// appended, and only then is the adapter notified.
						loadPrinters();
						printers.addAll((List<Printer>) msg.obj);
						adapter.notifyDataSetChanged();
						if (wizardMode) {
							// In wizard mode the list height is set to fit its rows after a 100 ms
							// delay, which lets the adapter change be laid out first.
							postDelayed(new Runnable() {
								public void run() {
									DeviceUtils.setListViewHeightToContent((ListView) rootView3.findViewById(android.R.id.list));
								}
							}, 100);
						}
					} catch (Exception e) {
						CrashReporter.reportException(e);
					}
					break;
				}
				// Discovery started: the list is reset by loadPrinters with no cloud results added
				// yet.
				case 1: {
					try {
						loadPrinters();
						adapter.notifyDataSetChanged();
						if (wizardMode) {
							postDelayed(new Runnable() {
								public void run() {
									DeviceUtils.setListViewHeightToContent((ListView) rootView3.findViewById(android.R.id.list));
								}
							}, 100);
						}
					} catch (Exception e) {
						CrashReporter.reportException(e);
					}
					break;
				}
				case 2: {
					try {
						activity.dismissProgress();
						// An empty list after a successful run, for example an account with zero
						// cloud printers, brings up the no-printers dialog.
						if (printers.size() == 0) {
							showNoPrintersDialog();
						}
					} catch (Exception e) {
						CrashReporter.reportException(e);
					}
					break;
				}
				case 3: {
					try {
						activity.handlePrintError((OperationStage) msg.obj);
					} catch (Exception e) {
						CrashReporter.reportException(e);
					}
					break;
				}
				case 4: {
					try {
						// Trace: on the first intent the flag is false, so the sign-in screen
						// opens and the flag becomes true. If the retry from onResume asks for
						// authorization again, the flag is true, so DISCOVER_ERROR with the
						// authorization-failed result is reported and the flag goes back to false.
						if (!authErrorPending) {
							startActivity((Intent) msg.obj);
							activity.dismissProgress();
						} else {
							// The shared DISCOVER_ERROR constant is given the authorization result
							// before it is handed on.
							final OperationStage errorStage = OperationStage.DISCOVER_ERROR;
							errorStage.setResult(PrintResult.ERROR_CLOUD_AUTHORIZATION_FAILED);
							activity.handlePrintError(errorStage);
						}
						authErrorPending = !authErrorPending;
						break;
					} catch (Exception e) {
						CrashReporter.reportException(e);
					}
					break;
				}
				case 5: {
					// Posted after a successful sign-in; forces discovery with the refresh token
					// that was just stored in the field.
					requestCloudPrinters(true, refreshToken);
					break;
				}
				case 6:
					try {
                        activity.showProgressMessage(getResources().getString(R.string.label_processing));
						// Uses the printer, device and driver that onPrinterClick stored in
						// ActivityPrinter; driverCallback reports back through messageHandler.
						PrintHand.printService.setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDevice, ActivityPrinter.selectedDriver, false, driverCallback);
					} catch (Exception e) {
						CrashReporter.reportException(e);
					}
                    break;
			}
		}
	};

    /**
     * Shown only outside wizard mode and only while the fragment is resumed, so no dialog opens
     * over a paused screen.
     */
    private void showNoPrintersDialog() {
        if (!isWizardMode() && isResumed()) {
            new ConfirmDialog(activity,
                    getResources().getString(R.string.label_no_printers_found) + "\n\n" + getResources().getString(R.string.dialog_no_cloud_printers_text),
                    R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }, 0).show();
        }
    }

    /**
     * Left empty so that nothing is selected by position; onPrinterClick sets up the chosen
     * printer.
     */
    @Override
    protected void selectPrinter(int position) {
        // do nothing
    }

    private void startAccountPicker() {
        showAccountPicker(new AccountSelectListener() {
            @Override
            public void onAccountSelected(String accountName) {
                // Picking the stored account does nothing. A different account is persisted, and
                // discovery is forced with a null token.
                if (!accountName.equals(googleAccount)) {
                    googleAccount = accountName;

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("GoogleCloudAccount", googleAccount);
                    edit.apply();

                    requestCloudPrinters(true, null);
                }
            }
        });
    }

    @Override
	public void onResume() {
        super.onResume();
        // If Play services availability changed since the last init, the cached cloud list is
        // cleared and the whole init reruns with no saved state, so the list is rebuilt.
        if (cloudEnabled != DeviceUtils.checkGooglePlayServices(activity, "cloud", false)){
            if (sharedCallback != null) {
                sharedCallback.printers.clear();
            }
            onActivityCreated(null);
        } else {
            // A flag still set after returning from the authorization screen triggers one forced
            // retry; the handler's case 4 decides what a repeat request means.
            if (authErrorPending) {
                requestCloudPrinters(true, null);
            }
        }
    }

    // init
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity and prefs are set first because every later step, requestCloudPrinters
        // included, uses them.
        activity = (ActivityBase) getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        googleAccount = prefs.getString("GoogleCloudAccount", null);
        refreshToken = prefs.getString("cloudprint_refresh_token", null);
        // With Play services the account picker drives discovery; without them the sign-in and
        // refresh-token path is used.
        cloudEnabled = DeviceUtils.checkGooglePlayServices(activity, "cloud", true);

        // refreshButton was assigned in onCreateView, so that method must have run first.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cloudEnabled) {
                    requestCloudPrinters(true, null);
                } else {
                    // Without Play services, refresh does nothing until a refresh token is known.
                    if (hasRefreshToken()) {
                        requestCloudPrinters(true, refreshToken);
                    }
                }
            }
        });

        accountsButton = (Button) rootView3.findViewById(R.id.button_accounts);
        if (cloudEnabled) {
            refreshButton.setEnabled(true);
            accountsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAccountPicker();
                }
            });
        } else {
            if (hasRefreshToken()) {
                setLogoutState();
            } else {
                setSignInState();
            }
        }
        // driverCallback has to exist before case 6 of uiHandler can set up a printer.
        driverCallback = new BaseSetupPrinterCallback(messageHandler);
		// Kept for showEditDescriptionDialog, which runs either now or later from
		// onRequestPermissionsResult.
		this.savedState = savedInstanceState;

		// Without the permission, the list and first discovery wait for
		// onRequestPermissionsResult, which matches on the same request code.
		if (PermissionUtils.hasAllPermissions(requireContext(), Manifest.permission.READ_CONTACTS)) {
			showEditDescriptionDialog();
		} else {
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 34556);
		}
    }

	/**
	 * Reads the stored token again only while the field is null, so a token saved after init is
	 * still found; returns whether any token is known.
	 */
	private boolean hasRefreshToken() {
		if (refreshToken == null) {
			refreshToken = prefs.getString("cloudprint_refresh_token", null);
		}
		return refreshToken != null;
	}

	/**
	 * Signed-out state: refresh is disabled and the accounts button starts sign-in, whose result
	 * arrives in onActivityResult.
	 */
	private void setSignInState() {
		refreshButton.setEnabled(false);
		accountsButton.setText(R.string.label_sign_in);
		accountsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAuth.startSignIn(CloudPrintersFragment.this, "https://www.googleapis.com/auth/cloudprint");
			}
		});
	}

	/**
	 * Signed-in state: the accounts button logs out by returning to the signed-out state, clearing
	 * the cached cloud list and deleting the stored token.
	 */
	private void setLogoutState() {
		refreshButton.setEnabled(true);
		accountsButton.setText(R.string.button_logout);
		accountsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSignInState();
				loadPrinters();
				if (sharedCallback != null) {
					sharedCallback.printers.clear();
				}
				adapter.notifyDataSetChanged();

				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("cloudprint_refresh_token");
				edit.apply();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is made, and rootView3, listView and refreshButton stay unset.
        if (container == null) {
            return null;
        }

		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		}

		rootView3 = inflater.inflate(R.layout.fragment_printer_details_cloud, container, false);
		listView = (ListView) rootView3.findViewById(android.R.id.list);

		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		// Wizard mode uses the bottom refresh button, hides the top panel and shows the stored
		// account name in the account panel; otherwise the top refresh button is used.
		wizardMode = isWizardMode();
		if (wizardMode) {
			refreshButton = (Button) rootView3.findViewById(R.id.button_refresh_bottom);
			View accountPanel = rootView3.findViewById(R.id.text_account_panel);
			accountPanel.setVisibility(View.VISIBLE);
			TextView text = (TextView) rootView3.findViewById(R.id.text_account);
			googleAccount = prefs.getString("GoogleCloudAccount", null);
			text.setText(googleAccount);
			View top = rootView3.findViewById(R.id.top_panel);
			top.setVisibility(View.GONE);
			View bottom = rootView3.findViewById(R.id.bottom_panel);
			bottom.setVisibility(View.VISIBLE);
		} else {
			refreshButton = (Button) rootView3.findViewById(R.id.button_refresh);
		}
		return rootView3;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 34556) {
			// Granted: the list is built. Refused: a choice dialog with the accounts rationale is
			// shown.
			if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
				showEditDescriptionDialog();
			} else {
				showChoiceDialog(permissions, R.string.permission_rationale_accounts);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The static listener outlives this fragment. If it still points at this fragment's
		// handler, it gets a plain Handler, so later events stop reaching this fragment's UI.
		if (sharedCallback != null && sharedCallback.handler == uiHandler) {
			sharedCallback.setHandler(new Handler());
		}
		super.onDestroy();
	}

	private void showEditDescriptionDialog() {
		// Runs only on a fresh start: a new list is seeded from the listener's cache and the
		// listener is rebound here.
		if (savedState == null) {
			printers = ListUtils.newArrayList();

			if (sharedCallback != null) {
				sharedCallback.setHandler(uiHandler);
				printers.addAll(sharedCallback.getPrinters());
			}
			adapter = new PrinterListAdapter(activity, printers); // list view adapter

			// Forcing only in wizard mode means that, elsewhere, an existing listener just shows
			// its cached printers. Example: outside wizard mode with a listener present, force is
			// false and no discovery starts. With no listener yet, one is created and discovery
			// starts either way.
			requestCloudPrinters(wizardMode, refreshToken);
			listView.setAdapter(adapter);

		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);

		// A true return from handleSignInResult shows the processing indicator. A non-null result
		// switches to the signed-in state, stores result.second as the refresh token and posts
		// message 5 to discover with it.
		if (GoogleAuth.handleSignInResult(requestCode, i, activity, new GoogleAuth.AuthCallback() {
			@Override
			public void onResult(Pair<String, String> result) {
				if (result!= null) {
					setLogoutState();
					refreshToken = result.second;
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("cloudprint_refresh_token", refreshToken);
					edit.apply();
					uiHandler.sendEmptyMessage(5);
				}
			}
		})) {
			activity.showProcessing();
		}
	}


	/**
	 * The refreshToken parameter shadows the field, so a caller passing null sends no token even
	 * when the field holds one. Work is done only while attached and with an account or token.
	 * With neither, and Play services present, the account picker opens instead.
	 */
	private void requestCloudPrinters(boolean force, String refreshToken) {
		if (isAdded()) {
			if (googleAccount != null || refreshToken != null) {
				// The first call creates the listener and always discovers; later calls discover
				// only when forced, after rebinding the listener to this fragment.
				if (sharedCallback == null) {
					initSharedCallback(uiHandler);
					activity.showProgressMessage(getResources().getString(R.string.label_processing));

					PrintHand.printService.discoverCloud(googleAccount, refreshToken, sharedCallback);
				} else if (force) {
					sharedCallback.setHandler(uiHandler);
					activity.showProgressMessage(getResources().getString(R.string.label_processing));

					PrintHand.printService.discoverCloud(googleAccount, refreshToken, sharedCallback);
				}

				// The accounts button shows the chosen account name only on the Play services
				// path.
				if (cloudEnabled && googleAccount != null) {
					accountsButton.setText(googleAccount);
				}
			} else if (cloudEnabled) {
				startAccountPicker();
			}
		}
	}

	@Override
	public void onPrinterClick(ListView list, View view, final int position, long id) {
		// Position indexes the fragment's printers list, the same list the adapter shows.
		Printer printer = printers.get(position);
		ActivityPrinter.selectedPrinter = printers.get(position);
		PrintHand.printService.loadPrinterOptions(printer, new PrinterOptionsListener() {
			@Override
			public void start() {

			}

			@Override
			public void onOptionsLoaded(LinkedHashMap<DiscoveredDevice, List<DriverInfo>> deviceMap) {
				// Takes the first device of the selected printer and the first driver listed for
				// that device, then hands setup to uiHandler through message 6.
				ActivityPrinter.selectedDevice = ActivityPrinter.selectedPrinter.getDevices().get(0);
				ActivityPrinter.selectedDriver = deviceMap.get(ActivityPrinter.selectedDevice).get(0);

				uiHandler.sendEmptyMessage(6);
			}
		});

		adapter.notifyDataSetChanged();
	}

}
