/*
 * Tracks the service's ready and not-ready broadcasts with two receivers, one per action, both
 * registered in the constructor. N5Connection creates it on connect and calls unregisterReceivers
 * on disconnect.
 */
package n5.client;

import android.content.Context;
import n5.receiver.BaseReceiver;

/**
 * Listens for BroadcastReceiver messages concerning the N5 availability.
 */

public class ReadyMonitor {
    private BaseReceiver notReadyReceiver;
    private BaseReceiver readyReceiver;

    public ReadyMonitor(Context context) {

        //ready receiver
        String filterName = "com.rensalix.n5service.ACTION_N5_READY";
        readyReceiver = new ReadyReceiver(this, context, filterName);
        readyReceiver.register();

        // not ready receiver
        filterName = "com.rensalix.n5service.ACTION_N5_NOT_READY";
        notReadyReceiver = new NotReadyReceiver(this, context, filterName);
        notReadyReceiver.register();

    }

    /**
     * Must run once per instance, since Android throws when unregistering a receiver that is no
     * longer registered.
     */
    public void unregisterReceivers() {
        notReadyReceiver.unregister();
        readyReceiver.unregister();
    }
}
