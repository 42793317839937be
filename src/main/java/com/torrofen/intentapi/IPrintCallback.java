package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress of a print job started through the intent API, reported to the calling app.
 */
public interface IPrintCallback extends IInterface {

	void start() throws RemoteException;

	void startingPrintJob() throws RemoteException;

	void preparePage(int page) throws RemoteException;

	void sendingPage(int page, int progress) throws RemoteException;

	void finishingPrintJob() throws RemoteException;

	boolean needCancel() throws RemoteException;

	void finish(Result result, int pagesPrinted) throws RemoteException;

	/** Implementing side: onTransact unpacks each call; codes follow the declaration order. */
	public static abstract class Stub extends Binder implements IPrintCallback {

		/**
		 * enforceInterface checks this string on every call and Proxy writes it as the token, so
		 * both sides must use exactly this text. Apps built against an earlier name stop matching
		 * if it changes.
		 */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IPrintCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** A null binder gives null; in the same process the local object is returned, else a proxy. */
		public static IPrintCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof IPrintCallback) ? (IPrintCallback) iin : new Proxy(obj);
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
			// Codes 1 to 7 follow the interface's method order and are shared with Proxy.
			// Inserting or reordering a method shifts every later code, so new methods go at the
			// end.
			case 1: {
				data.enforceInterface(DESCRIPTOR);
				this.start();
				reply.writeNoException();
				return true;
			}
			case 2: {
				data.enforceInterface(DESCRIPTOR);
				this.startingPrintJob();
				reply.writeNoException();
				return true;
			}
			case 3: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				this.preparePage(_arg0);
				reply.writeNoException();
				return true;
			}
			case 4: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				this.sendingPage(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case 5: {
				data.enforceInterface(DESCRIPTOR);
				this.finishingPrintJob();
				reply.writeNoException();
				return true;
			}
			case 6: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.needCancel();
				reply.writeNoException();
				// The boolean travels as an int. Proxy reads any nonzero value as true.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case 7: {
				data.enforceInterface(DESCRIPTOR);
				// A leading int says whether a Result follows, and 0 yields null, so finish must
				// accept a null result. The read order (flag, Result, pagesPrinted) must match
				// Proxy.finish.
				Result _arg0 = data.readInt() != 0 ? Result.CREATOR.createFromParcel(data) : null;
				int _arg1 = data.readInt();
				this.finish(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** Calling side: packs each call into a transaction with the same code as above. */
		private static class Proxy implements IPrintCallback {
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
					// Flags 0 makes this a blocking call: the print side waits until the app's
					// start() returns.
					remote.transact(1, _data, _reply, 0);
					// This rethrows, on the calling side, an exception that the implementation
					// wrote into the reply. It must run before any result is read.
					_reply.readException();
				} finally {
					// Both parcels are recycled even when transact throws. Neither may be touched
					// after this.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void startingPrintJob() throws RemoteException {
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
			public void preparePage(int page) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					remote.transact(3, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendingPage(int page, int progress) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					_data.writeInt(progress);
					remote.transact(4, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void finishingPrintJob() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(5, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean needCancel() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The print side blocks here until the app answers. A slow answer holds up the
					// job.
					remote.transact(6, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void finish(Result result, int pagesPrinted) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The 1/0 marker lets a null result cross. It must precede the Result so
					// onTransact can read it in the same order.
					if (result != null) {
						_data.writeInt(1);
						result.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(pagesPrinted);
					remote.transact(7, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
