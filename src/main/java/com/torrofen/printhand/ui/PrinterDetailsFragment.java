/*
 * Base screen for a printer list: it shows a list with a slogan, opens a context menu for choosing
 * a driver on long press, and reacts to printer-setup progress. newInstance picks a subclass from
 * a type string and stores the type and the wizard flag as arguments. Setup results arrive as
 * Messages on messageHandler and dialogHandler, which drive the progress display, driver prompts,
 * analytics and finishing the activity. Selection is shared through static fields on
 * ActivityPrinter, so selectPrinter must run before the menu actions that set up or rename a
 * printer.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.util.PrinterStorage;
import app.analytics.events.Analytics;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class PrinterDetailsFragment extends DetailsFragment {

	/**
	 * Host activity used for progress display, error handling and finishing; both handlers ignore
	 * messages while it is null or finishing.
	 */
	protected ActivityBase activity;

	/**
	 * Adapter of the list; selectPrinter reads items from it by position, and setup messages
	 * refresh it when it is present.
	 */
	protected BaseAdapter adapter;

	/**
	 * Callback passed to both setupPrinter calls made from the dialogs here.
	 */
	protected BaseSetupPrinterCallback driverCallback;

	/**
	 * Printers backing the list; selectPrinter reads names from it at adapter positions, and
	 * renamePrinter saves a copy of it as the recent list.
	 */
	protected List<Printer> printers;

	protected boolean wizardMode;

	protected boolean noConnection = false;
	
	protected View rootView;
	protected ListView listView;

	protected final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			onPrinterClick((ListView)l, v, position, id);
		}
		
	};
	
	/**
	 * Hook for a plain tap on a list row; it does nothing here.
	 */
	public void onPrinterClick(ListView l, View v, int position, long id){
		
	}

	protected final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		// A long press selects the row's printer and opens its context menu; returning true
		// consumes the press so no plain click follows.
		public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
			selectPrinter(position);
			return true;
		}

	};

	/**
	 * Receives setup progress and outcome messages, keyed by the BaseSetupPrinterCallback message
	 * codes, on the Looper of the thread that created the fragment.
	 */
	protected class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Drops messages once the activity is gone or finishing or the fragment is detached,
			// since getResources and the dialogs below need an attached fragment.
			if (activity == null || activity.isFinishing() || !isAdded()) {
				return;
			}

			switch (msg.what) {
				case BaseSetupPrinterCallback.MESSAGE_STOP_STATUS_DIALOG: {
					activity.dismissProgress();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				}
				case BaseSetupPrinterCallback.MESSAGE_LIBRARY_NOT_FOUND: {
	
					// In wizard mode the wizard moves to its driver step instead of showing a
					// dialog.
					if (wizardMode) {
						((ActivityWizard)activity).showStepWithValue("driver", "NO_DRIVER_SELECTION");
					} else {
						Resources resource = getResources();
						String message = resource.getString(R.string.dialog_install_drivers_text);
						ConfirmDialog dialog = new ConfirmDialog(
								activity,
								message,
								R.string.button_install,
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
										// Retries setup for the selected printer, device and
										// driver with the fourth argument true, where the
										// generic-driver path passes false.
										PrintHand.printManager.setupPrinter(
												ActivityPrinter.selectedPrinter,
												ActivityPrinter.selectedDevice,
												ActivityPrinter.selectedDriver,
												true,
												driverCallback);
									}
								},
								R.string.button_cancel
							);
						dialog.setCancelable(false);
						dialog.show();
					}
					
					// Progress is dismissed in both modes once the prompt or wizard step is shown.
					activity.dismissProgress();
					break;
				}
				case BaseSetupPrinterCallback.MESSAGE_UPDATE_STATUS_DIALOG: {
					// The percentage is read from the message data under the key percent; a
					// missing key yields 0.
					activity.updateProgress(msg.getData().getInt("percent"));
					break;
				}
				case BaseSetupPrinterCallback.MESSAGE_START_STATUS_DIALOG: {
					activity.showProgressMessage(getResources().getString(R.string.label_processing));
					break;
				}
				case BaseSetupPrinterCallback.MESSAGE_PRINTER_SETUP_FINISHED: {
					Printer printer = PrintHand.printManager.getCurrentPrinter();
					if (printer != null) {
						Hashtable<String, String> attributes = new Hashtable<String, String>();
						String category = getPrinterCategory(printer);
						// Only local printers get protocol and connection attributes; cloud
						// printers are logged with an empty attribute table.
						if (category.contains("local")) {
							int separatorIndex = ((DeviceAddress) printer.getDevices().get(0)).getAddress().indexOf("://");
							if (separatorIndex > 0) {
								attributes.put("protocol", printer.getDevices().get(0).getAddress().substring(0, separatorIndex));
							}
							// Type codes 1, 4 and 12 map to Bluetooth, USB and WiFiDirect; every
							// other type is logged as WiFi.
							switch (printer.getType()) {
								case 1:
									attributes.put("connection", "Bluetooth");
									break;
								case 4:
									attributes.put("connection", "USB");
									break;
								case 12:
									attributes.put("connection", "WiFiDirect");
									break;
								default:
									attributes.put("connection", "WiFi");
									break;
							}
						}
						Analytics.logEvent("Printers " + category, attributes);
						// The table is cleared and reused so the second event carries only the
						// category.
						attributes.clear();
						attributes.put("type", category);
						Analytics.logEvent("Printers", attributes);
					}
					// Wizard mode advances to the test print step; otherwise the activity finishes
					// with RESULT_FIRST_USER.
					if (wizardMode) {
						activity.dismissProgress();
						((ActivityWizard)activity).showStepWithValue("test_print", "NO_DRIVER_SELECTION");
					} else {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						activity.dismissProgress();
						activity.setResult(Activity.RESULT_FIRST_USER);
						activity.finish();
					}
					break;
				}
				case BaseSetupPrinterCallback.MESSAGE_ERROR: {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					activity.dismissProgress();
					// msg.obj must be an OperationStage for this message, or the casts fail.
					activity.handlePrintError((OperationStage) msg.obj);
					if (((OperationStage) msg.obj).getResult() == PrintResult.ERROR_NO_CONNECTION) {
						noConnection = true;
					}
					break;
				}
			}
		}

	}

	protected MessageHandler messageHandler = new MessageHandler();

	/**
	 * Creates the fragment for the given printer type.
	 *
	 * @param type         The printer type, also stored in the fragment arguments.
	 * @param isWizardMode Should it be opened in wizard mode or not.
	 * @return Returns the new fragment.
	 */
	public static PrinterDetailsFragment newInstance(String type, boolean isWizardMode) {

		PrinterDetailsFragment printer;
		// The types recent, cloud, smb and business each map to their own subclass, the five
		// discovery types share PrinterListFragment, and any other value, including null, yields
		// this base class.
		if ("recent".equals(type)) {
			printer = new PrinterListFragment2();
		} else if ("cloud".equals(type)) {
			printer = new CloudPrintersFragment();
		} else if ("smb".equals(type)) {
			printer = new SmbPrinterListFragment();
		} else if ("wifi".equals(type) || "bluetooth".equals(type) || "wifidirect".equals(type) || "usb".equals(type) || "scanwifi".equals(type)) {
			printer = new PrinterListFragment();
		} else if ("business".equals(type)) {
			printer = new PrinterCloudFragment();
		} else {
			printer = new PrinterDetailsFragment();
		}

		// The type and the wizard flag live in the arguments, which getType2 and isWizardMode read
		// back, so they persist when the framework recreates the fragment.
		Bundle arguments = new Bundle();
		arguments.putString("type", type);
		arguments.putBoolean("is_wizard", isWizardMode);
		printer.setArguments(arguments);

		return printer;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected void loadPrinters() {
		// The first call fetches the list from ListUtils; later calls only empty that same list
		// object, so references to it stay valid.
		if (printers != null) {
			printers.clear();
		} else {
			printers = ListUtils.getPrinterList();
		}
	}

	public void chooseDriver() {
		// Tablets show the driver browser as a dialog; other devices start the browser activity
		// with request code 11, which onActivityResult answers by finishing.
		if (DeviceUtils.isTablet(activity)) {
			DriversBrowserFragment fragment = DriversBrowserFragment.newInstance(false, false, false);
			fragment.show(getFragmentManager(), "dialog");
		} else {
			startActivityForResult(new Intent().setClass(activity, ActivityDriversBrowser.class), 11);
		}
	}

	private void renamePrinter(String name) {
		// Renames ActivityPrinter.selectedPrinter, so selectPrinter must have run first.
		Printer printer = ActivityPrinter.selectedPrinter;
		printer.setDescription(name);
		// The current printer is stored on its own; any other printer is saved through a copy of
		// the whole printers list as the recent list.
		if (PrintHand.printManager.getCurrentPrinter() == printer) {
			PrinterStorage.saveCurrentPrinter(printer);
		} else {
			PrinterStorage.saveRecentPrinters(new LinkedList<Printer>(printers));
		}
	}

	/**
	 * Shows a two-row menu in which row 0 chooses a driver and row 1 edits the description; select
	 * and changeDescr enable the rows.
	 */
	protected void showContextMenu(String title, final boolean select, final boolean changeDescr) {

		final String[] items = new String[2];
		items[0] = getResources().getString(R.string.button_select_manually);
		items[1] = getResources().getString(R.string.button_edit_description);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final LayoutInflater layout = getActivity().getLayoutInflater();
		View view = layout.inflate(R.layout.dialog_context_menu, null);
		builder.setView(view);

		builder.setTitle(title);

		final ListView listView = (ListView) view.findViewById(R.id.list_context_menu);
		listView.setAdapter(new BaseAdapter() {

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				boolean enable = true;
				if ((!select) && (position == 0)) {
					enable = false;
				} else if ((!changeDescr) && (position == 1)) {
					enable = false;
				}
				return enable;
			}

			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public Object getItem(int position) {
				return items[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView title;
				TextView description;
				if (convertView == null) {
					convertView = layout.inflate(R.layout.context_menu_item, null);
				}
				title = (TextView) convertView.findViewById(R.id.item_text);
				description = (TextView) convertView.findViewById(R.id.item_description);
				title.setText(items[position]);
				description.setText(R.string.label_edit_descr_after_install);
				// The note about editing after install appears only under a disabled description
				// row.
				if ((!changeDescr) && (position == 1)) {
					description.setVisibility(View.VISIBLE);
				} else {
					description.setVisibility(View.GONE);
				}
				if (PrintHand.darkTheme) {
					convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_list_bg));
				} else {
					convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg));
				}
				ColorStateList colors;
				if (PrintHand.darkTheme) {
					colors = getResources().getColorStateList(R.color.button_color_dark);
				} else {
					colors = getResources().getColorStateList(R.color.button_color);
				}
				// Disabled rows get the secondary color so they look inactive; enabled rows use
				// the theme's state list.
				if (((!select) && (position == 0)) || ((!changeDescr) && (position == 1))) {
					title.setTextColor(getResources().getColor(R.color.button_color_secondary));
				} else {
					title.setTextColor(colors);
				}
				return convertView;
			}

		});
		final AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				switch (position) {
					case 0:
						chooseDriver();
						break;
					case 1:
						showEditDescriptionDialog();
						break;
				}
				dialog.dismiss();
			}

		});

		dialog.show();
	}

	/**
	 * Stores the pressed printer in ActivityPrinter and opens its menu; adapter items that are not
	 * printers are ignored.
	 */
	protected void selectPrinter(int position) {
		Object item = adapter.getItem(position);
		if (item instanceof Printer) {
			ActivityPrinter.selectedPrinter = (Printer) item;

			int type = ActivityPrinter.selectedPrinter.getType();
			// The title is taken from printers at the same position, so adapter order must match
			// printers. Driver choice is disabled for types 2 and 5, and description editing is
			// always disabled here.
			showContextMenu(printers.get(position).getName(), (type != 2) && (type != 5), false);
			List<DiscoveredDevice> devices = ActivityPrinter.selectedPrinter.getDevices();
			// With no devices, the previously selected device is left in place.
			if (devices != null && devices.size() > 0) {
				ActivityPrinter.selectedDevice = ActivityPrinter.selectedPrinter.getDevices().get(0);
			}
		}
	}

	@Override
	public String getType2() {
		return getArguments().getString("type");
	}

	public boolean isWizardMode() {
		return getArguments().getBoolean("is_wizard");
	}

	/**
	 * Passes each view's text, the [b] marker and a bold span to AppUtils.styleBetweenMarkers, and
	 * sets the result back as spannable text.
	 */
	private void boldText(TextView... textView) {
		for (TextView tv : textView) {
			tv.setText(AppUtils.styleBetweenMarkers(tv.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}
		
	    rootView = inflater.inflate(R.layout.fragment_printer_details, null);
	    listView = (ListView)rootView.findViewById(android.R.id.list);
	    listView.setOnItemClickListener(itemClickListener);
	    listView.setOnItemLongClickListener(itemLongClickListener);
	    TextView slogan = (TextView)rootView.findViewById(R.id.text_slogan);
	    // The slogan embeds the app name, is bolded by boldText and is hidden for OEM and partner
	    // editions.
	    slogan.setText(getString(R.string.label_slogan, getString(R.string.app_name)));
	    boldText(slogan);
	    if (CampaignUtils.isOemEdition() || CampaignUtils.isPartnerEdition()) {
	    	slogan.setVisibility(View.GONE);
	    }
	    
	    return rootView;
	    
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Asks for a new description and passes it to renamePrinter on OK.
	 */
	private void showEditDescriptionDialog() {
		final EditText editText = new EditText(getActivity());
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_edit_description_title);
		builder.setView(editText);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = editText.getText().toString();
				renamePrinter(name);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		editText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				// OK is enabled only while the text is non-empty, so an empty name never reaches
				// renamePrinter; whitespace-only text is accepted.
				if ((s == null) || (s.length() == 0)) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}

		});
		// Disabled after show because getButton returns null until the dialog is shown; the field
		// starts empty.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 comes from chooseDriver; the activity finishes with RESULT_FIRST_USER
		// whatever the result code.
		if (requestCode == 11) {
			activity.setResult(Activity.RESULT_FIRST_USER);
			activity.finish();
		}
	}

	public String getPrinterCategory(Printer printer) {
		boolean isLocal = false;
		if ((!printer.getDevices().get(0).getId().endsWith(".local.")) && (!printer.getDevices().get(0).getId().startsWith("smb://"))
				&& (printer.getDevices().get(0).getId().endsWith("cloudprint.google."))) {
			isLocal = false;
		} else {
			isLocal = true;
		}
		return isLocal ? "local" : "cloud";
	}

	/**
	 * Handles driver lookup outcomes: what 0 offers a generic driver and what 1 reports that no
	 * driver was found. The same lifecycle guard as in MessageHandler applies.
	 */
	protected Handler dialogHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			if (activity == null || activity.isFinishing() || !isAdded()) {
				return;
			}

			Resources res = getResources();

			AlertDialog.Builder builder;

			switch (msg.what) {
				case 0: {
	
					// In wizard mode the wizard shows its choose_driver step instead of the
					// dialog.
					if (wizardMode) {
						ActivityWizard activityWizard = (ActivityWizard) activity;
						activityWizard.showProgress("choose_driver");
						activity.dismissProgress();
					} else {
						String message = res.getString(R.string.dialog_generic_driver_found_text);
						builder = new ConfirmDialog(
								activity,
								message,
								R.string.button_use_generic,
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										// Accepting the generic driver runs setup with the fourth
										// argument false, unlike the install path in
										// MessageHandler.
										PrintHand.printManager.setupPrinter(
												ActivityPrinter.selectedPrinter,
												ActivityPrinter.selectedDevice,
												ActivityPrinter.selectedDriver,
												false,
												driverCallback
											);
									}
								},
								R.string.button_cancel
							).setCancelable(false);
						// The neutral button lets the user pick a driver manually instead.
						builder.setNeutralButton(
								res.getString(R.string.button_select_manually),
								new DialogInterface.OnClickListener() {
		
									@Override
									public void onClick(DialogInterface dialog, int which) {
										chooseDriver();
										dialog.cancel();
									}
								}
							);
						builder.show();
						activity.dismissProgress();
					}
					break;
				}
	
				// With no driver found, the only options are manual choice or cancel.
				case 1: {
					String message = res.getString(R.string.dialog_driver_not_found_text);
					builder = new ConfirmDialog(
							activity,
							message,
							R.string.button_select_manually,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									chooseDriver();
									dialog.cancel();
								}
							},
							R.string.button_cancel
						).setCancelable(false);
					builder.show();
					activity.dismissProgress();
					break;
				}
	
			}
		}
		
	};
	
}
