package com.rensalix.n5library.common;

import android.content.Context;

import n5.receiver.BaseReceiver;

/**
 * Receives the printer service's answer to an action the app requested (register to listen).
 */
public abstract class ActionReceiver extends BaseReceiver {
	public ActionReceiver(Context context, String action) {
		// Only passes the action on. Subclasses override onReceive, as ReadyMonitor's receivers
		// do.
		super(context, action);
	}
}
