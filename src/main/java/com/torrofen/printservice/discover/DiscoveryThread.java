package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.devices.BjnpAddress;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.devices.LpdAddress;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.mdns.DnsPacketIn;
import com.torrofen.printservice.mdns.DnsPacketOut;
import com.torrofen.printservice.mdns.DnsQuestion;
import com.torrofen.printservice.mdns.DnsRecord;
import com.torrofen.printservice.mdns.DnsRecordAddress;
import com.torrofen.printservice.mdns.DnsRecordPointer;
import com.torrofen.printservice.mdns.DnsRecordService;
import com.torrofen.printservice.mdns.DnsRecordText;
import com.torrofen.printservice.util.UserInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bonjour (mDNS, RFC 6762/6763) printer discovery: asks for the printer service types, follows each
 * instance to its SRV, TXT and address records and reports one printer per instance, with the
 * IPP, raw (pdl-datastream), LPD or Canon BJNP address the service type stands for.
 * Queries go to 224.0.0.251:5353 and to the interface broadcasts, or to the address and port set
 * by the DiscoverThread properties.
 */
public class DiscoveryThread extends Discoverer {

	/**
	 * Each entry keeps its trailing dot. serviceOf matches an instance by the suffix "." + type,
	 * and isWanted looks for the whole string inside a requested id.
	 */
	static final String[] SERVICES = new String[] {
		"_pdl-datastream._tcp.local.",
		"_canon-bjnp1._tcp.local.",
		"_printer._tcp.local.",
		"_ipp._tcp.local.",
	};

	private final String userAgent;
	/** True searches the Wi-Fi Direct group network (p2p interfaces) only, false every other network. */
	private final boolean p2pGroup;

	/**
	 * services and texts are keyed by instance name. addresses is keyed by the SRV target host
	 * name.
	 */
	private final Map<String, DnsRecordService> services = new HashMap<String, DnsRecordService>();
	private final Map<String, DnsRecordText> texts = new HashMap<String, DnsRecordText>();
	private final Map<String, InetAddress> addresses = new HashMap<String, InetAddress>();
	private final Set<String> instances = new HashSet<String>();
	/**
	 * Holds instances already turned into printers, so later answers for them are not asked about
	 * or reported again.
	 */
	private final Set<String> reported = new HashSet<String>();

	public DiscoveryThread(Context context, int timeout, String userAgent, DiscoveryCallback callback, Set<String> printerIds, boolean p2pGroup) {
		super(context, timeout, callback, "bonjour", printerIds);
		this.userAgent = userAgent;
		this.p2pGroup = p2pGroup;
	}

