package com.rensalix.n5library;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.rensalix.n5library.client.ReadyMonitor;
import com.rensalix.n5library.client.ServiceProxy;

import n5.client.ServiceMessenger;
import n5.library.core.N5Client;
import n5.library.protocol.message.Command;

/**
 * The library's state: the context it was initialized with, the service binding, the ready
 * monitor, and the printer operations, each sent to the service as one message. Nothing is sent
 * while the service is not bound.
 */
public class N5Manager {
	/**
	 * Static fields are created when the class loads, so all callers share one Printer, proxy and
	 * monitor.
	 */
	private static final N5Manager instance = new N5Manager();
	private static final Printer printer = new Printer();
	private static final ServiceProxy serviceProxy = new ServiceProxy();
	private static final ReadyMonitor readyMonitor = new ReadyMonitor();
	/**
	 * Read and written only through the synchronized accessors. It stays null until setContext is
	 * called.
	 */
	private static Context context;

	public static synchronized boolean isInitialized() {
		// True once a context is set, even while the service is not bound.
		return context != null;
	}

	public static synchronized Context getContext() {
		return context;
	}

	public static synchronized void setContext(Context newContext) {
		context = newContext;
	}

	public static ServiceProxy getServiceProxy() {
		return serviceProxy;
	}

	public static ReadyMonitor getReadyMonitor() {
		return readyMonitor;
	}

	public static N5Manager getInstance() {
		return instance;
	}

	public static Printer getPrinter() {
		return printer;
	}

	/**
	 * Shared by Printer and the instance methods. The data bundle is attached only when given.
	 */
	static void send(Command command, Bundle data) {
		ServiceMessenger messenger = N5Client.getServiceMessenger();
		Message msg = messenger.obtainMessage(command);
		if (data != null) {
			msg.setData(data);
		}
		messenger.send(msg);
	}

	/**
	 * Moves the paper by rows (negative: backwards).
	 */
	public void seek(short rows) {
		Bundle data = new Bundle();
		// The short is sent as an int under this key, so a negative row count keeps its sign.
		data.putInt("com.rensalix.n5service.SIMPLE_INT", rows);
		send(Command.PRINT_SEEK, data);
	}

	/**
	 * image holds height rows of ceil(width / 8) bytes, one bit per dot.
	 */
	public void printGraphic(byte[] image, int height, int width) {
		Bundle data = new Bundle();
		// Example: width 576 gives 72 bytes per row, and width 10 gives 2 bytes per row (the last
		// one partly used).
		data.putByteArray("com.rensalix.n5service.ARRAY_BYTE", image);
		data.putInt("com.rensalix.n5service.GRAPHIC_HEIGHT", height);
		data.putInt("com.rensalix.n5service.GRAPHIC_WIDTH", width);
		send(Command.PRINT_GRAPHIC, data);
	}

	public static class Printer {
		public void cancelPrinting() {
			send(Command.PRINT_OP_CANCEL, null);
		}

		public void markEOJ() {
			// End of job and print data go through the messenger's own methods, not through send.
			N5Client.getServiceMessenger().sendEndOfJob();
		}

		public void refreshStatus() {
			send(Command.PRINT_GET_STATUS, null);
		}

		public void resetElapsedTime() {
			send(Command.PRINT_OP_RESET_ELAPSED, null);
		}

		public void resetPrinter() {
			send(Command.PRINT_OP_RESET, null);
		}

		public void setPrintContrast(byte level) {
			Bundle data = new Bundle();
			// Takes a byte. The PrtContrastLevel values 0 to 2 fit in it.
			data.putByte("com.rensalix.n5service.SIMPLE_BYTE", level);
			send(Command.PRINT_SET_CONTRAST, data);
		}

		public void sendData(byte[] data) {
			N5Client.getServiceMessenger().sendPrintData(data);
		}
	}
}
