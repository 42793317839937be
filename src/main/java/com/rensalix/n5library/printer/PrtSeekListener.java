package com.rensalix.n5library.printer;

import android.content.Context;
import android.content.Intent;

import com.rensalix.n5library.common.ActionReceiver;

/**
 * Provides the base class for a broadcast receiver to
 * receive results of the Seek Request/
 *
 * @see PrtSeekRequest
 */
public abstract class PrtSeekListener extends ActionReceiver {

    /**
     * Constructs a seek result listener.
     *
     * @param   context                 Application context.
     */
    public PrtSeekListener(Context context) {

        // Receives only broadcasts with this seek-result action.
        super(context, "com.rensalix.n5service.ACTION_N5_PRT_SEEK_RESULT");
    }

    /**
     * Gets the request associated with this result.
     *
     * @param   intent                  The intent for this seek broadcast.
     * @return  The request.
     */
    public PrtActions getRequest(Intent intent) {

        // The opcode defaults to NOP when the extra is absent. Mapping is done by
        // PrtActions.getByValue.
        return PrtActions.getByValue(intent.getIntExtra("com.rensalix.n5service.EXTRA_N5_PRT_OPCODE", PrtActions.NOP.getValue()));
    }


    /**
     * Gets the Seek Request result.
     *
     * @param   intent                  The intent for this seek broadcast.
     * @return  True if the Seek operation succeeded.
     */
    public boolean getResult(Intent intent) {

        // A missing extra reads as failure.
        return intent.getBooleanExtra("com.rensalix.n5service.EXTRA_N5_PRT_OP_RESULT", false);
    }

    /**
     * Gets the number of rows advanced.
     *
     * @param   intent                  The intent for this seek broadcast.
     * @return  The number of rows advanced.
     */
    public int getRowsAdvanced(Intent intent) {

        // A missing extra reads as 0 rows.
        return intent.getIntExtra("com.rensalix.n5service.EXTRA_N5_PRT_SEEK_ADVANCE", 0);
    }

}
