/*
 * Drives document preview and printing on Android. It loads a document from an Intent, builds a
 * RenderingV2 renderer, keeps the page layout in step with the current printer, and reports each
 * stage to a UI Handler as numbered messages. openDocument needs setContext and setHandler to have
 * run first, because it and its callbacks read the context and post to the handler. Printing
 * starts in printSelected, which checks license preferences before asking the UI for a range;
 * print or printTestPage then hand Page objects to the printer with a listener that relays
 * progress to both the handler and the printing service. The object is Parcelable, but context,
 * handler and printer are not written and must be set again.
 */
package com.torrofen.printhand.preview.v2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.torrofen.common.DeviceFeatures;
import com.torrofen.common.LibraryDownloader;
import com.torrofen.common.StorageUtils;
import com.torrofen.common.XmlParser;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.rendering.ErrorHandler;
import com.torrofen.printhand.rendering.PageRenderer;
import com.torrofen.printhand.rendering.RenderingV2;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.utils.Library;
import com.torrofen.printhand.services.LibraryManager;
import com.torrofen.printhand.util.AppFeatures;
import com.torrofen.printhand.util.LibraryInfo;
import com.torrofen.printhand.util.SystemUtils;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Paper;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.NodeList;

public class Controller implements Parcelable {
	
	/**
	 * Null until openDocument builds it and again after release; most public methods dereference
	 * it without a check, so openDocument must come first.
	 */
	private RenderingV2 rendering;
	
	/**
	 * Layout last passed to resize; resize compares against these to decide whether a render-start
	 * notice is needed.
	 */
	private int pageHeight;
	private int pageWidth;
	private Rect clipRect;
	private Intent intent;
	private Printer printer;
	private Context context;
	private Handler handler;
	/**
	 * False while a document is opening and after release, true only once onRenderDone fires;
	 * refreshPrinter reads it to know whether page dimensions can be asked for.
	 */
	private AtomicBoolean ready = new AtomicBoolean(false);
	private com.torrofen.printservice.PrintSettings printSettings;
	private String sourceName;
	/**
	 * Stays -1 unless readSlsResponse finds a pages_available value within its time window; sent
	 * to the UI as page_allowed.
	 */
	private int pagesAllowed = -1;
	/**
	 * Maps the index of each page in the current job to its 1-based document page number; rebuilt
	 * by collectPages and read by the page callbacks below.
	 */
	private ArrayList<Integer> pageNumbers = new ArrayList<Integer>();
	/**
	 * False for print, true for printTestPage; travels in the finish message and keeps test pages
	 * from lowering the pages-left count.
	 */
	private boolean testMode;
	/**
	 * Set by cancel and cleared only by printSelected; isCancelled combines it with the service's
	 * own flag.
	 */
	private boolean cancelled;
	
	/**
	 * Posts message 1; resize also invokes it directly when the layout changes, so the UI treats a
	 * new layout like a new render.
	 */
	private com.torrofen.printhand.rendering.RenderingV2.StateListener renderStartListener = new com.torrofen.printhand.rendering.RenderingV2.StateListener() {
		@Override
		public void onStateChanged() {
			handler.sendEmptyMessage(1);
		}
	};
	private com.torrofen.printhand.rendering.RenderingV2.StateListener renderDoneListener = new com.torrofen.printhand.rendering.RenderingV2.StateListener() {
		@Override
		public void onStateChanged() {
			handler.sendEmptyMessage(2);
		}
	};

