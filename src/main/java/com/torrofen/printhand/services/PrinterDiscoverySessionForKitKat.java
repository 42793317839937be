/*
 * Runs an Android print-framework discovery session that reports the app's Wi-Fi, Bluetooth and
 * USB printers to the system print dialog. Starting discovery posts the recent and current
 * printers, then restarts network discovery, and every printer list found is passed through
 * printerFoundHandler. That handler keys each printer by a PrinterId made from its name, adds new
 * ones without capabilities and keeps discoveredPrintersMap current. When the system tracks a
 * printer, only the app's current printer with loaded options is reported with capabilities; any
 * other printer opens the setup activity. A later printer_setup broadcast then reports the current
 * printer with capabilities.
 */
package com.torrofen.printhand.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printservice.IDiscoverCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.printerparameters.Paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterDiscoverySessionForKitKat extends PrinterDiscoverySession {

	/**
	 * Action of the local broadcast that asks this session to report the newly set-up current
	 * printer with capabilities.
	 */
	public final static String BROADCAST_SETUP = "printer_setup";

	private PrintService printService;

	private PrintersManager printersManager;
	
	/**
	 * Maps the name-derived PrinterId back to the app's printer; two printers with the same name
	 * share one entry.
	 */
	private HashMap<PrinterId, IPrinter> discoveredPrintersMap = new HashMap<PrinterId, IPrinter>();

	public PrinterDiscoverySessionForKitKat(PrintService printService) {
		this.printService = printService;
		// Registered for the session's lifetime and unregistered in onDestroy.
		printService.registerReceiver(printerSetupReceiver, new IntentFilter(BROADCAST_SETUP));
		printersManager = PrintHand.printersManager;
	}

	private final BroadcastReceiver printerSetupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BROADCAST_SETUP.equals(intent.getAction())) {
				// The setup result is taken from the manager's current printer, not from the
				// intent.
				IPrinter printer = printersManager.getCurrentPrinter();
				if (printer != null) {
					PrinterId id = printService.generatePrinterId(printer.getName());
					discoveredPrintersMap.put(id, printer);
					addPrinter(id, printer, true);
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		try {
			printService.unregisterReceiver(printerSetupReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
		// Known printers are posted before discovery starts, so they can appear before any scan
		// result.
		addRecentPrinters();
		// Stopping first lets repeated discovery starts restart Wi-Fi and Bluetooth scans instead
		// of overlapping them.
		printersManager.stopDiscoverWiFi();
		printersManager.stopDiscoverBluetooth();
		printersManager.startDiscoverWiFi(discoverCallback);
		printersManager.startDiscoverBluetooth(discoverCallback);
		printersManager.startDiscoverUSB(discoverCallback);
	}

	@Override
	public void onStartPrinterStateTracking(PrinterId printerId) {
		IPrinter printer = discoveredPrintersMap.get(printerId);
		if (printer != null) {
			IPrinter currentPrinter = printersManager.getCurrentPrinter();
			// Capabilities can only be built from a loaded option list, so a current printer with
			// no options is treated like any other printer.
			if ((currentPrinter != null) && (currentPrinter.equals(printer))
					&& (currentPrinter.getOptions() != null) && (!currentPrinter.getOptions().isEmpty())) {
				addPrinter(printerId, currentPrinter, true);
			} else {
				addPrinter(printerId, printer, false);
				// The printer is reported without capabilities first, then the setup activity is
				// started; its completion comes back through printerSetupReceiver.
				setupPrinter(printerId, printer);
			}
		}
	}

	@Override
	public void onStopPrinterDiscovery() {
		printersManager.stopDiscoverWiFi();
		printersManager.stopDiscoverBluetooth();
	}

	@Override
	public void onStopPrinterStateTracking(PrinterId printerId) {
	}

	@Override
	public void onValidatePrinters(List<PrinterId> printerIds) {
		IPrinter currentPrinter = printersManager.getCurrentPrinter();
		for (PrinterId id : printerIds) {
			IPrinter printer = discoveredPrintersMap.get(id);
			if (printer != null) {
				// The stored printer is replaced by the current printer instance when they are
				// equal, so its latest options are used.
				if (printer.equals(currentPrinter)) {
					addPrinter(id, currentPrinter, true);
				} else {
					addPrinter(id, printer, false);
				}
			}
		}
	}

	private void setupPrinter(PrinterId id, IPrinter printer) {
		// Handed to the activity through a static field, because the intent carries no printer.
		ActivityPrinter.printer = printer;
		Intent intent = new Intent("com.torrofen.printhand.action.setup.printer.from.service");
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		printService.startActivity(intent);
	}

	private void addRecentPrinters() {
		List<IPrinter> printers = printersManager.getRecentPrintersList();
		IPrinter current = printersManager.getCurrentPrinter();
		// When the current printer is also recent, both have the same name-derived id, so the
		// handler reports it only once.
		if (current != null) printers.add(current);
		// Sent through the same handler as discovery results, so deduplication and map updates
		// follow one path.
		Message msg = Message.obtain(printerFoundHandler, 0, printers);
		msg.sendToTarget();
	}

	private void addPrinter(PrinterId id, IPrinter printer, boolean createCapabilities) {
		String typeString = null;
		// Types 0, 5, 6, 7, 9 and 10 are labeled Wi-Fi, 1 Bluetooth and 4 USB; any other type
		// leaves typeString null, which concatenation prints as "null".
		if ((printer.getType() == 0)
				|| (printer.getType() == 9)
				|| (printer.getType() == 10)
				|| (printer.getType() == 5)
				|| (printer.getType() == 6)
				|| (printer.getType() == 7)) {
			typeString = printService.getString(R.string.prnt_wifi);
		} else if (printer.getType() == 1) {
			typeString = printService.getString(R.string.prnt_bluetooth);
		} else if (printer.getType() == 4) {
			typeString = printService.getString(R.string.prnt_usb);
		}
		PrinterInfo.Builder builder = new PrinterInfo.Builder(id, printer.getName() + " (" + typeString + ")", PrinterInfo.STATUS_IDLE);
		if (createCapabilities) {
			PrinterCapabilitiesInfo.Builder capBuilder = new PrinterCapabilitiesInfo.Builder(id);
			List<IPrinterOption> options = printer.getOptions();
			if (options == null) {
				options = new ArrayList<IPrinterOption>();
			}
			List<PrintAttributes.MediaSize> sizes = new ArrayList<PrintAttributes.MediaSize>();
			int defaultIndex = 0;

			for (IPrinterOption option : options) {
				// Only the first option whose id contains "paper" is used; the break after its
				// values skips any later ones.
				if (!option.getId().contains("paper")) {
					continue;
				}
				IPrinterOptionValue opt = printer.getOptionValue(option);
				List<IPrinterOptionValue> list = printer.getOptionValuesList(option);
				for (IPrinterOptionValue value : list) {
					// Every value of that option is expected to be a Paper.
					Paper paper = (Paper) value;
					String id1 = paper.getId();
					String name = paper.getName();
					int width = paper.width;
					int height = paper.height;

					if ((id1 != null) && (id1.length() > 0) 
							&& (name != null) && (name.length() > 0) 
							&& (width > 0) && (height > 0)) {
						// Converts points to mils, e.g. 612x792 points becomes 8500x11000. Papers
						// with an empty id or name or non-positive size are skipped; the current
						// value, or else the first, is marked default.
						if (id1.equals(opt.getId())) {
							defaultIndex = sizes.size();
						}
						sizes.add(new PrintAttributes.MediaSize(id1, name, width * 1000 / 72, height * 1000 / 72));
					}
				}
				break;
			}
			for (int i = 0; i < sizes.size(); i++) {
				capBuilder.addMediaSize(sizes.get(i), i == defaultIndex);
			}

			// Resolution and color modes are fixed and do not come from the printer: 300x300 dpi
			// with color as the default, and no minimum margins.
			capBuilder.addResolution(new PrintAttributes.Resolution("default", "default", 300, 300), true);
			capBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);
			capBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

			// Capabilities are attached only when at least one paper size was collected; otherwise
			// the printer is reported without them.
			if (!sizes.isEmpty()) {
				PrinterCapabilitiesInfo caps = capBuilder.build();
				builder.setCapabilities(caps);
			}
		}

		List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
		printers.add(builder.build());
		addPrinters(printers);
	}

	private IDiscoverCallback discoverCallback = new IDiscoverCallback() {

		@Override
		public void start() {
		}

		@Override
		public void printerFound(List<IPrinter> list) {
			// Discovery results are posted to the handler so that map updates and addPrinters run
			// on the handler's thread.
			Message msg = Message.obtain(printerFoundHandler, 0, list);
			msg.sendToTarget();
		}

		@Override
		public void finish(Result result) {
		}
	};

	/**
	 * Created with no Looper argument, so it handles messages on the looper of the thread that
	 * created the session.
	 */
	private Handler printerFoundHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			List<PrinterInfo> printerInfos = new ArrayList<PrinterInfo>();
			List<IPrinter> list = new ArrayList<IPrinter>();
			// Iterates over a copy of the posted list.
			list.addAll((List<IPrinter>) msg.obj);
			for (IPrinter printer : list) {
				PrinterId id = printService.generatePrinterId(printer.getName());
				if (!discoveredPrintersMap.containsKey(id)) {
					String typeString = null;
					if ((printer.getType() == 0)
							|| (printer.getType() == 9)
							|| (printer.getType() == 10)
							|| (printer.getType() == 5)
							|| (printer.getType() == 6)
							|| (printer.getType() == 7)) {
						typeString = printService.getString(R.string.prnt_wifi);
					} else if (printer.getType() == 1) {
						typeString = printService.getString(R.string.prnt_bluetooth);
					} else if (printer.getType() == 4) {
						typeString = printService.getString(R.string.prnt_usb);
					}

					PrinterInfo printerInfo = new PrinterInfo.Builder(id, printer.getName() + " (" + typeString + ")", PrinterInfo.STATUS_IDLE).build();
					printerInfos.add(printerInfo);
				}
				discoveredPrintersMap.put(id, printer);
			}
			// New printers are reported without capabilities; those are added later, in
			// onStartPrinterStateTracking or after setup.
			addPrinters(printerInfos);
		}
	};

}
