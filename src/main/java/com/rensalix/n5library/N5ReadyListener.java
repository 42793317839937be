package com.rensalix.n5library;

import android.content.Context;

import com.rensalix.n5library.common.EventReceiver;

/**
 * Callback handler for N5 ready status.
 * <p>
 * Inherit from this class to receive notifications when the N5 system platform
 * is ready or not ready.
 */
public abstract class N5ReadyListener extends EventReceiver
{
	/**
	 * Broadcast action strings; the action passed to the constructor chooses which of these two
	 * events the listener receives.
	 */
	public final static String ACTION_N5_NOT_READY = "com.rensalix.n5library.client.ACTION_N5_NOT_READY";
	public final static String ACTION_N5_READY = "com.rensalix.n5library.client.ACTION_N5_READY";

	/**
	 * Initializes a new instance.
	 * @param context - Android Context object for the process.
	 * @param action IntentFilter action to match
	 */
	public N5ReadyListener(Context context, String action)
    {
    	// Registration against the action is left to EventReceiver.
    	super(context, action);
    }
}
