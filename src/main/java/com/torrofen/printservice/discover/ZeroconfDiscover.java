package com.torrofen.printservice.discover;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.libpack.Printer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * DNS-SD discovery through Android's own resolver (NsdManager): browses the printer service types,
 * resolves each instance found (one at a time, as NsdManager requires) and reports it like the
 * Bonjour discovery does, so the same printer found both ways gets the same id.
 */
public class ZeroconfDiscover extends DiscoverThread {

	private static final String[] TYPES = new String[] {"_ipp._tcp", "_pdl-datastream._tcp", "_printer._tcp"};

	private final DiscoveryCallback callback;
	/**
	 * NsdManager calls the listeners on its own thread; this queue hands each found service to
	 * run(), which resolves them one at a time.
	 */
	private final LinkedBlockingQueue<NsdServiceInfo> found = new LinkedBlockingQueue<NsdServiceInfo>();
	private final List<NsdManager.DiscoveryListener> listeners = new ArrayList<NsdManager.DiscoveryListener>();
	/**
	 * Volatile because destroy() sets it from another thread while run() polls it.
	 */
	private volatile boolean stopped;

	public ZeroconfDiscover(Context context, int timeout, DiscoveryCallback callback, Set<String> printerIds) {
		super(context, timeout, "zeroconf", printerIds);
		this.callback = callback;
	}

	@Override
	public void destroy() {
		stopped = true;
		// Wakes a blocked poll; the InterruptedException ends run() through the finally block, so
		// listeners still get stopped.
		interrupt();
	}

	@Override
	public void run() {
		super.run();
		callback.onDiscoverStarted(getName());
		NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
		try {
			if (nsd == null) {
				// The return still passes through finally, so onDiscoverFinished is reported even
				// without an NsdManager.
				return;
			}
			for (String type : TYPES) {
				NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
					@Override
					public void onStartDiscoveryFailed(String serviceType, int errorCode) {
					}

					@Override
					public void onStopDiscoveryFailed(String serviceType, int errorCode) {
					}

					@Override
					public void onDiscoveryStarted(String serviceType) {
					}

					@Override
					public void onDiscoveryStopped(String serviceType) {
					}

					@Override
					public void onServiceFound(NsdServiceInfo service) {
						found.add(service);
					}

					@Override
					public void onServiceLost(NsdServiceInfo service) {
					}
				};
				nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
				// Added only after discoverServices returns; finally stops just these, and a
				// listener that never started throws IllegalArgumentException there.
				listeners.add(listener);
			}
			long end = System.currentTimeMillis() + timeout;
			while (!stopped && System.currentTimeMillis() < end) {
				// At least 1 ms, so the wait stays positive when the deadline is about to pass.
				NsdServiceInfo service = found.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				if (service != null) {
					resolve(nsd, service, end);
				}
			}
		} catch (InterruptedException e) {
			// destroyed
		} finally {
			if (nsd != null) {
				for (NsdManager.DiscoveryListener listener : listeners) {
					try {
						nsd.stopServiceDiscovery(listener);
					} catch (IllegalArgumentException e) {
						// not started
					}
				}
			}
			callback.onDiscoverFinished(getName());
		}
	}

	private void resolve(NsdManager nsd, NsdServiceInfo service, long end) throws InterruptedException {
		final LinkedBlockingQueue<NsdServiceInfo> resolved = new LinkedBlockingQueue<NsdServiceInfo>();
		nsd.resolveService(service, new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
				// A failure still puts an entry so the waiting poll returns at once; its null host
				// makes resolve() skip it.
				resolved.add(new NsdServiceInfo());
			}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo) {
				resolved.add(serviceInfo);
			}
		});
		// Uses the discovery deadline, so a resolve not answered before it is dropped.
		NsdServiceInfo info = resolved.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		if (info == null || info.getHost() == null) {
			return;
		}
		// Strips surrounding dots, e.g. "._ipp._tcp." becomes "_ipp._tcp", giving
		// "Name._ipp._tcp.local.".
		String type = info.getServiceType() != null ? info.getServiceType() : service.getServiceType();
		while (type.startsWith(".")) type = type.substring(1);
		while (type.endsWith(".")) type = type.substring(0, type.length() - 1);
		String instance = info.getServiceName() + "." + type + ".local.";
		// Instances serviceOf does not accept, or missing from printerIds when that set is given,
		// are not reported.
		if (DiscoveryThread.serviceOf(instance) == null || (printerIds != null && !printerIds.contains(instance))) {
			return;
		}
		Map<String, String> txt = new HashMap<String, String>();
		for (Map.Entry<String, byte[]> entry : info.getAttributes().entrySet()) {
			// Keys without a value are left out of the map.
			if (entry.getValue() != null) {
				txt.put(entry.getKey(), new String(entry.getValue(), StandardCharsets.UTF_8));
			}
		}
		Printer printer = DiscoveryThread.createPrinter(instance, info.getHost().getHostName(), info.getHost(), info.getPort(), txt, null);
		callback.onPrinterReceived(printer);
	}
}
