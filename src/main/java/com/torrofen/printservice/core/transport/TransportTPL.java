/*
 * Sends print data to a device reached through a TCP relay, using a Socket subclass that wraps the
 * real connection sk. Building that subclass connects, authenticates by AES-encrypting a 16-byte
 * challenge, opens the device dn named in the URL path and checks the reply. The stream it returns
 * batches data into 4096-byte blocks, each sent with a header and acknowledged by the peer.
 * createSocket runs in the constructor, where failures are only reported, and again on every
 * getOutputStream call.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.util.AES;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class TransportTPL extends Transport {
	
	public static final int TIMEOUT = 15 * 1000;
	
	private Socket usb_socket = null;

	public TransportTPL(String id, String connectionString) {
		super(id, connectionString);
		try {
			createSocket();
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * A still-open previous socket is closed first, so at most one relay session per transport
	 * stays open.
	 */
	private void createSocket() throws Exception {
		if (usb_socket != null && !usb_socket.isClosed()) {
			try {
				usb_socket.close();
			} catch (IOException e) {
				PrintersManager.reportThrowable(e);
				e.printStackTrace();
			}
		}
		// The anonymous Socket itself is never connected; all traffic goes through sk, and only
		// getOutputStream and close are overridden.
		usb_socket = new Socket() {
			
			private int dn;
			private int en;
			
			private Socket sk;
			
			private OutputStream os;
			private OutputStream sos;
			private InputStream sis;
			
			{
				URL url = new URL(connectionString.replaceFirst("^[a-z]+://", "http://"));
				// The URL path holds two numbers, so "/2/1" gives dn = 2 and en = 1; a missing or
				// non-numeric part throws while the socket is being built.
				String[] dv = url.getPath().substring(1).split("/");
				dn = Integer.parseInt(dv[0]);
				en = Integer.parseInt(dv[1]);
				
				sk = new Socket();
				
				sk.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrintersManager.getSettingsManager().getIntValue("timeout_tpl", TIMEOUT));
				sk.setSoTimeout(PrintersManager.getSettingsManager().getIntValue("timeout_tpl", TIMEOUT));
				
				sos = sk.getOutputStream();
				sis = sk.getInputStream();
				
				AES aes = new AES();
				aes.setKey(new byte[] {});
				
				sos.write(new byte[] {});
				sos.write(new byte[16]);
				sos.flush();
				int z = 0;
				int n;
				// The first 16 bytes received are read and discarded; the next 16 are the
				// challenge that is encrypted and sent back.
				for (n = 0; n < 16; n++) {
					z = sis.read();
					if (z == -1) break;
				}
				if (n != 16) throw new IOException();
				byte[] buf = new byte[16];
				for (n = 0; n < 16; ) {
					z = sis.read();
					if (z == -1) break;
					buf[n++] = (byte)z;
				}
				if (n != 16) throw new IOException();
				buf = aes.encrypt(buf);
				sos.write(buf);
				sos.flush();
				sos.write(new byte[] {});
				sos.write("ANDROID".getBytes());
				sos.write(new byte[] {});
				sos.flush();
				
				{
					// Waits up to the full timeout for a reply, then, once the first byte arrives,
					// drains it with a 500 ms gap timeout. End of stream means the peer closed,
					// and is treated as failure.
					boolean fl = false;
					try {
						while ((z = sis.read()) != -1) {
							if (!fl) {
								fl = true;
								sk.setSoTimeout(500);
							};
						}
					} catch (SocketTimeoutException e) {}
				}
				if (z == -1) throw new IOException();
				sk.setSoTimeout(PrintersManager.getSettingsManager().getIntValue("timeout_tpl", TIMEOUT));
				
				// The expected reply is 9, dn, a two-byte little-endian length l, 4 + l skipped
				// bytes, then 8, dn, 1. For example, length bytes 0x10 0x00 give l = 16 and 20
				// skipped bytes, and any other byte aborts with IOException.
				sos.write(new byte[] {6, (byte)dn, 6});
				sos.flush();
				if (sis.read() != 9) throw new IOException();
				z = sis.read(); if (z != dn) throw new IOException();
				int l = 0;
				z = sis.read(); if (z == -1) throw new IOException(); l |= (z & 0xff);
				z = sis.read(); if (z == -1) throw new IOException(); l |= (z & 0xff) << 8;
				for (int i = 0; i < 4 + l; i++) {
					if (sis.read() == -1) throw new IOException();
				}
				if (sis.read() != 8) throw new IOException();
				z = sis.read(); if (z != dn) throw new IOException();
				if (sis.read() != 1) throw new IOException();
				
				os = new OutputStream() {
					
					private byte[] buf = new byte[4096];
					private int pos;
					
					@Override
					public void close() throws IOException {
						flush();
					}
					
					@Override
					public void flush() throws IOException {
						// Pending input is drained with a 100 ms timeout before each block so
						// stale bytes are not taken for the acknowledgement.
						if (pos == 0) return;
						
						int z = 0;
						sk.setSoTimeout(100);
						try {
							//noinspection StatementWithEmptyBody
							while ((z = sis.read()) != -1) {}
						} catch (SocketTimeoutException e) {}
						if (z == -1) throw new IOException();
						sk.setSoTimeout(PrintersManager.getSettingsManager().getIntValue("timeout_tpl", TIMEOUT));
						
						byte[] dt = new byte[] {};

						sos.write(dt);
						sos.write(buf, 0, pos);
						sos.flush();
						
						// The acknowledgement must echo the header's first two bytes, then two
						// zero bytes, then header bytes 2 to 5. pos is reset only afterwards, so a
						// failed flush keeps the block buffered.
						z = sis.read(); if (z != (((int)dt[0]) & 0xff)) throw new IOException();
						z = sis.read(); if (z != (((int)dt[1]) & 0xff)) throw new IOException();
						if (sis.read() != 0x00) throw new IOException();
						if (sis.read() != 0x00) throw new IOException();
						for (int i = 0; i < 4; i++) {
							if (sis.read() != (((int)dt[i + 2]) & 0xff)) throw new IOException();
						}
						
						pos = 0;
					}
					
					@Override
					public void write(byte[] dat, int offset, int length) throws IOException {
						// Copies in chunks that fit the buffer: with pos 4000 and 200 bytes, 96
						// are copied and flushed, and the other 104 stay buffered.
						while (length > 0) {
							int l = buf.length - pos;
							if (l > length) l = length;
							System.arraycopy(dat, offset, buf, pos, l);
							length -= l;
							offset += l;
							pos += l;
							if (pos >= buf.length) flush();
						}
					}
					
					@Override
					public void write(byte[] dat) throws IOException {
						write(dat, 0, dat.length);
					}
					
					@Override
					public void write(int dat) throws IOException {
						buf[pos++] = (byte)dat;
						if (pos >= buf.length) flush();
					}
				};
			}

			@Override
			public OutputStream getOutputStream() {
				return os;
			}
						
			@Override
			public void close() throws IOException {
				// Sends the two bytes 5 and dn to the relay before closing sk.
				sos.write(new byte[] {5, (byte)dn});
				sos.flush();
				sk.close();
			}
			
		};
		
	}
	
	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		createSocket();
		out = usb_socket.getOutputStream();
		return out;
	}

	@Override
	public void connect() throws Exception { }

	@Override
	public void close() throws Exception {
		// The stream is closed first so its last block is flushed while sk is still open.
		if (out != null) out.close();
		if (usb_socket != null) {
			usb_socket.close();
			usb_socket = null;
		}
	}

	@Override
	public String checkErrors() throws Exception {
		return null;
	}
}
