/*
 * Lists printers or network scanners found over one transport (Wi-Fi, Wi-Fi scanners, Bluetooth,
 * Wi-Fi Direct or USB), chosen from getType2(), and lets the user pick one to set up. onCreateView
 * picks the transport, adopts the matching scan session kept on ActivityPrinter into the static
 * scanner field, seeds the list from it and starts or rejoins discovery through startBackendSearch
 * after connectivity and permission checks. Discovery results arrive as messages on
 * messageHandler3, which rebuilds the list and updates the status row, list visibility and error
 * handling. For Wi-Fi scanners whose scan library is not ready, a driver dialog comes first, and
 * its result runs ScanTask, which starts scanning once the install succeeds.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.crash.CrashReporter;
import app.common.DeviceInfo;
import app.common.WifiSettingsLauncher;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.dialog.PrinterManualSetupDialog;
import com.torrofen.printhand.ui.dialog.ScanDriversDialogFragment;
import com.torrofen.printhand.ui.wizard.WifiDirectWizardFragment;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.util.PermissionUtils;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterOptionsListener;
import com.torrofen.printservice.internaldrivers.SaneDriver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PrinterListFragment extends PrinterDetailsFragment {

	/**
	 * Set once in onCreateView from getType2(); any unrecognised type falls back to USB.
	 */
	private enum ConnectionType {WIFI, BLUETOOTH, WIFIDIRECT, USB, SCANWIFI}

	private Button manualSetupButton;
    private TextView scanningText;
	private View scanningView;
	private View emptyView;
	private View contentView;

	private ConnectionType connectionType;
	/**
	 * Static, so one scan session outlives fragment instances; onCreateView replaces it with the
	 * session ActivityPrinter keeps for the current transport, and startBackendSearch creates one
	 * when that is null. Its state is treated as 1 while scanning and 2 once finished.
	 */
	private static ActivityPrinter.ScanSession scanner;
	/**
	 * Set in onCreateView when the scan library is not ready for SCANWIFI; onResume then clears it
	 * and opens the driver install dialog instead of scanning.
	 */
	boolean pendingDriverDialog = false;
	/**
	 * Package-visible so ScanTask can re-enable it after a library install; it is the reload
	 * button in wizard mode and the scan button otherwise.
	 */
	Button scanButton;

	/**
	 * The empty-state text shows only when there are no printers and the scanning indicator is
	 * hidden, so an empty list during a scan shows neither. Passing true forces the list visible
	 * even when printers is empty. Example: 0 printers with scanningView GONE and false passed
	 * shows emptyView and hides the list.
	 */
	private void updateListVisibility(boolean hasPrintersOverwrite) {
		if (activity != null && !activity.isFinishing() && printers != null) {
			boolean hasPrinters = hasPrintersOverwrite || printers.size() > 0;
			emptyView.setVisibility(!hasPrinters && scanningView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			contentView.findViewById(android.R.id.list).setVisibility(hasPrinters ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Passes updateDueToScan false, so a brand-new search goes through checkConnectivity first
	 * (USB has no check).
	 */
	void startScan(boolean wizardMode) {
		startBackendSearch(wizardMode, false);
	}

	/**
	 * Only WIFI (with SCANWIFI, whose scanners are found the same way), BLUETOOTH, WIFIDIRECT and
	 * USB have a hint string.
	 */
	private void showEditDescriptionDialog() {
		// Picks the hint for the no-printers dialog; the chosen string takes the app name as its
		// format argument.
		int connectTypeStringId = R.string.dialog_no_bt_printers_text;
		switch (connectionType) {
			case SCANWIFI:
			case WIFI:
				connectTypeStringId = R.string.dialog_no_wifi_printers_text;
				break;
			case BLUETOOTH:
			case WIFIDIRECT:
				connectTypeStringId = R.string.dialog_no_bt_printers_text;
				break;
			case USB:
				connectTypeStringId = R.string.dialog_no_usb_printers_text;
				break;
            default:
                connectTypeStringId = 0;
                break;
		}
		// Never shown in wizard mode, and only shown when isVisible() is true.
		if (!wizardMode && isVisible()) {
			new ConfirmDialog(activity,
                    getResources().getString(R.string.label_no_printers_found) + "\n\n" +
                            getResources().getString(connectTypeStringId, getResources().getString(R.string.app_name)), R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }, 0).show();
		}
	}

	/**
	 * Maps scanner.state to the status row: 1 disables the scan button and shows the spinner with
	 * a scanning label, 2 re-enables the button and hides the spinner, 0 only updates the found
	 * count. Nothing happens without a session or once the fragment is detached, since
	 * getResources() needs an attached fragment.
	 */
	private void updateScanStatus() {
        if (scanner == null) return;
		if (isAdded()) {
            // The count is the current list size, or 0 while printers is not yet created.
            int size = 0;
            if (printers != null) {
                size =  printers.size();
            }
			switch (scanner.state) {
                case 0:
                    scanningText.setText(String.format(getResources().getString(R.string.label_printers_found), size));
                    break;
				case 1:
                    try {
                        scanButton.setEnabled(false);
                        scanningView.setVisibility(View.VISIBLE);
                        scanningText.setText(String.format(PrinterListFragment.this.getResources().getString(R.string.label_scanning), size));
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReporter.reportException(e);
                    }
                    break;
				case 2:
                    try {
                        scanButton.setEnabled(true);
                        scanningView.setVisibility(View.GONE);
                        scanningText.setText(String.format(getResources().getString(R.string.label_printers_found), size));
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReporter.reportException(e);
                    }
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Receives scan callbacks: 0 carries a list of found printers in obj, 1 asks for a reload
	 * only, 2 marks the end of the scan, 3 carries an OperationStage error, and 9999 is sent by
	 * onCreateView to size the list in wizard mode. Most cases catch and report exceptions instead
	 * of letting them reach the looper.
	 */
	private Handler messageHandler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
                    try {
                        loadPrinters();
                        // For SCANWIFI only entries whose isScanner() is true are appended, so
                        // this screen never lists plain printers; the cast expects each item to be
                        // a libpack Printer.
                        if (connectionType == ConnectionType.SCANWIFI) {
                            List<Printer> printersAirScan = new ArrayList<>();
                            for (Printer p : (List<Printer>) msg.obj) {
                                if (((com.torrofen.printservice.libpack.Printer) p).isScanner()) {
                                    printersAirScan.add(p);
                                }
                            }
                            if (printersAirScan.size() > 0)
                                printers.addAll(printersAirScan);
                        } else {
                            printers.addAll((List<Printer>) msg.obj);
                        }
                        adapter.notifyDataSetChanged();
                        if (wizardMode) {
                            // Posted 100 ms later through this handler so the list is measured
                            // after the adapter change; wizard mode sizes the ListView to fit its
                            // rows.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceUtils.setListViewHeightToContent((ListView) contentView.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                        updateScanStatus();
                        updateListVisibility(false);
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                    }
					break;
				case 1:
                    try {
                        loadPrinters();
                        adapter.notifyDataSetChanged();
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceUtils.setListViewHeightToContent((ListView) contentView.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                        updateScanStatus();
                        // Passing true forces the list visible and the empty-state text hidden
                        // even if no printer was loaded.
                        updateListVisibility(true);
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                    }
					break;
				case 2: // finished
					try {
						updateScanStatus();
						if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceUtils.setListViewHeightToContent((ListView) contentView.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                        updateListVisibility(false);
                        // Only an empty list at the end of a scan leads to the no-printers hint.
                        if (printers.size() == 0) {
                            showEditDescriptionDialog();
                        }
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                    }
					break;
				case 3:
                    // A disabled Wi-Fi Direct radio is handed to the parent wizard when there is
                    // one, telling it the state is off; otherwise the activity shows its Wi-Fi
                    // Direct prompt. Every other error goes to the activity's shared print error
                    // handling.
                    if (((OperationStage) msg.obj).getResult().equals(PrintResult.ERROR_WIFIDIRECT_DISABLED)) {
                        Fragment f = getParentFragment();
                        if (f != null && f instanceof WifiDirectWizardFragment) {
                            if (f.isAdded()) {
                                ((WifiDirectWizardFragment) f).updateState(false);
                            }
                        } else {
                            openPrintersScreen();
                        }
                    } else {
                        try {
                            activity.handlePrintError((OperationStage) msg.obj);
                        } catch (Exception e) {
                            CrashReporter.reportException(e);
                        }
                    }
                    // Runs after either branch so the status row follows the session state after
                    // the error.
                    updateScanStatus();
                    break;
                // Sent by onCreateView to size the list once for rows seeded from an existing
                // session.
                case 9999:
                    if (wizardMode) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DeviceUtils.setListViewHeightToContent((ListView) contentView.findViewById(android.R.id.list));
                            }
                        }, 100);
                    }
                    break;
			}
		}
	};
	
	@Override
	public void onPause() {
		// Only the Wi-Fi Direct screen refreshes on pause, leaving the status text empty until the
		// next scan message.
		if (connectionType == ConnectionType.WIFIDIRECT) {
			loadPrinters();
			adapter.notifyDataSetChanged();
			scanningText.setText("");
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateListVisibility(false);
        // The driver dialog deferred by onCreateView opens here, once per flag because it is
        // cleared first; target request code 1 routes its result to onActivityResult, and
        // commitAllowingStateLoss avoids the exception a plain commit throws after state is saved.
        if (pendingDriverDialog) {
            loadPrinters();
            pendingDriverDialog = false;
            Fragment dialog = ScanDriversDialogFragment.newInstance();
            androidx.fragment.app.FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            dialog.setTargetFragment(PrinterListFragment.this, 1);
            fragmentManager.add(dialog, "scanDriverDialog");
            fragmentManager.commitAllowingStateLoss();
        }
		// Retries setup of the last selected printer after returning to the Wi-Fi Direct screen;
		// the flag is cleared before the network check, so without a network the retry is dropped
		// rather than repeated on a later resume.
		if (connectionType == ConnectionType.WIFIDIRECT && noConnection) {
			noConnection = false;
	        if (DeviceInfo.isNetworkAvailable(activity)) {
				PrintHand.printService.setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDevice, ActivityPrinter.selectedDriver, true, driverCallback);
		    }
	    }
	}

    /**
     * With no session, creates one bound to messageHandler3 and starts discovery, after
     * checkConnectivity unless updateDueToScan is true, which the Ethernet "scan anyway" paths
     * pass because they have already chosen to scan. With a session still scanning (state 1), only
     * the callbacks move to this fragment's handler. A finished session is restarted only when
     * wizardMode is true, which the scan button always passes.
     */
    private void startBackendSearch(boolean wizardMode, boolean updateDueToScan) {
        switch (connectionType) {
            case SCANWIFI:
            case WIFI:
                if (scanner == null) {
                    if (updateDueToScan || checkConnectivity(true, wizardMode)) {
                        scanner = ActivityPrinter.createWifiScan(messageHandler3);
                        PrintHand.printService.discoverWifi(scanner);
                    }
                } else {
                    if (scanner.state == 1)
                        scanner.setHandler(messageHandler3);
                    else if (wizardMode && (updateDueToScan || checkConnectivity(true, wizardMode))) {
                        scanner.setHandler(messageHandler3);
                        PrintHand.printService.discoverWifi(scanner);
                    }
                }
                break;
            case BLUETOOTH:
                if (scanner == null) {
                    if (updateDueToScan || checkConnectivity(true, wizardMode)) {
                        scanner = ActivityPrinter.createBluetoothScan(messageHandler3);
                        PrintHand.printService.configureTransport(scanner);
                    }
                } else {
                    if (scanner.state == 1)
                        scanner.setHandler(messageHandler3);
                    else if (wizardMode && (updateDueToScan || checkConnectivity(true, wizardMode))) {
                        scanner.setHandler(messageHandler3);
                        PrintHand.printService.configureTransport(scanner);
                    }
                }
                break;
            case WIFIDIRECT:
                if (scanner == null) {
                    if (updateDueToScan || checkConnectivity(true, wizardMode)) {
                        scanner = ActivityPrinter.createWifiDirectScan(messageHandler3);
                        PrintHand.printService.discoverWifiDirect(scanner);
                    }
                } else {
                    if (scanner.state == 1)
                        scanner.setHandler(messageHandler3);
                    else if (wizardMode && (updateDueToScan || checkConnectivity(true, wizardMode))) {
                        scanner.setHandler(messageHandler3);
                        PrintHand.printService.discoverWifiDirect(scanner);
                    }
                }
                break;
            case USB:
                if (scanner == null) {
                    // USB has no connectivity check, so a session is started directly.
                    scanner = ActivityPrinter.createUsbScan(messageHandler3);
                    PrintHand.printService.scanUsb(scanner);
                } else {
                    if (scanner.state == 1)
                        scanner.setHandler(messageHandler3);
                    else if (wizardMode) {
                        scanner.setHandler(messageHandler3);
                        PrintHand.printService.scanUsb(scanner);
                    }
                }
                break;
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Without a container nothing is inflated and none of the view fields are set.
		if (container == null) {
			return null;
		}

		activity = (ActivityBase) getActivity();
		
		contentView = inflater.inflate(R.layout.fragment_printer_details_nearby, container, false);

		listView = (ListView) contentView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		manualSetupButton = contentView.findViewById(R.id.button_manual_setup);
		wizardMode = isWizardMode();
		
		String type = getType2();
		// "wifi" and "business" share the WIFI path; only these show the manual setup button, and
		// only when the campaign does not hide it.
		if ("wifi".equals(type) || "business".equals(type)) {
			connectionType = ConnectionType.WIFI;

			if (!CampaignUtils.hidesManualSetup()) {
				manualSetupButton.setVisibility(View.VISIBLE);
			}
		} else if ("scanwifi".equals(type)) {
		    connectionType = ConnectionType.SCANWIFI;

        } else if ("bluetooth".equals(type)) {
			connectionType = ConnectionType.BLUETOOTH;
		} else if ("wifidirect".equals(type)) {
			connectionType = ConnectionType.WIFIDIRECT;
		} else {
			//USB default in case of another type
			connectionType = ConnectionType.USB;
		}
		
		// Wizard mode uses the reload button in the bottom panel and hides the top panel;
		// otherwise the scan button gets a label for the transport.
		if (wizardMode) {
			scanButton = (Button) contentView.findViewById(R.id.button_reload);
			contentView.findViewById(R.id.top_panel).setVisibility(View.GONE);
			contentView.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		} else {
			scanButton = (Button) contentView.findViewById(R.id.button_scan);
			String labelScan = "";
			switch (connectionType) {
			case WIFI:
				labelScan = getResources().getString(R.string.label_scan_wifi);
				break;
			case BLUETOOTH:
				labelScan = getResources().getString(R.string.label_scan_bluetooth);
				break;
			case WIFIDIRECT:
				labelScan = getResources().getString(R.string.label_scan_wifidirect);
				break;
			case USB:
				labelScan = getResources().getString(R.string.label_scan_usb);
				break;
            case SCANWIFI:
                labelScan = getResources().getString(R.string.label_scan_wifi_scanners);
                break;
			default:
			    break;
			}
			scanButton.setText(labelScan);
		}


		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes true regardless of wizard mode, so a click also restarts a finished
				// session in startBackendSearch.
				startScan(true);
			}
		});

		manualSetupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PrinterManualSetupDialog().show(getFragmentManager(), "DialogFragmentPrinterManualSetup");
			}
		});

		// Adopts the session ActivityPrinter keeps for this transport, possibly null, replacing
		// whatever another instance left in the static field; SCANWIFI shares the Wi-Fi session
		// and filters its results.
		switch (connectionType) {
			case SCANWIFI:
			case WIFI:
				scanner = ActivityPrinter.wifiScan;
				break;
			case BLUETOOTH:
				scanner = ActivityPrinter.bluetoothScan;
				break;
			case WIFIDIRECT:
				scanner = ActivityPrinter.wifiDirectScan;
				break;
			case USB:
				scanner = ActivityPrinter.usbScan;
				break;
            default:
		}
		
		scanningView = contentView.findViewById(R.id.scanning);
		scanningText = (TextView) contentView.findViewById(R.id.scanning_text);
		emptyView = contentView.findViewById(R.id.text_empty);

        // Any exception here leaves sanePreload false, which for SCANWIFI defers scanning until
        // the driver dialog has run.
        boolean sanePreload = false;
        try {
            SaneDriver driver = SaneDriver.findFirst(PrintHand.getContext());
            sanePreload = PrintHand.printService.isScanLibraryReady(driver, true);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.reportException(e);
        }

		driverCallback = new BaseSetupPrinterCallback(messageHandler);

		// Each view creation starts with a fresh list and adapter.
		printers = ListUtils.createList();
		adapter = new PrinterListAdapter(activity, printers);

	    listView.setAdapter(adapter);

	    // Seeding and starting the scan happen only on a fresh creation, not on restore. Wi-Fi
	    // Direct is not seeded from the session, and SCANWIFI keeps only entries whose isScanner()
	    // is true.
	    if (savedInstanceState == null) {
            if (scanner != null) {
                if (connectionType == ConnectionType.SCANWIFI) {
                    List<Printer> printersAirScan = new ArrayList<>();
                    for (Printer p : scanner.getPrinters()) {
                        if (((com.torrofen.printservice.libpack.Printer) p).isScanner()) {
                            printersAirScan.add(p);
                        }
                    }
                    if (printersAirScan.size() > 0)
                        printers.addAll(printersAirScan);
                } else if (connectionType != ConnectionType.WIFIDIRECT) {
                    printers.addAll(scanner.getPrinters());
                }
            }
            adapter.notifyDataSetChanged();

            // With the scan library ready the scan starts now; otherwise the scan button stays
            // disabled and onResume opens the driver dialog.
            if (connectionType == ConnectionType.SCANWIFI) {
                try {
                    if (sanePreload) {
                        pendingDriverDialog = false;
                        startScan(wizardMode);
                    } else {
                        pendingDriverDialog = true;
                        scanButton.setEnabled(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (connectionType == ConnectionType.BLUETOOTH || connectionType == ConnectionType.WIFIDIRECT) {
                // Bluetooth discovery needs coarse location and Wi-Fi Direct fine location; when
                // missing, the scan starts from onRequestPermissionsResult under request code
                // 34556.
                String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                if (connectionType == ConnectionType.WIFIDIRECT) {
                    permission = Manifest.permission.ACCESS_FINE_LOCATION;
                }
                if (PermissionUtils.hasAllPermissions(requireContext(), permission)) {
                    startScan(wizardMode);
                } else {
                    requestPermissions(new String[]{permission}, 34556);
                }
            } else {
                startScan(wizardMode);
            }
            if (wizardMode)
                messageHandler3.sendEmptyMessage(9999);
	    }
		
		return contentView;
	}
	
	/**
	 * Stores the printer in ActivityPrinter and loads its options asynchronously; the callback
	 * takes the first device and that device's first driver. A driver needing confirmation goes to
	 * dialogHandler message 0 unless connectivity checks are skipped, a device with no drivers
	 * goes to message 1, and a printer with no devices ends with no action. Otherwise setup starts
	 * with driverCallback and the global setupInProgress flag is set.
	 */
	private void connectToPrinter(Printer printer) {
		ActivityPrinter.selectedPrinter = printer;
		PrintHand.printService.loadPrinterOptions(ActivityPrinter.selectedPrinter, new PrinterOptionsListener() {
			@Override
			public void onOptionsLoaded(final LinkedHashMap<DiscoveredDevice, List<DriverInfo>> result) {
				List<DiscoveredDevice> devices = ActivityPrinter.selectedPrinter.getDevices();
				if (devices != null && devices.size() > 0) {
					ActivityPrinter.selectedDevice = ActivityPrinter.selectedPrinter.getDevices().get(0);
				 	
					if (result.get(ActivityPrinter.selectedDevice) != null && result.get(ActivityPrinter.selectedDevice).size() > 0) {
						ActivityPrinter.selectedDrivers = result.get(ActivityPrinter.selectedDevice);
						ActivityPrinter.selectedDriver = ActivityPrinter.selectedDrivers.get(0);
						if (ActivityPrinter.selectedDriver.requiresConfirmation() && !CampaignUtils.skipsConnectivityChecks()) {
							dialogHandler.sendEmptyMessage(0);
						} else {
							PrintHand.printService.setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDevice, ActivityPrinter.selectedDriver, false, driverCallback);
							PrintHand.setupInProgress = true;
						}
					} else {
						dialogHandler.sendEmptyMessage(1);
					}
				}
			}

			// Forwards the start of option loading to the setup callback.
			@Override
			public void start() {
				driverCallback.start();
			}
		});
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34556) {
            // A denied location permission shows the rationale choice dialog instead of scanning.
            if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
                startScan(wizardMode);
            } else {
                showChoiceDialog(permissions, R.string.permission_rationale_location);
            }
        }
    }

	/**
	 * Returns true when the transport is usable, else false after showing a prompt; USB always
	 * passes. For Wi-Fi with neither Wi-Fi nor hotspot, an Ethernet connection either starts the
	 * search directly or offers "scan anyway", both through startBackendSearch with
	 * updateDueToScan true so this check is not run again; false is still returned so the caller
	 * does not start a second search.
	 */
	private boolean checkConnectivity(boolean showDialog, boolean wizardMode) {
		ConfirmDialog b;
		switch (connectionType) {
		case SCANWIFI:
		case WIFI:
			if (!AppUtils.isWifiAvailable(activity) && !AppUtils.isHotspotEnabled(activity) && !CampaignUtils.skipsConnectivityChecks()) {
                if (showDialog && AppUtils.isEthernetConnected(activity)) {
                    if (CampaignUtils.allowsEthernetScan()) {
                        startBackendSearch(wizardMode, true);
                    } else {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(activity, getResources().getString(R.string.label_ethernet_enabled_wifi_required),
                                R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WifiSettingsLauncher.openWifiSettings(activity, 0);
                            }
                        }, R.string.button_cancel);
                        // onPrinterClick uses the same key, so one "don't show" choice covers both
                        // scanning and connecting over Ethernet.
                        confirmDialog.setDontAskOption(getResources().getString(R.string.label_check_dontshow) + ", " +
                                getResources().getString(R.string.button_scan_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new ConfirmDialog.ConfirmCallback() {
                            @Override
                            public void onDontAskSkipped() {
                                startBackendSearch(wizardMode, true);
                            }
                        });
                        confirmDialog.setCancelable(false)
                                .setNeutralButton(R.string.button_scan_anyway, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The neutral button scans over Ethernet and then closes
                                        // the dialog.
                                        startBackendSearch(wizardMode, true);
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                    return false;
                }
                b = new ConfirmDialog(activity, getResources().getString(R.string.label_wifi_required), R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WifiSettingsLauncher.openWifiSettings(activity, 0);
                    }
                }, R.string.button_cancel);
				b.show();
				
				return false; 
			}
			break;
		case BLUETOOTH:
			if (!AppUtils.isBluetoothEnabled(activity)) {
				b = new ConfirmDialog(activity, getResources().getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
						startActivity(Intent.createChooser(intent, getResources().getString(R.string.error_open_bluetooth_settings)));
					}
				}, R.string.button_cancel);
				b.show();
	
				return false; 
			}
			break;
		case WIFIDIRECT:
			if (!DeviceInfo.isEnabled()) {
				b = new ConfirmDialog(activity, getResources().getString(R.string.label_wifidirect_required), R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("android.settings.WIFI_SETTINGS");
						startActivity(Intent.createChooser(intent, getResources().getString(R.string.error_open_wifi_settings)));
					}
				}, R.string.button_cancel);
				b.show();

				return false; 
			}
			break;
		}
		return true;
	}

	@Override
	public void onPrinterClick(final ListView l, View v, final int position, long id) {
		String type = getType2();
		if (("wifi".equals(type) || "scanwifi".equals(type)) && !AppUtils.isWifiAvailable(getActivity()) && !AppUtils.isHotspotEnabled(getActivity())) {
		    if (AppUtils.isEthernetConnected(activity)) {
		        if (CampaignUtils.allowsEthernetScan()) {
                    connectToPrinter(printers.get(position));
                } else {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(activity, getResources().getString(R.string.label_ethernet_enabled_wifi_required),
                            R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WifiSettingsLauncher.openWifiSettings(activity, 0);
                        }
                    }, R.string.button_cancel);
                    confirmDialog.setDontAskOption(getResources().getString(R.string.label_check_dontshow) + ", " +
                            getResources().getString(R.string.button_connect_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onDontAskSkipped() {
                            connectToPrinter(printers.get(position));
                        }
                    });
                    confirmDialog.setCancelable(false)
                            .setNeutralButton(R.string.button_connect_anyway, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    connectToPrinter(printers.get(position));
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            } else {
                new ConfirmDialog(activity, getResources().getString(R.string.label_wifi_required), R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WifiSettingsLauncher.openWifiSettings(activity, 0);
                    }
                }, R.string.button_cancel).show();
            }
		} else if ("bluetooth".equals(type) && !AppUtils.isBluetoothEnabled(activity)) {
			new ConfirmDialog(activity, getResources().getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.error_open_bluetooth_settings)));
				}
			}, R.string.button_cancel).show();
		} else if ("wifidirect".equals(type) && !DeviceInfo.isEnabled()) {
			// A disabled Wi-Fi Direct radio goes straight to the activity's Wi-Fi Direct prompt
			// rather than a dialog.
			openPrintersScreen();
		} else {
			connectToPrinter(printers.get(position));
		}
	}

	private void openPrintersScreen() {
		if (isAdded()) {
			activity.showWifiDirectRequired();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the driver dialog opened in onResume; its selection arrives as a
		// DriverListHolder under "backends_data", and a non-null one starts ScanTask behind the
		// processing indicator.
		if (requestCode == 1) {
			final ScanDriversDialogFragment.DriverListHolder backends = (ScanDriversDialogFragment.DriverListHolder) data.getSerializableExtra("backends_data");
			if (backends != null) {
			    activity.showProcessing();
			    new ScanTask(this, backends).execute();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
