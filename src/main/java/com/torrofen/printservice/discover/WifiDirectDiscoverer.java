/*
 * Looks for Wi-Fi Direct peers that report a printer device type, turns them into printer records
 * for a listener, and reports how the search ended. run registers a broadcast receiver, starts
 * peer discovery, then busy-waits on its own thread until a stop flag is set, a peer whose id is
 * in printerIds appears, or the timeout runs out. It then stops discovery, waits briefly for the
 * stop broadcast, unregisters the receiver and calls onComplete. The receiver and the channel
 * callbacks run on the main looper and share state with run through one-element arrays and the
 * stopLock flag.
 */
package com.torrofen.printservice.discover;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.devices.WifiDirectAddress;
import com.torrofen.printservice.util.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Vector;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WifiDirectDiscoverer extends DiscoverThread {
	
	/**
	 * Cleared at the start of run and again on each peer update; the same list object goes to
	 * printerFound, so the listener sees it change on later updates.
	 */
	private final List<com.torrofen.printservice.Printer> devices;
	private DiscoverListener callback;
	private WifiP2pManager p2pManager;
	private WifiP2pManager.Channel p2pChannel;
	/**
	 * Acts as both the stop flag and its monitor. It is set by destroy, by channel loss, when P2P
	 * is disabled and when discovery cannot start, and nothing here clears it.
	 */
	private final boolean[] stopLock = new boolean[1];

	public WifiDirectDiscoverer(Context context, int timeout, DiscoverListener callback, Set<String> printerIds) {
		super(context, timeout, "wifidirect", printerIds);
		this.callback = callback;
		this.devices = new ArrayList<com.torrofen.printservice.Printer>();
	}
	
	/**
	 * The wait loop only checks the flag, so the interrupt does not end it by itself; the loop
	 * sees the flag on its next pass and cleanup still runs. If this is called before run reaches
	 * its first flag check, run returns without calling onComplete.
	 */
	public void destroy() {
		synchronized (stopLock) {
			stopLock[0] = true;
			interrupt();
		}
	}

	@Override
	public void run() {
		super.run();
		
		devices.clear();
		
		// One-element arrays let the anonymous callbacks below write results that run reads
		// afterwards.
		final String[] errorMessage = new String[] {null};
		final boolean[] p2pDisabled = new boolean[] { false };
		final boolean[] discovering = new boolean[] { false };
		final boolean[] peersFound = new boolean[] { false };
		
		synchronized (stopLock) {
			if (stopLock[0]) return;
		}
		
		final Vector<WifiP2pDevice> printerDevices = new Vector<WifiP2pDevice>();
		
		p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		// Passing the main looper makes channel and peer-list callbacks run on the main thread,
		// not on this one.
		p2pChannel = p2pManager.initialize(context, context.getMainLooper(), new WifiP2pManager.ChannelListener() {
			
			@Override
			public void onChannelDisconnected() {
				errorMessage[0] = "channel disconnected";
				synchronized (stopLock) {
					stopLock[0] = true;
				}
			}
		});
		
		BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
					int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
					// Only the disabled state acts; other states are ignored.
					if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
						errorMessage[0] = "wifi p2p disabled";
						p2pDisabled[0] = true;
						synchronized (stopLock) {
							stopLock[0] = true;
						}
					} 
				} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
					if (p2pManager != null) {
				        p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
				            @Override
				            public void onPeersAvailable(WifiP2pDeviceList deviceList) {
				            	Collection<WifiP2pDevice> peerList = deviceList.getDeviceList();
				            	// An empty or null peer list returns early, leaving the earlier
				            	// devices list and making no printerFound call.
				            	if (peerList == null || peerList.size() == 0) return;
				            	printerDevices.clear();
				            	for (WifiP2pDevice device : peerList) {
				            		if (isPrinterDeviceType(device.primaryDeviceType)) {
				            			// Skips a device equal to one already added, so a repeated
				            			// peer yields one printer.
				            			if (printerDevices.contains(device)) continue;
				            			printerDevices.add(device);
				            		}
				            	}
				            	boolean tempPeersFound = false;
				            	devices.clear();
				            	for (WifiP2pDevice printerDevice : printerDevices) {
				    				// Example: a peer named X gets the id
				    				// X._pdl-datastream._wifidirect.local.; two peers with the
				    				// same name get the same id.
				    				String id = printerDevice.deviceName + "._pdl-datastream._wifidirect.local.";
				    				Printer printer = new Printer(12);
				    				printer.addTransport(new WifiDirectAddress(id, printerDevice.deviceAddress));
				    				printer.ids.add(id);
				    				printer.online = true;
				    				printer.owner = new UserInfo();
				    				printer.owner.name = printerDevice.deviceName;
				    				printer.model = printerDevice.deviceName;
				    				printer.title = printerDevice.deviceName;
				    				printer.description = printerDevice.deviceAddress;
				    				synchronized (devices) {
										devices.add(printer);
									}
				    				// printerIds may be null; then no peer ever ends the wait
				    				// early and only the timeout or a stop does.
				    				if (printerIds != null && printerIds.contains(id)) {
				    					tempPeersFound = true;
				    				}
				    			}
				            	// Each update passes the whole current list, not just the new
				            	// printers.
				            	callback.printerFound(devices);
				            	// Set after the callback; a true value ends the wait loop in run.
				            	peersFound[0] = tempPeersFound;
				            }
				        });
					}
				} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
					int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
					// Any other value, including -1 when the extra is missing, counts as discovery
					// not running.
					if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
						discovering[0] = true;
					} else {
						discovering[0] = false;
					}
				}
			}
		};
		
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        context.registerReceiver(p2pReceiver, intentFilter);
        
        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
			
			@Override
			public void onSuccess() {}
			
			@Override
			public void onFailure(int reason) {
				// A failure while discovery is already running is ignored; otherwise the first
				// message is kept, such as the one set when P2P was disabled.
				if (!discovering[0]) {
					if (errorMessage[0] == null) {
						errorMessage[0] = "discover start failure " + reason;
					}
					synchronized (stopLock) {
						stopLock[0] = true;
					}
				}
			}
		});
        
        // wait until a known printer shows up, the search is stopped or the timeout elapses
        long startTs = System.currentTimeMillis();
		// Busy-waits with Thread.yield. The timeout is compared with milliseconds, so a timeout of
		// 10000 waits about ten seconds.
		do {
			synchronized (stopLock) {
				if (stopLock[0]) break;
			}
			Thread.yield();
		} while (!peersFound[0] && System.currentTimeMillis() - startTs < timeout);
		
		p2pManager.stopPeerDiscovery(p2pChannel, null);
		
		long stopTs = System.currentTimeMillis();
		// Waits up to 2000 ms for the discovery-stopped broadcast; the receiver must stay
		// registered until then, so unregistering comes after.
		do Thread.yield(); while (discovering[0] && (System.currentTimeMillis() - stopTs < 2000)); 
		if (discovering[0]) {
			errorMessage[0] = "discover not stopped";
		}
		
        context.unregisterReceiver(p2pReceiver);
        
        OperationStage result = OperationStage.OK;
        if (errorMessage[0] != null) {
        	result = OperationStage.DISCOVER_ERROR;
        	PrintResult printResult;
        	// A disabled P2P state takes priority, and its message is restored because a later
        	// error may have overwritten it.
        	if (p2pDisabled[0]) {
        		printResult = PrintResult.ERROR_WIFIDIRECT_DISABLED;
        		errorMessage[0] = "wifi p2p disabled";
        	} else {
        		printResult = PrintResult.ERROR_WIFIDIRECT;
    		}
        	printResult.setMessage(errorMessage[0]);
        	result.setResult(printResult);
        }
		callback.onComplete(result);
	}
	
	/**
	 * Checks a WPS primary device type for category 3 with subcategory 1 or 5. Examples:
	 * 3-0050F204-1 gives true, and the unformatted 16-character form 0003000000000005 gives true
	 * because char 3 is '3' and char 15 is '5'.
	 */
	private static boolean isPrinterDeviceType(String deviceType) {
		if (deviceType.contains("-")) {
			// formatted type: 3-XXXXXXXX-1 or 3-XXXXXXXX-5
			String[] parts = deviceType.split("-");
			if ("3".equals(parts[0]) && ("1".equals(parts[2]) || "5".equals(parts[2]))) {
				return true;
			}
		} else if (deviceType.length() == 16) {
			// not formatted type: 0003XXXXXXXXXXX1 or 0003XXXXXXXXXXX5
			if (deviceType.charAt(3) == '3' && (deviceType.charAt(15) == '1' || deviceType.charAt(15) == '5')) return true;
		}
		return false;
	}
}
