package com.torrofen.printservice.discover;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.core.transport.TransportN5;
import com.torrofen.printservice.devices.N5Address;
import com.torrofen.printservice.devices.UsbAddress;
import com.torrofen.printservice.util.UserInfo;
import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.N5Library;
import com.rensalix.n5library.N5Manager;
import com.rensalix.n5library.N5ReadyListener;
import com.rensalix.n5library.client.ServiceProxy;
import com.rensalix.n5library.printer.PrtIdentity;
import com.rensalix.n5library.printer.PrtStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lists attached USB printers, at most one per device, plus the N5 terminal printer when its
 * service is ready. Results go to callback between onDiscoverStarted and onDiscoverFinished.
 */
public class UsbDiscover extends Discoverer {
	
	private static final String DISCOVER_USB = "discoverusb";
	public static final String ACTION_USB_PERMISSION = "PRINTSERVICE_USB_PERMISSION";
	
	/**
	 * The same array object as the inherited stopped, so a flag set through either name is seen
	 * through the other.
	 */
	private boolean[] destroyed = stopped;
	
	public UsbDiscover(Context context, int timeout, DiscoveryCallback discoverCallback, Set<String> rq_pid) {
		super(context, timeout, discoverCallback, DISCOVER_USB, rq_pid);
	}

