// Stand-in for the N5 printer service (the separate app com.rensalix.n5service that drives the
// receipt printer of an N5 terminal), which is not on this machine. It answers the messages that the
// N5 library sends through its Messenger: graphics (rows of packed bits) and raw data are laid on the
// paper of the current job, an end of job makes the job's paper a PBM image in the service's
// files folder ("n5_paper/job-N.pbm"), and status, temperature and identity requests are answered
// in the shape that the library's ReplyHandler reads. On bind it reports the platform ready and
// the printer's status.
package com.rensalix.n5service.standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class N5PrinterService extends Service {
	public static final String ACTION_N5_READY = "com.rensalix.n5service.ACTION_N5_READY";
	/** Width of the paper in dots. */
	public static final int PAPER_WIDTH = 576;

	static final int SERVICE_ID = 1;
	static final int PLATFORM_AVAILABLE = 2;
	static final int PRINT_GET_TEMP = 6;
	static final int PRINT_GET_STATUS = 7;
	static final int PRINT_DATA = 8;
	static final int PRINT_OP_EOJ = 9;
	static final int PRINT_OP_CANCEL = 10;
	static final int PRINT_OP_RESET = 11;
	static final int PRINT_SEEK = 14;
	static final int PRINT_GRAPHIC = 15;

	/** Rows of the current job, each PAPER_WIDTH / 8 bytes. */
	private final List<byte[]> rows = new ArrayList<byte[]>();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int jobs = 0;
	private boolean done = true;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handle(msg);
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		sendBroadcast(new Intent(ACTION_N5_READY));
		Bundle state = new Bundle();
		status(state);
		sendBroadcast(new Intent("com.rensalix.n5service.ACTION_N5_PRT_STATUS_CHANGE").putExtras(state));
		return messenger.getBinder();
	}

	/** The folder where finished jobs are written. */
	public static File paperFolder(android.content.Context context) {
		return new File(context.getFilesDir(), "n5_paper");
	}

	private void handle(Message msg) {
		Bundle in = msg.getData();
		Bundle out = new Bundle();
		switch (msg.what) {
		case SERVICE_ID:
			out.putString("com.rensalix.n5service.SIMPLE_STRING", "N5 printer service stand-in");
			break;
		case PLATFORM_AVAILABLE:
			out.putBoolean("com.rensalix.n5service.SIMPLE_BOOL", true);
			break;
		case PRINT_GET_TEMP:
			out.putDouble("com.rensalix.n5service.SIMPLE_DOUBLE", 30.0);
			break;
		case PRINT_GET_STATUS:
			status(out);
			break;
		case PRINT_GRAPHIC: {
			byte[] image = in.getByteArray("com.rensalix.n5service.ARRAY_BYTE");
			int height = in.getInt("com.rensalix.n5service.GRAPHIC_HEIGHT");
			int width = in.getInt("com.rensalix.n5service.GRAPHIC_WIDTH");
			int stride = (width + 7) / 8;
			if (image != null && height > 0 && width > 0 && width <= PAPER_WIDTH && image.length == stride * height) {
				done = false;
				for (int y = 0; y < height; y++) {
					byte[] row = new byte[PAPER_WIDTH / 8];
					System.arraycopy(image, y * stride, row, 0, stride);
					rows.add(row);
				}
			}
			status(out);
			break;
		}
		case PRINT_DATA: {
			byte[] bytes = in.getByteArray("com.rensalix.n5service.ARRAY_BYTE");
			if (bytes != null) {
				done = false;
				data.write(bytes, 0, bytes.length);
			}
			status(out);
			break;
		}
		case PRINT_SEEK: {
			int feed = in.getInt("com.rensalix.n5service.SIMPLE_INT");
			for (int i = 0; i < feed; i++) {
				rows.add(new byte[PAPER_WIDTH / 8]);
			}
			status(out);
			break;
		}
		case PRINT_OP_EOJ:
			try {
				endOfJob();
			} catch (IOException e) {
				e.printStackTrace();
			}
			done = true;
			status(out);
			break;
		case PRINT_OP_CANCEL:
		case PRINT_OP_RESET:
			rows.clear();
			data.reset();
			done = true;
			status(out);
			break;
		default:
			break;
		}
		if (msg.replyTo != null) {
			Message reply = Message.obtain(null, msg.what);
			reply.setData(out);
			try {
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void status(Bundle out) {
		out.putBoolean("com.rensalix.n5service.PRT_STATUS_DONE", done);
		// set while the cover is in place: the library's ready checks ask for it
		out.putBoolean("com.rensalix.n5service.PRT_STATUS_COVER", true);
		out.putBoolean("com.rensalix.n5service.PRT_STATUS_PLATEN", false);
		out.putBoolean("com.rensalix.n5service.PRT_STATUS_PAPEROUT", false);
		out.putBoolean("com.rensalix.n5service.PRT_STATUS_OVER_TEMP", false);
		out.putBoolean("com.rensalix.n5service.PRT_STATUS_HW_FAULT", false);
	}

	/** Writes the job's rows as a binary PBM (P4) and its raw data, if any, next to it. */
	private void endOfJob() throws IOException {
		File folder = paperFolder(this);
		folder.mkdirs();
		jobs++;
		if (!rows.isEmpty()) {
			FileOutputStream out = new FileOutputStream(new File(folder, "job-" + jobs + ".pbm"));
			try {
				out.write(("P4\n" + PAPER_WIDTH + " " + rows.size() + "\n").getBytes(StandardCharsets.US_ASCII));
				for (byte[] row : rows) {
					out.write(row);
				}
			} finally {
				out.close();
			}
		}
		if (data.size() > 0) {
			FileOutputStream out = new FileOutputStream(new File(folder, "job-" + jobs + ".bin"));
			try {
				data.writeTo(out);
			} finally {
				out.close();
			}
		}
		rows.clear();
		data.reset();
	}
}
