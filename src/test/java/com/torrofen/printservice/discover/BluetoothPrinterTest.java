package com.torrofen.printservice.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.bt.BTDevice;
import com.torrofen.printservice.devices.BluetoothAddress;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.LibraryPackManager;
import com.torrofen.printservice.util.PrinterStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Bluetooth label printer made under Robolectric's shadows is found by the printer list's
 * Bluetooth search (PrintersManager.configureTransport, BluetoothDiscover), and a page printed
 * through libpack Printer with the driver found for it arrives on its RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothPrinterTest {

	/**
	 * Gathers what one printer search reports. done opens when the search completes, and stage
	 * holds how it ended.
	 */
	static class Search implements DiscoverListener {
		final CountDownLatch done = new CountDownLatch(1);
		final List<Printer> found = new ArrayList<Printer>();
		volatile OperationStage stage;

		@Override
		public void start() {
		}

		@Override
		public void printerFound(List<Printer> printers) {
			// Each call replaces the kept list, so found holds only the last list reported, never
			// a union of calls.
			synchronized (found) {
				found.clear();
				found.addAll(printers);
			}
		}

		@Override
		public void onComplete(OperationStage operationStage) {
			// stage is set before countDown, so a thread returning from done.await sees it.
			stage = operationStage;
			done.countDown();
		}
	}

	static class Job implements PrintListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile OperationStage stage;
		volatile int printed;

		@Override public void start() {}
		@Override public void startingPrintJob() {}
		@Override public void preparePage(int page) {}
		@Override public void sendingPage(int page, int progress) {}
		@Override public void finishingPrintJob() {}
		/**
		 * Never asks to cancel, so the job always runs to its end.
		 */
		@Override public boolean needCancel() { return false; }

		@Override
		public void finish(OperationStage stage, int pages, int printed) {
			// Both fields are set before countDown, so they are readable once done.await returns.
			this.stage = stage;
			this.printed = printed;
			done.countDown();
		}
	}

	/** Left half black, right half white. */
	static class HalfBlackPage implements Page {
		@Override
		public Bitmap getBitmap(Rect rect) {
			int width = rect.width();
			int[] pixels = new int[width * rect.height()];
			for (int i = 0; i < pixels.length; i++) {
				// The column decides the colour. With width 5, columns 0 and 1 are black and 2 to
				// 4 white, so an odd width gets one more white column.
				pixels[i] = i % width < width / 2 ? Color.BLACK : Color.WHITE;
			}
			// createBitmap from a pixel array gives an immutable bitmap, and the copy is a mutable
			// one of the same pixels.
			return Bitmap.createBitmap(pixels, width, rect.height(), Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	/** Drains a stream on its own thread (the shadow socket is a pipe with a small buffer). */
	public static class Drain extends Thread {
		private final InputStream in;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		public Drain(InputStream in) {
			this.in = in;
			// A daemon, so a read that never ends cannot keep the test JVM running.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[4096];
			int n;
			try {
				while ((n = in.read(buffer)) != -1) {
					// bytes() copies from another thread while this one writes, and both lock on
					// bytes.
					synchronized (bytes) {
						bytes.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				// the writing side went away
			}
		}

		public byte[] bytes() {
			synchronized (bytes) {
				return bytes.toByteArray();
			}
		}
	}

	/** A device paired with the phone, as the system lists it, with the app allowed to use Bluetooth. */
	private static BluetoothDevice pairedDevice(String address, String name, BluetoothClass type) {
		Application app = RuntimeEnvironment.getApplication();
		// Static contexts that the printer list and its storage read. They are set before any
		// search or storage use.
		PrintersManager.context = app;
		PrinterStorage.context = app;
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery can only start on an enabled adapter.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(type);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		return device;
	}

	/** Starts the printer search as the app does, and lets the system's discovery find the device. */
	private static Search searchFinding(BluetoothDevice device) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PrintersManager manager = new PrintersManager(app, new PrintersManager.ErrorListener() {
			@Override
			public void onError(Throwable t) {
			}

			@Override
			public void onError(Throwable t, String message) {
			}
		});
		Search search = new Search();
		assertTrue(manager.configureTransport(search));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		long end = System.currentTimeMillis() + 5000;
		// Polled for up to 5 s in 20 ms steps, as discovery may start after configureTransport
		// returns.
		while (!adapter.isDiscovering() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue("the search did not start discovery", adapter.isDiscovering());
		// The broadcast an adapter sends for each device it sees. It is sent only after discovery
		// is on.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Broadcast receivers run on the main looper, which Robolectric runs only when idled.
		// Without this the device is never delivered.
		shadowOf(Looper.getMainLooper()).idle();
		return search;
	}

	@Test
	public void pairedLabelPrinterIsFoundAndTheJobIsWrittenToItsSocket() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothDevice device = pairedDevice("00:11:22:33:44:55", "TSC Alpha-4L", new BluetoothClass(BluetoothClass.Device.Major.IMAGING | 0x80) /* imaging, printer bit */);
		Search search = searchFinding(device);
		long end = System.currentTimeMillis() + 5000;
		// found fills on another thread. Waits up to 5 s, then the asserts below report whatever
		// was found.
		while (search.found.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Ending discovery lets the search complete now rather than after its own time.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		assertTrue(search.done.await(60, TimeUnit.SECONDS));

		assertEquals(OperationStage.OK, search.stage);
		assertEquals(1, search.found.size());
		com.torrofen.printservice.libpack.Printer printer = (com.torrofen.printservice.libpack.Printer) search.found.get(0);
		assertEquals("TSC Alpha-4L", printer.model);
		// The id joins the device name with a Bluetooth service suffix.
		assertTrue(printer.ids.contains("TSC Alpha-4L._pdl-datastream._bluetooth.local."));
		DeviceAddress address = (DeviceAddress) printer.getTransports().get(0);
		assertTrue(address instanceof BluetoothAddress);
		assertEquals("00:11:22:33:44:55", address.getAddress());

		LibraryPackManager packs = new LibraryPackManager(app, PreferenceManager.getDefaultSharedPreferences(app));
		DiscoveredPrinter tsc = null;
		// If several drivers share the display name, the last one found is used.
		for (DriverInfo info : packs.findDrivers(address, printer)) {
			if (info.getDisplayName().equals("TSC Alpha-4L")) {
				tsc = (DiscoveredPrinter) info;
			}
		}
		assertNotNull("no TSC driver offered", tsc);
		assertTrue(printer.setDriver(packs.createDriverFor(tsc, address.createTransport())));

		// A socket for the same device and SPP UUID, whose output sink receives the printer's
		// writes. The drain starts before print, so the job's writes never stall on the pipe.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BTDevice.SPP_UUID);
		Drain sink = new Drain(shadowOf(socket).getOutputStreamSink());
		Job job = new Job();
		printer.print("label", new Vector<Page>(Arrays.asList((Page) new HalfBlackPage())), 1, job);
		assertTrue("the job did not end", job.done.await(60, TimeUnit.SECONDS));
		// Waits for the writing side to close so every byte is read, for at most 5 s.
		sink.join(5000);

		assertEquals(OperationStage.OK, job.stage);
		assertEquals(1, job.printed);
		byte[] data = sink.bytes();
		// ISO-8859-1 maps each byte to one char, so an index into text is the same index into
		// data, which the raster check below relies on.
		String text = new String(data, StandardCharsets.ISO_8859_1);
		// On failure the message shows the first 60 chars.
		assertTrue(text.substring(0, Math.min(60, text.length())), text.startsWith("SIZE 4,6\r\nGAP 0,0\r\nCLS\r\nBITMAP 0,0,99,"));
		assertTrue(text.endsWith("\r\nPRINT 1,1\r\n"));
		// the first raster row: black dots on the left go out as 0 bits, white on the right as 1 bits
		int row = text.indexOf("BITMAP ");
		// Skipping five commas lands on the first raster byte, just past the BITMAP header.
		for (int commas = 0; commas < 5; commas++) {
			row = text.indexOf(',', row) + 1;
		}
		// Byte 0 holds the leftmost eight dots, all black. Byte 98, the 99th, lies in the right
		// half, all white.
		assertEquals(0x00, data[row] & 0xff);
		assertEquals(0xff, data[row + 98] & 0xff);
	}

	@Test
	public void probeOfAPairedTscPrinterThatDropsTheLinkClosesItsSocket() throws Exception {
		BluetoothDevice device = pairedDevice("00:11:22:33:44:66", "BT-SPP", new BluetoothClass(0x1F00) /* uncategorized, as TSC printers report */);
		// the printer's end of the link is gone, so the model request fails to write
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BTDevice.SPP_UUID);
		// Closing the sink makes the probe's write fail, as a dropped link would.
		shadowOf(socket).getOutputStreamSink().close();
		Search search = searchFinding(device);
		// paired TSC devices are probed once the search has run its time
		assertTrue(search.done.await(60, TimeUnit.SECONDS));

		// The device is still listed, under the generic model name, though the model request
		// failed.
		assertEquals(1, search.found.size());
		assertEquals("TSC Printer", ((com.torrofen.printservice.libpack.Printer) search.found.get(0)).model);
		assertFalse("the probe's socket is left open", socket.isConnected());
	}
}
