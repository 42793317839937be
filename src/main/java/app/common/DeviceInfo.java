/*
 * Static helpers that read device identifiers (hardware serial, IMEI, MAC address, Android ID) and
 * environment facts such as network state, a campaign tag and a page-range check. The identifier
 * getters strip spaces and backslashes, and they return null instead of throwing. buildDeviceId
 * joins four of them with '|', and getDeviceId falls back to it only when no 'device_id'
 * preference is stored. getCampaignId searches several sources and saves its answer to the default
 * shared preferences.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DeviceInfo {

  public static boolean isEnabled() {
    return true;
  }

  /**
   * Always returns the English string. Before API 17, it briefly switches the app's resource
   * locale to English and then restores the previous configuration.
   */
  public static String getLocalizedString(int resId, Context context) {

    // From API 17 a separate context that carries only an English locale resolves the string, so
    // the app's own configuration is never changed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Configuration configuration = new Configuration();
      configuration.setLocale(new Locale("en"));
      Context ctx = context.createConfigurationContext(configuration);
      return ctx.getResources().getString(resId);
    } else {
      Context appCtx = context.getApplicationContext();
      // This is a copy, not the live object, so the restore below puts back the values that were
      // in effect before setLocale ran.
      Configuration savedConfig = new Configuration(appCtx.getResources().getConfiguration());
      String lang = savedConfig.locale.getLanguage();
      if (lang.equals("en")) {
        return appCtx.getResources().getString(resId);
      } else {
        setLocale("en", appCtx);
        String value = appCtx.getResources().getString(resId);
        appCtx.getResources().updateConfiguration(savedConfig, appCtx.getResources().getDisplayMetrics());
        return value;
      }
    }
  }

  @SuppressLint({"MissingPermission", "HardwareIds"})
  public static String getSerialNumber() {
    try {
      String serialNumber;

      // From API 26 Build.getSerial() is used; it needs phone-state permission, and without it the
      // call throws and the catch returns null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        serialNumber = Build.getSerial();
      } else {
        serialNumber = Build.SERIAL;
      }

      // Spaces and backslashes are removed; for example, a serial read as AB 12\3 becomes AB123.
      return serialNumber.replace(" ", "").replace("\\", "").replace("\\\\", "");

    } catch (Throwable e) {
      return null;
    }
  }

  @SuppressLint({"MissingPermission", "HardwareIds"})
  public static String getImei(Context context) {
    try {
      TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      String imei = null;

      // A missing telephony service leaves imei null. A null device id makes replace throw, and
      // the catch also turns that into null.
      if (manager != null) {
        imei = manager.getDeviceId().replace(" ", "").replace("\\", "").replace("\\\\", "");
      }

      return imei;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The order is MAC without colons, IMEI, serial, Android ID. An unavailable part appears as the
   * text null, e.g. A1B2C3D4E5F6|null|R58M|abc123.
   */
  private static String buildDeviceId(Context context) {

    String macAddress = getMacAddress();

    if (macAddress != null)
      macAddress = macAddress.replaceAll(":", "");

    return macAddress + "|" +
      getImei(context) + "|" +
      getSerialNumber() + "|" +
      getAndroidId(context);
  }

  /**
   * The built id is not stored by this method, so it is recomputed on each call while the
   * preference is absent.
   */
  public static String getDeviceId(Context context) {
    String devId = PreferenceManager.getDefaultSharedPreferences(context).getString("device_id", null);

    if (devId == null)
      devId = buildDeviceId(context);

    return devId;
  }

  public static boolean isNetworkAvailable(Context context) {

    ConnectivityManager cm =
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

    return activeNetwork != null &&
      activeNetwork.isConnectedOrConnecting();
  }

  /**
   * Stops at the first non-empty value among the 'campaign_id' preference, the first line of the
   * CID asset, and a CID entry inside a system app package. The result, or "" when nothing is
   * found, is written back. A stored "" counts as missing, so the search runs again next time.
   */
  public static String getCampaignId(Context context) {
    String cid = PreferenceManager.getDefaultSharedPreferences(context).getString("campaign_id", null);

    if (cid == null || "".equals(cid)) {
      try {
        DataInputStream i = new DataInputStream(context.getAssets().open("CID"));
        String line = i.readLine();
        i.close();

        if (line != null && line.length() > 0) {
          cid = line;
        }
      } catch (FileNotFoundException f) {

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (cid == null || "".equals(cid)) {
      try {
        File appDir = new File("/system/app");
        File[] list = appDir.listFiles();
        if (list != null) {
          for (int i = 0; i < list.length; i++) {
            // Only the first file in /system/app whose lowercase name contains the marker is
            // opened, and it is read as a zip archive.
            if (list[i].getName().toLowerCase().contains("printhand")) {
              FileInputStream is = new FileInputStream(list[i]);
              ZipInputStream zis = new ZipInputStream(is);
              ZipEntry entry;
              while ((entry = zis.getNextEntry()) != null) {
                // Any entry path ending in CID matches, whatever directory it sits in. Scanning
                // stops after the first matching file, even if that file has no such entry.
                if (entry.getName().endsWith("CID")) {
                  DataInputStream dis = new DataInputStream(zis);
                  String line = dis.readLine();

                  dis.close();

                  if (line != null && line.length() > 0) {
                    cid = line;
                  }
                  break;
                }
              }
              is.close();
              break;
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (cid == null)
      cid = "";

    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("campaign_id", cid);
    editor.apply();

    return cid;
  }

  private static void setLocale(String lang, Context c) {
    Resources res = c.getResources();
    DisplayMetrics metrics = res.getDisplayMetrics();
    Configuration config = new Configuration();
    // A tag such as zh_TW maps to Traditional Chinese. Any other tag becomes a plain language
    // locale.
    if (lang.startsWith("zh") && lang.endsWith("TW")) {
      config.locale = Locale.TRADITIONAL_CHINESE;
    } else {
      config.locale = new Locale(lang);
    }
    res.updateConfiguration(config, metrics);
  }

  /**
   * Each comma-separated item must be a positive page or a range a-b with a < b, and whitespace is
   * allowed around the numbers. For example, "1, 3-5" passes, while "5-3", "4-4", "-3" and "1,,2"
   * fail.
   */
  public static boolean isValidPageRange(String pages) {
    pages = pages.trim();
    int pageStart, pageEnd;

    // Limit -1 keeps trailing empty items, so "1," is rejected because "" cannot be parsed.
    String[] parts = pages.split(",", -1);
    for (String part : parts) {
      if (part.contains("-")) {
        // The default split drops trailing empty parts, so "3-" gives one part and "1-2-3" gives
        // three, and both fail the length check.
        String[] subparts = part.split("-");
        if (subparts.length != 2) {
          return false;
        }
        try {
          pageStart = Integer.parseInt(subparts[0].trim());
          pageEnd = Integer.parseInt(subparts[1].trim());
          if (pageStart >= pageEnd) {
            return false;
          }
        } catch (NumberFormatException e) {
          return false;
        }

      } else {
        try {
          int page = Integer.parseInt(part.trim());
          if (page <= 0) {
            return false;
          }
        } catch (NumberFormatException e) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Interfaces without an address, and the fixed address 02:00:00:00:00:00, are skipped. The
   * method prefers wlan0, then eth0, then the alphabetically first name, because the TreeMap keeps
   * its keys sorted.
   */
  public static String getMacAddress() {
    try {
      TreeMap<String, String> addrsMap = new TreeMap<>();

      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        byte[] mac = intf.getHardwareAddress();

        if (mac == null)
          continue;

        StringBuilder buf = new StringBuilder();
        for (byte aMac : mac)
          buf.append(String.format("%02X:", aMac));

        if (buf.length() > 0)
          buf.deleteCharAt(buf.length() - 1);

        String addr = buf.toString();
        if ("02:00:00:00:00:00".equalsIgnoreCase(addr))
          continue;

        addrsMap.put(intf.getName(), addr);
      }

      if (!addrsMap.isEmpty()) {
        String defaultName;
        if ((defaultName = addrsMap.get("wlan0")) != null) {
          return defaultName;
        } else if ((defaultName = addrsMap.get("eth0")) != null) {
          return defaultName;
        } else {
          return addrsMap.firstEntry().getValue();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  @SuppressLint("HardwareIds")
  public static String getAndroidId(Context context) {
    try {
      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

      // This is the same cleanup as for the serial. A null id makes replace throw, and the catch
      // returns null.
      String result = androidId.replace(" ", "").replace("\\", "").replace("\\\\", "");

      return result;
    } catch (Throwable e) {
      return null;
    }
  }
}
