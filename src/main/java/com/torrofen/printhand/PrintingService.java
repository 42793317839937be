package com.torrofen.printhand;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.torrofen.UEH;
import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IJob;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IPrinterInfo;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.PrintHandOption;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.rendering.Rendering;
import com.torrofen.printhand.rendering.RenderingFiles;
import com.torrofen.printhand.rendering.RenderingImages;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewIDocument;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Printer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * The intent API: other apps bind this service to print through the current printer, either pages
 * they render themselves (print with an IJob, or setDocument with a preview), or images and
 * documents the app renders for them (printPHrendering). Printing needs premium, except on cloud
 * printers, as in the app itself; the licence an app hands over goes through the licence check.
 */
public class PrintingService extends Service {

	/** The document an app handed over, which ActivityPreviewIDocument previews and prints. */
	public static IDocument currentDocument;

	/** The engine's listener of the preview's print job; it reports to the app's callback. */
	public static PrintListener printListener = new PrintListener() {

		// Calls to the app may fail with RemoteException; it is reported and dropped so the print
		// job goes on.
		@Override
		public void start() {
			try {
				if (appPrintCallback != null) appPrintCallback.start();
			} catch (RemoteException e) {
				UEH.reportThrowable(e);
			}
		}

		@Override
		public void startingPrintJob() {
			try {
				if (appPrintCallback != null) appPrintCallback.startingPrintJob();
			} catch (RemoteException e) {
				UEH.reportThrowable(e);
			}
		}

		@Override
		public void preparePage(int page) {
			try {
				if (appPrintCallback != null) appPrintCallback.preparePage(page);
			} catch (RemoteException e) {
				UEH.reportThrowable(e);
			}
		}

		@Override
		public void sendingPage(int page, int progress) {
			try {
				if (appPrintCallback != null) appPrintCallback.sendingPage(page, progress);
			} catch (RemoteException e) {
				UEH.reportThrowable(e);
			}
		}

		@Override
		public void finishingPrintJob() {
			try {
				if (appPrintCallback != null) appPrintCallback.finishingPrintJob();
			} catch (RemoteException e) {
				UEH.reportThrowable(e);
			}
		}

		@Override
		public boolean needCancel() {
			try {
				// With no callback, or when the app cannot be reached, the job is not cancelled.
				return appPrintCallback != null && appPrintCallback.needCancel();
			} catch (RemoteException e) {
				UEH.reportThrowable(e);
				return false;
			}
		}

		@Override
		public void finish(OperationStage stage, int pages, int printed) {
			finishApp(toResult(stage), printed);
		}
	};

	/** The same events in the older callback form the previews and renderers use. */
	public static com.torrofen.printservice.IPrintCallback printCallback = new com.torrofen.printservice.IPrintCallback() {

		@Override
		public void start() {
			printListener.start();
		}

		@Override
		public void preparePage(int page) {
			printListener.preparePage(page);
		}

		@Override
		public void startingPrintJob() {
			printListener.startingPrintJob();
		}

		@Override
		public void sendingPage(int page, int progress) {
			printListener.sendingPage(page, progress);
		}

		@Override
		public void finishingPrintJob() {
			printListener.finishingPrintJob();
		}

		// Names are matched across the two enums. A name the API lacks becomes PRINTING_ERROR, and
		// a type it lacks becomes ERROR_INTERNAL.
		@Override
		public void finish(com.torrofen.printservice.Result result, int pages, int from) {
			Result appResult;
			try {
				appResult = Result.valueOf(result.name());
			} catch (IllegalArgumentException e) {
				appResult = Result.PRINTING_ERROR;
			}
			try {
				ResultType type = ResultType.valueOf(result.getType().name());
				// ResultType is an enum, so the message is held by the shared constant until the
				// next setMessage.
				type.setMessage(result.getType().getMessage());
				appResult.setType(type);
			} catch (IllegalArgumentException e) {
				appResult.setType(ResultType.ERROR_INTERNAL);
			}
			finishApp(appResult, from);
		}

		@Override
		public boolean needCancel() {
			return printListener.needCancel();
		}
	};

