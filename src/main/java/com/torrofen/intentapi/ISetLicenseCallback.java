package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress and outcome of a licence check.
 */
public interface ISetLicenseCallback extends IInterface {

	void start() throws RemoteException;

	void serverCheck() throws RemoteException;

	void finish(Result result) throws RemoteException;

	/** Implementing side: onTransact unpacks each call; codes follow the declaration order. */
	public static abstract class Stub extends Binder implements ISetLicenseCallback {

		/**
		 * Must match the token Proxy writes, or enforceInterface rejects the call.
		 */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.ISetLicenseCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** A null binder gives null; in the same process the local object is returned, else a proxy. */
		public static ISetLicenseCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof ISetLicenseCallback) ? (ISetLicenseCallback) iin : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			// Codes 1 to 3 follow start, serverCheck, finish. Reordering the methods changes what
			// each code calls.
			case 1: {
				data.enforceInterface(DESCRIPTOR);
				this.start();
				reply.writeNoException();
				return true;
			}
			case 2: {
				data.enforceInterface(DESCRIPTOR);
				this.serverCheck();
				reply.writeNoException();
				return true;
			}
			case 3: {
				data.enforceInterface(DESCRIPTOR);
				// Marker 0 means no Result follows, so finish may receive null.
				Result _arg0 = data.readInt() != 0 ? Result.CREATOR.createFromParcel(data) : null;
				this.finish(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/** Calling side: packs each call into a transaction with the same code as above. */
		private static class Proxy implements ISetLicenseCallback {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void start() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(1, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void serverCheck() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(2, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void finish(Result result) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The marker precedes the Result, in the order onTransact reads them.
					if (result != null) {
						_data.writeInt(1);
						result.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(3, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
