// Stands in for the host's Wi-Fi Direct radio (android.net.wifi.p2p.WifiP2pManager and the P2P service
// behind it), where Robolectric's shadow answers only group and connection info set by hand: a Robolectric
// shadow, registered in robolectric.properties. The peers in reach are those added with addPeer. A search
// (discoverPeers) broadcasts that discovery started and that the peers changed, requestPeers lists them,
// stopPeerDiscovery broadcasts that discovery stopped. connect to a peer in reach forms a group whose owner
// is the peer, at the address the peer hands over, and broadcasts the connection change; removeGroup ends
// it. Listeners and broadcasts come on the main looper, as the host sends them.
package com.torrofen.printhand.standin;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class WifiP2pStandIn extends ShadowWifiP2pManager {

	/** The peers in reach and the address each hands over as group owner; they stay for the test run. */
	private static final Map<WifiP2pDevice, InetAddress> peers = new LinkedHashMap<WifiP2pDevice, InetAddress>();
	/** The group this device is in: not formed until connect. */
	private static WifiP2pInfo group = new WifiP2pInfo();

	/** A peer comes into reach; once connected it owns the group at the given address. */
	public static void addPeer(WifiP2pDevice peer, InetAddress groupOwnerAddress) {
		synchronized (peers) {
			peers.put(peer, groupOwnerAddress);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void broadcast(String action, String extra, int value) {
		Intent intent = new Intent(action);
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
	}

	private static void succeed(WifiP2pManager.ActionListener listener) {
		if (listener != null) {
			post(listener::onSuccess);
		}
	}

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		succeed(listener);
		broadcast(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION, WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED);
		broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, null, 0);
	}

	@Implementation
	protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		succeed(listener);
		broadcast(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION, WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
		final WifiP2pDeviceList list;
		synchronized (peers) {
			list = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers.keySet()));
		}
		post(() -> listener.onPeersAvailable(list));
	}

	@Implementation
	@Override
	protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		InetAddress owner = null;
		synchronized (peers) {
			for (Map.Entry<WifiP2pDevice, InetAddress> peer : peers.entrySet()) {
				if (peer.getKey().deviceAddress.equals(config.deviceAddress)) {
					owner = peer.getValue();
				}
			}
			if (owner != null) {
				group = new WifiP2pInfo();
				group.groupFormed = true;
				group.groupOwnerAddress = owner;
			}
		}
		if (owner == null) {
			post(() -> listener.onFailure(WifiP2pManager.ERROR));
			return;
		}
		succeed(listener);
		// This intent carries no extras, where the host's broadcast carries the P2P info, network
		// info and group.
		broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, null, 0);
	}

	@Implementation
	@Override
	protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		synchronized (peers) {
			group = new WifiP2pInfo();
		}
		succeed(listener);
		broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, null, 0);
	}

	@Implementation
	@Override
	protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
		final WifiP2pInfo info;
		synchronized (peers) {
			info = new WifiP2pInfo(group);
		}
		post(() -> listener.onConnectionInfoAvailable(info));
	}
}