	/**
	 * Written from binder threads and read from printing threads. One callback serves every job.
	 */
	private static volatile IPrintCallback appPrintCallback;

	/** The jobs printPHrendering started and that have not finished, by id. */
	private static final Map<String, Rendering> jobs = new LinkedHashMap<String, Rendering>();

	private static void finishApp(Result result, int printed) {
		try {
			if (appPrintCallback != null) appPrintCallback.finish(result, printed);
		} catch (RemoteException e) {
			UEH.reportThrowable(e);
		}
	}

	/** The engine's stage as the API's result, with the stage's result as its type. */
	static Result toResult(OperationStage stage) {
		Result result;
		try {
			result = Result.valueOf(stage.name());
		} catch (IllegalArgumentException e) {
			result = Result.PRINTING_ERROR;
		}
		try {
			ResultType type = ResultType.valueOf(stage.getResult().name());
			type.setMessage(stage.getResult().getMessage());
			result.setType(type);
		} catch (IllegalArgumentException e) {
			result.setType(ResultType.ERROR_INTERNAL);
		}
		return result;
	}

	/** True when a print to this printer needs premium and the app has none. */
	static boolean blockedByFreeVersion(Printer printer) {
		// The flag's key includes the package name. A printer of type 2 is never blocked.
		return !PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext())
				.getBoolean("premium" + PrintHand.getContext().getPackageName(), false)
				&& printer.getType() != 2;
	}

	private final IIntentAPI.Stub binder = new IIntentAPI.Stub() {

		@Override
		public IPrinterInfo getCurrentPrinter() {
			// Null when the manager does not exist yet or no printer is chosen.
			if (PrintHand.printersManager == null || PrintHand.printersManager.getCurrentPrinter() == null) {
				return null;
			}
			return new IPrinterInfo() {
				// Each call returns a new info with its own token.
				private final Binder token = new Binder();

				@Override
				public IBinder asBinder() {
					return token;
				}
			};
		}

		@Override
		public boolean print(String path, final IJob job, int pageCount) throws RemoteException {
			Printer printer = PrintHand.printersManager.getCurrentPrinter();
			if (printer == null) {
				Result result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_PRINTER_NOT_INSTALLED);
				finishApp(result, 0);
				return false;
			}
			if (blockedByFreeVersion(printer)) {
				Result result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_FREE_VERSION);
				finishApp(result, 0);
				return false;
			}
			// A pageCount of 0 or below asks the job for its total.
			int total = pageCount > 0 ? pageCount : job.getTotalPages();
			Vector<Page> pages = new Vector<Page>(total);
			for (int i = 0; i < total; i++) {
				final int pageNum = i;
				// Pages are not rendered here: each fragment is asked of the app when the engine
				// draws it, and a failed call gives a null bitmap.
				pages.add(new Page() {
					@Override
					public Bitmap getBitmap(Rect rect) {
						try {
							return job.renderPageFragment(pageNum, rect);
						} catch (RemoteException e) {
							UEH.reportThrowable(e);
							return null;
						}
					}
				});
			}
			printer.print(path != null ? path : "PH intent API job", pages, 1, printListener);
			return true;
		}

		@Override
		public void setPrintCallback(IPrintCallback cb) {
			// Replaces the previous callback; null stops all reports to the app.
			appPrintCallback = cb;
		}

		@Override
		public void setServiceCallback(IServiceCallback cb) {
			Rendering.setServiceCallback(cb);
		}

		@Override
		public void setDocument(IDocument doc) {
			// Stored before the activity starts, since the preview reads it from this field.
			currentDocument = doc;
			Intent intent = new Intent(PrintingService.this, ActivityPreviewIDocument.class);
			// A service has no task of its own, so the activity needs a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		@Override
		public void setLicense(String license, ISetLicenseCallback cb) {
			new AppEnvironment.LicenseCheckThread(license, cb, null).start();
		}

		@Override
		public boolean checkPremium() {
			return PrintHand.isPremium();
		}

		@Override
		public List<String> getPrintJobs() {
			synchronized (jobs) {
				// A copy taken under the lock, so the caller never holds the live key set.
				return new ArrayList<String>(jobs.keySet());
			}
		}

		@Override
		public void removePrintJob(String id) {
			Rendering rendering;
			synchronized (jobs) {
				// Removing the id is also how a running job is cancelled: its
				// JobCallback.needCancel then answers true. Only a document renderer is destroyed,
				// outside the lock.
				rendering = jobs.remove(id);
			}
			if (rendering instanceof RenderingFiles) {
				((RenderingFiles) rendering).destroy();
			}
		}

		@Override
		public void printPHrendering(String id, String name, Uri uri) {
			// With no id a random one is made; the app can only learn it through getPrintJobs.
			printRendering(id != null ? id : UUID.randomUUID().toString(), name, uri);
		}

		@Override
		public List<PrintHandOption> getImagesOptions() {
			// A renderer with an empty path is made here only to read or store the options.
			return toApi(new RenderingImages("", PrintingService.this).getOptions());
		}

		@Override
		public List<PrintHandOption> getFilesOptions() {
			return toApi(new RenderingFiles("", PrintingService.this).getOptions());
		}

		@Override
		public void setImagesOptions(List<PrintHandOption> options) {
			saveOptions(new RenderingImages("", PrintingService.this), options);
		}

		@Override
		public void setFilesOptions(List<PrintHandOption> options) {
			saveOptions(new RenderingFiles("", PrintingService.this), options);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Renders the image or document at the uri with the app's renderers and prints it; images are
	 * told by their type or name.
	 */
	private void printRendering(final String id, String name, Uri uri) {
		// The type may be null; the name then decides. Example: "Scan.JPG" is lowercased and
		// matches as an image.
		String type = getContentResolver().getType(uri);
		String lower = (name != null ? name : uri.toString()).toLowerCase();
		boolean image = (type != null && type.startsWith("image/"))
				|| lower.matches(".*\\.(jpe?g|png|gif|bmp|webp)$");
		final IPrintCallback jobCallback = new JobCallback(id);
		Printer printer = PrintHand.printersManager.getCurrentPrinter();
		// refused before it becomes a job: the renderers tell a refusal to no job's callback
		if (printer != null && blockedByFreeVersion(printer)) {
			Result result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_FREE_VERSION);
			finishApp(result, 0);
			return;
		}
		if (image) {
			RenderingImages rendering = new RenderingImages("", this);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(uri);
			rendering.setData(false, null, null, null, uris);
			// Registered before printing starts, so removePrintJob can already cancel it.
			synchronized (jobs) {
				jobs.put(id, rendering);
			}
			try {
				rendering.print(jobCallback);
			} catch (RemoteException e) {
				UEH.reportThrowable(e);
			}
		} else {
			final RenderingFiles rendering = new RenderingFiles("", this);
			synchronized (jobs) {
				// Registered before the document opens, so a removal during opening cancels it
				// too.
				jobs.put(id, rendering);
			}
			rendering.setData(fileOf(uri, name), jobCallback, new RenderingFiles.ISetDataCallback() {
				@Override
				public void ready() {
					try {
						rendering.print(jobCallback);
					} catch (RemoteException e) {
						UEH.reportThrowable(e);
					}
				}

				@Override
				public void error(Result result) {
					// A document that fails to open is forgotten and reported to the app as
					// finished with 0 pages.
					synchronized (jobs) {
						jobs.remove(id);
					}
					finishApp(result, 0);
				}
			});
		}
	}

	/**
	 * The renderer opens a file path: a document given by content URI is copied to a cache file
	 * under its name first. The uri itself when it is no content URI or cannot be read.
	 */
	private Uri fileOf(Uri uri, String name) {
		String path = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? ActivityPreviewFiles.copyToCache(this, uri, name) : null;
		return path != null ? Uri.fromFile(new File(path)) : uri;
	}

	/** Passes a job's events to the app and forgets the job when it ends. */
	private static class JobCallback extends IPrintCallback.Stub {

		private final String id;

		JobCallback(String id) {
			this.id = id;
		}

		@Override
		public void start() throws RemoteException {
			if (appPrintCallback != null) appPrintCallback.start();
		}

		@Override
		public void startingPrintJob() throws RemoteException {
			if (appPrintCallback != null) appPrintCallback.startingPrintJob();
		}

		@Override
		public void preparePage(int page) throws RemoteException {
			if (appPrintCallback != null) appPrintCallback.preparePage(page);
		}

		@Override
		public void sendingPage(int page, int progress) throws RemoteException {
			if (appPrintCallback != null) appPrintCallback.sendingPage(page, progress);
		}

		@Override
		public void finishingPrintJob() throws RemoteException {
			if (appPrintCallback != null) appPrintCallback.finishingPrintJob();
		}

		@Override
		public boolean needCancel() throws RemoteException {
			boolean removed;
			synchronized (jobs) {
				// A job missing from the map was removed through removePrintJob, so printing
				// stops.
				removed = !jobs.containsKey(id);
			}
			return removed || (appPrintCallback != null && appPrintCallback.needCancel());
		}

		@Override
		public void finish(Result result, int pagesPrinted) throws RemoteException {
			// Removed before the app hears of the end, so getPrintJobs called from its finish no
			// longer lists it.
			synchronized (jobs) {
				jobs.remove(id);
			}
			if (appPrintCallback != null) appPrintCallback.finish(result, pagesPrinted);
		}
	}

	private static List<PrintHandOption> toApi(List<XOption> options) {
		List<PrintHandOption> result = new ArrayList<PrintHandOption>();
		for (XOption option : options) {
			// SparseArray keeps its keys sorted, so the selection sent is a position in that
			// order. Example: keys {1, 4, 9} with key 4 selected give 1; a selected key not listed
			// gives 0.
			SparseArray<String> values = option.getOptions();
			String[] labels = new String[values.size()];
			int selected = 0;
			for (int i = 0; i < values.size(); i++) {
				labels[i] = values.valueAt(i);
				if (values.keyAt(i) == option.getSelectedKey()) {
					selected = i;
				}
			}
			result.add(new PrintHandOption(option.getId(), option.getLabel(), labels, selected));
		}
		return result;
	}

	/** Takes the app's choices by value label and keeps them as the renderer's stored options. */
	private static void saveOptions(Rendering rendering, List<PrintHandOption> options) {
		// Stored as "id;key" pairs joined by ';'. Example: option "a" at key 3 and "b" at key 7
		// give "a;3;b;7". Unknown ids and values are skipped.
		StringBuilder stored = new StringBuilder();
		for (PrintHandOption apiOption : options) {
			for (XOption option : rendering.getOptions()) {
				if (!option.getId().equals(apiOption.getId())) {
					continue;
				}
				SparseArray<String> values = option.getOptions();
				// SparseArray.indexOfValue compares by identity, so equal strings from the app are
				// found by the loop below.
				int index = values.indexOfValue(apiOption.getValue());
				for (int i = 0; index < 0 && i < values.size(); i++) {
					if (values.valueAt(i).equals(apiOption.getValue())) {
						index = i;
					}
				}
				if (index >= 0) {
					if (stored.length() > 0) {
						stored.append(';');
					}
					stored.append(option.getId()).append(';').append(values.keyAt(index));
				}
			}
		}
		// An empty string is stored too when nothing matched, replacing any options stored before.
		rendering.storeOptions(stored.toString());
	}
}
