package com.torrofen.printingsdk;

import android.os.RemoteException;

import com.torrofen.printservice.Result;

/** Progress and outcome of a licence key check that PrintersManager.setLicenseKeyWithCallback starts. */
public interface ISetLicenseCallback {

	void start() throws RemoteException;

	/** The key is being checked with the licence server. */
	void serverCheck() throws RemoteException;

	/**
	 * Each method may throw RemoteException, so the callback can live in another process.
	 */
	void finish(Result result) throws RemoteException;
}
