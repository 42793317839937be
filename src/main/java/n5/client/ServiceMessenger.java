package n5.client;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import n5.library.protocol.message.Command;
import n5.library.util.DebugLog;

public class ServiceMessenger {
    // Messenger to the N5Service:
    private Messenger      service;
    private ReplyHandler   replyHandler;

    public ServiceMessenger() {
        System.nanoTime();
    }

    /**
     * Replaces any existing data bundle on the message.
     */
    private Message attachData(Message msg, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("com.rensalix.n5service.ARRAY_BYTE", data);
        msg.setData(bundle);

        return msg;
    }

    /**
     * Retrieves a message from the pool.
     * 
     * @param command the command whose id the message carries
     * @return the message
     */
    public Message obtainMessage(Command command) {
        // The target handler is null; the service side reads only what and the data bundle.
        return Message.obtain(null, command.getId()/* msg-Id */);
    }

    public void disconnect() {
        service = null;
    }

    /**
     * Sends a message to the service
     */
    public void send(Message msg) {
        // Before connect or after disconnect, messages are dropped silently.
        if (service == null)
            return;

        // Attach messenger to get reply
        msg.replyTo = new Messenger(replyHandler);

        try {

            // Send the message
            service.send(msg);

        } catch (RemoteException e) {
            // A failed send is only logged; the caller is not told.
            DebugLog.log(service, "unable to send message");
        }
        System.nanoTime();

    }  

    public void connect(Messenger serviceIn, ReplyHandler replyHandlerIn) {
        service = serviceIn;
        replyHandler = replyHandlerIn;
    }

    /**
     * Sends raw print data to the printer
     * @param data raw print data
     */
    public void sendPrintData(byte[] data) {
        // The array is put in the bundle as given, so callers should not reuse it before the send.
        Message msg = obtainMessage(Command.PRINT_DATA);
        msg = attachData(msg, data);

        send(msg);

    }

    /**
     * Send End Of Job
     */
    public void sendEndOfJob() {        
        Message msg = obtainMessage(Command.PRINT_OP_EOJ);
        send(msg);
    }
}
