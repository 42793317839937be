// Stands in for a Star Micronics receipt printer on the network (its raw port, TCP 9100 on the
// device): listens on loopback, answers the StarIO firmware query (ESC # * LF NUL) with the model
// it is given, and keeps every job it receives (a connection's bytes other than the query).
package com.torrofen.printservice.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StarPrinterServer implements AutoCloseable {

	private static final byte[] FIRMWARE_QUERY = { 0x1b, 0x23, 0x2a, 0x0a, 0x00 };

	private final ServerSocket server;
	private final String model;
	private final List<byte[]> jobs = new ArrayList<byte[]>();

	/** Listens on a free loopback port as a printer of the given model (e.g. "SM-T300"). */
	public StarPrinterServer(String model) throws IOException {
		this.model = model;
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::serve, "star-printer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream job = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					job.write(buffer, 0, n);
					if (Arrays.equals(job.toByteArray(), FIRMWARE_QUERY)) {
						// "ESC # * , model Ver version LF NUL"
						socket.getOutputStream().write(("\u001b#*," + model + " Ver1.0\n\0").getBytes(StandardCharsets.ISO_8859_1));
						job.reset();
					}
				}
				if (job.size() > 0) {
					synchronized (jobs) {
						jobs.add(job.toByteArray());
						jobs.notifyAll();
					}
				}
			} catch (IOException e) {
				// closed, or a client went away
			}
		}
	}

	/** Waits up to timeoutMs for the n-th job (from 0) and returns its bytes, or null. */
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
	public void close() throws IOException {
		server.close();
	}
}
