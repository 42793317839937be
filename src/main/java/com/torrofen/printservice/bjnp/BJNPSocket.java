package com.torrofen.printservice.bjnp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A BJNP print session: job details over UDP give the session id, the data then goes over TCP in
 * print packets, each acknowledged by the printer, and a close command over UDP ends the job.
 */
public class BJNPSocket {

	static final int DEV_PRINTER = 0x01;
	static final int CMD_DISCOVER = 0x01;
	static final int CMD_JOB_DETAILS = 0x10;
	static final int CMD_CLOSE = 0x11;
	static final int CMD_TCP_PRINT = 0x21;
	/**
	 * The largest payload of one print packet.
	 */
	static final int CHUNK = 4096;

	private InetSocketAddress address;
	private int timeout;
	private int sessionId;
	private Socket socket;
	private OutputStream outputStream;

	/** Only asks the printer whether it answers BJNP discovery. */
	public void check(InetSocketAddress address, int timeout) throws IOException {
		BJNPCommand discover = command(CMD_DISCOVER);
		if (BJNPMain.sendUDPCommand(discover, address, timeout) == null) {
			throw new IOException("BJNP printer " + address + " does not answer");
		}
		// The address is kept only once the printer has answered.
		this.address = address;
		this.timeout = timeout;
	}

	public void connect(InetSocketAddress address, int timeout) throws IOException {
		this.address = address;
		this.timeout = timeout;
		// This command carries the session id held before (0 on a new object); the reply gives the
		// new one.
		BJNPCommand details = command(CMD_JOB_DETAILS);
		details.data = jobDetails("android", "android", "Printed from Android");
		BJNPCommand reply = BJNPMain.sendUDPCommand(details, address, timeout);
		if (reply == null) {
			throw new IOException("BJNP printer " + address + " does not answer");
		}
		if (reply.error_code != 0) {
			throw new IOException("BJNP error " + reply.error_code);
		}
		// Must be set before any print command is built, because command copies it.
		sessionId = reply.session_id;
		socket = new Socket();
		// TCP goes to the same address and port as the UDP commands.
		socket.connect(address, timeout);
		socket.setSoTimeout(timeout);
	}

	/** The payload of job details: 16 unused bytes, host (64), user (64) and title (256) as UTF-16BE characters. */
	private static byte[] jobDetails(String host, String user, String title) {
		// 16 + 2 × 384 = 784 bytes.
		byte[] data = new byte[16 + 2 * (64 + 64 + 256)];
		// Fields start at 16, 144 and 272, each two bytes per character.
		put(data, 16, host, 64);
		put(data, 16 + 128, user, 64);
		put(data, 16 + 256, title, 256);
		return data;
	}

	private static void put(byte[] data, int off, String text, int chars) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_16BE);
		// At most chars - 1 characters are copied, so the field's last character stays zero;
		// longer text is cut.
		System.arraycopy(bytes, 0, data, off, Math.min(bytes.length, 2 * chars - 2));
	}

	private BJNPCommand command(int code) {
		BJNPCommand command = new BJNPCommand();
		command.dev_type = DEV_PRINTER;
		command.cmd_code = code;
		command.seq_no = BJNPMain.get_packet_id();
		command.session_id = sessionId;
		return command;
	}

	public OutputStream getOutputStream() {
		// null until connect has opened the TCP socket, and again after close.
		if (socket == null) {
			return null;
		}
		// One buffered stream per object, made on first use.
		if (outputStream == null) {
			outputStream = new PrintStream();
		}
		return outputStream;
	}

	public void close() throws IOException {
		if (socket == null) {
			return;
		}
		try {
			if (outputStream != null) {
				// Buffered data must reach the printer before the close command ends the job.
				outputStream.flush();
			}
			// The answer to the close command is not checked.
			BJNPMain.sendUDPCommand(command(CMD_CLOSE), address, timeout);
		} finally {
			// The socket is closed and dropped even when the flush or the close command throws.
			socket.close();
			socket = null;
		}
	}

	/** Buffers the data and sends it in acknowledged print packets. */
	private class PrintStream extends OutputStream {
		private final byte[] buffer = new byte[CHUNK];
		private int count;

		@Override
		public void write(int b) throws IOException {
			// Flushing before storing keeps every packet at CHUNK bytes or fewer.
			if (count == buffer.length) {
				flush();
			}
			buffer[count++] = (byte) b;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				if (count == buffer.length) {
					flush();
				}
				// Fills up to capacity, e.g. count 4000 and len 500 copies 96 bytes, flushes, then
				// copies the other 404.
				int n = Math.min(len, buffer.length - count);
				System.arraycopy(b, off, buffer, count, n);
				count += n;
				off += n;
				len -= n;
			}
		}

		@Override
		public void flush() throws IOException {
			if (count == 0) {
				return;
			}
			BJNPCommand print = command(CMD_TCP_PRINT);
			print.data = new byte[count];
			System.arraycopy(buffer, 0, print.data, 0, count);
			OutputStream out = socket.getOutputStream();
			out.write(print.toPacket());
			out.flush();
			// The count is reset before the ack is read, so data whose ack fails is not sent
			// again.
			count = 0;
			InputStream in = socket.getInputStream();
			byte[] header = new byte[BJNPCommand.HEADER_LENGTH];
			readFully(in, header);
			BJNPCommand ack = BJNPCommand.fromPacket(header, 0);
			if (ack == null) {
				throw new IOException("BJNP: bad answer to print data");
			}
			// The length is read from the header again, because fromPacket saw only the header
			// bytes and gave empty data.
			int length = ((header[12] & 0xff) << 24) | ((header[13] & 0xff) << 16) | BJNPCommand.u16(header, 14);
			// The ack payload is read and dropped so the next ack header starts at a packet
			// boundary.
			readFully(in, new byte[length]);
			// The error is checked only after the payload is read, so the stream stays aligned.
			if (ack.error_code != 0) {
				throw new IOException("BJNP error " + ack.error_code);
			}
		}

		@Override
		public void close() throws IOException {
			// Only flushes; the job ends with BJNPSocket.close.
			flush();
		}
	}

	private static void readFully(InputStream in, byte[] bytes) throws IOException {
		int read = 0;
		while (read < bytes.length) {
			// read may return fewer bytes than asked for, so loop until the array is full; -1
			// means the printer closed the connection.
			int n = in.read(bytes, read, bytes.length - read);
			if (n < 0) {
				throw new IOException("BJNP: connection closed");
			}
			read += n;
		}
	}
}
