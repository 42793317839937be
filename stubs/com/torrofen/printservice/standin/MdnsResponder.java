// Stands in for a Bonjour (mDNS) printer: answers, from a loopback UDP port, the PTR question for
// its service type with PTR, SRV, TXT and A records, as a printer on the LAN answers on 5353.
package com.torrofen.printservice.standin;

import com.torrofen.printservice.mdns.DnsPacketIn;
import com.torrofen.printservice.mdns.DnsPacketOut;
import com.torrofen.printservice.mdns.DnsQuestion;
import com.torrofen.printservice.mdns.DnsRecordAddress;
import com.torrofen.printservice.mdns.DnsRecordPointer;
import com.torrofen.printservice.mdns.DnsRecordService;
import com.torrofen.printservice.mdns.DnsRecordText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MdnsResponder implements AutoCloseable {

	private final DatagramSocket socket;
	private final String instance;
	private final String serviceType;
	private final int port;
	private final byte[] text;

	/**
	 * instanceName "Office", serviceType "_ipp._tcp.local.", port the printer listens on, txt the
	 * key=value entries of its TXT record.
	 */
	public MdnsResponder(String instanceName, String serviceType, int port, String... txt) throws IOException {
		this.instance = instanceName + "." + serviceType;
		this.serviceType = serviceType;
		this.port = port;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String entry : txt) {
			byte[] b = entry.getBytes(StandardCharsets.UTF_8);
			bytes.write(b.length);
			bytes.write(b, 0, b.length);
		}
		this.text = bytes.toByteArray();
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Thread thread = new Thread(this::serve, "mdns-responder");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	private void serve() {
		byte[] buffer = new byte[9000];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				DnsPacketIn query = new DnsPacketIn(packet);
				if (query.isResponse()) {
					continue;
				}
				boolean asked = false;
				for (DnsQuestion question : query.getQuestions()) {
					asked |= question.getName().equalsIgnoreCase(serviceType) || question.getName().equalsIgnoreCase(instance);
				}
				if (!asked) {
					continue;
				}
				DnsPacketOut answer = new DnsPacketOut(0x8400, false);
				answer.addAnswer(new DnsRecordPointer(serviceType, 12, 1, 120, instance));
				answer.addAnswer(new DnsRecordService(instance, 33, 1, 120, 0, 0, port, "printer-host.local."));
				answer.addAnswer(new DnsRecordText(instance, 16, 1, 120, text));
				answer.addAnswer(new DnsRecordAddress("printer-host.local.", 1, 1, 120, InetAddress.getByName("127.0.0.1")));
				DatagramPacket reply = answer.createPacket();
				reply.setSocketAddress(packet.getSocketAddress());
				socket.send(reply);
			} catch (IOException e) {
				// closed, or a packet that is no DNS query
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
