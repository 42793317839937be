package com.torrofen.intentapi;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Page geometry of the current printer, asked by a document before it renders.
 */
public interface IPrinterContext extends IInterface {

	int getPaperWidth() throws RemoteException;

	int getPaperHeight() throws RemoteException;

	Rect getImageArea() throws RemoteException;

	int getHResolution() throws RemoteException;

	int getVResolution() throws RemoteException;

	/** Implementing side: onTransact unpacks each call; codes follow the declaration order. */
	public static abstract class Stub extends Binder implements IPrinterContext {

		/**
		 * Must equal the token Proxy writes, or enforceInterface rejects the call. Changing it
		 * breaks callers built against this name.
		 */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IPrinterContext";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** A null binder gives null; in the same process the local object is returned, else a proxy. */
		public static IPrinterContext asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof IPrinterContext) ? (IPrinterContext) iin : new Proxy(obj);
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
			// Codes follow the method order and are shared with Proxy, so new methods go at the
			// end.
			case 1: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getPaperWidth();
				// writeNoException goes first so the proxy's readException consumes the header
				// before the value is read.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 2: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getPaperHeight();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 3: {
				data.enforceInterface(DESCRIPTOR);
				Rect _result = this.getImageArea();
				reply.writeNoException();
				// A null image area is sent as marker 0 with no Rect. Proxy returns null then, so
				// callers must handle a null area.
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case 4: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getHResolution();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 5: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getVResolution();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/** Calling side: packs each call into a transaction with the same code as above. */
		private static class Proxy implements IPrinterContext {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int getPaperWidth() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0: the caller blocks until the printer side answers.
					remote.transact(1, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getPaperHeight() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(2, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Rect getImageArea() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(3, _data, _reply, 0);
					_reply.readException();
					// The marker is read before the Rect, mirroring onTransact. A nonzero marker
					// means a full Rect follows.
					return _reply.readInt() != 0 ? Rect.CREATOR.createFromParcel(_reply) : null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getHResolution() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(4, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getVResolution() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(5, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
