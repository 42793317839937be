/*
 * Opens a raw TCP print connection over Wi-Fi Direct to a printer identified by its peer MAC
 * address. connectDevice does the work under a class-wide lock: it registers a broadcast receiver,
 * discovers peers until the target MAC appears, and queries the current group. It removes any
 * existing group, connects with push-button WPS, waits for the group owner address, and then opens
 * a socket to it. Broadcasts and listener callbacks arrive on the main looper and write volatile
 * fields (error, peerFound, discovering, address), which the calling thread polls in yield loops,
 * so these methods must run off the main thread. getOutputStream, readResult and close form the
 * print path, while discover and discoverPrinter only probe.
 */
package com.torrofen.printservice.core.transport;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.discover.DiscoveryThread;
import com.torrofen.printservice.libpack.Printer;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WifiDirectTransport extends Transport {

	/**
	 * Static, so connect and close calls from every instance in the process run one at a time, not
	 * just per transport.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Holds the failure message reported by a callback; a non-null value ends each wait loop and
	 * becomes the message of the thrown exception.
	 */
	private volatile String error;
	private WifiP2pManager p2pManager;
	private WifiP2pConfig config;
	/**
	 * Group owner address, filled in by the connection-changed broadcast once a group is formed;
	 * null means no group has been seen yet.
	 */
	private volatile InetAddress address; 
	private WifiP2pManager.Channel channel;
	/**
	 * Becomes true once a peer list contains the target MAC; it is reset only at the start of
	 * connectDevice and discover.
	 */
	private volatile boolean peerFound;
	/**
	 * Mirrors the discovery-changed broadcast, so cleanup paths stop discovery only while it is
	 * running.
	 */
	private volatile boolean discovering;
	/**
	 * True after a group was joined; close removes the group only when this is set, and resets it
	 * only after the removal succeeds.
	 */
	private boolean connected = false;
	private Socket socket = null;
	/**
	 * Milliseconds from the advanced settings that bound peer discovery; half of the value bounds
	 * the connection-info query and the group removal in close, e.g. 10000 gives 5000 ms for each.
	 */
	private int discoverTimeout;
	
	/** The peer's MAC address, from the constructor. */
	private final String deviceAddress;

	public WifiDirectTransport(String name, String address) {
		super(name, address);
		this.deviceAddress = address;

		discoverTimeout = PrintersManager.getAdvancedSettings().getInt("timeout_init_wifidirect_discover");
	}

	@Override
	public void connectDevice() throws Exception {
		// The socket open below also happens under the static lock, so another transport's
		// connectDevice or close waits until this attempt finishes or fails.
		synchronized (lock) {
			// The flags the callbacks write are reset here so values left over from a previous
			// attempt cannot end the new wait loops early.
			error = null;
			peerFound = false;
			address = null;
			discovering = false;
			
			Context context = PrintersManager.context.getApplicationContext();
			config = new WifiP2pConfig();
			config.deviceAddress = deviceAddress;
			config.wps.setup = WpsInfo.PBC;
			
			p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
			// Channel callbacks go to the main looper, as does the receiver registered below, so
			// the polling loops here only see updates when the calling thread is a different one.
			channel = p2pManager.initialize(context, context.getMainLooper(), null);
			
			final BroadcastReceiver br = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

				    if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				        if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
				        	error = "wifi p2p disabled";
				        }
				    } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				    	p2pManager.requestConnectionInfo(channel, new ConnectionInfoListener() {

							/* (non-Javadoc)
							 * @see android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener#onConnectionInfoAvailable(android.net.wifi.p2p.WifiP2pInfo)
							 */
							@Override
							public void onConnectionInfoAvailable(WifiP2pInfo info) {
								// Only a formed group yields an address; a connection-changed
								// broadcast for a broken group leaves address as it was.
								if (info.groupFormed) {
									address = info.groupOwnerAddress;
								}
								
							}
						});
				    } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
				    	int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
				        if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
				        	discovering = true;
				        } else {
				        	discovering = false;
				        }
				    } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				    	p2pManager.requestPeers(channel, new PeerListListener() {
							
							/* (non-Javadoc)
							 * @see android.net.wifi.p2p.WifiP2pManager.PeerListListener#onPeersAvailable(android.net.wifi.p2p.WifiP2pDeviceList)
							 */
							@Override
							public void onPeersAvailable(WifiP2pDeviceList peers) {
								for (WifiP2pDevice device : peers.getDeviceList()) {
									// The match is exact string equality of the MAC, so letter
									// case must agree with how the platform reports device
									// addresses.
									if (deviceAddress.equals(device.deviceAddress)) {
										peerFound = true;
									}
								}
								
							}
						});
				    }
				}
			};
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		    filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		    filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		    filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			// Registered before discoverPeers so no peer or state broadcast is missed; each exit
			// path below unregisters it before throwing or opening the socket.
			context.registerReceiver(br, filter);
			
			p2pManager.discoverPeers(channel, new ActionListener() {
				
				/* (non-Javadoc)
				 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onSuccess()
				 */
				@Override
				public void onSuccess() {
				}
				
				/* (non-Javadoc)
				 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onFailure(int)
				 */
				@Override
				public void onFailure(int reason) {
					// Keeps an earlier message, such as the Wi-Fi-disabled one, instead of
					// overwriting it.
					if (error == null) {
						error = "discover peers failure " + reason;
					}
				}
			});
			boolean timeout_discover = false;
			long t = System.currentTimeMillis();
			// Polls until the peer is seen, an error arrives, or more than discoverTimeout ms
			// pass; the checks below test error first, so an error wins over a timeout.
			do {
				Thread.yield();
				if (peerFound || error != null) {
					break;
				}
				timeout_discover = (System.currentTimeMillis() - t > discoverTimeout);
			} while (!timeout_discover);
			if (error != null) {
				if (discovering) {
					stopDiscovery();
				}
				context.unregisterReceiver(br);
				throw new Exception(error);
			}
			if (timeout_discover) {
				if (discovering) {
					stopDiscovery();
				}
				context.unregisterReceiver(br);
				throw new Exception("discover timeout, device not found");
			}
			
			// A one-element array lets the anonymous listener hand its result back, since captured
			// locals must be effectively final.
			final WifiP2pInfo[] ci = new WifiP2pInfo[]{null};
			t = System.currentTimeMillis();
			p2pManager.requestConnectionInfo(channel, new ConnectionInfoListener() {
				
				/* (non-Javadoc)
				 * @see android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener#onConnectionInfoAvailable(android.net.wifi.p2p.WifiP2pInfo)
				 */
				@Override
				public void onConnectionInfoAvailable(WifiP2pInfo info) {
					ci[0] = info;
				}
			});
			boolean timeout_connection_info = false;
			// Waits at most discoverTimeout / 2 ms; a null entry afterwards means the platform
			// never answered the query.
			do {
				Thread.yield();
				timeout_connection_info = (System.currentTimeMillis() - t >= discoverTimeout / 2);
			} while (ci[0] == null && !timeout_connection_info);
			if (ci[0] == null) {
				if (discovering) {
					stopDiscovery();
				}
				context.unregisterReceiver(br);
				throw new Exception("requestConnectionInfo timeout");
			}
			
			// An existing group is removed first so the new connect starts clean; connectToPeer
			// runs after removal whether it succeeds or fails. The 300 ms sleep is on the
			// listener's thread, which is the main looper. An address seen so far is that of a
			// group formed before this connect (the sticky connection broadcast reports it on
			// registration), so it is cleared and only the new group's address ends the wait below.
			address = null;
			if (ci[0].groupFormed) {
				p2pManager.removeGroup(channel, new ActionListener() {
					
					/* (non-Javadoc)
					 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onSuccess()
					 */
					@Override
					public void onSuccess() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						connectToPeer();
					}
					
					/* (non-Javadoc)
					 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onFailure(int)
					 */
					@Override
					public void onFailure(int reason) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						connectToPeer();
					}
				});
			} else {
				connectToPeer();
			}
			
			t = System.currentTimeMillis();
			boolean timeout_peer = false;
			// Waits a fixed 60000 ms, not the settings value, for the connection-changed broadcast
			// to set address or for connectToPeer's failure to set error.
			do {
				Thread.yield();
				if (error != null || address != null) {
					break;
				}
				timeout_peer = (System.currentTimeMillis() - t > 60000);
			} while (!timeout_peer);
			
			if (error != null) {
				if (discovering) {
					stopDiscovery();
				}
				context.unregisterReceiver(br);
				throw new Exception(error);
			}
			if (timeout_peer) {
				if (discovering) {
					stopDiscovery();
				}
				context.unregisterReceiver(br);
				throw new Exception("connection timeout");
			}
			connected = true;
			if (address == null) {
				context.unregisterReceiver(br);
				throw new Exception("address is null");
			}
			
			// The group is formed: unregistered before the socket connect, which throws if the
			// printer refuses.
			context.unregisterReceiver(br);
			socket = new Socket();
			// TCP port 9100 on the group owner is the usual raw print port; timeout_raw ms serves
			// as the connect timeout and then as the read timeout.
			socket.connect(new InetSocketAddress(address.getHostName(), 9100), PrintersManager.getAdvancedSettings().getInt("timeout_raw"));
			socket.setSoTimeout(PrintersManager.getAdvancedSettings().getInt("timeout_raw"));
		}
	}
	
	/**
	 * Only checks that the target MAC is visible, without connecting or taking the lock, and never
	 * sets address. Discovery runs until the peer is found, an error occurs or discoverTimeout
	 * passes; then it is stopped, and the method waits up to 2000 ms for the stopped broadcast.
	 * The first recorded error is thrown, so a timeout followed by a slow stop reports the
	 * device-not-found message, not the stop timeout.
	 */
	private void discover() throws Exception {
		Context context = PrintersManager.context.getApplicationContext();
		p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		channel = p2pManager.initialize(context, context.getMainLooper(), null);
		
		error = null;
		peerFound = false;
		discovering = false;
		
		BroadcastReceiver br = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

			    if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			        if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
			        	error = "wifi p2p disabled";
			        }
			    } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
			    	int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
			        if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
			        	discovering = true;
			        } else {
			        	discovering = false;
			        }
			    } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			    	p2pManager.requestPeers(channel, new PeerListListener() {
						
						/* (non-Javadoc)
						 * @see android.net.wifi.p2p.WifiP2pManager.PeerListListener#onPeersAvailable(android.net.wifi.p2p.WifiP2pDeviceList)
						 */
						@Override
						public void onPeersAvailable(WifiP2pDeviceList peers) {
							for (WifiP2pDevice device : peers.getDeviceList()) {
								if (deviceAddress.equals(device.deviceAddress)) {
									peerFound = true;
								}
							}
							
						}
					});
			    }
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
	    filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
	    filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		context.registerReceiver(br, filter);
		
		p2pManager.discoverPeers(channel, new ActionListener() {
			
			/* (non-Javadoc)
			 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onSuccess()
			 */
			@Override
			public void onSuccess() {
			}
			
			/* (non-Javadoc)
			 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onFailure(int)
			 */
			@Override
			public void onFailure(int reason) {
				if (error == null) {
					error = "discover peers failure " + reason;
				}
			}
		});
		boolean timeout_discover = false;
		long t = System.currentTimeMillis();
		do {
			Thread.yield();
			if (peerFound || error != null) {
				break;
			}
			timeout_discover = (System.currentTimeMillis() - t > discoverTimeout);
		} while (!timeout_discover);
		if (timeout_discover) {
			error = "discover timeout, device not found";
		}
		
		// With a null listener, the stop is confirmed only by the discovery-changed broadcast
		// clearing discovering.
		p2pManager.stopPeerDiscovery(channel, null);
		t = System.currentTimeMillis();
		boolean timeout_discovering_false = false;
		do {
			Thread.yield();
			if (!discovering) {
				break;
			}
			timeout_discovering_false = (System.currentTimeMillis() - t > 2000);
		} while (!timeout_discovering_false);
		if (timeout_discovering_false) {
			if (error == null) {
				error = "discover stop timeout";
			}
		}

		// Unregistered on success and on failure alike, before any error is thrown.
		context.unregisterReceiver(br);
		if (error != null) {
			throw new Exception(error);
		}
		
	}
	
	/**
	 * Requests a stop and polls until the broadcast clears discovering, the request fails, or 2000
	 * ms pass; a successful request alone does not end the wait. The flag is then forced to false
	 * either way, and with no p2pManager only the flag is reset.
	 */
	private void stopDiscovery() {
		final boolean[] done = new boolean[]{false};
		if (p2pManager != null) {
			p2pManager.stopPeerDiscovery(channel, new ActionListener() {

				/* (non-Javadoc)
				 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onSuccess()
				 */
				@Override
				public void onSuccess() {
					
				}

				/* (non-Javadoc)
				 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onFailure(int)
				 */
				@Override
				public void onFailure(int reason) {
					done[0] = true;
				}
			});
			long t = System.currentTimeMillis();
			do {
				Thread.yield();
			} while (discovering && !done[0] && System.currentTimeMillis() - t < 2000);
		}
		discovering = false;
	}
	
	/**
	 * Starts a connect with config (target MAC, push-button WPS). A failure writes its reason code
	 * into error, overwriting any earlier message and ending the wait in connectDevice. Success is
	 * not signalled here, because the formed group arrives through the connection-changed
	 * broadcast.
	 */
	private void connectToPeer() {
		p2pManager.connect(channel, config, new ActionListener() {
			
			/* (non-Javadoc)
			 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onSuccess()
			 */
			@Override
			public void onSuccess() {
				
			}
			
			/* (non-Javadoc)
			 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onFailure(int)
			 */
			@Override
			public void onFailure(int reason) {
				error = "connection error " + reason;
			}
		});
	}
	
	@Override
	public void close() {
		synchronized (lock) {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (socket != null) {
					socket.close();
				}
				
				if (connected && p2pManager != null && channel != null) {
					// Cleared so a message left from connecting does not end the wait below at
					// once.
					error = null;
					final boolean[] removed = new boolean[]{false};
					long t = System.currentTimeMillis();
					p2pManager.removeGroup(channel, new ActionListener() {
						
						/* (non-Javadoc)
						 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onSuccess()
						 */
						@Override
						public void onSuccess() {
							removed[0] = true;
						}
						
						/* (non-Javadoc)
						 * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onFailure(int)
						 */
						@Override
						public void onFailure(int reason) {
							error = "removeGroup in close fail";
						}
					});
					boolean timeout_close = false;
					do {
						Thread.yield();
						if (error != null || removed[0]) {
							break;
						}
						timeout_close = (System.currentTimeMillis() - t > discoverTimeout / 2);
					} while (!timeout_close);
					if (error != null) {
						throw new Exception(error);
					}
					if (timeout_close) {
						throw new Exception("close timeout");
					}
					connected = false;
				}
			} catch (Exception e) {
				// Rethrows the checked exception as it is, without wrapping, although close
				// declares none.
				throw rethrow(e);
			}
		}
	}
	
	@Override
	public OutputStream getOutputStream(boolean discover) {
		try {
			if (discover) {
				discover();
				return null;
			}
			
			connectDevice();
			outputStream = new BufferedOutputStream(socket.getOutputStream());
			
			return outputStream;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	@Override
	public String readResult() {
		try {
			if (socket != null) {
				String result = "";
				socket.setSoTimeout(1000);
				
				InputStream is = socket.getInputStream();
				socket.shutdownOutput();
				byte buffer[] = new byte[4096];
				int l;
				try {
					while ((l = is.read(buffer)) != -1) {
						// Bytes are decoded with the platform default charset, both here and in
						// getBytes below.
						result += new String(buffer, 0, l);
					}
				} catch(SocketTimeoutException e) {
					// no more data within the read timeout
				}
				if (result.length() > 0 && result.getBytes()[0] != 0) {
					return "Error: " + (result.length() == 1 ? "Result code " + ((int)result.getBytes()[0]) : result);
				}
			}
		} catch (Exception e) {
			throw rethrow(e);
		}
		return null;
	}

	/**
	 * Connects, runs a DiscoveryThread, and copies model and title from a reported printer whose
	 * address equals the group owner's into printer. It waits for such a match,
	 * onDiscoverFinished, or 5000 ms, then stops the thread if it is still alive and closes the
	 * connection, which removes the group. Without a match, printer is left unchanged, and a
	 * failing connectDevice throws before any thread starts.
	 */
	public void discoverPrinter(Printer printer) throws Exception {
		connectDevice();
		
		final boolean[] done = new boolean[]{false};
		DiscoveryThread discoveryThread = new DiscoveryThread(PrintersManager.context, 5000, "p2p_discover", new DiscoveryCallback() {
			
			@Override
			public void onDiscoverFinished(String path) {
				done[0] = true;
			}
			
			@Override
			public void onDiscoverStarted(String path) {
			}
			
			@Override
			public void onPrinterReceived(com.torrofen.printservice.Printer printer_discovered) {
				Printer discovered = (Printer) printer_discovered;
				String ip = discovered.getAddress();
				// address is the group owner set during connectDevice, compared as a dotted
				// host-address string.
				if (ip != null && ip.equals(address.getHostAddress())) {
					printer.model = discovered.model;
					printer.title = discovered.title;
					done[0] = true;
				}
			}
		}, null, true);
		discoveryThread.start();
		
		long t = System.currentTimeMillis();
		do {
			Thread.yield();
		} while (!done[0] && System.currentTimeMillis() - t < 5000);
		if (discoveryThread.isAlive()) {
			discoveryThread.destroy();
		}
		close();
	}

	// Rethrows a checked exception from methods that do not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original exception object is thrown
		// unchanged; the return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
	
}
