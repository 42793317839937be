/*
 * Static helpers for the app's screens and printing flow. Three lookup maps share string keys for
 * content sources, giving each an English label, a title resource and an icon resource, plus a map
 * from connection type to title resource. Other helpers report network, Wi-Fi, Bluetooth and
 * hotspot state, and find readable storage roots by falling back through several probes. The rest
 * format sizes, times and styled text and copy streams. Most failures are caught and turned into a
 * default result, often also sent to the crash reporter, rather than thrown.
 */
package com.torrofen.printhand.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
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

import app.crash.CrashReporter;
import app.common.net.HttpRequest;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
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

@SuppressLint({"DefaultLocale"})
public class AppUtils {

    // Fixed English label for each content-source key; the same keys index titleResIds and
    // iconResIds.
    public static final Map<String, String> sourceLabels = MapFactory.newMap();
    // Title string resource per content-source key; filled once in the static block, where the
    // gallery title depends on the build flavor.
    public static final Map<String, Integer> titleResIds;
    // Icon drawable per content-source key; it has no "permission_denied" entry, so that key looks
    // up as null.
    public static final Map<String, Integer> iconResIds;
    // Title string resource per printer connection type, keyed separately from the content
    // sources.
    public static final Map<String, Integer> connectionTitleResIds;
    
	static {
		sourceLabels.put("gallery", "Images");		
		sourceLabels.put("files", "Files");		
		sourceLabels.put("web_pages", "Web pages");		
		sourceLabels.put("google_docs", "Google Drive");		
		sourceLabels.put("messages", "Messages");		
		sourceLabels.put("gmail", "Gmail");	
		sourceLabels.put("emails", "Email");
		sourceLabels.put("contacts", "Contacts");
		sourceLabels.put("calendar", "Calendar");
		sourceLabels.put("call_log", "Call log");
		sourceLabels.put("last_printed", "last_printed");		
		sourceLabels.put("facebook", "Facebook");		
		sourceLabels.put("box", "Box");
		sourceLabels.put("fb_albums", "Facebook albums");		
		sourceLabels.put("dropbox", "Dropbox");		
		sourceLabels.put("sugarsync", "SugarSync");		
		sourceLabels.put("skydrive", "SkyDrive");		
		sourceLabels.put("evernote", "Evernote");		
		sourceLabels.put("adobe", "Adobe");		
        sourceLabels.put("scan", "Scan");
        sourceLabels.put("permission_denied", "PermissionDenied");

        titleResIds = MapFactory.newMap();
		// Printer-brand and partner builds get the picture-gallery title; every other build gets
		// the plain gallery title.
		titleResIds.put("gallery", (BuildFlavor.isPrinterBrandBuild() || BuildFlavor.isPartnerBuild() ? R.string.btn_picture_gallery : R.string.btn_gallery));		
		titleResIds.put("files", R.string.btn_files);		
		titleResIds.put("web_pages", R.string.btn_web_pages);		
		titleResIds.put("google_docs", R.string.btn_google_drive);		
		titleResIds.put("messages", R.string.btn_messages);		
		titleResIds.put("gmail", R.string.btn_gmail);	
		titleResIds.put("emails", R.string.btn_emails);
		titleResIds.put("contacts", R.string.btn_contacts);
		titleResIds.put("calendar", R.string.btn_calendar);
		titleResIds.put("call_log", R.string.btn_call_log);
		titleResIds.put("last_printed", R.string.btn_last_printed);		
		titleResIds.put("facebook", R.string.btn_facebook);		
		titleResIds.put("box", R.string.btn_box);		
		titleResIds.put("fb_albums", R.string.btn_fb_albums);		
		titleResIds.put("dropbox", R.string.btn_dropbox);		
		titleResIds.put("sugarsync", R.string.btn_sugarsync);		
		titleResIds.put("skydrive", R.string.btn_skydrive);		
		titleResIds.put("evernote", R.string.btn_evernote);		
		titleResIds.put("adobe", R.string.btn_adobe);
		titleResIds.put("scan", R.string.btn_scan);		
		titleResIds.put("permission_denied", R.string.btn_permission_required);

        iconResIds = MapFactory.newMap();
		iconResIds.put("gallery", R.drawable.icon_gallery);		
		iconResIds.put("files", R.drawable.icon_files);		
		iconResIds.put("web_pages", R.drawable.icon_web_pages);		
		iconResIds.put("google_docs", R.drawable.icon_google_drive);		
		iconResIds.put("messages", R.drawable.icon_messages);		
		// The two mail sources use distinct icons, and "fb_albums" reuses the "facebook" icon.
		iconResIds.put("gmail", R.drawable.icon_emails);
		iconResIds.put("emails", R.drawable.icon_all_emails);
		iconResIds.put("contacts", R.drawable.icon_contacts);
		iconResIds.put("calendar", R.drawable.icon_calendar);
		iconResIds.put("call_log", R.drawable.icon_call_log);
		iconResIds.put("last_printed", R.drawable.icon_last_printed);		
		iconResIds.put("facebook", R.drawable.icon_facebook);		
		iconResIds.put("box", R.drawable.icon_box);		
		iconResIds.put("fb_albums", R.drawable.icon_facebook);		
		iconResIds.put("dropbox", R.drawable.icon_dropbox);		
		iconResIds.put("sugarsync", R.drawable.icon_sugarsync);		
		iconResIds.put("skydrive", R.drawable.icon_skydrive);		
		iconResIds.put("evernote", R.drawable.icon_evernote);		
		iconResIds.put("adobe", R.drawable.icon_creative);		
		iconResIds.put("scan", R.drawable.icon_scan);

        connectionTitleResIds = MapFactory.newMap();
        connectionTitleResIds.put("wifi", R.string.prnt_wifi);
        connectionTitleResIds.put("scanwifi", R.string.scan_wifi);
        connectionTitleResIds.put("bluetooth", R.string.prnt_bluetooth);
        connectionTitleResIds.put("wifidirect", R.string.prnt_wifidirect);
        connectionTitleResIds.put("cloud", R.string.prnt_cloud);
        connectionTitleResIds.put("recent", R.string.prnt_recent);
        connectionTitleResIds.put("smb", R.string.prnt_smb);
        connectionTitleResIds.put("usb", R.string.prnt_usb);
        connectionTitleResIds.put("business", R.string.prnt_business);
	}
	
