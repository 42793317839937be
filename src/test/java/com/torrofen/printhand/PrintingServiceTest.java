/*
 * Exercises the IIntentAPI binder that PrintingService returns, the way another app uses it. bind
 * creates a new service each call and casts its onBind result to IIntentAPI; listen registers an
 * IPrintCallback that keeps the result of the last finish. Tests cover the premium check, refusals
 * with no printer or no purchase, a document read from a content URI, a job unmarshalled from a
 * hand-built parcel, and image options that survive into a fresh service. Tests that need a
 * printer set one up on a RawPrinterServer through PreviewPrintTest.setUpPrinter and mark the
 * purchase by writing the premium preference.
 */
package com.torrofen.printhand;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IJob;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.PrintHandOption;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.ui.PreviewPrintTest;
import com.torrofen.printhand.rendering.RenderingFilesTest;
import com.torrofen.printservice.standin.RawPrinterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The intent API other apps bind: it reports the app unpaid, refuses a print when no printer is
 * set up or the purchase is missing, and keeps the image options an app chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingServiceTest {

	/**
	 * Each call builds a new service instance, which the options test relies on to show that a
	 * setting outlives the instance that took it.
	 */
	private IIntentAPI bind() {
		PrintingService service = Robolectric.buildService(PrintingService.class).create().get();
		// The cast works because, in the same process, onBind returns the stub object itself
		// rather than a proxy.
		return (IIntentAPI) service.onBind(new Intent("com.torrofen.printservice.PrintingService"));
	}

	@Test
	public void anAppIsToldThePrintHandIsNotPremium() {
		assertFalse(bind().checkPremium());
	}

	/** The end of each job the app is told of. */
	private static AtomicReference<Result> listen(IIntentAPI api) {
		// An AtomicReference lets the test read a result that the service may deliver from another
		// thread.
		final AtomicReference<Result> finished = new AtomicReference<Result>();
		api.setPrintCallback(new IPrintCallback.Stub() {
			@Override public void start() {}
			@Override public void startingPrintJob() {}
			@Override public void preparePage(int page) {}
			@Override public void sendingPage(int page, int progress) {}
			@Override public void finishingPrintJob() {}
			@Override public boolean needCancel() { return false; }

			@Override
			public void finish(Result result, int pagesPrinted) {
				// Only the latest result is kept; pagesPrinted is ignored.
				finished.set(result);
			}
		});
		return finished;
	}

	@Test
	public void aJobWithNoPrinterSetUpIsRefused() throws Exception {
		IIntentAPI api = bind();
		AtomicReference<Result> finished = listen(api);
		IJob job = new IJob.Stub() {
			@Override
			public int getTotalPages() {
				// Any call here means the print went on past the printer check.
				fail("no page is asked for without a printer");
				return 0;
			}

			@Override
			public android.graphics.Bitmap renderPageFragment(int page, android.graphics.Rect rect) {
				fail("no page is asked for without a printer");
				return null;
			}

			@Override
			public android.os.IBinder asBinder() {
				return this;
			}
		};

		// With no printer set up, getCurrentPrinter is null.
		assertNull(api.getCurrentPrinter());
		assertFalse(api.print("report.pdf", job, 2));
		// The result is read at once, without waiting, so the refusal reaches the callback before
		// print returns.
		assertEquals(Result.PRINTING_ERROR, finished.get());
		assertEquals(ResultType.ERROR_PRINTER_NOT_INSTALLED, finished.get().getType());
	}

	/** Without the purchase a picture's job is refused, and no job is left behind. */
	@Test
	public void aRefusedRenderingJobIsNotKept() throws Exception {
		try (RawPrinterServer printer = new RawPrinterServer()) {
			PreviewPrintTest.setUpPrinter(printer);
			IIntentAPI api = bind();
			AtomicReference<Result> finished = listen(api);

			// The file is an empty temporary file; the purchase check refuses the job before its
			// content would be read.
			api.printPHrendering("job1", "photo.png", Uri.fromFile(File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir())));

			// This refusal comes asynchronously, so the test polls for up to 60 seconds.
			LooperWait.waitFor("the refusal", 60000, () -> finished.get() != null);
			assertEquals(ResultType.ERROR_FREE_VERSION, finished.get().getType());
			// A refused job must not stay in the job list.
			assertTrue(api.getPrintJobs().isEmpty());
		}
	}

	/** A paid app's document handed over by content URI is read from its provider and printed. */
	@Test
	public void aDocumentGivenByContentUriPrints() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The purchase is recorded as a true boolean preference under "premium" followed by the
		// package name.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("premium" + context.getPackageName(), true).commit();
		RenderingFilesTest.installRenderPack(context);
		Uri shared = Uri.parse("content://com.example.docs/document/42");
		// The content resolver's shadow serves this stream for the URI, so the service reads the
		// document without a real provider.
		shadowOf(context.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream("Shopping list".getBytes("UTF-8")));
		try (RawPrinterServer printer = new RawPrinterServer()) {
			PreviewPrintTest.setUpPrinter(printer);
			IIntentAPI api = bind();
			AtomicReference<Result> finished = listen(api);
			// The callback answers every question at once, with no password and false for the
			// render library check, so nothing waits on a user.
			api.setServiceCallback(new IServiceCallback.Stub() {
				@Override public void onFileOpen(int page, int completed) {}
				@Override public void onLibraryDownload(int percent) {}
				@Override public String onPasswordRequired() { return null; }
				@Override public boolean onRenderLibraryCheck(boolean hasRenderLibrary, boolean hasFonts) { return false; }
			});

			api.printPHrendering("job1", "list.txt", shared);

			LooperWait.waitFor("the job's end", 60000, () -> finished.get() != null);
			assertEquals(Result.OK, finished.get());
		}
	}

	/** A job of IJob.Stub, handed over through the service's binder as another app hands it, is asked for its pages. */
	@Test
	public void aJobHandedOverThroughTheBinderGivesItsPages() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("premium" + context.getPackageName(), true).commit();
		final AtomicInteger strips = new AtomicInteger();
		IJob job = new IJob.Stub() {
			@Override
			public int getTotalPages() {
				return 1;
			}

			@Override
			public Bitmap renderPageFragment(int page, Rect rect) {
				strips.incrementAndGet();
				Bitmap strip = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
				strip.eraseColor(Color.WHITE);
				return strip;
			}
		};
		try (RawPrinterServer printer = new RawPrinterServer()) {
			PreviewPrintTest.setUpPrinter(printer);
			IIntentAPI api = bind();
			AtomicReference<Result> finished = listen(api);
			// The parcel is written by hand so the stub unmarshals the job from a binder as a call
			// from another app would: interface token, file name, the job's binder and an int, in
			// the order the stub reads them for transaction 2.
			Parcel data = Parcel.obtain();
			data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
			data.writeString("report.pdf");
			data.writeStrongBinder(job.asBinder());
			data.writeInt(0);
			// transact returns true only when the stub recognised the transaction code.
			assertTrue(api.asBinder().transact(2, data, Parcel.obtain(), 0));

			LooperWait.waitFor("the job's end", 60000, () -> finished.get() != null);
			assertEquals(Result.OK, finished.get());
			// The counter rises on each fragment the service asks for, so a positive count shows
			// the remote job was rendered.
			assertTrue("the job is asked for its page", strips.get() > 0);
		}
	}

	@Test
	public void theImageOptionsAnAppSetsAreKept() {
		IIntentAPI api = bind();
		List<PrintHandOption> chosen = new ArrayList<PrintHandOption>();
		for (PrintHandOption option : api.getImagesOptions()) {
			if (option.getId().equals("color")) {
				List<String> values = option.getValuesList();
				// A copy of the color option with the same id, name and values, but with index 1
				// chosen.
				chosen.add(new PrintHandOption("color", option.getName(), values.toArray(new String[0]), 1));
			}
		}
		// Exactly one option has the id "color".
		assertEquals(1, chosen.size());

		api.setImagesOptions(chosen);

		// The options are read through a new service instance, so the value must have been stored
		// outside the one that received it.
		for (PrintHandOption option : bind().getImagesOptions()) {
			if (option.getId().equals("color")) {
				// The chosen value is the second entry of the value list, matching index 1 above.
				assertEquals(option.getValuesList().get(1), option.getValue());
				return;
			}
		}
		// Reached only when the fresh service offers no color option.
		fail("no color option");
	}
}
