/*
 * Binder interface through which the print service asks a job for its page count and for a bitmap
 * of part of a page. Stub is the implementing side, and asInterface hands callers either that
 * object directly or a JobProxy that packs each call into a Parcel and sends it over the binder
 * with matching codes, 1 for the page count and 2 for rendering.
 */
package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IJob extends IInterface {
	
	int getTotalPages() throws RemoteException;
	
	Bitmap renderPageFragment(int page, Rect rect) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IJob {
		
		public Stub() {
			this.attachInterface(this, "com.torrofen.intentapi.IJob");
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/** Implementing side: unpacks the calls that JobProxy packs, with the same codes. */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.torrofen.intentapi.IJob");
				return true;
			case 1: {
				data.enforceInterface("com.torrofen.intentapi.IJob");
				int _result = this.getTotalPages();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 2: {
				data.enforceInterface("com.torrofen.intentapi.IJob");
				int _arg0 = data.readInt();
				// Rect and Bitmap both travel behind an int flag, 0 meaning null; the proxy writes
				// and reads the flag the same way.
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
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		public static IJob asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.torrofen.intentapi.IJob");
			// queryLocalInterface returns the local Stub when caller and implementation share a
			// process, so no parceling happens; otherwise calls go through the proxy.
			return (iin != null && iin instanceof IJob) ? (IJob) iin : new JobProxy(obj);
		}
		
		private static class JobProxy implements IJob {
			private IBinder remote;
			
			JobProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int getTotalPages() throws RemoteException {
				// Both parcels come from the pool and are recycled in finally even when transact
				// or readException throws; readException rethrows an exception written by the
				// other side.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result = 0;			
				try {
					_data.writeInterfaceToken("com.torrofen.intentapi.IJob");
					remote.transact(1, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}				
				return _result;
			}

			@Override
			public Bitmap renderPageFragment(int page, Rect rect) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Bitmap _result = null;			
				try {
					_data.writeInterfaceToken("com.torrofen.intentapi.IJob");
					_data.writeInt(page);
					if (rect != null) {
						_data.writeInt(1);
						rect.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}					
					remote.transact(2, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						// A Bitmap is rebuilt only when the flag is non-zero; otherwise null is
						// returned.
						_result = Bitmap.CREATOR.createFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}				
				return _result;
			}
		}
		
	}

}
