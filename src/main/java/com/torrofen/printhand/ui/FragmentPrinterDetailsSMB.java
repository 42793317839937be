/*
 * Lists the SMB workgroups, servers and printers found by a network discovery, and lets the user
 * browse into them and set up a printer. The static discoverSmb and discoverCallback are shared by
 * all instances. A discovery started earlier therefore keeps running, and scan only rebinds the
 * callback to this fragment's handler. Progress arrives on the handler as codes 0 to 5. Codes 0 to
 * 4 rebuild the adapter's list as an optional Up row, then shares, then printers, and refresh the
 * status line; code 5 asks for credentials. Clicks pass a Wi-Fi or tethering check before
 * doClickAction moves within the share tree or finds drivers and sets up the chosen printer.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.torrofen.UEH;
import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.AlertDialogBuilder;
import com.torrofen.printhand.ui.widget.SmbAdapter;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printservice.IDiscoverSmb;
import com.torrofen.printservice.IDriverHandle;
import com.torrofen.printservice.IFindDriversCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.ISmbFile;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.Result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FragmentPrinterDetailsSMB extends FragmentPrinterDetails {

	/**
	 * Static, so the active discovery and its share path survive when the fragment is recreated.
	 * addUpLink, drawParentText and the click handlers read its path.
	 */
	private static IDiscoverSmb discoverSmb;
	/**
	 * Static discovery state; status 1 means discovery is running. It is taken from
	 * ActivityPrinter in onCreateView and replaced in scan when null.
	 */
	private static ActivityPrinter.SmbDiscoverCallback discoverCallback;
	
	private Button button_scan;
	private View empty_text;
	private View scanning;
	private TextView scanning_text;
	private TextView smb_parent_text;
	private View root;
	/**
	 * Shares and workgroups at the current path. In list they sit right after the optional Up row,
	 * which doClickAction relies on to map a row position back to an index here.
	 */
	private ArrayList<ISmbFile> smbFilesList;
	/**
	 * Backing list of the SmbAdapter, rebuilt each time in the order Up row (if any), shares,
	 * printers.
	 */
	private ArrayList<Object> list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null container means there is nothing to attach to, so no view is created.
		if (container == null) {
			return null;
		}
		
		mActivity = (ActivityBase)getActivity();
		isWizard = isWizard();
		
		root = inflater.inflate(R.layout.fragment_printer_details_smb, container, false);
		listView = (ListView) root.findViewById(android.R.id.list);
		listView.setOnItemClickListener(mOnClickListener);
		listView.setOnItemLongClickListener(mOnLongClickListener);

		// In the wizard the top panel is hidden and the bottom panel's reload button acts as the
		// scan button.
		if(isWizard) {
			button_scan = (Button) root.findViewById(R.id.button_reload);
			root.findViewById(R.id.top_panel).setVisibility(View.GONE);
			root.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		} else {
			button_scan = (Button) root.findViewById(R.id.button_scan);
		}
		button_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan(true);
			}
		});

		// Picks up discovery state kept by the activity, so results from an earlier scan can be
		// shown without rescanning.
		discoverCallback = ActivityPrinter.smbDiscoverCallback;
		scanning = root.findViewById(R.id.scanning);
		scanning_text = (TextView) root.findViewById(R.id.scanning_text);
		smb_parent_text = (TextView) root.findViewById(R.id.smb_parent_text);
		setupPrinterCallback = new BaseSetupPrinterCallback(setupPrinterHandler);
		empty_text = root.findViewById(R.id.text_empty);
		
		// Only on a fresh start are the lists seeded from the existing callback. scan(false) then
		// rebinds or starts discovery without forcing a restart, and the list is filled as Up row,
		// shares, printers.
		if (savedInstanceState == null) {
			printerList = Lists.newArrayList();
			if (discoverCallback != null) {
				printerList.addAll(discoverCallback.getPrinterList());
			}
			smbFilesList = Lists.newArrayList();
			if (discoverCallback != null) {
				smbFilesList.addAll(discoverCallback.getSmbFilesList());
			}
			
			list = Lists.newArrayList();
			adapter = new SmbAdapter(mActivity, list);
			listView.setAdapter(adapter);
			scan(false);
			addUpLink();
			list.addAll(smbFilesList);
			list.addAll(printerList);
		}
		
		return root ;
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		// Passing false lets the empty text show when there are no results at the top level.
		drawListOrEmpty(false);
	}
	
	private void showScaningStatus() {
		if (isAdded()){
			// status 1: discovery is still running
			if (discoverCallback.status == 1) {
				button_scan.setEnabled(false);
				scanning.setVisibility(View.VISIBLE);
				drawParentText();
				// While discovery is running, the label shows the running total of printers plus
				// shares found so far.
				scanning_text.setText(String.format(getResources().getString(R.string.label_scanning), "" + (discoverCallback.getPrinterList().size() + discoverCallback.getSmbFilesList().size())));
			} else {
				button_scan.setEnabled(true);
				scanning.setVisibility(View.GONE);
				
				int printerCount = discoverCallback.getPrinterList().size();
				int smbCount = discoverCallback.getSmbFilesList().size();
				
				drawParentText();
				// Picks a summary by what was found. For example, 5 shares of which 2 are
				// workgroups and no printers gives the workgroups-and-servers text with 2 and 3.
				if (printerCount == 0 && smbCount > 0) {
					int workgroupCount = discoverCallback.getWorkGroupCount();
					if(workgroupCount == 0) {
						// With no workgroups, every share counts as a server.
						int serverCount = smbCount - workgroupCount;
						scanning_text.setText(String.format(
								getResources().getString(R.string.label_servers_found), 
								serverCount));
					} else if(workgroupCount == smbCount) {
						scanning_text.setText(String.format(
								getResources().getString(R.string.label_workgroups_found), 
								workgroupCount));
					} else {
						int serverCount = smbCount - workgroupCount;
						scanning_text.setText(String.format(
								getResources().getString(R.string.label_workgroups_servers_found), 
								workgroupCount, serverCount));
					}
				} else if (smbCount == 0 && printerCount > 0) {
					scanning_text.setText(String.format(
							getResources().getString(R.string.label_printers_found), 
							printerCount));
				} else if (smbCount > 0 && printerCount > 0) {
					// When both kinds were found, all three counts are shown, with servers taken
					// as shares minus workgroups.
					int workgroupCount = discoverCallback.getWorkGroupCount();
					int serverCount = smbCount - workgroupCount;
					scanning_text.setText(String.format(
							getResources().getString(R.string.label_workgroups_printers_found), 
							workgroupCount, serverCount, printerCount));
				} else {
					scanning_text.setText(getResources().getString(R.string.label_nothing_found));
				}
			}
		}
	}
	
	/**
	 * Returns true at once when Wi-Fi or tethering is on. Otherwise it shows a dialog offering the
	 * Wi-Fi settings and returns false. With Ethernet active, the dialog also offers to scan
	 * anyway, which calls scan with dontCheckConnection true so this check is not repeated.
	 */
	private boolean isConnectionActivated(boolean checkEthernetInterfaces, final boolean forse) {
		
		if (Utils.isWifiActivated(mActivity) || Utils.isTetheringActive(mActivity)) {
				return true;
		}
		if(checkEthernetInterfaces && Utils.isEthernetActive(mActivity)) {
			new AlertDialogBuilder(mActivity, 
					getResources().getString(R.string.label_ethernet_enabled_smb_wifi_required), 
					R.string.button_ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
							}
						}, 
						R.string.button_cancel)
			.addDontShowCheckBox( 
							getResources().getString(R.string.label_check_dontshow) + ", " +
							getResources().getString(R.string.button_scan_anyway).toLowerCase(),
							"dont_show_ethernet_check_dialog", new AlertDialogBuilder.OnDontShowListener() {
								@Override
								public void onDontShow() {
									// The listener given with the don't-show key runs the scan
									// with the connection check skipped.
									scan(forse, true);
								}
							})
			.setCancelable(false)
			.setNeutralButton(R.string.button_scan_anyway, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					FragmentPrinterDetailsSMB.this.scan(forse, true);
					dialog.cancel();
				}
			})
			.show();
		} else {
			new AlertDialogBuilder(mActivity, 
					getResources().getString(R.string.label_smb_wifi_required), 
					R.string.button_ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
							}
						}, 
						R.string.button_cancel)
			.show();
		}
		
		return false;
	}
	
	/**
	 * The one-argument form always runs the connection check first.
	 */
	private void scan(boolean forse) {
		scan(forse, false);
	}
	
	/**
	 * forse true restarts discovery even when a finished callback exists; otherwise results
	 * already held are reused. Every branch points the callback at this fragment's handler, so
	 * messages reach the current instance.
	 */
	private void scan(boolean forse, boolean dontCheckConnection) {
		
		if (!dontCheckConnection && !isConnectionActivated(true, forse)) {
			return;
		}
		
		if (discoverCallback == null) {
			// новое сканирование
			discoverCallback = ActivityPrinter.getSmbDiscoverCallback(handler);
			discoverSmb = PrintHand.printersManager.startDiscoverSmb(discoverCallback);
		} else if (discoverCallback.status == 1) {
			// текущее сканирование
			discoverCallback.setHandler(handler);
		} else if (forse) {
			// новое сканирование
			discoverCallback.setHandler(handler);
			discoverSmb = PrintHand.printersManager.startDiscoverSmb(discoverCallback);
		}else {
			// старый каллбек
			discoverCallback.setHandler(handler);
		}
		
		// The status line is refreshed right away, so a reused finished callback shows its totals
		// without waiting for a message.
		showScaningStatus();
	}
	
	/**
	 * Receives discovery events by msg.what: 0 a new printer list in obj, 1 processing, 2
	 * finished, 3 failed with a Result in obj, 4 a new share list in obj, 5 credentials needed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: { 
				// сканировано совсем чуть-чуть
				try {
					printerListClear();
					// Unchecked cast: for code 0, obj is expected to hold the printer list.
					printerList.addAll((List<IPrinter>)msg.obj);

					// list can be null when the view was built from saved state, because
					// onCreateView only creates it when savedInstanceState is null.
					if (list == null) {
						list = Lists.newArrayList();
					}
					list.clear();
					addUpLink();
					list.addAll(smbFilesList);
					list.addAll(printerList);
					// In the wizard, the list's height is recomputed from its rows 100 ms later,
					// so it runs after the adapter change below has been applied.
					if(FragmentPrinterDetailsSMB.this.isWizard) {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								UIUtils.setListViewHeightBasedOnChildren((ListView) root.findViewById(android.R.id.list));
							}
						}, 100);
					}
					// Errors from the adapter or the status refresh are reported but do not stop
					// the rest of the handling.
					try {
						adapter.notifyDataSetChanged();
						showScaningStatus();
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
					}
				} catch (Exception e) {
					UEH.reportThrowable(e);
				}

			}
			break;
			case 1:  
			{
				// процессинг данных
				try {
					printerListClear();
					// The list is rebuilt from the current shares and printers so the Up row
					// appears only once; drawListOrEmpty(true) keeps the list visible during
					// processing.
					list.clear();
					addUpLink();
					list.addAll(smbFilesList);
					list.addAll(printerList);
					if(FragmentPrinterDetailsSMB.this.isWizard) {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								UIUtils.setListViewHeightBasedOnChildren((ListView) root.findViewById(android.R.id.list));
							}
						}, 100);
					}
					try {
						adapter.notifyDataSetChanged();
						showScaningStatus();
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
					}
					drawListOrEmpty(true);
				} catch (Exception e) {
					UEH.reportThrowable(e);
				}
			}
			break;
			case 2: 
			{
				// отсканировано все
				try {
					// Discovery is done, so the status dialog opened by a click is closed.
					mActivity.stopStatusDialog();
					if (list == null) {
						list = Lists.newArrayList();
					}
					list.clear();
					addUpLink();
					list.addAll(smbFilesList);
					list.addAll(printerList);
					if(FragmentPrinterDetailsSMB.this.isWizard) {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								UIUtils.setListViewHeightBasedOnChildren((ListView) root.findViewById(android.R.id.list));
							}
						}, 100);
					}
					try {
						adapter.notifyDataSetChanged();
						showScaningStatus();
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
					}
					// Passing false lets the empty text appear now that no more results are
					// coming.
					drawListOrEmpty(false);

				} catch (Exception e) {
					UEH.reportThrowable(e);
				}
			}
			break;
			case 3: 
			{
				// ошибка сканирования
				try {
					if (list == null) {
						list = Lists.newArrayList();
					}
					list.clear();
					addUpLink();
					// On failure both lists are reloaded from whatever the callback holds, so
					// partial results stay visible under the error dialog.
					printerList = Lists.newArrayList();
					if (discoverCallback != null) {
						printerList.addAll(discoverCallback.getPrinterList());
					}
					smbFilesList = Lists.newArrayList();
					if (discoverCallback != null) {
						smbFilesList.addAll(discoverCallback.getSmbFilesList());
					}
					list.addAll(smbFilesList);
					list.addAll(printerList);
					if(FragmentPrinterDetailsSMB.this.isWizard) {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								UIUtils.setListViewHeightBasedOnChildren((ListView) root.findViewById(android.R.id.list));
							}
						}, 100);
					}
					try {
						adapter.notifyDataSetChanged();
						showScaningStatus();
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
					}
					drawListOrEmpty(false);
					drawParentText();
					mActivity.showErrorDialog((Result)msg.obj);
					mActivity.stopStatusDialog();
				} catch (Exception e) {
					UEH.reportThrowable(e);
				}
			}
			break;
			case 4: { // новые данные
					
				// A new share list replaces the old one, while the printers are kept.
				if (smbFilesList == null) {
					smbFilesList = Lists.newArrayList();
				}
				smbFilesList.clear();
				smbFilesList.addAll((List<ISmbFile>)msg.obj);
					
				if (list == null) {
					list = Lists.newArrayList();
				}
				list.clear();
				addUpLink();
				list.addAll(smbFilesList);
				list.addAll(printerList);
				if(FragmentPrinterDetailsSMB.this.isWizard) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							UIUtils.setListViewHeightBasedOnChildren((ListView) root.findViewById(android.R.id.list));
						}
					}, 100);
				}
				try {
					adapter.notifyDataSetChanged();
					showScaningStatus();
				} catch (Exception e) {
					e.printStackTrace();
					UEH.reportThrowable(e);
				}
				
			}
			break;
			case 5: // требуется логин/пароль
			{

				// The login row is made visible so the dialog asks for both user name and
				// password.
				final View view_dialog_authorization = LayoutInflater.from(mActivity).inflate(R.layout.dialog_authorization, null);
				view_dialog_authorization.findViewById(R.id.login_label).setVisibility(View.VISIBLE);
				view_dialog_authorization.findViewById(R.id.login_edit).setVisibility(View.VISIBLE);
				
				new AlertDialog.Builder(mActivity)
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(R.string.label_password_smb_required)
				.setView(view_dialog_authorization)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText et = (EditText) view_dialog_authorization.findViewById(R.id.login_edit);
						String login = et.getText().toString();
						EditText et1 = (EditText) view_dialog_authorization.findViewById(R.id.password_edit);
						String password = et1.getText().toString();
						
						// The credentials go back to the running discovery, which continues from
						// there.
						discoverSmb.login(login, password);
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mActivity.stopStatusDialog();						
					}
				})
				.create().show();
				
			}
			break;
			}
		}
	};
	
	/**
	 * Adds the Up row only when the discovery has a non-empty current path, that is, when browsing
	 * below the top level. Callers run it right after list.clear() so Up sits at index 0.
	 */
	private void addUpLink() {
		if (discoverSmb != null &&  discoverSmb.getPathFilesName().size() > 0) {
			list.add(new Up());
		}
	}
	
	private void drawListOrEmpty(boolean drawList) {
		if (mActivity != null && !mActivity.isFinishing() && printerList != null) {
			if (smbFilesList == null) {
				smbFilesList = Lists.newArrayList();
			}
			// drawList true forces the list to show. Otherwise the list counts as empty only with
			// no printers, no shares and no current path to go up from.
			boolean empty = !drawList && printerList.size() == 0 && smbFilesList.size() == 0 && (discoverSmb == null || discoverSmb.getPathFilesName().size() == 0);
			// The empty text is held back while the scanning indicator is visible.
			empty_text.setVisibility(empty && scanning.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			root.findViewById(android.R.id.list).setVisibility(empty ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Opens the status dialog and then acts on the row. Up moves the share path up, a printer
	 * starts driver lookup and setup, and any other row is a share to move into.
	 */
	private void doClickAction(int position) {
		mActivity.startStatusDialogProcess();
		if (list == null) {
			list = Lists.newArrayList();
		}
		// The Up row can only be at position 0.
		if (position == 0 && list.get(position) instanceof Up) {
			discoverSmb.moveUp();
		} else if (list.get(position) instanceof IPrinter) {
			if (smbFilesList == null) {
				smbFilesList = Lists.newArrayList();
			}
			
			ActivityPrinter.printer = (IPrinter) list.get(position);
			
			PrintHand.printersManager.findDrivers(
					ActivityPrinter.printer, 
					new IFindDriversCallback() {

				@Override
				public void start() {}

				@Override
				public void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> driverHandles) {
					List<ITransportType> transportList = ActivityPrinter.printer.getTransportTypeList();
					if (transportList != null && transportList.size() > 0) {
						ActivityPrinter.defaultTransportType = ActivityPrinter.printer.getTransportTypeList().get(0);
						List<IDriverHandle> driveHandlesList = driverHandles.get(ActivityPrinter.defaultTransportType);
						if ( driveHandlesList != null && driveHandlesList.size() > 0 ) {
							ActivityPrinter.defaultDriverHandle = driverHandles.get(ActivityPrinter.defaultTransportType).get(0);
							if(ActivityPrinter.defaultDriverHandle.isGeneric()) {
								FragmentPrinterDetailsSMB.this.handlerDriverNotFound.sendEmptyMessage(0);
							} else {
								PrintHand.printersManager.setup(ActivityPrinter.printer, ActivityPrinter.defaultDriverHandle, ActivityPrinter.defaultTransportType, false, setupPrinterCallback);
							}
						} else {
							FragmentPrinterDetailsSMB.this.handlerDriverNotFound.sendEmptyMessage(1);
						}
					}
				}

			});
		} else {
			
			// Shares follow the Up row directly, so this offset maps a position to smbFilesList.
			// For example, with Up, two shares and a printer, position 2 gives index 1, the second
			// share.
			int upLinkOffset = list.get(0) instanceof Up ? 1 : 0;
			
			ISmbFile smb = smbFilesList.get(position - upLinkOffset);
			discoverSmb.move(smb);
		}
	}
	
	/**
	 * Clicks pass the same Wi-Fi or tethering check as scanning. With only Ethernet active, the
	 * user can connect anyway, which runs doClickAction for the captured position.
	 */
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		
		if (!Utils.isWifiActivated(getActivity()) && !Utils.isTetheringActive(getActivity())) {
			if (Utils.isEthernetActive(mActivity)) {
				new AlertDialogBuilder(mActivity, 
						getResources().getString(R.string.label_ethernet_enabled_smb_wifi_required), 
						R.string.button_ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
								}
							}, 
							R.string.button_cancel)
				.addDontShowCheckBox( 
								getResources().getString(R.string.label_check_dontshow) + ", " +
								getResources().getString(R.string.button_connect_anyway).toLowerCase(),
								"dont_show_ethernet_check_dialog", new AlertDialogBuilder.OnDontShowListener() {
									@Override
									public void onDontShow() {
										FragmentPrinterDetailsSMB.this.doClickAction(position);
									}
								})
				.setCancelable(false)
				.setNeutralButton(R.string.button_connect_anyway, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						FragmentPrinterDetailsSMB.this.doClickAction(position);
						dialog.cancel();
					}
				})
				.show();
			} else {
				new AlertDialogBuilder(mActivity, 
						getResources().getString(R.string.label_smb_wifi_required), 
						R.string.button_ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
								}
							}, 
							R.string.button_cancel)
				.show();
			}
			return;
		}
		doClickAction(position);
	}
	
	/**
	 * Shows the current share path joined with " | ", so [A, B] becomes "A | B", and hides the
	 * label when the path is empty.
	 */
	private void drawParentText() {
		if (discoverSmb != null) {
			List<String> names = discoverSmb.getPathFilesName();
			
			int len = names.size();
			String text = "";
			for(int i = 0; i < len; i++) {
				text += (i == 0 ? "" : " | ") + names.get(i);
			}
			smb_parent_text.setVisibility(("".equals(text) ? View.GONE : View.VISIBLE));
			smb_parent_text.setText(text);
		}
	}
	
	/**
	 * A long press on a printer row selects it, opens its context menu and sets the default
	 * transport to its first one; other rows are ignored.
	 */
	@Override
	protected void onListItemLongClick(int position) {
		
		Object printer = adapter.getItem(position);
		if (printer instanceof IPrinter) {
			ActivityPrinter.printer = (IPrinter)printer;
			showContextMenu(((IPrinter) printer).getName(), true, false);

			List<ITransportType> transportList = ActivityPrinter.printer.getTransportTypeList();
			if (transportList != null && transportList.size() > 0) {
				ActivityPrinter.defaultTransportType = ActivityPrinter.printer.getTransportTypeList().get(0);
			}
		}
		
	} 
	
	/**
	 * Marker type for the Up row, told apart from shares and printers by instanceof.
	 */
	public static class Up {}
}
