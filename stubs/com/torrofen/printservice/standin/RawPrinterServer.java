// Stands in for a network printer's raw print port (JetDirect / "pdl-datastream", usually TCP
// 9100): listens on loopback, keeps every job it receives and can answer with a status byte.
package com.torrofen.printservice.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class RawPrinterServer implements AutoCloseable {

	private final ServerSocket server;
	private final List<byte[]> jobs = new ArrayList<byte[]>();
	private final Thread acceptor;
	private volatile Integer statusByte;

	/** Listens on a free loopback port. */
	public RawPrinterServer() throws IOException {
		this(0);
	}

	/** Listens on the given loopback port (0: a free one). */
	public RawPrinterServer(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		acceptor = new Thread(this::serve, "raw-printer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** After each job the printer sends this byte (0 = fine, anything else = an error code). */
	public void setStatusByte(Integer statusByte) {
		this.statusByte = statusByte;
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
					answer(job, socket.getOutputStream());
				}
				if (statusByte != null) {
					socket.getOutputStream().write(statusByte);
					socket.getOutputStream().flush();
				}
				synchronized (jobs) {
					jobs.add(job.toByteArray());
					jobs.notifyAll();
				}
			} catch (IOException e) {
				// closed, or a client went away
			}
		}
	}

	/** Answers what a connection has sent so far: the raw port answers nothing; a printer that takes queries on it does. */
	protected void answer(ByteArrayOutputStream received, OutputStream reply) throws IOException {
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
