package com.torrofen.printservice.discover;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.devices.IppAddress;
import com.torrofen.printservice.libpack.Printer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Base of the network discoverers that probe over UDP: sender threads (one for IPv4, one per IPv6
 * interface) send the probes and queue every answer in responses, which the run loop of the
 * subclass takes and examines. Printers go to the callback.
 */
public abstract class Discoverer extends DiscoverThread {

	/** One-element array, used both as the stop flag and as its lock. */
	protected final boolean[] stopped = new boolean[1];
	protected final Vector<ProbeThread> senderThreads = new Vector<ProbeThread>();
	/** Answers received by the sender threads; notified on each arrival and when a sender ends. */
	protected final List<DatagramPacket> responses = new ArrayList<DatagramPacket>();
	protected final Vector<Printer> printers = new Vector<Printer>();
	/** The ids looked for; null looks for all printers. */
	protected final Set<String> printerUids;
	protected final DiscoveryCallback callback;
	protected WifiManager.WifiLock wifiLock;

	public Discoverer(Context context, int timeout, DiscoveryCallback callback, String name, Set<String> printerUids) {
		super(context, timeout, name, printerUids);
		this.callback = callback;
		this.printerUids = printerUids;
	}

	/** Stops the search: the senders close their sockets and the run loop ends. */
	@Override
	public void destroy() {
		// The flag is set under the lock that startSender holds while adding a sender. Any sender
		// therefore either sees the flag or is already in senderThreads when the loop below runs.
		synchronized (stopped) {
			stopped[0] = true;
		}
		for (int i = 0; i < senderThreads.size(); i++) {
			// ProbeThread.interrupt also closes the socket, which is what unblocks a pending
			// receive.
			senderThreads.get(i).interrupt();
		}
		// This ends a wait in takeResponses on this thread.
		interrupt();
	}

	/** Starts the IPv4 sender, unless the search was stopped already (then null). */
	protected ProbeThread startSender() throws IOException {
		synchronized (stopped) {
			if (stopped[0]) {
				return null;
			}
			ProbeThread sender = new ProbeThread(null);
			senderThreads.add(sender);
			sender.start();
			return sender;
		}
	}

	/**
	 * Takes the answers received so far, waiting up to waitMs for one; null when the search is
	 * stopped or the sender has ended with nothing left.
	 */
	protected List<DatagramPacket> takeResponses(ProbeThread sender, long waitMs) {
		synchronized (stopped) {
			if (stopped[0]) {
				return null;
			}
		}
		synchronized (responses) {
			// Answers still queued are handed out even after the sender has ended; null comes only
			// once the queue is empty.
			if (responses.isEmpty()) {
				if (!sender.isAlive()) {
					return null;
				}
				try {
					// A timeout, or a wakeup from a sender that ended, returns an empty list, not
					// null, so callers must handle both.
					responses.wait(waitMs);
				} catch (InterruptedException e) {
					return null;
				}
			}
			// Copying and clearing under the same lock means no packet is lost or returned twice.
			List<DatagramPacket> packets = new ArrayList<DatagramPacket>(responses);
			responses.clear();
			return packets;
		}
	}

	/** Ends the search: stops it and closes the sender. */
	protected void finishSearch(ProbeThread sender) {
		synchronized (stopped) {
			stopped[0] = true;
		}
		// Only the sender passed in is closed here; null is accepted when none was started.
		if (sender != null) {
			sender.interrupt();
		}
	}

	/** The active, non-loopback interfaces; null when they can't be listed. */
	protected Vector<DiscoveryTarget> getDiscoveryTargets() {
		try {
			Vector<DiscoveryTarget> targets = new Vector<DiscoveryTarget>();
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				InetAddress linkLocal = null;
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet6Address && address.isLinkLocalAddress()) {
						// Only the first IPv6 link-local address is kept. An interface without one
						// is still added, with null.
						linkLocal = address;
						break;
					}
				}
				targets.add(new DiscoveryTarget(networkInterface, linkLocal));
			}
			return targets;
		} catch (Exception e) {
			e.printStackTrace();
			// Null (listing failed) differs from an empty vector (no active interface).
			return null;
		}
	}

	/**
	 * Whether a protocol is known not to work for a printer, by any of its names. No model is
	 * listed at present, so nothing is excluded.
	 */
	protected boolean isExcluded(String protocol, String[] names) {
		return false;
	}

	/** "Manufacturer Model", without the manufacturer when the model already starts with it; "" when both are missing. */
	protected static String makeModelName(String manufacturer, String model) {
		// Examples: ("Star", "Star TSP100") gives "Star TSP100", and ("Star", "TSP100") gives the
		// same; (null, " ") gives "".
		if (model == null || model.trim().length() == 0) {
			return manufacturer == null ? "" : manufacturer.trim();
		}
		model = model.trim();
		if (manufacturer == null || manufacturer.trim().length() == 0
				|| model.toLowerCase().startsWith(manufacturer.trim().toLowerCase())) {
			return model;
		}
		return manufacturer.trim() + " " + model;
	}

	/** The IPP endpoint at url + path; userAgent is what the transport sends as User-Agent. */
	protected static DeviceAddress createIppAddress(String id, String url, String path, String userAgent) {
		return new IppAddress(id, url + path, userAgent);
	}

	/** Sends probes from one local address and queues every datagram that comes back. */
	protected class ProbeThread extends Thread {

		/** The IPv6 address it is bound to; null for the IPv4 sender. */
		public final InetAddress ipv6Address;
		private final DatagramSocket socket;

		public ProbeThread(InetAddress ipv6Address) throws IOException {
			this.ipv6Address = ipv6Address;
			// The socket is created unbound because SO_REUSEADDR must be set before bind; its
			// effect once bound is not defined.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			// Port 0 picks an ephemeral port, and a null address binds the wildcard address.
			socket.bind(new InetSocketAddress(ipv6Address, 0));
			if (ipv6Address == null) {
				socket.setBroadcast(true);
			}
		}

		/**
		 * A send after interrupt closed the socket is dropped instead of throwing.
		 */
		public synchronized void send(DatagramPacket packet) throws IOException {
			if (!socket.isClosed()) {
				socket.send(packet);
			}
		}

		@Override
		public void interrupt() {
			super.interrupt();
			socket.close();
		}

		@Override
		public void run() {
			try {
				// The timeout applies to each receive, so a sender that keeps getting answers runs
				// past it.
				socket.setSoTimeout(timeout);
				while (!isInterrupted()) {
					// A fresh buffer is needed for each packet because queued packets keep
					// referring to it. Datagrams over 4096 bytes are truncated.
					byte[] buffer = new byte[4096];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					synchronized (responses) {
						responses.add(packet);
						responses.notifyAll();
					}
				}
			} catch (IOException e) {
				// a timeout or a closed socket ends this sender
			} finally {
				socket.close();
				synchronized (responses) {
					// This wakes a waiting takeResponses, which on its next call finds the sender
					// ended and returns null.
					responses.notifyAll();
				}
			}
		}
	}

}
