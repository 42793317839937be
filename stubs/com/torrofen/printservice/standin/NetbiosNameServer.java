// Stands in for the NetBIOS name service of a Windows network (nmbd, which keeps off loopback):
// answers, on 127.0.0.1:137, the name queries for a workgroup's master browser and for its server
// with the loopback address, as they answer the broadcast on a LAN. jcifs broadcasts there when
// the system property jcifs.netbios.baddr is 127.0.0.1.
package com.torrofen.printservice.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class NetbiosNameServer implements AutoCloseable {

	private final DatagramSocket socket;
	private final String workgroup;
	private final String server;

	public NetbiosNameServer(String workgroup, String server) throws IOException {
		this.workgroup = workgroup;
		this.server = server;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 137));
		Thread thread = new Thread(this::serve, "netbios-name-server");
		thread.setDaemon(true);
		thread.start();
	}

	/** The 16 bytes of a query's first-level encoded question (RFC 1002): the name, then its type. */
	private static String name(byte[] query) {
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			name.append((char) (((query[13 + 2 * i] - 'A') << 4) | (query[14 + 2 * i] - 'A')));
		}
		return name.toString();
	}

	private void serve() {
		byte[] buffer = new byte[576];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] query = packet.getData();
				// a name query (opcode 0, not a response) for one name of type NB (0x20)
				if (packet.getLength() < 50 || (query[2] & 0xf8) != 0 || query[12] != 32 || query[47] != 0x20) {
					continue;
				}
				// the names as the hosts register them: the browse masters' <01>, the workgroup's
				// master browser <1d>, the server's workstation <00> and file service <20>
				String question = name(query);
				String name = question.substring(0, 15).trim();
				int type = question.charAt(15);
				if (!(type == 0x01 && name.contains("__MSBROWSE__")) && !(type == 0x1d && name.equals(workgroup))
						&& !((type == 0x00 || type == 0x20) && name.equals(server))) {
					continue;
				}
				byte[] answer = Arrays.copyOf(query, 62);
				answer[2] = (byte) 0x85; // response, authoritative
				answer[3] = 0;
				answer[5] = 0; // no question, one answer
				answer[7] = 1;
				// the question's name, type and class, then TTL, 6 bytes of data: flags and the address
				byte[] data = {0, 0, 1, 0x2c, 0, 6, 0, 0, 127, 0, 0, 1};
				System.arraycopy(data, 0, answer, 50, data.length);
				socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
