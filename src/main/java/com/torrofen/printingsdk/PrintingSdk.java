/*
 * Client wrapper that binds to a remote printing service over Android IPC and forwards discovery,
 * driver, setup, printing and license calls to it. startService must be called first: the service
 * connection stores the proxy in mService when the system reports the binding, notifies the
 * optional callback, and clears the proxy again on disconnect. The first three forwarding methods
 * check mService and throw NullPointerException when it is unset, while the rest dereference it
 * directly. Printing hands the service an IPrintPage binder that renders page bitmaps on request
 * from the caller's list.
 */
package com.torrofen.printingsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public class PrintingSdk {

    /**
     * Used both as the intent action and as the service class name inside each candidate package;
     * isServiceRunning matches running services by this class name alone.
     */
    private static final String ACTION_PRINTER_LAUCNH_SERVICE = "com.torrofen.printservice.PrintingService";

    protected Context context;
    /**
     * Proxy to the bound service; null until onServiceConnected runs and null again after a
     * disconnect.
     */
    private IPrintingSdk mService = null;
    private IServiceCallback serviceCallback;

    public PrintingSdk(Context context) {
        this.context = context;
    }

    @Deprecated
    public boolean isServiceRunning() {
        // Scans every running service the system reports (the limit is Integer.MAX_VALUE) for the
        // class name, whatever package it belongs to.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ACTION_PRINTER_LAUCNH_SERVICE.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void startService(IServiceCallback serviceCallback) {
        // Stored before binding so the connection can report to it once the system connects.
        this.serviceCallback = serviceCallback;
        Intent intentService = new Intent(ACTION_PRINTER_LAUCNH_SERVICE);

        /**
         * Try to bind to the service of each PrintHand package in turn.
         * */
        intentService.setClassName("com.torrofen.printhand", ACTION_PRINTER_LAUCNH_SERVICE);
        intentService.setPackage("com.torrofen.printhand");
        // bindService returns false when the binding cannot be made, and only then is the intent
        // moved to the premium package.
        if (!context.bindService(intentService, mConnection, Context.BIND_AUTO_CREATE)) {
            intentService.setClassName("com.torrofen.printhand.premium", ACTION_PRINTER_LAUCNH_SERVICE);
            intentService.setPackage("com.torrofen.printhand.premium");
            context.bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
        }
        // This check binds the intent as it stands after the previous step; if that binding fails,
        // the intent is retargeted to the service package and bound once more.
        if (!context.bindService(intentService, mConnection, Context.BIND_AUTO_CREATE)) {
            intentService.setClassName("com.torrofen.printhand.service", ACTION_PRINTER_LAUCNH_SERVICE);
            intentService.setPackage("com.torrofen.printhand.service");
            context.bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopService() {
        context.unbindService(mConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface wraps the binder in the generated proxy that all the forwarding methods
            // below call through.
            mService = IPrintingSdk.Stub.asInterface(service);
            if (serviceCallback != null) {
                serviceCallback.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so the checked methods throw their own NullPointerException; the unchecked
            // forwarders then fail with a NullPointerException from the dereference.
            mService = null;
            if (serviceCallback != null) {
                serviceCallback.onServiceDisconnected();
            }
        }
    };

    /**
     * @param listener callback passed to the service.
     * @throws NullPointerException if the service is not bound
     * @throws RemoteException
     */
    public void initRecentPrinters(ISetupPrinterListener listener) throws RemoteException, NullPointerException {
        if (mService != null) {
            mService.initRecentPrinters(listener);
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * @return the current printer of the service
     */
    public Printer getCurrentPrinter() throws RemoteException {
        if (mService != null) {
            return mService.getCurrentPrinter();
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * @return List<Printer> - return recent printer list
     */
    public List<Printer> getRecentPrintersList() throws RemoteException {
        if (mService != null) {
            return mService.getRecentPrintersList();
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Discover printers connected to the same WiFi.
     */
    public boolean startDiscoverWiFi(IDiscoverListener listener) throws RemoteException {
        // Unlike the three methods above, this and the following forwarders have no null check, so
        // calling them before the service connects throws NullPointerException.
        return mService.startDiscoverWiFi(listener);
    }

    /**
     * QuickDiscover peers connected to the same WIFI
     */
    public boolean startQuickDiscoverWiFi(IDiscoverListener listener) throws RemoteException {
        return mService.startQuickDiscoverWiFi(listener);
    }

    /**
     * Stop discover peers.
     */
    public void stopDiscoverWiFi() throws RemoteException {
        mService.stopDiscoverWiFi();
    }

    /**
     * Discover printers of the named cloud service.
     */
    public void startDiscoverCloud(String cloudServiceName, IDiscoverCloudListener listener) throws RemoteException {
        mService.startDiscoverCloud(cloudServiceName, listener);
    }

    /**
     * Discover printing Bluetooth printers.
     */
    public boolean startDiscoverBluetooth(IDiscoverListener listener) throws RemoteException {
        return mService.startDiscoverBluetooth(listener);
    }

    /**
     * Stop discover Bluetooth printers.
     */
    public void stopDiscoverBluetooth() throws RemoteException {
        mService.stopDiscoverBluetooth();
    }

    /**
     * Use {@link #startDiscoverSmbV2(IDiscoverSmbV2Listener)} instead
     * <p>
     * Discover shared network printers.
     */
    @Deprecated
    public IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener listener) throws RemoteException {
        return mService.startDiscoverSmb(listener);
    }

    /**
     * Discover shared network printers.
     */
    public IDiscoverSmbV2 startDiscoverSmbV2(IDiscoverSmbV2Listener listener) throws RemoteException {
        return mService.startDiscoverSmbV2(listener);
    }

    public void startDiscoverUSB(IDiscoverListener listener) throws RemoteException {
        mService.startDiscoverUSB(listener);
    }

    public void findDrivers(Printer printer, IFindDriversListener listener) throws RemoteException {
        mService.findDrivers(printer, listener);
    }

    public void getDriversList(Printer p, TransportType type, IGetDriversListener listener) throws RemoteException {
        mService.getDriversList(p, type, listener);
    }

    public void setup(Printer p, boolean catchError, ISetupPrinterListener listener) throws RemoteException {
        // Without a driver handle the service's recent-printer setup is used; the overload below
        // passes an explicit driver handle and transport instead.
        mService.setupRecent(p, catchError, listener);
    }

    public void setup(Printer p, DriverHandle driverHandle, TransportType type, boolean saveAsRecent, ISetupPrinterListener listener) throws RemoteException {
        mService.setup(p, driverHandle, type, saveAsRecent, listener);
    }


    public void print(final List<IPage> pages, int jobName, IPrintListener listener) throws RemoteException {

        // The service pulls each page on demand through this binder stub, so the pages list must
        // stay valid and unchanged until the print job ends.
        IPrintPage iPrintPage = new IPrintPage.Stub() {
            @Override
            public Bitmap getPage(int pageNumber, Rect renderingBox) throws RemoteException {
                // pageNumber indexes the list from zero and only the area inside renderingBox is
                // rendered; for a three-page list, 3 is passed as the count and valid numbers are
                // 0 to 2.
                return pages.get(pageNumber).getBitmapFragment(renderingBox);
            }
        };

        mService.print(pages.size(), jobName, iPrintPage, listener);
    }

    public boolean setCurrentPrinterOptionValue(PrinterOption option, PrinterOptionValue value) throws RemoteException {
        return mService.setCurrentPrinterOption(option, value);
    }

    public void setLicense(final String json, final ISetLicenseCallback licenseCallback) {
        try {
            // Any exception, including RemoteException or NullPointerException when unbound, is
            // only printed, so the license callback may never be called in that case.
            mService.setLicense(json, licenseCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
