package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.Transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Driver of the external filter packs other than hplip, escpr and splix (ExternalDriverBase gives
 * it every other pack). The pack is run the same way as hplip: its .dat line gives the options,
 * its filter executable reads the CUPS raster on stdin and writes the printer's data, which
 * IjsProcessRunner copies to the transport.
 */
public class DriverIJS extends HplipDriver {

	public DriverIJS(String key, String printerName, Transport transport, Context context) {
		super(key, printerName, transport, context);
	}

	/**
	 * Copies the filter's output to the printer through an 8 KiB buffer. For BJNP the output is
	 * split before each ESC [ K 02 00 00 command and each "<?xml " header, so that each one starts
	 * a separate transport write. A write error is kept for the print thread (getException) and
	 * stops the copy.
	 */
	public static class IjsProcessRunner extends Thread {

		private final boolean bjnp;
		/**
		 * dat holds 8 KiB, twice the 4 KiB read chunk.
		 */
		final byte[] dat = new byte[1 << 13];
		int pos = 0;
		private InputStream in;
		private OutputStream out;
		private Exception lastOutException;

		public IjsProcessRunner(boolean bjnp) {
			this.bjnp = bjnp;
		}

		public void startPipe(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
			start();
		}

		public Exception getException() {
			return lastOutException;
		}

		@Override
		public void run() {
			try {
				byte[] buf = new byte[1 << 12];
				for (int z;;) {
					// At end of input the buffered bytes are flushed; if that flush fails, the
					// error stays for getException.
					if ((z = in.read(buf)) == -1) {
						flushOut();
						return;
					}
					// Flushes before a chunk would overflow the buffer; a chunk is at most 4 KiB,
					// so it always fits afterwards.
					if (pos + z > dat.length) {
						// A failed flush ends the thread, keeping its error in lastOutException.
						if (!flushOut())
							return;
					}
					System.arraycopy(buf, 0, dat, pos, z);
					pos += z;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				PrintersManager.reportError(ex);
			}
		}

		private boolean flushOut() {
			boolean rs = false;
			try {
				if (bjnp) {
					int s = 0;
					for (int i = 0; i < pos; i++)
						if (dat[i] == 0x1b) {
							// A split needs all six marker bytes in the buffer, so a marker that
							// crosses a flush boundary does not cause a split.
							if (i + 5 < pos && dat[i + 1] == '[' && dat[i + 2] == 'K' && dat[i + 3] == 2 && dat[i + 4] == 0 && dat[i + 5] == 0) {
								// s < i skips an empty write when the marker opens the buffer.
								if (s < i) {
									out.write(dat, s, i - s);
									out.flush();
									s = i;
								}
							}
						} else if (dat[i] == '<' && i + 5 < pos && dat[i + 1] == '?' && dat[i + 2] == 'x' && dat[i + 3] == 'm' && dat[i + 4] == 'l' && dat[i + 5] == ' ') {
							if (s < i) {
								out.write(dat, s, i - s);
								out.flush();
								s = i;
							}
						}
					if (s < pos)
						out.write(dat, s, pos - s);
				} else {
					out.write(dat, 0, pos);
				}
				out.flush();
				pos = 0;
				rs = true;
			} catch (Exception ex) {
				// pos stays as it was, so the unsent bytes remain for the error message
				lastOutException = ex;
			}
			return rs;
		}
	}

}
