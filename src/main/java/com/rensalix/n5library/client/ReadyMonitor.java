package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;

import com.rensalix.n5library.N5Manager;
import com.rensalix.n5library.N5ReadyListener;

import n5.client.PrinterStatus;
import n5.receiver.BaseReceiver;

/**
 * Turns the service's ready and not-ready broadcasts into the library's (N5ReadyListener's)
 * actions, keeping the ready flag.
 */
public class ReadyMonitor {
	private BaseReceiver readyReceiver;
	private BaseReceiver notReadyReceiver;

	private static BaseReceiver relay(Context context, String serviceAction, final boolean ready, final String libraryAction) {
		return new BaseReceiver(context, serviceAction) {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The flag is set before the library's broadcast goes out, so listeners that check
				// isPlatformReady see the new value.
				PrinterStatus.setN5Ready(ready);
				context.sendBroadcast(new Intent(libraryAction));
			}
		};
	}

	/**
	 * Listens in the context given to N5Manager.
	 */
	public synchronized void start() {
		// Already listening. A second start would register duplicate receivers.
		if (readyReceiver != null) {
			return;
		}
		// Must run after N5Manager.setContext, because the receivers are made in that context.
		Context context = N5Manager.getContext();
		readyReceiver = relay(context, "com.rensalix.n5service.ACTION_N5_READY", true, N5ReadyListener.ACTION_N5_READY);
		notReadyReceiver = relay(context, "com.rensalix.n5service.ACTION_N5_NOT_READY", false, N5ReadyListener.ACTION_N5_NOT_READY);
		readyReceiver.register();
		notReadyReceiver.register();
	}

	public synchronized void stop() {
		// Calling stop without start, or twice, does nothing. Both receivers are set and cleared
		// together.
		if (readyReceiver != null) {
			readyReceiver.unregister();
			notReadyReceiver.unregister();
			readyReceiver = null;
			notReadyReceiver = null;
		}
	}
}
