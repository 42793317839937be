// Stand-in for the Google Play licensing service's AIDL callback (com.android.vending.licensing
// ILicenseResultListener), which no registry serves.
package com.torrofen.printhand.licensing;

import android.os.RemoteException;

public interface ILicenseResultListener {

	void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

	/**
	 * Empty, unlike an AIDL-generated Stub, which dispatches incoming calls.
	 */
	abstract class Stub extends android.os.Binder implements ILicenseResultListener {
	}
}
