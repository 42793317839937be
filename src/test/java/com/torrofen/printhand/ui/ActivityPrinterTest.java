package com.torrofen.printhand.ui;

import org.robolectric.RuntimeEnvironment;
import org.junit.After;
import org.junit.Before;
import android.os.Bundle;
import android.content.RestrictionsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.N5Library;
import com.rensalix.n5library.N5Manager;
import com.rensalix.n5library.client.ServiceProxy;
import com.rensalix.n5service.standin.N5PrinterService;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.WizardPrintTest;
import com.torrofen.printservice.Device;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static com.torrofen.printhand.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printer chooser lists the printer sources and opens each source's pane; its scan sessions
 * forward the engine's events to the pane.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPrinterTest {

	/** The host hands every app its restrictions; Robolectric's host has none set. */
	@Before
	public void hostRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	/** A test that started the N5 library ends it: the service goes away and the search forgets it. */
	@After
	public void endN5() {
		N5Library.close();
		// Runs what closing posted to the main thread, so the next test starts without it.
		shadowOf(getMainLooper()).idle();
	}

	/** Records the messages a pane's handler gets. */
	private static class Recorder extends Handler {
		final List<Integer> what = new ArrayList<Integer>();
		final List<Object> obj = new ArrayList<Object>();

		Recorder() {
			// Bound to the main looper, so messages reach the lists only when the test idles it.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			what.add(msg.what);
			obj.add(msg.obj);
		}
	}

	@Test
	public void phoneChooserListsSourcesAndOpensThePaneScreen() {
		ActivityPrinter activity = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.printer_types);
		List<String> types = ActivityPrinter.getPrinterTypes();
		// One row per source type, in the same order.
		assertEquals(types.size(), list.getAdapter().getCount());
		assertEquals("recent", types.get(0));
		assertEquals(View.GONE, activity.findViewById(R.id.details).getVisibility());

		// A phone has no details pane, so the click starts the pane screen.
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityPrinterDetails.class.getName(), started.getComponent().getClassName());
		assertEquals("recent", started.getStringExtra("type"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletChooserShowsTheRecentPaneBesideTheList() {
		ActivityPrinter activity = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details);
		assertTrue(pane instanceof PrinterListFragment2);
		assertEquals("recent", ((PrinterDetailsFragment) pane).getType2());
	}

	@Test
	public void phonePaneScreenHostsThePaneOfItsType() {
		Intent intent = new Intent().putExtra("type", "smb");
		ActivityPrinterDetails activity = Robolectric.buildActivity(ActivityPrinterDetails.class, intent).setup().get();
		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertTrue(pane instanceof SmbPrinterListFragment);
		assertEquals(false, ((PrinterDetailsFragment) pane).isWizardMode());
	}

	@Test
	public void paneThatSetsUpAPrinterEndsTheChooser() {
		ActivityPrinter activity = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.printer_types);
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The pane screen answers with result code 1, and the chooser finishes on it.
		shadowOf(activity).receiveResult(started, 1, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scanSessionForwardsSearchEventsInOrder() {
		Recorder pane = new Recorder();
		ActivityPrinter.ScanSession scan = ActivityPrinter.createWifiScan(pane);
		// The state goes 0 before start, 1 while scanning and 2 once complete.
		assertEquals(0, scan.state);

		scan.start();
		assertEquals(1, scan.state);
		scan.printerFound(Collections.<Printer>emptyList());
		OperationStage failed = OperationStage.DISCOVER_ERROR;
		scan.onComplete(failed);
		// Messages land only now, in posting order; onComplete posts 3 then 2, with the stage on
		// the first of those.
		ShadowLooper.idleMainLooper();

		assertEquals(2, scan.state);
		assertEquals(Arrays.asList(1, 0, 3, 2), pane.what);
		assertEquals(failed, pane.obj.get(2));
		// a later pane reattaches to the same session
		assertEquals(scan, ActivityPrinter.wifiScan);
	}

	@Test
	public void smbPasswordRequestWaitsForThePaneAnswer() throws Exception {
		Recorder pane = new Recorder();
		final ActivityPrinter.SmbScanner scanner = ActivityPrinter.createSmbScanner(pane);
		// A non-null start value: a null at the end proves the second call returned null, since
		// the first call left a string.
		final AtomicReference<String> answer = new AtomicReference<String>("unset");
		// authRequired blocks until the pane answers, so it runs off the test thread.
		Thread browse = new Thread() {
			@Override
			public void run() {
				answer.set(scanner.authRequired());
			}
		};
		browse.start();
		// Idles the main looper until the request reaches the pane.
		while (pane.what.isEmpty()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		assertEquals(Integer.valueOf(5), pane.what.get(0));
		// The answer is the user and the password joined by a colon.
		scanner.setCredentials("WORK\\ann", "secret");
		// Bounded: a call that never returns leaves the old answer, and the assert fails.
		browse.join(2000);
		assertEquals("WORK\\ann:secret", answer.get());

		browse = new Thread() {
			@Override
			public void run() {
				answer.set(scanner.authRequired());
			}
		};
		browse.start();
		// Waits for the second request, since the first is still in the list.
		while (pane.what.size() < 2) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		// Null credentials make authRequired return null.
		scanner.setCredentials(null, null);
		browse.join(2000);
		assertNull(answer.get());
	}

	private static SmbPrinterListFragment smbPane() {
		// Cleared so the pane starts its own scanner, not one left by an earlier test.
		ActivityPrinter.smbScanner = null;
		ActivityPrinterDetails activity = Robolectric.buildActivity(ActivityPrinterDetails.class, new Intent().putExtra("type", "smb")).setup().get();
		return (SmbPrinterListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
	}

	@Test
	public void smbScanThatIsStillProcessingKeepsTheFoundWorkgroupsListed() {
		SmbPrinterListFragment pane = smbPane();
		// The pane's handler is reached by reflection; messages sent to it play the scan's events.
		Handler scan = org.robolectric.util.ReflectionHelpers.getField(pane, "scanHandler");
		scan.obtainMessage(4, Arrays.asList(device(jcifs.smb.SmbFile.TYPE_WORKGROUP), device(jcifs.smb.SmbFile.TYPE_SERVER))).sendToTarget();
		scan.obtainMessage(1).sendToTarget();
		ShadowLooper.idleMainLooper();
		// Both found items stay listed after the processing message.
		assertEquals(2, ((ListView) pane.getView().findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void smbPrinterLongPressedOnTheFirstRowNamesThatPrinter() {
		SmbPrinterListFragment pane = smbPane();
		com.torrofen.printservice.libpack.Printer printer = new com.torrofen.printservice.libpack.Printer(0);
		printer.title = "Office";
		// as SmbDiscover lists it: its server is its owner
		printer.owner = new com.torrofen.printservice.util.UserInfo();
		printer.owner.name = "SERVER";
		Handler scan = org.robolectric.util.ReflectionHelpers.getField(pane, "scanHandler");
		scan.obtainMessage(0, new ArrayList<Printer>(Arrays.<Printer>asList(printer))).sendToTarget();
		ShadowLooper.idleMainLooper();
		// The first row's printer title names the dialog.
		pane.selectPrinter(0);
		assertEquals("Office", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void smbWorkgroupsAreCountedApartFromServers() {
		ActivityPrinter.SmbScanner scanner = ActivityPrinter.createSmbScanner(new Recorder());
		scanner.smbItemsFound(Arrays.asList(device(jcifs.smb.SmbFile.TYPE_WORKGROUP), device(jcifs.smb.SmbFile.TYPE_SERVER),
				device(jcifs.smb.SmbFile.TYPE_WORKGROUP)));
		assertEquals(3, scanner.getDevices().size());
		// Two of the three items are workgroups; the server counts only in the device list.
		assertEquals(2, scanner.getWorkgroupCount());
	}

	/**
	 * On an N5 terminal (its printer service installed and bound to the stand-in) the USB pane
	 * lists the terminal's printer; picking it sets it up, and the test page reaches the service.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void usbPaneListsTheN5PrinterWhichPrintsTheTestPage() throws Exception {
		Intent bind = new Intent(ServiceProxy.SERVICE_ACTION).setPackage(ServiceProxy.SERVICE_PACKAGE);
		N5PrinterService service = installN5Service(bind);
		// Cleared so this test gets a fresh USB scan.
		ActivityPrinter.usbScan = null;

		final ActivityPrinter chooser = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
		((ListView) chooser.findViewById(R.id.printer_types)).performItemClick(null, ActivityPrinter.getPrinterTypes().indexOf("usb"), 0);
		waitFor("the library bound to the service", 60000, () -> N5Manager.isInitialized() && N5Information.isServiceAvailable());
		// Robolectric handed the binder over without binding the service: bound now, it reports ready.
		service.onBind(bind);
		final ListView printers = (ListView) chooser.findViewById(android.R.id.list);
		// One scan: the printer, reported once the search has ended, shows on the screen.
		waitFor("the N5 printer on the screen", 60000, () -> printers.isShown() && printers.getChildCount() > 0);
		TextView row = (TextView) printers.getChildAt(0).findViewById(R.id.item_name);
		Rect shown = new Rect();
		// A drawn row with a real size is visible on screen, not only present in the adapter.
		assertTrue(row.getGlobalVisibleRect(shown) && shown.width() > 0 && shown.height() > 0);
		assertEquals("N5 Printer", row.getText().toString());
		printers.performItemClick(printers.getChildAt(0), 0, 0);
		waitFor("the printer set up", 60000, () -> chooser.isFinishing());

		WizardPrintTest.printTestPage(PrintHand.printerManager.getCurrentPrinter());
		// job-1.pbm is the first job's file in the service's paper folder.
		final File paper = new File(N5PrinterService.paperFolder(service), "job-1.pbm");
		waitFor("the page on the N5 paper", 60000, () -> paper.exists());
		// A binary PBM header, P4, whose width is 576.
		assertTrue(new String(Files.readAllBytes(paper.toPath()), StandardCharsets.US_ASCII).startsWith("P4\n576 "));
	}

	/** Installs the N5 terminal's printer service (the stand-in) on a USB host; a bind with this intent gets it. */
	public static N5PrinterService installN5Service(Intent bind) {
		N5PrinterService service = Robolectric.buildService(N5PrinterService.class).create().get();
		ComponentName name = new ComponentName(ServiceProxy.SERVICE_PACKAGE, N5PrinterService.class.getName());
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// A USB host, as an N5 terminal is.
		packages.setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		// Listed and matched by action, so the service resolves from the bind intent.
		packages.addServiceIfNotPresent(name);
		packages.addIntentFilterForService(name, new IntentFilter(ServiceProxy.SERVICE_ACTION));
		// A bind with an equal intent gets this binder without Robolectric binding the service,
		// which is why the test calls onBind later.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
		return service;
	}

	private static Device device(final int type) {
		return new Device() {
			@Override
			public String getName() {
				return "item" + type;
			}

			@Override
			public String getDescription() {
				return "";
			}

			@Override
			public int getType() {
				return type;
			}
		};
	}
}