	@Override
	public void run() {
		super.run();
		callback.onDiscoverStarted(getName());
		ProbeThread sender = null;
		try {
			sender = startSender();
			// timeout is in milliseconds and bounds the whole search. The three query rounds go
			// out at about 0, 1 and 2 seconds.
			long end = System.currentTimeMillis() + timeout;
			long nextQuery = 0;
			int rounds = 0;
			while (sender != null && System.currentTimeMillis() < end) {
				// The service types are asked three times, one second apart, since UDP may drop
				// a query or an answer.
				if (rounds < 3 && System.currentTimeMillis() >= nextQuery) {
					DnsPacketOut query = new DnsPacketOut(0, false);
					for (String service : SERVICES) {
						if (isWanted(service)) {
							query.addQuestion(new DnsQuestion(service, DnsRecord.TYPE_PTR, 1));
						}
					}
					send(sender, query);
					rounds++;
					nextQuery = System.currentTimeMillis() + 1000;
				}
				// Waits up to 200 ms for answers. A null result ends the search before the
				// timeout.
				List<DatagramPacket> packets = takeResponses(sender, 200);
				if (packets == null) {
					break;
				}
				for (DatagramPacket packet : packets) {
					read(packet);
				}
				// Follow-up questions are sent only after a batch with answers in it. Nothing is
				// asked again while no answers arrive.
				if (!packets.isEmpty()) {
					followUp(sender);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportError(e);
		} finally {
			finishSearch(sender);
			callback.onDiscoverFinished(getName());
		}
	}

	/** Without requested ids every service type is asked; with them, only the types they name. */
	private boolean isWanted(String service) {
		if (printerIds == null) {
			return true;
		}
		for (String id : printerIds) {
			if (id.indexOf(service) >= 0) {
				return true;
			}
		}
		return false;
	}

	private void read(DatagramPacket packet) {
		try {
			DnsPacketIn in = new DnsPacketIn(packet);
			// Only responses carry records to collect, so query packets are dropped.
			if (!in.isResponse()) {
				return;
			}
			for (DnsRecord record : in.getAnswers()) {
				if (record instanceof DnsRecordPointer) {
					String instance = ((DnsRecordPointer) record).getAlias();
					// Pointers to service types outside SERVICES are ignored.
					if (serviceOf(instance) != null) {
						instances.add(instance);
					}
				} else if (record instanceof DnsRecordService) {
					services.put(record.getName(), (DnsRecordService) record);
				} else if (record instanceof DnsRecordText) {
					texts.put(record.getName(), (DnsRecordText) record);
				} else if (record instanceof DnsRecordAddress) {
					InetAddress address = ((DnsRecordAddress) record).getAddress();
					// an IPv4 address is preferred over an IPv6 one for the same host
					if (address.getAddress().length == 4 || !addresses.containsKey(record.getName())) {
						addresses.put(record.getName(), address);
					}
				}
			}
		} catch (IOException e) {
			// not a DNS packet: skipped
		}
	}

	/** Reports the instances now fully known and asks for what the others still lack. */
	private void followUp(ProbeThread sender) throws IOException {
		DnsPacketOut query = new DnsPacketOut(0, false);
		for (String instance : instances) {
			if (reported.contains(instance)) {
				continue;
			}
			DnsRecordService service = services.get(instance);
			if (service == null) {
				query.addQuestion(new DnsQuestion(instance, DnsRecord.TYPE_SRV, 1));
				query.addQuestion(new DnsQuestion(instance, DnsRecord.TYPE_TXT, 1));
				continue;
			}
			// The address is looked up by the SRV target host, which is why the A question at the
			// next step names the server and not the instance.
			InetAddress address = addresses.get(service.getServer());
			if (address == null) {
				query.addQuestion(new DnsQuestion(service.getServer(), DnsRecord.TYPE_A, 1));
				continue;
			}
			// The instance is marked before the id filter. A filtered-out instance is therefore
			// never asked about again.
			reported.add(instance);
			Printer printer = null;
			// Here printerIds must hold full instance names, while isWanted only needs the service
			// type to occur inside an id.
			if (printerIds == null || printerIds.contains(instance)) {
				printer = createPrinter(instance, service.getServer(), address, service.getPort(), parseText(texts.get(instance)), userAgent);
			}
			if (printer != null) {
				synchronized (printers) {
					printers.add(printer);
				}
				callback.onPrinterReceived(printer);
			}
		}
		if (!query.isEmpty()) {
			send(sender, query);
		}
	}

	static String serviceOf(String instance) {
		for (String service : SERVICES) {
			// The leading dot keeps a type from matching inside a longer label.
			// "Office._ipp._tcp.local." gives "_ipp._tcp.local.".
			if (instance.endsWith("." + service)) {
				return service;
			}
		}
		return null;
	}

	/**
	 * The printer a service instance ("Name._ipp._tcp.local.") stands for, with the address its
	 * service type gives; txt holds the key=value pairs of its TXT record.
	 */
	static Printer createPrinter(String instance, String server, InetAddress address, int port, Map<String, String> txt, String userAgent) {
		// type must not be null, so instance has to end in one of SERVICES. The final else stands
		// for the BJNP type.
		String type = serviceOf(instance);
		String host = address.getHostAddress();
		if (address.getAddress().length != 4) {
			host = "[" + host + "]";
		}
		String path = txt.get("rp");
		// A TXT entry rp=ipp/print becomes "/ipp/print". Only the IPP and LPD addresses use the
		// path.
		path = path == null ? "" : "/" + path;
		DeviceAddress device;
		if (type.startsWith("_ipp.")) {
			device = createIppAddress(instance, "ipp://" + host + ":" + port, path, userAgent);
		} else if (type.startsWith("_pdl-datastream.")) {
			device = new RawAddress(instance, "pdl://" + host + ":" + port);
		} else if (type.startsWith("_printer.")) {
			device = new LpdAddress(instance, "lpd://" + host + ":" + port + path);
		} else {
			device = new BjnpAddress(instance, "bjnp://" + host + ":" + port);
		}
		// Drops the dot and the type. "Office._ipp._tcp.local." is 23 characters, and 23 - 16 - 1
		// leaves "Office".
		String title = instance.substring(0, instance.length() - type.length() - 1);
		Printer printer = new Printer(0);
		printer.addTransport(device);
		printer.ids.add(instance);
		printer.online = true;
		printer.owner = new UserInfo();
		printer.owner.name = server;
		printer.title = title;
		String model = txt.get("ty") != null ? txt.get("ty") : txt.get("product");
		// ty wins over product. A value such as "(Model X)" loses its parentheses.
		if (model != null && model.startsWith("(") && model.endsWith(")")) {
			model = model.substring(1, model.length() - 1);
		}
		printer.model = model != null ? model : makeModelName(txt.get("usb_MFG"), txt.get("usb_MDL"));
		printer.description = host;
		printer.capabilities = new Hashtable<String, String>();
		for (String key : new String[] {"usb_MFG", "usb_MDL", "usb_CMD", "URF"}) {
			if (txt.get(key) != null) {
				printer.capabilities.put(key, txt.get(key));
			}
		}
		return printer;
	}

	/** The key=value strings of a TXT record. */
	static Map<String, String> parseText(DnsRecordText text) {
		Map<String, String> values = new HashMap<String, String>();
		if (text == null) {
			return values;
		}
		byte[] bytes = text.getText();
		int pos = 0;
		while (pos < bytes.length) {
			// Each TXT string is one length byte, 0 to 255, followed by that many bytes. A length
			// that runs past the end stops parsing and keeps the entries already read.
			int len = bytes[pos] & 0xff;
			if (pos + 1 + len > bytes.length) {
				break;
			}
			String entry = new String(bytes, pos + 1, len, StandardCharsets.UTF_8);
			int equals = entry.indexOf('=');
			// An entry with no '=' or an empty key is dropped. A repeated key keeps its last
			// value.
			if (equals > 0) {
				values.put(entry.substring(0, equals), entry.substring(equals + 1));
			}
			pos += 1 + len;
		}
		return values;
	}

	private void send(ProbeThread sender, DnsPacketOut query) throws IOException {
		InetAddress target = getTargetOverride();
		int port = Integer.getInteger(MDNS_PORT_PROPERTY, 5353);
		// An override target gets the only copy of the query, with no multicast and no broadcasts.
		if (target != null) {
			DatagramPacket packet = query.createPacket();
			packet.setAddress(target);
			packet.setPort(port);
			sender.send(packet);
			return;
		}
		// The multicast group is used only outside the Wi-Fi Direct group. In p2p mode, queries go
		// only to broadcasts on p2p interfaces.
		if (!p2pGroup) {
			DatagramPacket packet = query.createPacket();
			packet.setAddress(InetAddress.getByName("224.0.0.251"));
			packet.setPort(port);
			sender.send(packet);
		}
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!networkInterface.isUp() || networkInterface.isLoopback()
					|| networkInterface.getName().startsWith("p2p") != p2pGroup) {
				continue;
			}
			for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
				// IPv6 interface addresses have no broadcast address, so only IPv4 broadcasts are
				// sent to.
				if (address.getBroadcast() != null) {
					DatagramPacket packet = query.createPacket();
					packet.setAddress(address.getBroadcast());
					packet.setPort(port);
					sender.send(packet);
				}
			}
		}
	}
}
