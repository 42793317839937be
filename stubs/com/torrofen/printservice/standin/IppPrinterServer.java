// Stands in for an IPP printer (IPP/1.1 over HTTP, usually TCP 631): listens on loopback, answers
// Get-Printer-Attributes with its name, model and state, and keeps the document of each Print-Job.
// It can also answer every request with another HTTP status (426 asks for TLS) or IPP status.
package com.torrofen.printservice.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IppPrinterServer implements AutoCloseable {

	public static final int PRINT_JOB = 0x0002;
	public static final int GET_PRINTER_ATTRIBUTES = 0x000B;

	/** One request: the HTTP path and headers, the IPP operation, its attributes and the document. */
	public static class Request {
		public String path;
		public Map<String, String> headers = new LinkedHashMap<String, String>();
		public int operation;
		public int requestId;
		public Map<String, String> attributes = new LinkedHashMap<String, String>();
		public byte[] document;
	}

	private final ServerSocket server;
	private final String printerName;
	private final String makeAndModel;
	private final List<Request> requests = new ArrayList<Request>();
	private volatile int httpStatus = 200;
	private volatile int ippStatus = 0x0000;
	/** The only paths answered (others get HTTP 404, as a printer's web server does); null answers every path. */
	private volatile java.util.Set<String> paths;
	private int nextJobId = 1;

	public IppPrinterServer(String printerName, String makeAndModel) throws IOException {
		this.printerName = printerName;
		this.makeAndModel = makeAndModel;
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::serve, "ipp-printer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The HTTP status of every later answer (200 normally, 426 to ask for an upgrade to TLS). */
	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	/** The IPP status code of every later answer (0x0000 successful-ok, 0x0400 and up errors). */
	public void setIppStatus(int ippStatus) {
		this.ippStatus = ippStatus;
	}

	/** Answers only these paths; a request on any other gets HTTP 404 Not Found. */
	public void answerOnly(String... paths) {
		this.paths = new java.util.HashSet<String>(java.util.Arrays.asList(paths));
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				handle(socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				// closed, or a client went away
			}
		}
	}

	private void handle(InputStream in, OutputStream out) throws IOException {
		Request request = new Request();
		String[] requestLine = readLine(in).split(" ");
		if (requestLine.length < 2) {
			return;
		}
		request.path = requestLine[1];
		String line;
		while ((line = readLine(in)).length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		byte[] body;
		if ("chunked".equalsIgnoreCase(request.headers.get("transfer-encoding"))) {
			body = readChunked(in);
		} else {
			String length = request.headers.get("content-length");
			body = new byte[length == null ? 0 : Integer.parseInt(length)];
			new DataInputStream(in).readFully(body);
		}
		int status = paths != null && !paths.contains(request.path) ? 404 : httpStatus;
		byte[] answer = new byte[0];
		if (status == 200) {
			answer = answer(request, body);
		}
		synchronized (requests) {
			requests.add(request);
			requests.notifyAll();
		}
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
				+ "Content-Type: application/ipp\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(answer);
		out.flush();
	}

	/** Decodes the IPP request in body and encodes the answer. */
	private byte[] answer(Request request, byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		in.readUnsignedShort(); // version
		request.operation = in.readUnsignedShort();
		request.requestId = in.readInt();
		int tag;
		while ((tag = in.read()) != 0x03) {
			if (tag < 0) throw new IOException("IPP request without end-of-attributes");
			if (tag < 0x10) continue; // a group tag
			byte[] name = new byte[in.readUnsignedShort()];
			in.readFully(name);
			byte[] value = new byte[in.readUnsignedShort()];
			in.readFully(value);
			request.attributes.put(new String(name, StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream document = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			document.write(buffer, 0, n);
		}
		request.document = document.toByteArray();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0x0101);
		out.writeShort(ippStatus);
		out.writeInt(request.requestId);
		out.writeByte(0x01);
		attribute(out, 0x47, "attributes-charset", "utf-8");
		attribute(out, 0x48, "attributes-natural-language", "en-us");
		if (ippStatus < 0x0400) {
			if (request.operation == GET_PRINTER_ATTRIBUTES) {
				out.writeByte(0x04);
				attribute(out, 0x42, "printer-name", printerName);
				attribute(out, 0x41, "printer-make-and-model", makeAndModel);
				integer(out, 0x23, "printer-state", 3);
			} else if (request.operation == PRINT_JOB) {
				out.writeByte(0x02);
				synchronized (this) {
					integer(out, 0x21, "job-id", nextJobId++);
				}
				integer(out, 0x23, "job-state", 3);
			}
		}
		out.writeByte(0x03);
		return bytes.toByteArray();
	}

	private static void attribute(DataOutputStream out, int tag, String name, String value) throws IOException {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeByte(tag);
		out.writeShort(nameBytes.length);
		out.write(nameBytes);
		out.writeShort(valueBytes.length);
		out.write(valueBytes);
	}

	private static void integer(DataOutputStream out, int tag, String name, int value) throws IOException {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		out.writeByte(tag);
		out.writeShort(nameBytes.length);
		out.write(nameBytes);
		out.writeShort(4);
		out.writeInt(value);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') line.write(b);
		}
		return line.toString("US-ASCII");
	}

	private static byte[] readChunked(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataInputStream data = new DataInputStream(in);
		while (true) {
			String sizeLine = readLine(in);
			int semicolon = sizeLine.indexOf(';');
			int size = Integer.parseInt((semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim(), 16);
			if (size == 0) {
				while (readLine(in).length() > 0) {
					// trailer lines
				}
				return body.toByteArray();
			}
			byte[] chunk = new byte[size];
			data.readFully(chunk);
			body.write(chunk);
			readLine(in);
		}
	}

	/** Waits up to timeoutMs for the n-th request (from 0); null when none came. */
	public Request awaitRequest(int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (requests) {
			while (requests.size() <= n && System.currentTimeMillis() < end) {
				requests.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return requests.size() > n ? requests.get(n) : null;
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
