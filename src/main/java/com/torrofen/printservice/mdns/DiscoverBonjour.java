/*
 * Finds network printers through multicast DNS service discovery and reports each one found to the
 * status handler as a Printer. run opens one socket thread per IPv4 address and per IPv6
 * link-local address of each multicast-capable interface, then starts the sender thread, which
 * repeats PTR queries for the service types in SRV_LST. The socket threads collect incoming
 * datagrams in the shared packets list, and run parses them in batches into PTR, SRV and TXT
 * tables. A missing SRV or TXT record triggers a one-off follow-up query, and once a service has
 * both, a printer is built with a transport chosen by service type. The discovery loop, the sender
 * and the follow-up threads all check the lock-guarded destroyed flag between steps.
 */
package com.torrofen.printservice.mdns;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.DiscoverWiFi;
import com.torrofen.printservice.core.IDiscoverHandler;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.TransportType;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.data.XmlUtil;
import com.torrofen.printservice.transports.TransportTypeBJNP;
import com.torrofen.printservice.transports.TransportTypeLPD;
import com.torrofen.printservice.transports.TransportTypePHClient;
import com.torrofen.printservice.transports.TransportTypeRAW;

import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DiscoverBonjour extends DiscoverWiFi {
	
	/**
	 * Instances of this type never become printers; their names are only searched for an id that
	 * is passed to PrintersManager.slsServer.
	 */
	public static final String SLS_SRV = "_dynamix_sls._tcp.local.";
	/**
	 * Hosts advertising this type are asked over HTTP for their own list of printers.
	 */
	public static final String PRINTHAND_CLIENT_SRV = "_printhand._tcp.local.";
	/**
	 * Every PTR, SRV or TXT answer is kept only if its name ends with one of these types, and the
	 * sender asks for them in this order.
	 */
	private static final String[] SRV_LST = new String[] {"_pdl-datastream._tcp.local.", "_canon-bjnp1._tcp.local.", "_printer._tcp.local.", "_ipp._tcp.local.", PRINTHAND_CLIENT_SRV, SLS_SRV};	

	/**
	 * Handed on to the IPP and PrintHand-client transports built for discovered printers.
	 */
	private String userAgent;
	
    /**
     * Runs three rounds, each one combined query and then one query per type, with a one-second
     * pause after each send. With no filter, a round takes about 1 + 6 = 7 seconds, so about 21
     * seconds in total. An interrupt during a pause ends the thread.
     */
    private Thread sender = new Thread() {
    	public void run() {
    		for (int i = 0; i < 3; i++) {
	    		synchronized (destroyed) {
	    			if (destroyed[0]) return;
				}
				// one query carrying all wanted service types
				try {
					DnsPacketOut out = new DnsPacketOut(0, true);
					for (int s = 0; s < SRV_LST.length; s++) {
						// With rq_pid set, a type is asked for only if some requested id contains
						// it. For example, the id "host_Office._ipp._tcp.local." keeps only
						// "_ipp._tcp.local.".
						boolean cont = false;
						if (rq_pid != null) {
							cont = true;
							for (Iterator<String> it = rq_pid.iterator(); it.hasNext(); ) {
								String pid = it.next();
								if (pid.indexOf(SRV_LST[s]) >= 0) {
									cont = false;
									break;
								}
							}
						}
						if (cont) continue;
						// Type 12 is a DNS PTR question and class 1 is IN.
						out.addQuestion(new DnsQuestion(SRV_LST[s], 12, 1));					
					}
					// If the filter removed every type, nothing is sent and no pause is taken.
					if (!out.isEmpty()) {
						for (int k = 0; k < sockets.size(); k++) {
							synchronized (destroyed) {
								if (destroyed[0]) return;
							}
							SocketThread st = sockets.get(k);
							// A socket bound to a non-IPv4 address sends to the IPv6 mDNS group.
							// IPv4 sockets and the null-address fallback socket use the IPv4
							// group, and both groups use port 5353.
							if (st.ia != null && st.ia.getAddress().length != 4) {
								DatagramPacket packet = out.createPacket();
								packet.setAddress(InetAddress.getByName("FF02::FB"));
								packet.setPort(5353);
								st.send(packet);
							} else {
								DatagramPacket packet = out.createPacket();
								packet.setAddress(InetAddress.getByName("224.0.0.251"));
								packet.setPort(5353);
								st.send(packet);
							}
						}
						try {
			        		Thread.sleep(1000);
			        	} catch (InterruptedException ex) {
			        		return;
			        	}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					PrintersManager.reportThrowable(ex);
				}
				// then one query per service type
				for (int s = 0; s < SRV_LST.length; s++) {
		    		synchronized (destroyed) {
						if (destroyed[0]) {				
							return;
						}
					}
		    		try {
		    			boolean cont = false;
						if (rq_pid != null) {
							cont = true;
							for (Iterator<String> it = rq_pid.iterator(); it.hasNext(); ) {
								String pid = it.next();
								if (pid.indexOf(SRV_LST[s]) >= 0) {
									cont = false;
									break;
								}
							}
						}
						if (cont) continue;
						DnsPacketOut out = new DnsPacketOut(0, true);
		    			out.addQuestion(new DnsQuestion(SRV_LST[s], 12, 1));
		    			for (int k = 0; k < sockets.size(); k++) {
		    				synchronized (destroyed) {
								if (destroyed[0]) {
									return;
								}
							}
		    				SocketThread st = sockets.get(k);
		    				if (st.ia != null && st.ia.getAddress().length != 4) {
								DatagramPacket packet = out.createPacket();
		    					packet.setAddress(InetAddress.getByName("FF02::FB"));
		    					packet.setPort(5353);
		    					st.send(packet);
		    				} else {
								DatagramPacket packet = out.createPacket();
		    					packet.setAddress(InetAddress.getByName("224.0.0.251"));
		    					packet.setPort(5353);
		    					st.send(packet);
		    				}
		    			}
		    			try {
		    				Thread.sleep(1000);
		    			} catch (InterruptedException ex) {
		    				return;
		    			}
		    		} catch (Exception ex) {
		    			ex.printStackTrace();
						PrintersManager.reportThrowable(ex);
		    		}
				}
    		}
    	}
    };
    
	/**
	 * rq_pid, when not null, limits both the queries the sender sends and the answers that run
	 * keeps.
	 */
	public DiscoverBonjour(Context context, int timeout, String userAgent, IDiscoverHandler status, Set<String> rq_pid) {
		super(context, timeout,	status, "bonjour", rq_pid);
		receiverBufSize = 8972;
		this.userAgent = userAgent;
	}
	
	/**
	 * The flag is set under the same lock that run holds while opening sockets, so no socket is
	 * opened after destroy. Interrupting this thread wakes it from packets.wait so the main loop
	 * reaches its flag check. The sender is not interrupted and stops at its next flag check.
	 */
	public void destroy() {
		synchronized (destroyed) {
			destroyed[0] = true;
			for (int i = 0; i < sockets.size(); i++) {
				sockets.get(i).interrupt();
			}
			interrupt();
		}
	}
	
	/**
	 * Reports start, opens the sockets, then loops over received batches until the socket threads
	 * end or destroy is called. After that it releases the WiFi lock and reports finish.
	 */
	public void run() {
		String last_error = null;
		status.start(getClass().getName());
		// Setup holds the destroyed lock, so a concurrent destroy waits until every socket thread
		// is in the list and then interrupts them all.
		synchronized (destroyed) {
			if (destroyed[0]) return;
			try {
				// A failure to get or acquire the WiFi lock is only reported, and discovery goes
				// on without it.
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					try {
						wl = wm.createWifiLock("printservice");
						wl.acquire();
					} catch (Exception ex) {
						ex.printStackTrace();
						PrintersManager.reportThrowable(ex);
					}
				}
				Vector<NetworkInterfaceData> snil = getActiveNetworkInterfaces();
				// An empty list means no usable interface: the method ends right away without
				// opening sockets. A null list instead falls through to the fallback socket.
				if (snil != null && snil.size() == 0) {	
					releaseWifiLock();
					status.finish(getClass().getName());
					return;
				}
				if (snil != null) {
					for (int i = 0; i < snil.size(); i++) {
						NetworkInterfaceData nid = snil.get(i);
						// Only multicast-capable interfaces get sockets: one per IPv4 address,
						// plus one for the IPv6 link-local address.
						if (nid.is_multicast) {
							if (nid.ipv4_addresses != null) {
								for (int j = 0; j < nid.ipv4_addresses.size(); j++) {
									try {
										SocketThread st = new SocketThread(nid.ipv4_addresses.get(j), nid.iface);
										st.start();
										sockets.add(st);
									} catch (Exception ex) {
										ex.printStackTrace();
										PrintersManager.reportThrowable(ex, "ip: " + nid.ipv4_addresses.get(j) + " iface: " + nid.iface);
									}
								}
							}
							if (nid.ipv6_linklocal_address != null) {
								try {
									SocketThread st = new SocketThread(nid.ipv6_linklocal_address, nid.iface);
									st.start();
									sockets.add(st);
								} catch (Exception ex) {
									ex.printStackTrace();
									PrintersManager.reportThrowable(ex, "ip: " + nid.ipv6_linklocal_address + " iface: " + nid.iface);
								}
							}
						}
					}
				}
				// If no socket could be opened, one socket thread with no address or interface is
				// tried. The sender sends its queries to the IPv4 group.
				if (sockets.size() == 0) {
					try {
						SocketThread st = new SocketThread(null, null);
						st.start();
						sockets.add(st);
					} catch (Exception ex) {
						ex.printStackTrace();
						PrintersManager.reportThrowable(ex);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				last_error = ex.getMessage();
				PrintersManager.reportThrowable(ex);
			}
		}
		if (last_error == null) {
			Object pl[];
			// Records persist across batches, keyed by service instance name. rec_a holds the
			// distinct source addresses of SRV answers, and rec_rq holds "srv:" and "txt:" keys
			// for follow-up queries already sent, so each goes out at most once.
			Hashtable<String, DnsRecordPointer> rec_p = new Hashtable<String, DnsRecordPointer>();
	    	Hashtable<String, DnsRecordService> rec_s = new Hashtable<String, DnsRecordService>();
	    	Hashtable<String, DnsRecordText> rec_t = new Hashtable<String, DnsRecordText>();
			Hashtable<String, Vector<InetAddress>> rec_a = new Hashtable<String, Vector<InetAddress>>();
	    	HashSet<String> rec_rq = new HashSet<String>();
	    	
	    	// Started only after the socket list is complete, so the sender's loops see every
	    	// socket.
	    	sender.start();
	    	mainLoop: while (true) {
	    		synchronized (destroyed) {
					if (destroyed[0]) {
						break mainLoop;
					}
				}
				// Takes the whole pending batch. When nothing is queued and every socket thread is
				// alive, it waits for a notify. When only some are alive (for example 2 of 3), it
				// yields and polls again. When none are alive, it takes an empty batch.
				while (true) {
					synchronized (packets) {
						if (packets.size() == 0) {
							int aliveCount = 0;
							for (int i = 0; i < sockets.size(); i++) {
								if (sockets.get(i).isAlive()) {
									aliveCount++;
								}
							}
							if (aliveCount == sockets.size()) {
								try {
									packets.wait();
								} catch (InterruptedException ex) {
								}
							} else if (aliveCount > 0) {
								Thread.yield();
								continue;
							}
						}
						pl = packets.toArray();
						packets.clear();
					}
					break;
				}
				// An empty batch means the socket threads have ended, or the wait was interrupted
				// or woken with nothing queued.
				if (pl.length == 0) break mainLoop;
				for (int i = 0; i < pl.length; i++) {
					try {
						synchronized (destroyed) {
							if (destroyed[0]) {
								// Leaves only this batch; the flag check at the top of mainLoop
								// then ends the loop.
								break;
							}
						}
						DnsPacketIn in = new DnsPacketIn((DatagramPacket) pl[i]);
						// Queries from other hosts are ignored, and only the answer section of a
						// response is read.
						if (in.isResponse()) {
				        	List<DnsRecord> al = in.getAnswers();
				        	for (int j = 0; j < al.size(); j++) {
								DnsRecord r = al.get(j);
								String rc;
								switch (r.getType()) {
									// A PTR alias is the instance name, such as
									// "Office._ipp._tcp.local.". With rq_pid set, it is kept only
									// if some requested id contains that full name.
									case 12:
										DnsRecordPointer rp = (DnsRecordPointer) r;
										rc = rp.getAlias();
										for (int s = 0; s < SRV_LST.length; s++) {
											if (rc.endsWith(SRV_LST[s])) {
												boolean fl = rq_pid == null;
												if (!fl) {
													for (Iterator<String> it = rq_pid.iterator(); it.hasNext(); ) {
														String pid = it.next();
														if (pid.contains(rc)) {
															fl = true;
															break;
														}
													}
												}
												if (fl) rec_p.put(rc, rp);
											}
										}
										break;
									// The printer's address is the datagram's source address, not
									// an A or AAAA record. Addresses are compared by raw bytes, so
									// repeated answers from one host are listed once.
									case 33:
										DnsRecordService rs = (DnsRecordService) r;
										rc = rs.getName();
										for (int s = 0; s < SRV_LST.length; s++) {
											if (rc.endsWith(SRV_LST[s])) {
												boolean fl = rq_pid == null;
												if (!fl) {
													for (Iterator<String> it = rq_pid.iterator(); it.hasNext(); ) {
														String pid = it.next();
														if (pid.contains(rc)) {
															fl = true;
															break;
														}
													}
												}
												if (fl) {
													rec_s.put(rc, rs);
													InetAddress ia2 = ((DatagramPacket) pl[i]).getAddress();
													Vector<InetAddress> al2 = rec_a.get(rc);
													if (al2 == null) {
														al2 = new Vector<InetAddress>();
														rec_a.put(rc, al2);
													}
													boolean afl = true;
													for (int k = 0; k < al2.size(); k++) {
														if (Arrays.equals(ia2.getAddress(), al2.get(k).getAddress())) {
															afl = false;
															break;
														}
													}
													if (afl) {
														al2.add(ia2);
													}
												}
												break;
											}
										}
										break;
									// TXT records are stored under their own name, the same key as
									// the matching SRV record.
									case 16:
										DnsRecordText rt = (DnsRecordText) r;
										rc = rt.getName();
										for (int s = 0; s < SRV_LST.length; s++) {
											if (rc.endsWith(SRV_LST[s])) {
												boolean fl = rq_pid == null;
												if (!fl) {
													for (Iterator<String> it = rq_pid.iterator(); it.hasNext(); ) {
														String pid = it.next();
														if (pid.contains(rc)) {
															fl = true;
															break;
														}
													}
												}
												if (fl) rec_t.put(rc, rt);
												break;
											}
										}
										break;
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						PrintersManager.reportThrowable(ex);
					}
				}
				// Each PTR without an SRV gets one SRV query (type 33). It is sent from a
				// short-lived thread, so this loop does not wait on the sends. Answers arrive in
				// later batches and merge into the same tables.
				Enumeration<String> en = rec_p.keys();
				while (en.hasMoreElements()) {
					try {
						synchronized (destroyed) {
							if (destroyed[0]) {
								break;
							}
						}
						final String key = en.nextElement();
						DnsRecordService rs = rec_s.get(key);
						if ((rs == null) && (!rec_rq.contains("srv:" + key))) {
							rec_rq.add("srv:" + key);
							new Thread() {
								public void run() {
									try {
										DnsPacketOut out = new DnsPacketOut(0, true);
										out.addQuestion(new DnsQuestion(key, 33, 1));
										for (int k = 0; k < sockets.size(); k++) {
											synchronized (destroyed) {
												if (destroyed[0]) {
													return;
												}
											}
											SocketThread st = sockets.get(k);
											if (st.ia != null && st.ia.getAddress().length != 4) {
												DatagramPacket packet = out.createPacket();
												packet.setAddress(InetAddress.getByName("FF02::FB"));
												packet.setPort(5353);
												st.send(packet);
											} else {
												DatagramPacket out2 = out.createPacket();
												out2.setAddress(InetAddress.getByName("224.0.0.251"));
												out2.setPort(5353);
												st.send(out2);
											}
										}
									} catch (Exception ex) {
										ex.printStackTrace();
										PrintersManager.reportThrowable(ex);
									}
								};
							}.start();
						}
						// Once an SRV is known, its TXT record (type 16) is requested once if it
						// is still missing.
						if (rs != null) {
							String key2 = rs.getName();
							DnsRecordText rt = rec_t.get(key2);
							if ((rt == null) && (!rec_rq.contains("txt:" + key2))) {
								rec_rq.add("txt:" + key2);
								new Thread() {
									public void run() {
										try {
											DnsPacketOut out = new DnsPacketOut(0, true);
											out.addQuestion(new DnsQuestion(key2, 16, 1));
											for (int k = 0; k < sockets.size(); k++) {
												synchronized (destroyed) {
													if (destroyed[0]) {
														return;
													}
												}
												SocketThread st = sockets.get(k);
												if (st.ia != null && st.ia.getAddress().length != 4) {
													DatagramPacket packet = out.createPacket();
													packet.setAddress(InetAddress.getByName("FF02::FB"));
													packet.setPort(5353);
													st.send(packet);
												} else {
													DatagramPacket out2 = out.createPacket();
													out2.setAddress(InetAddress.getByName("224.0.0.251"));
													out2.setPort(5353);
													st.send(out2);
												}
											}
										} catch (Exception ex) {
											ex.printStackTrace();
											PrintersManager.reportThrowable(ex);
										}
									};
								}.start();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						PrintersManager.reportThrowable(ex);
					}
				}
				// Only services that have both SRV and TXT become printers. Others wait for a
				// later batch.
				en = rec_s.keys();
				while (en.hasMoreElements()) {
					synchronized (destroyed) {
						if (destroyed[0]) {
							break;
						}
					}
					String key = en.nextElement();
					DnsRecordService rs = rec_s.get(key);
					DnsRecordText rt = rec_t.get(key);
					if (rt != null) {
						Vector<InetAddress> al2 = rec_a.get(rs.getName());
						if (al2 != null) {
							for (int a = 0; a < al2.size(); a++) {
								try {
									String name = rs.getName();
									String server = rs.getServer();
									int port = rs.getPort();
									InetAddress ia = al2.get(a);
									String ip = ia.getHostAddress();
									boolean fl = false;
									// For server "host.local." and name "Office._ipp._tcp.local.",
									// dupId is "host_Office._ipp._tcp.local.". That is the same
									// pid given to new printers below, so a service seen in a
									// later batch, or from a second address, is not added again.
									String dupId = (server.indexOf(".") > 0 ? server.substring(0, server.indexOf(".")) : server) + "_" + name;
									for (int i = 0; i < printers.size(); i++) {
										Printer printer = printers.get(i);
										for (Iterator<String> it = printer.id.iterator(); it.hasNext(); ) {
											String pid = it.next();
											if (pid.equals(name) || pid.equals(dupId)) {
												fl = true;
												break;
											}
										}
										if (fl) {
											break;
										}
									}
									if (!fl) {
										// An IPv6 literal is put in brackets so it can be used
										// inside the URIs below.
										if (ia.getAddress().length != 4) {
											ip = "[" + ip + "]";
										}
										String product = "";
										String title = "";
										String description = "";
										String path = "";
										// en2 is the server's first label, for example "host" from
										// "host.local.". It serves as the pid prefix and the
										// default owner name.
										String en2 = server;
										int i2 = en2.indexOf(".");
										if (i2 > 0) {
											en2 = en2.substring(0, i2);
										}
										if (name.endsWith(PRINTHAND_CLIENT_SRV)) {
											HttpURLConnection con = null;
											try {
												// An advertised port of 25654 is replaced with 13924
												// for both the HTTP request and the ptp URI.
												if (port == 25654) port = 13924;
												try {
													// The discovery timeout is applied separately to
													// connecting and to reading.
													con = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/printers").openConnection();
													con.setConnectTimeout(timeout);
													con.setReadTimeout(timeout);
													
													con.setDoInput(true);
													con.setDoOutput(false);
													con.setUseCaches(false);
												    con.setRequestMethod("GET");
												    con.setRequestProperty("Connection", "close");
												    int code = con.getResponseCode();
					
												    if (code == HttpURLConnection.HTTP_OK) {
												    	// Each "printer" element under "printers" becomes a
												    	// Printer whose id comes from readFromXml. It is
												    	// reached through a PrintHand-client transport at
												    	// the host's ptp URI.
												    	Element eroot = XmlUtil.getDocument(con.getInputStream()).getDocumentElement();
												    	Element eprinters = XmlUtil.getFirstElement(eroot, "printers");
														if (printers != null) {
															NodeList nl = eprinters.getElementsByTagName("printer");
															
															for (int n = 0, num = nl.getLength(); n < num; n++) {
																Element el = (Element) nl.item(n);
																
																Printer printer = new Printer(5);
																String pid = printer.readFromXml(el, name);
																
																TransportType transportType = new TransportTypePHClient(
																		pid, 
																		"ptp://" + ip + ":" + port, 
																		userAgent, 
																		el);
																
																printer.addTransportType(transportType);
																		
																printer.online = true;
																printer.owner = new User();
																
																int z = en2.indexOf(".local");
																if (z > 0) {
																	en2 = en2.substring(0, z).trim();
																}
																
																printer.owner.name = en2;
																	
																// With rq_pid set, only printers whose returned id
																// was requested are added and reported.
																if (rq_pid == null || rq_pid.contains(pid)) {
																	synchronized (printers) {
																		printers.add(printer);
																	}
																	status.printerReceived(printer);
																}
															}
														}
												    }
												} catch (Exception ex) {
													ex.printStackTrace();
													PrintersManager.reportThrowable(ex);
												}
											} finally {
												if (con != null) {
													con.disconnect();
												}
											}
											// These printers skip TXT parsing, and the loop moves
											// on to the next source address.
											continue;
										} else if (name.endsWith(SLS_SRV)) {
											// The name is split on dots. For each label containing
											// "SLSID:", the text after its last "SLSID:" is passed
											// on, so "xSLSID:abc" yields "abc".
											String[] vals = name.split("\\.");
											for (String string : vals) {
												if (string.contains("SLSID:")) {
													int b = string.lastIndexOf("SLSID:");
													PrintersManager.slsServer(string.substring(b+6));
												}
											}
											continue;
										}
										Hashtable<String, String> dat = new Hashtable<String, String>();
										int pos;
										byte val[] = rt.getText();
										if (val != null) {
											// TXT data: length-prefixed "key=value" strings
											for (pos = 0; pos < val.length; ) {
												int len = val[pos++] & 0xff;
												// A trailing length byte with no data ends parsing,
												// and a length running past the end is cut to the
												// bytes left.
												if (pos >= val.length) {
													break;
												}
												if (pos + len > val.length) {
													len = val.length - pos;
												}
												String tk = new String(val, pos, len, "UTF-8");
												String nm, vl;
												int z = tk.indexOf("=");
												// A string with no "=" becomes a key with an empty
												// value.
												if (z < 0) {
													nm = tk;
												} else {
													nm = tk.substring(0, z);
												}
												if (z < 0) {
													vl = "";
												} else {
													vl = tk.substring(z + 1);
												}
												     if ("rp".equals(nm))   path        = vl.trim();
												else if ("ty".equals(nm))   title       = vl.trim();
												else if ("note".equals(nm)) description = vl.trim();
												else if ("product".equals(nm)) product   = vl.trim();
												// Every key goes into the capabilities, and a later
												// repeat overwrites an earlier one.
												dat.put(nm, vl);
												pos += len;
											}
										}
										String prd = product.toLowerCase();
										// Product strings naming generic drivers are dropped, so
										// the title falls back to other sources below.
										if ((prd.indexOf("gpl") >= 0) || (prd.indexOf("cups") >= 0) || (prd.indexOf("generic") >= 0)
												|| (prd.indexOf("gutenprint") >= 0) || (prd.indexOf("foomatic") >= 0) || (prd.indexOf("ghostscript") >= 0)) {
											product = "";
										}
										String pid = en2 + "_" + name;
										TransportType transportType = null;
										// The path always gets a leading slash, so an empty or
										// missing rp becomes "/".
										if (!path.startsWith("/")) {
											path = "/" + path;
										}
										// The first matching service label decides the transport,
										// checked in this order. IPP passes the path separately to
										// its check, while LPD appends the path to the URI.
										if (name.indexOf("._ipp") > 0) {
											String uri = "ipp://" + ip + ":" + port;
											transportType = getTransportTypeIppWithCheck(pid, uri, path, userAgent);
										} else if (name.indexOf("._pdl") > 0) {
											String uri = "pdl://" + ip + ":" + port;
											transportType = new TransportTypeRAW(pid, uri);
										} else if (name.indexOf("._printer") > 0) {
											String uri = "lpd://" + ip + ":" + port + path;
											transportType = new TransportTypeLPD(pid, uri);
										} else if (name.indexOf("._canon-bjnp1") > 0) {
											String uri = "bjnp://" + ip + ":" + port;
											transportType = new TransportTypeBJNP(pid, uri);
										} else continue;
										int z = name.indexOf("._ipp");
										if (z < 0) z = name.indexOf("._pdl");
										if (z < 0) z = name.indexOf("._printer");
										if (z < 0) z = name.indexOf("._canon-bjnp1");
										if (z >= 0) {
											name = name.substring(0, z).trim();
											// In the "title@owner" form, "Office@host" gives title
											// "Office" and owner "host". Otherwise the owner is
											// the TXT "inetname", or the server label when that is
											// absent.
											z = name.indexOf("@");
											if (z > 0) {
												title = name.substring(0, z).trim();
												name  = name.substring(z + 1).trim();
											} else {
												String hst = (String) dat.get("inetname");
												if (hst == null) {
													name = en2;
												} else {
													name = hst;
												}
											}
											// Title falls back from the "@" part or TXT "ty", to
											// the product, to the owner name. Product takes the
											// title when it is empty or the title ends with it:
											// product "" and title "HP X" gives product "HP X".
											if ("".equals(title)) title = product;
											if ("".equals(title)) title = name;
											title = clearPrinterModelName(title);
											if ("".equals(product) || title.endsWith(product)) product = title;
											product = clearPrinterModelName(product);
											
											if (transportType != null) {
												Printer p = new Printer(0);		
												p.addTransportType(transportType);
												p.owner = new User();
												p.id.add(pid);
												p.online = true;
												p.owner.name = name;
												p.title = title;
												p.model = product;
												p.description = description;
												p.capabilities = dat;											
												// The printers list is shared, so additions hold its
												// lock. The id added is pid, which the duplicate
												// check above matches.
												synchronized (printers) {
													printers.add(p);
												}
												status.printerReceived(p);
											}
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
									PrintersManager.reportThrowable(ex);
								}
							}
						}
					}
				}
			}
		}
		// Reached after the loop ends or after a setup error.
		releaseWifiLock();
		status.finish(getClass().getName());
	}

	/**
	 * Clearing wl makes a second call do nothing; a failed release is only reported.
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