	// Integer division into whole units: 500 gives "500b", 2048 gives "2kb", and 1048576 gives kb
	// = 1024, which is not over 1024, so "1024kb"; 3000000 gives kb = 2929 and so "2Mb".
	public static String formatSize(long size) {
		long kb = size / 1024;
		if (kb == 0) {
			return "" + size + "b";
		} else if (kb > 1024) {
			return "" + (kb / 1024) + "Mb";
		} else {
			return "" + kb + "kb"; 
		}
	}
	
	// Splits at the last '/': "/a/b.txt" gives {"/a", "b.txt"}, "b.txt" gives {null, "b.txt"}, and
	// null gives {null, null}.
	public static String[] splitPath(String fullPath) {
        String name = null;
        String path = null;
            if (fullPath != null) {
            int pos = fullPath.lastIndexOf('/');
            if (pos >= 0) {
            	name = fullPath.substring(pos + 1);
            	path = fullPath.substring(0, pos);
            } else {
            	name = fullPath;
            }
        }
        if (path != null) {
            // Any directory containing "cache" is replaced by an empty string, so the caller sees
            // no folder for cached copies.
            if (path.indexOf("cache") >= 0) {
            	path = "";
            }
        }
        return new String[]{path, name};
	}
	
	// Returns 0 for text that doesn't parse, null included, because Integer.parseInt throws
	// NumberFormatException in both cases.
	public static int parseIntSafe(String intString) {
		int int_ = 0;
		try {
			int_ = Integer.parseInt(intString);
		} catch (NumberFormatException e) {
		}
		return int_;
	}
		
	public static String getVersionName(Context context) {
		return getAppVersionName(context);
	}

	/** The build stamp shown in the about and support texts: the build's day of the year. */
	public static String getBuild(Context context) {
		return getBuildDay(context);
	}

	// Returns an empty string if the package lookup fails for any reason.
	public static String getAppVersionName(Context context) {
		String appVersionName = "";
    	try {
			appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
            e.printStackTrace();
		}
    	return appVersionName;
	}
	
