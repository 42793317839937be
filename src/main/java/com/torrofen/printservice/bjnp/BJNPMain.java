package com.torrofen.printservice.bjnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/** BJNP commands over UDP (port 8611): each is answered by one packet with the same command code. */
public class BJNPMain {

	public static final int PORT = 8611;

	private static int packetId = 0;

	public static synchronized int get_packet_id() {
		// Ids run 1 to 65535, then wrap to 0; synchronized so that threads never get the same id
		// at once.
		packetId = (packetId + 1) & 0xffff;
		return packetId;
	}

	/** Sends the command and waits up to timeoutMs for its answer; null when none came. */
	public static BJNPCommand sendUDPCommand(BJNPCommand command, InetSocketAddress address, int timeoutMs) throws IOException {
		// A fresh socket for each command, so each answer comes back on that command's own port.
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(timeoutMs);
			byte[] packet = command.toPacket();
			socket.send(new DatagramPacket(packet, packet.length, address));
			// Datagrams longer than 2048 bytes are cut to the buffer.
			byte[] buffer = new byte[2048];
			// timeoutMs bounds each receive and the whole wait; with 0 the loop never runs and
			// null is returned.
			long end = System.currentTimeMillis() + timeoutMs;
			while (System.currentTimeMillis() < end) {
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					return null;
				}
				byte[] bytes = new byte[answer.getLength()];
				System.arraycopy(buffer, 0, bytes, 0, bytes.length);
				BJNPCommand reply = BJNPCommand.fromPacket(bytes, 0);
				// Non-BJNP packets and answers to another command code are skipped until the
				// deadline.
				if (reply != null && reply.cmd_code == command.cmd_code) {
					return reply;
				}
			}
			return null;
		} finally {
			socket.close();
		}
	}
}
