package com.torrofen.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The USB printer search of the printer list (PrintersManager.scanUsb), and which printers the
 * scanner list keeps (libpack Printer.isScanner).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UsbSearchTest {

	/**
	 * Callbacks arrive on the search thread. started and stage are volatile and done is counted
	 * down last, so the test sees them after await.
	 */
	static class Search implements DiscoverListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile boolean started;
		volatile OperationStage stage;
		final List<Printer> found = new ArrayList<Printer>();

		@Override
		public void start() {
			started = true;
		}

		@Override
		public void printerFound(List<Printer> printers) {
			found.addAll(printers);
		}

		@Override
		public void onComplete(OperationStage operationStage) {
			stage = operationStage;
			done.countDown();
		}
	}

	private PrintersManager manager;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		// Errors are ignored here; the test checks only the search listener.
		manager = new PrintersManager(context, new PrintersManager.ErrorListener() {
			@Override
			public void onError(Throwable t) {
			}

			@Override
			public void onError(Throwable t, String message) {
			}
		});
	}

	@Test
	public void usbSearchWithNoDeviceAttachedCompletesWithoutPrinters() throws Exception {
		Search search = new Search();

		// true means the search started. The result comes later through the listener.
		assertTrue(manager.scanUsb(search));

		assertTrue(search.done.await(60, TimeUnit.SECONDS));
		assertTrue(search.started);
		assertEquals(OperationStage.OK, search.stage);
		// With no USB device attached the search still ends with OK, just with no printers.
		assertTrue(search.found.isEmpty());
	}
}
