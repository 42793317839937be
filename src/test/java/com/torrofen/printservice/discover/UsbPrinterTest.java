package com.torrofen.printservice.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import android.os.Parcelable;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.UsbTransport;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.devices.UsbAddress;
import com.torrofen.printservice.internaldrivers.TscDriver;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.util.PrinterStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A USB printer made under Robolectric's shadows (ShadowUsbManager) is found by the printer list's
 * USB search (PrintersManager.scanUsb, UsbDiscover) and opened by UsbTransport.
 *
 * UsbTransport sends a job with UsbRequest.queue on the bulk OUT endpoint. Robolectric 4.18.1's
 * ShadowUsbRequest treats every queued request as an IN transfer (it blocks reading data the test
 * feeds with writeIncomingData and overwrites the buffer with it); only
 * UsbDeviceConnection.bulkTransfer is captured (ShadowUsbDeviceConnection.getOutgoingDataStream).
 * The job test therefore adds OutRequestShadow, which hands a request queued on an OUT endpoint to
 * the device, as the USB host does, and keeps what it sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UsbPrinterTest {

	/** ShadowUsbRequest, plus requests queued on an OUT endpoint: their bytes go to the device. */
	@Implements(UsbRequest.class)
	public static class OutRequestShadow extends ShadowUsbRequest {
		/**
		 * Static because every UsbRequest gets its own shadow, and a job may queue several; the
		 * test clears it before use.
		 */
		static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		private UsbEndpoint endpoint;

		@Implementation
		@Override
		protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			// The endpoint is kept so queue can tell an OUT request from an IN one.
			this.endpoint = endpoint;
			return super.initialize(connection, endpoint);
		}

		@Implementation
		@Override
		protected boolean queue(ByteBuffer buffer, int length) {
			// IN requests keep the stock shadow behaviour, which blocks on data the test feeds in.
			if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
				return super.queue(buffer, length);
			}
			byte[] data = new byte[length];
			// This reads length bytes from the buffer's current position and advances it, as a
			// real transfer would consume them.
			buffer.get(data);
			synchronized (sent) {
				sent.write(data, 0, data.length);
			}
			return true;
		}
	}

	static class Search implements DiscoverListener {
		final CountDownLatch done = new CountDownLatch(1);
		final List<Printer> found = new ArrayList<Printer>();
		volatile OperationStage stage;

		@Override
		public void start() {
		}

		@Override
		public void printerFound(List<Printer> printers) {
			synchronized (found) {
				found.clear();
				found.addAll(printers);
			}
		}

		@Override
		public void onComplete(OperationStage operationStage) {
			stage = operationStage;
			done.countDown();
		}
	}

	static class Job implements PrintListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile OperationStage stage;

		@Override public void start() {}
		@Override public void startingPrintJob() {}
		@Override public void preparePage(int page) {}
		@Override public void sendingPage(int page, int progress) {}
		@Override public void finishingPrintJob() {}
		@Override public boolean needCancel() { return false; }

		@Override
		public void finish(OperationStage stage, int pages, int printed) {
			this.stage = stage;
			done.countDown();
		}
	}

	private Application app;
	private UsbManager usbManager;
	private PrintersManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PrintersManager.context = app;
		PrinterStorage.context = app;
		usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		manager = new PrintersManager(app, new PrintersManager.ErrorListener() {
			@Override
			public void onError(Throwable t) {
			}

			@Override
			public void onError(Throwable t, String message) {
			}
		});
	}

	/** A device with one interface of the given class: bulk IN endpoint first, bulk OUT second. */
	private static UsbDevice device(String name, int vendorId, int productId, int interfaceClass) {
		UsbInterface iface = new UsbInterface(0, 0, "interface", interfaceClass, 1, 2);
		// In 0x81 bit 7 is set, marking an IN endpoint (number 1); 0x02 is OUT (number 2).
		iface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "configuration", 0, 50);
		configuration.setInterfaces(new Parcelable[] { iface });
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "ACME", "Label 1", "1.0",
				new UsbConfiguration[] { configuration }, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "SN1";
					}
				});
	}

	/** Attaches a printer-class device and a mass-storage one, and runs the USB search. */
	private com.torrofen.printservice.libpack.Printer findPrinter() throws InterruptedException {
		// The mass-storage device is there to show that non-printer classes are left out, so
		// exactly one printer is expected; true means permission is already held.
		shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 1208, 3623, UsbConstants.USB_CLASS_PRINTER), true);
		shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 1921, 21863, UsbConstants.USB_CLASS_MASS_STORAGE), true);
		Search search = new Search();
		assertTrue(manager.scanUsb(search));
		assertTrue(search.done.await(60, TimeUnit.SECONDS));
		assertEquals(OperationStage.OK, search.stage);
		assertEquals(1, search.found.size());
		return (com.torrofen.printservice.libpack.Printer) search.found.get(0);
	}

	@Test
	public void printerClassDeviceIsFoundAndOpensWhileAttached() throws Exception {
		com.torrofen.printservice.libpack.Printer printer = findPrinter();

		// The id is "<vendorId>_<productId>" in decimal, followed by
		// "._pdl-datastream._usb.local.".
		assertTrue(printer.ids.contains("1208_3623._pdl-datastream._usb.local."));
		// the shadow answers descriptor requests without data, so the printer has no model name
		assertEquals("USB Printer", printer.title);
		DeviceAddress address = (DeviceAddress) printer.getTransports().get(0);
		assertTrue(address instanceof UsbAddress);
		assertEquals("usb:///dev/bus/usb/001/002|0|1|0", address.getAddress());

		Transport transport = address.createTransport();
		assertTrue(transport instanceof UsbTransport);
		assertNotNull(transport.getOutputStream(false));
		transport.close();

		// unplugged: opening fails with the device-not-found message
		shadowOf(usbManager).removeUsbDevice(usbManager.getDeviceList().get("/dev/bus/usb/001/002"));
		try {
			address.createTransport().getOutputStream(false);
			fail("a detached printer must not open");
		} catch (IOException e) {
			assertEquals("Device not found", e.getMessage());
		}
	}

	@Test
	public void printerWithoutPermissionIsFoundOnceTheUserAllowsIt() throws Exception {
		UsbDevice device = device("/dev/bus/usb/001/002", 1208, 3623, UsbConstants.USB_CLASS_PRINTER);
		// false means the app does not hold permission for the device yet.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
		Search search = new Search();
		assertTrue(manager.scanUsb(search));
		// the search asks for permission and waits for the answer
		assertFalse(search.done.await(500, TimeUnit.MILLISECONDS));

		usbManager.grantPermission(device);
		// The permission broadcast is repeated until the search completes, for at most 100 rounds
		// of about 100 ms each.
		for (int i = 0; i < 100 && search.done.getCount() > 0; i++) {
			app.sendBroadcast(new Intent(UsbDiscover.ACTION_USB_PERMISSION));
			// Delivers the broadcast that is queued on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			search.done.await(100, TimeUnit.MILLISECONDS);
		}

		assertEquals(OperationStage.OK, search.stage);
		assertEquals(1, search.found.size());
		assertTrue(((com.torrofen.printservice.libpack.Printer) search.found.get(0)).ids.contains("1208_3623._pdl-datastream._usb.local."));
	}

	@Test
	@Config(shadows = OutRequestShadow.class)
	public void jobPrintedThroughThePrinterGoesToTheBulkOutEndpoint() throws Exception {
		// The capture is static, so output from an earlier test is cleared first.
		synchronized (OutRequestShadow.sent) {
			OutRequestShadow.sent.reset();
		}
		com.torrofen.printservice.libpack.Printer printer = findPrinter();
		DeviceAddress address = (DeviceAddress) printer.getTransports().get(0);
		// the driver the user picks from the driver list
		DiscoveredPrinter tsc = new TscDriver(app).getPrinters().get(0);
		assertEquals("TSC Alpha-4L", tsc.getDisplayName());
		assertTrue(printer.setDriver(tsc.getDriver().createDriver(tsc, address.createTransport())));

		Job job = new Job();
		printer.print("label", new Vector<Page>(Arrays.asList((Page) new Page() {
			@Override
			public Bitmap getBitmap(Rect rect) {
				int[] pixels = new int[rect.width() * rect.height()];
				Arrays.fill(pixels, Color.BLACK);
				return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
			}
		})), 1, job);
		assertTrue("the job did not end", job.done.await(60, TimeUnit.SECONDS));

		assertEquals(OperationStage.OK, job.stage);
		String sent;
		synchronized (OutRequestShadow.sent) {
			sent = new String(OutRequestShadow.sent.toByteArray(), StandardCharsets.ISO_8859_1);
		}
		// An all-black page must still produce the same TSC header and trailer as the Bluetooth
		// path does.
		assertTrue(sent.substring(0, Math.min(60, sent.length())), sent.startsWith("SIZE 4,6\r\nGAP 0,0\r\nCLS\r\nBITMAP 0,0,99,"));
		assertTrue(sent.endsWith("\r\nPRINT 1,1\r\n"));
	}
}
