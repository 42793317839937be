package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PrintersTypesManager;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.Device;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.IDriverHandle;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.SmbListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The printer chooser: a list of printer sources (recent, Wi-Fi, Bluetooth, USB, Wi-Fi Direct,
 * SMB, cloud, business) whose panes are PrinterDetailsFragment.newInstance(type, false). Tablets
 * show the pane beside the list, phones open it in ActivityPrinterDetails. The static fields hold
 * the selection the panes and dialogs hand to the driver setup, and the scans that outlive a pane.
 */
public class ActivityPrinter extends ActivityBase {

	/** Printer, device and driver picked in a pane; the driver setup calls read them. */
	public static Printer selectedPrinter;
	public static DiscoveredDevice selectedDevice;
	public static DriverInfo selectedDriver;
	public static List<DriverInfo> selectedDrivers;

	/** Printer whose driver is chosen in the driver browser. */
	public static Printer currentPrinter;
	public static DriverInfo currentDriver;
	public static DiscoveredDevice currentPrinterInfo;
	public static DiscoveredDevice currentTransport;

	/** Printer handed over by the print service, the options and the manual setup. */
	public static Printer printer;
	public static ITransportType defaultTransportType;
	public static IDriverHandle defaultDriverHandle;

	/** Running scans, kept so that a new pane reattaches to them. */
	public static ScanSession wifiScan;
	public static ScanSession bluetoothScan;
	public static ScanSession wifiDirectScan;
	public static ScanSession usbScan;
	public static SmbScanner smbScanner;

	private static final int REQUEST_DETAILS = 1;

	private final List<String> types = new ArrayList<String>();

	/**
	 * One printer search: it forwards the engine's events to the pane's handler. Message 1 means
	 * the search started, 0 carries the printers found so far (msg.obj), 3 an OperationStage error
	 * and 2 the end. state is 0 before the start, 1 while searching and 2 once finished.
	 */
	public static class ScanSession implements DiscoverListener {

		/**
		 * Volatile because onComplete writes it outside the lock while the pane reads it on
		 * another thread; it goes 0, then 1 in start, then 2 in onComplete.
		 */
		public volatile int state;
		private Handler handler;
		private final List<Printer> printers = new ArrayList<Printer>();

		ScanSession(Handler handler) {
			this.handler = handler;
		}

		/**
		 * A pane that reattaches swaps in its own handler and receives the messages sent from then
		 * on; a null handler drops them.
		 */
		public synchronized void setHandler(Handler handler) {
			this.handler = handler;
		}

		public synchronized List<Printer> getPrinters() {
			return new ArrayList<Printer>(printers);
		}

		/**
		 * Synchronized with setHandler, so the handler cannot change between the null check and
		 * the send.
		 */
		protected synchronized void send(int what, Object obj) {
			if (handler != null) {
				handler.obtainMessage(what, obj).sendToTarget();
			}
		}

		@Override
		public void start() {
			synchronized (this) {
				state = 1;
				printers.clear();
			}
			send(1, null);
		}

		@Override
		public void printerFound(List<Printer> found) {
			synchronized (this) {
				printers.clear();
				printers.addAll(found);
			}
			// Each message carries a snapshot, so the list a handler holds does not change when a
			// later printerFound arrives.
			send(0, getPrinters());
		}

		@Override
		public void onComplete(OperationStage operationStage) {
			// A failed search sends message 3 and then 2, so the end message always comes.
			state = 2;
			if (operationStage != null && !OperationStage.OK.equals(operationStage)) {
				send(3, operationStage);
			}
			send(2, null);
		}
	}

	/**
	 * An SMB browse. Besides the printers it keeps the workgroups and servers found (message 4),
	 * and when a server asks for a password it asks the pane (message 5) and waits for
	 * setCredentials. status is 1 while browsing.
	 */
	public static class SmbScanner implements SmbListener {

		/**
		 * Volatile for the same reason as ScanSession.state: onComplete sets it to 2 outside the
		 * lock.
		 */
		public volatile int status;
		private Handler handler;
		private final List<Printer> printers = new ArrayList<Printer>();
		private final List<Device> devices = new ArrayList<Device>();
		private String credentials;
		private boolean answered;

		SmbScanner(Handler handler) {
			this.handler = handler;
		}

		public synchronized void setHandler(Handler handler) {
			this.handler = handler;
		}

		private synchronized void send(int what, Object obj) {
			if (handler != null) {
				handler.obtainMessage(what, obj).sendToTarget();
			}
		}

		public synchronized List<Printer> getPrinters() {
			return new ArrayList<Printer>(printers);
		}

		public synchronized List<Device> getDevices() {
			return new ArrayList<Device>(devices);
		}

		/** Workgroups among the devices; the others are servers. */
		public synchronized int getWorkgroupCount() {
			int count = 0;
			for (Device device : devices) {
				// Uses jcifs' SmbFile.TYPE_WORKGROUP; devices of any other type count as servers.
				if (device.getType() == jcifs.smb.SmbFile.TYPE_WORKGROUP) {
					count++;
				}
			}
			return count;
		}

