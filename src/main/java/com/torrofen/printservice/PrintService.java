/*
 * Android bound service that hands clients its own instance and forwards printer discovery, driver
 * lookup and setup requests to a PrintersManager. onBind creates the manager and returns the inner
 * Binder. A client casts that binder, calls getService(), then calls the forwarding methods, which
 * reach the manager created by the latest onBind. Inside this class the name IPrintService means
 * the inner Binder subclass, so the implemented interface has to be written fully qualified.
 */
package com.torrofen.printservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

public class PrintService extends Service implements com.torrofen.printservice.IPrintService {
	
	private PrintersManager printersManager;
	
	// Binder given to clients
	private final IBinder printService = new IPrintService();
       
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	System.out.println("!!! onStartCommand");
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {	
		System.out.println("!!! onBind");
		// Each bind replaces the manager. Every forwarding method below needs onBind to have run
		// first, because the field starts null.
		printersManager = new PrintersManager(this, null);
		return printService;
	}
	
	public void initRecentPrinters(ISetupPrinterCallback callback) {
		printersManager.initRecentPrinters(callback);
	}
	
	public IPrinter getCurrentPrinter() {
		return printersManager.getCurrentPrinter();
	}
	
	public List<IPrinter> getRecentPrintersList() {
		return printersManager.getRecentPrintersList();
	}
	
	public boolean startDiscoverWiFi(IDiscoverCallback callback) {
		return printersManager.startDiscoverWiFi(callback);
	}
	
	public boolean startQuickDiscoverWiFi(IDiscoverCallback callback) {
		return printersManager.startQuickDiscoverWiFi(callback);
	}
	
	public void stopDiscoverWiFi() {
		printersManager.stopDiscoverWiFi();
	}
	
	public void startDiscoverCloud(String server, IDiscoverCloudCallback callback) {
		printersManager.startDiscoverCloud(server, callback);
	}
	
	public boolean startDiscoverBluetooth(IDiscoverCallback callback) {
		return printersManager.startDiscoverBluetooth(callback);
	}
	
	public void stopDiscoverBluetooth() {
		printersManager.stopDiscoverBluetooth();
	}
	
	public IDiscoverSmb startDiscoverSmb(IDiscoverSmbCallback callback) {
		return printersManager.startDiscoverSmb(callback);
	}
	
	public void startDiscoverUSB(IDiscoverCallback callback) {
		printersManager.startDiscoverUSB(callback);
	}
	
	public void findDrivers(IPrinter printer, IFindDriversCallback callback) {
		printersManager.findDrivers(printer, callback);
	}
	
	public void getDriversList(ITransportType transportType, IGetDriversCallback callback) {
		printersManager.getDriversList(transportType, callback);
	}
	
	public void setup(IPrinter printer, boolean enforceDownload, ISetupPrinterCallback callback) {
		printersManager.setup(printer, enforceDownload, callback);
	}
		
	public void setup(IPrinter printer, IDriverHandle driverHandle, ITransportType transportType, boolean enforceDownload, ISetupPrinterCallback callback) {
		printersManager.setup(printer, driverHandle, transportType, enforceDownload, callback);
	}
	
	/**
	 * Static, so it calls PrintersManager directly and works without a bound instance.
	 */
	public static boolean checkEthernetInterfaces() {
		return PrintersManager.checkEthernetInterfaces();
	}

	public class IPrintService extends Binder {
		/**
		 * Method for the clients
		 * 
		 * @return the PrintService instance
		 */
		public PrintService getService() {
			System.out.println("!!! getService()");
			return PrintService.this;
		}
	}
	
	@Override
	public IBinder asBinder() {
		System.out.println("!!! asBinder()");
		return printService;
	}

}
