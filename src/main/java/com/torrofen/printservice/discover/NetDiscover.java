package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.bjnp.BJNPCommand;
import com.torrofen.printservice.bjnp.BJNPMain;
import com.torrofen.printservice.devices.BjnpAddress;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.util.UserInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Canon BJNP discovery (the network discovery of bjnp/DiscoverBJNP on this engine): a discover
 * command (0x01) is broadcast to UDP port 8611 three times; each printer that answers is asked for
 * its IEEE 1284 device id (command 0x30) and reported with a bjnp:// address.
 */
public class NetDiscover extends Discoverer {

	public NetDiscover(Context context, int timeout, DiscoveryCallback callback, Set<String> printerIds) {
		super(context, timeout, callback, "bjnp", printerIds);
	}

	@Override
	public void run() {
		super.run();
		callback.onDiscoverStarted(getName());
		ProbeThread sender = null;
		try {
			sender = startSender();
			Set<InetAddress> identified = new HashSet<InetAddress>();
			long nextProbe = 0;
			int rounds = 0;
			// The loop has no time limit of its own. It ends when takeResponses returns null or an
			// exception is thrown.
			while (sender != null) {
				if (rounds < 3 && System.currentTimeMillis() >= nextProbe) {
					for (InetAddress broadcast : getBroadcastAddresses()) {
						BJNPCommand command = new BJNPCommand();
						command.dev_type = 1;
						command.cmd_code = 0x01;
						command.seq_no = BJNPMain.get_packet_id();
						byte[] data = command.toPacket();
						sender.send(new DatagramPacket(data, data.length, broadcast, BJNPMain.PORT));
					}
					rounds++;
					nextProbe = System.currentTimeMillis() + 1000;
				}
				List<DatagramPacket> packets = takeResponses(sender, 200);
				if (packets == null) {
					break;
				}
				for (DatagramPacket packet : packets) {
					InetAddress address = packet.getAddress();
					BJNPCommand reply = BJNPCommand.fromPacket(packet.getData(), packet.getOffset());
					// Only discover replies are used, and each answering address is identified at
					// most once.
					if (reply == null || reply.cmd_code != 0x01 || identified.contains(address)) {
						continue;
					}
					Printer printer = identify(address, reply);
					if (printer != null) {
						// The address is recorded only on success. A printer that gave no device
						// id, or was filtered out, is tried again on its next reply.
						identified.add(address);
						synchronized (printers) {
							printers.add(printer);
						}
						callback.onPrinterReceived(printer);
					}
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

	/** Asks the printer for its device id; null when it does not answer or is not looked for. */
	private Printer identify(InetAddress address, BJNPCommand discoverReply) throws IOException {
		// Bytes 9 to 11 of the discover reply are the end of the MAC address, used as serial.
		String serial = "";
		if (discoverReply.data != null && discoverReply.data.length >= 12) {
			// toHexString drops leading zeros. Bytes 0x0A 0x01 0xFF give "A1FF000000", so the
			// serial length varies.
			serial = (Integer.toHexString(discoverReply.data[9] & 0xFF) + Integer.toHexString(discoverReply.data[10] & 0xFF)
					+ Integer.toHexString(discoverReply.data[11] & 0xFF) + "000000").toUpperCase();
		}
		BJNPCommand identity = null;
		// Up to three tries, each waiting 1000 ms. A reply with fewer than two data bytes counts
		// as no reply.
		for (int i = 0; i < 3 && identity == null; i++) {
			BJNPCommand command = new BJNPCommand();
			command.dev_type = 1;
			command.cmd_code = 0x30;
			command.seq_no = BJNPMain.get_packet_id();
			identity = BJNPMain.sendUDPCommand(command, new InetSocketAddress(address, BJNPMain.PORT), 1000);
			if (identity != null && (identity.data == null || identity.data.length < 2)) {
				identity = null;
			}
		}
		if (identity == null) {
			return null;
		}
		// The first two bytes are a big-endian length that counts themselves.
		int length = Math.min(((identity.data[0] & 0xFF) << 8 | (identity.data[1] & 0xFF)) - 2, identity.data.length - 2);
		String deviceId = new String(identity.data, 2, Math.max(length, 0));
		String manufacturer = null;
		String model = null;
		String commandSet = null;
		for (String part : deviceId.split(";")) {
			// Only the text up to a second ':' is kept as the value.
			String[] pair = part.split(":");
			if (pair.length < 2) {
				continue;
			}
			if ("MFG".equals(pair[0]) || "MFR".equals(pair[0]) || "MANUFACTURER".equals(pair[0])) {
				manufacturer = pair[1];
			} else if ("MDL".equals(pair[0]) || "MODEL".equals(pair[0])) {
				model = pair[1];
			} else if ("CMD".equals(pair[0]) || "COMMAND SET".equals(pair[0])) {
				commandSet = pair[1];
			}
		}
		String modelName = makeModelName(manufacturer, model);
		// The id has the form serial_model plus the BJNP service type, e.g.
		// "A1FF000000_<model>._canon-bjnp1._tcp.local.".
		String id = serial + "_" + modelName + "._canon-bjnp1._tcp.local.";
		// The device id has already been fetched when the filter drops a printer.
		if (printerUids != null && !printerUids.contains(id)) {
			return null;
		}
		String host = address.getHostAddress();
		if (address.getAddress().length != 4) {
			host = "[" + host + "]";
		}
		Printer printer = new Printer(0);
		printer.addTransport(new BjnpAddress(id, "bjnp://" + host + ":" + BJNPMain.PORT));
		printer.ids.add(id);
		printer.online = true;
		printer.owner = new UserInfo();
		printer.owner.name = serial;
		printer.title = modelName;
		printer.model = modelName;
		printer.description = host;
		printer.capabilities = new Hashtable<String, String>();
		if (manufacturer != null) printer.capabilities.put("usb_MFG", manufacturer);
		if (model != null) printer.capabilities.put("usb_MDL", model);
		if (commandSet != null) printer.capabilities.put("usb_CMD", commandSet);
		return printer;
	}
}
