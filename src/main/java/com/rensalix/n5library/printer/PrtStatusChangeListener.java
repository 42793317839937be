package com.rensalix.n5library.printer;

import android.content.Context;

import com.rensalix.n5library.common.EventReceiver;

/**
 * Provides the base class for a broadcast receiver to
 * receive the Printer status change event.
 */
public abstract class PrtStatusChangeListener extends EventReceiver {

    /**
     * Constructs a status change event listener.
     *
     * @param   context                 Application context.
     */
    public PrtStatusChangeListener(Context context) {

        // Listens for this printer status-change action.
        super(context, "com.rensalix.n5library.printer.ACTION_PRT_STATUS_CHANGE");
    }
}
