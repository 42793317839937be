package com.torrofen.printingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IPrinterContext;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.ui.ActivityPreviewIDocument;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.devices.CloudAddress;
import com.torrofen.printservice.internaldrivers.GoogleCloudDriver;
import com.torrofen.printservice.internaldrivers.TscDriver;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.util.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Another app's side of the print service: it binds the service by its action
 * (com.torrofen.printservice.PrintingService), as the manifest declares it, and talks to the binder
 * with the intent API's transactions. A job printed to a cloud printer reaches the cloud server on
 * this machine; printing needs premium on other printers, which an unpaid app does not have.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceClientTest {

	/**
	 * This must match the action the manifest declares, or resolveService finds nothing.
	 */
	private static final String ACTION = "com.torrofen.printservice.PrintingService";

	/** The other app's proxy of the intent API: the transactions of IIntentAPI.Stub. */
	static class IntentApi {
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IIntentAPI";
		private final IBinder remote;

		IntentApi(IBinder remote) {
			this.remote = remote;
		}

		private Parcel call(int code, Parcel data) throws RemoteException {
			Parcel reply = Parcel.obtain();
			// transact returns false for a code the stub does not know. readException rethrows an
			// exception the service wrote, so a failure in the service shows up on this side.
			assertTrue(remote.transact(code, data, reply, 0));
			data.recycle();
			reply.readException();
			return reply;
		}

		private Parcel data() {
			Parcel data = Parcel.obtain();
			// The stub checks this token against its own descriptor before it reads any argument.
			data.writeInterfaceToken(DESCRIPTOR);
			return data;
		}

		boolean print(String path, IBinder job, int pageCount) throws RemoteException {
			Parcel data = data();
			data.writeString(path);
			data.writeStrongBinder(job);
			data.writeInt(pageCount);
			// Codes 2, 3, 5 and 7 follow the method order of IIntentAPI.Stub; if that order
			// changes, these calls reach the wrong method.
			Parcel reply = call(2, data);
			// AIDL sends a boolean as an int, with 0 meaning false.
			boolean result = reply.readInt() != 0;
			reply.recycle();
			return result;
		}

		void setPrintCallback(IPrintCallback callback) throws RemoteException {
			Parcel data = data();
			data.writeStrongBinder(callback.asBinder());
			call(3, data).recycle();
		}

		void setDocument(IDocument document) throws RemoteException {
			Parcel data = data();
			data.writeStrongBinder(document.asBinder());
			call(5, data).recycle();
		}

		boolean checkPremium() throws RemoteException {
			Parcel reply = call(7, data());
			boolean result = reply.readInt() != 0;
			reply.recycle();
			return result;
		}
	}

	/**
	 * The other app's job (the implementing side of IJob): pages with a black bar over their top
	 * 100 pixel rows, counting the page strips the service asks for.
	 */
	static class Job extends Binder {
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IJob";
		final int pages;
		final AtomicInteger strips = new AtomicInteger();

		Job(int pages) {
			this.pages = pages;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Code 1 answers the page count. Code 2 reads a page number it ignores, then a null
			// flag and a Rect, and answers with a flag of 1 and a bitmap of that Rect's size.
			case 1:
				data.enforceInterface(DESCRIPTOR);
				reply.writeNoException();
				reply.writeInt(pages);
				return true;
			case 2: {
				data.enforceInterface(DESCRIPTOR);
				data.readInt();
				Rect rect = data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null;
				strips.incrementAndGet();
				Bitmap strip = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
				strip.eraseColor(Color.WHITE);
				Paint black = new Paint();
				black.setColor(Color.BLACK);
				if (rect.top < 100) {
					// Only rows above 100 are black. A strip with top 40 gets a bar 60 rows high,
					// and a strip with top 100 or lower stays white.
					new Canvas(strip).drawRect(0, 0, rect.width(), 100 - rect.top, black);
				}
				reply.writeNoException();
				reply.writeInt(1);
				strip.writeToParcel(reply, 0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	/** The other app's print callback: the result the service reports. */
	static class Callback extends IPrintCallback.Stub {
		/**
		 * The service reports from another thread, so tests wait on this latch, which finish()
		 * releases once.
		 */
		final CountDownLatch finished = new CountDownLatch(1);
		final AtomicReference<Result> result = new AtomicReference<Result>();
		final AtomicReference<ResultType> type = new AtomicReference<ResultType>();
		String message;
		int printed = -1;

		@Override public void start() {}
		@Override public void startingPrintJob() {}
		@Override public void preparePage(int page) {}
		@Override public void sendingPage(int page, int progress) {}
		@Override public void finishingPrintJob() {}
		@Override public boolean needCancel() { return false; }

		@Override
		public void finish(Result result, int pagesPrinted) {
			// Every field is set before countDown, so the waiting thread sees the type, message
			// and count along with the result.
			this.type.set(result.getType());
			message = result.getType().getMessage();
			this.result.set(result);
			printed = pagesPrinted;
			finished.countDown();
		}
	}

	static class Selected implements DriverInstallListener {
		OperationStage stage;

		@Override public void start() {}
		@Override public void libraryPackInstallationProcess(int position) {}

		@Override
		public void onComplete(OperationStage operationStage) {
			// makeCurrent checks the stage right after selectPrinter returns, so onComplete must
			// already have run by then.
			stage = operationStage;
		}
	}

	/** A cloud print server on this machine: keeps the body of each job posted to /submit. */
	private HttpServer cloud;
	private final AtomicReference<byte[]> posted = new AtomicReference<byte[]>();
	private final CountDownLatch submitted = new CountDownLatch(1);
	/** The status the cloud server answers a job with. */
	private volatile int answerStatus = 200;

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 takes any free port on the loopback address; cloudBase() reads back the port that
		// was chosen.
		cloud = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		cloud.createContext("/submit", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			byte[] answer = "{\"success\": true}".getBytes(StandardCharsets.UTF_8);
			// answerStatus is volatile because it is read on the server's thread; a test sets it
			// before printing.
			exchange.sendResponseHeaders(answerStatus, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
			// posted is stored before submitted is counted down, so a test that has waited on
			// submitted always sees the body.
			posted.set(body.toByteArray());
			submitted.countDown();
		});
		cloud.start();
		// the cloud printer's capabilities are asked of the service host: this server, which has none
		System.setProperty("printhand.server.base", cloudBase());
	}

	@After
	public void tearDown() {
		System.clearProperty("printhand.server.base");
		cloud.stop(0);
	}

	private String cloudBase() {
		return "http://127.0.0.1:" + cloud.getAddress().getPort();
	}

	/** Binds the service as another app does: by the action, in the app's package. */
	private IntentApi bind() throws Exception {
		Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
		ResolveInfo declared = app.getPackageManager().resolveService(intent, 0);
		assertNotNull("the manifest declares a service for " + ACTION, declared);
		@SuppressWarnings("unchecked")
		Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(declared.serviceInfo.name);
		// Robolectric does not start a service for bindService: the declared one is started here and
		// its binder handed to the binding
		Service service = Robolectric.buildService(serviceClass, intent).create().get();
		ComponentName component = new ComponentName(declared.serviceInfo.packageName, declared.serviceInfo.name);
		// bindService then hands this service's binder to the connection.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));

		final AtomicReference<IBinder> bound = new AtomicReference<IBinder>();
		assertTrue(app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound.set(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				bound.set(null);
			}
		}, Context.BIND_AUTO_CREATE));
		// onServiceConnected runs on the main looper, so the binder is set only after the looper
		// goes idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(bound.get());
		return new IntentApi(bound.get());
	}

	/** A cloud printer (as DiscoverCloud loads one) whose jobs go to the server on this machine. */
	private Printer cloudPrinter() {
		Printer printer = new Printer(IPrinter.TYPE_CLOUD);
		printer.title = "Office";
		printer.model = "Office";
		printer.owner = new UserInfo();
		printer.owner.name = "Google Cloud";
		// Only "office-42" reaches the server as printerid, which
		// anotherAppPrintsItsPagesToTheCloudPrinter checks.
		String id = "office-42@cloudprint.google.";
		printer.ids.add(id);
		CloudAddress address = new CloudAddress(id, cloudBase() + "/submit", "PrintHand", PreferenceManager.getDefaultSharedPreferences(app), false);
		printer.addTransport(address);
		GoogleCloudDriver resolver = new GoogleCloudDriver(app);
		DiscoveredPrinter entry = resolver.getPrintersFor(printer).get(0);
		assertTrue(printer.setDriver(resolver.createDriver(entry, address.createTransport())));
		return printer;
	}

	/** A TSC label printer on the network; what it would receive is kept in sent. */
	private Printer wifiPrinter(final ByteArrayOutputStream sent) {
		Printer printer = new Printer(IPrinter.TYPE_WIFI);
		printer.title = "TSC Alpha-4L";
		printer.model = "TSC Alpha-4L";
		printer.owner = new UserInfo();
		printer.ids.add("tsc-alpha");
		TscDriver resolver = new TscDriver(app);
		DiscoveredPrinter entry = resolver.getPrinters().get(0);
		// The printer's output is replaced by sent, so nothing leaves the test; the host and port
		// are never opened.
		assertTrue(printer.setDriver(resolver.createDriver(entry, new Transport("raw_tsc", "pdl://127.0.0.1:9100") {
			@Override
			public OutputStream getOutputStream(boolean check) {
				return sent;
			}
		})));
		return printer;
	}

	private void makeCurrent(Printer printer) {
		Selected selected = new Selected();
		PrintHand.printersManager.selectPrinter(printer, false, selected);
		assertEquals(OperationStage.OK, selected.stage);
		assertSame(printer, PrintHand.printersManager.getCurrentPrinter());
	}

	@Test
	public void anotherAppPrintsItsPagesToTheCloudPrinter() throws Exception {
		makeCurrent(cloudPrinter());
		IntentApi api = bind();
		Callback callback = new Callback();
		api.setPrintCallback(callback);
		Job job = new Job(1);

		// With a page count of 0, the job's own count (1, answered on code 1) decides, and
		// callback.printed is 1.
		assertTrue(api.print("minutes.pdf", job, 0));

		// Rendering and posting run in the background, hence the long timeouts.
		assertTrue("the job reaches the cloud server", submitted.await(120, TimeUnit.SECONDS));
		assertTrue(callback.finished.await(60, TimeUnit.SECONDS));
		assertEquals(Result.OK, callback.result.get());
		assertEquals(1, callback.printed);
		assertTrue(job.strips.get() > 0);
		// ISO-8859-1 turns each byte into one char, so the binary PDF body does not upset the
		// string checks.
		String body = new String(posted.get(), StandardCharsets.ISO_8859_1);
		// The body is multipart with boundary __PRINTSERVICE__: a printerid part, then the PDF,
		// then the closing boundary.
		assertTrue(body, body.startsWith("--__PRINTSERVICE__\r\n"));
		assertTrue(body.contains("name=\"printerid\"\r\n\r\noffice-42\r\n"));
		assertTrue(body.contains("Content-Type: application/pdf\r\n\r\n%PDF-1.4\n"));
		// "/Count 1" means the PDF holds exactly one page.
		assertTrue(body.contains("/Count 1\n"));
		assertTrue(body.endsWith("%%EOF\n--__PRINTSERVICE__--\r\n"));
	}

	@Test
	public void aJobTheCloudRefusesReachesTheAppAsAPrintingError() throws Exception {
		answerStatus = 500;
		makeCurrent(cloudPrinter());
		IntentApi api = bind();
		Callback callback = new Callback();
		api.setPrintCallback(callback);

		assertTrue(api.print("minutes.pdf", new Job(1), 1));

		assertTrue(submitted.await(120, TimeUnit.SECONDS));
		assertTrue(callback.finished.await(60, TimeUnit.SECONDS));
		assertEquals(Result.PRINTING_ERROR, callback.result.get());
		assertEquals(ResultType.ERROR_INTERNAL, callback.type.get());
		assertTrue(callback.message, callback.message.startsWith("HTTP error 500"));
	}

	@Test
	public void anUnpaidAppIsRefusedOnAPrinterThatNeedsPremium() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		makeCurrent(wifiPrinter(sent));
		IntentApi api = bind();
		Callback callback = new Callback();
		api.setPrintCallback(callback);
		Job job = new Job(2);

		assertFalse(api.checkPremium());
		// Without premium, print returns false, yet the callback still gets finish with
		// ERROR_FREE_VERSION.
		assertFalse(api.print("minutes.pdf", job, 2));

		assertTrue(callback.finished.await(60, TimeUnit.SECONDS));
		assertEquals(Result.PRINTING_ERROR, callback.result.get());
		assertEquals(ResultType.ERROR_FREE_VERSION, callback.type.get());
		assertEquals(0, job.strips.get());
		// The pause gives any stray background send time to reach sent before it is checked empty.
		Thread.sleep(500);
		assertEquals(0, sent.size());
	}

	@Test
	public void aDocumentHandedOverOpensItsPreview() throws Exception {
		IntentApi api = bind();
		IDocument document = new IDocument.Stub() {
			@Override public int getTotalPages() { return 3; }
			@Override public String getDescription() { return "minutes"; }
			@Override public Bitmap getPageThumbnail(int page) { return null; }
			@Override public Bitmap renderPageFragment(int page, Rect fragment) { return null; }
			@Override public void initDeviceContext(IPrinterContext context, int thumbnailWidth, int thumbnailHeight) {}
		};

		api.setDocument(document);

		// Robolectric records the started activity instead of opening it.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ActivityPreviewIDocument.class.getName(), started.getComponent().getClassName());
		assertSame(document, PrintingService.currentDocument);
		assertEquals(3, PrintingService.currentDocument.getTotalPages());
	}

	@Test
	public void thePreviewTellsTheAppsDocumentItsSheetAndThumbnailSize() throws Exception {
		final int[] asked = new int[3];
		final IDocument.Stub document = new IDocument.Stub() {
			@Override public int getTotalPages() { return 1; }
			@Override public String getDescription() { return "minutes"; }
			@Override public Bitmap getPageThumbnail(int page) { return null; }
			@Override public Bitmap renderPageFragment(int page, Rect fragment) { return null; }

			@Override
			public void initDeviceContext(IPrinterContext context, int thumbnailWidth, int thumbnailHeight) throws RemoteException {
				asked[0] = context.getPaperWidth();
				asked[1] = thumbnailWidth;
				asked[2] = thumbnailHeight;
			}
		};
		// the document as the preview sees it: a binder of another process
		IDocument remote = IDocument.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Forwarding through onTransact passes the arguments through a Parcel, as a call
				// from another process would.
				return document.onTransact(code, data, reply, flags);
			}
		});

		// The sizes given here must reach the document unchanged after the Parcel round trip.
		remote.initDeviceContext(new IPrinterContext.Stub() {
			@Override public int getPaperWidth() { return 612; }
			@Override public int getPaperHeight() { return 792; }
			@Override public Rect getImageArea() { return new Rect(0, 0, 612, 792); }
			@Override public int getHResolution() { return 200; }
			@Override public int getVResolution() { return 200; }
		}, 400, 300);

		assertEquals(612, asked[0]);
		assertEquals(400, asked[1]);
		assertEquals(300, asked[2]);
	}
}
