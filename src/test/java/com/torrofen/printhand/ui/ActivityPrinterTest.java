package com.torrofen.printhand.ui;

import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import android.os.Bundle;
import android.content.RestrictionsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printservice.Device;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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

	/** Records the messages a pane's handler gets. */
	private static class Recorder extends Handler {
		final List<Integer> what = new ArrayList<Integer>();
		final List<Object> obj = new ArrayList<Object>();

		Recorder() {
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
		assertEquals(types.size(), list.getAdapter().getCount());
		assertEquals("recent", types.get(0));
		assertEquals(View.GONE, activity.findViewById(R.id.details).getVisibility());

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
		shadowOf(activity).receiveResult(started, 1, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scanSessionForwardsSearchEventsInOrder() {
		Recorder pane = new Recorder();
		ActivityPrinter.ScanSession scan = ActivityPrinter.createWifiScan(pane);
		assertEquals(0, scan.state);

		scan.start();
		assertEquals(1, scan.state);
		scan.printerFound(Collections.<Printer>emptyList());
		OperationStage failed = OperationStage.DISCOVER_ERROR;
		scan.onComplete(failed);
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
		final AtomicReference<String> answer = new AtomicReference<String>("unset");
		Thread browse = new Thread() {
			@Override
			public void run() {
				answer.set(scanner.authRequired());
			}
		};
		browse.start();
		while (pane.what.isEmpty()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		assertEquals(Integer.valueOf(5), pane.what.get(0));
		scanner.setCredentials("WORK\\ann", "secret");
		browse.join(2000);
		assertEquals("WORK\\ann:secret", answer.get());

		browse = new Thread() {
			@Override
			public void run() {
				answer.set(scanner.authRequired());
			}
		};
		browse.start();
		while (pane.what.size() < 2) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		scanner.setCredentials(null, null);
		browse.join(2000);
		assertNull(answer.get());
	}

	@Test
	public void smbWorkgroupsAreCountedApartFromServers() {
		ActivityPrinter.SmbScanner scanner = ActivityPrinter.createSmbScanner(new Recorder());
		scanner.smbItemsFound(Arrays.asList(device(jcifs.smb.SmbFile.TYPE_WORKGROUP), device(jcifs.smb.SmbFile.TYPE_SERVER),
				device(jcifs.smb.SmbFile.TYPE_WORKGROUP)));
		assertEquals(3, scanner.getDevices().size());
		assertEquals(2, scanner.getWorkgroupCount());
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
