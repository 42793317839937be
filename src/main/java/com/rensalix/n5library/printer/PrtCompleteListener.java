package com.rensalix.n5library.printer;

import android.content.Context;
import android.content.Intent;

import com.rensalix.n5library.common.ActionReceiver;

/**
 * Callback handler to receive asynchronous printer module events regarding print complete events.
 */
public abstract class PrtCompleteListener extends ActionReceiver
{
	/**
	 * Action instruction callback to receive asynchronous printer module events regarding print complete events.
	 * @param context Android application context
	 */
	public PrtCompleteListener(Context context)
	{
		super(context, "com.rensalix.n5service.ACTION_N5_PRT_COMPLETE");
	}

	/**
	 * Get the elapsed print time for this operation.
	 * @param intent extended Intent received from N5 service
	 * @return print elapsed time in milliseconds
	 */
	public int getElapsedTime(Intent intent)
	{
		// A missing extra gives 0 milliseconds.
		return intent.getIntExtra("com.rensalix.n5service.EXTRA_N5_PRT_ELAPSED", 0);
	}
}
