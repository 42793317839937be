package n5.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

public class N5Connection implements ServiceConnection {

    /**
     * Must be assigned before the service connects, since both monitors and the disconnect
     * broadcast use it.
     */
    Context                           context;
    private Messenger                 boundMessenger;   // Messenger to
                                                         // communicate
                                                         // with N5Service
    private static ReadyMonitor       readyMonitor;
    private static PrinterStatusMonitor printerStatusMonitor;

    public N5Connection() {
        super();
    }

    /**
     * Static, so all connections share one messenger and one reply handler.
     */
    private static final ServiceMessenger serviceMessenger = new ServiceMessenger();
    private static final ReplyHandler   replyHandler      = new ReplyHandler();

    public void setContext(Context context) {
        this.context = context;
    }

    public ServiceMessenger getServiceMessenger() {
        return serviceMessenger;
    }

    /**
     * True only between connect and disconnect callbacks.
     */
    public boolean isBound() {
        return (boundMessenger != null);
    }

    // Called when connection to a service has been established, with the IBinder of the
    // communication channel to the service whch we then wrap around with Messenger
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // This wraps around the IBinder so we can communicate with it 
        boundMessenger = new Messenger(service);
        // Provide this "thru" the messenger, as well as our reply handler
        // so the service can sends us messages back
        serviceMessenger.connect(boundMessenger, replyHandler);

        // Create monitors so we'll get updates
        readyMonitor = new ReadyMonitor(context);
        // Reconnecting without a prior disconnect replaces the monitors and leaves the old
        // receivers registered.
        printerStatusMonitor = new PrinterStatusMonitor(context);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Nothing to release twice: an unbind that released at once may still get this callback.
        if (boundMessenger == null) {
            return;
        }
        // Cleared first so writes fail fast with IOException during teardown.
        boundMessenger = null;
        serviceMessenger.disconnect();

        // Unregister all local monitors
        readyMonitor.unregisterReceivers();
        // Bound, so onServiceConnected ran and set the monitors.
        printerStatusMonitor.unregister();

        // Set client's values
        PrinterStatus.setN5Ready(false);

        // Broadcast this via Intent
        Intent readyIntent = new Intent("com.rensalix.n5library.client.ACTION_N5_NOT_READY");
        // Observers learn the state only after the flag is set false above.
        context.sendBroadcast(readyIntent);
    }
}
