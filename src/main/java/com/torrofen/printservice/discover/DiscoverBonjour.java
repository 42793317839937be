/*
 * Discovers network printers with DNS service discovery over multicast DNS. The sender thread
 * sends PTR queries for a fixed list of service types, both multicast and broadcast, while run()
 * takes the datagrams that the socket threads leave in packets. run() caches the PTR, SRV, TXT and
 * address answers by name, and starts one-shot query threads for any record still missing, which
 * rec_rq keeps from repeating. Each service that has an SRV, a TXT and at least one address
 * becomes Printer objects reported through status, or an SLS id handed to PrintersManager. Every
 * loop stops once destroyed[0] is set under the array's own lock, which destroy() and the end of
 * run() both do.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printhandutils.XmlUtil;
import com.torrofen.printservice.IDiscoverHandler;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypePHClient;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.mdns.DnsPacketIn;
import com.torrofen.printservice.mdns.DnsPacketOut;
import com.torrofen.printservice.mdns.DnsQuestion;
import com.torrofen.printservice.mdns.DnsRecord;
import com.torrofen.printservice.mdns.DnsRecordAddress;
import com.torrofen.printservice.mdns.DnsRecordPointer;
import com.torrofen.printservice.mdns.DnsRecordService;
import com.torrofen.printservice.mdns.DnsRecordText;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.secure.HttpTransportUnsecured;
import com.torrofen.printservice.util.User;

import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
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

	public static final String PRINTHAND_CLIENT_SRV = "_printhand._tcp.local.";
	public static final String SLS_SRV = "_dynamix_sls._tcp.local.";
	
	@SuppressWarnings("hiding")
	private static final String[] SRV_LST = new String[]{
		"_pdl-datastream._tcp.local.",
		"_canon-bjnp1._tcp.local.",
		"_printer._tcp.local.",
		"_ipp._tcp.local.",
		"_printhand._tcp.local.",
		SLS_SRV,		
		};

	/**
	 * Sends three rounds one second apart; each round is a multicast pass over the interface
	 * sockets, then a broadcast pass through socket 0.
	 */
	private Thread sender = new Thread() {

		@Override
		public void run() {

			for (int p = 0; p < 3; ++p) {

				// multicast
				for (int i = 0; i < SRV_LST.length; ++i) {

					synchronized (destroyed) {
						if (destroyed[0]) {
							return;
						}
					}

					try {
						
						// With a requested id set, a service type is queried only if some
						// requested id contains it; an id ending in "._ipp._tcp.local." would
						// limit the queries to the IPP type.
						boolean send = true;
						if (rq_pid != null) {
							send = false;
							for (String pid : rq_pid) {
								if (pid.indexOf(SRV_LST[i]) >= 0) {
									send = true;
									break;
								}
							}
						}

						if (!send) {
							continue;
						}

						DnsPacketOut out = new DnsPacketOut(0, false);
						out.addQuestion(new DnsQuestion(SRV_LST[i], 12, 1)); // PTR

						// socket 0 is only used on its own when no interface socket exists
						for (int j = sockets.size() > 1 ? 1 : 0; j < sockets.size(); ++j) {

							synchronized (destroyed) {
								if (destroyed[0]) {
									return;
								}
							}

							SocketThread st = sockets.get(j);

							if (st.ia == null || st.ia.getAddress().length == 4) {
								DatagramPacket packet = out.createPacket();
								packet.setAddress(InetAddress.getByName("224.0.0.251"));
								packet.setPort(5353);
								st.send(packet);
							} else {
								DatagramPacket packet = out.createPacket();
								packet.setAddress(InetAddress.getByName("FF02::FB"));
								packet.setPort(5353);
								st.send(packet);
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportThrowable(e);
					}

				}

				// broadcast
				Vector<InetAddress> bal = getBroadcastAdrresses();
				// Sends the same PTR query to every broadcast address through the unbound socket
				// 0, applying the same requested-id filter as the multicast pass.
				for (int i = 0; i < SRV_LST.length; ++i) {

					synchronized (destroyed) {
						if (destroyed[0]) {
							return;
						}
					}

					try {

						boolean send = true;
						if (rq_pid != null) {
							send = false;
							for (String pid : rq_pid) {
								if (pid.indexOf(SRV_LST[i]) >= 0) {
									send = true;
									break;
								}
							}
						}

						if (!send) {
							continue;
						}

						SocketThread st = sockets.get(0);
						
						DnsPacketOut out = new DnsPacketOut(0, false);
						out.addQuestion(new DnsQuestion(SRV_LST[i], 12, 1)); // PTR
						for (int j = 0; j < bal.size(); ++j) {

							synchronized (destroyed) {
								if (destroyed[0]) {
									return;
								}
							}
							
							DatagramPacket packet = out.createPacket();
							
							packet.setAddress(bal.get(j));
							packet.setPort(5353);
							st.send(packet);
							
						}

					} catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportThrowable(e);
					}

				}

				// An interrupt only cuts the pause short; the next destroyed check ends the
				// thread.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// skip
				}
			}
		}
	};
	
	/**
	 * Handed to the IPP transport check and to each client transport built from a _printhand
	 * listing.
	 */
	private String userAgent;
	
	public DiscoverBonjour(Context context, int timeout, String userAgent, IDiscoverHandler status, Set<String> rq_pid) {
        super(context, timeout, status, "bonjour", rq_pid);
        // Overrides the receive buffer size field inherited from the parent class.
        receiverBufSize = 8972;
        this.userAgent = userAgent;
	}

	/**
	 * The flag write waits for run()'s setup block, because both lock destroyed. So the interrupt
	 * loop below sees every socket added to the list. Interrupting this thread wakes
	 * packets.wait() in run().
	 */
	@Override
	public void destroy() {
		synchronized (destroyed) {
			destroyed[0] = true;
		}
		int i;
		for (i = 0; i < sockets.size(); ++i) {
			sockets.get(i).interrupt();
		}
		interrupt();
	}

	@Override
	public void run() {

		super.run();
		
		String last_error = null;

		status.start(getClass().getName());
		
		synchronized (destroyed) {

			try {

				// The Wi-Fi lock is held for the whole discovery and released by
				// releaseWifiLock(). A failure to create or acquire it is reported and discovery
				// goes on without it.
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

				if (wm != null) {
					try {
						wl = wm.createWifiLock("printservice");
						wl.acquire();
					} catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportThrowable(e);
					}
				}

				Vector<NetworkInterfaceData> snil = getActiveNetworkInterfaces();
				
				// An empty interface list ends discovery at once. A null list goes on with only
				// the unbound socket.
				if (snil != null && snil.size() == 0) {
					releaseWifiLock();
					status.finish(getClass().getName());
					return; 
				}

				// Socket 0 is unbound and always first in the list. It carries every broadcast
				// send, and it sends multicast only when it is the only socket.
				SocketThread st = new SocketThread(null, null);
				st.start();
				sockets.add(st);
				
				if (snil != null) {
					for (int i = 0; i < snil.size(); ++i) {
						NetworkInterfaceData nid = snil.get(i);
						// Each multicast-capable interface gets one socket per IPv4 address plus
						// one for its IPv6 link-local address. A socket that fails to open is
						// reported with its address and interface and left out.
						if (nid.is_multicast) {
							if (nid.ipv4_addresses != null) {
								for (int j = 0; j < nid.ipv4_addresses.size(); ++j) {
									try {
										st = new SocketThread(nid.ipv4_addresses.get(j), nid.iface);
										st.start();
										sockets.add(st);
									} catch (Exception e) {
										e.printStackTrace();
										PrintersManager.reportThrowable(e, "ip: "+nid.ipv4_addresses.get(j)+" iface: "+nid.iface);
									}
								}
							}

							if (nid.ipv6_linklocal_address != null) {
								try {
									st = new SocketThread(nid.ipv6_linklocal_address, nid.iface);
									st.start();
									sockets.add(st);
								} catch (Exception e) {
									e.printStackTrace();
									PrintersManager.reportThrowable(e, "ip: "+nid.ipv6_linklocal_address+" iface: "+nid.iface);
								}
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A non-null last_error skips the whole receive phase and goes straight to
				// cleanup.
				last_error = e.getMessage();
				PrintersManager.reportThrowable(e);
			}

		}

		if (last_error == null) {

			// These caches last across packet batches. Pointer, service and text records are keyed
			// by service instance name, and the address lists are keyed by host name.
			Hashtable<String, DnsRecordPointer> rec_p = new Hashtable<String, DnsRecordPointer>();
			Hashtable<String, DnsRecordService> rec_s = new Hashtable<String, DnsRecordService>();
			Hashtable<String, DnsRecordText> rec_t = new Hashtable<String, DnsRecordText>();
			Hashtable<String, Vector<InetAddress>> rec_a4 = new Hashtable<String, Vector<InetAddress>>();
			Hashtable<String, Vector<InetAddress>> rec_a6 = new Hashtable<String, Vector<InetAddress>>();

			// Holds keys "srv:", "txt:", "adl4:" or "adl6:" plus a name for follow-up queries
			// already sent, so each is sent once. A matching answer removes its key so the query
			// can be sent again later.
			HashSet<String> rec_rq = new HashSet<String>();

			// Started only after the socket list is complete, because the sender walks it by
			// index.
			sender.start();

			while (true) {

				synchronized (destroyed) {
					if (destroyed[0]) {
						break;
					}
				}

				Object pl[];

				synchronized (packets) {
					if (packets.size() == 0) {
						int nn = 0;
						for (int i = 0; i < sockets.size(); ++i) {
							if (sockets.get(i).isAlive()) {
								++nn;
							}
						}
						// Sleeps until notified or interrupted only while every socket thread is
						// alive. If some have ended, it yields and polls instead. If none are
						// alive, it falls through with an empty array and stops.
						if (nn == sockets.size()) {
							try {
								packets.wait();
							} catch (InterruptedException e) {
							} 
						} else {
							if (nn > 0) {
								Thread.yield();
								continue;
							}
						}
					}
					// Takes a snapshot and clears the queue under the lock, so parsing happens
					// without blocking the socket threads.
					pl = packets.toArray();
					packets.clear();
				}

				// An empty batch means the wait ended through an interrupt, notify or dead sockets
				// with nothing queued, and that ends the loop.
				if (pl.length == 0) {
					break;
				}

				Enumeration<String> en;

				for (int i = 0; i < pl.length; ++i) {

					synchronized (destroyed) {
						if (destroyed[0]) {
							break;
						}
					}

					try {

						// The sender's address length (4 or 16 bytes) decides which address
						// records are kept and whether A or AAAA is asked next.
						InetAddress sa = ((DatagramPacket) pl[i]).getAddress();
						
						DnsPacketIn in = new DnsPacketIn(((DatagramPacket) pl[i]));
						if (!in.isResponse()) {
							continue;
						}
						List<DnsRecord> al = in.getAnswers();
						for (int j = 0; j < al.size(); ++j) {

							DnsRecord rec = al.get(j);
							switch (rec.getType()) {
								// A pointer is kept only if its alias ends in a listed service
								// type and, with requested ids set, some id contains the alias.
								// Storing it clears its "srv:" and "txt:" keys so those queries
								// can go out again.
								case 12: { // PTR
									DnsRecordPointer ptr = (DnsRecordPointer) rec;
									String name = ptr.getAlias();
									for (int s = 0; s < SRV_LST.length; ++s) {
										if (name.endsWith(SRV_LST[s])) {
											boolean match = rq_pid == null;
											if (!match) {
												for (String pid : rq_pid) {
													if (pid.contains(name)) {
														match = true;
														break;
													}
												}
											}
											if (match) {
												rec_p.put(name, ptr);
												rec_rq.remove("srv:"+name);
												rec_rq.remove("txt:"+name);
											}
											break;
										}
									}
									break;
								}
								// A kept SRV record clears the address-request key for its target
								// host, in the address family of the packet's sender.
								case 33: { // SRV
									DnsRecordService srv = (DnsRecordService) rec;
									String name = srv.getName();
									for (int s = 0; s < SRV_LST.length; ++s) {
										if (name.endsWith(SRV_LST[s])) {
											boolean match = rq_pid == null;
											if (!match) {
												for (String pid : rq_pid) {
													if (pid.contains(name)) {
														match = true;
														break;
													}
												}
											}
											if (match) {
												rec_s.put(name, srv);
												if (sa.getAddress().length == 4) {
													rec_rq.remove("adl4:"+srv.getServer());
												} else {
													rec_rq.remove("adl6:"+srv.getServer());
												}
											}
											break;
										}
									}
									break;
								}
								// Unlike PTR and SRV, this match ignores case. Only the first TXT
								// record per name is kept; later ones are ignored.
								case 16: { // TXT
									DnsRecordText txt = (DnsRecordText) rec;
									String name = txt.getName();
									for (int s = 0; s < SRV_LST.length; ++s) {
										if (name.endsWith(SRV_LST[s])) {
											boolean match = rq_pid == null;
											if (!match) {
												for (String pid : rq_pid) {
													if (pid.toLowerCase().contains(name.toLowerCase())) {
														match = true;
														break;
													}
												}
											}
											if (match) {
												if (rec_t.get(name) == null) {
													rec_t.put(name, txt);
												}
											}
											break;
										}
									}
									break;
								}
								// Keeps an A record only when it arrived over IPv4. Addresses with
								// the same raw bytes are stored once per host name.
								case 1: { // A
									String name = ((DnsRecordAddress) rec).getName();
									InetAddress addr4 = ((DnsRecordAddress) rec).getAddress();
									if (sa.getAddress().length == addr4.getAddress().length) {
										Vector<InetAddress> adl4 = rec_a4.get(name);
										if (adl4 == null) {
											adl4 = new Vector<InetAddress>();
											rec_a4.put(name, adl4);
										}
										boolean afl = true;
										for (int l = 0; l < adl4.size(); ++l) {
											if (Arrays.equals(addr4.getAddress(), adl4.get(l).getAddress())) {
												afl = false;
												break;
											}
										}
										if (afl) {
											adl4.add(addr4);
										}
									}
									break;
								}
								case 28: { // AAAA
									String name = ((DnsRecordAddress) rec).getName();
									InetAddress addr6 = ((DnsRecordAddress) rec).getAddress();
									if (sa.getAddress().length == addr6.getAddress().length) {
										// A link-local IPv6 address is rebuilt with the sender's
										// scope id, which ties it to the interface it was heard
										// on. The cast is valid because the sender's address is 16
										// bytes here.
										if (addr6.isLinkLocalAddress()) {
											addr6 = Inet6Address.getByAddress(null, addr6.getAddress(), ((Inet6Address) sa).getScopeId());
										}
										Vector<InetAddress> adl6 = rec_a6.get(name);
										if (adl6 == null) {
											adl6 = new Vector<InetAddress>();
											rec_a6.put(name, adl6);
										}
										boolean afl = true;
										for (int l = 0; l < adl6.size(); ++l) {
											if (Arrays.equals(addr6.getAddress(), adl6.get(l).getAddress())) {
												afl = false;
												break;
											}
										}
										if (afl) {
											adl6.add(addr6);
										}
									}
									break;
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportThrowable(e);
					}
				
					// After every packet, walks all known pointers and asks for each missing SRV,
					// TXT or address record. The try is per key, so one failure does not stop the
					// walk.
					en = rec_p.keys();
					while (en.hasMoreElements()) {

						synchronized (destroyed) {
							if (destroyed[0]) {
								break;
							}
						}

						try {

							InetAddress sa = ((DatagramPacket) pl[i]).getAddress();
							String key = en.nextElement();
							
							DnsRecordService srv = rec_s.get(key);
							
							if (srv == null) {
								// The key is added before the thread starts, so later walks do not
								// start a second query for the same name.
								if (!rec_rq.contains("srv:"+key)) {
									rec_rq.add("srv:"+key);
									// Sends the SRV question the way the sender does: multicast on
									// the interface sockets, then broadcast through socket 0.
									Thread th = new Thread() {
										@Override
										public void run() {
											try {
												DnsPacketOut out = new DnsPacketOut(0, false);
												out.addQuestion(new DnsQuestion(key, 33, 1)); // SRV
												for (int j = sockets.size() > 1 ? 1 : 0; j < sockets.size(); ++j) {
													synchronized (destroyed) {
														if (destroyed[0]) {
															return;
														}
													}
													SocketThread st = sockets.get(j);
													if (st.ia == null || st.ia.getAddress().length == 4) {
														DatagramPacket packet = out.createPacket();
														packet.setAddress(InetAddress.getByName("224.0.0.251"));
														packet.setPort(5353);
														st.send(packet);
													} else {
														DatagramPacket packet = out.createPacket();
														packet.setAddress(InetAddress.getByName("FF02::FB"));
														packet.setPort(5353);
														st.send(packet);
													}
												}

												Vector<InetAddress> bal = getBroadcastAdrresses();
												SocketThread st = sockets.get(0);
												for (int j = 0; j < bal.size(); ++j) {

													synchronized (destroyed) {
														if (destroyed[0]) {
															return;
														}
													}

													DatagramPacket packet = out.createPacket();
													
													packet.setAddress(bal.get(j));
													packet.setPort(5353);
													st.send(packet);

												}

											} catch (Exception e) {
												e.printStackTrace();
												PrintersManager.reportThrowable(e);
											}
										}
									};
									th.start();
								}
							}

							DnsRecordText txt = rec_t.get(key);
							if (txt == null) {
								
								if (!rec_rq.contains("txt:"+key)) {
									rec_rq.add("txt:"+key);
									Thread th = new Thread() {
										@Override
										public void run() {
											try {
												DnsPacketOut out = new DnsPacketOut(0, false);
												out.addQuestion(new DnsQuestion(key, 16, 1)); // TXT
												for (int j = sockets.size() > 1 ? 1 : 0; j < sockets.size(); ++j) {
													synchronized (destroyed) {
														if (destroyed[0]) {
															return;
														}
													}
													SocketThread st = sockets.get(j);
													if (st.ia == null || st.ia.getAddress().length == 4) {
														DatagramPacket packet = out.createPacket();
														packet.setAddress(InetAddress.getByName("224.0.0.251"));
														packet.setPort(5353);
														st.send(packet);
													} else {
														DatagramPacket packet = out.createPacket();
														packet.setAddress(InetAddress.getByName("FF02::FB"));
														packet.setPort(5353);
														st.send(packet);
													}
												}

												Vector<InetAddress> bal = getBroadcastAdrresses();
												SocketThread st = sockets.get(0);
												for (int j = 0; j < bal.size(); ++j) {

													synchronized (destroyed) {
														if (destroyed[0]) {
															return;
														}
													}

													DatagramPacket packet = out.createPacket();
													
													packet.setAddress(bal.get(j));
													packet.setPort(5353);
													st.send(packet);

												}

											} catch (Exception e) {
												e.printStackTrace();
												PrintersManager.reportThrowable(e);
											}
										}
									};
									th.start();
								}
							}

							// An address query needs the SRV record first, because the host name
							// comes from its target.
							if (srv != null) {

								String name = srv.getServer();
								if (sa.getAddress().length == 4) {
									Vector<InetAddress> adl4 = rec_a4.get(name);
									if (adl4 == null) {
										if (!rec_rq.contains("adl4:"+name)) {
											rec_rq.add("adl4:"+name);
											Thread th = new Thread() {
												@Override
												public void run() {
													try {
														DnsPacketOut out = new DnsPacketOut(0, false);
														out.addQuestion(new DnsQuestion(name, 1, 1)); // A
														for (int j = sockets.size() > 1 ? 1 : 0; j < sockets.size(); ++j) {
															synchronized (destroyed) {
																if (destroyed[0]) {
																	return;
																}
															}
															SocketThread st = sockets.get(j);
															// The A question goes only to the unbound and IPv4
															// sockets before the broadcast pass.
															if (st.ia == null || st.ia.getAddress().length == 4) {
																DatagramPacket packet = out.createPacket();
																packet.setAddress(InetAddress.getByName("224.0.0.251"));
																packet.setPort(5353);
																st.send(packet);
															}
														}

														Vector<InetAddress> bal = getBroadcastAdrresses();
														SocketThread st = sockets.get(0);
														for (int j = 0; j < bal.size(); ++j) {

															synchronized (destroyed) {
																if (destroyed[0]) {
																	return;
																}
															}

															DatagramPacket packet = out.createPacket();
															
															packet.setAddress(bal.get(j));
															packet.setPort(5353);
															st.send(packet);

														}

													} catch (Exception e) {
														e.printStackTrace();
														PrintersManager.reportThrowable(e);
													}
												}
											};
											th.start();
										}
									}

								} else {
									Vector<InetAddress> adl6 = rec_a6.get(name);
									if (adl6 == null) {
										if (!rec_rq.contains("adl6:"+name)) {
											rec_rq.add("adl6:"+name);
											Thread th = new Thread() {
												@Override
												public void run() {
													try {
														DnsPacketOut out = new DnsPacketOut(0, false);
														out.addQuestion(new DnsQuestion(name, 28, 1)); // AAAA
														for (int j = sockets.size() > 1 ? 1 : 0; j < sockets.size(); ++j) {
															synchronized (destroyed) {
																if (destroyed[0]) {
																	return;
																}
															}
															SocketThread st = sockets.get(j);
															// The AAAA question goes only to IPv6-bound sockets,
															// yet is still broadcast through socket 0.
															if (st.ia != null && st.ia.getAddress().length != 4) {
																DatagramPacket packet = out.createPacket();
																packet.setAddress(InetAddress.getByName("FF02::FB"));
																packet.setPort(5353);
																st.send(packet);
															}
														}

														Vector<InetAddress> bal = getBroadcastAdrresses();
														SocketThread st = sockets.get(0);
														for (int j = 0; j < bal.size(); ++j) {

															synchronized (destroyed) {
																if (destroyed[0]) {
																	return;
																}
															}

															DatagramPacket packet = out.createPacket();
															
															packet.setAddress(bal.get(j));
															packet.setPort(5353);
															st.send(packet);

														}

													} catch (Exception e) {
														e.printStackTrace();
														PrintersManager.reportThrowable(e);
													}
												}
											};
											th.start();
										}
									}
										
								}

							}

						} catch (Exception e) {
							e.printStackTrace();
							PrintersManager.reportThrowable(e);
						}

					}
				}

				// Runs after every batch. It builds printers from each service that has both a TXT
				// record and at least one address for its SRV target.
				en = rec_s.keys();
				while (en.hasMoreElements()) {

					synchronized (destroyed) {
						if (destroyed[0]) {
							break;
						}
					}

					String key = en.nextElement();
					DnsRecordService srv = rec_s.get(key);
					DnsRecordText txt = rec_t.get(key);

					if (txt != null) {
						
						// IPv4 addresses come before IPv6 ones. Each address is tried as its own
						// candidate.
						Vector<InetAddress> addrl = new Vector<InetAddress>();
						
						Vector<InetAddress> adl4 = rec_a4.get(srv.getServer());
						if (adl4 != null) {
							addrl.addAll(adl4);
						}

						Vector<InetAddress> adl6 = rec_a6.get(srv.getServer());
						if (adl6 != null) {
							addrl.addAll(adl6);
						}

						if (addrl.size() != 0) {

							for (int ii = 0; ii < addrl.size(); ++ii) {

								try {

									String name = srv.getName();
									String server = srv.getServer();

									int port = srv.getPort();
									InetAddress ia = addrl.get(ii);
									String ip = ia.getHostAddress();

									boolean fl = false;
									// For server "desk-pr.local." and name "Lab._ipp._tcp.local."
									// the id is "bonjour_desk-pr_Lab._ipp._tcp.local.". Once one
									// address of a service produces a printer, its other addresses
									// and later batches are skipped by this check.
									String dupId = "bonjour_" + (server.indexOf(".") > 0 ? server.substring(0, server.indexOf(".")) : server) + "_" + name;
									// The instance name matched here prevents duplicates both for
									// PrintHand client entries whose id is that name and for regular
									// printers, whose id has "bonjour_" and the host in front of it.
									for (int j = 0; j < printers.size(); ++j) {
										Iterator<String> it = printers.get(j).id.iterator();
										while (it.hasNext()) {
											String id = it.next();
											if (id.equals(name) || id.equals(dupId)) {
												fl = true;
												break;
											}
										}
									}
									if (fl) {
										continue;
									}

									// IPv6 literals are bracketed so they can sit in the host:port
									// URIs built below.
									if (ia.getAddress().length != 4) {
										ip = "[" + ip + "]";
									}
									
									String host = server;
									int q = host.indexOf(".");
									if (q > 0) {
										host = host.substring(0, q);
									}
									
									// Only IPv4 addresses are used for the _printhand branch. It
									// fetches /printers over plain HTTP with a 3000 ms timeout and
									// closes the connection. Each printer element of the XML reply
									// becomes a Printer whose id comes from readFromXml. The
									// continue inside the try still runs the finally, so the
									// connection is always disconnected.
									if (name.endsWith("_printhand._tcp.local.")) {
										
										// PrintHand Client Printer
										HttpTransportBase http = null;
										try {
											if (ia.getAddress().length == 4) { 
												if (port == 25654) {
													port = 13924;
												}
												String adress = "http://" + ip + ":" + port + "/printers";
												http = new HttpTransportUnsecured(context);
												http.setTimeout(3000);
												http.setDoInput(true);
												http.setDoOutput(false);
												http.setUseCaches(false);
												http.addRequestProperty("Connection", "close");
												http.get(adress);
												http.getResponse();
												if (http.isHttpOk()) {
													Element eroot = XmlUtil.getDocument(http.getInputStream()).getDocumentElement();
													Element eprinters = XmlUtil.getFirstElement(eroot, "printers");
													if (eprinters == null) {
														continue;
													}
													NodeList nl = eprinters.getElementsByTagName("printer");
													for (int i = 0, l = nl.getLength(); i < l; ++i) {
														Element el = (Element) nl.item(i);
														Printer printer = new Printer(5);
														String pid = printer.readFromXml(el, name);							
														TransportType transportType = new TransportTypePHClient(pid, "ptp://" + ip + ":" + port, userAgent, el);
														printer.addTransportType(transportType);
														printer.online = true;
														printer.owner = new User();
														int z = host.indexOf(".local");
														if (z > 0) {
															host = host.substring(0, z).trim();
														}
														printer.owner.name = host;
														printer.description = ip;
														// With requested ids, a listed printer is kept if
														// its id matches with or without the "bonjour_"
														// prefix.
														if (rq_pid == null || rq_pid.contains(pid) || rq_pid.contains(pid.replace("bonjour_", ""))) {
															synchronized (printers) {
																printers.add(printer);
															}
															status.printerReceived(printer);
														}
													}
													
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
											PrintersManager.reportThrowable(e);
										} finally {
											if (http != null) {
												http.disconnect();
											}
										}
									} else if (name.endsWith("_dynamix_sls._tcp.local.")) {
										// SLS server announcement
										String[] vals = name.split("\\.");
										// An SLS announcement creates no printer. Each
										// dot-separated label containing "SLSID:" passes the text
										// after its last "SLSID:" to PrintersManager.slsServer, so
										// the label "srv SLSID:42" passes "42".
										for (String string : vals) {
											if (string.contains("SLSID:")) {
												PrintersManager.slsServer(string.substring(string.lastIndexOf("SLSID:") + 6));
											}
										}
									} else {

										String path = "";
										String title = "";
										String description = "";
										String product = "";

										Hashtable<String, String> dat = new Hashtable<String, String>();

										// TXT data is a run of length-prefixed strings. The string
										// "rp=ipp/print" with length byte 12 sets path to
										// "ipp/print", which becomes "/ipp/print" below. A string
										// longer than the bytes left is cut to what remains. A
										// trailing length byte with nothing after it ends parsing.
										// An entry without '=' is stored with an empty value.
										byte[] text = txt.getText();
										if (text != null) {
											for (int pos = 0; pos < text.length;) {
												int len1 = text[pos++] & 0xFF;
												if (pos >= text.length) {
													break;
												}
												int len = len1;
												if (pos + len1 > text.length) {
													len = text.length - pos;
												}
												String tk = new String(text, pos, len, "UTF-8");
												int z = tk.indexOf("=");
												String nm = z < 0 ? tk : tk.substring(0, z);
												String vl = z < 0 ? "" : tk.substring(z + 1);
												if ("rp".equals(nm)) {
													path = vl.trim();
												} else if ("ty".equals(nm)) {
													title = vl.trim();
												} else if ("note".equals(nm)) {
													description = vl.trim();
												} else if ("product".equals(nm)) {
													product = vl.trim();
												}
												dat.put(nm, vl);
												pos += len;
											}
										}

										// A product string containing any of the listed generic
										// driver words is dropped, so the title falls back to
										// other sources.
										String prd = product.toLowerCase();
										if (prd.indexOf("gpl") >= 0 || prd.indexOf("cups") >= 0 || prd.indexOf("generic") >= 0 
												|| prd.indexOf("gutenprint") >= 0 || prd.indexOf("foomatic") >= 0 || prd.indexOf("ghostscript") >= 0) {
											product = "";
										}
										
										String pid = "bonjour_" + host + "_" + name;

										if (!path.startsWith("/")) {
											path = "/" + path;
										}

										TransportType transportType = null;
										// The transport follows the service type in the instance
										// name, checked in this order. An SRV port of 0 becomes
										// 631 for IPP, 9100 for pdl and 515 for LPD; the bjnp port
										// is used as given. Any other type leaves transportType
										// null, and no printer is added.
										if (name.indexOf("._ipp") > 0) {
											if (port == 0) {
												port = 631;
											}
											transportType = getTransportTypeIppWithCheck(pid, "ipp://" + ip + ":" + port, path, userAgent);
										} else if (name.indexOf("._pdl") > 0) {
											if (port == 0) {
												port = 9100;
											}
											transportType = new TransportTypeRAW(pid, "pdl://" + ip + ":" + port);
										} else if (name.indexOf("._printer") > 0) {
											if (port == 0) {
												port = 515;
											}
											transportType = new TransportTypeLPD(pid, "lpd://" + ip + ":" + port + path);
										} else if (name.indexOf("._canon-bjnp1") > 0) {
											transportType = new TransportTypeBJNP(pid, "bjnp://" + ip + ":" + port);
										}

										// Cuts the instance label off at the service type.
										// "Office@host-a._ipp._tcp.local." gives title "Office"
										// and owner "host-a". Without '@', the owner is the TXT
										// inetname, or the short host name if there is none.
										int z = name.indexOf("._ipp");
										if (z < 0) {
											z = name.indexOf("._pdl");
										}
										if (z < 0) {
											z = name.indexOf("._printer");
										}
										if (z < 0) {
											z = name.indexOf("._canon-bjnp1");
										}

										if (z >= 0) {

											name = name.substring(0, z).trim();
											z = name.indexOf("@");
											if (z > 0) {
												title = name.substring(0, z).trim();
												name = name.substring(z + 1).trim();
											} else {
												String hst = dat.get("inetname");
												if (hst == null) {
													name = host;
												} else {
													name = hst;
												}
											}
											
											// Title fallback order: the TXT ty value, then the
											// product, then the owner name.
											if ("".equals(title)) {
												title = product;
											}

											if ("".equals(title)) {
												title = name;
											}

											title = clearPrinterModelName(title);
											
											// The product takes the title when it is empty or when
											// the title already ends with it.
											if ("".equals(product) || title.endsWith(product)) {
												product = title;
											}

											product = clearPrinterModelName(product);

											// A usb_CMD value such as "MFG:X;CMD:PCL,PS;MDL:Y" is
											// replaced by "PCL,PS", the text after "CMD:" up to
											// the next ';' or the end.
											String cmd = dat.get("usb_CMD");
											if (cmd != null && cmd.startsWith("MFG:")) {
												try {
													int k = cmd.indexOf("CMD:");
													int l = cmd.indexOf(";", k + 1);
													if (l < 0) {
														l = cmd.length();
													}
													if (k > 0) {
														dat.put("usb_CMD", cmd.substring(k + 4, l));
													}
												} catch (Exception e) {
													e.printStackTrace();
													PrintersManager.reportThrowable(e);
												}
											}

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
												// Capabilities hold every TXT pair, including the
												// rewritten usb_CMD.
												p.capabilities = dat;
												p.description = ip;

												synchronized (printers) {
													printers.add(p);
												}

												status.printerReceived(p);

											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									PrintersManager.reportThrowable(e);
								}
							}
						}
					}
				}
			}
		}

		// Setting the flag here stops any sender or query thread still running, even when the loop
		// ended because the sockets died.
		synchronized (destroyed) {
			destroyed[0] = true;
		}
		
		releaseWifiLock();

		status.finish(getClass().getName());
	}

	/**
	 * Clearing wl makes a repeated call do nothing. A release failure is reported and wl stays
	 * set.
	 */
	private void releaseWifiLock() {
		if (wl != null) {
			try {
				wl.release();
				wl = null;
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportThrowable(e);
			}
		}
	}

}
