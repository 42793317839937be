package com.rensalix.n5library.printer;

import android.content.Context;
import android.content.Intent;

import com.rensalix.n5library.common.ActionReceiver;

/**
 * Action EOJ Instruction Callback Handler 
 */
public abstract class PrtEOJListener extends ActionReceiver
{
	/**
	 * Action EOJ instruction callback to receive asynchronous printer module events regarding EOJ instruction completion.
	 * @param context Android application context
	 */
	public PrtEOJListener(Context context)
	{
		super(context, "com.rensalix.n5service.ACTION_N5_PRT_EOJ");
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