	/**
	 * Marks the scan as stopped and interrupts the thread, which also ends a wait for the
	 * permission dialog by raising an InterruptedException.
	 */
	public void destroy() {
		synchronized (destroyed) {
			destroyed[0] = true;
			interrupt();
		}
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void run() {
		super.run();
		
		String last_error = null;
		// Only printers found in this run are kept.
		printers.clear();
		callback.onDiscoverStarted(getName());
		// Runs before the USB scan. The N5 printer may be reported now or later from the ready
		// broadcast.
		startN5();
		
		try {
	    	UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	    	HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
	    	Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
	    	while(deviceIterator.hasNext()){
	    	
		    	// Errors are caught per device, so one failing device does not stop the scan. Only
		    	// errors outside this loop set last_error.
		    	try {
		    		
		    	// destroy() sets this flag under the same lock; it is checked before each device
		    	// so the scan stops between devices.
		    	synchronized (destroyed) {
		    		if (destroyed[0])
		    			break;
		    	}
		    	
		    	UsbDevice device = deviceIterator.next();
		    	
		    	// i is the interface index that goes into the transport address.
		    	for (int i=0; i<device.getInterfaceCount(); i++) {
		    		UsbInterface intf = device.getInterface(i);
		    		
		    		int en_i = -1;
		    		int en_o = -1;
		    		// Keeps only the first bulk IN and the first bulk OUT endpoint of this
		    		// interface, stored as indexes within the interface.
		    		for (int j=0; j<intf.getEndpointCount(); j++) {
		    			UsbEndpoint ep = intf.getEndpoint(j);
		    			if ((en_i==-1) && (ep.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK) && (ep.getDirection()==UsbConstants.USB_DIR_IN))
		    				en_i = j;
		    			if ((en_o==-1) && (ep.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK) && (ep.getDirection()==UsbConstants.USB_DIR_OUT))
		    				en_o = j;
		    		}
		    		
		    		// Class 7 is the USB printer class and class 10 is CDC data; CDC data
		    		// interfaces qualify only when the vendor ID is neither 5401 nor 1228.
		    		if ((intf.getInterfaceClass()==UsbConstants.USB_CLASS_PRINTER) || ((intf.getInterfaceClass()==UsbConstants.USB_CLASS_CDC_DATA) && (device.getVendorId()!=5401) && (device.getVendorId()!=1228))) {
		    			// A bulk OUT endpoint is needed to send print data. A missing bulk IN
		    			// endpoint is allowed and is passed on as -1.
		    			if (en_o == -1)
		    				continue;
		    			
		    			// The printer id is vendorId_productId, so two identical devices map to
		    			// the same id.
		    			String sid = ""+device.getVendorId()+"_"+device.getProductId();
		    			String pid = sid+"._pdl-datastream._usb.local.";
		    			
		    			// When a set of requested ids is given, only those printers are reported.
		    			if (printerUids!=null && !printerUids.contains(pid))
		    				continue;
		    				
		    			if (manager.hasPermission(device)==false) {
		    				
		    				// The receiver only wakes the thread waiting on it. Permission is read
		    				// again from UsbManager after the wait, whether the user granted it or
		    				// not.
		    				BroadcastReceiver br = new BroadcastReceiver() {
		    				
		    					@Override
		    					public void onReceive(Context context, Intent intent) {
		    						if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
		    							synchronized (this) {
		    								notifyAll();
		    							}
		    						}
		    					}
		    					
		    				};
		    				
		    				context.registerReceiver(br, new IntentFilter(ACTION_USB_PERMISSION));
		    				
		    				// Requesting permission while holding the receiver's monitor means the
		    				// broadcast's notifyAll cannot run before wait() has started.
		    				synchronized (br) {
		    					manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
		    					// There is no timeout, so the thread waits until the permission
		    					// broadcast or an interrupt. An interrupt lands in the per-device
		    					// catch, and the next pass then sees destroyed and stops.
		    					br.wait();
		    				}

		    				context.unregisterReceiver(br);
		    			}
		    			
		    			// Without permission the whole device is skipped, not just this interface.
		    			if (manager.hasPermission(device)==false)
		    				break;
		    			
		    			UsbDeviceConnection udc = manager.openDevice(device);
		    			
		    			if (udc==null)
		    				break;
		    			
		    			// Claiming the interface is skipped for one company ID; the descriptor
		    			// reads below then run without a claim.
		    			if (!PrintersManager.getCompanyID().equals("aselsan") ) {
		    				// With force true, Android detaches a kernel driver that holds the
		    				// interface.
		    				udc.claimInterface(intf, true);
		    			}
		    			
		    				// string descriptors 1..3: manufacturer, product, serial number
		    				byte[] dat = new byte[1024];
		    				String[] dt = new String[3];
		    				for (int k=1; k<4; k++) {
		    					// Reads string descriptors 1 to 3 with the US English language ID
		    					// (1033) first; if that returns fewer than two bytes, the request
		    					// is retried with language ID 0.
		    					int res = udc.controlTransfer(0x80, 6, 0x300 | k, 1033, dat, 1024, 3000);
		    					// The first two bytes of a string descriptor are its length and
		    					// type, so the UTF-16LE text starts at offset 2 and is res-2 bytes
		    					// long. A slot stays null when both requests fail.
		    					if ((res>=2) || (res=udc.controlTransfer(0x80, 6, 0x300 | k, 0, dat, 1024, 3000))>=2)
		    						dt[k-1] = new String(dat, 2, res-2, "UTF-16LE");
		    				}
		    				
		    				// printer class GET_DEVICE_ID request
		    				String oid = null;
		    				// Printer-class GET_DEVICE_ID request with the interface number in the
		    				// high byte of wIndex. The reply starts with a two-byte length, so
		    				// text is taken from offset 2 and only when more than two bytes came
		    				// back.
		    				int res = udc.controlTransfer(0xA1, 0, 0, intf.getId()<<8, dat, 1024, 3000);
		    				if (res>2)
		    					oid = new String(dat, 2, res-2);
		    				String mfg = dt[0];
		    				String mdl = dt[1];
		    				String cmd = null;
		    				String urf = null;
		    				
		    				if (oid != null) {
		    					// The device ID is a list of KEY:value pairs separated by ';', for
		    					// example "MFG:Acme;MDL:X1;CMD:PCL;". Entries without a ':' are
		    					// skipped, and keys found here override the descriptor strings.
		    					String[] xdt = oid.split(";");
		    					for (int j=0; j<xdt.length; j++) {
		    						String[] xdat = xdt[j].split(":");
		    						
		    						if (xdat.length < 2)
		    							continue;
		    						
		    						if ("MFG".equals(xdat[0]) || "MFR".equals(xdat[0]) || "MANUFACTURER".equals(xdat[0]))
		    							mfg = xdat[1];
		    						else if ("MDL".equals(xdat[0]) || "MODEL".equals(xdat[0]))
		    							mdl = xdat[1];
		    						else if ("CMD".equals(xdat[0]) || "COMMAND SET".equals(xdat[0]))
		    							cmd = xdat[1];
		    						else if ("URF".equals(xdat[0]))
		    							urf = xdat[1];
		    					}
		    				}

		    				String model = makeModelName(mfg, mdl);
		    				// This match replaces the model name of one specific IEEE-1284 bridge.
		    				// indexOf(...)>0 requires the text to have at least one character in
		    				// front of it.
		    				if (model.indexOf("lific Technology Inc. IEEE-1284 Controller")>0)
		    					model = "GWP-80 Mini Printer";
		    				
		    				Printer prn = new Printer(4);
		    				prn.ids.add(pid);
		    				prn.online =  true;
		    				prn.owner = new UserInfo();
		    				// The serial number string, when it was read, is shown in brackets,
		    				// for example "USB [A1B2]".
		    				prn.owner.name = "USB"+(dt[2]!=null? " ["+dt[2]+"]" : "");
		    				
		    				prn.addTransport(new UsbAddress(context, pid, "usb://"+device.getDeviceName()+"|"+i+"|"+en_o+"|"+en_i));
		    				
		    				prn.title = model.length()>0? model : "USB Printer";
		    				prn.model = model;
		    				
		    				// A key is stored only for a value that was found.
		    				prn.capabilities = new Hashtable<String, String>();
		    				if (mfg != null)
		    					prn.capabilities.put("usb_MFG", mfg);
		    				if (mdl != null)
		    					prn.capabilities.put("usb_MDL", mdl);
		    				if (cmd != null)
		    					prn.capabilities.put("usb_CMD", cmd);
		    				if (urf != null)
		    					prn.capabilities.put("URF", urf);
		    				
		    				printers.add(prn);
		    				// Each printer is passed on as soon as it is built, and printers holds
		    				// the same objects.
		    				callback.onPrinterReceived(prn);
		    				
		    				udc.releaseInterface(intf);
		    				udc.close();
		    			// Only the first matching interface of each device is used.
		    			break;
		    		}
		    	}
		    	
		    } catch (Exception ex) {
		    	ex.printStackTrace();
		    	
		    	PrintersManager.reportThrowable(ex);
		    }
	    	}
		    	
	    } catch (Exception ex) {
	    		
	    	last_error = ex.getMessage();
	    		
	    	ex.printStackTrace();
	    	
	    	PrintersManager.reportThrowable(ex);
	    }
	    
	    // An exception that escaped the device loop has been reported; the search ends either way.
	    callback.onDiscoverFinished(getName());
					
	}

