/*
 * Coordinates printer discovery, printer setup and the services around them for a print engine.
 * The network and USB searches run discoverer threads that share one PrinterDiscoveryListener,
 * which merges results into the shared printers list. Bluetooth, Wi-Fi Direct, Ethernet, SMB,
 * cloud and business searches each hand the caller's listener to a single thread. Setup listeners
 * watch the results for a saved printer and pass it to configureDiscoveredPrinter or
 * addPrinterWithDriver; these test the transport, attach a driver from the LibraryPackManager and
 * make the printer current, which PrinterStorage saves together with the recent list. Static state
 * (context, listeners, advanced settings, installation id) is set by the constructor and shared,
 * so a manager must be constructed before the static helpers run.
 */
package com.torrofen.printservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import app.common.StorageUtils;
import app.common.net.HttpRequest;
import app.common.settings.SettingsManager;
import app.common.settings.Settings2;
import app.common.LicensingClient;
import app.common.XmlParser;
import app.common.DeviceInfo;

import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.WifiDirectTransport;
import com.torrofen.printservice.core.driver.GenericPdfDriver;
import com.torrofen.printservice.discover.DiscoverCloud;
import com.torrofen.printservice.discover.DiscoverThread;
import com.torrofen.printservice.discover.NetDiscover;
import com.torrofen.printservice.discover.BluetoothDiscover;
import com.torrofen.printservice.discover.DiscoveryThread;
import com.torrofen.printservice.discover.BusinessPrinterSearch;
import com.torrofen.printservice.discover.SnmpPrinterDiscovery;
import com.torrofen.printservice.discover.SmbDiscover;
import com.torrofen.printservice.discover.UsbDiscover;
import com.torrofen.printservice.discover.EthernetDiscover;
import com.torrofen.printservice.discover.ZeroconfDiscover;
import com.torrofen.printservice.discover.WifiDirectDiscoverer;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.LibraryPackManager;
import com.torrofen.printservice.internaldrivers.PrinterDriverResolver;
import com.torrofen.printservice.internaldrivers.SaneDriver;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.devices.PdfAddress;
import com.torrofen.printservice.util.GoogleOAuthTokens;
import com.torrofen.printservice.util.PrinterMatcher;
import com.torrofen.printservice.util.PrinterStorage;
import com.torrofen.printservice.util.TreeNode;
import com.torrofen.printservice.util.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.NodeList;

public class PrintersManager {
	/**
	 * Shared by every instance and by the static helpers; the constructor overwrites it, so the
	 * context of the last manager constructed is the one used by settings, preferences and the
	 * threads below.
	 */
	public static Context context;
	private DiscoverThread smbThread;

	/**
	 * Scanner driver packs loaded by loadDrivers and kept only during a search: clearDriverCache
	 * drops them once all discoverers report finished.
	 */
	List<SaneDriver> driverPacks = null;
	/**
	 * Empties and nulls both caches, so the next search's initSane reloads them; onPrinterReceived
	 * skips scanner matching while either is null.
	 */
	private void clearDriverCache() {
		if (driverMap != null) {
			driverMap.clear();
			driverMap = null;
		}
		if (driverPacks != null) {
			driverPacks.clear();
			driverPacks = null;
		}
	}