	/**
	 * Each callback first posts to the handler and then forwards to PrintingService.printListener,
	 * so the UI and the service see the same events in the same order.
	 */
	protected PrintListener listener = new PrintListener() {
		@Override
		public void onStart() {
			handler.sendEmptyMessage(21);
			PrintingService.printListener.onStart();
		}
		
		@Override
		public void onPrepare() {
			handler.sendEmptyMessage(22);
			PrintingService.printListener.onPrepare();
		}
		
		@Override
		public void onPageStart(int pageNum) {
			// The job index is translated through pageNumbers; if that list has no entry for it,
			// the get throws, the catch reports it, and the service listener is still called
			// below.
			try {
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("page_num", pageNumbers.get(pageNum));
				msg.setData(data);
				msg.what = 23;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				com.torrofen.ErrorReporter.report(e);
			}
			PrintingService.printListener.onPageStart(pageNum);
		}
		
		@Override
		public void onPageProgress(int pageNum, int progress) {
			try {
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("page_num", pageNumbers.get(pageNum));
				data.putInt("percent", progress);
				msg.setData(data);
				msg.what = 24;
				handler.sendMessage(msg);
			} catch (Exception e) {
				com.torrofen.ErrorReporter.report(e);
				e.printStackTrace();
			}
			PrintingService.printListener.onPageProgress(pageNum, progress);
		}
		
		@Override
		public boolean isCancelled() {
			return PrintingService.printListener.isCancelled() || cancelled;
		}
		
		@Override
		public void onWaiting() {
			handler.sendEmptyMessage(25);
			PrintingService.printListener.onWaiting();
		}

		@Override
		public void onFinish(PrintResult result, int jobSize, int transmitted) {
			// Result and testMode travel together in a Pair in obj, while job size and transmitted
			// count use the integer args.
			Pair<PrintResult, Boolean> info = Pair.create(result, testMode);
			Message message = new Message();
			message.what = 26;
			message.obj = info;
			message.arg1 = jobSize;
			message.arg2 = transmitted;
			try {
				handler.sendMessage(message);
				// Pages left shrink by the transmitted count only for a non-premium, non-test job
				// on a printer whose type is not 2; for example, 10 left with 3 transmitted
				// becomes 7.
				if (PrintHand.printerManager.getCurrentPrinter().getType() != 2) {
					if (!PrintHand.isPremium() && !testMode) {
						PrintHand.setPagesLeft(PrintHand.getPagesLeft() - transmitted);
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				com.torrofen.ErrorReporter.report(exc);
			}
			PrintingService.printListener.onFinish(result, jobSize, transmitted);
		}
		
	};
	
	public static final Parcelable.Creator<Controller> CREATOR
			= new Parcelable.Creator<Controller>() {
		@Override
		public Controller createFromParcel(Parcel in) {
			return new Controller(in);
		}
		
		@Override
		public Controller[] newArray(int size) {
			return new Controller[size];
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other misreads every later field.
	 */
	private Controller(Parcel in) {
		rendering = in.readParcelable(RenderingV2.class.getClassLoader());
		pageHeight = in.readInt();
		pageWidth = in.readInt();
		clipRect = in.readParcelable(Rect.class.getClassLoader());
		intent = in.readParcelable(Intent.class.getClassLoader());
		printSettings = (com.torrofen.printservice.PrintSettings) in.readSerializable();
		sourceName = in.readString();
		pagesAllowed = in.readInt();
		pageNumbers = (ArrayList<Integer>) in.readSerializable();
		testMode = in.readByte() != 0;
		cancelled = in.readByte() != 0;
	}

	public Controller(Intent intent) {
		this.intent = intent;
	}
	
	public boolean isReady() {
		return rendering != null && context != null && handler != null && ready.get();
	}
	
	/**
	 * Printer types 2, 5 and 8 are excluded, as is any case where AppFeatures reports printing
	 * blocked.
	 */
	public boolean canPrint() {
		return printer != null && printer.getType() != 2 && printer.getType() != 5 && printer.getType() != 8 && !AppFeatures.isPrintingBlocked();
	}
	
	public boolean hasPrinter() {
		return printer != null;
	}
	
	public String getPrinterName() {
		return printer != null ? printer.getName() : null;
	}
	
	public String getPrinterModel() {
		return printer != null ? printer.getModel() : null;
	}
	
	public String getPrinterLocation() {
		return printer != null ? printer.getLocation() : null;
	}
	
	public String getPrinterDriver() {
		return printer != null ? printer.getDriver() : null;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * The field keeps the application context, but the renderer is given the context exactly as
	 * passed in.
	 */
	public void setContext(Context context) {
		this.context = context.getApplicationContext();
		if (rendering != null) {
			rendering.setContext(context);
			rendering.setRenderCallback(errorHandler);
		}
	}
	
	/**
	 * Applies the stored print settings to the printer and, once rendering is ready, the size of
	 * page 0, then pushes the printer's paper size and image area into resize.
	 */
	public void refreshPrinter() {
		printer = PrintHand.printerManager.getCurrentPrinter();
		if (printer != null) {
			printer.setSettings(printSettings);
			if (ready.get()) {
				Pair<Integer,Integer> size = rendering.getPageDimensions(0,100);
				printer.setDocumentSize(size.first,size.second);
			}
			resize(printer.getOutputContext().getPaperWidth(), printer.getOutputContext().getPaperHeight(), printer.getOutputContext().getImageArea());
		} else {
			// With no printer the paper falls back to 612 by 792, but the clip rect is built from
			// the previous pageWidth and pageHeight fields; before any layout both are 0, so the
			// rect is empty.
			resize(612, 792, new Rect(0, 0, pageWidth, pageHeight));
		}
	}
	
	/**
	 * The renderer is built only on the first call; later calls reuse it but still reload the
	 * source, reattach listeners and refresh the printer before rendering again.
	 */
	public void openDocument(boolean preview) {
		ready.set(false);
		DocumentSource helper = new DocumentSource(context, intent);
		helper.load();
		String srcFileName = helper.getFileName();
		printSettings = helper.getPrintSettings();
		sourceName = helper.getSourceName();
		String rendererType = helper.getRendererType();
		if (rendering == null) {
			RenderingV2.RenderingBuilder builder = new RenderingV2.RenderingBuilder();
			builder.setRendererType(rendererType)
					.setFirstArgument(StorageUtils.getTempDir(context, false, false).getAbsolutePath())
					.setSecondArgument(StorageUtils.getLibraryDir(context, "lib_k2render").getAbsolutePath())
					.setThirdArgument(StorageUtils.getLibraryDataDir(context, "lib_k2render").getAbsolutePath())
					.setFourthArgument(StorageUtils.getLibraryDataDir(context, "lib_extra_fonts").getAbsolutePath());
			rendering = builder.build();
			rendering.setOptionsManager(new OptionsManager(rendererType));
			rendering.setSourceName(srcFileName);
		}
		rendering.setContext(context);
		rendering.setListeners(renderStartListener, renderDoneListener);
		rendering.setRenderCallback(errorHandler);
		refreshPrinter();
		// Callback methods post UI messages; message 13 is sent after each of them, as well as at
		// the end of each library install.
		RenderingV2.RenderCallback callback = new RenderingV2.RenderCallback() {
			@Override
			public void onRenderDone() {
				ready.set(true);
				refreshPrinter();
				handler.sendEmptyMessage(3);
				handler.sendEmptyMessage(13);
				
				if ("k2render".equals(rendering.getName2())) {
					// After a successful k2render render, storePrintFiles records its data with
					// error code 0.
					storePrintFiles(0);
				}
			}
			@Override
			public void onProgress(int errorCode) {
				handler.sendEmptyMessage(13);
				// Error -10 uninstalls the library named k2render, using the last match in the
				// list, and posts 8 instead of the generic error message.
				if (errorCode == -10) {
					// drop the installed k2render library
					LibraryManager pm = new LibraryManager(context);
					LibraryInfo libk2 = null;
					for (LibraryInfo library : pm.getLibraries()) {
						if ("k2render".equals(library.getName())) {
							libk2 = library;
						}
					}
					pm.uninstall(libk2, null);
					handler.sendEmptyMessage(8);
				} else {
					// Every other code reaches the UI as message 4, with a flag telling whether
					// the k2render renderer was in use.
					Bundle data = new Bundle();
	        		data.putBoolean("is_k2render", "k2render".equals(rendering.getName2()));
	        		data.putInt("error", errorCode);
	    			Message msg = handler.obtainMessage(4);
	    			msg.setData(data);
	    			handler.sendMessage(msg);
					if ("k2render".equals(rendering.getName2())) {
						storePrintFiles(errorCode);
					}
				}
			}
			@Override
			public void onMessage(String... params) {
				handler.sendEmptyMessage(5);
				handler.sendEmptyMessage(13);
			}
			// Libraries whose info reports available are downloaded at once; the rest are only
			// reported to the UI, as message 6, after that download chain ends.
			@Override
			public void onLibrariesLoaded(final Library[] libraries) {
				LibraryManager pm = new LibraryManager(context);
				List<LibraryInfo> infos = new ArrayList<LibraryInfo>();
				for (Library library : libraries) {
					infos.add(pm.getLibraryInfo(library));
				}
				List<LibraryInfo> onStartInstall = new ArrayList<LibraryInfo>();
				List<LibraryInfo> onFinishInstall = new ArrayList<LibraryInfo>();
				for (LibraryInfo library : infos) {
					if (library.isAvailable()) {		
						onStartInstall.add(library);
					} else {
						onFinishInstall.add(library);
					}
				}
				installLibraries(onStartInstall, new Runnable() {
					@Override
					public void run() {
						if (onFinishInstall.size() > 0) {
							Message msg = handler.obtainMessage(6);
							boolean k2render = false;
							boolean fonts = false;
							// The loop stops at k2render, so "fonts" is chosen only when
							// extra_fonts appears and k2render does not: [extra_fonts] gives
							// "fonts", while [extra_fonts, k2render] or any other name gives
							// "render".
							for (LibraryInfo library : onFinishInstall) {
								if (library.getName().equals("k2render")) {
									k2render = true;
									break;
								}
								if (library.getName().equals("extra_fonts")) {
									fonts = true;
								}
							}
							if (fonts && !k2render) {
								msg.obj = "fonts";
							} else {
								msg.obj = "render";
							}
							handler.sendMessage(msg);
						}
						handler.sendEmptyMessage(13);
					}
				}, false);
			}
		};
		handler.sendEmptyMessage(11);
		// The preview flag is inverted on the way into startRender: preview true passes false.
		rendering.startRender(callback, preview ? false : true);
	}
	
	public void setPageRange(String pageRange) {
		rendering.setTargetName(pageRange);
	}
	
	/**
	 * Dropping the renderer means the next openDocument builds a new one.
	 */
	public void release() {
		if (rendering != null) {
			rendering.release();
			rendering = null;
		}
		ready.set(false);
	}
	
	public void setOption(Option option, int value) {
		rendering.applyOption(option, value);
	}
	
	private void resize(int pageWidth, int pageHeight, Rect clipRect) {
		// a changed layout is reported like a new render start
		if (pageHeight != this.pageHeight || pageWidth != this.pageWidth || !clipRect.equals(this.clipRect)) {
			renderStartListener.onStateChanged();
		}
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
		this.clipRect = clipRect;
		if (rendering != null) {
			rendering.setPageLayout(this.pageWidth, this.pageHeight, this.clipRect);
		}
	}
	
	/**
	 * Selects libraries by substring of their name, so a render flag matches k2render and a fonts
	 * flag matches extra_fonts; render64 is passed through as the force flag of each download.
	 */
	public void prepareLibraries(boolean fonts, boolean render, boolean render64) {
		LibraryManager pm = new LibraryManager(context);
		List<LibraryInfo> infos = new ArrayList<LibraryInfo>();
		for (Library library : rendering.getLibraries()) {
			infos.add(pm.getLibraryInfo(library));
		}
		List<LibraryInfo> onInstall = new ArrayList<LibraryInfo>();
		for (LibraryInfo library : infos) {
			if ( 	(render && library.getName().contains("render")) 
					|| (fonts && library.getName().contains("fonts"))) {
				onInstall.add(library);
			}
		}
		installLibraries(onInstall, null, render64);
	}
	
	/**
	 * Message 11 is always posted first; on an empty list the runnable runs at once and no closing
	 * message is posted.
	 */
	private void installLibraries(final List<LibraryInfo> libraries, final Runnable runnable, boolean force) {
		handler.sendEmptyMessage(11);
		final LibraryManager pm = new LibraryManager(context);
		if (libraries.size() > 0) {
			// libraries are downloaded one after another
			final int[] position = new int[] { 0 };
			final LibraryInfo[] tempInfo = new LibraryInfo[] { libraries.get(position[0]) };
			pm.download(tempInfo[0], force, new LibraryDownloader.Listener() {
				@Override
				public void onStart() {}
				@Override
				public void onProgress(int progress) {
					Message msg = handler.obtainMessage(12, progress, 0);
					handler.sendMessage(msg);
				}
				@Override
				public void onComplete(LibraryDownloader.Failure result) {
					// A null failure means success. The chain continues with the next library, and
					// after the last one the code posts 14, then 13, then runs the runnable.
					if (result == null) {
						position[0]++;
						if (position[0] < libraries.size()) {
							tempInfo[0] = libraries.get(position[0]);
							pm.download(tempInfo[0], force, this);
						} else {
							handler.sendEmptyMessage(14);
							handler.sendEmptyMessage(13);
							if (runnable != null) {
								runnable.run();
							}
						}
					} else {
						// Any failure stops the chain, posts 13 and one of 15, 9 or 7 depending on
						// the failure kind, and still runs the runnable so the caller's follow-up
						// happens.
						handler.sendEmptyMessage(13);
						if (result.isNoSpace()) {
							handler.sendEmptyMessage(15);
						} else if (result.isNoConnection()) {
							handler.sendEmptyMessage(9);
						} else {
							handler.sendEmptyMessage(7);
						}
						if (runnable != null) {
							runnable.run();
						}
					}
				}
			});
		} else {
			if (runnable != null) {
				runnable.run();
			}
		}
	}
	
	public int getPageCount() {
		return rendering.getPageCount();
	}
	
	public float getAspectRatio() {
		// Uses float division, so 612 by 792 gives about 0.773; a zero height yields Infinity or
		// NaN instead of an exception.
		return (float) pageWidth / pageHeight;
	}
	
	public PageRenderer renderPage(int position, boolean printing) {
		int sizeW = com.torrofen.printhand.AppSettings.getInstance().previewWidth;
		int sizeH = com.torrofen.printhand.AppSettings.getInstance().previewHeight;
		// Print rendering doubles the preview size from AppSettings, so 300 by 400 becomes 600 by
		// 800.
		if (printing) {
			sizeW *= 2;
			sizeH *= 2;
		}
		return rendering.createPageRenderer(position, sizeW, sizeH, 100);
	}
	
	public List<Option> getOptions() {
		// Returns a copy, so callers can change the list without touching the renderer's own list.
		return new ArrayList<Option>(rendering.getOptions());
	}
	
	public List<Paper> getPaperSizes() {
		if (printer != null) {
			return printer.getPaperSizes();
		}
		return new ArrayList<Paper>();
	}
	
	private String getSourceName() {
		return sourceName;
	}
	
	public void cancel() {
		cancelled = true;
	}

	public void printSelected(final SparseBooleanArray selectedItems) {
		cancelled = false;
		printIfAllowed(selectedItems);
	}
	
	/**
	 * With checkNum true the connectivity check runs; if it defers, its runnable calls print again
	 * with checkNum false, so the check is not repeated.
	 */
	public void print(final String range, final int filter, final int numCopies, boolean checkNum, final boolean isReverse) {
		
		if (printer == null)return;
		
		if (checkNum) {
			if (!checkPermission(printer.getType(),new Runnable() {
				@Override
				public void run() {
					print(range, filter, numCopies, false, isReverse);
				}
			})) return;
		}
		
		testMode = false;
		trackPrintData(false);

		Vector<Page> pages = collectPages(range, filter, isReverse);
		printer.print("PH type " + getSourceName(), pages, numCopies, listener);	
	}
	
	/**
	 * Here state is the printer type. Types 0, 3, 9 and 10 need Wi-Fi or Ethernet connected, type
	 * 1 needs Bluetooth enabled and type 12 needs DeviceFeatures support; all other types pass.
	 */
	private boolean checkPermission(int state, Runnable runnable) {
		if ((state == 0) 
				|| (state == 3) 
				|| (state == 9) 
				|| (state == 10)) {
			if (SystemUtils.isWifiConnected(context) || SystemUtils.isEthernetConnected(context)) {
				// ok
			} else if (SystemUtils.isWifiEnabled(context)) {
				// With the dialog skipped, the runnable itself repeats the print, and false is
				// returned so the caller's first attempt stops.
				if (AppFeatures.skipNetworkDialog()) {
					if (runnable != null) {
						runnable.run();
					}
					return false;
				} else {
					// The runnable rides in obj of message 28 so the UI can resume the print after
					// the user answers.
					Message msg = handler.obtainMessage(28, state, 0, runnable);
					handler.sendMessage(msg);
					return false;
				}
			} else {
				Message msg = handler.obtainMessage(29, state, 0);
				handler.sendMessage(msg);
				return false;
			}
		} else if (state == 1) {
			if (!SystemUtils.isBluetoothEnabled(context)) {
				handler.sendEmptyMessage(30);
				return false;
			}
		} else if (state == 12) {
			if (!DeviceFeatures.isSupported()) {
				handler.sendEmptyMessage(31);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Without a printer, message 16 is posted and true is returned. Otherwise the premium
	 * preference or the stored server response decides, and printer types 2 and 8 print
	 * regardless.
	 */
	private boolean printIfAllowed(SparseBooleanArray selectedItems) {
		if (printer == null) {
			handler.sendEmptyMessage(16);
			return true;
		} else {
			
			// check premium license
			boolean premium = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getBoolean("premium" + PrintHand.getContext().getPackageName(), false);
			storeLicenseName(premium);
			
			boolean allowed = (premium ? true : readSlsResponse());
			
			if (AppFeatures.isPinCodeLicense()) {
				String pinCode = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getString(AppFeatures.PREF_PIN_CODE, null);
				if (pinCode != null) {
					// A stored "online" code denies printing outright; any other stored code
					// starts an ActivationThread, and the decision already made stands.
					if ("online".equals(pinCode)) {
						allowed = false;
					} else {
						(new com.torrofen.printhand.AppSettings.ActivationThread(PrintHand.getInstance(), null, null)).start();
					}
				}
			} else if (AppFeatures.isSerialLicense()) {
				String serialCode = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getString(AppFeatures.PREF_SERIAL_CODE, null);
				if (serialCode != null) {
					if ("online".equals(serialCode)) {
						allowed = false;
					} else {
						(new com.torrofen.printhand.AppSettings.ActivationThread(PrintHand.getInstance(), null, null)).start();
					}
				}
			}
			
			if (allowed || printer.getType() == 2 || printer.getType() == 8) {
				sendPrintRange(selectedItems);
				return true;
			} else {
				// A denial picks message 17 for pin-code licenses, 19 for the alternative store
				// and 18 otherwise.
				if (AppFeatures.isPinCodeLicense()) {
					handler.sendEmptyMessage(17);
				} else if (AppFeatures.isAlternativeStore()) {
					handler.sendEmptyMessage(19);
				} else {
					handler.sendEmptyMessage(18);
				}
				return false;
			}
		}
	}
	
	private void storeLicenseName(boolean premium) {
		if (premium) {
			// keeps a part of the package name as premium marker
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
    		SharedPreferences.Editor editor = prefs.edit();
    		// substring(4, 19) needs a package name of at least 19 characters, or it throws
    		// StringIndexOutOfBoundsException.
    		editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
    		editor.commit();
		}
	}
	
	@TargetApi(8)
	private boolean readSlsResponse() {
		boolean printAllowed = false;
		SharedPreferences pref = PrintHand.getContext().getSharedPreferences("SLS", Context.MODE_PRIVATE);
		int messageCount = pref.getInt("xml", 0);
		if (messageCount != 0) {
			String xml;
			for (int i = 0; i < messageCount; i++) {
				try {
					xml = pref.getString("xml" + i, "");
					NodeList list = XmlParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getChildNodes();
					for (int j = 0; j < list.getLength(); j++) {
						if (list.item(j).getNodeName().equals("response")) {
							NodeList responseChildren = list.item(j).getChildNodes();
							for (int k = 0; k < responseChildren.getLength(); k++) {
								if (responseChildren.item(k).getNodeName().equals("error")) {
									printAllowed = false;
								}
								if (responseChildren.item(k).getNodeName().equals("info")) {
									NodeList infoChildren = responseChildren.item(k).getChildNodes();
									for (int m = 0; m < infoChildren.getLength(); m++) {
										if (infoChildren.item(m).getNodeName().equals("pages_available")) {
											// the page count is only trusted for 8 hours after renewal
											long timestamp = pref.getLong("SLSRenewTime", System.currentTimeMillis());
											if (((System.currentTimeMillis() - timestamp) / 1000) < 28800L) {
												pagesAllowed = Integer.valueOf(infoChildren.item(m).getTextContent());
												printAllowed = true;
											}
										}
										if (infoChildren.item(m).getNodeName().equals("welcome_text")) {
											SharedPreferences.Editor editor = pref.edit();
											editor.putString("welcome_text", infoChildren.item(m).getTextContent());
											editor.commit();
										}
									}
								}
							}
						}
					}
				} catch (Exception exc) {
					com.torrofen.ErrorReporter.report(exc);
					exc.printStackTrace();
					return false;
				}
			}
		}
		return printAllowed;
	}

	/**
	 * A page counts as selected if any index from 0 to pageCount-1 is set; the range option is
	 * enabled only for documents with more than one page.
	 */
	public void sendPrintRange(SparseBooleanArray selectedItems) {
		boolean selectedPages = false;
		for (int i = 0; i < rendering.getPageCount(); i++) {
			if (selectedItems.get(i)) {
				selectedPages = true;
				break;
			}
		}
		Message msg = handler.obtainMessage(20);
		Bundle data = new Bundle();
		data.putBoolean("some_pages_selected", selectedPages);
		data.putBoolean("print_range_enabled", rendering.getPageCount() > 1);
		data.putInt("page_allowed", pagesAllowed);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public void printTestPage(boolean checkNum) {
		if (printer == null)return;
		
		// The flag works opposite to print: the check runs when checkNum is false, and the
		// deferred runnable calls back with true.
		if (!checkNum) {
			if (!checkPermission(printer.getType(),new Runnable() {
				@Override
				public void run() {
					printTestPage(true);
				}
			})) return;
		}
				
		// The test page uses its own "testpage" renderer, sized to the printer's paper and
		// resolution, so the document's renderer and pages are untouched.
		Vector<Page> pages = new Vector<Page>(1);
		RenderingV2.RenderingBuilder builder = new RenderingV2.RenderingBuilder();
		builder.setRendererType("testpage");
		RenderingV2 rendering = builder.build();
		rendering.setContext(context);
		this.rendering.setRenderCallback(errorHandler);
		com.torrofen.printhand.rendering.PageRenderer renderer = rendering.createPreviewRenderer(0, 
				printer.getOutputContext().getPaperWidth(), printer.getOutputContext().getPaperHeight(), 
				printer.getOutputContext().getResolutionX(), printer.getOutputContext().getResolutionY());
		
		Page page = new PagePreview(renderer);
		pages.add(page);
		
		testMode = true;
		trackPrintData(true);
		
		printer.print("PH test page", pages, 1, listener);
	}
	
	private Vector<Page> collectPages(String pageRange, int whatPrint, boolean reverseOrder) {
		
		pageNumbers.clear();
		
		Vector<Page> pages = new Vector<Page>();
		
		// Defaults of 96 by 96 resolution and 612 by 792 paper apply when there is no printer or
		// its output context throws.
		int deviceResX = 96;
		int deviceResY = 96;
		int paperWidth = 612;
		int paperHeight = 792;
		
		if (printer != null) {
			try {																								
				deviceResX = printer.getOutputContext().getResolutionX();
				deviceResY = printer.getOutputContext().getResolutionY();
				paperWidth = printer.getOutputContext().getPaperWidth();
				paperHeight = printer.getOutputContext().getPaperHeight();										
			} catch (Exception exc) {						
				com.torrofen.ErrorReporter.report(exc);
				exc.printStackTrace();
			}
		}
		
		try {
			List<Integer> pageNumbers = parsePageRange(pageRange, 1, rendering.getPageCount());
			// Odd and even are decided by position in the parsed list, not by page number: range
			// "2-5" with filter 1 keeps pages 2 and 4.
			boolean odd = true;
			for (int pageNum : pageNumbers) {
				if (
					whatPrint == 0 || // all
					(whatPrint == 1 && odd) || // odd
					(whatPrint == 2 && !odd) // even
				) {
					PageRenderer renderer = rendering.createPreviewRenderer(pageNum - 1, paperWidth, paperHeight, deviceResX, deviceResY);
					Page page = new PagePreview(renderer);
					pages.add(page);
					this.pageNumbers.add(pageNum);
				}
				odd = !odd;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		if (pages.size() == 0) {
			handler.sendEmptyMessage(27);
		}
		
		if (reverseOrder)
			Collections.reverse(pages);
		
		return pages;
	}
	
	/**
	 * Splits on commas and expands dashes in either direction: "1-3,7" gives [1,2,3,7] and "5-3"
	 * gives [5,4,3]. A range such as "4-4", any number outside min..max, or text that is not a
	 * number throws; an empty string yields an empty list.
	 */
	private static List<Integer> parsePageRange(String expression, int min, int max) throws Exception {
		StringTokenizer tokenizer = new StringTokenizer(expression, ",");
		List<Integer> result = new ArrayList<Integer>();
		while (tokenizer.hasMoreTokens()) {
			String group = tokenizer.nextToken();
			int dashPos = group.indexOf("-");
			if (dashPos >= 0) {
				int start = Integer.parseInt(group.substring(0, dashPos).trim());
				int end = Integer.parseInt(group.substring(dashPos + 1).trim());
				if (start == end) {
					throw new Exception();
				}
				int increment = Integer.signum(end - start);
				while (start != end) {
					result.add(start);
					start += increment;
				}
				result.add(end);
			} else {
				result.add(Integer.parseInt(group.trim()));
			}
			// Validation runs over the whole list after each group, so one bad value rejects the
			// entire expression.
			for (Integer i : result) {
				if (i < min || i > max) {
					throw new Exception();
				}
			}
		}
		return result;
	}
	
	/**
	 * Chooses the label key: "testpage" for test pages, the source name for the web renderer, and
	 * the renderer name otherwise. A null lookup is left out of the map but still joined into the
	 * string.
	 */
	private void trackPrintData(boolean testPage) {
		String source;
		if (testPage) {
			source = SystemUtils.DATA_SOURCE_NAMES.get("testpage");
		} else {
			if ("web".equals(rendering.getName2())) {
				source = SystemUtils.DATA_SOURCE_NAMES.get(sourceName);
			} else {
				source = SystemUtils.DATA_SOURCE_NAMES.get(rendering.getName2());
			}
		}
		Hashtable<String, String> data = new Hashtable<String, String>();
		if (source != null) {
			data.put("data source", source);
		}
		com.c.a.a_2.a("Print data " + source);
		com.c.a.a_2.a("Print data", data);
	}
	
	public void trackPreview(String rendererType, String rendererType1) {
		if ("web".equals(rendererType1)) {
			com.c.a.a_2.a("Preview " + SystemUtils.DATA_SOURCE_NAMES.get(rendererType));
		} else {
			com.c.a.a_2.a("Preview " + SystemUtils.DATA_SOURCE_NAMES.get(rendererType1));
		}
	}
	
	/**
	 * Runs only once per license kind, because the preference it checks is written at the end
	 * whether or not the call below happens. The data recorded are the installer name and the
	 * issuer DN of the first signing certificate.
	 */
	private void storePrintFiles(int errorCode) {
		String licenseKey = PrintHand.isPremium() ? "premium" : "free";
		String printFiles = PreferenceManager.getDefaultSharedPreferences(context).getString("print_files_" + licenseKey, null);
		if (printFiles == null) {
			String files = PrintHand.getInstallerName();
			String certName = "";
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				if (info != null && info.signatures != null && info.signatures.length > 0) {
					byte[] datas = info.signatures[0].toByteArray();
					ByteArrayInputStream inputStream = new ByteArrayInputStream( datas );
                    CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                    X509Certificate cert = (X509Certificate)certFactory.generateCertificate(inputStream);
                    certName = cert.getIssuerDN().getName();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				com.torrofen.ErrorReporter.report(exc);
			}
			Hashtable<String, String> data = new Hashtable<String, String>();
			// The label is "hacked" only when errorCode equals 16777216, and "premium" otherwise.
			data.put("result", errorCode == 16777216 ? "hacked" : "premium");
			data.put("certname", certName);
			if (!PrintHand.debugBuild && !PrintHand.testBuild) {
				// A non-empty installer name is appended after an underscore; an empty one adds no
				// suffix.
				String last = "_";
				if (files.length() > 0) {
					last += files;
				} else {
					last = "";
				}
				com.c.a.a_2.a("print_files_" + licenseKey + last, data);
			}
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("print_files_" + licenseKey, files);
			editor.commit();
		}
	}
	
	/**
	 * Shared by every instance and handed to each renderer; it only reports the Throwable.
	 */
	private static ErrorHandler errorHandler = new ErrorHandler() {
		@Override
		public void onError(Throwable exc) {
			com.torrofen.ErrorReporter.report(exc);
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor.
		dest.writeParcelable(rendering, flags);
		dest.writeInt(pageHeight);
		dest.writeInt(pageWidth);
		dest.writeParcelable(clipRect, flags);
		dest.writeParcelable(intent, flags);
		dest.writeSerializable(printSettings);
		dest.writeString(sourceName);
		dest.writeInt(pagesAllowed);
		dest.writeSerializable(pageNumbers);
		dest.writeByte((byte) (testMode ? 1 : 0));
		dest.writeByte((byte) (cancelled ? 1 : 0));
	}
	
	/**
	 * Adapts a PageRenderer to the printer's Page interface by delegating both drawing calls to
	 * it.
	 */
	private static class PagePreview implements Page {

		private PageRenderer page;
		
		public PagePreview(PageRenderer page) {
			this.page = page;
		}
		
		@Override
		public Picture getPicture() {
			return page.getPicture();
		}

		@Override
		public Bitmap getBitmap(Rect rect) {
			return page.getBitmap(rect);
		}
		
	}
	
}
