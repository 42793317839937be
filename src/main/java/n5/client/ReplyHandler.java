/*
 * Handles replies from the service on this Handler's thread: each message's what is mapped to a
 * Command, the matching payload is read from the message Bundle and stored in PrinterStatus, and
 * the message is then handed to N5Client's reply listener. ServiceMessenger wraps this handler in
 * a Messenger and sets it as replyTo on each message it sends.
 */
package n5.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import n5.library.core.N5Client;
import n5.library.protocol.message.Command;
import n5.library.util.DebugLog;

/*
* Processes the messages that the N5Service sends back.
*/
public class ReplyHandler extends Handler {

    /**
     * Each read helper looks up one fixed Bundle key; a missing key gives null for strings and
     * arrays, false for booleans and 0.0 for doubles.
     */
    private String readString(Message msg) {
        Bundle data = msg.getData();
        return data.getString("com.rensalix.n5service.SIMPLE_STRING");
    }

    private boolean readBool(Message msg) {
        Bundle data = msg.getData();
        return data.getBoolean("com.rensalix.n5service.SIMPLE_BOOL");
    }

    private Double readDouble(Message msg) {
        Bundle data = msg.getData();
        return data.getDouble("com.rensalix.n5service.SIMPLE_DOUBLE");
    }

    private String[] readStringArray(Message msg) {
        Bundle data = msg.getData();
        return data.getStringArray("com.rensalix.n5service.ARRAY_STRING");
    }

    /**
     * Unlike PrinterStatusMonitor.updateStatus, a key absent here resets its flag to false instead
     * of keeping the old value.
     */
    private void readPrinterStatus(Message msg) {
        Bundle data = msg.getData();
        PrinterStatus.setPrintDone(data.getBoolean("com.rensalix.n5service.PRT_STATUS_DONE"));
        PrinterStatus.setCoverOpen(data.getBoolean("com.rensalix.n5service.PRT_STATUS_COVER"));
        PrinterStatus.setPlatenOpen(data.getBoolean("com.rensalix.n5service.PRT_STATUS_PLATEN"));
        PrinterStatus.setPaperOut(data.getBoolean("com.rensalix.n5service.PRT_STATUS_PAPEROUT"));
        PrinterStatus.setOverTemp(data.getBoolean("com.rensalix.n5service.PRT_STATUS_OVER_TEMP"));
        PrinterStatus.setHardwareFault(data.getBoolean("com.rensalix.n5service.PRT_STATUS_HW_FAULT"));
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (Command.fromId(msg.what)) {
        case SERVICE_ID:
            PrinterStatus.setServiceId(readString(msg));
            break;
        case PLATFORM_AVAILABLE:
            PrinterStatus.setN5Ready(readBool(msg));
            break;
        case MICROCONTROLLER_IDS:
            PrinterStatus.setMicrocontrollerIds(readStringArray(msg));
            break;
        case DOCKED_STATUS:
            PrinterStatus.setDocked(readBool(msg));
            break;
        case KEYMAP_ID:
            PrinterStatus.setKeymapId(readString(msg));
            break;
        case PRINT_GET_TEMP:
            PrinterStatus.setTemperature(readDouble(msg));
            break;
        case PRINT_GET_STATUS:
            readPrinterStatus(msg);
            break;
        // Commands with no case are only logged and leave PrinterStatus untouched.
        default:
            DebugLog.log(this, "unknown message response");
        }

        // Reached for every message, including ones the switch did not recognise, so the listener
        // sees all replies.
        N5Client.getReplyListener().onReply(msg);
    }
}
