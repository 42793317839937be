package com.rensalix.n5library;

import android.content.Context;

/**
 * N5 Library Controller
 * <p>
 * Manages the lifetime of the N5 library. Typically called from the {@code onCreate} and {@code onDestroy}
 * methods of an Android {@code Activity} or {@code Service} object providing a context to SDK.
 */
public class N5Library
{
	/**
	 * Terminates behaviors associated with the library.
	 */
	public static void close()
    {
		// Guards against closing before initialize or closing twice; a second call finds no
		// context and does nothing.
		if (N5Manager.isInitialized())
		{
			// Do not trigger events for the N5ReadyListener object that may be in progress.
			N5Manager.getReadyMonitor().stop();
	    	// Disconnect from the N5 service.
	    	N5Manager.getServiceProxy().unbind(N5Manager.getContext());
            // Clearing the context happens after unbinding, which still needs it.
            N5Manager.setContext(null);
		}
    }

	/**
	 * Initializes the library for a given Context and starts connecting to the N5 service.
	 * @param context - Android Context object for the process.
	 */
	public static void initialize(Context context)
	{
		// The context must be stored before the proxy is handed to N5Information and bound,
		// because close reads it back to unbind.
		N5Manager.setContext(context);
		N5Information.setService(N5Manager.getServiceProxy());
		// Binding starts the connection; isServiceAvailable stays false until the proxy reports
		// connected.
		N5Manager.getServiceProxy().bind(context);
		// The ready monitor starts last, once the service binding is under way.
		N5Manager.getReadyMonitor().start();
    }

}
