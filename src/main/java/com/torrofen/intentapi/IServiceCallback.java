package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Questions and reports of the rendering service to the calling app.
 */
public interface IServiceCallback extends IInterface {

	void onFileOpen(int page, int completed) throws RemoteException;

	String onPasswordRequired() throws RemoteException;

	boolean onRenderLibraryCheck(boolean hasRenderLibrary, boolean hasFonts) throws RemoteException;

	void onLibraryDownload(int percent) throws RemoteException;

	/** Implementing side: onTransact unpacks each call; codes follow the declaration order. */
	public static abstract class Stub extends Binder implements IServiceCallback {

		/**
		 * Must match the token Proxy writes, or enforceInterface rejects the call.
		 */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IServiceCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** A null binder gives null; in the same process the local object is returned, else a proxy. */
		public static IServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof IServiceCallback) ? (IServiceCallback) iin : new Proxy(obj);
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
			// Codes follow the method order and are shared with Proxy. Appending keeps earlier
			// callers working.
			case 1: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				this.onFileOpen(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case 2: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.onPasswordRequired();
				reply.writeNoException();
				// A null password is carried through as null, so the service must accept null from
				// onPasswordRequired.
				reply.writeString(_result);
				return true;
			}
			case 3: {
				data.enforceInterface(DESCRIPTOR);
				// Booleans travel as ints, and any nonzero value reads as true.
				boolean _arg0 = data.readInt() != 0;
				boolean _arg1 = data.readInt() != 0;
				boolean _result = this.onRenderLibraryCheck(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case 4: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				this.onLibraryDownload(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/** Calling side: packs each call into a transaction with the same code as above. */
		private static class Proxy implements IServiceCallback {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onFileOpen(int page, int completed) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					_data.writeInt(completed);
					remote.transact(1, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String onPasswordRequired() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Synchronous: the rendering service waits here until the app returns a
					// password or null.
					remote.transact(2, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean onRenderLibraryCheck(boolean hasRenderLibrary, boolean hasFonts) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(hasRenderLibrary ? 1 : 0);
					_data.writeInt(hasFonts ? 1 : 0);
					remote.transact(3, _data, _reply, 0);
					_reply.readException();
					// The app's answer comes back as an int, where 0 is false and anything else is
					// true.
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onLibraryDownload(int percent) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(percent);
					remote.transact(4, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
