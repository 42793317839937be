/*
 * Base for the client's broadcast receivers: it keeps the context and a one-action filter from
 * construction, so register and unregister always act on the same context.
 */
package n5.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class BaseReceiver extends BroadcastReceiver {

    private Context       context;
    private IntentFilter  filter;

    public BaseReceiver(Context context, String filterName) {
        this.context = context;
        filter = new IntentFilter(filterName);
    }

    public void register() {
        // Register the onReceive callback with this context
        context.registerReceiver(this, filter);
    }

    /**
     * Must follow a register on this same instance; Android throws if the receiver is not
     * registered.
     */
    public void unregister() {
        // remove onReceive for this context
        context.unregisterReceiver(this);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

}
