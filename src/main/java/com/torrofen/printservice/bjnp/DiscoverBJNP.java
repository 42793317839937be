/*
 * Finds printers on the local networks with UDP probes on port 8611 and reports each new one to
 * the discover handler. run takes a wifi lock, opens one IPv4 socket thread plus one per multicast
 * interface with an IPv6 link-local address, then starts sender, which probes three times. run
 * drains replies from the shared packets list, asks each new replying address for an ID string
 * with a second command, and builds a Printer from it. The one-element destroyed array is both the
 * stop flag and the lock that run, sender and destroy use.
 */
package com.torrofen.printservice.bjnp;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.DiscoverWiFi;
import com.torrofen.printservice.core.IDiscoverHandler;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.transports.TransportTypeBJNP;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class DiscoverBJNP extends DiscoverWiFi {

	/**
	 * Passes the fixed tag bjnp to the base; rq_pid, when non-null, limits which printer ids are
	 * reported.
	 */
	public DiscoverBJNP(Context context, int timeout, IDiscoverHandler status, Set<String> rq_pid) {
		super(context, timeout, status, "bjnp", rq_pid);
	}

	public void destroy() {
		// Locking destroyed makes this wait for run's setup block to end, so every socket opened
		// there is in the list and gets interrupted; interrupting run then wakes it from
		// packets.wait.
		synchronized (destroyed) {
			destroyed[0] = true;
			for (int i=0; i<sockets.size(); i++) {
				sockets.get(i).interrupt();
			}
			interrupt();
		}
	}
	
	/**
	 * Sends three rounds of probes one second apart, checking the destroyed flag before each
	 * round, socket and address; an interrupt during the pause ends it.
	 */
	private Thread sender = new Thread() {
		
		public void run() {
			
			try {
				
				Vector<InetAddress> i_baddr;
				i_baddr = getBroadcastAdrresses();
				InetAddress ipv6_baddr = InetAddress.getByName("FF02::1");
				
				for (int i=0; i<3; i++) {
					
					synchronized (destroyed) {
						if (destroyed[0]) {
							return;
						}
					}
					
					for (int j=0; j<sockets.size(); j++) {
						
						synchronized (destroyed) {
							if (destroyed[0]) {
								return;
							}
						}
						
						SocketThread st = sockets.get(j);
						
						// A socket thread with an ia address belongs to an IPv6 interface and
						// sends one probe to the all-nodes multicast address; the thread with null
						// ia sends one probe to each IPv4 broadcast address.
						if (st.ia != null) {
							// IPv6
							BJNPCommand cmd = new BJNPCommand();
							cmd.dev_type = 1;
							cmd.cmd_code = 0x01;
							cmd.seq_no = BJNPMain.get_packet_id();

							byte[] dat = cmd.toPacket();
							DatagramPacket packet = new DatagramPacket(dat, dat.length, ipv6_baddr, 8611);
							st.send(packet);
						} else {
							// IPv4
							for (int l=0; l<i_baddr.size(); l++) {
								
								synchronized (destroyed) {
									if (destroyed[0]) {
										return;
									}
								}

								BJNPCommand cmd = new BJNPCommand();
								cmd.dev_type = 1;
								cmd.cmd_code = 0x01;
								cmd.seq_no = BJNPMain.get_packet_id();

								byte[] dat = cmd.toPacket();
								DatagramPacket packet = new DatagramPacket(dat, dat.length, i_baddr.get(l), 8611);
								st.send(packet);
								
							}
						}
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					
				}
			} catch (Exception ex) {
				// A failure here, such as resolving the broadcast addresses, stops all remaining
				// rounds, but run keeps receiving in its own thread.
				ex.printStackTrace();
				PrintersManager.reportThrowable(ex);
			}
		}
	};

	public void run() {
		
		String last_error = null;
		
		status.start(getClass().getName());
		
		synchronized (destroyed) {
			
			if (destroyed[0]) {
				return;
			}
		
			try {
				
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				try {
					wl = wm.createWifiLock("printservice");
					wl.acquire();	
				} catch (Exception ex) {
					ex.printStackTrace();
					PrintersManager.reportThrowable(ex);
				}
				
				Vector<NetworkInterfaceData> snil = getActiveNetworkInterfaces();
				
				// An empty interface list ends discovery at once; a null list still gets the IPv4
				// socket and skips the IPv6 ones.
				if (snil != null && snil.size() == 0) {
					releaseWifiLock();
					status.finish(getClass().getName());
					return;
				}
				
				// IPv4
				try {
					SocketThread st = new SocketThread(null);
					st.start();
					sockets.add(st);
				} catch (Exception ex) {
					ex.printStackTrace();
					PrintersManager.reportThrowable(ex);
				}
				
				// IPv6
				if (snil != null) {
					
					for (int i=0; i<snil.size(); i++) {
						
						NetworkInterfaceData nid = snil.get(i);
						// Only interfaces that support multicast and have an IPv6 link-local
						// address get their own socket thread.
						if (!(nid.is_multicast && nid.ipv6_linklocal_address != null)) {
							continue;
						}
						
						try {
							SocketThread st = new SocketThread(nid.ipv6_linklocal_address);
							st.start();
							sockets.add(st);
						} catch (Exception ex) {
							ex.printStackTrace();
							PrintersManager.reportThrowable(ex);
						}
							
					} // for					
							
				}
				
			} catch (Exception ex) {
				
				ex.printStackTrace();
				// A setup failure sets last_error, which skips sending and receiving but still
				// releases the lock and finishes.
				last_error = ex.getMessage();
				PrintersManager.reportThrowable(ex);
			    
			}
			
		} // synchronized
		
		if (last_error == null) {
			
			// Addresses already queried successfully, so repeated replies from one printer across
			// the three probe rounds are handled once.
			HashSet<InetAddress> ial = new HashSet<InetAddress>();
			
			sender.start();
			
			while (true) {
				
				synchronized (destroyed) {
					if (destroyed[0]) {
						break;
					}
				}

				Object[] pl;
				synchronized (packets) {
					// With no packets queued: if every socket thread is alive, wait for a notify
					// or interrupt; if only some are, e.g. 2 of 3, yield and retry; if none are,
					// stop.
					if (packets.size() == 0) {
						int nn = 0;
						for (int i=0; i<sockets.size(); i++) {
							if (sockets.get(i).isAlive()) {
								nn++;
							}
						}
						if (nn == sockets.size()) {
							try {
								packets.wait();
							} catch (InterruptedException e) {
								// do nothing
							}
						} else if (nn > 0) {
							Thread.yield();
							continue;
						} else {
							break;
						}
					}
					// Takes the whole batch and empties the shared list inside the lock, so the
					// list can keep filling while this batch is parsed.
					pl = packets.toArray();
					packets.clear();
				}
				
				// woken up without any packets: stop discovery
				if (pl.length == 0) {
					break;
				}
				
				for (int i=0; i<pl.length; i++) {
					
					try {
					
						synchronized (destroyed) {
							if (destroyed[0]) {
								break;
							}
						}
						
						InetAddress addr = ((DatagramPacket) pl[i]).getAddress();
						byte[] dat = ((DatagramPacket) pl[i]).getData();
						
						BJNPCommand cmd = BJNPCommand.fromPacket(dat, 0);
						
						if (cmd.cmd_code == 0x01 && !ial.contains(addr)) {
							
							// Name from data bytes 9 to 11 in hex without zero padding, then six
							// zeros, e.g. 0x0A, 0x1B, 0x2C gives A1B2C000000.
							String nm = (Integer.toHexString(((int) cmd.data[9]) & 0xFF) + Integer.toHexString(((int) cmd.data[10]) & 0xFF) + Integer.toHexString(((int) cmd.data[11]) & 0xFF) + "000000").toUpperCase();
							
							boolean fl = false;
							
							// Up to three tries of command 0x30 with a timeout argument of 1000; a
							// null reply or one without data counts as a failure.
							for (int ii=0; ii<3; ii++) {
							
								cmd = new BJNPCommand();
								cmd.dev_type = 1;
								cmd.cmd_code = 0x30;
								
								cmd = BJNPMain.sendUDPCommand(cmd, new InetSocketAddress(addr, 8611), 1000);
								
								if (cmd == null || cmd.data == null) {
									continue;
								}
								
								fl = true;
								break;
	
							}
							
							// After three failures the address is not added to ial, so a later
							// reply from it gets another try.
							if (!fl) {
								continue;
							}
							
							ial.add(addr);
							
							// The first two data bytes are a big-endian length that counts
							// themselves, e.g. 0x01, 0x04 is 260, so 258 bytes from offset 2 form
							// the ID string.
							String xdt = new String(cmd.data, 2, (((int) cmd.data[0]) & 0xFF) * 256 + (((int) cmd.data[1]) & 0xFF) - 2);
							
							String[] dt;
							
							String mfg = null;
							String mdl = null;
							String pcmd = null;
							String des = null;
							String urf = null;
							
							// Fields are KEY:value entries split on semicolons; an entry without a
							// colon is skipped, and a value keeps only the text before any further
							// colon.
							dt = xdt.split(";");
							for (int j=0; j<dt.length; j++) {
								
								String[] pdat = dt[j].split(":");
								if (pdat.length < 2) {
									continue;
								}
								
								if ("MFG".equals(pdat[0]) || "MFR".equals(pdat[0]) || "MANUFACTURER".equals(pdat[0])) {
									mfg = pdat[1];
								} else if ("MDL".equals(pdat[0]) || "MODEL".equals(pdat[0])) {
									mdl = pdat[1]; 
								} else if ("CMD".equals(pdat[0]) || "COMMAND SET".equals(pdat[0])) {
									pcmd = pdat[1]; 
								} else if ("DES".equals(pdat[0]) || "DESCRIPTION".equals(pdat[0])) {
									des = pdat[1]; 
								} else if ("URF".equals(pdat[0])) {
									urf = pdat[1]; 
								}
								
							}

							String model = getFullModelName(mfg, mdl);
							
							// The id joins the name, model and a fixed service suffix; with rq_pid
							// set, ids outside it are skipped even though the address was already
							// queried.
							String pid = nm + "_" + model + "._canon-bjnp1._tcp.local.";
							if (rq_pid != null && !rq_pid.contains(pid)) {
								continue;
							}
							
							boolean xfl = false;
							
							for (int j=0; j<printers.size(); j++) {
								if (pid.equals(printers.get(j).id)) {
									xfl = true;
									break;
								}
							}
							if (xfl) {
								continue;
							}
							
							String ip = addr.getHostAddress();
							if (addr.getAddress().length != 4) {
								ip = "[" + ip + "]";
							}
							
							String uri = "bjnp://" + ip + ":" + 8611;
							
							Printer p = new Printer(0);
							p.addTransportType(new TransportTypeBJNP(pid, uri));
							p.owner = new User();
							p.owner.name = nm;
							p.id.add(pid);
							p.online = true;
							// The title falls back to the model, then to a fixed label when the
							// model is empty.
							if (des == null) {
								if (model.length() > 0) {
									des = model;
								} else {
									des = "Network Printer";
								}
							}
							p.title = des;
							p.model = model;
							p.capabilities = new Hashtable<>();
							if (mfg != null) {
								p.capabilities.put("usb_MFG", mfg);
							}
							if (mdl != null) {
								p.capabilities.put("usb_MDL", mdl);
							}
							if (pcmd != null) {
								p.capabilities.put("usb_CMD", pcmd);
							}
							if (urf != null) {
								p.capabilities.put("URF", urf);
							}

							synchronized (printers) {
								printers.add(p);
							}

							status.printerReceived(p);

						} // if
						
					} catch (Exception ex) {
						ex.printStackTrace();
						PrintersManager.reportThrowable(ex);
					}
					
				} // for
				
			} // while
			
		} // if
		
		// The wifi lock is released on every path that reaches here, including setup errors; the early
		// return with no active interface releases it itself.
		releaseWifiLock();
		
		status.finish(getClass().getName());
		
	}

	/**
	 * Clears wl only after a successful release, so a second call does nothing; a failed release
	 * leaves wl set.
	 */
	private void releaseWifiLock() {
		if (wl != null) {
			try {
				wl.release();
				wl = null;
			} catch (Exception ex) {
				ex.printStackTrace();
				PrintersManager.reportThrowable(ex);
			}
		}
	}

}
