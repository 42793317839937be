/*
 * Binder plumbing for the print service interface: Stub.asInterface returns the in-process object
 * when the binder holds one under DESCRIPTOR, and wraps any other binder in Proxy. The interface
 * declares no calls of its own, so Stub answers only the descriptor query, and Proxy only exposes
 * the remote binder and the descriptor.
 */
package com.torrofen.printservice;

public interface IPrintService extends android.os.IInterface {

	static abstract class Stub extends android.os.Binder implements IPrintService {

		private static final java.lang.String DESCRIPTOR = "com.torrofen.printservice.IPrintService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static com.torrofen.printservice.IPrintService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface finds the object that the Stub constructor attached, so a caller
			// in the same process skips Parcel marshalling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof com.torrofen.printservice.IPrintService) {
				return ((com.torrofen.printservice.IPrintService) iin);
			}
			return new com.torrofen.printservice.IPrintService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.torrofen.printservice.IPrintService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

		}
	}
}
