package com.rensalix.n5library.printer;

import com.rensalix.n5library.N5Manager;

/**
 * Provides services for commanding a forward or reverse seek, in rows.
 */
public class PrtSeekRequest {

    /**
     * Performs a forward Seek of <code>rows</code> height.
     *
     * @param rows The number of rows to advance.
     * @return True if the request was sent.
     */
    public static boolean forwardSeek(int rows) {

        // Counts below 1 are rejected without contacting the printer. Counts above 255 are clamped
        // to 255, not rejected, so callers needing more must repeat the call.
        if (rows < 1) {
            return false;
        } else {
            int newRows = (rows > 255) ? 255 : rows;
            N5Manager.getInstance().seek((short)newRows);
            return true;
        }
    }

    /**
     * Performs a reverse Seek of <code>rows</code> height.
     *
     * @param rows The number of rows to reverse.
     * @return True if the request was sent.
     */
    public static boolean reverseSeek(int rows) {

        if (rows < 1) {
            return false;
        } else {
            int newRows = ((rows > 255) ? 255 : rows);
            // Reverse is the same seek with a negative count, within -255..-1.
            N5Manager.getInstance().seek((short)-newRows);
            return true;
        }
    }

}
