package com.rensalix.n5library.common;

import android.content.Context;

import n5.receiver.BaseReceiver;

/**
 * Receives an event of the library or the printer service (register to listen).
 */
public abstract class EventReceiver extends BaseReceiver {
	public EventReceiver(Context context, String action) {
		// Only passes the action on. Subclasses override onReceive, as ReadyMonitor's receivers
		// do.
		super(context, action);
	}
}
