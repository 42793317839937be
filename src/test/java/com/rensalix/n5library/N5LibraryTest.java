package com.rensalix.n5library;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rensalix.n5library.client.ServiceProxy;
import com.rensalix.n5library.printer.PrtGraphics;
import com.rensalix.n5library.printer.PrtStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import n5.client.PrinterStatus;
import n5.output.PrinterStatusQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The N5 receipt printer library with no printer service on the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class N5LibraryTest {

	@Before
	public void noService() {
		// the printer service is not installed here
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(ServiceProxy.SERVICE_ACTION);
	}

	@After
	public void tearDown() {
		// N5Library and PrinterStatus keep static state. Close the library and clear the ready
		// flag so the next test starts with neither bound nor ready.
		N5Library.close();
		PrinterStatus.setN5Ready(false);
	}

	@Test
	public void withoutTheServiceNothingIsAvailableOrReady() {
		N5Library.initialize(RuntimeEnvironment.getApplication());
		// Run the posted work so the failed bind has been handled before the checks. The library
		// still counts as initialized even with nothing to bind.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(N5Manager.isInitialized());
		assertFalse(N5Information.isServiceAvailable());
		assertFalse(N5Information.isPlatformAvailable());
		assertFalse(PrinterStatusQuery.isPrinterReady());
	}

	@Test
	public void theServicesReadyBroadcastReachesTheLibrarysListeners() {
		Context context = RuntimeEnvironment.getApplication();
		N5Library.initialize(context);
		final List<String> heard = new ArrayList<String>();
		N5ReadyListener ready = new N5ReadyListener(context, N5ReadyListener.ACTION_N5_READY) {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent.getAction());
			}
		};
		ready.register();
		// The ready broadcast reaches the subclassed listener and also sets the static ready flag.
		// The not-ready broadcast below clears the flag again.
		context.sendBroadcast(new Intent("com.rensalix.n5service.ACTION_N5_READY"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.size());
		assertTrue(PrinterStatus.getN5Ready());

		context.sendBroadcast(new Intent("com.rensalix.n5service.ACTION_N5_NOT_READY"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PrinterStatus.getN5Ready());
		ready.unregister();
	}

	@Test
	public void graphicsMustBeWholeRowsOfAtMost255By576Dots() {
		// A row of 12 dots takes 2 bytes (12 rounded up to 16 bits), so 2 rows need exactly 4
		// bytes. 3 bytes is not whole rows. 256 rows is over 255. 577 dots (73 bytes) is over 576.
		// Zero rows is refused.
		assertTrue(PrtGraphics.printGraphic(2, 12, new byte[4]));
		assertFalse(PrtGraphics.printGraphic(2, 12, new byte[3]));
		assertFalse(PrtGraphics.printGraphic(256, 8, new byte[256]));
		assertFalse(PrtGraphics.printGraphic(1, 577, new byte[73]));
		assertFalse(PrtGraphics.printGraphic(0, 8, new byte[0]));
	}

	@Test
	public void theStatusIsTheLastOneReported() {
		PrinterStatus.setPaperOut(true);
		PrinterStatus.setTemperature(41.5);
		try {
			assertTrue(PrtStatus.isPaperOut());
			assertEquals(41.5, PrtStatus.getTemperature(), 0.0);
			// Resetting the recorded state drops the paper-out flag reported above.
			n5.printer.sdk.status.PrinterState.reset();
			assertFalse(PrtStatus.isPaperOut());
		} finally {
			// The flag is static, so restore it even when an assertion fails.
			PrinterStatus.setPaperOut(false);
		}
	}
}
