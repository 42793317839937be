/*
 * Finds SANE scanners and reports to the discovery handler each one whose scan options load. run
 * checks the native library, starts GetDevsThread, then polls every 200 ms until either the owner
 * marks the discovery destroyed or the worker raises stop_getdevs to say its list is ready. The
 * worker fills its printers list in one of two ways: by pinging the hosts named in the requested
 * pid strings, or by letting the native device search call back once per device. Only after the
 * worker finishes normally does run call updatePrinters, which reads options for one scanner at a
 * time. Pid strings written by printerFromDevice are parsed again by getParam in printerFromPID,
 * so the two must keep the same layout.
 */
package com.torrofen.printservice.scan;

import android.content.Context;
import android.os.Looper;

import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.core.DiscoverWiFi;
import com.torrofen.printservice.core.IDiscoverHandler;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.transports.TransportSANE;
import com.torrofen.printservice.transports.TransportTypeSANE;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class DiscoverSANE extends DiscoverWiFi {

	List< IPrinter > 			printersList = null;
	
	public DiscoverSANE(Context context, int timeout, 
			IDiscoverHandler status, String opts, Set<String> rq_pid) {
		super(context, timeout, status, opts, rq_pid);
	}
	
	public DiscoverSANE(Context context, int timeout, IDiscoverHandler status, Set<String> rq_pid) {
		super(context, timeout, status, "DiscoverSANE", rq_pid);
	}
	
	
	//sane://hp:libusb:001:004|TITLE:MSI:hp|VENDOR:MSI|MODEL:hp|.scanner
	private static String getParam(String source, String param, String delim) {		
		// Returns the text after the first occurrence of param, up to the next delim or to the end
		// of source, or null when param is absent; a null param matches at index 0 with length 0,
		// so the result is everything before the first delim.
		int param_index = 0;
		int param_length = 0;
		
		if (param != null) {
			param_index = source.indexOf(param);
			param_length = param.length();
		} 

		if (param_index >= 0) {
			int param_end = source.indexOf(delim, param_index);
			if (param_end < 0) {
				param_end = source.length();
			}
			return source.substring(param_index + param_length, param_end);
		} else {
			return null;
		}		
	}
	
	/**
	 * Rebuilds a scanner entry from a stored pid alone, without asking the native library, so
	 * title, vendor and model come back as printerFromDevice wrote them as long as none of them
	 * contains "|".
	 */
	private static Printer printerFromPID(String pid)
	{		
		Printer p = new Printer(9);
		p.title = getParam(pid, "TITLE:", "|");
		p.model =  getParam(pid, "MODEL:", "|");
		
		String transport = getParam(pid, null, "|");
		p.addScanTransportType(new TransportTypeSANE(pid, transport));
		p.id.add(pid);
		p.owner = new User();
		
		p.online = true;
		// setup driver
		ScanDriver drv = new ScanDriverSane(getParam(pid, "VENDOR:", "|"),
				getParam(pid, "MODEL:", "|") );
		drv.setTransport(new TransportSANE(getParam(transport, "sane://", "|" ), transport));
		p.setScanDriver(drv);
		
		p.capabilities = new Hashtable<>();		
		return p;
	}
	
	private static Printer printerFromDevice(SANEDevice device, Set<String> rq_pid)
	{			
		Printer p = new Printer(9);
		p.title = new String( device.vendor + ":" + device.name);
		p.model = device.model;

		Utils.scanDebugLog( "DiscoverSANE", "sss founded " + p.title );
		
		// create id from sane-string + title + vendor + model
		String pid = new String("sane://" + device.name + "|TITLE:" + p.title + "|VENDOR:" + device.vendor + "|MODEL:" + p.model + "|" + ".scanner");

		// With a requested set, a device whose pid is not in it yields null, which the caller
		// skips; a null set accepts every device.
		if( rq_pid != null && !rq_pid.contains( pid ) ) {
			p = null;			
		} else {
			p.addScanTransportType(new TransportTypeSANE(pid, "sane://" + device.name));
			
			p.id.add( pid );			
			p.owner = new User();
			
			p.online = true;
			// setup driver
			ScanDriver drv = new ScanDriverSane(device.vendor, device.model );
			drv.setTransport(new TransportSANE(device.name, "sane://" + device.name));
			p.setScanDriver(drv);
			
			p.capabilities = new Hashtable<>();
		}
					
		return p;
	}

	@Override
	public void run() {
		// start sane device find thread
		
		if (SaneNative.libStatus() == 0) {
			printersList = new ArrayList< IPrinter >();			
			GetDevsThread getDevs = new GetDevsThread();
			// Cleared before start because the same flag later means either a cancel request from
			// here or completion from the worker.
			getDevs.stop_getdevs[ 0 ] = false;
			getDevs.start();
			Utils.scanDebugLog( "DiscoverSANE", "sane discovery thread start" );
			
			boolean search_done = false;
			while( true ) {
				
				// destroyed is the owner's flag and also its own lock. When set, raising
				// stop_getdevs makes the native callback return 0, and the loop exits with
				// search_done still false, so no options are read.
				synchronized( destroyed ) {
					if  ( destroyed[ 0 ] ) {
						Utils.scanDebugLog( "DiscoverSANE", "need to destroy thread" );
						synchronized( getDevs.stop_getdevs ) {
							getDevs.stop_getdevs[ 0 ] = true;
						}
						break;
					}
				}
				
				try {
					// An interrupt also ends the wait without reading options, but it does not
					// raise stop_getdevs.
					Thread.sleep( 200 );
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}	
				
				synchronized( getDevs.stop_getdevs ) {
					// The worker raises this only after its list is built, so the printers list is
					// ready to read here.
					if ( getDevs.stop_getdevs[ 0 ] ) {
						search_done = true;
						break;
					}
				}			
			}
			
			Utils.scanDebugLog( "DiscoverSANE", "getDevs updateprinters");
			
			// updatePrinters runs on this discovery thread, so finish below comes only after every
			// option read has ended.
			if ( search_done )
				getDevs.updatePrinters();
		} else {
			Utils.scanDebugLog( "DiscoverSANE", "error: libSane not found" );
		}
		Utils.scanDebugLog( "DiscoverSANE", "sane discovery thread stopped" );		
		
		
		// Reached after a missing library, a destroy, an interrupt or a finished search alike.
		status.finish(getClass().getName());
	}
	
	/**
	 * Worker that collects entries into printers and signals completion through stop_getdevs;
	 * updatePrinters belongs to it but is called from the discovery thread.
	 */
	class GetDevsThread extends Thread {
		volatile ArrayList< Printer > printers;
		/**
		 * A one-element array so it can be both the lock and the flag shared by run, this thread
		 * and the native callback.
		 */
		public boolean stop_getdevs[] = new boolean[ 1 ];
		/**
		 * Created anew in updatePrinters; element 0 is true while one scanner's options are being
		 * read, and the array also guards readOptionsResult.
		 */
		volatile boolean readOptionRun[];
		volatile int readOptionsResult;				
		
		public void updatePrinters() {
			Utils.scanDebugLog( "DiscoverSANE", "updatePrinters" );
			this.readOptionRun = new boolean[ 1 ];
			
	        for( Printer p : printers ) {
	        	
	        	synchronized( this.readOptionRun ) {
	        		this.readOptionRun[ 0 ] = true;
	        	}
	        	// Preset to error so a read that never reports OK, or a wait cut short by an
	        	// exception, does not report the scanner.
	        	readOptionsResult = ReadOptionsCallback.ReadOptionsResult.GET_OPTiONS_ERROR;
	        	
	        	Utils.scanDebugLog( "DiscoverSANE", "readOptions" );
	        		        	
	        	ReadOptionsCallback readOptionsCallback = new ReadOptionsCallback() {
					
					@Override
					public void message(int res) {
						Utils.scanDebugLog( "DiscoverSANE", "read option finish" );
						synchronized( readOptionRun ) {
							readOptionsResult = res;
							readOptionRun[ 0 ] = false;
						}
						Utils.scanDebugLog( "DiscoverSANE", "read option finish synchronized( readOptionRun )" );
					}
				};
				
				Utils.scanDebugLog( "DiscoverSANE", "read options start" );
				p.readScanOptions( readOptionsCallback );
					
				// wait until the options callback reports completion
				boolean finish = false;
				try {
					
					// Polls every 50 ms until message clears the flag; there is no time limit, so
					// the scanners after this one wait as well.
					while( !finish ) {
						synchronized ( readOptionRun ) {
							if( readOptionRun[ 0 ] )
								finish = false;
							else
								finish = true;
						}
						Thread.sleep( 50 );
					}										
				} catch (Exception e) {
					e.printStackTrace();					
				}
				
				// Scanners whose options failed to load are dropped without notice to the handler.
				if ( readOptionsResult == ReadOptionsCallback.ReadOptionsResult.GET_OPTiONS_OK )
					status.printerReceived(p);
	        }
		}
		
        @Override
        public void run() {
    		// Created before the search and before stop_getdevs is raised, so updatePrinters finds
    		// it filled once run sees the flag.
    		this.printers = new ArrayList< Printer >();
    		
    		Utils.scanDebugLog( "DiscoverSANE", "discover sane run" );
    		
    		Looper.prepare();
    		SaneNative.GetDevicesMessage msg = new SaneNative.GetDevicesMessage() {
				
    			@Override
    			public int message(int message, SANEDevice device ) {
					// Codes other than 0, 1 and 2 go straight to the flag check.
					switch( message ) {
					case 1: // new device
						Utils.scanDebugLog( "DiscoverSANE","getDeviceCallback new device: " + device.name );
						Printer p = printerFromDevice( device, rq_pid );
						
						if ( p != null ) {							
							printers.add(p);
						}
						break;
					case 2: // finish
						
						Utils.scanDebugLog( "DiscoverSANE", "!!! getDeviceCallback finish, devices count=" + printers.size() );
						break;
						
					case 0: // cancel
						Utils.scanDebugLog( "DiscoverSANE", "getDeviceCallback cancel" );									
						break;
					}
					
					Utils.scanDebugLog( "DiscoverSANE", "synchronized( stop_getdevs )" );					
					// 0 stops the search, 1 continues it
					synchronized( stop_getdevs ) {
						return (stop_getdevs[ 0 ]==true)?(0):(1);
					}
				}
				
			};
			
			if( rq_pid != null ) {
				Utils.scanDebugLog( "DiscoverSANE", "mmm search recent devices" );
				
	    		for(String pid: rq_pid) {
	    			// Pids of any other scheme are ignored.
	    			if( pid.substring(0, 7).equals("sane://") ) {
		    			String printer_name = getParam(pid, "sane://", "|");
		    			String ip;
		    			ip = SaneNative.extractIPfromSaneString(printer_name);
		    			
		    			Runtime runtime = Runtime.getRuntime();
		    			
		    			// Starts non-zero so a failed exec or an interrupted wait counts as
		    			// unreachable.
		    			int exit = 1;
						try {
							Process proc = runtime.exec("ping -c 1 " + ip );
							
			    			proc.waitFor();
			    			exit = proc.exitValue();
			    				    			
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
		    			// ping exits with 0 when a reply came back, and only then is the scanner
		    			// added.
		    			if(exit == 0) {
		    				Printer p = printerFromPID(pid);
		    				if(p != null) printers.add(p);
		    			}		    			
	    			}
	    		}
	    		
				// Raising the flag is what lets run leave its loop and read options; the return
				// skips getDevices.
				synchronized( stop_getdevs ) {
					stop_getdevs[ 0 ] = true;
				}
	    		
	    		return;
			}
			
    		SaneNative.getDevices(msg);
			// Raised once getDevices returns, so run sets search_done and moves on to
			// updatePrinters.
			synchronized( stop_getdevs ) {
				stop_getdevs[ 0 ] = true;
			}				
        }
	}

	
}
