/*
 * Binder interface for a print service: a client can get the current printer, start a job whose
 * pages are served through an IJob, register callbacks, manage the license and the job list, and
 * read or replace the option lists for images and for files. Stub is the receiving side:
 * onTransact checks the interface token, reads the arguments in the order they were written, calls
 * the matching method on this object and writes a no-exception marker followed by any result.
 * Codes 1 to 14 follow the order in which the methods are declared.
 */
package com.torrofen.intentapi;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IIntentAPI extends IInterface{
	
	IPrinterInfo getCurrentPrinter();
	
	/**
	 * The service's yes or no answer travels as the int 1 or 0.
	 */
	boolean print(String path, IJob job, int pageCount) throws RemoteException;
	
	void setPrintCallback(IPrintCallback cb);
	
	void setServiceCallback(IServiceCallback cb);
	
	void setDocument(IDocument doc);
	
	void setLicense(String license, ISetLicenseCallback cb);
	
	boolean checkPremium();
	
	List<String> getPrintJobs();
	
	void removePrintJob(String id);

	void printPHrendering(String id, String name, Uri uri);
	
	List<PrintHandOption> getImagesOptions();
	
	List<PrintHandOption> getFilesOptions();
	
	void setImagesOptions(List<PrintHandOption> options);
	
	void setFilesOptions(List<PrintHandOption> options);

	public static abstract class Stub extends Binder implements IIntentAPI {	
		/**
		 * The interface token each incoming call must carry and the name returned for
		 * INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IIntentAPI";
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case 1: {
				// enforceInterface throws SecurityException when the token at the start of the
				// parcel does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);				
				IPrinterInfo result = getCurrentPrinter();
				reply.writeNoException();				
				// A null printer is sent as a null binder.
				reply.writeStrongBinder((result != null) ? result.asBinder() : null);
				return true;
			}
			case 2: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// IJob.Stub.asInterface returns the local object in the same process or a proxy
				// for a remote one, and null for a null binder.
				IJob _arg1 = IJob.Stub.asInterface(data.readStrongBinder());
				int _arg2 = data.readInt();
				boolean res = this.print(_arg0, _arg1, _arg2);				
				reply.writeNoException();
				reply.writeInt((res) ? 1 : 0);
				return true;
			}
			case 3: {
				data.enforceInterface(DESCRIPTOR);
				IPrintCallback _arg0 = IPrintCallback.Stub.asInterface(data.readStrongBinder());
				this.setPrintCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case 4: {
				data.enforceInterface(DESCRIPTOR);
				IServiceCallback _arg0 = IServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.setServiceCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case 5: {
				data.enforceInterface(DESCRIPTOR);
				IDocument _arg0 = IDocument.Stub.asInterface(data.readStrongBinder());
				this.setDocument(_arg0);
				reply.writeNoException();
				return true;
			}
			case 6: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				ISetLicenseCallback _arg1 = ISetLicenseCallback.Stub.asInterface(data.readStrongBinder());
				this.setLicense(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case 7: {
				data.enforceInterface(DESCRIPTOR);
				boolean res = this.checkPremium();				
				reply.writeNoException();
				reply.writeInt((res) ? 1 : 0);
				return true;
			}
			case 8: {
				data.enforceInterface(DESCRIPTOR);
				List<String> result = this.getPrintJobs();
				reply.writeNoException();				
				reply.writeStringList(result);				
				return true;
			}
			case 9: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();				
				this.removePrintJob(_arg0);
				reply.writeNoException();
				return true;
			}
			case 10: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				Uri _arg2 = null;
				// An int flag precedes the Uri; 0 means null, any other value means a parceled Uri
				// follows.
				if (0 != data.readInt()) {
					_arg2 = Uri.CREATOR.createFromParcel(data);
				}
				this.printPHrendering(_arg0, _arg1, _arg2);				
				reply.writeNoException();
				return true;
			}
			case 11: {
				data.enforceInterface(DESCRIPTOR);
				List<PrintHandOption> result = this.getImagesOptions();
				reply.writeNoException();				
				reply.writeTypedList(result);				
				return true;
			}
			case 12: {
				data.enforceInterface(DESCRIPTOR);
				List<PrintHandOption> result = this.getFilesOptions();
				reply.writeNoException();				
				reply.writeTypedList(result);				
				return true;
			}
			case 13: {
				data.enforceInterface(DESCRIPTOR);
				// Builds the list with PrintHandOption.CREATOR, so the sender must have written
				// each option with PrintHandOption.writeToParcel.
				ArrayList<PrintHandOption> _arg0 = data.createTypedArrayList(PrintHandOption.CREATOR);
				this.setImagesOptions(_arg0);
				reply.writeNoException();
				return true;
			}
			case 14: {
				data.enforceInterface(DESCRIPTOR);
				ArrayList<PrintHandOption> _arg0 = data.createTypedArrayList(PrintHandOption.CREATOR);
				this.setFilesOptions(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder.onTransact.
			return super.onTransact(code, data, reply, flags);
		}

	}	

}
