// Stand-in for the Google Play licensing service's AIDL interface (com.android.vending.licensing
// ILicensingService), which no registry serves. The stand-in server always refuses: every check
// answers NOT_LICENSED (1).
package com.torrofen.printhand.licensing;

import android.os.IBinder;
import android.os.RemoteException;

public interface ILicensingService {

	/** The licence server's answer codes. */
	int LICENSED = 0;
	int NOT_LICENSED = 1;

	void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

	abstract class Stub extends android.os.Binder implements ILicensingService {

		/**
		 * Ignores the binder, where an AIDL asInterface wraps it in a proxy.
		 */
		public static ILicensingService asInterface(IBinder binder) {
			return new ILicensingService() {
				@Override
				public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
					listener.verifyLicense(NOT_LICENSED, null, null);
				}
			};
		}
	}
}
