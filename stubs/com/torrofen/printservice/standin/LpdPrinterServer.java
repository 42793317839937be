// Stands in for an LPD print queue (RFC 1179, usually TCP 515): accepts "receive a printer job"
// for its queue, acknowledges the control and data files, and keeps them.
package com.torrofen.printservice.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LpdPrinterServer implements AutoCloseable {

	/** One received job: the queue, the control file text and the data file bytes. */
	public static class Job {
		public String queue;
		public String controlFile;
		public byte[] data;
	}

	private final ServerSocket server;
	private final String queue;
	private final List<Job> jobs = new ArrayList<Job>();

	/** Listens on a free loopback port and takes jobs for the named queue only. */
	public LpdPrinterServer(String queue) throws IOException {
		this.queue = queue;
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::serve, "lpd-printer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				receive(socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				// closed, or a client went away
			}
		}
	}

	private void receive(InputStream in, OutputStream out) throws IOException {
		if (in.read() != 0x02) {
			return;
		}
		String requested = readLine(in);
		if (!queue.equals(requested)) {
			out.write(1); // refused: no such queue
			out.flush();
			return;
		}
		out.write(0);
		out.flush();
		Job job = new Job();
		job.queue = requested;
		int command;
		while ((command = in.read()) != -1) {
			String[] header = readLine(in).split(" ", 2);
			int count = Integer.parseInt(header[0]);
			out.write(0);
			out.flush();
			if (command == 0x02) {
				byte[] control = readBytes(in, count);
				in.read(); // the terminating zero byte
				job.controlFile = new String(control, StandardCharsets.US_ASCII);
				out.write(0);
				out.flush();
			} else if (command == 0x03) {
				// A count of 0 means the data runs to the end of the connection.
				job.data = count > 0 ? readBytes(in, count) : readToEnd(in);
				if (count > 0) {
					in.read();
					out.write(0);
					out.flush();
				}
			} else {
				break;
			}
		}
		synchronized (jobs) {
			jobs.add(job);
			jobs.notifyAll();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		return line.toString("US-ASCII");
	}

	private static byte[] readBytes(InputStream in, int count) throws IOException {
		byte[] bytes = new byte[count];
		int read = 0;
		while (read < count) {
			int n = in.read(bytes, read, count - read);
			if (n < 0) throw new IOException("LPD: connection closed");
			read += n;
		}
		return bytes;
	}

	private static byte[] readToEnd(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/** Waits up to timeoutMs for the n-th job (from 0); null when none came. */
	public Job awaitJob(int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (jobs) {
			while (jobs.size() <= n && System.currentTimeMillis() < end) {
				jobs.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return jobs.size() > n ? jobs.get(n) : null;
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
