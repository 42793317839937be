package com.torrofen.printhand.system_private_api;

import android.system.ErrnoException;
import android.system.Os;

/**
 * The file calls that Android keeps private, through their public counterparts.
 */
public class SystemPrivateApiAccessor {

	/** Sets a file's mode; a uid or gid of -1 leaves the owner as it is. Returns 0, or the errno. */
	public static int setPermissions(String path, int mode, int uid, int gid) {
		try {
			// Keeps the permission and setuid/setgid/sticky bits only, e.g. 0100644 becomes 0644.
			Os.chmod(path, mode & 07777);
			if (uid >= 0 || gid >= 0) {
				Os.chown(path, uid, gid);
			}
			return 0;
		} catch (ErrnoException e) {
			// The errno of whichever call failed. A failed chmod skips chown.
			return e.errno;
		}
	}
}
