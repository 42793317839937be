package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The network search of the Ethernet screen: runs the Bonjour discovery and hands the listener
 * the growing list of printers, then the end of the search.
 */
public class EthernetDiscover extends DiscoverThread {

	private final DiscoverListener listener;
	private final List<Printer> printers = new ArrayList<Printer>();
	private DiscoveryThread discovery;

	public EthernetDiscover(Context context, int timeout, DiscoverListener listener, Set<String> printerIds) {
		super(context, timeout, "ethernet", printerIds);
		this.listener = listener;
	}

	@Override
	public void destroy() {
		if (discovery != null) {
			discovery.destroy();
		}
		interrupt();
	}

	@Override
	public void run() {
		super.run();
		// No user agent is given, and false searches every network except the Wi-Fi Direct group.
		discovery = new DiscoveryThread(context, timeout, null, new DiscoveryCallback() {
			@Override
			public void onDiscoverStarted(String name) {
			}

			@Override
			public void onDiscoverFinished(String name) {
			}

			@Override
			public void onPrinterReceived(Printer printer) {
				synchronized (printers) {
					printers.add(printer);
					// The listener receives a fresh copy of the whole list each time, so later
					// additions never change a list it already holds.
					listener.printerFound(new ArrayList<Printer>(printers));
				}
			}
		}, printerIds, false);
		discovery.start();
		try {
			// Blocks until the Bonjour search ends. After destroy() interrupts this thread,
			// completion is still reported with OK.
			discovery.join();
		} catch (InterruptedException e) {
			discovery.destroy();
		}
		listener.onComplete(OperationStage.OK);
	}
}
