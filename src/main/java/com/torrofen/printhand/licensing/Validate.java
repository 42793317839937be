package com.torrofen.printhand.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.torrofen.printhand.PrintHand;

import java.security.SecureRandom;
import java.util.List;

/**
 * Checks the license for the premium build and reports the outcome to the handler as message codes
 * 12, 20 or 21.
 */
public class Validate implements ServiceConnection{

	private Context context;
	private Handler handler;
	private String[] premium = {"amazon","snappcloud","cloudlink","partnerpedia","barnesnoble","blackberry","knox","samsungapps","hammermill","happy2print","gd","yandex"};

	/**
	 * Creates an explicit intent from an implicit intent.
	 * Returns null unless exactly one service matches the implicit intent.
	 */
	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
		// Retrieve all services that can match the given intent
		PackageManager pm = context.getPackageManager();
		// Returns the service only when exactly one installed service answers the licensing
		// action, since an implicit intent cannot be bound to a service directly.
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

		// Make sure only one match was found
		Intent explicitIntent=null;
		if(resolveInfo!=null) {
			// Zero matches or several both give null, so the caller never has to choose between
			// providers.
			if (resolveInfo.size() != 1) {
				return null;
			}else{
					// Get component info and create ComponentName
					ResolveInfo serviceInfo = resolveInfo.get(0);
					String packageName = serviceInfo.serviceInfo.packageName;
					String className = serviceInfo.serviceInfo.name;
					ComponentName component = new ComponentName(packageName, className);

					// Create a new intent. Use the old one for extras and such reuse
					explicitIntent = new Intent(implicitIntent);

					// Set the component to be explicit
					explicitIntent.setComponent(component);


			}
		}
		return explicitIntent;
	}

	public Validate(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}

	/**
	 * A single Thread object, so start() may reach mct.start() only once per instance; a second
	 * start throws IllegalThreadStateException.
	 */
	private Thread mct = new Thread(){
		public void run(){
			try{
				// A false result and a thrown exception both send 21, so the handler sees a bind
				// failure the same way in either case.
				boolean result = context.bindService(createExplicitFromImplicitIntent(context, new Intent("com.android.vending.licensing.ILicensingService")), Validate.this, Context.BIND_AUTO_CREATE);
				if(!result)
					handler.sendEmptyMessage(21);
			}catch(Exception e){
				handler.sendEmptyMessage(21);
			}
		}
	};

	public void start(){
		// A campaign on the premium list skips the license service entirely and is marked premium
		// straight away.
		if(!checkPremium()){
			mct.start();
		} else {
			SharedPreferences prefermamba = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor editor = prefermamba.edit();
			editor.putString("dynamixsofware", "dynamixsofware");
		    // commit() writes synchronously, so the preference is stored before message 12 reaches
		    // the handler.
		    editor.commit();
			PrintHand.setPremium(true);
			handler.sendEmptyMessage(12);
		}
	}
	
    /*
     * Returns true, if campaign has been found in the list
     * Returns false, if campaign is not found
     */
    private boolean checkPremium(){
    	// Exact, case-sensitive match of the campaign ID against each entry.
    	for(int i=0; i<premium.length; i++){
    		if(PrintHand.getCampaignID().equals(premium[i])) return true;
    	}
    	return false;
    }
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		ILicensingService mService = ILicensingService.Stub.asInterface(service);
		try {
			// A fresh random nonce for each license request.
			mService.checkLicense(new SecureRandom().nextInt(), context.getPackageName(), new ResultListener());
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(21);
		}
	}


	public void onServiceDisconnected(ComponentName arg0) {
		
	}

	private class ResultListener extends ILicenseResultListener.Stub{

		public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
			// Any response code other than 0 to 3 sends no message at all.
			if(responseCode == 0 || responseCode == 2){
				handler.sendEmptyMessage(20);	
			} else if(responseCode == 1 || responseCode == 3){
				handler.sendEmptyMessage(21);
			}
			// Unbinds whatever the response code was; a failure here is only printed.
			try{
			    context.unbindService(Validate.this);
			}catch(Exception e) {
			    e.printStackTrace();
			}
		}
		
	}

}