	public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	public static boolean isEthernetConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Embedded builds scan every network, not just the active one, so an Ethernet link that
        // isn't the default still counts.
        if (BuildFlavor.isEmbeddedDeviceBuild()) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (int i = 0; i < networks.length; i++) {
                networkInfo = connectivityManager.getNetworkInfo(networks[i]);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    return true;
                }
            }
        }

		// Once the loop has run, networkInfo holds the last network scanned, so this check no
		// longer reads the active network.
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Counts a network that is still connecting as connected.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}


    // Calls the hidden isWifiApEnabled method through reflection; any failure, such as a missing
    // method, yields false.
    public static boolean isHotspotEnabled(Context context) {
        boolean hotspotEnabled = false;
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            hotspotEnabled = (Boolean) method.invoke(manager);
        } catch (Exception ingored) {
        }

        return hotspotEnabled;
    }

	public static boolean isWifiAvailable(Context context) {
        // Always-on-Wi-Fi builds report Wi-Fi as available without asking the system.
        if (BuildFlavor.isAlwaysOnWifiBuild()) {
            return true;
        } else {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        }
	}

    public static boolean isWifiReady(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Needs both a started supplicant and a connected Wi-Fi network, so Wi-Fi that is switched
        // on but not yet associated returns false.
        return SupplicantState.UNINITIALIZED != connectionInfo.getSupplicantState() && isWifiConnected(context);
    }
	
	public static boolean isWifiConnected(Context context) {
		return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
	}
		
	private static boolean isNetworkTypeConnected(Context context, int networkType) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = null;
	    if (cm != null)
	    	info = cm.getNetworkInfo(networkType);
	    // A missing connectivity service or no info for that type both give false.
	    return info == null ? false : info.isConnected();
	}
	
	@SuppressWarnings("deprecation")
	public static ArrayList<LabeledFile> getStorageRoots(final Context context) {
		ArrayList<LabeledFile> roots = ListUtils.newArrayList();
		
		// Storage volumes are not listed on Android TV
		if (!context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
			try {
				Object storageManager = context.getSystemService(Context.STORAGE_SERVICE);
				if (storageManager != null) {
					// Both methods are looked up by reflection; if either is missing, the
					// NoSuchMethodException handler below skips this stage with no roots.
					Method metod_storag_volume_list = storageManager.getClass().getMethod("getVolumeList");
					Method metod_storage_volume_getState = storageManager.getClass().getMethod("getVolumeState", String.class);
					Object[] array_storage_volume = (Object[])metod_storag_volume_list.invoke(storageManager);
					int mstor = 0;
					for (int i = 0; i < array_storage_volume.length; i++) {
						Class<?> clas_Volume = array_storage_volume[i].getClass();						
						String path = (String)clas_Volume.getMethod("getPath").invoke(array_storage_volume[i]);
						String name = null;
						// Tries the Context-taking getDescription first and falls back to the
						// no-argument form when only that exists.
						try {
							name = (String) clas_Volume.getMethod("getDescription", new Class<?>[]{Context.class}).invoke(array_storage_volume[i], context);
						} catch (NoSuchMethodException e) {
							name = (String) clas_Volume.getMethod("getDescription").invoke(array_storage_volume[i]);
						}
						String state = (String)metod_storage_volume_getState.invoke(storageManager, path);
						// "unmounted" itself contains "mounted", so both tests are needed:
						// "mounted" or "mounted_ro" pass and "unmounted" is rejected.
						if (state != null && state.indexOf("mounted") >= 0 && state.indexOf("unmounted") < 0) {
							if (name == null) {
								if (path.contains("/storage/emulated/0")) {
									name = context.getResources().getString(R.string.label_internal_storage);
								} else if (path.contains("/mnt/sd")) {
									// Unnamed "/mnt/sd" volumes are numbered by order: the first
									// gets the bare external-storage label, the second the label
									// plus " 1", and so on.
									name = context.getResources().getString(R.string.label_external_storage) + (mstor > 0 ? " " + mstor : "");
									mstor++;
								}
							}
							try {
								if (name.toLowerCase().indexOf("usb") >=0 || path.toLowerCase().indexOf("usb") >= 0) {
									// A USB volume whose only entry is "part0" is rooted at that folder
									String tmpPath = path + "/part0";
									File file = new File(tmpPath);
									if (file.isDirectory()) {
										// Uses part0 as the root only when it is the only entry in
										// the volume's top folder.
										if (new File(path).list().length == 1) {
											path = tmpPath;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								CrashReporter.report(e);
							}
							roots.add(new LabeledFile(name, path));
						}
					}
				}
			} catch (NoSuchMethodException e) {
				// Storage volume API is not available
			} catch (Exception e) {
                e.printStackTrace();
				CrashReporter.report(e);
			}
		}
		
		if ("qnx".equals(System.getProperty("os.name"))) {
            // QNX support
            File qnxInternal = new File("/accounts/1000/shared");
            if (qnxInternal.exists() && qnxInternal.isDirectory() && qnxInternal.canRead()) {
                roots.add(new LabeledFile("Internal Storage", qnxInternal.getAbsolutePath()));
            }
            File qnxExternal = new File("/accounts/1000/removable/sdcard");
            if (qnxExternal.exists() && qnxExternal.isDirectory() && qnxExternal.canRead()) {
                roots.add(new LabeledFile("SD Card", qnxExternal.getAbsolutePath()));
            }
        }
		
		if (BuildFlavor.isEmbeddedDeviceBuild()) {
			System.out.println("!!! 11 roots.size() "+roots.size());
			logRemotely(context, "!!! 11 roots.size() "+roots.size());
		}
		// Fallback for when the volume stage found nothing: non-comment vold.fstab lines are
		// gathered first so mount entries can be matched against them below.
		if (roots.size() == 0) {
			ArrayList<String> vold = ListUtils.newArrayList();
			try {
				File file_vold = new File("/etc/vold.fstab");
				if (!file_vold.exists()) {
					file_vold = new File("/system/etc/vold.fstab");
				}

				if (file_vold.exists()) {
					DataInputStream inD = new DataInputStream(new FileInputStream(file_vold));
					String line;
					while ((line = inD.readLine()) != null) {
						line = line.trim();
						if (line.length() > 0 && !line.startsWith("#")) {
							vold.add(line);
						}
					}
					inD.close();
				}
			} catch (Exception e) {
                e.printStackTrace();
                CrashReporter.report(e);
            }
			try {
				File file_mount = new File("/bin/mount");
				if (!file_mount.exists()) {
					file_mount = new File("/system/bin/mount");
				}
				if(file_mount.exists()) { 
					// The output is read on a separate thread while this thread waits, so the
					// process is never left blocked on a full output pipe.
					Process proc = Runtime.getRuntime().exec(file_mount.getAbsolutePath());
					final Process fproc = proc;
					Thread thread = new Thread() {
						public void run() {
							try {
								DataInputStream inL = new DataInputStream( fproc.getInputStream() );
								int istor = 0;
								int mstor = 0;
								int ustor = 0;
								int estor = 0;
								String line;
								while ((line = inL.readLine()) != null) {
									// Only device-backed mounts with owner and group options are
									// kept; the mount point is the second space-separated field,
									// as in "/dev/block/x /mnt/sdcard vfat rw,uid=1000,gid=1015".
									if (line.startsWith("/dev")
											&&
										(	line.indexOf("uid=")>0 ||
											line.indexOf("user_id=")>0	)
											&&
										(	line.indexOf("gid=")>0 ||
											line.indexOf("group_id=")>0	)
									) {
										String path = line.split(" ")[1];
										String name = null;

										// The primary external storage directory gets the
										// internal-storage label, with a number added from the
										// second match on.
										if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
											name = context.getResources().getString(R.string.label_internal_storage)+(istor>0 ? " "+istor:"");
											istor++;
										}
										if (BuildFlavor.isEmbeddedDeviceBuild()) {
											System.out.println("!!! 11 name "+name+"; path "+path);
											logRemotely(context, "!!! 11 name "+name+"; path "+path);
										}
										if (name == null) {
											for (int i = 0; i < vold.size(); i++) {
												String voldLine = vold.get(i);
												// A vold line such as "dev_mount sdcard /mnt/sdcard
												// auto ... mmc_host" names an SD card when its third
												// field equals the mount path.
												if (voldLine.indexOf("mmc_host")>0) {
													String[] voldParts = voldLine.split(" ");
													if (voldParts.length > 2 && voldParts[2].equals(path)) {
														name = context.getResources().getString(R.string.label_sd_card)+(mstor>0 ? " "+mstor:"");
														mstor++;
														break;
													}
												}
											}
										}
										if (BuildFlavor.isEmbeddedDeviceBuild()) {
											System.out.println("!!! 12 name "+name+"; path "+path);
											logRemotely(context, "!!! 12 name "+name+"; path "+path);
										}
										if (name == null) {
											// Anything still unnamed is labelled USB storage if
											// its mount line mentions "usb", otherwise external
											// storage, each with its own numbering.
											if (line.toLowerCase().indexOf("usb") >= 0) {
												name = context.getResources().getString(R.string.label_usb_storage) + (ustor > 0 ? " " + ustor : "");
												ustor++;
											} else {
												name = context.getResources().getString(R.string.label_external_storage) + (estor > 0 ? " " + estor : "");
												estor++;
											}
										}
										if (BuildFlavor.isEmbeddedDeviceBuild()) {
											System.out.println("!!! 13 name "+name+"; path "+path);
											logRemotely(context, "!!! 13 name "+name+"; path "+path);
										}
										if (new File(path).canRead()) {
											roots.add(new LabeledFile(name, path));
										}
									}
								}
								inL.close();
							} catch (Exception e) {
                                e.printStackTrace();
                                CrashReporter.report(e);
                            }
						}
					};
					thread.start();
					// waitFor only covers the process; the yield loop then waits for the reader
					// thread, so every root it adds is in the list before the size check below.
					proc.waitFor();
					while (thread.isAlive()) {
						Thread.yield();
					}
				}
			} catch (Exception e) {
				CrashReporter.report(e);
                e.printStackTrace();
			}
		}
		if (BuildFlavor.isEmbeddedDeviceBuild()) {
			System.out.println("!!! 22 roots.size() "+roots.size());
			logRemotely(context, "!!! 22 roots.size() "+roots.size());
		}
		
		// Force a base label
		if (roots.size() == 0) {
			roots.add(new LabeledFile(context.getResources().getString(R.string.label_sd_card), "/sdcard"));
		}
		return roots;
	}

	public static String formatDateTime(long time, Context context) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_12HOUR);
	}

	// Posts the message from a new thread and returns at once; the request times out after 15
	// seconds, and errors are only printed, never passed to the caller.
	public static void logRemotely(final Context context, final String message) {
		try {
			Thread thread = new Thread() {
				public void run() {
					try {
						HttpRequest request = new HttpRequest(context);
						request.setTimeout(15000);
						request.addParam("message", message);
						request.post(app.common.net.ServiceHost.resolve("https://logs.example/php/writelog.php"));
						request.fetchResponse();
					} catch (Exception e) {
                        e.printStackTrace();
					}
				}
			};
			thread.start();
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

    // Reads the modification time of the classes.dex entry inside the installed package and
    // formats it with "D", the day of the year, so the 32nd day gives "32". Returns "0" if
    // anything fails.
    public static String getBuildDay(Context context) {
        String day = "0";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(info.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            day = new SimpleDateFormat("D").format(new Date(time));
            zf.close();
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.report(e);
        }
        return day;
    }

    // Styles the text between the first two markers and removes both markers. For example, "Tap
    // **here** now" with "**" gives start 6 and end 10. The end marker is deleted before the start
    // marker so that the earlier offsets stay valid, and the span then covers "here". With fewer
    // than two markers the input comes back unchanged.
    public static CharSequence styleBetweenMarkers(CharSequence s, String markerString, CharacterStyle... spans) {
        int markerLength = markerString.length();
        int start = s.toString().indexOf(markerString) + markerLength;
        int end = s.toString().indexOf(markerString, start);
        SpannableStringBuilder spannable;
        if (end > -1) {
            spannable = new SpannableStringBuilder(s);
            for (CharacterStyle span : spans) {
                spannable.setSpan(span, start, end, 0);
            }
            spannable.delete(end, end + markerLength);
            spannable.delete(start - markerLength, start);
        } else {
            return s;
        }
        return spannable;
    }

    // Display density cached on the first dpToPx call; 0 means it has not been read yet.
    public static float density = 0.0f;
    public static int dpToPx(double dp) {
        if (density == 0.0f) {
            density = Resources.getSystem().getDisplayMetrics().density;
        }
        // Rounds to the nearest pixel: density 1.5 and 15dp gives 22.5, which rounds to 23.
        return (int) Math.round(density * dp);
    }

    // Copies in 1 KB chunks until end of stream. It closes neither stream, and any exception
    // silently ends the copy part-way.
    public static void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = input.read(buffer, 0, 1024)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatLocalDateTime(Context context, long time) {
        // The time pattern follows the user's 24-hour setting, giving "14:05:09" or "02:05:09 PM",
        // while the date part uses the locale's short date format.
        SimpleDateFormat timeFormat = DateFormat.is24HourFormat(context)
                ? new SimpleDateFormat("HH:mm:ss")
                : new SimpleDateFormat("hh:mm:ss a");
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(PrintHand.getContext());
        Date date = new Date(time);
        return  dateFormat.format(date) + " " + timeFormat.format(date);
    }

    public static boolean isTrustedServer(String checkValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
        // A missing preference reads as an empty set, so the result is false; the match is exact
        // string equality.
        Set<String> trustedServers = preferences.getStringSet("trustedServers", new HashSet<String>());
        return trustedServers.contains(checkValue);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        boolean isGooglePlayServicesAvailable = false;
        try {
            // True only for a SUCCESS result; any exception is reported and gives false.
            isGooglePlayServicesAvailable = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS;
        } catch (Exception e) {
            CrashReporter.report(e);
            e.printStackTrace();
        }
        return isGooglePlayServicesAvailable;
    }
}
