/*
 * Shows the devices and printers found by an SMB scanner and lets the user browse into devices or
 * set up a printer. startSearch creates the scanner or reattaches scanHandler to it, and the
 * scanner's messages arrive at scanHandler. Each message rebuilds displayItems in a fixed order:
 * an optional path header, then workgroupList, then printers. The adapter is built over that same
 * list object, so notifyDataSetChanged shows the new rows. Row taps pass a network check in
 * onPrinterClick and then reach connectToItem. That method moves through the static activePrinter
 * path or loads printer options and stores its choices in ActivityPrinter's static selection
 * fields.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.dialog.PrinterManualSetupDialog;
import com.torrofen.printhand.ui.widget.MixedListAdapter;
import com.torrofen.printhand.ui.widget.FileItemView.PathHeaderItem;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.Device;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.Discoverer;
import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrinterOptionsListener;

import app.crash.CrashReporter;
import app.common.WifiSettingsLauncher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SmbPrinterListFragment extends PrinterDetailsFragment {

	/**
	 * Receives scanner messages by msg.what: 0 appends msg.obj to printers; 1 and 2 rebuild only;
	 * 3 rebuilds and then reports msg.obj as an OperationStage error; 4 replaces workgroupList
	 * with msg.obj; 5 asks for credentials. Every list case rebuilds rows as header, workgroups,
	 * printers, which is the order connectToItem's index arithmetic depends on.
	 */
	private Handler scanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						loadPrinters();
						printers.addAll((List) msg.obj);
						if (displayItems == null) {
							displayItems = ListUtils.newArrayList();
						}
						displayItems.clear();
						addPathHeader();

						displayItems.addAll(workgroupList);
						displayItems.addAll(printers);
						if (wizardMode) {
							// In wizard mode the list is resized to its content after a 100 ms
							// delay, so the adapter has laid out the new rows before they are
							// measured.
							postDelayed(new Runnable() {
								public void run() {
									DeviceUtils.setListViewHeightToContent((ListView) rootView.findViewById(android.R.id.list));
								}
							}, 100);
						}
						try {
							// A failure while refreshing the adapter or status text is reported,
							// and the outer try still completes the message.
							adapter.notifyDataSetChanged();
							updateStatusText();
						} catch (Exception e) {
							e.printStackTrace();
							CrashReporter.reportException(e);
						}
					} catch (Exception t) {
						CrashReporter.reportException(t);
					}
					break;
				case 1:
					try {
						loadPrinters();
						if (displayItems == null) {
							displayItems = ListUtils.newArrayList();
						}
						displayItems.clear();
						addPathHeader();

						displayItems.addAll(workgroupList);
						displayItems.addAll(printers);
						if (wizardMode) {
							postDelayed(new Runnable() {
								public void run() {
									DeviceUtils.setListViewHeightToContent((ListView) rootView.findViewById(android.R.id.list));
								}
							}, 100);
						}
						try {
							adapter.notifyDataSetChanged();
							updateStatusText();
						} catch (Exception e) {
							e.printStackTrace();
							CrashReporter.reportException(e);
						}
						// Passing true keeps the empty view hidden while this message is handled,
						// even if nothing has been found yet.
						updateEmptyView(true);
					} catch (Exception t) {
						CrashReporter.reportException(t);
					}
					break;
				case 2:
					try {
						activity.dismissProgress();
						if (displayItems == null) {
							displayItems = ListUtils.newArrayList();
						}
						displayItems.clear();
						addPathHeader();

						displayItems.addAll(workgroupList);
						displayItems.addAll(printers);
						if (wizardMode) {
							postDelayed(new Runnable() {
								public void run() {
									DeviceUtils.setListViewHeightToContent((ListView) rootView.findViewById(android.R.id.list));
								}
							}, 100);
						}
						try {
							adapter.notifyDataSetChanged();
							updateStatusText();
						} catch (Exception e) {
							e.printStackTrace();
							CrashReporter.reportException(e);
						}
						updateEmptyView(false);
					} catch (Exception t) {
						CrashReporter.reportException(t);
					}
					break;
				case 3:
					try {
						if (displayItems == null) {
							displayItems = ListUtils.newArrayList();
						}
						displayItems.clear();
						addPathHeader();

						displayItems.addAll(workgroupList);
						displayItems.addAll(printers);
						if (wizardMode) {
							postDelayed(new Runnable() {
								public void run() {
									DeviceUtils.setListViewHeightToContent((ListView) rootView.findViewById(android.R.id.list));
								}
							}, 100);
						}
						try {
							adapter.notifyDataSetChanged();
							updateStatusText();
						} catch (Exception e) {
							e.printStackTrace();
							CrashReporter.reportException(e);
						}
						updateEmptyView(false);
						updateParentPathText();
						// The path text is refreshed before the error is shown, so the path
						// display matches the rebuilt list.
						activity.handlePrintError((OperationStage) msg.obj);
						activity.dismissProgress();
					} catch (Exception t) {
						CrashReporter.reportException(t);
					}
					break;
				case 4:
					// Unlike cases 0 to 3, this case replaces workgroupList instead of appending
					// to printers, so repeated messages do not duplicate entries.
					if (workgroupList == null) {
						workgroupList = ListUtils.newArrayList();
					}
					workgroupList.clear();
					workgroupList.addAll((List) msg.obj);
					if (displayItems == null) {
						displayItems = ListUtils.newArrayList();
					}
					displayItems.clear();
					addPathHeader();

					displayItems.addAll(workgroupList);
					displayItems.addAll(printers);
					if (wizardMode) {
						postDelayed(new Runnable() {
							public void run() {
								DeviceUtils.setListViewHeightToContent((ListView) rootView.findViewById(android.R.id.list));
							}
						}, 100);
					}
					try {
						adapter.notifyDataSetChanged();
						updateStatusText();
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.reportException(e);
					}

					break;
				case 5:
					final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_authorization, null);
					dialogView.findViewById(R.id.login_label).setVisibility(View.VISIBLE);
					dialogView.findViewById(R.id.login_edit).setVisibility(View.VISIBLE);
					// Credentials go to the scanner only through setCredentials. The dialog cannot
					// be dismissed, so the user must press OK or Cancel. Cancel passes null for
					// both credentials and also dismisses the progress indicator.
					new AlertDialog.Builder(activity)
							.setIcon(R.drawable.ic_dialog_alert)
							.setTitle(R.string.label_password_smb_required)
							.setView(dialogView)
							.setCancelable(false)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									String login = ((EditText) dialogView.findViewById(R.id.login_edit)).getText().toString();
									String password = ((EditText) dialogView.findViewById(R.id.password_edit)).getText().toString();
									smbScanner.setCredentials(login, password);
								}
							})
							.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									activity.dismissProgress();
									smbScanner.setCredentials(null, null);
								}
							})
							.create()
							.show();
					break;
			}
		}
	};

	private Button scanButton;

	private ArrayList<Object> displayItems;
	private ArrayList<Device> workgroupList;

	private Button manualSetupButton;

	private TextView parentPathText;

	private View scanningView;

	private TextView scanningText;
	
	private View emptyView;

	/**
	 * Result of discoverSmb. It holds the browse path that drives the header row and the path
	 * text, and it is shared statically.
	 */
	public static Discoverer activePrinter;

	/**
	 * Static, so a scan outlives this fragment. onCreateView overwrites it with
	 * ActivityPrinter.smbScanner.
	 */
	private static ActivityPrinter.SmbScanner smbScanner;
	private View rootView;

	/**
	 * The list counts as empty only when no scan is processing, there are no printers or workgroup
	 * entries, and the path is at its root or activePrinter is null. The empty view also stays
	 * hidden while the scanning view is visible. The list is hidden whenever it counts as empty.
	 */
	private void updateEmptyView(boolean processing) {
		if (activity == null || activity.isFinishing() || printers == null) {
			return;
		}
		if (workgroupList == null) {
			workgroupList = ListUtils.newArrayList();
		}
		boolean list_empty = (!processing && printers.size() == 0 && workgroupList.size() == 0 && (activePrinter == null || activePrinter.getPathFilesName().size() == 0));
		emptyView.setVisibility(list_empty && scanningView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		rootView.findViewById(android.R.id.list).setVisibility(list_empty ? View.GONE : View.VISIBLE);
	}

	/**
	 * Goes through the network check, because checkWifi is false.
	 */
	private void startScan(boolean forceReload) {
		startSearch(forceReload, false);
	}

	/**
	 * A header row is added only when the path has at least one level, which lets the user move
	 * back up.
	 */
	private void addPathHeader() {
		if (activePrinter != null && activePrinter.getPathFilesName().size() > 0) {
			displayItems.add(new PathHeaderItem());
		}
	}

	/**
	 * Joins path names with " | ". For example, ["A", "B"] gives "A | B". An empty path hides the
	 * view, and a null activePrinter leaves the text unchanged.
	 */
	private void updateParentPathText() {
		if (activePrinter != null) {
			List<String> pathFilesName = activePrinter.getPathFilesName();
			int pathLen = pathFilesName.size();
			String txt = "";
			for (int i = 0; i < pathLen; i++) {
				txt += (i == 0 ? "" : " | ") + pathFilesName.get(i);
			}
			parentPathText.setVisibility("".equals(txt) ? View.GONE : View.VISIBLE);
			parentPathText.setText(txt);
		}
	}

	private void updateStatusText() {
		// Nothing is updated unless isAdded() holds.
		if (isAdded()) {
			// status 1: a scan is still running
			if (smbScanner.status == 1) {
				scanButton.setEnabled(false);
				scanningView.setVisibility(View.VISIBLE);
				updateParentPathText();
				// While scanning, the label shows the combined count of printers and devices the
				// scanner has found so far.
				scanningText.setText(String.format(getResources().getString(R.string.label_scanning), smbScanner.getPrinters().size() + smbScanner.getDevices().size()));
			} else {
				scanButton.setEnabled(true);
				scanningView.setVisibility(View.GONE);

				int printersCnt = printers.size();
				int workgroupCnt = workgroupList.size();
				updateParentPathText();
				// workgroupList holds both workgroups and other devices. The scanner's workgroup
				// count is subtracted from the list size to get the second number. For example, 5
				// entries with 2 workgroups gives 2 and 3. When the two counts are equal, only
				// workgroups are reported.
				if (printersCnt == 0 && workgroupCnt > 0) {
					int workgroupsCnt = smbScanner.getWorkgroupCount();
					if (workgroupsCnt == 0) {
						scanningText.setText(
								String.format(
										getResources().getString(R.string.label_servers_found)
										, workgroupCnt - workgroupsCnt
								)
						);
					} else if (workgroupsCnt == workgroupCnt) {
						scanningText.setText(
								String.format(
										getResources().getString(R.string.label_workgroups_found)
										, workgroupsCnt
								)
						);
					} else {
						scanningText.setText(
								String.format(
										getResources().getString(R.string.label_workgroups_servers_found)
										, workgroupsCnt, workgroupCnt - workgroupsCnt
								)
						);
					}
				} else if (workgroupCnt == 0 && printersCnt > 0) {
					scanningText.setText(
							String.format(
									getResources().getString(R.string.label_printers_found)
									, printersCnt
							)
					);
				} else if (workgroupCnt > 0 && printersCnt > 0) {
					int workgroupsCnt = smbScanner.getWorkgroupCount();
					scanningText.setText(
							String.format(
									getResources().getString(R.string.label_workgroups_printers_found)
									, workgroupsCnt, workgroupCnt - workgroupsCnt, printersCnt
							)
					);
				} else {
					scanningText.setText(getResources().getString(R.string.label_nothing_found));
				}

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateEmptyView(false);
	}

	/**
	 * Row 0 with a header moves activePrinter up one level. A Printer row starts loading its
	 * options. Any other row is treated as a workgroup entry and selected through activePrinter.
	 */
	private void connectToItem(int position) {
		activity.showProcessing();
		if (displayItems == null) {
			displayItems = ListUtils.newArrayList();
		}
		if (position == 0 && displayItems.get(position) instanceof PathHeaderItem) {
			activePrinter.moveUp();
		} else if (displayItems.get(position) instanceof Printer) {
			if (workgroupList == null) {
				workgroupList = ListUtils.newArrayList();
			}
			// The printers index is derived from the row position by subtracting the workgroup
			// rows ahead of it and one more when a path header sits at row 0. Example with a
			// header, 2 workgroups and position 4, the index is 4 - 2 - 1 = 1.
			ActivityPrinter.selectedPrinter = printers.get(position - workgroupList.size() - (displayItems.get(0) instanceof PathHeaderItem ? 1 : 0));
			// When options load, the first discovered device and its first driver are chosen. A
			// driver that requires confirmation sends message 0 to dialogHandler, no driver sends
			// message 1, and otherwise setup starts directly. A printer with no discovered devices
			// leads to no further action.
			PrintHand.printService.loadPrinterOptions(ActivityPrinter.selectedPrinter, new PrinterOptionsListener() {
				@Override
				public void onOptionsLoaded(LinkedHashMap<DiscoveredDevice, List<DriverInfo>> driverByIpList) {
					List<DiscoveredDevice> ipAddresses = ActivityPrinter.selectedPrinter.getDiscoveredDevices();
					if (ipAddresses != null && ipAddresses.size() > 0) {
						ActivityPrinter.selectedDevice = ActivityPrinter.selectedPrinter.getDiscoveredDevices().get(0);
						List<DriverInfo> driverList = driverByIpList.get(ActivityPrinter.selectedDevice);
						if (driverList != null && driverList.size() > 0) {
							ActivityPrinter.selectedDrivers = driverList;
							ActivityPrinter.selectedDriver = driverList.get(0);
                            if (ActivityPrinter.selectedDriver.requiresConfirmation()) {
								dialogHandler.sendEmptyMessage(0);
                            } else {
								PrintHand.printService.setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDevice, ActivityPrinter.selectedDriver, false, driverCallback);
                            }
						} else {
							dialogHandler.sendEmptyMessage(1);
						}
					}
				}

				@Override
				public void start() {
				}

			});
		} else {
			// Workgroup rows come right after the optional header, so only the header offset is
			// removed. For example, with a header, position 2 maps to index 1.
			Device d = workgroupList.get(position - (displayItems.get(0) instanceof PathHeaderItem ? 1 : 0));
			activePrinter.select(d);
		}
	}

	@Override
	protected void selectPrinter(int position) {
		Object printer = adapter.getItem(position);
		// Rows that are not printers are ignored. If the printer has no discovered device,
		// selectedDevice keeps its previous value.
		if (printer instanceof Printer) {
			ActivityPrinter.selectedPrinter = (Printer) printer;
			// The name is taken from the printer at the pressed row.
			showContextMenu(((Printer) printer).getName(), true, false);
			List<DiscoveredDevice> ipAddresses = ActivityPrinter.selectedPrinter.getDiscoveredDevices();
			if (ipAddresses != null && ipAddresses.size() > 0) {
				ActivityPrinter.selectedDevice = ActivityPrinter.selectedPrinter.getDiscoveredDevices().get(0);
			}
		}
	}

	/**
	 * A checkWifi value of true skips ensureNetworkReady; the dialog callbacks pass true after the
	 * user agrees to scan. A running scan (status 1) only gets the handler reattached. Discovery
	 * restarts only when forceReload is set and no scan is running.
	 */
	private void startSearch(boolean forceReload, boolean checkWifi) {
		// ensureNetworkReady returns false whenever it shows a dialog or starts the search itself
		// on Ethernet, so the search is never started twice.
		if ((checkWifi || ensureNetworkReady(true, forceReload))) {
			if (smbScanner == null) {
				smbScanner = ActivityPrinter.createSmbScanner(scanHandler);
				activePrinter = PrintHand.printService.discoverSmb(smbScanner);
			} else {
				if (smbScanner.status == 1) {
					smbScanner.setHandler(scanHandler);
				} else if (forceReload) {
					smbScanner.setHandler(scanHandler);
					activePrinter = PrintHand.printService.discoverSmb(smbScanner);
				} else {
					smbScanner.setHandler(scanHandler);
				}
			}
			updateStatusText();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, no view is created.
		if (container == null) {
			return null;
		}
		activity = (ActivityBase) getActivity();
		wizardMode = isWizardMode();
		rootView = inflater.inflate(R.layout.fragment_printer_details_smb, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		manualSetupButton = (Button) rootView.findViewById(R.id.button_manual_setup);

		if (wizardMode) {
			// Wizard mode uses the reload button in the bottom panel and hides the top panel.
			scanButton = (Button) rootView.findViewById(R.id.button_reload);
			rootView.findViewById(R.id.top_panel).setVisibility(View.GONE);
			rootView.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		} else {
			scanButton = (Button) rootView.findViewById(R.id.button_scan);
		}

		smbScanner = ActivityPrinter.smbScanner;

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startScan(true);
			}
		});

		manualSetupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrinterManualSetupDialog newFragment = new PrinterManualSetupDialog();
				newFragment.show(getFragmentManager(), "DialogFragmentPrinterManualSetup");
			}
		});

		scanningView = rootView.findViewById(R.id.scanning);
		scanningText = (TextView) rootView.findViewById(R.id.scanning_text);
		parentPathText = (TextView) rootView.findViewById(R.id.smb_parent_text);

		driverCallback = new BaseSetupPrinterCallback(messageHandler);
		emptyView = rootView.findViewById(R.id.text_empty);

		// On a fresh start the lists are first seeded from the scanner's earlier results.
		// startScan then runs, and its status update reads printers and workgroupList, so both
		// must exist by then. After that, the rows are filled in header, workgroups, printers
		// order.
		if (savedInstanceState == null) {
			printers = ListUtils.newArrayList();
			if (smbScanner != null) {
				printers.addAll(smbScanner.getPrinters());
			}
			workgroupList = ListUtils.newArrayList();
			if (smbScanner != null) {
				workgroupList.addAll(smbScanner.getDevices());
			}
			displayItems = ListUtils.newArrayList();
			adapter = new MixedListAdapter(activity, displayItems);
			listView.setAdapter(adapter);
			startScan(false);
			addPathHeader();

			displayItems.addAll(workgroupList);
			displayItems.addAll(printers);
		}

		return rootView;
	}

	/**
	 * Returns true only when Wi-Fi or a hotspot is available. With Ethernet and scanning allowed,
	 * the search is started directly with the check skipped, and the method returns false.
	 * Otherwise a dialog is shown, and the search starts only from the "don't ask" or neutral
	 * button callbacks.
	 */
	private boolean ensureNetworkReady(boolean checkEthernet, final boolean forceReload) {
		if (!AppUtils.isWifiAvailable(activity) && !AppUtils.isHotspotEnabled(activity)) {
			if (checkEthernet && AppUtils.isEthernetConnected(activity)) {
				if (CampaignUtils.isEthernetScanAllowed()) {
					startSearch(forceReload, true);
				} else {
					ConfirmDialog dialog = new ConfirmDialog(activity
							, getResources().getString(R.string.label_ethernet_enabled_smb_wifi_required)
							, R.string.button_ok
							, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							WifiSettingsLauncher.openWifiSettings(activity, 0);
						}
					}, R.string.button_cancel);
					// The "don't ask" choice is stored under the same key used in onPrinterClick,
					// so one choice covers both scanning and connecting.
					dialog.setDontAskOption(
							getResources().getString(R.string.label_check_dontshow) + ", " +
									getResources().getString(R.string.button_scan_anyway).toLowerCase()
							, "dont_show_ethernet_check_dialog", new ConfirmDialog.ConfirmCallback() {
								@Override
								public void onDontAskSkipped() {
									startSearch(forceReload, true);
								}
							});
					dialog.setCancelable(false);
					dialog.setNeutralButton(R.string.button_scan_anyway, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startSearch(forceReload, true);
							dialog.cancel();
						}
					});
					dialog.show();
				}
				return false;
			} else {
				// Without Wi-Fi, a hotspot or Ethernet, the user can only open Wi-Fi settings, and
				// no search is started.
				ConfirmDialog dialog = new ConfirmDialog(activity
						, getResources().getString(R.string.label_smb_wifi_required)
						, R.string.button_ok
						, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						WifiSettingsLauncher.openWifiSettings(activity, 0);
					}
				}, R.string.button_cancel);
				dialog.show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same network check as ensureNetworkReady, but a pass leads to connectToItem for the
	 * tapped position. position is final so the dialog callbacks can use it.
	 */
	@Override
	public void onPrinterClick(ListView l, View v, final int position, long id) {
		if (!AppUtils.isWifiAvailable(this.getActivity()) && !AppUtils.isHotspotEnabled(this.getActivity())) {
			if (AppUtils.isEthernetConnected(activity)) {
				if (CampaignUtils.isEthernetScanAllowed()) {
					connectToItem(position);
				} else {
					ConfirmDialog dialog = new ConfirmDialog(activity
							, getResources().getString(R.string.label_ethernet_enabled_smb_wifi_required)
							, R.string.button_ok
							, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							WifiSettingsLauncher.openWifiSettings(activity, 0);
						}
					}, R.string.button_cancel);
					dialog.setDontAskOption(
							getResources().getString(R.string.label_check_dontshow) + ", " +
									getResources().getString(R.string.button_connect_anyway).toLowerCase()
							, "dont_show_ethernet_check_dialog", new ConfirmDialog.ConfirmCallback() {
								@Override
								public void onDontAskSkipped() {
									connectToItem(position);
								}
							});
					dialog.setCancelable(false);
					dialog.setNeutralButton(R.string.button_connect_anyway, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connectToItem(position);
							dialog.cancel();
						}
					});
					dialog.show();
				}
			} else {
				// With no network at all, the tap only offers Wi-Fi settings and does not connect.
				ConfirmDialog dialog = new ConfirmDialog(activity
						, getResources().getString(R.string.label_smb_wifi_required)
						, R.string.button_ok
						, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						WifiSettingsLauncher.openWifiSettings(activity, 0);
					}
				}, R.string.button_cancel);
				dialog.show();
			}
		} else {
			connectToItem(position);
		}
	}
}
