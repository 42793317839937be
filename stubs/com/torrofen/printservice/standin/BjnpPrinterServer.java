// Stands in for a Canon inkjet speaking BJNP (UDP and TCP port 8611): answers discovery, its
// device id, job details and close over UDP, and takes print data over TCP, acknowledging each packet with the
// number of bytes received, as the printer does.
package com.torrofen.printservice.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class BjnpPrinterServer implements AutoCloseable {

	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final List<byte[]> jobs = new ArrayList<byte[]>();
	private final ByteArrayOutputStream current = new ByteArrayOutputStream();
	private int sessionId = 0x4242;

	private final String deviceId;

	/** Listens on one free loopback port, for UDP and TCP alike. */
	public BjnpPrinterServer() throws IOException {
		// Port 0 picks a free port, where a BJNP printer listens on 8611.
		this(0, "MFG:Canon;MDL:PIXMA TS5000;CMD:BJL;");
	}

	/** Listens on the given loopback port (0 = a free one); deviceId is its IEEE 1284 device id. */
	public BjnpPrinterServer(int port, String deviceId) throws IOException {
		this.deviceId = deviceId;
		tcp = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcp.getLocalPort()));
		Thread commands = new Thread(this::serveUdp, "bjnp-udp");
		commands.setDaemon(true);
		commands.start();
		Thread data = new Thread(this::serveTcp, "bjnp-tcp");
		data.setDaemon(true);
		data.start();
	}

	public int getPort() {
		return tcp.getLocalPort();
	}

	private static byte[] header(int devType, int command, int seq, int session, int length) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("BJNP");
		out.writeByte(devType);
		out.writeByte(command);
		out.writeShort(0);
		out.writeShort(seq);
		out.writeShort(session);
		out.writeInt(length);
		return bytes.toByteArray();
	}

	private void serveUdp() {
		byte[] buffer = new byte[4096];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(buffer, 0, packet.getLength()));
				byte[] magic = new byte[4];
				in.readFully(magic);
				if (!"BJNP".equals(new String(magic, "US-ASCII"))) continue;
				in.readUnsignedByte();
				int command = in.readUnsignedByte();
				in.readUnsignedShort();
				int seq = in.readUnsignedShort();
				byte[] payload = new byte[0];
				// Discovery always answers with one fixed MAC, where each printer reports its own.
				if (command == 0x01) {
					// discover: hardware type and address lengths, then the MAC (bytes 6 to 11) and IPv4 address
					payload = new byte[] {0, 1, 8, 0, 6, 4, 0, 0, 0x0A, (byte) 0xBC, 0x01, 0x23, 127, 0, 0, 1};
				} else if (command == 0x30) {
					byte[] id = deviceId.getBytes("US-ASCII");
					payload = new byte[id.length + 2];
					payload[0] = (byte) ((id.length + 2) >> 8);
					payload[1] = (byte) (id.length + 2);
					System.arraycopy(id, 0, payload, 2, id.length);
				} else if (command == 0x11) {
					synchronized (jobs) {
						jobs.add(current.toByteArray());
						current.reset();
						jobs.notifyAll();
					}
				}
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				reply.write(header(0x81, command, seq, sessionId, payload.length));
				reply.write(payload);
				byte[] bytes = reply.toByteArray();
				udp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed, or a packet that is no BJNP command
			}
		}
	}

	private void serveTcp() {
		while (!tcp.isClosed()) {
			try (Socket socket = tcp.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				byte[] head = new byte[16];
				while (true) {
					try {
						in.readFully(head);
					} catch (IOException end) {
						break;
					}
					int command = head[5] & 0xff;
					int seq = ((head[8] & 0xff) << 8) | (head[9] & 0xff);
					int length = ((head[12] & 0xff) << 24) | ((head[13] & 0xff) << 16) | ((head[14] & 0xff) << 8) | (head[15] & 0xff);
					byte[] data = new byte[length];
					in.readFully(data);
					if (command == 0x21) {
						synchronized (jobs) {
							current.write(data, 0, data.length);
						}
					}
					out.write(header(0x81, command, seq, sessionId, 4));
					out.writeInt(length);
					out.flush();
				}
			} catch (IOException e) {
				// closed, or a client went away
			}
		}
	}

	/** Waits up to timeoutMs for the n-th job (from 0) to be closed; null when none was. */
	public byte[] awaitJob(int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (jobs) {
			while (jobs.size() <= n && System.currentTimeMillis() < end) {
				jobs.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return jobs.size() > n ? jobs.get(n) : null;
		}
	}

	@Override
	public void close() {
		udp.close();
		try {
			tcp.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
