/*
 * Static helpers for the app's screens: lookup tables that map source-button keys and printer-type
 * keys to labels, resources and icons, plus text, size, date and span formatting. Connectivity
 * checks (Wi-Fi, Bluetooth, Ethernet, tethering, Internet) read system services and some read
 * shared preferences. getDevices builds the list of storage volumes by trying reflection on the
 * storage service, then fixed paths, then the vold.fstab file and the mount command, and finally a
 * default path. The only mutable shared state is the cached display density in scale and the
 * "active_internet_connection" preference flag.
 */
package com.torrofen.printhand.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.util.DisplayMetrics;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

	/**
	 * Keys shared by the DETAILS_NAMES, DETAILS and DETAILS_ICONS tables below; BTN_DO_MORE has no
	 * entry in any of them, so lookups with it return null.
	 */
	public static final String BTN_GALLERY = "gallery";
	public static final String BTN_FILES = "files";
	public static final String BTN_WEB_PAGES = "web_pages";
	public static final String BTN_GOOGLE_DRIVE = "google_docs";
	public static final String BTN_MESSAGES = "messages";
	public static final String BTN_GMAIL = "gmail";
	public static final String BTN_EMAILS = "emails";
	public static final String BTN_CONTACTS = "contacts";
	public static final String BTN_CALENDAR = "calendar";
	public static final String BTN_CALL_LOG = "call_log";
	public static final String BTN_LAST_PRINTED = "last_printed";
	public static final String BTN_FACEBOOK = "facebook";
	public static final String BTN_BOX = "box";
	public static final String BTN_FB_ALBUMS = "fb_albums";
	public static final String BTN_DROPBOX = "dropbox";
	public static final String BTN_SUGARSYNC = "sugarsync";
	public static final String BTN_SKYDRIVE  = "skydrive";	
	public static final String BTN_EVERNOTE = "evernote";
	public static final String BTN_ADOBE = "adobe";
	public static final String BTN_DO_MORE = "domore";
	public static final String BTN_SCAN = "scan";

	
	/**
	 * Maps each button key to a fixed label string that does not come from resources;
	 * BTN_LAST_PRINTED maps to its own key text.
	 */
	public static final Map<String, String> DETAILS_NAMES = Maps.newHashMap();
	static {
		DETAILS_NAMES.put(BTN_GALLERY, "Images");
		DETAILS_NAMES.put(BTN_FILES, "Files");
		DETAILS_NAMES.put(BTN_WEB_PAGES, "Web pages");
		DETAILS_NAMES.put(BTN_GOOGLE_DRIVE, "Google Drive");
		DETAILS_NAMES.put(BTN_MESSAGES, "Messages");
		DETAILS_NAMES.put(BTN_GMAIL, "Gmail");
		DETAILS_NAMES.put(BTN_EMAILS, "Email");		
		DETAILS_NAMES.put(BTN_CONTACTS, "Contacts");
		DETAILS_NAMES.put(BTN_CALENDAR, "Calendar");
		DETAILS_NAMES.put(BTN_CALL_LOG, "Call log");
		DETAILS_NAMES.put(BTN_LAST_PRINTED, "last_printed");
		DETAILS_NAMES.put(BTN_FACEBOOK, "Facebook");
		DETAILS_NAMES.put(BTN_BOX, "Box");
		DETAILS_NAMES.put(BTN_FB_ALBUMS, "Facebook albums");
		DETAILS_NAMES.put(BTN_DROPBOX, "Dropbox");
		DETAILS_NAMES.put(BTN_SUGARSYNC, "SugarSync");
		DETAILS_NAMES.put(BTN_SKYDRIVE, "SkyDrive");
		DETAILS_NAMES.put(BTN_EVERNOTE, "Evernote");
		DETAILS_NAMES.put(BTN_ADOBE, "Adobe");
		DETAILS_NAMES.put(BTN_SCAN, "Scan");

	}
	
	/**
	 * Maps each button key to a string resource id; the BTN_GALLERY label depends on
	 * PrintHand.is_hm and PrintHand.is_h2p as they stand when this class is first initialised.
	 */
	public static final Map<String, Integer> DETAILS = Maps.newHashMap();
	static {
		DETAILS.put(BTN_GALLERY, PrintHand.is_hm || PrintHand.is_h2p ? R.string.btn_picture_gallery : R.string.btn_gallery);
		DETAILS.put(BTN_FILES, R.string.btn_files);
		DETAILS.put(BTN_WEB_PAGES, R.string.btn_web_pages);
		DETAILS.put(BTN_GOOGLE_DRIVE, R.string.btn_google_drive);
		DETAILS.put(BTN_MESSAGES, R.string.btn_messages);
		DETAILS.put(BTN_GMAIL, R.string.btn_gmail);
		DETAILS.put(BTN_EMAILS, R.string.btn_emails);
		DETAILS.put(BTN_CONTACTS, R.string.btn_contacts);
		DETAILS.put(BTN_CALENDAR, R.string.btn_calendar);
		DETAILS.put(BTN_CALL_LOG, R.string.btn_call_log);
		DETAILS.put(BTN_LAST_PRINTED, R.string.btn_last_printed);
		DETAILS.put(BTN_FACEBOOK, R.string.btn_facebook);
		DETAILS.put(BTN_BOX, R.string.btn_box);
		DETAILS.put(BTN_FB_ALBUMS, R.string.btn_fb_albums);
		DETAILS.put(BTN_DROPBOX, R.string.btn_dropbox);
		DETAILS.put(BTN_SUGARSYNC, R.string.btn_sugarsync);
		DETAILS.put(BTN_SKYDRIVE, R.string.btn_skydrive);
		DETAILS.put(BTN_EVERNOTE, R.string.btn_evernote);
		DETAILS.put(BTN_ADOBE, R.string.btn_adobe);
		DETAILS.put(BTN_SCAN, R.string.btn_scan);
		
	}

	/**
	 * Maps each button key to a drawable id; BTN_FB_ALBUMS reuses the same drawable as
	 * BTN_FACEBOOK.
	 */
	public static final Map<String, Integer> DETAILS_ICONS = Maps.newHashMap();
	static {
		DETAILS_ICONS.put(BTN_GALLERY, R.drawable.icon_gallery);
		DETAILS_ICONS.put(BTN_FILES, R.drawable.icon_files);
		DETAILS_ICONS.put(BTN_WEB_PAGES, R.drawable.icon_web_pages);
		DETAILS_ICONS.put(BTN_GOOGLE_DRIVE, R.drawable.icon_google_drive);
		DETAILS_ICONS.put(BTN_MESSAGES, R.drawable.icon_messages);
		DETAILS_ICONS.put(BTN_GMAIL, R.drawable.icon_emails);
		DETAILS_ICONS.put(BTN_EMAILS, R.drawable.icon_all_emails);
		DETAILS_ICONS.put(BTN_CONTACTS, R.drawable.icon_contacts);
		DETAILS_ICONS.put(BTN_CALENDAR, R.drawable.icon_calendar);
		DETAILS_ICONS.put(BTN_CALL_LOG, R.drawable.icon_call_log);
		DETAILS_ICONS.put(BTN_LAST_PRINTED, R.drawable.icon_last_printed);
		DETAILS_ICONS.put(BTN_FACEBOOK, R.drawable.icon_facebook);
		DETAILS_ICONS.put(BTN_BOX, R.drawable.icon_box);
		DETAILS_ICONS.put(BTN_FB_ALBUMS, R.drawable.icon_facebook);
		DETAILS_ICONS.put(BTN_DROPBOX, R.drawable.icon_dropbox);
		DETAILS_ICONS.put(BTN_SUGARSYNC, R.drawable.icon_sugarsync);
		DETAILS_ICONS.put(BTN_SKYDRIVE, R.drawable.icon_skydrive);
		DETAILS_ICONS.put(BTN_EVERNOTE, R.drawable.icon_evernote);
		DETAILS_ICONS.put(BTN_ADOBE, R.drawable.icon_creative);
		DETAILS_ICONS.put(BTN_SCAN, R.drawable.icon_scan);

	}
	
	/**
	 * Printer-type keys are literal strings rather than BTN_ constants, and map to the string
	 * resource shown for each printer category.
	 */
	public static final Map<String, Integer> PRINTER_TYPES = Maps.newHashMap();
	static {
		PRINTER_TYPES.put("wifi", R.string.prnt_wifi);
		PRINTER_TYPES.put("scanwifi", R.string.scan_wifi);
		PRINTER_TYPES.put("bluetooth", R.string.prnt_bluetooth);
		PRINTER_TYPES.put("cloud", R.string.prnt_cloud);
		PRINTER_TYPES.put("recent", R.string.prnt_recent);
		PRINTER_TYPES.put("smb", R.string.prnt_smb);
		PRINTER_TYPES.put("usb", R.string.prnt_usb);
		PRINTER_TYPES.put("business", R.string.prnt_business);		
	}
	
	/**
	 * separate name from parent
	 * @param s filename with partial path
	 * @return String[0] - path, String[1] - filename
	 */
	public static String[] parseFilename(String s) {
		// Splits at the last slash: "a/b/c.txt" gives {"a/b", "c.txt"}, "c.txt" gives {null,
		// "c.txt"}, and null input gives {null, null}.
		String name = null; 
		String path = null;
		if (s != null) {
			int index = s.lastIndexOf('/');
			if (index >= 0) {
				name = s.substring(index + 1);
				path = s.substring(0, index);
			} else {
				name = s;
			}
		}
		// Any parent path containing "cache" is blanked, so "/data/cache/x.png" yields {"",
		// "x.png"} and callers never show the cache directory.
		if (path != null && path.indexOf("cache") >= 0)
			path = "";
		
		return new String[] {path, name};
	}
	
	/**
	 * Returns the longest prefix of line that fits in a share of the screen width at the medium
	 * text size; null line gives null.
	 */
	public static String getCondenced(final Activity activity, final String line, int space) {
		String condenced = null;
		if (line != null) {
			DisplayMetrics metrics = new DisplayMetrics();
	    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	// Usable width is the screen width minus 100 scaled pixels: 1080 px at scaledDensity 3
	    	// leaves 780 px.
	    	int screenWidht = metrics.widthPixels - (int) (100 * metrics.scaledDensity);
	    	Paint paint = new Paint();
			float fSize = activity.getResources().getDimension(R.dimen.text_size_medium);
			paint.setTextSize(fSize);
			// breakText counts how many leading characters fit in the width divided by space; with
			// 780 px and space 2, it measures against 390 px.
			int len = paint.breakText(line, true, screenWidht / space, null);
			condenced = line.substring(0, len);
		}
		return condenced;
	}

	public static final char BULLET = 8226; // •
	
	/**
	 * Integer division picks the unit: 500 gives "500b", 2048 gives "2kb", 1048576 gives "1024kb"
	 * because 1024 is not above 1024, and 2097152 gives "2Mb".
	 */
	public static String formatSize(final long size) {
		long s = size / 1024;
		if (s == 0) {
			return size + "b";
		} else if (s > 1024) {
			return (s / 1024) + "Mb";
		} else {
			return s + "kb";
		}
	}
	
	public static String formatDate(final long date, final Context context) {
		// Formats the millisecond timestamp using the platform date-time formatter with the
		// 12-hour flag.
		return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_12HOUR);
	}
	
	/**
	 * Any unparsable input, including null, falls back to 0, so "12" gives 12 but "abc" gives 0.
	 */
	public static int str2int(final String s) {
		int res = 0;
		try {
			res = Integer.parseInt(s);
		} catch (NumberFormatException e) {}
		return res;
	}
	
	public static String getPrinterName(String defaultText) {
    	// Returns the current printer's name when the shared printers manager has one selected,
    	// otherwise the given default text.
    	Printer currentPrinter = PrintHand.printersManager.getCurrentPrinter();
    	if (currentPrinter != null) {
    		defaultText = currentPrinter.getName();
    	}
    	return defaultText;
    }
	
	/**
	 * Collects readable storage roots; each later source is tried only if the earlier ones found
	 * nothing, and the result is never empty.
	 */
	public static ArrayList<Volume> getDevices(Context activity) {
		ArrayList<Volume> roots = Lists.newArrayList();

		boolean gtv = false;
		
        try {
        	// hasSystemFeature is looked up by reflection; if the method is missing the device is
        	// treated as not being a TV device.
        	Method mtd = PackageManager.class.getMethod("hasSystemFeature", new Class<?>[] {String.class});
        	gtv = (Boolean)mtd.invoke(activity.getPackageManager(), "com.google.android.tv");
        } catch (NoSuchMethodException e) {
        	// not exist
        } catch (Exception e) {
        	e.printStackTrace();
			UEH.reportThrowable(e);
        }
        
        // The storage-service query is skipped on TV devices, which leaves them to the later
        // fallbacks.
        if (!gtv) {
        
	        // query StorageManager volumes via reflection
	        try {
	        	Object sm = activity.getSystemService(Context.STORAGE_SERVICE);
	        	if (sm != null) {
		        	// getVolumeList and getVolumeState are not called directly; any missing method
		        	// ends this step silently and the next source is tried.
		        	Method vl = sm.getClass().getMethod("getVolumeList");
		        	Method vs = sm.getClass().getMethod("getVolumeState", new Class<?>[] {String.class});
		        	
		            Object[] dt = (Object[]) vl.invoke(sm);
		            for (int i = 0; i < dt.length; i++) {
		            	Class<?> cl = dt[i].getClass();
		                String path = (String)cl.getMethod("getPath").invoke(dt[i]);
		                
		            	String desc;
		                try {
		                    // Prefers getDescription(Context) and falls back to the no-argument
		                    // form when the first does not exist.
		                    desc = (String)cl.getMethod("getDescription", Context.class).invoke(dt[i], activity);
		                }
		                catch (NoSuchMethodException ex) {
		                    desc = (String)cl.getMethod("getDescription").invoke(dt[i]);
		                }
		                
		                String state = (String)vs.invoke(sm, path);
		                
		                // Only volumes whose state text contains "mounted" are added.
		                if (state != null && state.indexOf("mounted") >= 0) {
		                	if (desc.toLowerCase().indexOf("usb") >= 0 || path.toLowerCase().indexOf("usb") >= 0) {
		                		// device could be mounted directly to path
		                		// but also could be mounted to path/part0
		                		String xp = path + "/part0";
		                		// For USB volumes the data may sit one level down: if path/part0
		                		// is a directory and path holds exactly one entry, part0 becomes
		                		// the root.
		                		if (new File(xp).isDirectory()) {
		                			if (new File(path).list().length == 1) {
		                				path = xp;
		                			}
		                		}
		                	}
		                	
			                roots.add(new Volume(desc, path));
		                }
		            }
	        	}
	        } catch (NoSuchMethodException ex) {
	            // ignore and proceed further
	        } catch (Exception e) {
	        	e.printStackTrace();
			UEH.reportThrowable(e);
	        }
        }
        
        // qnx: shared storage and removable SD card
        if ("qnx".equals(System.getProperty("os.name"))) {
        	File dat = new File("/accounts/1000/shared");
    		if (dat.exists() && dat.isDirectory() && dat.canRead()) {
    			roots.add(new Volume("Internal Storage", dat.getAbsolutePath()));
    		}
    		
    		dat = new File("/accounts/1000/removable/sdcard");
    		if (dat.exists() && dat.isDirectory() && dat.canRead()) {
    			roots.add(new Volume("SD Card", dat.getAbsolutePath()));
    		}
        	
        }
        
        // fall back to vold.fstab and mount output
        if (roots.size() == 0) {
        		        	
        	ArrayList<String> vols = Lists.newArrayList();
        	
			// parse /etc/vold.fstab
			try {
				File vold = new File("/etc/vold.fstab");
				if (!vold.exists()) {
					vold = new File("/system/etc/vold.fstab");
				}
				if (vold.exists()) {
					// Keeps every non-empty, non-comment line of vold.fstab so mount points can be
					// matched against them below.
					DataInputStream dis = new DataInputStream(new FileInputStream(vold));			
					String ln;
					while ((ln = dis.readLine()) != null) {
						ln = ln.trim();
						if (ln.length() > 0 && !ln.startsWith("#")) {
							vols.add(ln);
						}
					}
					dis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
	        	UEH.reportThrowable(e);
			}
			
			// parse "mount"
			try {
				File mnt = new File("/bin/mount");
				if (!mnt.exists()) {
					mnt = new File("/system/bin/mount");
				}
				if (mnt.exists()) {
					// Runs the mount command and reads its output on a separate thread; this
					// method waits for the process and then spins until the reader finishes, so
					// roots is complete on return.
					final Process proc = Runtime.getRuntime().exec(mnt.getAbsolutePath());
					Thread et = new Thread() {
						@Override
						public void run() {
							try {
								DataInputStream dis = new DataInputStream(proc.getInputStream());				
								String ln;
								while ((ln = dis.readLine()) != null) {
									// Only device lines carrying both a user-id and a group-id
									// option are considered as user storage mounts.
									if (ln != null && ln.startsWith("/dev") && (ln.indexOf("uid=") > 0 || ln.indexOf("user_id=") > 0) 
											&& (ln.indexOf("gid=") > 0 || ln.indexOf("group_id=") > 0)) {
										String[] dt = ln.split(" ");
										// The second space-separated field of a mount line is
										// taken as the mount point.
										String path = dt[1];
										
										String name = null;
										
										// Naming order: the external storage directory is internal
										// storage; a vold line with "mmc_host" whose third field
										// equals the path is an SD card; otherwise the line's
										// mention of "usb" chooses USB or external storage.
										if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
											name = activity.getResources().getString(R.string.label_internal_storage);
										}
										
										if (name == null) {
											for (int i = 0; i < vols.size(); i++) {
												String xln = vols.get(i);
												if (xln.indexOf("mmc_host") > 0) {
													String[] xdt = xln.split(" ");
													if (xdt.length > 2 && xdt[2].equals(path)) {
														name = activity.getResources().getString(R.string.label_sd_card);
														break;
													}
												}
											}
										}
										
										if (name == null) {
											if (ln.toLowerCase().indexOf("usb") >= 0) {
												name = activity.getResources().getString(R.string.label_usb_storage);
											} else {
												name = activity.getResources().getString(R.string.label_external_storage);
											}
										}
										
										// Unreadable mount points are dropped even after being
										// named.
										if (new File(path).canRead()) {
											roots.add(new Volume(name, path));
										}
										
									}
								}
								dis.close();
							} catch (Exception e) {
								e.printStackTrace();
								UEH.reportThrowable(e);
							}
						}
					};
					et.start();
					proc.waitFor();
					while (et.isAlive()) {
						Thread.yield();
					}
				}
			} catch (Exception e) {
				UEH.reportThrowable(e);
	        	e.printStackTrace();
			}			
        }
        
        // Last resort so callers always get at least one root.
        if (roots.size() == 0) {
        	roots.add(new Volume(activity.getResources().getString(R.string.label_sd_card), "/sdcard"));
        }
        
		return roots;
	}
	
	public static boolean isBluetoothConnected(final Context context) {
		return isConnected(context, ConnectivityManager.TYPE_BLUETOOTH);
	}
	
	public static boolean isWifiConnected(final Context context) {
	    return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}
	
	/**
	 * A missing connectivity service or missing network info for the type both count as not
	 * connected.
	 */
	private static boolean isConnected(final Context context, final int networkType) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = null;
	    if (connectivityManager != null) {
	    	networkInfo = connectivityManager.getNetworkInfo(networkType);
	    }
	    return (networkInfo == null) ? false : networkInfo.isConnected();
	}
	
	public static boolean isBluetoothActivated(final Context context) {
	    // Devices with no Bluetooth adapter report false.
	    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
	    return (bt != null && bt.isEnabled());
	}
	
	/**
	 * True only when the Wi-Fi supplicant has left the UNINITIALIZED state and a Wi-Fi network is
	 * connected.
	 */
	public static boolean isWifiActivated2(final Context context) {
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    return (SupplicantState.UNINITIALIZED != wifiInfo.getSupplicantState())
	    		&& isWifiConnected(context);
	}
	
	public static boolean isWifiActivated(final Context context) {
	    // One specific campaign ID always reports Wi-Fi as enabled, without asking the Wi-Fi
	    // service.
	    if (PrintHand.getCampaignID().equals("denovix")) return true;
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    return wifiManager.isWifiEnabled();
	}
	
	public static boolean isInternetConnection(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts a network that is still connecting as available; no active network gives false.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());		
	}
	
	/**
	 * Remembers in preferences whether a test request has ever succeeded; once true is stored,
	 * later calls return it without any network traffic.
	 */
	public static boolean hasOrHadActiveInternetConnection(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hadActiveInternetConnection = prefs.getBoolean("active_internet_connection", false);
		
		// The test request is only sent while the stored flag is false and some network is up.
		if (!hadActiveInternetConnection) {
			if (isInternetConnection(context)) {
				SharedPreferences.Editor editor;
				String adress = app.common.net.ServiceHost.resolve("http://www.vendor.example");
				HttpTransportBase httpTransport = null;				
				try
				{
					httpTransport = HttpTransportBase.getTransport(context);
					httpTransport.get(adress);
					httpTransport.getResponse();
					// The flag becomes the HTTP status check of the response and is stored even
					// when false, so a failed check is retried on the next call.
					hadActiveInternetConnection = httpTransport.isHttpOk();

					editor = prefs.edit();
					editor.putBoolean("active_internet_connection", hadActiveInternetConnection);
					editor.commit();
				} catch (IOException e){
					e.printStackTrace();
				} finally {
					if (httpTransport!=null) httpTransport.disconnect();
				}
			}
		}
		return hadActiveInternetConnection;		
	}
	
	/**
	 * Returns the supplicant state of the current Wi-Fi connection info.
	 */
	public static SupplicantState getWifiState(Context context){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSupplicantState();
	}
	
	public static boolean isEthernetActive(Context context) {
		boolean isEthernetActive = false;
		// On Honeycomb MR2 and later the active network's type decides; earlier versions fall back
		// to inspecting Ethernet interfaces through PrintersManager.
		if(UIUtils.isHoneycombMR2()){
			ConnectivityManager connectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			isEthernetActive = (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);			
		}
		else{
			isEthernetActive = PrintersManager.checkEthernetInterfaces();
		}
		return isEthernetActive;
	}
	
	/**
	 * isWifiApEnabled is called by reflection; any failure, such as the method not existing,
	 * leaves the result false.
	 */
	public static boolean isTetheringActive(Context context){
		boolean isTetheringActive = false;
		try {
			WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);  
		    Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled"); 
		    method.setAccessible(true);
		    isTetheringActive = ((Boolean)method.invoke(manager));
		} catch (Exception e) {
		}
		return isTetheringActive;
	}
	
    /**
     * Styles the text between the first two occurrences of token and removes both tokens; if there
     * is no closing token the text is returned unchanged.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, 
            String token, CharacterStyle... cs) {
    	
        int tokenLen = token.length();
        // For "a *b* c" with token "*": start = 2 + 1 = 3 and end = 4, so the span covers "b".
        int start = text.toString().indexOf(token) + tokenLen;
        int end = text.toString().indexOf(token, start);

        if (end > -1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            for (CharacterStyle c : cs) {
                ssb.setSpan(c, start, end, 0);
            }
            // The closing token is deleted before the opening one so the earlier offsets stay
            // valid; the span shifts with the text, giving "a b c" with "b" styled.
            ssb.delete(end, end + tokenLen);
            ssb.delete(start - tokenLen, start);
            text = ssb;
        }
        return text;
    }
    
    /**
     * Replaces token by its last character carrying the style, as a placeholder for styles that
     * draw over one character.
     */
    public static CharSequence setSpanInsteadOfToken(CharSequence text, String token, CharacterStyle cs) {    	
        int tokenLen = token.length();
        int start = text.toString().indexOf(token) + tokenLen;
        
        // A missing token makes start equal to tokenLen - 1, which fails this test and leaves the
        // text unchanged.
        if (start > tokenLen-1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            // For "x##y" with token "##": start = 3, the span covers index 2, then index 1 is
            // deleted, leaving "x#y" with the remaining "#" styled.
            ssb.setSpan(cs, start-1, start, 0);
            ssb.delete(start - tokenLen, start-1);
            text = ssb;
        }
        return text;
    }
    
    /**
     * Cached display density; 0 means not yet read, and getDIP fills it on first use.
     */
    public static float scale = 0;
	
    /**
     * Converts a value by the system display density and rounds: at density 2.0, 10 gives 20.
     */
    public static int getDIP(double pixel)
    {
        if (scale == 0)
            scale = Resources.getSystem().getDisplayMetrics().density;
 
        return (int)Math.round(scale * pixel);
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1; any exception ends the copy silently, and
     * neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              int count=is.read(bytes, 0, buffer_size);
              if (count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch (Exception ex){}
    }
    
	public static String getVersion(Context c) {
		String ver = "";
		
		try {
			// Returns the package's versionName, or an empty string if the lookup fails.
			ver = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) { e.printStackTrace(); }
		
		return ver;
	}
	
	public static String getBuild(Context c) {
		String build = "0";
		
		try {
            // Returns "0" when anything in the lookup fails, and the failure is reported.
            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), 0);
            
            // build number is derived from the classes.dex entry timestamp
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            
            // The build label is the day of year of the classes.dex entry time, with hour (1 to
            // 24) and minute appended in dev builds: Feb 3 at 14:05 gives "34", or "34.145" in dev
            // builds.
            SimpleDateFormat df = new SimpleDateFormat(PrintHand.is_dev ? "D.km" : "D");
            Date d = new Date(time);
            build = df.format(d);
            
            zf.close();
		} catch (Exception e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
		}
		
		return build;
	}
		
	public static String formatTimeStampString(Context context, long when) {
	    java.text.DateFormat tf; 
	    // Time part follows the device's 24-hour setting, for example "14:05:09" or "02:05:09 PM".
	    if (DateFormat.is24HourFormat(context)) {
	    	tf = new SimpleDateFormat("HH:mm:ss");
	    } else {
	    	tf  = new SimpleDateFormat("hh:mm:ss a");
	    }
	    // Date part uses the locale date format of the application context rather than the passed
	    // context.
	    java.text.DateFormat df = DateFormat.getDateFormat(PrintHand.getContext());
	    Date d = new Date(when);
	    return df.format(d) + " " + tf.format(d);
	}
	
    /**
     * Checks whether host appears in the "trustedServers" preference: before Honeycomb it is read
     * as a space-separated string, later as a string set.
     */
    public static boolean isServerTrusted(String host){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
    	if (!UIUtils.isHoneycomb()) {
			String[] servArr = prefs.getString("trustedServers", "").split(" ");
			for (int i = 0; i < servArr.length; i++) {
				if (servArr[i].equals(host)) {
					return true;
				}
			}
			return false;
    	} else {
    		Set<String> servArr = prefs.getStringSet("trustedServers", new HashSet<String>());
			return servArr.contains(host);
    	}
    }

	/**
     * Getting english string constant
     * @param activity
     * @return english resource string
     */
    public static String getEnglishStringResource(int resourceId, Activity activity) {
    	String language = "en";
    	// Only the language part of the current locale is compared, so any English variant reads
    	// the resource directly.
    	String oldLocale = activity.getResources().getConfiguration().locale.getLanguage();
    	
    	String result;
    	if(oldLocale.equals(language)){
    		result = activity.getResources().getString(resourceId);
    	}
    	else{
	    	// The app locale is switched to English for one lookup and then set back to the
	    	// previous language; a resource lookup failure here would skip the restore.
	    	PrintHand.setLocale(language);
	    	result = activity.getResources().getString(resourceId);
	    	PrintHand.setLocale(oldLocale);   		
    	}
    	return result;	
    }
}
