package com.rensalix.n5library.keyboard;

import android.content.Context;

import com.rensalix.n5library.common.ActionReceiver;

/**
 * Callback handler for button status.
 * <p>
 * Inherit from this class to receive asynchronous notifications regarding button events.
 */
public abstract class ActionKeyListener extends ActionReceiver
{
	/**
	 * One action string per physical key A to D; a listener hears only the key whose action it was
	 * built with.
	 */
	public final static String ACTION_N5_KBD_KEY_A = "com.rensalix.n5service.ACTION_N5_KBD_KEY_A";
	public final static String ACTION_N5_KBD_KEY_B = "com.rensalix.n5service.ACTION_N5_KBD_KEY_B";
	public final static String ACTION_N5_KBD_KEY_C = "com.rensalix.n5service.ACTION_N5_KBD_KEY_C";
	public final static String ACTION_N5_KBD_KEY_D = "com.rensalix.n5service.ACTION_N5_KBD_KEY_D";

	/**
	 * Initializes a new instance.
	 * @param context - Android Context object for the process.
	 * @param action IntentFilter action to match
	 */
	public ActionKeyListener(Context context, String action)
    {
        // Matching of the action string is left to ActionReceiver.
        super(context, action);
    }
}