	/**
	 * Backend lookup used to attach a scanner address to a found printer; keys are matched as
	 * substrings of the lower-cased printer title or model.
	 */
	Map<String, SaneDriver.SaneBackend> driverMap = null;
	/**
	 * Loads all driver packs, keeps the ones that install silently, then builds the backend map
	 * from what is left. On IOException the error is only printed and driverMap keeps its old
	 * value (null after clearDriverCache), so scanner matching simply does not run.
	 */
	private void loadDrivers() {
		try {
			this.driverPacks = SaneDriver.loadAll(context);

			// keep only installed library packs, the SANE base pack itself is skipped
			Iterator<SaneDriver> iterator = this.driverPacks.iterator();
			while (iterator.hasNext()) {
				SaneDriver pack = iterator.next();
				// installLibraryPackSilently runs first, so even the pack named SANE gets an
				// install attempt before it is dropped; a pack stays only when the install
				// succeeds and its name is not SANE.
				if (installLibraryPackSilently(pack) && !pack.getLibName().equals("SANE")) {
					continue;
				}
				iterator.remove();
			}

			driverMap = SaneDriver.loadBackendMap(context, this.driverPacks);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built on the first call of getAdvancedSettings and reused by every instance afterwards.
	 */
	private static SettingsManager advancedSettings;
	/**
	 * Groups for the advanced settings screen; getName reads a string resource through the static
	 * context, so it needs the constructor to have run first.
	 */
	enum AdvancedCategory implements Settings2.Category {
		GENERAL {
			@Override
			public String getName() {
				return context.getString(ResourceIds.advanced_category_general);
			}
		},

		DRIVER {
			@Override
			public String getName() {
				return context.getString(ResourceIds.advanced_category_driver);
			}
		},

		TRANSPORT {
			@Override
			public String getName() {
				return context.getString(ResourceIds.advanced_category_transport);
			}
		},

		SCAN {
			@Override
			public String getName() {
				return context.getString(ResourceIds.advanced_category_scan);
			}
		};

		/**
		 * The id is the constant's own name, e.g. GENERAL.
		 */
		@Override
		public String getId() {
			return toString();
		}
	}

	/**
	 * Looks for an id in three places in order: the cached preference, the first line of an asset
	 * named CID, then a CID entry inside an app package under /system/app whose file name contains
	 * a fixed text. The result, or an empty string when none is found, is written back to the
	 * preference. Because getString then returns that empty string rather than null, the asset and
	 * package search runs only until some value has been stored once.
	 */
	public static String getCampaignId() {
		String tagId = null;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		tagId = sharedPref.getString("campaign_id", null);
		if (tagId == null) {
			// A missing CID asset falls through quietly to the next source; any other failure is
			// printed and reported.
			try {
				DataInputStream in = new DataInputStream(context.getAssets().open("CID"));
				String id = in.readLine();
				in.close();
				if (id != null && id.length() > 0) {
					tagId = id;
				}
			} catch (FileNotFoundException e) {

			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportError(e);
			}
		}
		if (tagId == null) {
			try {
				File dir = new File("/system/app");
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						// Only the first file whose lower-cased name contains the text is opened;
						// the outer break ends the scan after it, whether or not a CID entry was
						// found there.
						if (files[i].getName().toLowerCase().indexOf("printhand") >= 0) {
							ZipEntry entry;
							FileInputStream inputFile = new FileInputStream(files[i]);
							ZipInputStream in = new ZipInputStream(inputFile);
							// Entries are read until the first one whose name ends in CID; its
							// first line is the id, and an empty line leaves tagId null.
							while ((entry = in.getNextEntry()) != null) {
								if (!entry.getName().endsWith("CID")) {
									continue;
								}
								DataInputStream d_in = new DataInputStream(in);
								String id = d_in.readLine();
								d_in.close();
								if (id != null && id.length() > 0) {
									tagId = id;
								}
								break;
							}
							inputFile.close();
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportError(e);
			}	
		}
		if (tagId == null) {
			tagId = "";
		}
		SharedPreferences.Editor prefers = PreferenceManager.getDefaultSharedPreferences(PrintersManager.context).edit();
		prefers.putString("campaign_id", tagId);
		prefers.apply();
		return tagId;
	}

	/**
	 * Builds a device id by concatenating the telephony device id, the build serial and '**'
	 * followed by the secure Android id, removing spaces and backslashes after each part. Each
	 * part has its own catch, so a failure such as a missing permission only drops that part.
	 * Example: device id 35 12, serial AB and Android id f0 give 3512AB**f0.
	 */
	public static String getDeviceId2() {
		String deviceId = "";
		TelephonyManager tm;
		try {			
			tm = (TelephonyManager) PrintersManager.context.getSystemService(Context.TELEPHONY_SERVICE);
			// String concatenation turns a null device id into the text null, so a device without
			// one still contributes those four letters.
			deviceId += tm.getDeviceId();
			deviceId = deviceId.replace(" ", "");
			deviceId = deviceId.replace("\\", "");
			deviceId = deviceId.replace("\\\\", "");
		} catch (Throwable t) {
			t.printStackTrace();
			PrintersManager.reportError(t);
		}
		try {			
			deviceId += Build.SERIAL;
			deviceId = deviceId.replace(" ", "");
			deviceId = deviceId.replace("\\", "");
			deviceId = deviceId.replace("\\\\", "");
		} catch (Throwable t) {
			t.printStackTrace();
			PrintersManager.reportError(t);
		}
		try {
			deviceId += "**" + Settings.Secure.getString(PrintersManager.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceId = deviceId.replace(" ", "");
			deviceId = deviceId.replace("\\", "");
			deviceId = deviceId.replace("\\\\", "");
		} catch (Throwable t) {
			t.printStackTrace();
			PrintersManager.reportError(t);
		}
		// The third part appends at least '**' unless the call itself throws, so this fallback to
		// the installation id is reached only when all three parts failed.
		if (deviceId.equals("")) {
			try {
				deviceId = getInstallationId();
			} catch (Throwable t) {
				t.printStackTrace();
				PrintersManager.reportError(t);
			}
		}
		return deviceId;
	}

	/**
	 * Registers every advanced setting with its category, type, title and description resources
	 * and a default, then loads the stored values. Search timeouts default to 15000 for Wi-Fi and
	 * Bluetooth and 5000 for Wi-Fi Direct; the searches for a saved printer use 4000, 10000 and
	 * 5000. BJNP connect defaults to 180000, IPP to 2000 and the USB delay to 0. The manager is
	 * cached in a static field, so later calls return the same one.
	 */
	public static SettingsManager getAdvancedSettings() {
		if (advancedSettings == null) {
			advancedSettings = new SettingsManager(new File(context.getFilesDir(), "advancedsettings.xml").getPath(), PrintersManager.context.getResources(), AdvancedCategory.values());

			advancedSettings.addSetting("timeout_wifi_discover", AdvancedCategory.GENERAL, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_wifi_discover_title, ResourceIds.advanced_parameter_timeout_wifi_discover_description, 15000);
			advancedSettings.addSetting("timeout_bluetooth_discover", AdvancedCategory.GENERAL, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_bluetooth_discover_title, ResourceIds.advanced_parameter_timeout_bluetooth_discover_description, 15000);
			advancedSettings.addSetting("timeout_wifidirect_discover", AdvancedCategory.GENERAL, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_wifidirect_discover_title, ResourceIds.advanced_parameter_timeout_wifidirect_discover_description, 5000); 
			advancedSettings.addSetting("timeout_init_discover", AdvancedCategory.GENERAL, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_init_discover_title, ResourceIds.advanced_parameter_timeout_init_discover_description, 4000);
			advancedSettings.addSetting("timeout_init_bluetooth_discover", AdvancedCategory.GENERAL, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_init_bluetooth_discover_title, ResourceIds.advanced_parameter_timeout_init_bluetooth_discover_description, 10000);
			advancedSettings.addSetting("timeout_init_wifidirect_discover", AdvancedCategory.GENERAL, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_init_wifidirect_discover_title, ResourceIds.advanced_parameter_timeout_init_wifidirect_discover_description, 5000);

			// The only enumerated setting: one of four paper names, None by default.
			advancedSettings.addEnumSetting("default_paper", Arrays.asList(new String[]{"None", "A4", "Letter", "4\"x6\" (10x15 cm)"}), AdvancedCategory.GENERAL, ResourceIds.advanced_parameter_default_paper, ResourceIds.advanced_parameter_default_paper_description, "None");

			advancedSettings.addSetting("timeout_bjnp_connect", AdvancedCategory.TRANSPORT, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_bjnp_connect_title, ResourceIds.advanced_parameter_timeout_bjnp_connect_description, 180000);
			advancedSettings.addSetting("timeout_bjnp_check", AdvancedCategory.TRANSPORT, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_bjnp_check_title, ResourceIds.advanced_parameter_timeout_bjnp_check_description, 15000);
			advancedSettings.addSetting("timeout_ipp", AdvancedCategory.TRANSPORT, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_ipp_title, ResourceIds.advanced_parameter_timeout_ipp_description, 2000);
			advancedSettings.addSetting("timeout_lpd", AdvancedCategory.TRANSPORT, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_lpd_title, ResourceIds.advanced_parameter_timeout_lpd_description, 15000);
			advancedSettings.addSetting("timeout_raw", AdvancedCategory.TRANSPORT, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_raw_title, ResourceIds.advanced_parameter_timeout_raw_description, 15000);
			advancedSettings.addSetting("timeout_tpl", AdvancedCategory.TRANSPORT, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_tpl_title, ResourceIds.advanced_parameter_timeout_tpl_description, 15000);
			advancedSettings.addSetting("timeout_wprt", AdvancedCategory.TRANSPORT, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_timeout_wprt_title, ResourceIds.advanced_parameter_timeout_wprt_description, 15000);
			
			advancedSettings.addSetting("delay_usb", AdvancedCategory.TRANSPORT, Settings2.SettingType.INTEGER, ResourceIds.advanced_parameter_delay_usb_title, ResourceIds.advanced_parameter_delay_usb_description, 0);

			// load runs after all settings are registered, so stored values are read against the
			// complete list.
			advancedSettings.load();
		}
		return advancedSettings;
	}

	/**
	 * Receives the failures forwarded by reportError and reportErrorWithMessage; while none is
	 * set, reports are dropped.
	 */
	public interface ErrorListener {
		void onError(Throwable t);

		void onError(Throwable t, String message);
	}

	private static ErrorListener errorListener;
	private static PrintServiceListener printersListener;
	LibraryPackManager driverManager;

	/**
	 * Tells configureDiscoveredPrinter and addPrinterWithDriver whether to call start on their
	 * listener. selectPrinter and refreshPrinters clear it right after calling start themselves.
	 * The first configuration then sets it without a second start, and each setup listener's
	 * onComplete sets it, so later configurations do call start.
	 */
	private boolean busy;

	/**
	 * Keys already considered in this process; a key's renewal time is looked at only on its first
	 * call of checkSlsRenewal.
	 */
	private static Set<String> checkedSlsKeys = new HashSet<String>();
	/**
	 * Filled by getInstallationId after the first read of the INSTALLATION file.
	 */
	private static String installationId = null;

	/**
	 * Checks a print server's page allowance at most once per key per process, and only when the
	 * stored SLSRenewTime is more than an hour old. With no stored time the default is 61 minutes
	 * ago, so a first check always goes to the server. A recent time is refreshed to now and the
	 * method returns. An old time is left as it is, and a background thread posts the key and
	 * device id, keeps the reply and applies its fields.
	 */
	public static synchronized void checkSlsRenewal(final String key) {
		boolean isOldSls = false;
		if (checkedSlsKeys.isEmpty() || !checkedSlsKeys.contains(key)) {
			checkedSlsKeys.add(key);
			SharedPreferences prefs = PrintersManager.context.getSharedPreferences("SLS", Context.MODE_PRIVATE);
			long oldSls = prefs.getLong("SLSRenewTime", (System.currentTimeMillis() - 61*60000));
			long now = System.currentTimeMillis();
			// Example: a time stored 30 minutes ago gives 1800 seconds, not above 3600, so the
			// time is refreshed and no request is made; a time 90 minutes old gives 5400 and the
			// request goes out.
			if ((now - oldSls)/1000 > 3600) {
				isOldSls = true;
			}
			if (!isOldSls) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				prefsEdit.putLong("SLSRenewTime", now);
				prefsEdit.apply();
			}
		}
		// For a key seen before, isOldSls stays false, so repeat calls return here.
		if (checkedSlsKeys.isEmpty() || !isOldSls) {
			return;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpRequest request = new HttpRequest(PrintersManager.context);
				request.setTimeout(15000);
				try {
					// The body is a small XML document with the key and the current getDeviceId2
					// value; the request gives up after the 15000 timeout set above.
					request.setBody(("<data xmlns=\"\"><id>"+key+"</id><dev_id>"+PrintersManager.getDeviceId2()+"</dev_id></data>").getBytes());
					request.post(serviceUrl("/php/CheckSls.php"));

					request.fetchResponse();

					if (request.isSuccess()) {
						String line;
						BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
						StringBuilder doc = new StringBuilder();
						while ((line = reader.readLine()) != null) {
							doc.append(line);
						}
						String xmlVal = doc.toString();
						// readLine has already dropped the line breaks; tabs are removed as well
						// before the text is stored and parsed.
						xmlVal = xmlVal.replace("\n", "");
						xmlVal = xmlVal.replace("\t", "");
						SharedPreferences prefs = PrintersManager.context.getSharedPreferences("SLS", Context.MODE_PRIVATE);
						// Every successful reply is appended to a list kept in the SLS preferences
						// as xml0..xmlN-1, with its count under xml, so the list only grows.
						int xmln = prefs.getInt("xml", 0);
						List<String> strVector = new ArrayList<String>();
						for (int i = 0; i < xmln; i++) {
							String s = prefs.getString("xml"+i, "");
							strVector.add(s);
						}
						strVector.add(xmlVal);
						SharedPreferences.Editor prefsEdit = prefs.edit();
						prefsEdit.putInt("xml", strVector.size());
						int i = 0;
						while (i < strVector.size()) {
							prefsEdit.putString("xml"+i, strVector.get(i));
							i++;
						}
						prefsEdit.apply();

						// Only children named response are read. An error child ends the thread at
						// once, before the listener is told, and any fields already applied from
						// the same response stay saved. pages_available is stored as pages_allowed
						// (a non-numeric value throws into the catch) and welcome_text is stored
						// as it is.
						ByteArrayInputStream in = new ByteArrayInputStream(xmlVal.getBytes("UTF-8"));
						NodeList children = XmlParser.parse(in).getChildNodes();
						for (int j = 0; j < children.getLength(); j++) {
							if (children.item(j).getNodeName().equals("response")) {
								NodeList fields = children.item(j).getChildNodes();
								for (int k = 0; k < fields.getLength(); k++) {
									if (fields.item(k).getNodeName().equals("error")) {
										return;
									}
									if (fields.item(k).getNodeName().equals("pages_available")) {
										prefsEdit.putInt("pages_allowed", Integer.valueOf(fields.item(k).getTextContent()));
										prefsEdit.apply();
									}
									if (fields.item(k).getNodeName().equals("welcome_text")) {
										prefsEdit.putString("welcome_text", fields.item(k).getTextContent());
										prefsEdit.apply();
									}
								}
								// The static listener is read once into a local, so a concurrent
								// setListener cannot change it between the null check and the
								// call.
								PrintServiceListener listener = printersListener;
								if (listener != null) listener.onPrintersUpdated();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					PrintersManager.reportError(e);
				} finally {
					request.disconnect();
				}
			}
		};
		thread.start();
	}

	/**
	 * The pair of make and model lists exactly as the library pack manager's collectMakesAndModels
	 * returns them.
	 */
	public Pair<List<String>, List<String>> getLibraryPackNames() {
		return this.driverManager.collectMakesAndModels();
	}

	/**
	 * Lists bundled assets named drv_*.dat as their first line, a '|' and the byte count
	 * available() reports when the asset is opened. Example: a first line of Pack A with 2048
	 * bytes available gives Pack A|2048. An IOException stops the scan and returns what was
	 * gathered so far.
	 */
	public List<String> listDriverAssets() {
		List<String> assets = new ArrayList<String>();
		try {
			AssetManager am = context.getAssets();
			String[] files = am.list("");
			if (files != null) {
				for (String fn : files) {
					if (fn.startsWith("drv_") && fn.endsWith(".dat")) {
						InputStream in = am.open(fn);
						int size = in.available();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						assets.add(reader.readLine()+"|"+size);
						reader.close();
						in.close();
					}
				}
			}
		} catch (IOException ex) {
			PrintersManager.reportError(ex);
			ex.printStackTrace();
		}
		return assets;
	}

	/**
	 * Sets the static printers listener, so it is shared by all instances and replaced by each
	 * call.
	 */
	public void setListener(PrintServiceListener listener) {
		printersListener = listener;
	}

	/**
	 * Forwards to the error listener set by the constructor, or does nothing when there is none.
	 */
	public static void reportError(Throwable t) {
		if (errorListener != null) {
			errorListener.onError(t);
		}
	}

	public static void reportErrorWithMessage(Throwable t, String msg) {
		if (errorListener != null) {
			errorListener.onError(t, msg);
		}
	}

	/**
	 * Printers found by the current search; cleared when a network, USB or Ethernet search starts,
	 * and used as its own lock in onPrinterReceived.
	 */
	private List<Printer> printers;
	/**
	 * Most recent first; loaded by refreshPrinters and saved by setCurrentPrinter and
	 * removeRecentPrinter. It is empty until refreshPrinters runs.
	 */
	private LinkedList<Printer> recentPrinters;
	/**
	 * Discoverers of the current network or USB search. The list is also the lock for starting and
	 * stopping them, and onDiscoverFinished compares its size against the discoverers that have
	 * reported.
	 */
	private List<DiscoverThread> discoverThreads;
	private DiscoverThread cloudThread;
	private DiscoverThread businessThread;
	private DiscoverThread ethernetThread;
	private DiscoverThread bluetoothThread;
	private DiscoverThread wifiDirectThread;
	private PrinterDiscoveryListener discoverListener;
	private Printer currentPrinter;

	private SharedPreferences prefs;
	

	private enum DiscoverMode {
		NO_DISCOVER, ONLY_SCAN, SCAN_PLUS_WIFI, NORMAL_MODE
	}

	/**
	 * Shared callback for all discoverers of one network or USB search. It tracks each
	 * discoverer's state, merges incoming printers into the printers list and reports the whole
	 * list to the caller's listener.
	 */
	private class PrinterDiscoveryListener implements DiscoveryCallback {
		private DiscoverListener listener;
		/**
		 * Discoverer name mapped to its state: 0 while running, 2 once finished.
		 */
		private HashMap<String, Integer> foundIds;
		private int timeout;

		public PrinterDiscoveryListener(DiscoverListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
			this.foundIds = new HashMap<String, Integer>();
		}

		/**
		 * A null name marks the start of the whole search and calls the caller's start; a named
		 * call registers that discoverer as running.
		 */
		@Override
		public void onDiscoverStarted(String name) {
			synchronized (this.foundIds) {
				if (name != null) {
					this.foundIds.put(name, 0);
				} else {
					this.listener.start();
				}
			}
		}

		@Override
		public void onDiscoverFinished(String name) {
			synchronized (this.foundIds) {
				this.foundIds.put(name, 2);

				// The search is complete once no discoverer is still running and as many names
				// have reported as there are discoverThreads; with five discoverers, the fifth
				// finish ends it. The scanner driver cache is dropped at that point.
				if ((!this.foundIds.containsValue(0)) && (this.foundIds.size() == discoverThreads.size())) {
					clearDriverCache();
					this.listener.onComplete(OperationStage.OK);
				}
			}
		}

		@Override
		public void onPrinterReceived(Printer otherPrinter) {			
			// Each received printer is either merged into an equal one already listed or appended,
			// and the listener gets the list after each change.
			synchronized (printers) {
				// new printer found and not in the list already
				boolean newPrinter = true;

				for (Printer printer : printers) {
					if (otherPrinter.equals(printer)) {
						newPrinter = false;
						// mergeFrom returns true when it changed the listed printer; only then are
						// the capability keys it lacks copied over and the listener told.
						if (((com.torrofen.printservice.libpack.Printer)printer).mergeFrom(otherPrinter)) {
							if (((com.torrofen.printservice.libpack.Printer)otherPrinter).capabilities != null && ((com.torrofen.printservice.libpack.Printer)printer).capabilities != null) {
								for (String key : ((com.torrofen.printservice.libpack.Printer)otherPrinter).capabilities.keySet()) {
									if (!((com.torrofen.printservice.libpack.Printer)printer).capabilities.containsKey(key)) {
										((com.torrofen.printservice.libpack.Printer)printer).capabilities.put(key, ((com.torrofen.printservice.libpack.Printer)otherPrinter).capabilities.get(key));
									}
								}
							}
							this.listener.printerFound(printers);
						}
					}
				}

				boolean needNotify = false;
				if (!newPrinter) {
					// A merge can make two listed printers equal, so the list is checked pairwise.
					// A later duplicate is merged into the earlier one and removed, and j steps
					// back so the element that shifts into its place is not skipped.
					for (int i = 0; i < printers.size(); i ++) {
						for (int j = i+1; j < printers.size(); j ++) {
							if (printers.get(i).equals(printers.get(j))) {
								((com.torrofen.printservice.libpack.Printer)printers.get(i)).mergeFrom(printers.get(j));
								printers.remove(j);
								needNotify = true;
								j--;
							}
						}
					}
				}

				if (needNotify) {
					this.listener.printerFound(printers);
				}
				
				if (newPrinter) {
					printers.add(otherPrinter);
					// notify listener about the newly found printer
					this.listener.printerFound(printers);
					// For a new printer of type 0, once the scanner library reports LS_OK and both
					// driver caches exist, the first backend whose key appears in the lower-cased
					// title or model supplies a scanner address. When several keys match, the
					// map's iteration order decides which one wins.
					if (SaneNative.libStatus() == SaneNative.LS_OK && driverMap != null && driverPacks != null && otherPrinter.getType() == 0) {
						com.torrofen.printservice.libpack.Printer p = (com.torrofen.printservice.libpack.Printer)otherPrinter;
						
						String model = p.model.toLowerCase();
						String title = p.getName().toLowerCase();

						SaneDriver.SaneBackend backend = null;
						for (Map.Entry<String, SaneDriver.SaneBackend> e : driverMap.entrySet()) {
							if (title.contains(e.getKey()) || model.contains(e.getKey())) {
								backend = e.getValue();
								break;
							}
						}
						if (backend != null) {
							try {
								String name = backend.formatId(p.getAddress());
								if (name != null) {
									if (!p.hasSaneAddress()) {
										PrinterStorage.log("TAG", "PrinterReceived scan saneopen, "+name);
									}

									if (!p.hasSaneAddress() && !backend.isBlacklisted(model)) {
										String sanePid = new String("sane://"+name+"|TITLE:"+p.title+"|VENDOR:"+backend.getName()+"|MODEL:"+p.model+"|.scanner");
										if (p.mergeFrom(SaneNative.printerFromPID(sanePid))) {
											this.listener.printerFound(printers);
										}
									}
								} else {
									PrinterStorage.log("TAG", "!!! PrintersManager PrinterReceived: name is NULL");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					}
				}
				
				// A timeout of 1000 marks the quick search of discoverNetwork: once more than one
				// printer is listed, all discoverers are stopped, and timeout becomes -1 so this
				// happens only once.
				if (this.timeout == 1000 && printers.size() > 1) {
					stopDiscoverThreads();
					this.timeout = -1;
				}
			}
		}
	}

	/**
	 * Starts a network search with five discoverers sharing one PrinterDiscoveryListener. If a
	 * discoverer is still running, a search for given ids stops it and goes on, while a search
	 * without ids gives up and returns false. The work runs on a new thread: it calls the
	 * listener's start, checks the network, clears the printers list, replaces the discoverers,
	 * loads the scanner library and then starts them all. Without a network the caller's listener
	 * gets DISCOVER_ERROR with ERROR_ETHERNET.
	 */
	private boolean startNetworkDiscover(final DiscoverListener listener, final Set<String> ids, final int timeout, final DiscoverMode mode) {
		boolean active = true;
		synchronized (this.discoverThreads) {
			for (DiscoverThread discoverThread : this.discoverThreads) {
				if (discoverThread.isAlive()) {
					if (ids != null && !ids.isEmpty()) {
						discoverThread.destroy();
					} else {
						active = false;
					}
				}
			}
		}
		if (active) {
			this.discoverListener = new PrinterDiscoveryListener(listener, timeout);
			Thread thread = new Thread() {
				@Override
				public void run() {
					discoverListener.onDiscoverStarted(null);

					if (isNetworkAvailable()) {
						PrintersManager.this.printers.clear();

						// All five discoverers are registered before any of them starts, so
						// onDiscoverFinished sees the full count and cannot report completion
						// early.
						synchronized (PrintersManager.this.discoverThreads) {
							PrintersManager.this.discoverThreads.clear();

							SnmpPrinterDiscovery snmpDiscovery = new SnmpPrinterDiscovery(PrintersManager.context, timeout, driverManager.serviceName(), discoverListener, ids);
							discoverThreads.add(snmpDiscovery);

							NetDiscover netDiscover = new NetDiscover(PrintersManager.context, timeout, discoverListener, ids);
							discoverThreads.add(netDiscover);

							DiscoveryThread discover = new DiscoveryThread(PrintersManager.context, timeout, driverManager.serviceName(), discoverListener, ids, false);
							discoverThreads.add(discover);

							ZeroconfDiscover zcDiscover = new ZeroconfDiscover(PrintersManager.context, timeout, discoverListener, ids);
							discoverThreads.add(zcDiscover);

							UsbDiscover usbDiscover = new UsbDiscover(PrintersManager.context, timeout, discoverListener, ids);
							discoverThreads.add(usbDiscover);
							
							// initSane runs before the threads start, so the driver map is ready
							// when the first printers arrive. A missing native library is reported
							// with the archive name, and the search goes on without scanner
							// matching.
							try {
								initSane();
							} catch (UnsatisfiedLinkError e) {
								e.printStackTrace();
								PrintersManager.reportErrorWithMessage(e, "lib name = "+getLibraryPath());
							}

							for (DiscoverThread thread : discoverThreads) {
								thread.start();
							}
						}
					} else {
						OperationStage opStage = OperationStage.DISCOVER_ERROR;
						opStage.setResult(PrintResult.ERROR_ETHERNET);
						listener.onComplete(opStage);
					}
				}
			};
			thread.start();
		}
		return active;
	}

	/**
	 * Searches for USB printers only. Like the network search it reports through a
	 * PrinterDiscoveryListener, but it needs no network; it does not start while a search runs.
	 */
	public boolean scanUsb(final DiscoverListener listener) {
		// The running check, the reset and the start all happen under the discoverThreads lock, so
		// they cannot interleave with a network search. The single USB discoverer uses the Wi-Fi
		// search timeout and looks for no particular ids.
		synchronized (this.discoverThreads) {
			for (DiscoverThread discoverThread : this.discoverThreads) {
				if (discoverThread.isAlive()) {
					return false;
				}
			}
			this.discoverListener = new PrinterDiscoveryListener(listener, getAdvancedSettings().getInt("timeout_wifi_discover"));
			this.discoverListener.onDiscoverStarted(null);
			this.printers.clear();
			this.discoverThreads.clear();
			UsbDiscover usbDiscover = new UsbDiscover(PrintersManager.context, getAdvancedSettings().getInt("timeout_wifi_discover"), this.discoverListener, null);
			this.discoverThreads.add(usbDiscover);
			usbDiscover.start();
		}
		return true;
	}

	/**
	 * A network search without ids, using the Wi-Fi timeout (15000 by default); it returns false
	 * while a previous one is still running.
	 */
	public boolean discoverWifi(final DiscoverListener listener) {
		return startNetworkDiscover(listener, null, getAdvancedSettings().getInt("timeout_wifi_discover"), DiscoverMode.NORMAL_MODE);
	}

	/**
	 * Starts a Wi-Fi Direct search unless the previous one is still alive, and returns false in
	 * that case. The discoverer gets the caller's listener directly, not the merging
	 * PrinterDiscoveryListener. It is created and started from a separate thread, so
	 * wifiDirectThread is set only once that thread runs. When DeviceInfo.isEnabled() is false,
	 * the listener gets DISCOVER_ERROR with ERROR_WIFIDIRECT and the method still returns true.
	 */
	private boolean startWifiDirectDiscover(final DiscoverListener listener, final Set<String> ids, final int timeout) {
		boolean active = (this.wifiDirectThread == null || !this.wifiDirectThread.isAlive());
		if (active) {
			if (DeviceInfo.isEnabled()) {			
				listener.start();
				Thread thread = new Thread() {
					@Override
					public void run() {
						wifiDirectThread = new WifiDirectDiscoverer(context, timeout, listener, ids);
						wifiDirectThread.start();
					}
				};
				thread.start();
			} else {
				OperationStage opStage = OperationStage.DISCOVER_ERROR;
				opStage.setResult(PrintResult.ERROR_WIFIDIRECT);
				listener.onComplete(opStage);
			}
		}
		return active;
	}

	private boolean discoverWifiDirectWithIds(final DiscoverListener listener, final Set<String> ids) {
		return startWifiDirectDiscover(listener, ids, getAdvancedSettings().getInt("timeout_wifidirect_discover"));
	}

	/**
	 * Quick network search: a timeout of 1000 makes PrinterDiscoveryListener stop all discoverers
	 * once two printers are listed.
	 */
	public boolean discoverNetwork(DiscoverListener listener) {
		return startNetworkDiscover(listener, null, 1000, DiscoverMode.NO_DISCOVER);
	}

	public void discoverEthernet(final DiscoverListener listener) {
		startEthernetDiscover(listener, null);
	}
	private void startEthernetDiscover(final DiscoverListener listener, final Set<String> ids) {
		startEthernetDiscoverWithTimeout(listener, ids, 15000); 
	}

	/**
	 * Unlike the other searches, there is no check for one still running: each call clears the
	 * printers list and replaces ethernetThread. The caller's start runs before the network check,
	 * so an unavailable network ends with DISCOVER_ERROR and ERROR_ETHERNET.
	 */
	private void startEthernetDiscoverWithTimeout(final DiscoverListener listener, final Set<String> ids, final int timeout) {
		listener.start();
		if (isNetworkAvailable()) {
			this.printers.clear();
			this.ethernetThread = new EthernetDiscover(context, timeout, listener, ids);
			this.ethernetThread.start();
		} else {
			OperationStage opStage = OperationStage.DISCOVER_ERROR;
			opStage.setResult(PrintResult.ERROR_ETHERNET);
			listener.onComplete(opStage);
		}
	}

	public SmbBrowser discoverSmb(final SmbListener listener) {
		return startSmbDiscover(listener, null);
	}
	private SmbBrowser startSmbDiscover(final SmbListener listener, final Set<String> ids) {
		return startSmbDiscoverWithTimeout(listener, ids, 15000); 
	}
	/**
	 * The SMB discoverer is returned as the browser the caller drives; smbThread keeps only the
	 * latest one.
	 */
	private SmbBrowser startSmbDiscoverWithTimeout(final SmbListener listener, final Set<String> ids, final int timeout) {
		this.smbThread = new SmbDiscover(context, timeout, listener, ids);
		this.smbThread.start();
		return (SmbBrowser)this.smbThread;
	}

	public SmbBrowser discoverSmbWithAuth(final SmbListener listener, final String workgroup, final String username, final String password, final String server) {
		// Here discover is called with the credentials instead of start, with no ids and a 15000
		// timeout.
		this.smbThread = new SmbDiscover(context, 15000, listener, null);
		((SmbDiscover)this.smbThread).discover(workgroup, username, password, server);
		return (SmbBrowser)this.smbThread;
	}

	public boolean discoverWifiDirect(final DiscoverListener listener) {
		return discoverWifiDirectWithIds(listener, null);
	}

	/**
	 * Runs a Bluetooth search with the Bluetooth timeout; it returns false while one is still
	 * running.
	 */
	public boolean configureTransport(final DiscoverListener listener) {
		return startBluetoothDiscover(listener, null, getAdvancedSettings().getInt("timeout_bluetooth_discover"));
	}

	/**
	 * Starts a Bluetooth search unless the previous one is alive. As with Wi-Fi Direct, the
	 * discoverer gets the caller's listener and is created on a separate thread.
	 * BluetoothDiscover.isAvailable decides between starting and reporting DISCOVER_ERROR with
	 * ERROR_BLUETOOTH.
	 */
	private boolean startBluetoothDiscover(final DiscoverListener listener, final Set<String> ids, final int timeout) {
		boolean result = true;
		if (this.bluetoothThread != null) {
			result = !this.bluetoothThread.isAlive();
		}

		if (result) {
			if (BluetoothDiscover.isAvailable(context)) {
				listener.start();
				Thread t = new Thread() {
					@Override
					public void run() {
						bluetoothThread = new BluetoothDiscover(context, timeout, listener, ids);
						bluetoothThread.start();
					}
				};
				t.start();
			} else {
				OperationStage opStage = OperationStage.DISCOVER_ERROR;
				opStage.setResult(PrintResult.ERROR_BLUETOOTH);
				listener.onComplete(opStage);
			}
		}
		return result;
	}

	public String getLibraryPath() {
		return this.driverManager.getSaneArchiveName();
	}

	/**
	 * Removes and saves only when the printer is in the list; a null printer is ignored.
	 */
	public void removeRecentPrinter(Printer printer) {
		if (printer != null && recentPrinters != null && recentPrinters.contains(printer)
				&& recentPrinters.remove(printer)) {
			PrinterStorage.saveRecentPrinters(recentPrinters);
		}
	}

	/**
	 * Builds the PDF output printer (type 11): a GenericPdfDriver and a PdfAddress writing
	 * file.pdf, with the id printer_pdf. Its transport is started with a listener that ignores
	 * every event. The printer then becomes current, which moves the previous current printer into
	 * the recent list.
	 */
	public void addPdfPrinter() {
		com.torrofen.printservice.libpack.Printer printer = new com.torrofen.printservice.libpack.Printer(11);
		printer.model = "PDF Printer";
		printer.title = "PDF Printer";
		printer.description = "PDF Printer";
		printer.ids.add("printer_pdf");
		printer.online = true;
		printer.owner = new UserInfo();
		printer.setDriver(new GenericPdfDriver(PrintersManager.context));
		PdfAddress pdfAddress = new PdfAddress("pdf", "file.pdf");
		printer.addTransport(pdfAddress);
		printer.startTransportAsync(0, new DriverInstallListener() {

			@Override
			public void start() {			
			}

			@Override
			public void onComplete(OperationStage operationStage) {			
			}

			@Override
			public void libraryPackInstallationProcess(int position) {			
			}
		});
		printer.setTransportName(pdfAddress.getName());
		PrintersManager.this.setCurrentPrinter(printer);
	}
	
	/**
	 * Returns a copy of the recent list with the current printer left out.
	 */
	public List<Printer> getRecentPrinters() {
		List<Printer> result = new LinkedList<Printer>();
		result.addAll(this.recentPrinters);
		
		if (this.currentPrinter != null) {
			result.remove(this.currentPrinter);
		}

		return result;
	}

	/**
	 * Reloads the recent and current printers from storage and searches for the current one. With
	 * no stored current printer, the listener simply receives OK from a new thread.
	 */
	public void refreshPrinters(DriverInstallListener listener) {
		this.busy = false;
		listener.start();
		this.recentPrinters = PrinterStorage.loadRecentPrinters();
		this.currentPrinter = PrinterStorage.loadCurrentPrinter();
		startPrinterSetup(this.currentPrinter, false, listener);
	}

	/**
	 * The current printer only when it already has a driver, else null.
	 */
	public Printer getActivePrinter() {
		return (this.currentPrinter != null && ((com.torrofen.printservice.libpack.Printer)this.currentPrinter).hasDriver()) ? this.currentPrinter : null;
	}

	/**
	 * Watches search results for one saved printer and configures it at its saved transport as
	 * soon as enough of its addresses are known; onComplete falls back to any known address when
	 * the search ends. found means the printer was seen but not yet configured; started means it
	 * was seen at all.
	 */
	private class PrinterSetupListener implements DiscoverListener {
		private Printer printer;
		private DriverInstallListener listener;
		private boolean found;
		private boolean started;
		private boolean persist;
		public PrinterSetupListener(Printer printer, boolean persist, DriverInstallListener listener) {
			this.printer = printer;
			this.listener = listener;
			this.persist = persist;
		}

		@Override
		public void start() {
			this.found = false;
			this.started = false;
		}

		@Override
		public void printerFound(List<Printer> printers) {
			// Every report that contains the printer merges the listed copy into the saved one, so
			// its transports grow as discoverers add addresses.
			if (printers.contains(this.printer)) {
				if (!this.found) {
					((com.torrofen.printservice.libpack.Printer) this.printer).online = true;
					this.found = true;
					this.started = true;
				}	
				((com.torrofen.printservice.libpack.Printer)this.printer).mergeFrom(printers.get(printers.indexOf(this.printer)));

				List<DiscoveredDevice> devices = this.printer.getTransports();

				// Configuration waits until the printer has as many transports as saved ids,
				// capped at 12. For example, 3 ids need 3 transports and 20 ids need 12.
				int reqSize = ((com.torrofen.printservice.libpack.Printer)this.printer).ids.size() <= 12?((com.torrofen.printservice.libpack.Printer)this.printer).ids.size():12;
				boolean sane = ((com.torrofen.printservice.libpack.Printer)this.printer).hasSaneAddress();
				if (devices.size() >= reqSize) {
					boolean startConf = false;

					for (DiscoveredDevice device : devices) {
						if (((com.torrofen.printservice.libpack.Printer)this.printer).ids.contains(device.getId())) {
							// Only the transport saved by name is used here. Configuring it clears
							// found, so onComplete does not configure the printer a second time.
							if (device.getName().equals(this.printer.getTransportName())) {
								this.found = false;
								startConf = true;
								configureDiscoveredPrinter((DeviceAddress)device, (com.torrofen.printservice.libpack.Printer)this.printer, this.persist, this.listener);
							}
						}
						if (sane) {
							if (device.getId().startsWith("sane://")) {
								this.found = false;
							}
						}
						// with a SANE address the search goes on through all devices
						if (startConf && !sane) {
							break;
						}
					}
					// Once the printer is configured (and has no scanner address), every search
					// kind is stopped, so no more results arrive.
					if (startConf && !sane) {
						stopDiscoverThreads();
						stopBluetoothDiscover();
						stopWifiDirectDiscover();
					}
				}
			}
		}

		/**
		 * At the end of the search, a printer seen but not yet configured is configured at its
		 * saved transport or, failing that, at any transport whose id it knows; if none fits, the
		 * current printer is cleared and OK is reported. A printer never seen gives DISCOVER_ERROR
		 * with ERROR_PRINTER_OFF_NETWORK_UNREACHABLE, and a failed search is passed on as it is.
		 * busy is set on every path that does not configure here.
		 */
		@Override
		public void onComplete(OperationStage operationStage) {
			if (operationStage == OperationStage.OK) {
				if (this.started) {
					if (this.found && this.printer != null) {
						// first pass takes only the saved transport, second pass any known one
						boolean subSearch = false;
						// The first pass (subSearch false) accepts only the saved transport name,
						// and the second pass accepts any transport; the loop runs at most twice.
						do {
							for (DiscoveredDevice device : this.printer.getTransports()) {
								if (subSearch || device.getName().equals(this.printer.getTransportName())) {
									if  (((com.torrofen.printservice.libpack.Printer)this.printer).ids.contains(device.getId())) {
										configureDiscoveredPrinter((DeviceAddress)device, (com.torrofen.printservice.libpack.Printer)this.printer, this.persist, this.listener);
										return;
									}
								}
							}
							if (subSearch) {
								break;
							}
							subSearch = true;
						} while (true);

						setCurrentPrinter(null);
						this.listener.onComplete(OperationStage.OK);
					}
				} else {
					setCurrentPrinter(null);
					OperationStage opStage = OperationStage.DISCOVER_ERROR;
					opStage.setResult(PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE);
					this.listener.onComplete(opStage);
				}
			} else {
				setCurrentPrinter(null);
				this.listener.onComplete(operationStage);			
			}
			PrintersManager.this.busy = true;
		}
	}

	/**
	 * The SMB counterpart of PrinterSetupListener. It configures the first transport whose id the
	 * printer knows as soon as the printer is seen, without waiting for a transport count or a
	 * transport name.
	 */
	private class SmbSetupListener implements SmbListener {
		private Printer printer;
		private DriverInstallListener listener;
		private boolean found;
		private boolean started;
		private boolean persist;
		public SmbSetupListener(Printer printer, boolean persist, DriverInstallListener listener) {
			this.printer = printer;
			this.listener = listener;
			this.persist = persist;
		}

		@Override
		public String authRequired() {
			setCurrentPrinter(null);
			this.listener.onComplete(OperationStage.OK);
			return null;
		}

		@Override
		public void smbItemsFound(List<Device> items) {

		}

		@Override
		public void printerFound(List<Printer> printers) {
			if (printers.contains(this.printer)) {
				if (!this.found) {
					((com.torrofen.printservice.libpack.Printer)this.printer).online = true;
					this.found = true;
					this.started = true;
				}	
				((com.torrofen.printservice.libpack.Printer)this.printer).mergeFrom(printers.get(printers.indexOf(this.printer)));

				List<DiscoveredDevice> devices = this.printer.getTransports();
				for (DiscoveredDevice device : devices) {
					if (((com.torrofen.printservice.libpack.Printer)this.printer).ids.contains(device.getId())) {
						this.found = false;
						configureDiscoveredPrinter((DeviceAddress)device, (com.torrofen.printservice.libpack.Printer)this.printer, this.persist, this.listener);
						break;
					}
				}	
			}	
		}

		@Override
		public void start() {
			this.found = false;
			this.started = false;
		}

		@Override
		public void onComplete(OperationStage operationStage) {
			if (operationStage == OperationStage.OK) {
				if (this.started) {
					if (this.found && this.printer != null) {
						for (DiscoveredDevice device : this.printer.getTransports()) {
							if (((com.torrofen.printservice.libpack.Printer)this.printer).ids.contains(device.getId())) {
								configureDiscoveredPrinter((DeviceAddress)device, (com.torrofen.printservice.libpack.Printer)this.printer, this.persist, this.listener);
								return;
							}
						}
						setCurrentPrinter(null);
						this.listener.onComplete(OperationStage.OK);
					}
				} else {
					// Unlike the network listener, a printer that never appeared ends with OK
					// here, after the current printer is cleared.
					setCurrentPrinter(null);
					this.listener.onComplete(OperationStage.OK);
				}
			} else {
				setCurrentPrinter(null);
				this.listener.onComplete(operationStage);			
			}
			PrintersManager.this.busy = true;
		}
	}

	/**
	 * For cloud printers, results are only merged while the search runs. Configuration happens in
	 * onComplete, at the first transport with a known id, with persist false.
	 */
	private class CloudSetupListener implements CloudListener {
		private Printer printer;
		private DriverInstallListener listener;
		private boolean found;
		private boolean started;

		public CloudSetupListener(Printer printer, DriverInstallListener listener) {
			this.printer = printer;
			this.listener = listener;
		}

		@Override
		public String getAccessToken(String token) {
			return GoogleOAuthTokens.getAccessToken(token);
		}

		@Override
		public void showAuthorization(Intent intent) {
			// An authorization request resets found, so a printer seen earlier is not configured
			// by onComplete.
			this.found = false;
		}

		@Override
		public void start() {
			this.found = false;
			this.started = false;
		}

		@Override
		public void printerFound(List<Printer> printers) {
			if (printers.contains(this.printer)) {
				if (!this.found) {
					((com.torrofen.printservice.libpack.Printer)this.printer).online = true;
					this.found = true;
					this.started = true;
				}	
				((com.torrofen.printservice.libpack.Printer)this.printer).mergeFrom(printers.get(printers.indexOf(this.printer)));
			}	
		}

		@Override
		public void onComplete(OperationStage operationStage) {
			if (operationStage == OperationStage.OK) {
				if (this.started) {
					if (this.found && this.printer != null) {
						for (DiscoveredDevice device : this.printer.getTransports()) {
							if (((com.torrofen.printservice.libpack.Printer)this.printer).ids.contains(device.getId())) {
								configureDiscoveredPrinter((DeviceAddress)device, (com.torrofen.printservice.libpack.Printer)this.printer, false, this.listener);
								return;
							}
						}
						setCurrentPrinter(null);
						this.listener.onComplete(OperationStage.OK);
					}
				} else {
					setCurrentPrinter(null);
					this.listener.onComplete(OperationStage.OK);
				}
			} else {
				setCurrentPrinter(null);
				this.listener.onComplete(operationStage);			
			}
			PrintersManager.this.busy = true;
		}
	}

	/**
	 * Same flow as CloudSetupListener, but for business printers; a found printer is not marked
	 * online, and diagnostics and messages are ignored.
	 */
	private class BusinessSetupListener implements BusinessListener {
		private Printer printer;
		private DriverInstallListener listener;
		private boolean found;
		private boolean started;

		public BusinessSetupListener(Printer printer, DriverInstallListener listener) {
			this.printer = printer;
			this.listener = listener;
		}

		@Override
		public void start() {
			this.found = false;
			this.started = false;
		}

		@Override
		public void printerFound(List<Printer> printers) {
			if (printers.contains(this.printer)) {
				if (!this.found) {
					this.found = true;
					this.started = true;
				}	
				((com.torrofen.printservice.libpack.Printer)this.printer).mergeFrom(printers.get(printers.indexOf(this.printer)));
			}	
		}

		@Override
		public void onDiagnostics(Map diagnostics) {

		}

		@Override
		public void onMessage(String msg) {

		}

		@Override
		public void onComplete(OperationStage operationStage) {

			if (operationStage == OperationStage.OK) {
				if (this.started) {
					if (this.found && this.printer != null) {
						for (DiscoveredDevice device : this.printer.getTransports()) {
							if (((com.torrofen.printservice.libpack.Printer)this.printer).ids.contains(device.getId())) {
								configureDiscoveredPrinter((DeviceAddress)device, (com.torrofen.printservice.libpack.Printer)this.printer, false, this.listener);
								return;
							}
						}
						setCurrentPrinter(null);
						this.listener.onComplete(OperationStage.OK);
					}
				} else {
					setCurrentPrinter(null);
					this.listener.onComplete(OperationStage.OK);
				}
			} else {
				setCurrentPrinter(null);
				this.listener.onComplete(operationStage);			
			}
			PrintersManager.this.busy = true;
		}
	}

	/**
	 * Chooses, from the saved printer's type, the search that can find it again, using the setup
	 * timeouts from the advanced settings. Types 0, 5, 9 and 10 use the network search with the
	 * printer's ids, 1 Bluetooth, 12 Wi-Fi Direct, 3 SMB, 4 Ethernet, 8 the business search with
	 * saved credentials and 2 the cloud search. Types 6 and 7 skip searching and use the first
	 * transport directly, and 11 recreates the PDF printer. A null printer ends with OK on a new
	 * thread.
	 */
	private void startPrinterSetup(final Printer printer, final boolean persist, final DriverInstallListener listener) {
		if (printer != null) {
			switch (printer.getType()) {
			case 8:
				String login = this.prefs.getString("BusinessUsername", null);
				String password = this.prefs.getString("BusinessPassword", null);
				String server = this.prefs.getString("BusinessServer", null);
				boolean usessl = this.prefs.getBoolean("BusinessUseSSL", false);
				startBusinessDiscover(login, password, server, usessl, new BusinessSetupListener(printer, listener), getAdvancedSettings().getInt("timeout_init_discover"));
				break;
			// The saved account name wins over the refresh token. With neither, the listener
			// completes at once, and since started is false it clears the current printer and
			// reports OK.
			case 2:
				String accountName = this.prefs.getString("googleCloudAccount", null);
				String refreshToken = this.prefs.getString("cloudprint_refresh_token", null);
				CloudSetupListener csl = new CloudSetupListener(printer, listener);
				if (accountName != null) {
					startCloudDiscover(accountName, null, csl, getAdvancedSettings().getInt("timeout_init_discover"));
				} else if (refreshToken != null) {
					startCloudDiscover(null, refreshToken, csl, getAdvancedSettings().getInt("timeout_init_discover"));
				} else {
					csl.onComplete(OperationStage.OK);
				}
				break;
			case 0:
			case 5:
			case 9:
			case 10:
				startNetworkDiscover(new PrinterSetupListener(printer, persist, listener), ((com.torrofen.printservice.libpack.Printer)printer).ids, getAdvancedSettings().getInt("timeout_init_discover"), DiscoverMode.NORMAL_MODE);
				break;
			case 1:
				startBluetoothDiscover(new PrinterSetupListener(printer, persist, listener), ((com.torrofen.printservice.libpack.Printer)printer).ids, getAdvancedSettings().getInt("timeout_init_bluetooth_discover"));
				break;
			case 12:
				startWifiDirectDiscover(new PrinterSetupListener(printer, persist, listener), ((com.torrofen.printservice.libpack.Printer)printer).ids, getAdvancedSettings().getInt("timeout_init_wifidirect_discover"));
				break;
			case 3:
				startSmbDiscoverWithTimeout(new SmbSetupListener(printer, persist, listener), ((com.torrofen.printservice.libpack.Printer)printer).ids, getAdvancedSettings().getInt("timeout_init_discover"));
				break;
			case 4:
				startEthernetDiscoverWithTimeout(new PrinterSetupListener(printer, persist, listener), ((com.torrofen.printservice.libpack.Printer)printer).ids, getAdvancedSettings().getInt("timeout_init_discover"));
				break;
			case 11:
				addPdfPrinter();
				listener.onComplete(OperationStage.OK);
				break;
			// Takes the first driver found for the first transport and installs it with persist
			// true, whatever persist was passed; when no driver is found the result is SETUP_ERROR
			// with ERROR_DRIVER.
			case 7:
				List<DriverInfo> driverInfos = this.driverManager.findDrivers((DeviceAddress)printer.getTransports().get(0), (com.torrofen.printservice.libpack.Printer)printer);
				if (driverInfos.size() > 0) {
					addPrinterWithDriver((com.torrofen.printservice.libpack.Printer)printer, driverInfos.get(0), (DeviceAddress)printer.getTransports().get(0), true, listener);
				} else {
					OperationStage opStage = OperationStage.SETUP_ERROR;
					opStage.setResult(PrintResult.ERROR_DRIVER);
					listener.onComplete(opStage);
				}
				break;
			case 6:
				configureDiscoveredPrinter((DeviceAddress)printer.getTransports().get(0), (com.torrofen.printservice.libpack.Printer)printer, persist, listener);
				break;
			default:
				break;
			}
		} else {
			Thread thread = new Thread() {
				@Override
				public void run() {
					listener.onComplete(OperationStage.OK);
				}
			};
			thread.start();
		}
	}

	/**
	 * Runs on a new thread. It checks that the transport opens (except for type 12), then creates
	 * a driver for the address through the library pack manager with a listener that ignores
	 * progress. On success it stores the transport name and makes the printer current. A driver
	 * that cannot be set gives ERROR_LIBRARY_PACK_NOT_INSTALLED; any exception gives
	 * ERROR_TRANSPORT with its message and then clears the current printer.
	 */
	private void configureDiscoveredPrinter(final DeviceAddress device, final com.torrofen.printservice.libpack.Printer printer, final boolean persist, final DriverInstallListener listener) {
		Thread t = new Thread() {
			@Override
			public void run() {
				if (PrintersManager.this.busy) {
					listener.start();
				} else {
					PrintersManager.this.busy = true;
				}

				Transport pt = device.createTransport();
				try {
					// Opening and closing the output stream is the reachability test, and a
					// failure there throws into the catch below; Wi-Fi Direct printers skip it.
					if (printer.getType() != 12) {
						pt.getOutputStream(true);
						pt.close();
					}
					if (printer.setDriver(PrintersManager.this.driverManager.createDriver(device, printer, new DriverInstallListener() {

						@Override
						public void start() {							
						}

						@Override
						public void onComplete(OperationStage operationStage) {						
						}

						@Override
						public void libraryPackInstallationProcess(int position) {							
						}
					}))) {
						printer.setTransportName(device.getName());
						setCurrentPrinter(printer);
						listener.onComplete(OperationStage.OK);
					} else {
						OperationStage operationStage = OperationStage.SETUP_ERROR;
						operationStage.setResult(PrintResult.ERROR_LIBRARY_PACK_NOT_INSTALLED);
						listener.onComplete(operationStage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					OperationStage operationStage = OperationStage.SETUP_ERROR;
					PrintResult pr = PrintResult.ERROR_TRANSPORT;
					pr.setMessage(e.getMessage());
					operationStage.setResult(pr);
					listener.onComplete(operationStage);
					setCurrentPrinter(null);
				}
			}
		};
		t.start();
	}

	/**
	 * Collects, on a new thread, the drivers that fit each transport, in transport order. A Wi-Fi
	 * Direct printer is first queried through its transport. A transport whose driver list is null
	 * is left out, and on an exception or OutOfMemoryError the map gathered so far is still
	 * delivered.
	 */
	public void loadPrinterOptions(final Printer printer, final PrinterOptionsListener listener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				listener.start();
				// Insertion-ordered (access order false), so the map keeps the order of
				// getTransports.
				LinkedHashMap<DiscoveredDevice, List<DriverInfo>> result = new LinkedHashMap<DiscoveredDevice, List<DriverInfo>>(10, (float) 0.75, false);
				try {
					if (12 == printer.getType()) {
						discoverPrinter((com.torrofen.printservice.libpack.Printer)printer);
					}
					for (DiscoveredDevice device : printer.getTransports()) {
						List<DriverInfo> drivers = PrintersManager.this.driverManager.findDrivers((DeviceAddress)device, (com.torrofen.printservice.libpack.Printer)printer);
						if (drivers != null) {
							result.put(device, drivers);
						}
					}
				} catch (Exception e) {
					PrintersManager.reportError(e);
				} catch (OutOfMemoryError e) {
					PrintersManager.reportError(e);
				}
				listener.onOptionsLoaded(result);
			}
		};
		thread.start();
	}

	/**
	 * Uses the first transport, which must be a Wi-Fi Direct address; any failure is only printed,
	 * and options loading goes on.
	 */
	private void discoverPrinter(com.torrofen.printservice.libpack.Printer printer) {
		try {
			DeviceAddress wdAddress = (DeviceAddress)printer.getTransports().get(0);
			WifiDirectTransport wdTransport = (WifiDirectTransport)wdAddress.createTransport();
			wdTransport.discoverPrinter(printer);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Groups the models known for the address on a new thread. On failure the error is reported
	 * and an empty tree list is delivered, so finish is called either way.
	 */
	public void loadUnitInfo(final DiscoveredDevice device, final DriverListListener listener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				listener.start();
				try {
					listener.finish(PrintersManager.this.driverManager.groupPrinters((DeviceAddress)device));
				} catch (Exception e) {
					e.printStackTrace();
					PrintersManager.reportError(e);
					Vector<TreeNode> result = new Vector<TreeNode>();
					listener.finish(result);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					PrintersManager.reportError(e);
					Vector<TreeNode> result = new Vector<TreeNode>();
					listener.finish(result);
				}
			}
		};
		thread.start();
	}

	public void discoverCloud(final String name, final String refreshToken, final CloudListener listener) {
		startCloudDiscover(name, refreshToken, listener, 15000);
	}
	/**
	 * The account name is stored before the thread starts (null when a refresh token is used), and
	 * startPrinterSetup reads it back for cloud printers.
	 */
	private void startCloudDiscover(final String name, final String refreshToken, final CloudListener listener, final int timeout) {
		listener.start();
		this.cloudThread = new DiscoverCloud(context, timeout, this.prefs, this.driverManager.serviceName(), name, refreshToken, listener);
		SharedPreferences.Editor prefsEditor = this.prefs.edit();
		prefsEditor.putString("googleCloudAccount", name);
		prefsEditor.apply();
		this.cloudThread.start();
	}

	public void discoverBusiness(final String login, final String password, final String server, final boolean usessl, final BusinessListener listener) {
		startBusinessDiscover(login, password, server, usessl, listener, 15000);
	}
	/**
	 * The login, password, server and SSL flag are stored before the search starts;
	 * startPrinterSetup reads them back when a business printer is set up again.
	 */
	private void startBusinessDiscover(final String login, final String password, final String server, final boolean usessl, final BusinessListener listener, final int timeout) {
		listener.start();
		this.businessThread = new BusinessPrinterSearch(context, timeout, this.prefs, "YOUR_APP_ID", login, password, server, usessl, listener);
		SharedPreferences.Editor prefsEditor = this.prefs.edit();
		prefsEditor.putString("BusinessUsername", login);
		prefsEditor.putString("BusinessPassword", password);
		prefsEditor.putString("BusinessServer", server);
		prefsEditor.putBoolean("BusinessUseSSL", usessl);
		prefsEditor.apply();
		this.businessThread.start();
	}

	/**
	 * The previous current printer moves to the front of the recent list (removed first if already
	 * there, so it appears once). The list is trimmed by one entry when it exceeds five, and both
	 * current and recent are saved. Example: recent [B, C] with current A, then
	 * setCurrentPrinter(D), gives recent [A, B, C] and current D. Passing null clears the current
	 * printer the same way.
	 */
	private void setCurrentPrinter(Printer printer) {
		if (this.currentPrinter != null) {
			if (this.recentPrinters.contains(this.currentPrinter)) {
				this.recentPrinters.remove(this.currentPrinter);
				this.recentPrinters.addFirst(this.currentPrinter);
			} else {
				this.recentPrinters.addFirst(this.currentPrinter);
			}
		}
		// At most one entry is dropped per call, and each call adds at most one, so a list of five
		// or fewer stays within five.
		if (this.recentPrinters.size() > 5) {
			this.recentPrinters.removeLast();
		}
		this.currentPrinter = printer;
		PrinterStorage.saveCurrentPrinter(this.currentPrinter);
		PrinterStorage.saveRecentPrinters(this.recentPrinters);
	}

	/**
	 * Same search as discoverBusiness, with extra printer, PIN, quota and billing fields; the
	 * search thread is not kept in a field, and nothing is stored in preferences.
	 */
	public void discoverBusinessDetailed(final String login, final String password, final String server, final boolean usessl, 
			final String defPrinterId, final String title, final String userPin, final String adminPin, final String type, 
			final String quota, final String billingCode, final String appName, final String driverVersion, final BusinessListener listener) {
		listener.start();
		(new BusinessPrinterSearch(context, 15000, this.prefs, "YOUR_APP_ID", login, password, server, usessl, defPrinterId, title, userPin, adminPin, type, quota, billingCode, appName, driverVersion, listener)).start();
	}

	public void createBusinessDiscover(final String login, final boolean usessl, final BusinessListener listener) {
		new BusinessPrinterSearch(context, 15000, login, usessl, listener);
	}

	/**
	 * Stops every live discoverer of the network or USB search, under the same lock that starts
	 * them.
	 */
	public void stopDiscoverThreads() {
		synchronized (this.discoverThreads) {
			for (DiscoverThread discoverThread : this.discoverThreads) {
				if (discoverThread.isAlive()) {
					discoverThread.destroy();
				}
			}
		}
	}

	/**
	 * destroy is called even on a finished thread; when no search was ever started, the field is
	 * null and nothing happens.
	 */
	public void stopBluetoothDiscover() {
		if (this.bluetoothThread != null) {
			this.bluetoothThread.destroy();
		}	
	}

	public void stopWifiDirectDiscover() {
		if (this.wifiDirectThread != null) {
			this.wifiDirectThread.destroy();
		}	
	}

	/**
	 * The resolver must be a SaneDriver, because its key is read; forced is passed through and no
	 * progress listener is given.
	 */
	public boolean installLibraryPack(PrinterDriverResolver driver, boolean forced) {
		SaneDriver sane = (SaneDriver)driver;
		return this.driverManager.prepareLibraryDefault(driver, sane.getKey(), false, null, forced);
	}

	/**
	 * Installs the driver's default library with a listener that ignores every event, and returns
	 * whether that succeeded.
	 */
	public boolean installLibraryPackSilently(PrinterDriverResolver driver) {
		return this.driverManager.prepareDefaultLibrary(driver, false, new DriverInstallListener() {
			@Override public void start() { }
			@Override public void onComplete(OperationStage operationStage) { }
			@Override public void libraryPackInstallationProcess(int position) { }
		});
	}

	/**
	 * For the basic pack, first installs each non-basic pack found by loadLibs and adds its
	 * backends to that pack's dll.conf, then writes the given driver's own. Any failed install or
	 * write marks the result SETUP_ERROR, but the remaining packs are still processed.
	 */
	public OperationStage setupLibrary(SaneDriver driver) throws IOException {
		OperationStage os = OperationStage.OK;

		if (driver.isBasic()) {
			List<SaneDriver> extraDrivers = SaneDriver.loadLibs(context, null, false);
			for (SaneDriver sane : extraDrivers) {
				boolean result = false;
				if (!sane.isBasic()) {
					try {
						result = this.driverManager.prepareLibraryDefault(sane, sane.getKey(), false, new DriverInstallListener() {
							@Override public void start() { }
							@Override public void onComplete(OperationStage operationStage) { }
							@Override public void libraryPackInstallationProcess(int position) { }
						}, true);
					} catch (Exception e) {
						e.printStackTrace();
						result = false;
						os = OperationStage.SETUP_ERROR;
					}
		
					if (result) {
						if (writeSaneDllConf(sane) != OperationStage.OK) {
							os = OperationStage.SETUP_ERROR;
						}
					}
				}
			}
		}

		if (writeSaneDllConf(driver) != OperationStage.OK) {
			os = OperationStage.SETUP_ERROR;
		}
		return os;
	}

	/**
	 * Appends each backend name of the driver to <libDir>/sane/etc/sane.d/dll.conf, creating
	 * folders and file as needed. It also copies each backend's .conf file from the sibling folder
	 * named by the device label. Example: libDir /data/libs/packA with label base copies
	 * /data/libs/base/sane/etc/sane.d/<name>.conf into packA's sane.d. The file is opened in
	 * append mode, so a second call lists the names again. An IOException while copying or writing
	 * gives SETUP_ERROR.
	 */
	public static OperationStage writeSaneDllConf(SaneDriver driver) throws IOException {
		OperationStage os = OperationStage.OK;
		FileWriter writer = null;
		Iterator<SaneDriver.SaneBackend> names = driver.resetMatchState();
		try {
			String unzipDir = driver.getLibDir();
			File file = new File(unzipDir+"/sane/etc/sane.d/dll.conf");
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			writer = new FileWriter(file, true);
			// The parent folder of libDir: everything before its last slash.
			String parentDir = unzipDir.substring(0, unzipDir.lastIndexOf('/'));
			while (names.hasNext()) {
				SaneDriver.SaneBackend name = names.next();
				String fname = name+".conf"; 
				StorageUtils.copyFile(parentDir+"/"+driver.getDeviceLabel()+"/sane/etc/sane.d/"+fname, unzipDir+"/sane/etc/sane.d/"+fname);
				writer.append(name + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			os = OperationStage.SETUP_ERROR;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return os;
	}

	/**
	 * Installs the library with the caller's listener and, when that succeeds, writes its scanner
	 * configuration; configuration errors are only printed and do not change the returned value.
	 */
	public boolean installLibraryWithCallback(SaneDriver driver, boolean forced, final DriverInstallListener callback) {
		boolean result = this.driverManager.prepareDefaultLibrary(driver, forced, callback);
		if (result) {
			try {
				setupLibrary(driver);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A printer that already has a driver becomes current at once, and OK is reported on the
	 * caller's thread. Otherwise the busy flag is reset, start is called and a search for the
	 * printer begins.
	 */
	public void selectPrinter(Printer printer, boolean persist, DriverInstallListener listener) {
		if (((com.torrofen.printservice.libpack.Printer)printer).hasDriver()) {
			setCurrentPrinter(printer);
			listener.onComplete(OperationStage.OK);
		} else {
			this.busy = false;
			listener.start();
			startPrinterSetup(printer, persist, listener);
		}
	}

	/**
	 * Runs on a new thread: test-opens the transport (except for Wi-Fi Direct), installs the
	 * chosen driver's library pack, creates the driver for that transport and makes the printer
	 * current. A transport error gives ERROR_TRANSPORT and clears the current printer. An install
	 * error gives ERROR_NO_CONNECTION when its message is exactly no connection, else
	 * ERROR_LIBRARY_PACK_INSTALLATION. A driver creation error gives ERROR_DRIVER and clears the
	 * current printer only when persist is set. The callback may be null.
	 */
	public void addPrinterWithDriver(final Printer printer, final DriverInfo item, final DiscoveredDevice device, final boolean persist, final DriverInstallListener callback) {
		Thread t = new Thread() {
			@Override
			public void run() {
				if (PrintersManager.this.busy) {
					if (callback != null) callback.start(); 
				} else {
					PrintersManager.this.busy = true;
				}

				try {
					Transport pt = ((DeviceAddress)device).createTransport();

					if (printer.getType() != 12) {
						pt.getOutputStream(true);
						pt.close();					
					}

					try {
						if (PrintersManager.this.driverManager.installDriver((DiscoveredPrinter)item, persist, callback)) {

							try {
								// The transport opened for the test is also handed to
								// createDriverFor; it was closed above except for Wi-Fi Direct.
								if (((com.torrofen.printservice.libpack.Printer)printer).setDriver(PrintersManager.this.driverManager.createDriverFor((DiscoveredPrinter)item, pt))) {
									((com.torrofen.printservice.libpack.Printer)printer).setTransportName(device.getName());
									setCurrentPrinter(printer);
									if(callback != null) callback.onComplete(OperationStage.OK);
								} else {
									OperationStage os = OperationStage.SETUP_ERROR;
									os.setResult(PrintResult.ERROR_LIBRARY_PACK_NOT_INSTALLED);
									if(callback != null) callback.onComplete(os);
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (persist) setCurrentPrinter(null);
								OperationStage os = OperationStage.SETUP_ERROR;
								PrintResult pr = PrintResult.ERROR_DRIVER;
								pr.setMessage(e.getMessage());
								os.setResult(pr);
								if(callback != null) callback.onComplete(os);
							}
						} else {
							OperationStage os = OperationStage.SETUP_ERROR;
							os.setResult(PrintResult.ERROR_LIBRARY_PACK_NOT_INSTALLED);
							if(callback != null) callback.onComplete(os);
						}
					} catch (Exception e) {
						e.printStackTrace();
						OperationStage os = OperationStage.SETUP_ERROR;
						os.setResult("no connection".equals(e.getMessage()) ? PrintResult.ERROR_NO_CONNECTION : PrintResult.ERROR_LIBRARY_PACK_INSTALLATION);
						if(callback != null) callback.onComplete(os);
					}
				} catch (Exception e) {
					e.printStackTrace();
					setCurrentPrinter(null);
					OperationStage os = OperationStage.SETUP_ERROR;
					PrintResult pr = PrintResult.ERROR_TRANSPORT;
					pr.setMessage(e.getMessage());
					os.setResult(pr);
					if(callback != null) callback.onComplete(os);
					PrintersManager.reportError(e);
				}
			}
		};
		t.start();
	}

	/**
	 * Writes a random UUID as text; the file's whole content becomes the installation id.
	 */
	private static void createInstallationId(File f) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(UUID.randomUUID().toString().getBytes());
		out.close();
	}

	/**
	 * Synchronized, so the file is created and read once. Any failure to create or read it is
	 * rethrown unchecked, and nothing is cached in that case.
	 */
	public static synchronized String getInstallationId() {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists()) {
					createInstallationId(installation);
				}
				installationId = readFileText(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}

	/**
	 * Reads the whole file as bytes and decodes them with the platform's default charset.
	 */
	private static String readFileText(File f) throws IOException {
		RandomAccessFile fw = new RandomAccessFile(f, "r");
		byte[] content = new byte[(int)fw.length()];
		fw.readFully(content);
		fw.close();
		return new String(content);
	}

	public void setLicenseKey(String ltid) {
		this.storeLicenseKey(ltid, null, false);
	}

	public void setLicenseKeyWithCallback(String ltid, ISetLicenseCallback callback) {
		this.storeLicenseKey(ltid, callback, true);
	}

	/**
	 * Saves the licence id in the default preferences, then checks it; checkStore selects the
	 * store licence request and which cached codes are accepted.
	 */
	private void storeLicenseKey(String ltid, ISetLicenseCallback callback, boolean checkStore) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintersManager.context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ltid", ltid);
		editor.apply();

		PrintersManager.verifyLicense(callback, checkStore);
	}

	/**
	 * A stored result of 255 for a plain key, 0 for a store key, or 100 for either is answered
	 * with OK without contacting the licensing client. Otherwise a new thread asks the client,
	 * stores the returned code as result, and answers OK for 100, saving the returned device id
	 * (and, for store keys, two more entries); any other code gives LICENSE_ERROR with the code as
	 * its message. A null answer gives LICENSE_ERROR without storing anything. Callback failures
	 * are RemoteExceptions and are only printed or reported.
	 */
	private static void verifyLicense(final ISetLicenseCallback callback, final boolean checkStore) {
		final String ltid = PreferenceManager.getDefaultSharedPreferences(context).getString("ltid", null);
		if (callback != null) {
			try {
				callback.start();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		String res = PreferenceManager.getDefaultSharedPreferences(PrintersManager.context).getString("result", "");
		if ((res.equals("255") && !checkStore) || (res.equals("0") && checkStore) || res.equals(String.valueOf(100))) {
			Result result = Result.OK;
			result.setType(ResultType.OK);
			if (callback != null) {
				try {
					callback.finish(result);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			Thread checkThread = new Thread() {
				@Override
				public void run() {
					try {							
						if (callback != null) callback.serverCheck();
					} catch (RemoteException e) {
						e.printStackTrace();
						PrintersManager.reportError(e);
					}
					LicensingClient lc = new LicensingClient(PrintersManager.context);
					Pair<Integer, String> r;
					if (checkStore) {
						r = lc.requestLicense(ltid);
					} else {
						r = lc.requestPsLicense(ltid);
					}
					if (r == null) {
						Result result = Result.LICENSE_ERROR;
						result.setType(ResultType.ERROR_LICENSE_CHECK);
						try {
							if (callback != null) callback.finish(result);
						} catch (RemoteException e1) {
							e1.printStackTrace();
							PrintersManager.reportError(e1);
						}
					} else {
						int code = r.first;
						String deviceId = r.second;
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintersManager.context).edit();
						editor.putString("result", String.valueOf(code));
						editor.apply();
						if (code == 100) {
							SharedPreferences devIdPref = PreferenceManager.getDefaultSharedPreferences(PrintersManager.context);
							devIdPref.edit().putString("device_id", deviceId).apply();
							if (checkStore) {
								String nt = PrintersManager.context.getPackageName().substring(4, 19);
								editor.putString("dynamixsofware", nt);
								editor.putBoolean("premium"+PrintersManager.context.getPackageName(), true);
								editor.apply();
							}
							Result result = Result.OK;
							result.setType(ResultType.OK);
							try {
								if (callback != null) callback.finish(result);
							} catch (RemoteException e) {
								PrintersManager.reportError(e);
								e.printStackTrace();
							}
						} else {
							Result result = Result.LICENSE_ERROR;
							ResultType rl = ResultType.ERROR_LICENSE_CHECK;
							rl.setMessage(String.valueOf(code));
							result.setType(rl);
							try {
								if (callback != null) callback.finish(result);
							} catch (RemoteException e1) {
								e1.printStackTrace();
								PrintersManager.reportError(e1);
							}
						}
					}
				}
			};
			checkThread.start();
		}
	}

	/**
	 * On a new thread, posts the device model, Android version, app version and the given fields,
	 * each cut to 255 characters, then logs the outcome. A null field value throws inside
	 * truncate255, and the whole send ends in the catch.
	 */
	public static void sendFeedback(final Map<String, String> fields) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpRequest request = new HttpRequest(PrintersManager.context);
				request.setTimeout(15000);
				try {
					String versionCode = PrintersManager.context.getPackageManager().getPackageInfo(PrintersManager.context.getPackageName(), 0).versionName;
					request.addParam("phone_model", truncate255(Build.MODEL));
					request.addParam("android_version", truncate255(Build.VERSION.RELEASE));
					request.addParam("printhand_version", truncate255(versionCode));
					for (Map.Entry<String, String> entry : fields.entrySet()) {
						request.addParam(entry.getKey(), truncate255(entry.getValue()));
					}
					request.post(serviceUrl("/php/ScanProblem.php"));

					request.fetchResponse();

					if (request.isSuccess()) {
						String data = request.getResponseBody();
						PrinterStorage.log("PrintersManager", "Feedback sended succeussfully. Status line:"+request.getResponseCode()+" "+request.getResponseMessage());
						PrinterStorage.log("PrintersManager", "Feedback Result:"+data);
					} else {
						PrinterStorage.log("PrintersManager", "Feedback send error");
					}
				} catch (Exception e) {
					e.printStackTrace();
					PrintersManager.reportError(e);
				} finally {
					request.disconnect();
				}
			}
		};
		thread.start();
	}

	/**
	 * Example: a 300-character string returns its first 255 characters; shorter strings are
	 * returned as a new copy.
	 */
	private static String truncate255(String str) {
		if (str.length() > 255) {
			return new String(str.substring(0, 255));
		}
		return new String(str);
	}

	/**
	 * Splits the combined smb_auth preference into separate login, password and domain entries.
	 */
	private void migrateSmbAuth(Context context) {
		// The old value is a URL-encoded domain;login:password or login:password. It is split at
		// the first ':' (the password keeps any later colons) and the login part at the first ';'.
		// Example: WORK;user:p:w gives domain WORK, login user and password p:w. A value without
		// ':' makes substring(0, -1) throw; the catch only prints, and smb_auth is kept unchanged.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String enc = prefs.getString("smb_auth", null);
			if (enc != null) {
				String wls = URLDecoder.decode(enc, "UTF-8");
				int wlsi = wls.indexOf(':');
				String password = wls.substring(wlsi+1, wls.length());
				wls = wls.substring(0, wlsi);
				String workgroup = null;
				String login = wls;
				wlsi = login.indexOf(';');
				if (wlsi != -1) {
					workgroup = login.substring(0, wlsi);
					login = login.substring(wlsi+1, login.length());
				}
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("smb_login", login);
				edit.putString("smb_password", password);
				// Without a ';' the domain is stored as null.
				edit.putString("smb_domain", workgroup);
				edit.remove("smb_auth");
				edit.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the shared static context and error listener, then prepares preferences, the library
	 * pack manager and empty lists. It imports a printers.xml from external storage when one
	 * exists, switches PrinterMatcher to loose matching for one specific package name, and
	 * migrates old SMB credentials. Recent and current printers stay empty until refreshPrinters
	 * loads them.
	 */
	public PrintersManager(Context context, ErrorListener errorListener) {		
		PrintersManager.context = context;
		PrintersManager.errorListener = errorListener;
		PrinterStorage.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.driverManager = new LibraryPackManager(context, this.prefs);
		this.discoverThreads = new ArrayList<DiscoverThread>();
		this.printers = new ArrayList<Printer>();

		File printersFile = new File(StorageUtils.getExternalStoragePath() + "/PrintHand/printers.xml");
		if (printersFile.exists()) {
			PrinterStorage.importPrinters(printersFile);
		}
		this.recentPrinters = new LinkedList<Printer>();
		if ("com.torrofen.printhand.service".equals(context.getPackageName())) {
			PrinterMatcher.setLoose(true);
		}

		migrateSmbAuth(context);
	}

	/**
	 * Counts network interfaces and reports no network only when exactly one is listed; zero,
	 * several, or an exception (which is reported) all count as available.
	 */
	public static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
			int counter = 0;

			while (ni.hasMoreElements()) {
				ni.nextElement();
				counter ++;
			}
			if (counter == 1) {
				return false;
			} 
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		return true;
	}

	/**
	 * Installs the first SANE pack, initialises the native library if it is not loaded yet, then
	 * loads driver packs and the backend map; it returns true only when the library reports LS_OK.
	 * Exceptions are only printed and give false, while an UnsatisfiedLinkError is not caught here
	 * and reaches the caller.
	 */
	public boolean initSane() {
		boolean result = false;
		try { 
			SaneDriver driver = SaneDriver.findFirst(context);
			if (installLibraryPack(driver, true)) {
				// saneInit is skipped when the library is already loaded, so repeated searches
				// only reload the drivers.
				if (SaneNative.libStatus() != SaneNative.LS_OK) {
					SaneNative.saneInit(driver.getLibDir(), context);
				}
				if (SaneNative.libStatus() == SaneNative.LS_OK) {
					loadDrivers();
					result = true;
				} else {
					PrinterStorage.log("PrintersManager", "discover SANE error: library not loaded");  
				}
			}
		} catch (SaneNative.SaneException e) { 
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public Printer getCurrentPrinter() {
		return this.currentPrinter;
	}

	/**
	 * The printers found by the last search.
	 */
	public List<Printer> getPrinters() {
		// The live list, not a copy: the next network, USB or Ethernet search clears it.
		return this.printers;
	}

	public void addListener(PrintServiceListener listener) {
		setListener(listener);
	}

	/**
	 * Sets up a printer chosen from a list (recent or found): see selectPrinter.
	 */
	public void setupPrinter(Printer printer, boolean persist, DriverInstallListener listener) {
		selectPrinter(printer, persist, listener);
	}

	/**
	 * Sets up a printer at one of its addresses with the driver the user chose.
	 */
	public void setupPrinter(Printer printer, DiscoveredDevice device, DriverInfo driver, boolean persist, DriverInstallListener listener) {
		addPrinterWithDriver(printer, driver, device, persist, listener);
	}

	public void removePrinter(Printer printer) {
		removeRecentPrinter(printer);
	}

	/**
	 * The driver library packs the app carries, as "name|size".
	 */
	public List<String> getDrvLibsList() {
		return listDriverAssets();
	}

	/**
	 * These aliases all reach the same error listener as reportError and reportErrorWithMessage.
	 */
	public static void reportThrowable(Throwable t) {
		reportError(t);
	}

	public static void reportThrowable(Throwable t, String message) {
		reportErrorWithMessage(t, message);
	}

	public static void reportException(Throwable t) {
		reportError(t);
	}

	public static void logException(Throwable t) {
		reportError(t);
	}

	/**
	 * The engine's advanced settings (timeouts and defaults).
	 */
	public static SettingsManager getSettings() {
		return getAdvancedSettings();
	}

	/**
	 * The address of the licence and feedback service: the preference "service_url" or the system
	 * property "printservice.service.url", else this machine.
	 */
	static String serviceUrl(String path) {
		// The path is appended as given, so the base should not end in '/'. When a context exists,
		// the preference wins over the system property.
		String base = System.getProperty("printservice.service.url", "http://127.0.0.1");
		if (context != null) {
			base = PreferenceManager.getDefaultSharedPreferences(context).getString("service_url", base);
		}
		return base + path;
	}

	/**
	 * Both names return the campaign id from getCampaignId, including its caching.
	 */
	public static String getCompanyID() {
		return getCampaignId();
	}

	public static String getBrand() {
		return getCampaignId();
	}

	public static String getDeviceID() {
		return getDeviceId2();
	}

	/**
	 * A print server announced its licence id (SLSID): its page allowance is checked.
	 */
	public static void slsServer(String id) {
		checkSlsRenewal(id);
	}

	/**
	 * Whether a wired network interface (eth...) is up.
	 */
	public static boolean checkEthernetInterfaces() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as no interfaces; the first wired interface that is up
			// ends the scan.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.getName().startsWith("eth") && ni.isUp()) {
					return true;
				}
			}
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		return false;
	}

	/**
	 * The engine's settings as the transports read them: a value with a fallback.
	 */
	public static final class EngineSettings {
		/**
		 * Returns the stored value, or the given default when getInt throws
		 * IllegalArgumentException for the key.
		 */
		public int getIntValue(String key, int defaultValue) {
			try {
				return getAdvancedSettings().getInt(key);
			} catch (IllegalArgumentException e) {
				return defaultValue;
			}
		}
	}

	public static EngineSettings getSettingsManager() {
		return new EngineSettings();
	}

	/**
	 * The setup screens' listener seen as a driver install listener: the stage they end with is
	 * handed on as the Result of the same name, with the detail of its PrintResult.
	 */
	private static DriverInstallListener setupListener(final ISetupPrinterCallback callback) {
		// Maps each stage to the Result constant of the same name, so every OperationStage that
		// reaches onComplete needs a Result of that name, or valueOf throws. The ResultType whose
		// name equals the stage's PrintResult gets its message and becomes the result type; when
		// none matches, the type is left as it was.
		return new DriverInstallListener() {
			@Override
			public void start() {
				callback.start();
			}

			@Override
			public void onComplete(OperationStage operationStage) {
				Result result = Result.valueOf(operationStage.name());
				PrintResult printResult = operationStage.getResult();
				for (ResultType type : ResultType.values()) {
					if (type.name().equals(printResult.name())) {
						type.setMessage(printResult.getMessage());
						result.setType(type);
					}
				}
				callback.finish(result);
			}

			@Override
			public void libraryPackInstallationProcess(int position) {
				callback.libraryPackInstallationProcess(position);
			}
		};
	}

	/**
	 * Sets up a printer chosen from a list: see selectPrinter.
	 */
	public void setup(Printer printer, boolean persist, ISetupPrinterCallback callback) {
		// Adapts the callback with setupListener and then follows selectPrinter.
		selectPrinter(printer, persist, setupListener(callback));
	}

	/**
	 * Sets up a printer at the chosen address with the chosen driver (as findDrivers gave them).
	 */
	public void setup(Printer printer, IDriverHandle driver, ITransportType transport, boolean persist, ISetupPrinterCallback callback) {
		// The driver and transport handles must be the DriverInfo and DiscoveredDevice objects
		// that findDrivers delivered; the casts fail otherwise.
		addPrinterWithDriver(printer, (DriverInfo) driver, (DiscoveredDevice) transport, persist, setupListener(callback));
	}

	/**
	 * The drivers that fit the printer, for each of its addresses.
	 */
	public void findDrivers(final Printer printer, final IFindDriversCallback callback) {
		// Same lookup as loadPrinterOptions, but keyed by transport handles and without the Wi-Fi
		// Direct query. A null driver list throws and, like any exception, ends the loop with the
		// partial map delivered.
		Thread thread = new Thread() {
			@Override
			public void run() {
				callback.start();
				LinkedHashMap<ITransportType, List<IDriverHandle>> result = new LinkedHashMap<ITransportType, List<IDriverHandle>>();
				try {
					for (DiscoveredDevice device : printer.getTransports()) {
						List<DriverInfo> drivers = PrintersManager.this.driverManager.findDrivers((DeviceAddress) device, (com.torrofen.printservice.libpack.Printer) printer);
						List<IDriverHandle> handles = new ArrayList<IDriverHandle>();
						for (DriverInfo driver : drivers) {
							handles.add((IDriverHandle) driver);
						}
						result.put((ITransportType) device, handles);
					}
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
				callback.finish(result);
			}
		};
		thread.start();
	}

	public void stopDiscoverWiFi() {
		stopDiscoverThreads();
	}

	public void stopDiscoverBluetooth() {
		stopBluetoothDiscover();
	}

	/**
	 * Whether the library pack of the driver is on the device, without installing it.
	 */
	public boolean isLibraryInstalled(SaneDriver driver) {
		// Asks prepareLibraryDefault with no listener and forced true, and returns its answer.
		return this.driverManager.prepareLibraryDefault(driver, driver.getKey(), false, null, true);
	}

	/**
	 * Makes the scan library ready (from the app's own assets unless assetsDisabled): see
	 * installLibraryPack.
	 */
	public boolean isScanLibraryReady(SaneDriver driver, boolean assetsDisabled) {
		return installLibraryPack(driver, assetsDisabled);
	}

	/**
	 * Sets up the printer at the address with the generic driver of those found for it (the first
	 * one when none is generic).
	 */
	public void setupDriver(Printer printer, DiscoveredDevice device, List<DriverInfo> drivers, boolean persist, DriverInstallListener listener) {
		// drivers must not be empty, since get(0) throws on an empty list. The first generic
		// driver wins: for example, [specific A, generic B, generic C] picks B.
		DriverInfo chosen = drivers.get(0);
		for (DriverInfo driver : drivers) {
			if (driver.isGeneric()) {
				chosen = driver;
				break;
			}
		}
		addPrinterWithDriver(printer, chosen, device, persist, listener);
	}
}