    /**
     * Static, so the ready state outlives any one scan and is shared by every UsbDiscover. It is
     * read and written only through checkN5.
     */
    private static boolean isN5set = false;

    /**
     * Single synchronized access point for the shared N5 readiness flag: it writes the flag when
     * set is true and always returns the current value.
     */
    private static synchronized boolean checkN5(boolean set, boolean v) {
        if (set) {
            isN5set = v;
        }
        return isN5set;
    }

    /**
     * Sets the N5 ready flag and logs the service status each time the ready broadcast arrives.
     */
    private N5ReadyListener srvReady = new N5ReadyListener(context, "com.rensalix.n5library.client.ACTION_N5_READY") {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkN5(true, true);
            TransportN5.n5DebugLog("TAG", "!!! N5 ACTION_N5_READY");
            printN5_Status("N5ReadyListener ");
            // Each ready broadcast reports the N5 printer again, so the callback can receive it
            // more than once.
            reportN5();
        }
    };

    /**
     * Clears the N5 ready flag when the service reports that the connection was lost.
     */
    private N5ReadyListener srvNotReady = new N5ReadyListener(context, "com.rensalix.n5library.client.ACTION_N5_NOT_READY") {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkN5(true, false);
            TransportN5.n5DebugLog("TAG", "!!! N5 Lost connection");
        }
    };

    /**
     * On a device with the N5 service the search starts the N5 library (once, on the main thread,
     * where the library makes its handlers; these listeners then follow the service's ready
     * state), and reports the N5 printer while the service is ready.
     */
    private void startN5() {
        final Intent service = new Intent(ServiceProxy.SERVICE_ACTION).setPackage(ServiceProxy.SERVICE_PACKAGE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The library is initialised only while N5Manager reports it uninitialised and the
                // N5 service resolves. Otherwise the listeners are never registered and the flag
                // stays false.
                if (!N5Manager.isInitialized() && context.getPackageManager().resolveService(service, 0) != null) {
                    srvReady.register();
                    srvNotReady.register();
                    N5Library.initialize(context);
                }
            }
        });
        // The posted task has not necessarily run yet, so this check sees only a ready state set
        // earlier. Otherwise the ready broadcast reports the printer.
        if (checkN5(false, false)) {
            reportN5();
        }
    }

    /**
     * The N5 terminal's receipt printer, with the id the N5 driver is chosen by.
     */
    private void reportN5() {
        // With a filter, the N5 printer is reported only when N5USB is requested.
        if (printerUids != null && !printerUids.contains("N5USB"))
            return;
        Printer prn = new Printer(4);
        prn.ids.add("N5USB");
        prn.online = true;
        prn.owner = new UserInfo();
        prn.owner.name = "USB";
        prn.addTransport(new N5Address(context, "N5USB", "n5://"));
        prn.title = "N5 Printer";
        prn.model = prn.title;
        printers.add(prn);
        callback.onPrinterReceived(prn);
    }

    /**
     * Logs only: each deeper query runs only if the previous availability check returned true.
     */
    private void printN5_Status(String header) {
        header = "!!! "+header;
        TransportN5.n5DebugLog("TAG", header+", printing status");
        boolean available = N5Information.isServiceAvailable();
        TransportN5.n5DebugLog("TAG", header+", isServiceAvailable() = " + available);
        if( available ) {
            TransportN5.n5DebugLog("TAG", header+", getServiceIdentity() = " + N5Information.getServiceIdentity());

            //check to see if the current platform for the service matches the application platform
            available = N5Information.isPlatformAvailable();
            TransportN5.n5DebugLog("TAG", header+", isPlatformAvailable() = " + available);
            if( available ) {
                // platform the service was expecting
                TransportN5.n5DebugLog("TAG", header+", getExpectedPlatform() = " + N5Information.getExpectedPlatform());

                // Is printer docked  ?
                TransportN5.n5DebugLog("TAG", header+", isDocked() = " + N5Information.isDocked());

                // get printer identificator
                String prnType = PrtIdentity.getIdentity();
                TransportN5.n5DebugLog("TAG", header+", Printer = " + prnType);

                // check temperature of printer
                int tempValue = (int) PrtStatus.getTemperature();
                TransportN5.n5DebugLog("TAG", header+", PrtStatus.getTemperature() = " + tempValue);
            }
        }
    }


}
