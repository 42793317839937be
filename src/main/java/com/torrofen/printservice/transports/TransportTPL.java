/*
 * Sends print data over TCP, wrapped in an anonymous Socket subclass. Its initializer connects to
 * the host and port of the connection URL and runs a fixed handshake: a 16-byte exchange answered
 * with an AES-encrypted reply, a named hello, and the opening of channel dn. After the handshake
 * it exposes a stream that sends data in acknowledged chunks of up to 4096 bytes. getOutputStream
 * rebuilds the connection on every call, and close flushes the stream before closing the channel
 * and the socket.
 */
package com.torrofen.printservice.transports;

import com.torrofen.printservice.AES;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class TransportTPL extends Transport {

	private Socket usb_socket = null;
	
	public TransportTPL(String commandLine, String connectionString) {
		super(commandLine, connectionString);
		try {
			// The constructor connects at once, but failures are only reported and printed, so
			// construction succeeds even when the printer cannot be reached.
			createSocket();
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
			e.printStackTrace();
		}
	}

	private void createSocket() throws Exception {
		// Closes an earlier wrapper that is still open, so that its channel-close message is sent
		// and its TCP socket is released before a new handshake starts.
		if (usb_socket != null && !usb_socket.isClosed()) {
			try {
				usb_socket.close();
			} catch (IOException e) {
				PrintersManager.reportThrowable(e);
				e.printStackTrace();
			}
		}

		// The wrapper itself is never connected. It overrides only getOutputStream and close, and
		// all I/O goes through the inner socket sk.
		usb_socket = new Socket() {

			private Socket sk;
			private OutputStream sos;
			private InputStream sis;
			private OutputStream os;
			
			private int dn;
			private int en;
			
			{
				URL url = new URL(connectionString.replaceAll("", "http"));
				
				// The URL path, without its leading slash, is split on "/". Its first two segments
				// must be integers: "/2/5" gives dn=2 and en=5. Fewer than two segments throws
				// ArrayIndexOutOfBoundsException, and a non-numeric segment throws
				// NumberFormatException.
				String[] dv = url.getPath().substring(1).split("/");
				dn = Integer.parseInt(dv[0]);
				en = Integer.parseInt(dv[1]);
				
				sk = new Socket();
				// Both connecting and each blocking read are limited to 15000 ms.
				sk.connect(new InetSocketAddress(url.getHost(), url.getPort()), 15000);
				sk.setSoTimeout(15000);
				
				sos = sk.getOutputStream();
				sis = sk.getInputStream();

				int n;
				int z = 0;

				AES aes = new AES();
				aes.setKey(new byte[]{});
				
				sos.write(new byte[] {});
				sos.write(new byte[16]);
				sos.flush();

				// The first 16 reply bytes are read and dropped; if the stream ends before all 16
				// arrive, an IOException is thrown.
				for (n = 0; n < 16; n++) {
					if ((z = sis.read()) == -1) break;
				}
				if (n != 16) throw new IOException();

				byte[] buf = new byte[16];
				// The next 16 bytes are kept, encrypted with the AES object, and written back as
				// the answer.
				for (n = 0; n < buf.length; n++) {
					if ((z = sis.read()) == -1) break;
					buf[n] = (byte) z;
				}
				if (n != buf.length) throw new IOException();

				buf = aes.encrypt(buf);
				
				sos.write(buf);
				sos.flush();
				
				// The 7-byte name is framed on both sides by the value 7, written as four
				// little-endian bytes.
				sos.write(new byte[] {7, 0, 0, 0});
				sos.write("ANDROID".getBytes());
				sos.write(new byte[] {7, 0, 0, 0});
				sos.flush();
				
				// Drains the reply. The first byte may take up to 15 s; after it arrives the
				// timeout drops to 500 ms, so a quiet server ends the loop through
				// SocketTimeoutException. End of stream (-1) means the peer closed the connection,
				// which throws an IOException.
				boolean fl = false;
				try {
					while ((z = sis.read()) != -1)
						if (!fl) {
							fl = true;
							sk.setSoTimeout(500);
						}
				} catch (SocketTimeoutException e) {}
				if (z == -1) throw new IOException();
				sk.setSoTimeout(15000);
				
				// Opens channel dn. The reply must start with 9 and then dn. Because read returns
				// one unsigned byte, dn must lie in 0–255 for these echo checks to pass.
				sos.write(new byte[] {6,(byte)(dn & 0xFF),6});
				sos.flush();
				if ((z = sis.read()) != 9) throw new IOException();
				if ((z = sis.read()) != dn) throw new IOException();
				
				// The next two bytes form a little-endian length: bytes 0x10 and 0x01 give n =
				// 0x10 | 0x01<<8 = 272. Then n+4 (here 276) bytes are skipped.
				n = 0;
				if ((z = sis.read()) == -1) throw new IOException();
				n |= (z & 0xFF);
				if ((z = sis.read()) == -1) throw new IOException();
				n |= ((z & 0xFF) << 8);

				for (int i = 0; i < n + 4; i++) {
					if ((z = sis.read()) == -1) throw new IOException();
				}

				// The stream is built only after the reply ends with 8, dn, 1.
				if ((z = sis.read()) != 8) throw new IOException();
				if ((z = sis.read()) != dn) throw new IOException();
				if ((z = sis.read()) != 1) throw new IOException();

				os = new OutputStream() {

					// buf collects outgoing data, and pos counts how many bytes of it are filled.
					private byte[] buf = new byte[4096];
					private int pos;
					
					@Override
					public void write(int oneByte) throws IOException {
						buf[pos++] = (byte)oneByte;
						if (pos >= buf.length) flush();
					}
					
					@Override
					public void write(byte[] buffer) throws IOException {
						write(buffer, 0, buffer.length);
					}
					
					@Override
					public void write(byte[] buffer, int offset, int count) throws IOException {
						// Copies the data in pieces that fit the buffer. With pos=4000 and
						// count=200, the first 96 bytes fill the buffer and trigger a flush, and
						// the remaining 104 bytes start again at position 0.
						while(count > 0) {
							int l = buf.length - pos;
							if (l > count) l = count;
							System.arraycopy(buffer, offset, buf, pos, l);
							count -= l;
							offset += l;
							pos += l;
							if (pos >= buf.length) {
								flush();
							}
						}
					}
					
					@Override
					public void flush() throws IOException {
						// A flush with nothing buffered sends nothing and waits for no
						// acknowledgement.
						if (pos == 0) return;
						
						int z = 0;
						// Before each chunk, any pending input is drained with a 100 ms timeout;
						// end of stream throws an IOException.
						sk.setSoTimeout(100);
						try {
							while ((z = sis.read()) != -1);
						} catch (SocketTimeoutException e) {}
						if (z == -1) throw new IOException();
						sk.setSoTimeout(15000);

						byte[] dt = new byte[] {};
						sos.write(dt);
						sos.write(buf, 0, pos);
						sos.flush();
						
						// Every acknowledgement byte must match its expected value or an
						// IOException is thrown. pos resets only after all checks pass, so a
						// failed chunk stays buffered.
						if ((z = sis.read()) != (dt[0] & 0xFF)) throw new IOException();
						if ((z = sis.read()) != (dt[1] & 0xFF)) throw new IOException();
						if ((z = sis.read()) != 0) throw new IOException();
						if ((z = sis.read()) != 0) throw new IOException();
						for(int i = 0; i < 4; i++) {
							if ((z = sis.read()) != (dt[i + 2] & 0xFF)) throw new IOException();
						}
						
						pos = 0;
					}
					
					@Override
					public void close() throws IOException {
						// Closing only flushes; the inner socket is closed by the wrapper's close.
						flush();
					}
				};
			}
			
			@Override
			public OutputStream getOutputStream() throws RuntimeException {
				return os;
			}
			
			@Override
			public void close() throws IOException {
				// Sends 5 and dn to close the channel before the TCP socket is closed.
				sos.write(new byte[] {5,(byte)(dn & 0xFF)});
				sos.flush();
				
				sk.close();
			}
		};
		
	}
	
	@Override
	public OutputStream getOutputStream(boolean bySocket) throws Exception {
		
		// Each call replaces the connection made by the constructor or by an earlier call and runs
		// the whole handshake again.
		createSocket();
		
		out = usb_socket.getOutputStream();
		
		return out;
	}

	@Override
	public void connect() throws Exception { }

	@Override
	public void close() throws Exception {
		// The stream is closed first so that its buffered data is flushed before the channel is
		// closed. Nulling usb_socket lets a later createSocket skip the close step.
		if (out != null) out.close();
		if (usb_socket != null) usb_socket.close();
		usb_socket = null;
	}

	@Override
	public String checkErrors() throws Exception {
		return null;
	}
	
}
