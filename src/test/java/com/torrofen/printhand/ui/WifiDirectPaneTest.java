package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.widget.ListView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.standin.WifiP2pStandIn;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.WizardPrintTest;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.core.transport.WifiDirectTransport;
import com.torrofen.printservice.standin.RawPrinterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import static com.torrofen.printhand.LooperWait.waitFor;
import static com.torrofen.printhand.ui.CloudPanesTest.assertOnScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The printer chooser's Wi-Fi Direct pane with a printer peer in reach of the P2P radio stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectPaneTest {

	@Test
	public void listsThePeerPrinterSetsItUpAndPrintsTheTestPage() throws Exception {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The printer peer: a WPS printer (category 3, subcategory 1) whose raw port, 9100 on the
		// group owner's address, is at this machine.
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceName = "TSC Alpha-4L";
		peer.deviceAddress = "02:1a:2b:3c:4d:5e";
		peer.primaryDeviceType = "3-0050F204-1";
		try (RawPrinterServer printer = new RawPrinterServer(9100)) {
			WifiP2pStandIn.addPeer(peer, InetAddress.getByName("127.0.0.1"));
			ActivityPrinter chooser = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
			((ListView) chooser.findViewById(R.id.printer_types)).performItemClick(null, ActivityPrinter.getPrinterTypes().indexOf("wifidirect"), 0);
			Activity pane = Robolectric.buildActivity(ActivityPrinterDetails.class, shadowOf(chooser).getNextStartedActivity()).setup().get();

			final ListView list = pane.findViewById(android.R.id.list);
			waitFor("the peer printer", 60000, () -> list.getChildCount() > 0);
			assertEquals("TSC Alpha-4L", ((Printer) list.getAdapter().getItem(0)).getName());
			assertOnScreen(list.getChildAt(0));
			list.performItemClick(list.getChildAt(0), 0, 0);
			waitFor("the printer set up", 60000, pane::isFinishing);

			WizardPrintTest.printTestPage(PrintHand.printerManager.getCurrentPrinter());
			// the setup's connection to the printer carries no data
			byte[] job = printer.awaitJob(0, 60000);
			for (int n = 1; job != null && job.length == 0 && n < 5; n++) {
				job = printer.awaitJob(n, 60000);
			}
			assertNotNull("no test page arrived", job);
			String text = new String(job, StandardCharsets.ISO_8859_1);
			assertTrue(text, text.startsWith("SIZE ") && text.endsWith("PRINT 1,1\r\n"));
		}
	}

	@Test
	public void aPeerWhosePrinterPortRefusesLeavesNoReceiverRegistered() throws Exception {
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceName = "TSC Alpha-4L";
		peer.deviceAddress = "02:1a:2b:3c:4d:5e";
		// the group forms, but nothing listens on 9100 at its owner's address
		WifiP2pStandIn.addPeer(peer, InetAddress.getByName("127.0.0.1"));
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		assertSame(java.net.ConnectException.class, connectAndClose(peer.deviceAddress).getClass());
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void anEarlierGroupsOwnerAddressIsNotTheNewGroups() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceName = "TSC Alpha-4L";
		peer.deviceAddress = "02:1a:2b:3c:4d:5e";
		// a group formed before, whose owner was at 127.0.0.2, where nothing listens; the host
		// reports it in its sticky connection broadcast
		WifiP2pStandIn.addPeer(peer, InetAddress.getByName("127.0.0.2"));
		WifiP2pManager p2p = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = peer.deviceAddress;
		p2p.connect(p2p.initialize(app, app.getMainLooper(), null), config, null);
		app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
		shadowOf(app.getMainLooper()).idle();
		// the new group's owner is at 127.0.0.1
		WifiP2pStandIn.addPeer(peer, InetAddress.getByName("127.0.0.1"));
		try (RawPrinterServer printer = new RawPrinterServer(9100)) {
			Throwable failed = connectAndClose(peer.deviceAddress);
			assertNull(String.valueOf(failed), failed);
		}
	}

	/** Connects to the peer's printer off the main thread, as a job does, closes, and gives what the connect threw. */
	private static Throwable connectAndClose(String peerAddress) throws Exception {
		final Throwable[] failed = new Throwable[1];
		Thread connect = new Thread(() -> {
			WifiDirectTransport transport = new WifiDirectTransport("p2p", peerAddress);
			try {
				transport.getOutputStream(false);
			} catch (Throwable e) {
				failed[0] = e;
			}
			transport.close();
		});
		connect.start();
		waitFor("the connection", 60000, () -> !connect.isAlive());
		return failed[0];
	}
}
