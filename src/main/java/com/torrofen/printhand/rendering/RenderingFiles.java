/*
 * Opens document files with a native page renderer (K2Render) and turns their pages into print
 * pictures, print bitmap fragments and preview pictures. setData queues a chain of tasks on the
 * spooler. CheckRenderThread checks the renderer and fonts packs and may queue InstallLibsThread,
 * which extracts the packs from app assets or downloads them and then checks again. OpenFileThread
 * loads the native library, sizes memory, initializes the renderer and opens the file. The
 * renderer reports through openCallback, which signals ready or error to the ISetDataCallback.
 * Page objects and DocPicture share the one renderer and read its width and height fields after
 * getPageImageSize, so most of these calls hold its lock.
 */
package com.torrofen.printhand.rendering;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.FileUtils;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.torrofen.UEH;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.K2Render;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RenderingFiles extends Rendering {

	/**
	 * Tried in order, with the archive name appended to each prefix, when a pack is not bundled in
	 * the app assets.
	 */
	public static final String[] DOWNLOAD_PATH_PREFIXES = new String[] {
		"https://downloads.example/android/libpacks/",
		"https://mirror.example/android/libpacks/"
	};

	/**
	 * Default shared preferences. installDrvLibPack stores each pack's version under the pack
	 * name, and checkRender and checkFonts compare against it.
	 */
	private SharedPreferences prefs;

	/**
	 * A pack descriptor is these name, version and optional executable fields joined with "|", as
	 * in InstallLibsThread.
	 */
	public final static String render_pkg = "lib_k2render";
	public final static String render_ver = "1.21";
	public final static String render_exe = "libk2renderJNI.so";
	public final static String fonts_pkg = "lib_extra_fonts";
	public final static String fonts_ver = "1.0.1";
	/**
	 * getFontPaths moves this file to index 0 of the font list it hands to the renderer.
	 */
	private final static String default_font = "DroidSansFull.ttf";

	/**
	 * Starting value of the open result, so if init or openFile throws, a nonzero result is still
	 * reported with the message "3".
	 */
	private static final int K2RENDER_FAIL = 3;

	/**
	 * Static, so System.load runs at most once per process however many instances open files.
	 */
	private static boolean renderLibraryLoaded = false;

	/**
	 * Filesystem path taken from the Uri given to setData and opened by OpenFileThread.
	 */
	private String path;
	ISetDataCallback setDataCallback;
	/**
	 * Volatile because spooler tasks and destroy's thread assign it while page rendering reads it.
	 */
	private volatile K2Render k2Render;
	
	/**
	 * The task most recently handed to the spooler; each step of the open chain replaces it.
	 */
	private Thread wt;

	private K2Render.OpenCallback openCallback = new K2Render.OpenCallback() {

		@Override
		public void progress(int pag, boolean completed, int error) {
			try {
				// Completion is passed on as 0 for in progress and 1 for done, along with the page
				// count so far.
				Rendering.serviceCallback.onFileOpen(pag, (!completed) ? 0 : 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// A nonzero error wins over completion, and the numeric code becomes the message.
			if (error != 0) {
				Result res = Result.RENDERING_ERROR;
				ResultType resType = ResultType.ERROR_INTERNAL;
				resType.setMessage(String.valueOf(error));
				res.setType(resType);
				setDataCallback.error(res);
			} else if (completed) {
				// The page count is only taken once the renderer reports the open as complete.
				numItems = k2Render.getPageCount();
				com.torrofen.printservice.Printer printer = PrintHand.printersManager.getCurrentPrinter();
				if (printer != null) {
					try {
						// Setting 100 dpi and measuring page 1 at 100% leaves the first page's
						// pixel size in the renderer's width and height fields, which
						// calculateRoll reads with the same dpi of 100. This must come before
						// calculateRoll.
						k2Render.setDisplayDpi(100);
						k2Render.getPageImageSize(1, 100);
						calculateRoll(printer, printer.getContext().getImageArea(), 100);
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
				// Ready is signalled even when there is no current printer or the roll sizing
				// threw.
				setDataCallback.ready();
			}
		}

		@Override
		public void passwordRequired() {
			try {
				// A null password is treated as an error without touching the renderer.
				String password = Rendering.serviceCallback.onPasswordRequired();
				if (password != null) {
					// A zero result leaves the renderer to go on reporting through progress.
					int result = k2Render.setPassword(password);
					if (result != 0) {
						Result res;
						ResultType resType;
						// 8192: the renderer rejected the password
						if (result == 8192) {
							res = Result.RENDERING_ERROR;
							resType = ResultType.ERROR_PASSWORD;
							resType.setMessage("wrong password");
						} else {
							res = Result.RENDERING_ERROR;
							resType = ResultType.ERROR_INTERNAL;
							resType.setMessage(String.valueOf(result));
						}
						res.setType(resType);
						setDataCallback.error(res);
					}
				} else {
					Result res = Result.RENDERING_ERROR;
					ResultType resType = ResultType.ERROR_PASSWORD;
					resType.setMessage("password cannot be null");
					res.setType(resType);
					setDataCallback.error(res);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	};
	
	/** The preference that keeps the document options. */
	@Override
	protected String getType() {
		return "files";
	}

	public RenderingFiles(String path, Context context) {
		super(path, context);

		this.contextType = ContextType.FILES;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The page code finds this option by the id "scale" and treats selected value id 1 as
		// fitting the page into the printer's printable area.
		options.add(scale);
		
		loadOptions();
	}
		
	/**
	 * Builds a print page for the 0-based index page, while renderer page numbers are 1-based. The
	 * sheet size arrives in points and its resolution in dpi.
	 */
	@Override
	protected IPage createPage(int page, final int a4WidthPt, final int a4HeightPt, final int a4WidthDpi, final int a4HeightDpi) {
		return new IPage() {

			@Override
			public Picture getPicture() {
				// Starting resolution for the picture; each out-of-memory retry lowers it to 300,
				// then 150, then 100.
				int pDpi = 600;
				com.torrofen.printservice.Printer printer = PrintHand.printersManager.getCurrentPrinter();

				Rect printableArea = new Rect();

				if (printer != null) {
					try {
						printableArea = printer.getContext().getImageArea();
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
				
				int w = -1;
				int h = -1;
			
				RectF m_rect = new RectF();
				
				try {
					// The size at 100% only decides orientation here. If measuring fails, the page
					// has no picture.
					k2Render.getPageImageSize(page + 1, 100);
					w = k2Render.width;
					h = k2Render.height;
				} catch (Exception e) {
					UEH.reportThrowable(e);
					e.printStackTrace();
					return null;
				}

				// A portrait page fills the whole sheet. A landscape page gets the sheet with its
				// sides swapped.
				if (w < h) {
					m_rect.set(0, 0, a4WidthPt, a4HeightPt);
				} else {
					m_rect.set(0, 0, a4HeightPt, a4WidthPt);
				}

				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						if (option.getSelectedValueId() == 1) {
							if (printableArea.isEmpty()) {
								continue;
							}
							
							// Portrait flips the printable area's y axis against the sheet height;
							// for example top 20 and bottom 800 on an 842 pt sheet give a
							// rectangle from 42 to 822. Landscape swaps the axes instead.
							if (w < h) {
								m_rect.set(printableArea.left, a4HeightPt - printableArea.bottom, printableArea.right,
										a4HeightPt - printableArea.top);
							} else {
								m_rect.set(printableArea.top, printableArea.left, printableArea.bottom,
										printableArea.right);
							}
						}
					}
				}

				DocPicture bitmap = null;
				// Each pass frees memory and tries again. An out-of-memory error lowers pDpi, and
				// any other exception gives up with a null result.
				while (true) {
					try {
						Kernel.freeMem();
						synchronized (k2Render) {
							k2Render.setDisplayDpi(pDpi);
							k2Render.getPageImageSize(page + 1, 100);
							// DocPicture only records the page number, its pixel size at pDpi, the
							// sheet size and the target rectangle; pixels are produced later in
							// its draw method.
							bitmap = new DocPicture(page + 1,
									k2Render.width, k2Render.height, pDpi, a4WidthPt, a4HeightPt, m_rect);
							break;
						}
	
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
						break;
					} catch (OutOfMemoryError ome) {
						if (pDpi > 300) {
							pDpi = 300;
							continue;
						}
						if (pDpi > 150) {
							pDpi = 150;
							continue;
						}
						if (pDpi > 100) {
							pDpi = 100;
							continue;
						}
						break;
					}
				}

				return bitmap;
			}

			@Override
			public Bitmap getBitmapFragment(Rect rect_p) {
				// The fragment rectangle is in pixels of the whole sheet.
				Rect rect = new Rect(rect_p);
				
				// Returned without drawing if the renderer is not initialized.
				Bitmap xbmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
				int x_fdpi = a4WidthDpi;
				int y_fdpi = a4HeightDpi;
				boolean isOnPrintableArea = false;
	
				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						if (option.getSelectedValueId() == 1) {
							isOnPrintableArea = true;
						}
					}
				}
	
				com.torrofen.printservice.Printer printer = PrintHand.printersManager.getCurrentPrinter();
				Rect r = new Rect();
				if (printer != null) {
					try {
						r = printer.getContext().getImageArea();
						// Resolution derived from the fragment width over the printable width in
						// points; for example 2400 px over 576 pt gives 2400 * 72 / 576 = 300 dpi.
						// The vertical dpi follows it only when it differs from a4WidthDpi by more
						// than 1.
						x_fdpi = rect_p.width() * 72 / r.width();
						if (Math.abs(a4WidthDpi - x_fdpi) > 1) {
							y_fdpi = x_fdpi;
						}
						// Printable area converted from points to sheet pixels at the derived
						// resolutions.
						r.set(r.left * x_fdpi / 72, r.top * y_fdpi / 72, r.right * x_fdpi / 72, r.bottom * y_fdpi / 72);
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
				int p_width  = a4WidthPt * x_fdpi / 72;
				int p_height = a4HeightPt * y_fdpi / 72;
	
				int scale = 0;
				
				synchronized (k2Render) {
					if (k2Render == null || !k2Render.initialized) {
						return xbmp;
					} else {

						int dpi = 0;
						boolean rotate;
						int left;
						int top;
						// Each pass raises the renderer dpi by 100 and recomputes the percentage
						// scale that fills the target width. For example a page 200 px wide at 100
						// dpi filling 2400 px needs 1200%, so the loop tries 200 dpi, where 400 px
						// needs 600% and the loop ends.
						do {
							dpi += 100;
							k2Render.setDisplayDpi(dpi);
							k2Render.getPageImageSize(page + 1, 100);
							
							int w = k2Render.width;
							int h = k2Render.height;
							int h2 = r.height();
							
							// Rotate when the page's orientation differs from the sheet's.
							rotate = w > h ^ a4WidthPt > a4HeightPt; 
							
							// the fragment is in pixels of the whole sheet (see Page), so its top
							// already holds the top margin
							if (rotate) {
								// When rotated, the page is drawn turned a quarter turn, so the
								// fragment's vertical offset becomes the page x offset and the
								// right margin becomes the page y offset.
								left = (isOnPrintableArea ? rect.top - r.top : rect.top);
								top = (isOnPrintableArea ? 0 : p_width - r.right);
								// The scale is a percentage: target width times 100 over the page
								// extent that runs along it, which is the page height when
								// rotated.
								scale = (int)Math.round(((float)(isOnPrintableArea ? rect.width() : p_width) * 100) / h);
							} else {
								left = (isOnPrintableArea ? 0 : r.left);
								top = (isOnPrintableArea ? rect.top - r.top : rect.top);
								scale = (int)Math.round(((float)(isOnPrintableArea ? rect.width() : p_width) * 100) / w);
							}
							
							k2Render.getPageImageSize(page + 1, scale);
							// If the page at that scale is too tall for the available height, the
							// scale is taken from the height instead, so the page keeps its aspect
							// and fits both ways.
							if ((rotate ? k2Render.width : k2Render.height) > (isOnPrintableArea ? h2 : p_height)) {
								scale = (int)Math.round(((float)(isOnPrintableArea ? h2 : p_height) * 100) / (rotate ? w : h));
							}
						} while (scale >= 1000);
						Canvas canvas = new Canvas(xbmp);
						canvas.drawColor(Color.WHITE);
	
						if (rotate) {
							Bitmap bmp = null;
							int x_ = left;
							int y_ = top;
							int bmp_w_ = rect.width();
							int bmp_h_ = rect.height();
							int bfh = bmp_w_;
							boolean canRecycle = false;
							
							// The strip bitmap is the fragment height wide and starts as tall as
							// the fragment is wide; its height halves on each out-of-memory error
							// while it stays above 4.
							while (bfh > 4) {
								try {
									bmp = Bitmap.createBitmap(bmp_h_, bfh, Bitmap.Config.ARGB_8888);
								} catch (OutOfMemoryError ome) {
									if (canRecycle) {
										bmp.recycle(); bmp = null;
										canRecycle = false;
									}
									bfh /= 2;
									continue;
								}
								break;
							}
							
							Paint paint = newPaint();
							
							// Rotating 90 degrees and shifting by the fragment width lets the
							// strips be laid one after another along the fragment's width.
							canvas.rotate(90);
							canvas.translate(0, -rect.width());
							// Each strip renders the page at the next y offset, is drawn, and the
							// canvas moves on by the strip height.
							while (y_ < rect.width()) {
								k2Render.createPageImage(page + 1, scale, x_, y_, bmp);
								y_ += bfh;
								canvas.drawBitmap(bmp, 0, 0, paint);
								canvas.translate(0, bfh);
							}
						} else {
							// Without rotation the page renders straight into the fragment at the
							// computed offset.
							k2Render.createPageImage(page + 1, scale, left, top, xbmp);
						}
					}
					return xbmp;
				}
			}				
		};
	}

	/**
	 * Builds a preview page. Previews are whole pictures only, so getBitmapFragment returns null.
	 */
	@Override
	protected IPage createPreviewPage(int page, final int previewWidth, final int previewHeight, final int previewDpi) {
		return new IPage() {

			@Override
			public Picture getPicture() {
				com.torrofen.printservice.Printer printer = PrintHand.printersManager.getCurrentPrinter();

				// Used as the paper size when there is no current printer or reading its context
				// fails.
				int p_width = defaultPaperWidthPt;
				int p_height = defaultPaperHeigthPt;
				Rect printableArea = new Rect();

				if (printer != null) {
					try {
						p_width = printer.getContext().getPaperWidth();
						p_height = printer.getContext().getPaperHeight();
						printableArea = printer.getContext().getImageArea();
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}

				int w = -1;
				int h = -1;
			
				synchronized(k2Render) {
					try {
						// Measures the page at 100% at whatever display dpi the renderer currently
						// has. These w and h are also what the DocPicture records.
						k2Render.getPageImageSize(page + 1, 100);
						w = k2Render.width;
						h = k2Render.height;
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
						return null;
					}
				}

				// The preview rectangle is turned to match the page's orientation.
				int previewWidthPt = (w < h) ? previewWidth : previewHeight;
				int previewHeightPt = (w < h) ? previewHeight : previewWidth;

				// The paper dimension that lies along the preview width, swapped when paper and
				// page orientations differ.
				int printerWidthPt = (p_width < p_height ^ w < h) ? p_height : p_width;
				RectF rect = new RectF(0, 0, previewWidthPt, previewHeightPt);
				
				for (XOption option : options) {

					if (option.getId().equals("scale")) {
						if (option.getSelectedValueId() == 1) {
							if (printableArea.isEmpty()) {
								continue;
							}
							// Converts points to preview units; for example a 300-unit preview of
							// 600 pt paper gives 0.5, so a left margin of 18 pt becomes 9.
							float ratio = (float)previewWidthPt / printerWidthPt;
							if (p_width < p_height ^ w < h) {
								rect.set(printableArea.top * ratio, printableArea.left * ratio, printableArea.bottom * ratio,
										printableArea.right * ratio);
							} else {
								rect.set(printableArea.left * ratio, previewHeightPt - printableArea.bottom * ratio,
										printableArea.right * ratio, previewHeightPt - printableArea.top * ratio);
							}
						}
					}
				}

				int page_number = page + 1;
				DocPicture bitmap = null;

				// A preview falls back once to 50 dpi on out-of-memory, then gives up with null.
				int pDpiFinal = previewDpi;
				while (true) {
					try {
						Kernel.freeMem();
						synchronized(k2Render) {
							k2Render.setDisplayDpi(pDpiFinal);
							k2Render.getPageImageSize(page + 1, 100);
							bitmap = new DocPicture(page_number, w, h, pDpiFinal, previewWidth, previewHeight, rect);
							break;
						}

					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
						break;

					} catch (OutOfMemoryError ome) {
						if (pDpiFinal > 50) {
							pDpiFinal = 50;
							continue;
						}
						break;
					}
				}

				return bitmap;
			}

			@Override
			public Bitmap getBitmapFragment(Rect rect) {
				return null;

			}				
		};
	}
	
	/**
	 * Returns at once. Opening continues on the spooler, and the result arrives through callback's
	 * ready or error.
	 */
	public void setData(Uri path, IPrintCallback printCallback, ISetDataCallback callback) {

		this.setDataCallback = callback;
		this.path = path.getPath();

		// One renderer is kept and reused across calls until destroy clears it.
		if (k2Render == null) {
			k2Render = new K2Render(openCallback);
		}

		wt = new CheckRenderThread(new ICheckRenderCallback() {
			
			@Override
			public void ready() {
				// Runs only once the renderer pack is present, so the file is opened after the
				// check chain ends.
				wt = new OpenFileThread();
				spooler.execute(wt);				
			}
		});
		
		spooler.execute(wt);
	}
	

	private class OpenFileThread extends Thread {
		
		@Override
		public void run() {
			int tmem = 0;
			int amem = 0;
			
			try {
				// The native library lives in the renderer pack's internal files directory.
				File base_dir = PrintHand.getFilesDirInt(render_pkg);
				File exe = new File(base_dir, render_exe);
				if (!renderLibraryLoaded) {
					System.load(exe.getAbsolutePath());
					renderLibraryLoaded = true;
				} 
				
				Kernel.freeMem();
				
				ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				if (am != null) {
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(mi);
					// Available memory in kilobytes.
					amem = (int)(mi.availMem / 1024);
				}

			} catch (Exception e) {
				e.printStackTrace();
				UEH.reportThrowable(e);
			}
			
			try {
				// Finds the MemTotal line, for example "MemTotal: 2048000 kB", and parses the
				// number between the colon and "kB".
				DataInputStream meminfo = new DataInputStream(new FileInputStream("/proc/meminfo"));
				String ln;
				while ((ln = meminfo.readLine()) != null) {
					if (ln.startsWith("MemTotal:")) break;
				}; meminfo.close();

				if (ln != null) {
					int a = ln.indexOf(":");
					int b = ln.indexOf("kB");
					if (a > 0 && b > a) {
						tmem = Integer.parseInt(ln.substring(a + 1, b).trim());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				UEH.reportThrowable(e);
			}

			if (tmem != -1) {
				// Total memory minus 64 MB is used when it is larger than the available figure;
				// for example 2048000 - 65536 = 1982464 kB.
				int fmem = tmem - 64 * 1024;
				if (fmem > amem) {
					amem = fmem;
				}
			}

			// The memory figure never goes below 16 MB.
			if (amem < 16 * 1024) {
				amem = 16 * 1024;
			}

			int result = K2RENDER_FAIL;
			try {
				if (k2Render == null) {
					k2Render = new K2Render(openCallback);
				}
				// The renderer is given the memory in bytes, a temporary directory and the font
				// paths. One campaign id gets the app cache directory instead.
				if (!k2Render.initialized) {
					if (PrintHand.getCampaignID().equals("knox")) {
						k2Render.init(amem * 1024, context.getCacheDir().getAbsolutePath(), getFontPaths());
					} else {
						k2Render.init(amem * 1024, PrintHand.getTempDir(false).getAbsolutePath(), getFontPaths());
					}
				}
				k2Render.initialized = true;
				// Open progress and completion come through openCallback. Only a nonzero return is
				// handled here.
				result = k2Render.openFile(path);
			} catch (Exception e) {
				UEH.reportThrowable(e);
				e.printStackTrace();
			}
			if (result != 0) {
				Result res = Result.RENDERING_ERROR;
				ResultType resType = ResultType.ERROR_INTERNAL; 
				resType.setMessage(String.valueOf(result));
				res.setType(resType);
				setDataCallback.error(res);
			}
		}
	};
	
	// rendering libraries
	
	public interface ISetDataCallback {
		/**
		 * Called from openCallback once the file is fully opened and its page count is known.
		 */
		public void ready();
		/**
		 * Called for any failure along the chain, with the Result and its type and message set.
		 */
		public void error(Result result);
	}
	
	public interface ICheckRenderCallback {
		/**
		 * Called once the renderer pack is found installed.
		 */
		public void ready();
	}
	
	public interface IInstallLibsCallback {
		public void ready();
	}

	private class CheckRenderThread extends Thread {
		
		ICheckRenderCallback callback;
		
		public CheckRenderThread(ICheckRenderCallback callback) {
			this.callback = callback;
		}
				
		@Override
		public void run(){

			// Both checks read the stored pack versions and the pack files on disk.
			boolean render = checkRender();
			boolean fonts = checkFonts();

			boolean install = false;
			try {
				// The service is told which packs are present and answers whether to install the
				// missing ones.
				install = Rendering.serviceCallback.onRenderLibraryCheck(render, fonts);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// A missing renderer without install is fatal. Missing fonts alone let opening
			// continue.
			if (!render && !install) {
				Result result = Result.RENDERING_ERROR;
				ResultType type = ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED;
				type.setMessage("rendering library is required to render document");
				result.setType(type);
				setDataCallback.error(result);
				return;
			}

			if (install && (!render || !fonts)) {
				// After installing, the check runs again with the same callback, so the chain
				// repeats until the renderer is present or an error is reported.
				wt = new InstallLibsThread(!render, fonts == false, new IInstallLibsCallback() {
					
					@Override
					public void ready() {
						wt = new CheckRenderThread(callback);
						spooler.execute(wt);
					}
				});
				spooler.execute(wt);
				return;
			}

			callback.ready();

		}
	}

	/**
	 * dat is "name|version" with an optional third executable field. For example, with chk_arch,
	 * "lib_k2render|1.21|libk2renderJNI.so" becomes "lib_k2render_1_21_" plus the CPU ABI plus
	 * ".zip". A bundled asset under data/ is tried first. If it is not found, or extracting it
	 * throws, the pack is downloaded instead.
	 */
	@SuppressLint("Wakelock")
	public void installDrvLibPack(String dat, boolean chk_arch, boolean chk_rel) throws Exception {
		String[] dt = dat.split("\\|");
		String zn = dt[0] + "_" + dt[1].replaceAll("\\.", "_").replaceAll("\\-", "_")
				+ (chk_arch ? "_" + PrintHand.getCPUABI(context, dt[0].startsWith("lib_"), chk_rel || dt[0].startsWith("drv_")) : "")
				+ ".zip";

		AssetManager am = context.getApplicationContext().getAssets();

		try {
			AssetFileDescriptor fd = am.openFd("data/" + zn);
			fd.getFileDescriptor();
			InputStream fis = new BufferedInputStream(fd.createInputStream(), 4096);
			installDrvLibPack(dat, new ProgressStream(fis, (int)fd.getLength()));
			fd.close();
			
			if (dt[0].equals(fonts_pkg)) {
				addFontsVersionFile();
			}

			return;

		} catch (FileNotFoundException fnf) {
		} catch (Exception e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
		}

		// A dim-screen wake lock is held for the download and released in the finally block.
		PowerManager.WakeLock wakeLock = null;
		try {
			wakeLock = ((PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE)).
					newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PrintHand");
			wakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
		}

		try {
			
			int retries = 0;
			int ipref = 0;
			// Each prefix is tried in turn. When all fail, the loop waits 500 ms and starts again
			// from the first, up to 3 extra rounds, so at most 8 requests with two prefixes.
			while (true) {
				HttpTransportBase xhp_link = null;
				try {
					String adress = DOWNLOAD_PATH_PREFIXES[ipref] + zn;
					
					xhp_link = HttpTransportBase.getTransport(context);
					xhp_link.setTimeout(15 * 1000);
					xhp_link.setDoInput(true); xhp_link.setDoOutput(true);
					xhp_link.addRequestProperty("Connection", "close");
					
					xhp_link.setUserAgent(getUserAgent());

					xhp_link.get(adress); xhp_link.getResponse();
					if (!xhp_link.isHttpOk()) {
						if (ipref < DOWNLOAD_PATH_PREFIXES.length - 1) {
						ipref++; continue;
						}
						if (retries < 3) {
							ipref = 0; retries++;
							Thread.sleep(500);
							continue;
						}
						String msg = xhp_link.getResponseMessage();
						// After the last round, a not-found reply gives the server-unavailable
						// message, and any other reply gives its response message.
						if (xhp_link.isHttpNotFound()) {
							throw new Exception(getString(R.string.error_server_unavailable));
						}
						throw new Exception((msg == null) ? "." : msg);
					}

					installDrvLibPack(dat, new ProgressStream(xhp_link.getInputStream(), xhp_link.getContentLength()));
					
					break;
	
				} catch (IOException e) {
					if (ipref < DOWNLOAD_PATH_PREFIXES.length - 1) {
						ipref++; continue;
					}
					if (retries < 3) {
						ipref = 0; retries++;
						Thread.sleep(500);
						continue;
					}
					// An IOException without a message is wrapped with the data-transfer error
					// text.
					if (e.getMessage() == null) {
						throw new Exception(getResources().getString(R.string.error_data_transfer), e);
					} else {
						throw e;
					}
				} finally {
					// Every attempt's connection is closed, whether it succeeds or fails.
					if (xhp_link != null) {
						xhp_link.disconnect(); 
						xhp_link = null;
					}
				}
			}
		} finally {
			if (wakeLock != null) {
				try {
					wakeLock.release();
				} catch (Exception e) {
					e.printStackTrace();
					UEH.reportThrowable(e);
				}
			}
		}

		// The download path writes the fonts version file here, while the asset path wrote it
		// before returning.
		if (dt[0].equals(fonts_pkg)) {
			addFontsVersionFile();
		}
	}

	/**
	 * Counts bytes read and reports the whole percentage to the service each time it changes. A
	 * total of -1 means unknown and nothing is reported.
	 */
	class ProgressStream extends BufferedInputStream {
		private int total;
		private int current;
		private int last;

		public ProgressStream(InputStream inputStream, int total) throws IOException {
			super(inputStream, 4096);
			this.total = total;
			current = 0;
			last = 0;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				current++;
				inform();
			}
			return b;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int b = super.read(buffer, offset, length);
			current += b;
			inform();
			return b;
		}

		private void inform() {
			if (total != -1) {
				// For example 512000 of 2048000 bytes gives 25.
				int percent = current * 100 / total;
				if (percent != last) {
					last = percent;
					
					try {
						Rendering.serviceCallback.onLibraryDownload(percent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Extracts entries under "phone/" into the pack's internal directory and entries under
	 * "sdcard/" into its external one. Any other entry, and any path that resolves outside its
	 * base, is skipped.
	 */
	private void installDrvLibPack(String dat, InputStream ims) throws Exception {
		String[] dt = dat.split("\\|");

		ZipInputStream zis = new ZipInputStream(ims);

		File bf_phone = PrintHand.getFilesDirInt(dt[0]);
		File bf_sdcard = PrintHand.getFilesDirExt(dt[0]);
		byte[] buff = new byte[4096];
		int q;
		while (true) {
			ZipEntry ze = zis.getNextEntry();
			if (ze == null) break;
			File f;
			String nm = ze.getName();
			if (nm.startsWith("phone")) {
				nm = nm.substring(5);
				if (!nm.startsWith("/")) continue;
				f = new File(bf_phone, nm.substring(1));
				if (!isInside(bf_phone, f)) continue;
			} else if (nm.startsWith("sdcard")) {
				nm = nm.substring(6);
				if (!nm.startsWith("/")) continue;
				f = new File(bf_sdcard, nm.substring(1));
				if (!isInside(bf_sdcard, f)) continue;
			} else {
				continue;
			}
			
			// A file is skipped when it exists with the entry's timestamp. Written files get that
			// timestamp, so extracting the same archive again skips them.
			if (!f.exists() || f.lastModified() != ze.getTime()) {
				if (!ze.isDirectory()) {
					BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(f), 16386);
					q = 0;
					while(true) {
						// Copies exactly the entry's declared size, and throws if the archive ends
						// first.
						if (q == ze.getSize()) break;
						int w = zis.read(buff);
						if (w > 0) {
							fos.write(buff, 0, w);
							q += w;
						} else if (w == -1) {
							throw new Exception(getResources().getString(R.string.error_archive_end));
						}
					}; fos.close();
				} else if (!f.exists()) {
					if (!f.mkdirs()) {
						throw new Exception(getResources().getString(R.string.error_cant_make_directory) + " " + f.getAbsolutePath());
					}
				}
				f.setLastModified(ze.getTime());
			}
		}
		
		// The optional third field names a file to mark executable.
		if (dt.length > 2 && dt[2].length() > 0) {

			File lbf = new File(bf_phone, dt[2]);
			boolean fl = false;
			
			try {
				// setExecutable is called by reflection. If it is absent or returns false,
				// permissions are set directly.
				Method m = lbf.getClass().getMethod("setExecutable", boolean.class);
				fl = (Boolean)m.invoke(lbf, true);

			} catch (NoSuchMethodException nsme) {
			} catch (Exception e) {
				e.printStackTrace();
				PrintHand.reports.reportThrowable(e);
			}

			if (!fl) {
				// regular file, rwx for everyone (0100777)
				FileUtils.setPermissions(lbf.getAbsolutePath(), 33279, -1, -1);
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor ed = prefs.edit();
		// The version is stored last, so if extraction throws, no version is recorded and the
		// check will fail again.
		ed.putString(dt[0], dt[1]);
		ed.commit();
	}

	/**
	 * Compares canonical paths, so a name with ".." that leaves base is rejected. Requiring the
	 * separator stops a sibling such as base plus "x" from matching.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		String c = f.getCanonicalPath();
		return c.equals(b) || c.startsWith(b + File.separator);
	}

	/**
	 * The flags say which packs to install. The renderer pack is chosen by CPU ABI and the fonts
	 * pack is not.
	 */
	class InstallLibsThread extends Thread {
		private boolean render;
		private boolean fonts;
		IInstallLibsCallback callback;
		
		public InstallLibsThread(boolean render, boolean fonts, IInstallLibsCallback callback) {
			this.render = render;
			this.fonts = fonts;
			this.callback = callback;
		}
		
		@Override
		public void run() {
			try {
				if (render) {
					// Any exception stops the chain with an installation error, and the callback
					// is not called.
					installDrvLibPack(render_pkg + "|" + render_ver + "|" + render_exe, true, false);
				}
				if (fonts) {
					installDrvLibPack(fonts_pkg + "|" + fonts_ver, false, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Result result = Result.RENDERING_ERROR;
				ResultType type = ResultType.ERROR_LIBRARY_PACK_INSTALLATION;
				type.setMessage(e.getMessage());
				result.setType(type);
				setDataCallback.error(result);
				PrintHand.reports.reportThrowable(e);
				return;
			}
			callback.ready();
		}
		
	}
	
	private void addFontsVersionFile() throws IOException {
		File gz = PrintHand.getFilesDirExt(fonts_pkg);
		// The fonts pack's external directory gets a ".ver" file holding fonts_ver.
		File ver_file = new File(gz, ".ver");
		PrintWriter pw = new PrintWriter(ver_file);
		pw.print(fonts_ver);
		pw.flush(); pw.close();
	}

	/**
	 * The user agent names the app flavour by the PrintHand flags and adds the app version.
	 */
	public String getUserAgent() {
		return PrintHand.is_hm ? "HM4Android " + Utils.getVersion(context) :
			(PrintHand.is_h2p ? "H2P4Android " + Utils.getVersion(context) : 
 		 	 "PH4Android IntentAPI " + Utils.getVersion(context));
	}
	
	/**
	 * Fonts count as installed only when the stored version matches and their external directory
	 * exists and is not empty.
	 */
	private boolean checkFonts() {
		boolean fonts = false;

		if (fonts_ver.equals(prefs.getString(fonts_pkg, ""))) {
			File base_dir = PrintHand.getFilesDirExt(fonts_pkg);
			if (base_dir.exists() && base_dir.listFiles().length != 0) {
				fonts = true;
			}
		}

		return fonts;
	}

	/**
	 * The renderer counts as installed when the stored version matches and the library file exists
	 * in the internal directory.
	 */
	private boolean checkRender() {
		boolean render = false;

		if (render_ver.equals(prefs.getString(render_pkg, ""))) {
			File base_dir = PrintHand.getFilesDirInt(render_pkg);
			File exe = new File(base_dir, render_exe);
			render = exe.exists();
		}

		return render;
	}
	
	/**
	 * For each printer option whose id contains "paper" and is set to "paper_roll", sizes the roll
	 * from the renderer's current height and width at dpi. The caller must have measured a page
	 * just before.
	 */
	private void calculateRoll(com.torrofen.printservice.Printer printer, Rect printableArea, int dpi) {
		List<Option> options = printer.getOptions();
		for (Option option : options) {
			if (option.getId().contains("paper")) {
				if (printer.getOptionValue(option).getId().equals("paper_roll")) {
					try {
						((Printer)printer).setPaperRollSize(k2Render.height, k2Render.width, dpi);
						updateOptionsValues();
						printer.getContext().getImageArea();
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Lists every file in the renderer pack's external directory, followed by every file in the
	 * fonts pack's external directory if it exists.
	 */
	private String[] getFontPaths() {
		File gz = PrintHand.getFilesDirExt(render_pkg);
		File gz2 = PrintHand.getFilesDirExt(fonts_pkg);
		File[] fil = gz.listFiles();
		File[] fil2 = null;
		if (gz2.exists()) {
			fil2 = gz2.listFiles();
		}
		String[] res = new String[fil.length + (fil2 != null ? fil2.length : 0)];
		int pos = 0;
		int i;
		for (i = 0; i < fil.length; i++) {
			res[i] = fil[i].getAbsolutePath(); 
			if (default_font.equals(fil[i].getName())) {
				pos = i;
			}
		}
		if (fil2 != null) {
			for (i = 0; i < fil2.length; i++) {
				res[fil.length + i] = fil2[i].getAbsolutePath();
			}
		}

		// The default font is swapped to the front when it was found past index 0.
		if (pos != 0) {
			String tmp = res[0];
			res[0] = res[pos];
			res[pos] = tmp;
		}
		return res;
	}

	/**
	 * Runs on its own thread, waiting for the renderer lock, so any render call in progress
	 * finishes before the file is closed.
	 */
	@Override
	public void destroy() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				if (k2Render != null) {
					synchronized (k2Render) {
						if (k2Render.initialized) {
							k2Render.closeFile();
							k2Render.destroy();
						}
					}
				}
				k2Render = null;
			}
		});
		t.start();
	}

	/**
	 * A picture for one page. Drawing renders pixels from the shared renderer, and the reported
	 * size is the paper size, swapped for landscape pages.
	 */
	public class DocPicture extends Picture {
		
		private int width;
		private int height;
		private int pageDpi;
		private boolean landscape;
		private RectF m_rect;
		private int paperWidth;
		private int paperHeight;
		private int num;
		
		public DocPicture(int num, int width, int height, int pageDpi, int paperWidth, int paperHeight, RectF m_rect) {
			super();
			this.num = num;
			this.width = width;
			this.height = height;
			this.pageDpi = pageDpi;
			this.landscape = width > height;
			this.paperWidth = paperWidth;
			this.paperHeight = paperHeight;
			this.m_rect = m_rect;
		}

		@Override
		public int getWidth() {
			return landscape ? paperHeight : paperWidth;
		}

		@Override
		public int getHeight() {
			return landscape ? paperWidth : paperHeight;
		}

		@Override
		public void draw(Canvas c) {
			draw(c, true);
		}
		
		public int[] getSize() {
			int[] result = {getWidth(), getHeight()};
			return result;
		}

		/**
		 * When limitToPageDpi is set, the render resolution never exceeds the dpi recorded at
		 * construction.
		 */
		public void draw(Canvas c, boolean limitToPageDpi) {
			c.save();
			try {
				float pw = getWidth();
				float ph = getHeight();
				Matrix m = new Matrix();
				RectF dst = new RectF();
				// Mapping through an identity matrix gives back the paper rectangle. The swaps
				// below make its sides follow the paper's orientation.
				m.mapRect(dst, new RectF(0, 0, pw, ph));
				float dw = dst.width();
				float dh = dst.height();
				if (pw >= ph) {
					if (dw < dh) {
						float ddd = dh; dh = dw; dw = ddd;
					}
				} else {
					if (dw > dh) {
						float ddd = dh; dh = dw; dw = ddd;
					}
				}
				float fac_w = 0;
				float fac_h = 0;
				// Page size in inches at pageDpi, and the percentage scales that fit it to the
				// paper.
				float iw = (float)width / pageDpi;
				float ih = (float)height / pageDpi;
				float scaleW = 100 * dw / iw;
				float scaleH = 100 * dh / ih;
				float scaleMin = scaleW < scaleH ? scaleW : scaleH;
				int dpi = 0;
				int scaleStep = 100;
				// For example 612 pt paper and a 5100 px page at 600 dpi give 8.5 in and a scale
				// of 7200, and 7200 / 100 = 72 dpi. The step doubles until the dpi is within the
				// limit.
				while (true) {
					dpi = Math.round(scaleMin / scaleStep);
					if (!limitToPageDpi || dpi <= pageDpi) {
						break;
					} else {
						scaleStep *= 2;
					}
				}
				int w[] = new int[] {0}, h[] = new int[] {0};
				
				synchronized (k2Render) {
	
					if (k2Render != null && k2Render.initialized) {
						k2Render.setDisplayDpi(dpi);
						k2Render.getPageImageSize(num, 100);
						w[0] = k2Render.width;
						h[0] = k2Render.height;
					}

					int ibw = w[0];
					int ibh = h[0];
					
					fac_w = w[0];
					fac_h = h[0];
					
					// The canvas moves to the target rectangle, scales paper units into it, then
					// scales the page's pixels into paper units.
					c.translate(m_rect.left, m_rect.top);
	
					// Same-orientation fit. The other branch fits the paper with its sides
					// swapped.
					if ((pw >= ph && dw >= dh) || (pw < ph && dw < dh)) {
						float rw = m_rect.width() / pw;
						float rh = m_rect.height() / ph;
						float ratio = rw < rh ? rw : rh;
						
						c.scale(ratio, ratio);

						rw = pw / fac_w; rh = ph / fac_h; ratio = rw < rh ? rw : rh;

						c.scale(ratio, ratio);
					} else {
						float rw = m_rect.width() / ph;
						float rh = m_rect.height() / pw;
						float ratio = rw < rh ? rw : rh;

						c.scale(ratio, ratio);

						rw = ph / fac_w; rh = pw / fac_h; ratio = rw < rh ? rw : rh;

						c.scale(ratio, ratio);
					}

					// The crop covers the whole page image, and the clamps below keep it within
					// bounds.
					Rect xcb = new Rect(0, 0, ibw, ibh);

					int cx = (int)Math.round(xcb.left);
					int cy = (int)Math.round(xcb.top);
					int cw = (int)Math.round(xcb.right - xcb.left);
					int ch = (int)Math.round(xcb.bottom - xcb.top);

					c.drawColor(Color.WHITE);

					if (cx < 0) {
						cx = 0;
					}
					if (cy < 0) {
						cy = 0;
					}
			
					if (cx + cw > ibw) {
						cw = ibw - cx;
					}
					if (cy + ch > ibh) {
						ch = ibh - cy;
					}
					if (cw < 0 || ch < 0) {
						c.restore();
						return;
					}
					
					Paint paint = newPaint();
					// The page is tiled with one buffer. On out-of-memory, the tile height halves
					// and tiling restarts from the top.
					int bfw = cw;
					int bfh = ch;
					while (true) {
						try {
							Bitmap bmp = Bitmap.createBitmap(bfw, bfh, Bitmap.Config.ARGB_8888);
							int ix, vx, iy, vy, ww, hh;
							for (iy = 0; iy < ch;) {
								vy = cy + iy;
								for (ix = 0; ix < cw;) {
									vx = cx + ix;
									ww = bfw;
									hh = bfh;
									if (ix + bfw > cw) {
										ww = cw - ix;
									}
									if (iy + bfh > ch) {
										hh = ch - iy;
									}
									// Only the corner tile that is short on both sides gets a
									// bitmap of its exact size; other edge tiles reuse the full
									// buffer.
									if (ww < bfw && hh < bfh) {
										bmp = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
									}
									if (k2Render != null && k2Render.initialized) {
										// Each tile renders at 100% of the current dpi at its
										// offset and is drawn at the same offset.
										k2Render.createPageImage(num, 100, vx, vy, bmp);
										c.drawBitmap(bmp, vx, vy, paint);
									}
									ix += bfw;
								}
								iy += bfh;
							}
							break;
						} catch (OutOfMemoryError ome) {
							bfh /= 2;
						}
					}
				}
	
			} catch(Exception e) {
				e.printStackTrace();
			}
			c.restore();
		}

	}
}
