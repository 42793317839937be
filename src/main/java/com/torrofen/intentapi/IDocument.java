package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A document that the calling app renders for printing and preview.
 */
public interface IDocument extends IInterface {

	int getTotalPages() throws RemoteException;

	String getDescription() throws RemoteException;

	Bitmap getPageThumbnail(int page) throws RemoteException;

	Bitmap renderPageFragment(int page, Rect fragment) throws RemoteException;

	/** The printer's sheet, and the size in which getPageThumbnail is to render. */
	void initDeviceContext(IPrinterContext context, int thumbnailWidth, int thumbnailHeight) throws RemoteException;

	/** Implementing side: onTransact unpacks each call; codes follow the declaration order. */
	public static abstract class Stub extends Binder implements IDocument {

		/**
		 * Written as the interface token by the proxy and checked by enforceInterface in the stub;
		 * both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IDocument";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** A null binder gives null; in the same process the local object is returned, else a proxy. */
		public static IDocument asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local object is returned directly, so in-process calls skip parcelling.
			return (iin instanceof IDocument) ? (IDocument) iin : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Codes 1 to 5 must match the proxy's; changing one on a single side sends calls to
			// the wrong method.
			switch (code) {
			// Answers the framework's descriptor query.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case 1: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getTotalPages();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 2: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getDescription();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case 3: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				Bitmap _result = this.getPageThumbnail(_arg0);
				reply.writeNoException();
				// A leading 1 or 0 says whether a Bitmap follows; the proxy reads the same flag.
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
				int _arg0 = data.readInt();
				// The Rect is read only after a non-zero flag; otherwise renderPageFragment gets
				// null.
				Rect _arg1 = data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null;
				Bitmap _result = this.renderPageFragment(_arg0, _arg1);
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case 5: {
				data.enforceInterface(DESCRIPTOR);
				// A null binder gives a null context.
				IPrinterContext _arg0 = IPrinterContext.Stub.asInterface(data.readStrongBinder());
				int _arg1 = data.readInt();
				int _arg2 = data.readInt();
				this.initDeviceContext(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** Calling side: packs each call into a transaction with the same code as above. */
		private static class Proxy implements IDocument {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int getTotalPages() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(1, _data, _reply, 0);
					// Rethrows an exception the stub wrote in place of writeNoException.
					_reply.readException();
					return _reply.readInt();
				} finally {
					// Both parcels come from a pool and are recycled on every path, exceptions
					// included.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String getDescription() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(2, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Bitmap getPageThumbnail(int page) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					remote.transact(3, _data, _reply, 0);
					_reply.readException();
					// Reads the same 1 or 0 flag the stub wrote before the Bitmap.
					return _reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(_reply) : null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Bitmap renderPageFragment(int page, Rect fragment) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					if (fragment != null) {
						_data.writeInt(1);
						fragment.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(4, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(_reply) : null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void initDeviceContext(IPrinterContext context, int thumbnailWidth, int thumbnailHeight) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The context travels as a binder; null is sent as a null binder.
					_data.writeStrongBinder(context != null ? context.asBinder() : null);
					_data.writeInt(thumbnailWidth);
					_data.writeInt(thumbnailHeight);
					// Flags 0 make this a blocking call that waits for the stub's reply.
					remote.transact(5, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
