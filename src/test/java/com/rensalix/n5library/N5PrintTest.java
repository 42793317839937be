/*
 * Drives the N5 printing path end to end under Robolectric. setUp creates N5PrinterService and
 * registers its binder for the same action and package that ServiceProxy puts in its bind intent,
 * so N5Library.initialize connects to it once the main looper idles. Each print test writes 1-bit
 * rows through TransportN5 or PrtGraphics, idles so the service runs the job, then reads job-1.pbm
 * from the service's paper folder and checks its P4 header (576 columns wide, one row per raster
 * line) and its bitmap bytes. tearDown closes the library and clears the static N5-ready flag, so
 * no connection or status reaches the next test.
 */
package com.rensalix.n5library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.rensalix.n5library.client.ServiceProxy;
import com.rensalix.n5library.printer.ImageAlignment;
import com.rensalix.n5library.printer.ImageScale;
import com.rensalix.n5library.printer.PrtActionRequest;
import com.rensalix.n5library.printer.PrtGraphics;
import com.rensalix.n5library.printer.PrtStatus;
import com.rensalix.n5service.standin.N5PrinterService;
import com.torrofen.printservice.core.transport.TransportN5;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import n5.client.PrinterStatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A receipt printed through the N5 transport reaches the (stand-in) N5 printer service, which lays
 * its rows on the paper.
 */
@RunWith(RobolectricTestRunner.class)
public class N5PrintTest {

	private Context context;
	private N5PrinterService service;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(N5PrinterService.class).create().get();
		// The intent must carry both the action and the package, as ServiceProxy.bind builds it,
		// or the shadow matches no service and the bind fails.
		Intent bind = new Intent(ServiceProxy.SERVICE_ACTION).setPackage(ServiceProxy.SERVICE_PACKAGE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(ServiceProxy.SERVICE_PACKAGE, N5PrinterService.class.getName()), service.onBind(bind));
		N5Library.initialize(context);
		// Binding posts the connection callback to the main looper; until it runs,
		// isServiceAvailable stays false.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		N5Library.close();
		// PrinterStatus keeps the ready flag in static state, which would otherwise carry into the
		// next test.
		PrinterStatus.setN5Ready(false);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aReceiptPrintsThroughTheTransportOntoThePaper() throws Exception {
		assertTrue(N5Information.isServiceAvailable());
		// Bytes per row; the header checked below expects 576 columns, which is 72 bytes a row.
		int stride = TransportN5.MAX_COLS_COUNT / 8;
		// 300 rows: more than one band of 255 rows, so the stream sends two graphics.
		byte[] receipt = new byte[stride * 300];
		for (int y = 0; y < 300; y++) {
			// Each row sets only the leftmost bit of byte y % stride, so rows differ and a lost,
			// doubled or swapped row fails the byte comparison; for example row 73 sets byte 1 of
			// its row, since 73 % 72 = 1.
			receipt[y * stride + (y % stride)] = (byte) 0x80;
		}
		TransportN5 transport = new TransportN5("n5", "n5://", context);
		OutputStream out = transport.getOutputStream(false);
		out.write(receipt, 0, receipt.length);
		out.close();
		idle();

		// A freshly created service numbers its first job 1.
		File paper = new File(N5PrinterService.paperFolder(service), "job-1.pbm");
		assertTrue(paper.exists());
		byte[] pbm = Files.readAllBytes(paper.toPath());
		String header = "P4\n576 300\n";
		assertEquals(header, new String(pbm, 0, header.length(), StandardCharsets.US_ASCII));
		// The paper body must equal the sent bytes exactly, so both bands arrive whole and in
		// order.
		assertArrayEquals(receipt, Arrays.copyOfRange(pbm, header.length(), pbm.length));
		// After the job the printer reports done, with paper.
		com.rensalix.n5library.printer.PrtActionRequest.refreshStatus();
		idle();
		assertTrue(PrtStatus.isPrinterDone());
		assertFalse(PrtStatus.isPaperOut());
	}

	@Test
	public void closingTheLibraryReleasesTheServiceConnection() {
		assertTrue(N5Information.isServiceAvailable());
		N5Library.close();
		assertFalse(N5Information.isServiceAvailable());
		for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// No broadcast receiver from the n5.client package may stay registered once the
			// library is closed.
			assertFalse(wrapper.getBroadcastReceiver().getClass().getName().startsWith("n5.client"));
		}
	}

	@Test
	public void aPartialRowIsPaddedToAWholeRow() throws Exception {
		TransportN5 transport = new TransportN5("n5", "n5://", context);
		OutputStream out = transport.getOutputStream(false);
		// Three bytes fill less than one 72-byte row.
		out.write(new byte[]{(byte) 0xff, 0x0f, 1});
		out.close();
		idle();
		byte[] pbm = Files.readAllBytes(new File(N5PrinterService.paperFolder(service), "job-1.pbm").toPath());
		String header = "P4\n576 1\n";
		assertEquals(header, new String(pbm, 0, header.length(), StandardCharsets.US_ASCII));
		// The header plus exactly one full row, so the missing 69 bytes were padded.
		assertEquals(header.length() + 72, pbm.length);
		assertEquals((byte) 0xff, pbm[header.length()]);
		// The first and third bytes keep their positions; the second is not checked.
		assertEquals(1, pbm[header.length() + 2]);
	}

	@Test
	public void aFullWidthImageIsPrintedAtFullSize() throws Exception {
		// A 576-pixel-wide bitmap at full scale needs no scaling, so its 10 rows stay 10 rows.
		PrtGraphics.printImage(Bitmap.createBitmap(576, 10, Bitmap.Config.ARGB_8888), ImageScale.SCALE_FULL_IMAGE, ImageAlignment.IMAGE_LEFT);
		// The end-of-job mark closes the job, which is what produces the paper file read below.
		PrtActionRequest.markEOJ();
		idle();
		byte[] pbm = Files.readAllBytes(new File(N5PrinterService.paperFolder(service), "job-1.pbm").toPath());
		String header = "P4\n576 10\n";
		assertEquals(header, new String(pbm, 0, header.length(), StandardCharsets.US_ASCII));
	}
}
