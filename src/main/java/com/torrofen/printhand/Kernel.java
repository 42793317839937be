/*
 * Holds process-wide state in static fields: the display density, the billing object and lazily
 * created preview and image services. It also offers helpers that push the Dalvik runtime to
 * release memory through reflection. The nested thread verifies a license transaction ID. It first
 * runs company-specific offline checks that may grant premium without the server, then posts the
 * ID, device ID and campaign ID to a licensing endpoint and reads the first integer of the reply
 * as a result code. Results go to an optional remote license callback and an optional Handler;
 * once either is set to null, later steps stop reporting to it.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torrofen.UEH;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.billing.Billing;
import com.torrofen.printhand.services.ImageService;
import com.torrofen.printhand.services.PreviewService;
import com.torrofen.printhand.util.Company;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Kernel {

	/**
	 * Stores the default display's density in the static field and replaces both services with
	 * fresh instances, so a service obtained earlier through the getters is no longer the shared
	 * one.
	 */
	public Kernel(Context applicationContext) {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();		
		display.getMetrics(metrics);
		density = metrics.density;	

		previewService = new PreviewService();
		imageService = new ImageService();
	}

		

	
	/**
	 * Set only by the constructor, so it stays 0 until a Kernel has been created.
	 */
	public static float density;

	final static boolean IS_SOUTHERNCAREINC = false;
	
	public static Billing billing;

	
	public static PreviewService previewService = null;
	
	/**
	 * Creates the shared service when it is null, so callers get a service even before any Kernel
	 * is constructed.
	 */
	public static PreviewService getPreviewService() {
		if (previewService == null) {
			previewService = new PreviewService();
		}
		return previewService;
	}
		
	public static ImageService imageService = null;
	
	public static ImageService getImageService() {
		if (imageService == null) {
			imageService = new ImageService();
		}
		return imageService;
	}
	
	public static void freeMem() {

		// VMRuntime is looked up reflectively; when the class is missing, the lookup leaves it
		// null without error and only the standard collector calls below run.
		Class<?> VMRuntime = null;
		Object vmRuntime = null;
		try {
			VMRuntime = Class.forName("dalvik.system.VMRuntime"); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
		}
		if (VMRuntime != null) {
			try {
				Method getRuntime = VMRuntime.getMethod("getRuntime"); //$NON-NLS-1$
				vmRuntime = getRuntime.invoke(null);

				// Soft references are cleared and finalizers run synchronously before the generic
				// gc; a reflective failure is printed and reported but does not skip the later
				// steps.
				Method gcSoftReferences = VMRuntime.getMethod("gcSoftReferences"); //$NON-NLS-1$
				gcSoftReferences.invoke(vmRuntime);

				Method runFinalizationSync = VMRuntime.getMethod("runFinalizationSync"); //$NON-NLS-1$
				runFinalizationSync.invoke(vmRuntime);
			} catch (Exception e) {
				e.printStackTrace();
				PrintHand.reports.reportThrowable(e);
			}
		}
		
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
		
		// The two 100 ms pauses give finalizers and the collector time between gc requests, so the
		// call blocks its caller for at least about 200 ms.
		try {
			Thread.sleep(100);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		System.gc();
		
		try {
			Thread.sleep(100);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		System.gc();
	}

	public static void clearExternalBytesAllocated() {
		Class<?> VMRuntime = null;
		Object vmRuntime = null;
		try {
			VMRuntime = Class.forName("dalvik.system.VMRuntime"); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
		}

		if (VMRuntime != null) {
			try {
				Method getRuntime = VMRuntime.getMethod("getRuntime"); //$NON-NLS-1$
				vmRuntime = getRuntime.invoke(null);

				// Reads the runtime's tracked external byte count and reports that same amount as
				// freed, bringing the tracked total back toward zero; for example, 4 MB tracked is
				// passed on as a 4 MB free.
				Method getExternalBytesAllocated = VMRuntime.getMethod("getExternalBytesAllocated"); //$NON-NLS-1$
				Object bytes = getExternalBytesAllocated.invoke(vmRuntime);

				Method trackExternalFree = VMRuntime.getMethod("trackExternalFree", long.class); //$NON-NLS-1$
				trackExternalFree.invoke(vmRuntime, bytes);
			} catch (Exception e) {
				e.printStackTrace();
				PrintHand.reports.reportThrowable(e);
			}
		}
	}
	
	/**
	 * Runs one license check per instance; run may empty id and null the callback and handler,
	 * which changes what the later server step sends and whom it reports to.
	 */
	public static class TransactionDetailsThread extends Thread {
		public static final int MESSAGE_PREMIUM_CONFIRMED = 20;
		public static final int MESSAGE_PREMIUM_FAILED = 21;
		public static final int MESSAGE_REVOKE_PREMIUM = 30;
		private String id;
		private ISetLicenseCallback licenseCallback;
		private Handler handler;
		/**
		 * Codes sent to the handler: 0 when the restore succeeds and 1 when it fails, with the
		 * server code in arg1 when the server step fails.
		 */
		private static final int MESSAGE_RESTORE_OK = 0;
		private static final int MESSAGE_RESTORE_FAIL = 1;
		
		public TransactionDetailsThread(String id, ISetLicenseCallback licenseCallback, Handler handler) {
			this.id = id;
			this.licenseCallback = licenseCallback;
			this.handler = handler;
		}
		
		/**
		 * Tests whether the licensing host answers: true when a response arrives and also true for
		 * a malformed URL, false on any other I/O error such as a timeout; the transport is
		 * disconnected on every path.
		 */
		private boolean ping(int timeout) {
			String url = app.common.net.ServiceHost.resolve("http://licensing.example");
			HttpTransportBase transport = null;
			try {
				transport = HttpTransportBase.getTransport(PrintHand.getContext());
				transport.setTimeout(timeout);
				transport.setUserAgent("Test");
				transport.addRequestProperty("Connection", "close");
				transport.get(url);
				transport.getResponse();
				return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (transport != null) {
					transport.disconnect();
				}
			}
			return false;
		}
		/**
		 * When the saved offline transaction ID matches id (ignoring case) and the host is
		 * unreachable, sets premium, finishes the callback with OK and stores "offline" under the
		 * given key. When the host answers, it stores "online", clears premium and empties id, so
		 * the server step then sends an empty ID. A non-matching ID clears premium and removes the
		 * key.
		 */
		private void sintelOffline(String campaign){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
    		Editor editor = settings.edit();
    		boolean onlineStatus = ping(3000);
			if (PrintHand.getOfflineTransactionID().equalsIgnoreCase(id)) {
				if (onlineStatus) {
					editor.putString(campaign, "online");
					clearPremium();
					id = "";
				} else {
					editor.putString(campaign, "offline");
					PrintHand.setPremium(true);
					Result resSDK = Result.OK;
					resSDK.setType(ResultType.OK);
					if (licenseCallback != null) {
						try {
							licenseCallback.finish(resSDK);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// Nulling the callback and handler after reporting stops the server step in
					// run from sending them a second result.
					licenseCallback = null;
					if (handler != null) {
						if (onlineStatus) {
							handler.sendEmptyMessage(MESSAGE_RESTORE_FAIL);
						} else {
							handler.sendEmptyMessage(MESSAGE_RESTORE_OK);
						}
					}
					handler = null;
				}
			} else {
				clearPremium();
				editor.remove(campaign);
			}
			editor.commit();
		}
		@Override
		public void run() {
			
			
			// start is sent before any check so the remote caller sees the check begin; if start
			// fails, the error is reported and the check still runs.
			if (licenseCallback != null) {
				try {
					licenseCallback.start();
				} catch (RemoteException e) {
					UEH.reportThrowable(e);
					e.printStackTrace();
				}
			}
			
			// The company checks are not exclusive and run before the server request; each may
			// change id, licenseCallback and handler for the steps after it.
			if(Company.isSintel()) {	
				sintelOffline(Company.SINTEL);
			} 
			// Repeats the sintelOffline steps inline for the second company key.
			if(Company.isDenovix()) {
				//copy-paste
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
	    		Editor editor = settings.edit();
	    		boolean onlineStatus = ping(3000);
				if (PrintHand.getOfflineTransactionID().equalsIgnoreCase(id)) {
					if (onlineStatus) {
						editor.putString(Company.DENOVIX, "online");
						clearPremium();
						id = "";
					} else {
						editor.putString(Company.DENOVIX, "offline");
						PrintHand.setPremium(true);
						Result resSDK = Result.OK;
						resSDK.setType(ResultType.OK);
						if (licenseCallback != null) {
							try {
								licenseCallback.finish(resSDK);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						licenseCallback = null;
						if (handler != null) {
							if (onlineStatus) {
								handler.sendEmptyMessage(MESSAGE_RESTORE_FAIL);
							} else {
								handler.sendEmptyMessage(MESSAGE_RESTORE_OK);
							}
						}
						handler = null;
					}
				} else {
					clearPremium();
					editor.remove(Company.DENOVIX);
				}
				editor.commit();
			}
			if(Company.isAselsan()) {				
				boolean onlineStatus = ping(3000);
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
	    		Editor editor = settings.edit();
	    		
				// Unlike the two checks above, this one compares IDs case-sensitively, and even
				// when offline it grants premium only for accepted device numbers.
				if (PrintHand.getOfflineTransactionID().equals(id)) {
					if (!onlineStatus) {						
						// Takes the device ID up to the first '*', strips the non-digits and
						// parses the rest. The ID must contain '*' or substring throws. A prefix
						// with no digits, or one too long to parse, leaves id2 at 0, which matches
						// none of the accepted values.
						String deviceId = PrintHand.getDeviceID().substring(0, PrintHand.getDeviceID().indexOf("*"));
						int id2 = 0;
						try {
							id2 = Integer.parseInt(deviceId.replaceAll("[\\D]", ""));							
						} catch (NumberFormatException e) { }
						
						boolean correctDevice = false;
						for(int i = 2337; i <= 2586; i++) {
							if(id2 == i) {
								correctDevice = true;
								break;
							}
						}
						for (int i = 2607; i <= 3056; i++) {
							if(id2 == i) {
								correctDevice = true;
								break;
							}
						}
						if(id2 == 208 || id2 == 4521) {
							correctDevice = true;
						}
						
						
						if(correctDevice) {
							PrintHand.setPremium(true);
							editor.putString(Company.ASELSAN, "offline");
						}
						
						// The callback is finished with OK whether or not the device matched; only
						// the handler message tells the two cases apart.
						Result resSDK = Result.OK;
						resSDK.setType(ResultType.OK);
						if (licenseCallback != null) {
							try {
								licenseCallback.finish(resSDK);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						licenseCallback = null;
						if (handler != null) {
							if (!onlineStatus && correctDevice) {
								handler.sendEmptyMessage(MESSAGE_RESTORE_OK);
							} else {
								handler.sendEmptyMessage(MESSAGE_RESTORE_FAIL);
							}
						}
						
						handler = null;
					} else {
						editor.putString(Company.ASELSAN, "online");
						clearPremium();
						id = "";
					}
					
				} else {
					clearPremium();
					editor.remove(Company.ASELSAN);
				}
				editor.commit();				
			}
			
			
			// The server step always runs, even after an offline grant, using a fresh transport
			// with a 15 s timeout.
			String url = app.common.net.ServiceHost.resolve("https://licensing.example/php/GetLicense.php"); //$NON-NLS-1$
			HttpTransportBase transport = HttpTransportBase.getTransport(PrintHand.getContext());
	    	transport.setTimeout(15000);
	    	try {
	    		transport.addParam("id", id); //$NON-NLS-1$
	    		transport.addParam("devId", PrintHand.getDeviceID()); //$NON-NLS-1$
	    		transport.addParam("company", PrintHand.getCampaignID()); //$NON-NLS-1$
	    		
	    		if (licenseCallback != null) {
					try {
						// serverCheck tells the remote caller that the network request is about to
						// start.
						licenseCallback.serverCheck();
					} catch (RemoteException e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
	    		
	    		transport.post(url);
	    		transport.getResponse();
    			// A non-OK HTTP status leaves the response empty, so code stays -1 and the check
    			// fails.
    			String response = ""; //$NON-NLS-1$
	    		if (transport.isHttpOk()) {
	    			response = transport.getResponseData();
	    		}
	    		int code = -1;
	    		// Only the first integer in the body counts, with an optional minus sign: "0 ok"
	    		// gives 0 and "err -2" gives -2. A number too large for int throws
	    		// NumberFormatException, which the outer catch turns into a failure.
	    		Matcher m = Pattern.compile("-?\\d+").matcher(response); //$NON-NLS-1$
				if (m.find()) { 
					code = Integer.parseInt(m.group());
				} 
				
				if (licenseCallback != null) {
		    		try {
		    			Result resSDK;
		    			if (code == 0) {
		    				resSDK = Result.OK;
		    				resSDK.setType(ResultType.OK);
		    			} else {
		    				resSDK = Result.LICENSE_ERROR;
		    				ResultType resSDKType = ResultType.ERROR_LICENSE_CHECK;
		    				resSDKType.setMessage(response);
		    				resSDK.setType(resSDKType);
		    			}
		    			licenseCallback.finish(resSDK);					
					} catch (RemoteException e) {
						// If finish throws, a second finish carrying the HTTP status code is
						// attempted; if that also throws, the outer catch handles it.
						Result resSDK = Result.LICENSE_ERROR;
		    			ResultType resSDKType = ResultType.ERROR_LICENSE_CHECK;
		    			resSDKType.setMessage(String.valueOf(transport.getResponseCode()));
		    			resSDK.setType(ResultType.ERROR_LICENSE_CHECK);
						licenseCallback.finish(resSDK);
						
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
		    	}
	    		
				if (code == 0) {					
					if (handler != null) {
						handler.sendEmptyMessage(MESSAGE_RESTORE_OK);
					}
				} else {
					// The parsed code goes in arg1, so -1 means the body had no number or the
					// reply was not OK.
					Message msg = new Message();
					msg.what = MESSAGE_RESTORE_FAIL;
					msg.arg1 = code;
					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
	    	} catch (Exception e) {
	    		// Any exception, including transport errors, reports failure to both receivers;
	    		// here arg1 stays 0 and the callback message is empty.
	    		e.printStackTrace();
	    		UEH.reportThrowable(e);
	    		Message msg = new Message();
				msg.what = MESSAGE_RESTORE_FAIL;
				if (handler != null) {
					handler.sendMessage(msg);
				}
				if (licenseCallback != null) {
					Result resSDK = Result.LICENSE_ERROR;
	    			ResultType resSDKType = ResultType.ERROR_LICENSE_CHECK;
	    			resSDKType.setMessage(""); //$NON-NLS-1$
	    			resSDK.setType(resSDKType);
	    			try {
	    				licenseCallback.finish(resSDK);
	    			} catch (RemoteException e1) {
	    				e1.printStackTrace();
	    			}	
	    		}
	    	} finally {
	    		if (transport != null) {
		    		transport.disconnect();
		    	}
	    	}
		}
		
		/**
		 * Clears premium in memory and removes the stored flag keyed by "premium" plus the package
		 * name, committing through its own editor, separate from the caller's.
		 */
		private void clearPremium() {
			PrintHand.setPremium(false);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			Editor editor = settings.edit();
			editor.remove("premium"+PrintHand.getContext().getPackageName());//$NON-NLS-1$
			editor.commit();
		}
		
	}
	
	static final String FREE_PAGES = "free_pages";
}