		/** Answers a password request: null login cancels it. */
		public synchronized void setCredentials(String login, String password) {
			// Encoded as "login:password", with a missing password sent as empty; for example
			// login "user" and password null give "user:".
			credentials = login == null ? null : login + ":" + (password == null ? "" : password);
			answered = true;
			notifyAll();
		}

		@Override
		public String authRequired() {
			synchronized (this) {
				// Reset before asking, so an answer to an earlier request does not end this wait.
				answered = false;
				credentials = null;
			}
			// Sent before waiting; an answer that arrives before wait() still sets answered, so
			// the loop below does not block.
			send(5, null);
			synchronized (this) {
				// Blocks the browsing thread until setCredentials; the loop guards against
				// spurious wakeups, and an interrupt returns null as a cancel does.
				while (!answered) {
					try {
						wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
				return credentials;
			}
		}

		@Override
		public void smbItemsFound(List<Device> items) {
			synchronized (this) {
				devices.clear();
				devices.addAll(items);
			}
			send(4, getDevices());
		}

		@Override
		public void start() {
			synchronized (this) {
				status = 1;
				printers.clear();
			}
			send(1, null);
		}

		@Override
		public void printerFound(List<Printer> found) {
			synchronized (this) {
				printers.clear();
				printers.addAll(found);
			}
			send(0, getPrinters());
		}

		@Override
		public void onComplete(OperationStage operationStage) {
			status = 2;
			// Unlike ScanSession, an error sends only message 3 and no end message 2.
			if (operationStage != null && !OperationStage.OK.equals(operationStage)) {
				send(3, operationStage);
			} else {
				send(2, null);
			}
		}
	}

	public static ScanSession createWifiScan(Handler handler) {
		// Replaces the static session that a new pane reattaches to.
		wifiScan = new ScanSession(handler);
		return wifiScan;
	}

	public static ScanSession createBluetoothScan(Handler handler) {
		bluetoothScan = new ScanSession(handler);
		return bluetoothScan;
	}

	public static ScanSession createWifiDirectScan(Handler handler) {
		wifiDirectScan = new ScanSession(handler);
		return wifiDirectScan;
	}

	public static ScanSession createUsbScan(Handler handler) {
		usbScan = new ScanSession(handler);
		return usbScan;
	}

	public static SmbScanner createSmbScanner(Handler handler) {
		smbScanner = new SmbScanner(handler);
		return smbScanner;
	}

	/** The printer sources this build offers, in list order. */
	static List<String> getPrinterTypes() {
		List<String> list = new ArrayList<String>();
		// "recent" is always first, so types.get(0) in onCreate always exists.
		list.add("recent");
		if (PrintersTypesManager.isWiFiDiscoverAvailable()) {
			list.add("wifi");
		}
		if (PrintersTypesManager.isBluetoothDiscoverAvailable()) {
			list.add("bluetooth");
		}
		if (PrintersTypesManager.isUSBDiscoverAvailable()) {
			list.add("usb");
		}
		// Wi-Fi Direct is offered on the same condition as Wi-Fi.
		if (PrintersTypesManager.isWiFiDiscoverAvailable()) {
			list.add("wifidirect");
		}
		if (PrintersTypesManager.isSMBDiscoverAvailable()) {
			list.add("smb");
		}
		if (PrintersTypesManager.isGoogleCloudDiscoverAvailable()) {
			list.add("cloud");
		}
		if (PrintersTypesManager.isBusinessDiscoverAvailable()) {
			list.add("business");
		}
		if (PrintersTypesManager.isScanDiscoverAvailable()) {
			list.add("scanwifi");
		}
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer);
		getConfigHelper().buildActionBar(getString(R.string.label_choose_printer));

		types.clear();
		types.addAll(getPrinterTypes());
		List<String> titles = new ArrayList<String>();
		for (String type : types) {
			// A type without a title resource is shown by its own name.
			Integer title = AppUtils.connectionTitleResIds.get(type);
			titles.add(title != null ? getString(title) : type);
		}
		ListView list = (ListView) findViewById(R.id.printer_types);
		// Titles are in the same order as types, so a click position indexes types.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openType(types.get(position));
			}
		});

		if (!isDualPane()) {
			findViewById(R.id.details).setVisibility(View.GONE);
		}
		// A printer sent by the print service, or a tablet's first start, opens the recent pane.
		boolean fromService = "com.torrofen.printhand.action.setup.printer.from.service".equals(getIntent().getAction());
		// Only on the first create; after a recreate the fragment manager restores the pane, and a
		// phone does not open the details again.
		if (savedInstanceState == null && (isDualPane() || fromService)) {
			openType(fromService ? "recent" : types.get(0));
		}
	}

	private boolean isDualPane() {
		return DeviceUtils.isTablet(this);
	}

	/** Shows the pane of one printer source. */
	public void openType(String type) {
		if (isDualPane()) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.details, PrinterDetailsFragment.newInstance(type, false))
					.commit();
		} else {
			Intent intent = new Intent(this, ActivityPrinterDetails.class);
			intent.putExtra("type", type);
			startActivityForResult(intent, REQUEST_DETAILS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A pane that set up a printer ends with result 1, and so does the chooser.
		if (requestCode == REQUEST_DETAILS && resultCode == RESULT_FIRST_USER) {
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}
}
