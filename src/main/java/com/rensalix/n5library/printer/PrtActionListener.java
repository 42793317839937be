package com.rensalix.n5library.printer;

import android.content.Context;
import android.content.Intent;

import com.rensalix.n5library.common.ActionReceiver;

/**
 * PRT Action Instruction Callback Handler 
 */
public abstract class PrtActionListener extends ActionReceiver
{
	/**
	 * Action instruction callback to receive asynchronous printer module events regarding asynchronous instructions.
	 * @param context Android application context
	 */
	public PrtActionListener(Context context)
	{
		// All print operation results arrive on this one action; getRequest tells them apart.
		super(context, "com.rensalix.n5service.ACTION_N5_PRT_OP_RESULT");
	}

	/**
	 * Get the request type associated with this action.
	 * @param intent Intent received from N5 Service
	 * @return N5 action associated with the pending print request (if any)
	 */
	public PrtActions getRequest(Intent intent)
	{
		// When the opcode extra is missing, NOP is assumed.
		int value = intent.getIntExtra("com.rensalix.n5service.EXTRA_N5_PRT_OPCODE", PrtActions.NOP.getValue());
		return PrtActions.getByValue(value);
	}
	
	/**
	 * Get the result associated with this action.
	 * @param intent Intent received from N5 Service
	 * @return primitive boolean indicating a success or failure
	 */
	public boolean getResult(Intent intent)
	{
		// A missing result extra reads as failure.
		return intent.getBooleanExtra("com.rensalix.n5service.EXTRA_N5_PRT_OP_RESULT", false);
	}
}
