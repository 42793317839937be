/*
 * Static device helpers with no shared state: they compare dotted version strings, query screen
 * size class and dimensions, size a ListView to its full content, and gate Google Play services
 * use. That gate first checks per-user application restrictions through checkRestriction and may
 * offer a resolution dialog.
 */
package com.torrofen.printhand.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.crash.CrashReporter;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Method;

public class DeviceUtils {

	/**
	 * Skips the equal leading parts, then compares the first differing part as integers, returning
	 * -1, 0 or 1. For example, "1.10" vs "1.9" gives 1. When one version is a prefix of the other
	 * the longer wins, so "1.2" vs "1.2.1" gives -1. A differing part that is not a number throws
	 * NumberFormatException.
	 */
	public static int compareVersions(String version1, String version2) {
		String[] ver1 = version1.split("\\.");
		String[] ver2 = version2.split("\\.");
		int i = 0;
		while (i < ver1.length && i < ver2.length && ver1[i].equals(ver2[i])) {
			i++;
		}
		return (i < ver1.length && i < ver2.length) ?
				Integer.signum(Integer.valueOf(ver1[i]).compareTo(Integer.valueOf(ver2[i])))
				: Integer.signum(ver1.length - ver2.length);
	}

	/**
	 * True for size classes at or above large, which includes xlarge.
	 */
	public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	
	public static boolean isKindleFire() {
		return ("amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER)
				&& android.os.Build.MODEL.startsWith("KF"));
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm;
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * Example in portrait with width 800, height 1232 and real height 1280: the result is {800 -
	 * 48, 800} = {752, 800}. In landscape the result is {reported height, real height}. Only
	 * tablets look up a real height, so elsewhere realHeight equals the reported height.
	 */
	public static int[] getRealScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		Display d = activity.getWindow().getWindowManager().getDefaultDisplay();
		d.getMetrics(dm);
		int realHeight = dm.heightPixels;

		if (isTablet(activity)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				d.getRealMetrics(dm);
				realHeight = dm.heightPixels;
			} else {
				try {
					// Before API 17 the raw height comes from a hidden Display method; on any
					// failure realHeight keeps the reported height.
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					realHeight = (Integer) mGetRawH.invoke(d);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (NoSuchMethodError e) {
					e.printStackTrace();
				}
			}
		}

		// Read again because getRealMetrics overwrote dm on the tablet path.
		d.getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		if (screenHeight < screenWidth) { //landscape
			return new int[]{screenHeight, realHeight};
		} else {
			return new int[]{screenWidth - (realHeight - screenHeight), screenWidth};
		}
	}

	/**
	 * Makes the list tall enough to show every row without scrolling, summing each row's measured
	 * height plus one divider between each pair. For example, three 40-pixel rows with 2-pixel
	 * dividers give 124. Each row view is built fresh from the adapter and limited to the list's
	 * current width.
	 */
	public static void setListViewHeightToContent(ListView listView) {
		ListAdapter adapter = listView.getAdapter();

		if (adapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

    /**
     * Returns true only when Google Play services report SUCCESS. On API 18 and later, a
     * restriction that disallows key_flavor returns false before availability is checked, and any
     * Throwable from that step is reported and the step skipped. With showDialog, only the
     * update-required and disabled states offer a dialog that sends the resolution intent, with a
     * don't-ask-again option.
     */
    public static boolean checkGooglePlayServices(Context context, String key_flavor, boolean showDialog) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    !checkRestriction(context, key_flavor)) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            CrashReporter.reportException(e);
        }

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) return true;
        if (showDialog) {
            if (status != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED &&
                    status != ConnectionResult.SERVICE_DISABLED) return false;
            final PendingIntent resolution = GooglePlayServicesUtil.getErrorPendingIntent(status, context, 0);
            if (resolution != null) {
                ConfirmDialog confirmDialog = new ConfirmDialog(context,
                        context.getString(R.string.dialog_gms_check), R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    resolution.send();
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, R.string.button_cancel);
                confirmDialog.setDontAskOption(context.getString(R.string.label_check_dontshow), "google_services_check", null);
                confirmDialog.show();
            }
        }
        return false;
    }

    /**
     * With no restrictions bundle, an empty one, or a failure while reading it, the result is
     * true. Otherwise it is the boolean stored under key_flavor, defaulting to false.
     */
    public static boolean checkRestriction(Context context, String key_flavor) {
        Bundle bundle = null;
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            bundle = userManager.getApplicationRestrictions(context.getPackageName());
        } catch (Exception e) {
            CrashReporter.reportException(e);
            e.printStackTrace();
        } catch (Error e) {
            CrashReporter.reportException(e);
            e.printStackTrace();
        }
        return bundle == null || bundle.isEmpty() ? true : bundle.getBoolean(key_flavor, false);
    }
}
