// Stand-in for the Star Micronics StarIO SDK port. Only network ports ("TCP:host" or
// "TCP:host:port", raw port 9100 by default) are served, over a plain socket; Bluetooth and USB
// ports need the vendor's native stack and fail with StarIOPortException. Status comes from the
// socket alone: a closed connection reads as offline, and cover and paper faults are never known.
// Firmware information is asked with the printer's ESC # * query.
package com.starmicronics.stario;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class StarIOPort {
	public static final int DEFAULT_TCP_PORT = 9100;

	private final String portName;
	private final Socket socket;
	private int endCheckedBlockTimeout = 10000;

	private StarIOPort(String portName, Socket socket) {
		this.portName = portName;
		this.socket = socket;
	}

	public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
		if (portName == null || !portName.regionMatches(true, 0, "TCP:", 0, 4)) {
			throw new StarIOPortException("Port not available: " + portName);
		}
		String target = portName.substring(4);
		String host = target;
		int port = DEFAULT_TCP_PORT;
		int colon = target.lastIndexOf(':');
		if (colon > 0) {
			try {
				port = Integer.parseInt(target.substring(colon + 1));
				host = target.substring(0, colon);
			} catch (NumberFormatException e) {
				throw new StarIOPortException("Bad port name: " + portName);
			}
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeoutMillis);
			socket.setSoTimeout(timeoutMillis);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			throw new StarIOPortException("Failed to open port: " + e.getMessage());
		}
		return new StarIOPort(portName, socket);
	}

	public static void releasePort(StarIOPort port) throws StarIOPortException {
		if (port == null) {
			return;
		}
		try {
			port.socket.close();
		} catch (IOException e) {
			throw new StarIOPortException(e.getMessage());
		}
	}

	public void writePort(byte[] data, int offset, int length) throws StarIOPortException {
		try {
			socket.getOutputStream().write(data, offset, length);
			socket.getOutputStream().flush();
		} catch (IOException e) {
			throw new StarIOPortException("Failed to write: " + e.getMessage());
		}
	}

	private StarPrinterStatus status() {
		StarPrinterStatus status = new StarPrinterStatus();
		status.offline = socket.isClosed() || !socket.isConnected() || socket.isOutputShutdown();
		return status;
	}

	public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
		return status();
	}

	public StarPrinterStatus retreiveStatus() throws StarIOPortException {
		return status();
	}

	public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
		endCheckedBlockTimeout = timeoutMillis;
	}

	/**
	 * The timeout set above is not used: this only flushes and reads the socket state, while
	 * StarIO waits up to that timeout for the printer to finish and reports its status.
	 */
	public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
		try {
			socket.getOutputStream().flush();
		} catch (IOException e) {
			throw new StarIOPortException("Failed to write: " + e.getMessage());
		}
		return status();
	}

	/**
	 * The printer answers ESC # * LF NUL with "ESC # * , model Ver version LF NUL".
	 */
	public Map<String, String> getFirmwareInformation() throws StarIOPortException {
		writePort(new byte[] { 0x1b, 0x23, 0x2a, 0x0a, 0x00 }, 0, 5);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try {
			InputStream in = socket.getInputStream();
			int b;
			while ((b = in.read()) > 0) {
				reply.write(b);
			}
		} catch (SocketTimeoutException e) {
			throw new StarIOPortException("No firmware information");
		} catch (IOException e) {
			throw new StarIOPortException(e.getMessage());
		}
		String text = new String(reply.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1).trim();
		if (text.startsWith("\u001b#*,")) {
			text = text.substring(4);
		}
		int ver = text.indexOf(" Ver");
		if (ver < 0) {
			throw new StarIOPortException("Unreadable firmware information");
		}
		Map<String, String> info = new HashMap<String, String>();
		info.put("ModelName", text.substring(0, ver).trim());
		info.put("FirmwareVersion", text.substring(ver + 4).trim());
		return info;
	}

	/** Null: a network port does not report a serial number. */
	public String getSerialNumber() {
		return null;
	}

	public String getAddress() {
		return socket.getInetAddress().getHostAddress();
	}

	public String getPortName() {
		return portName;
	}
}
