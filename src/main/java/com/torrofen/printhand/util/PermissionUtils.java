/*
 * Permission checks over varargs lists of permission names.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtils {

	/**
	 * True when every listed permission is granted, and true for an empty list.
	 */
	public static boolean hasAllPermissions(Context context, String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

    /**
     * True if the fragment should show a rationale for at least one listed permission; false for
     * an empty list.
     */
    public static boolean hasAnyPermission(Fragment fragment, String... permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
