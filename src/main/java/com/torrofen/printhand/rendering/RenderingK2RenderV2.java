/*
 * Wraps a native page renderer, loaded from a shared library, so it can open a document, report
 * page counts and sizes, and draw pages as Pictures or Bitmaps for preview and print. startRender
 * must run first. It checks stored versions and files for the native library and the fonts, asks
 * the callback to install what is missing, loads the library, initializes the renderer with a
 * cache size and font list, then opens the file or applies a pending password. The page renderers
 * share that one renderer object. Most of them lock on it, because setDisplayDpi and
 * getPageImageSize overwrite its shared pageImageWidth and pageImageHeight fields. release closes
 * and drops it.
 */
package com.torrofen.printhand.rendering;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.utils.K2Render;
import com.torrofen.printhand.rendering.utils.Library;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class RenderingK2RenderV2 extends RenderingV2 {

	/**
	 * Its name is the preference key and its version the value that isNativeInstalled compares;
	 * its file name is loaded from nativeLibDir.
	 */
	static final Library k2renderLibrary = new Library("k2render", 
			"1.22.dev",
			"libk2renderJNI.so", true, true);
	
	/**
	 * Carries no library file; isFontsInstalled checks its name and version against preferences.
	 */
	static final Library extraFontsLibrary = new Library("extra_fonts", 
			"1.0.1",
			null, false, false);

	/**
	 * Created lazily in startRender and set to null in release; the page methods assume
	 * startRender has set it.
	 */
	private K2Render renderer;

	private String filePath;
	private String password;
	/**
	 * Set by setTargetName so that the next startRender on an already opened renderer applies the
	 * password instead of reporting done; it is cleared after one attempt.
	 */
	private boolean passwordPending = false;

	/**
	 * These four directories come only from the public constructor and are not written to the
	 * parcel, so an instance rebuilt from a parcel holds null here.
	 */
	private String cacheDir;
	private String nativeLibDir;
	private String fontsDir;
	private String extraFontsDir;

	/**
	 * isFontsInstalled requires every one of these files to exist in extraFontsDir.
	 */
	private static String[] fontFileNames = new String[] {
		"ARIAL.TTF",
		"ARIALBD.TTF",
		"ARIALBI.TTF",
		"ARIALI.TTF",
		"ARIALN.TTF",
		"ARIALNB.TTF",
		"ARIALNBI.TTF",
		"ARIALNI.TTF",
		"ARIBLK.TTF",
		"CALIBRI.TTF",
		"CALIBRIB.TTF",
		"CALIBRII.TTF",
		"CALIBRIL.TTF",
		"CALIBRILI.TTF",
		"CALIBRIZ.TTF",
		"CAMBRIA.TTC",
		"CAMBRIAB.TTF",
		"CAMBRIAI.TTF",
		"CAMBRIAZ.TTF",
		"COMIC.TTF",
		"COMICBD.TTF",
		"COUR.TTF",
		"COURBD.TTF",
		"COURBI.TTF",
		"COURI.TTF",
		"IMPACT.TTF",
		"MANGAL.TTF",
		"MANGALB.TTF",
		"SYMBOL.TTF",
		"TAHOMA.TTF",
		"TAHOMABD.TTF",
		"TIMES.TTF",
		"TIMESBD.TTF",
		"TIMESBI.TTF",
		"TIMESI.TTF",
		"VERDANA.TTF",
		"VERDANAB.TTF",
		"VERDANAI.TTF",
		"VERDANAZ.TTF",
		"WEBDINGS.TTF",
		"WINGDING.TTF",
		"WINGDNG2.TTF",
		"WINGDNG3.TTF"
	};

	/**
	 * Static, so System.load succeeds at most once per process whatever the number of instances.
	 */
	private static boolean nativeLoaded = false;

	/**
	 * Reads back exactly what writeToParcel wrote after the superclass data, in the same order:
	 * two strings, then a byte flag.
	 */
	protected RenderingK2RenderV2(Parcel in) {
		super(in);
		name = "k2render";
		filePath = in.readString();
		password = in.readString();
		passwordPending = in.readByte() != 0;
	}

	public RenderingK2RenderV2(String cacheDir, String nativeLibDir, String fontsDir
			, String extraFontsDir) {
		name = "k2render";
		this.cacheDir = cacheDir;
		this.nativeLibDir = nativeLibDir;
		this.fontsDir = fontsDir;
		this.extraFontsDir = extraFontsDir;
	}
	
	@Override
	public void setSourceName(String sourName) {
		this.filePath = sourName;
	}

	@Override
	public void startRender(RenderCallback renderCallback, boolean showDlg) {
		// Checks run in a fixed order: missing installs first, then permission, then library load,
		// then opening the document.
		boolean nativeNeedToInstall = !isNativeInstalled();
		boolean fontsNeedToInstall = false;
		if (!isFontsInstalled()) {
			fontsNeedToInstall = true;
		}
		
		List<Library> libraries = new ArrayList<Library>();
		
		if (nativeNeedToInstall) {
			libraries.add(k2renderLibrary);
		}

		if (fontsNeedToInstall) {
			libraries.add(extraFontsLibrary);
		}

		// With showDlg false, missing libraries do not stop the start and loading is attempted
		// anyway.
		if (!libraries.isEmpty() && (showDlg)) {
			Library[] librariesArray = new Library[libraries.size()];
			renderCallback.onLibrariesLoaded(libraries.toArray(librariesArray));
			return;
		}
		
		if (!hasStoragePermission()) {
			renderCallback.onMessage(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
			return;
		}
		
		// An Exception is reported through onError and execution goes on; any other Throwable,
		// such as an UnsatisfiedLinkError from System.load, is reported as progress code -10 and
		// ends the call.
		try {
			loadNativeLibrary();
		} catch (Exception e) {
			e.printStackTrace();
			this.renderCallback.onError(e);
		} catch (Throwable e) {
			renderCallback.onProgress(-10);
			return;
		}
		
		K2Render.RenderListener renderListener = new K2Render.RenderListener() {
		};

		// The instance is reused, so a later startRender after a successful open takes the
		// password or done branch instead of reopening.
		if (renderer == null) {
			renderer = K2Render.getInstance();
		}
		renderer.setListener(renderListener);
		
		if (!renderer.opened) {
			// getCacheSize returns kilobytes, so the value is converted to bytes in long
			// arithmetic and clamped; 3,000,000 KB gives 3,072,000,000 bytes, which becomes
			// Integer.MAX_VALUE.
			renderer.init((int) Math.min((long) getCacheSize() * 1024, Integer.MAX_VALUE), cacheDir, getFontPaths());
			int err = renderer.openFile(filePath);
			// A non-zero open result goes to onProgress as a code and opened stays false, so the
			// next call retries init and open.
			if (err != 0) { 
				renderCallback.onProgress(err);
			} else {
				renderer.opened = true;
			}
		} else if (passwordPending) {
			// A non-zero result from setPassword makes it reopen the file, and only the reopen
			// error is reported; neither outcome calls onRenderDone here.
			int err = renderer.setPassword(password);
			if (err != 0) { 
				err = renderer.openFile(filePath);
				if (err != 0) {
					renderCallback.onProgress(err);
				}
			}
			passwordPending = false;
		} else {
			renderCallback.onRenderDone();
		}
	}


	/**
	 * Builds absolute paths for every file in fontsDir, then every file in extraFontsDir when that
	 * directory exists, and moves the fallback font to index 0.
	 */
	private String[] getFontPaths() {
		File f = new File(fontsDir);

		File extraDir = new File(extraFontsDir);

		File[] files = f.listFiles();
		File[] extraFiles = null;

		if (extraDir.exists()) {
			extraFiles = extraDir.listFiles();
		}

		int fileCount = files.length;
		int extraFileCount = extraFiles != null ? extraFiles.length : 0;

		// 0 means the fallback was either not found or already first; neither case needs a swap.
		int DejaVuSansIndex = 0;
		
		String[] paths = new String[fileCount + extraFileCount];

		for (int i = 0; i < paths.length; i++) {

			if (i < fileCount) {
				if ("DroidSansFull.ttf".equals(files[i].getName())) 
					DejaVuSansIndex = i;
				paths[i] = files[i].getAbsolutePath();
				continue;
			}
			
			// Indexes past fontsDir's files map into extraFiles: with 3 base files, i = 3 reads
			// extraFiles[0].
			paths[i] = extraFiles[i - fileCount].getAbsolutePath();
		}

		// the fallback font goes first
		if (DejaVuSansIndex != 0) {
			String temp = paths[0];
			paths[0] = paths[DejaVuSansIndex];
			paths[DejaVuSansIndex] = temp;
		}	

		return paths;
	}
	
	@Override
	public void setTargetName(String password) {
		this.password = password;
		this.passwordPending = true;
	}

	@Override
	public void release() {
		System.out.println("!! rendering destroy");
		// The lock waits for any page render holding the renderer; close and destroy run only when
		// a file is open, and the field is cleared either way, so page calls need a new
		// startRender.
		if (renderer != null) {
			synchronized(renderer) {

				if (renderer.opened) {
					renderer.closeFile();
					renderer.destroy();
					renderer.opened = false;
				}
			}
		}
		renderer = null;
	}
	
	@Override
	public int getPageCount() {
		// Valid only after startRender has opened the document.
		return renderer.getPageCount();
	}

	@Override
	public Library[] getLibraries() {
		return new Library[]{k2renderLibrary, extraFontsLibrary};
	}
	
	@Override
	public void setPageLayout(int pageWidth, int pageHeight, Rect pageMargins) {
		super.setPageLayout(pageWidth, pageHeight, pageMargins);
		boolean needRefresh = false;
		if (options == null) {
			options = new ArrayList<Option>();
		}
		// Margins equal to the whole page mean no restricted printable area, so both options are
		// removed; for a 612 by 792 page that is Rect(0, 0, 612, 792).
		if (pageMargins.equals(new Rect(0, 0, pageWidth, pageHeight))) {
			needRefresh |= removeOption("printableArea");
			needRefresh |= removeOption("show_pr_area_margins");
		} else {
			if (!hasOption("printableArea")) {
				addOption("printableArea");
				needRefresh = true;
			}
			if (!hasOption("show_pr_area_margins")) {
				addOption("show_pr_area_margins");
				needRefresh = true;
			}
		}
		// Listeners are notified only when an option was actually added or removed.
		if (needRefresh) finishListener.onOptionsChanged();
	}

	@Override
	public Pair<Integer, Integer> getPageDimensions(int pageNum, int dpi) {
		// Returns (0, 0) until a document is open; pageNum is zero-based while the renderer counts
		// pages from 1, and sizes are taken at zoom 100 for the given dpi.
		Pair<Integer, Integer> result = Pair.create(0, 0);
		if (renderer != null && renderer.opened) {
			renderer.setDisplayDpi(dpi);
			renderer.getPageImageSize(pageNum + 1, 100);
			result = Pair.create(renderer.pageImageWidth, renderer.pageImageHeight);
		}
		return result;
	}
	
	@Override
	public PageRenderer createPreviewRenderer(final int pageNum, final int targetWidth, final int targetHeight, final int dpi, final int viewDpi) {
		return new PageRenderer() {
			@Override
			public Picture getPicture() {
				int pageWidth;
				int pageHeight;
				RectF printArea = new RectF();
				
				try {
					// Measured at the renderer's current dpi, only to decide whether the page is
					// landscape; a landscape page swaps the target width and height.
					renderer.getPageImageSize(pageNum + 1, 100);
					pageWidth = renderer.pageImageWidth;
					pageHeight = renderer.pageImageHeight;
				} catch (Exception e) {
					renderCallback.onError(e);
					e.printStackTrace();
					return null;
				}
				
				if (pageWidth < pageHeight) {
					printArea.set(0, 0, targetWidth, targetHeight);
				} else {
					printArea.set(0, 0, targetHeight, targetWidth);
				}
				
				if (!pageMargins.isEmpty()) {
					if (pageWidth < pageHeight) {
						printArea.set(pageMargins.left, pageMargins.top, pageMargins.right, pageMargins.bottom);
					} else {
						// For a landscape page the margins are rotated: left becomes targetWidth
						// minus bottom, top becomes left, and so on.
						printArea.set(targetWidth - pageMargins.bottom, pageMargins.left, targetWidth - pageMargins.top, pageMargins.right);
					}
				}
				
				boolean fitToPrintArea = false;
				
				// The first printableArea option decides; without one the picture fits the paper.
				for (Option option : options) {
					if (option.getId().equals("printableArea")) {
						fitToPrintArea = option.getValue().equals("fit_printable_area");
						break;
					}
				}
				
				int tryDpi = 600;

				// step the resolution down while memory runs out
				while (true) {
					try {
						RenderingV2.collectGarbage();
						synchronized (renderer) {
							renderer.setDisplayDpi(tryDpi);
							renderer.getPageImageSize(pageNum + 1, 100);
							return new PageTilePicture(pageNum + 1, renderer.pageImageWidth, renderer.pageImageHeight
									, tryDpi, targetWidth, targetHeight, printArea, fitToPrintArea, false);
						}
					} catch (Exception e) {
						e.printStackTrace();
						renderCallback.onError(e);
						return null;
					} catch (OutOfMemoryError e) {
						// The tries go 600, 300, 150, 100; an out-of-memory error at 100 returns
						// null.
						if (tryDpi > 300) {
							tryDpi = 300;
							continue;
						} 
						if (tryDpi > 150) {
							tryDpi = 150;
							continue;
						}
						if (tryDpi > 100) {
							tryDpi = 100;
							continue;
						} 
						return null;
					}
				}
			}

			@Override
			public Bitmap getBitmap(Rect region) {
				// The region is in target pixel coordinates, and a bitmap of its size is returned
				// even when nothing is rendered into it.
				final Rect finalRegion = new Rect(region);

				Bitmap bitmap = Bitmap.createBitmap(finalRegion.width(), finalRegion.height(), Bitmap.Config.ARGB_8888);

				String fitTo = "fit_paper";

				int newDpi = dpi;
				int newViewDpi = viewDpi;

				// The last printableArea option wins here; the default is fit_paper.
				for (Option option : options) {
					if (option.getId().equals("printableArea")) {
						fitTo = option.getValue();
					}
				}
				Rect printArea = pageMargins.isEmpty() ? new Rect(0, 0, targetWidth, targetHeight) : new Rect(pageMargins);
				
				// Pixels per 72 units across the print area; a 1200-pixel-wide region over a
				// 600-unit print area gives 144.
				int rendererViewDpi = (region.width() * 72) / printArea.width();
				
				// Vertical scaling keeps viewDpi unless it differs from the horizontal figure by
				// more than 1; horizontal scaling always uses rendererViewDpi.
				if (Math.abs(dpi - rendererViewDpi) > 1) {
					newViewDpi = rendererViewDpi;
				}
				
				// Converts the print area and page from 72-per-inch units to pixels; a left margin
				// of 36 at 144 becomes 72.
				printArea.set(printArea.left * rendererViewDpi / 72, printArea.top * newViewDpi / 72
					, printArea.right * rendererViewDpi / 72, printArea.bottom * newViewDpi / 72); 
				
				int pageWidth = targetWidth * rendererViewDpi / 72;
				int pageHeight = targetHeight * newViewDpi / 72;

				int zoom = 0;
				int x = 0;
				int y = 0;

				int realDpi = 0;

				// Checked again inside the lock, since release can clear or close the renderer
				// meanwhile.
				if (renderer == null) return bitmap;
				synchronized (renderer) {
					if (renderer == null || !renderer.opened) return bitmap;
					// raise the dpi until the zoom needed drops below 1000
					while (true) {

						// Each pass adds 100 dpi and remeasures; for a 1200-pixel page width and
						// an 850-pixel image at 100 dpi the zoom is 141, so the first pass ends
						// the loop.
						realDpi += 100;
						renderer.setDisplayDpi(realDpi);
						renderer.getPageImageSize(pageNum + 1, 100);

						// Rotation is needed when page and target orientations differ.
						boolean needRotate = ((renderer.pageImageWidth > renderer.pageImageHeight) ^ (targetWidth > targetHeight));

						if (needRotate) {
							switch (fitTo) {
							case "fit_printable_area":
								x = finalRegion.left - printArea.left;
								// In rotated mode y counts from the bottom edge, because the
								// strips are drawn on a canvas turned by 270 degrees.
								y = pageHeight - finalRegion.bottom - (pageHeight - printArea.bottom);
								// When rotated, the print area width is matched against the page
								// height and its height against the page width.
								float zoomX = printArea.width() * 100f / renderer.pageImageHeight;
								float zoomY = printArea.height() * 100f / renderer.pageImageWidth;
								zoom = Math.round(Math.min(zoomX, zoomY));
								break;
							case "fit_paper":
								x = finalRegion.left;
								y = pageHeight - finalRegion.bottom;
								zoom = Math.round(Math.min(pageWidth * 100f / renderer.pageImageHeight, pageHeight * 100f / renderer.pageImageWidth));
								break;
							}
						} else {
							switch (fitTo) {
							case "fit_printable_area":
								x = finalRegion.left - printArea.left;
								y = finalRegion.top - printArea.top;
								zoom = Math.round(Math.min(printArea.width() * 100f / renderer.pageImageWidth, printArea.height() * 100f / renderer.pageImageHeight));
								break;
							case "fit_paper":
								x = finalRegion.left;
								y = finalRegion.top;
								zoom = Math.round(Math.min(pageWidth * 100f / renderer.pageImageWidth, pageHeight * 100f / renderer.pageImageHeight));
								break;
							}
						}

						if (zoom < 1000) {
							boolean needsRotate = needRotate;
							Canvas canvas = new Canvas(bitmap);
							canvas.drawColor(Color.WHITE);
							if (needsRotate) {
								// halve the strip width until the strip bitmap fits in memory
								Bitmap part = null;
								int part_width = finalRegion.width();;
								while (part_width > 4) {
									try {
										part = Bitmap.createBitmap(finalRegion.height(), part_width, Bitmap.Config.ARGB_8888);
										break;
									} catch (OutOfMemoryError e) {
										if (part != null) {
											part.recycle();
											part = null;
										}
										part_width = part_width / 2;
										continue;
									}
								}
								Paint paint = createDefaultPaint();
								// Rotating and shifting the canvas lets each strip, allocated with
								// region height and width swapped, land as a band of the region.
								canvas.rotate(270);
								canvas.translate(-finalRegion.height(), 0);
								int xEnd = x + finalRegion.width();
								// x advances through page image coordinates while the canvas moves
								// by the same strip width; a last strip that runs past the region
								// falls outside the bitmap.
								while (x < xEnd) {
									renderer.createPageImage(pageNum + 1, zoom, y, x, part);
									x += part_width;
									canvas.drawBitmap(part, 0, 0, paint);
									canvas.translate(0, part_width);
								}
							} else {
								// Without rotation one call renders the whole region at the chosen
								// zoom percent.
								renderer.createPageImage(pageNum + 1, zoom, x, y, bitmap);
							}
							break;
						}
					}
				}
				return bitmap;
			}
		};
	}

	@Override
	public PageRenderer createPageRenderer(final int pageNum, final int pageWidth, final int pageHeight, final int dpi) {
		return new PageRenderer() {
			
			@Override
			public Picture getPicture() {

				// Measured at the renderer's current dpi to find the page orientation, which
				// decides whether the target width and height swap.
				int width;
				int height;

				synchronized (renderer) {
					try {
						renderer.getPageImageSize(pageNum + 1, 100);
						width = renderer.pageImageWidth;
						height = renderer.pageImageHeight;
					} catch (Exception e) {
						renderCallback.onError(e);
						e.printStackTrace();
						return null;
					}
				}

				int targetWidth;
				int targetHeight;

				if (width < height) {
					targetWidth = pageWidth;
				} else {
					targetWidth = pageHeight;
				}

				targetHeight = width < height ? pageHeight : pageWidth;

				int layoutSize;

				// layoutSize is the layout side that matches targetWidth. For a 612 by 792 layout,
				// a 1224 by 1584 target and a portrait page it is 612, so pageRatio is 2 and a
				// left margin of 18 becomes 36.
				if ((width < height) ^ (RenderingK2RenderV2.this.pageWidth < RenderingK2RenderV2.this.pageHeight)) {
					layoutSize = RenderingK2RenderV2.this.pageHeight;
				} else {
					layoutSize = RenderingK2RenderV2.this.pageWidth;
				}

				RectF printArea = new RectF(0, 0, targetWidth, targetHeight);

				if (!pageMargins.isEmpty()) {
					float pageRatio = (float)targetWidth/layoutSize;
					if ((width < height) ^ (RenderingK2RenderV2.this.pageWidth < RenderingK2RenderV2.this.pageHeight)) {
						// When page and layout orientations differ, the margins are rotated into
						// the swapped target before scaling.
						printArea.set(targetWidth -  pageMargins.bottom * pageRatio, pageMargins.left  * pageRatio, targetWidth - pageMargins.top * pageRatio, pageMargins.right * pageRatio);	
					} else {
						printArea.set(pageMargins.left * pageRatio, pageMargins.top * pageRatio, pageMargins.right * pageRatio, pageMargins.bottom * pageRatio);
					}
				}

				boolean fitToPrintArea = false;

				for (Option option : options) {
					if (option.getId().equals("printableArea")) {
						fitToPrintArea = option.getValue().equals("fit_printable_area");
						break;
					}
				}

				// When yes, drawTiles paints everything outside the print area white after the
				// page.
				boolean showMargins = false;

				for (Option option : options) {
					if (option.getId().equals("show_pr_area_margins")) {
						showMargins = option.getValue().equals("yes");
						break;
					}
				}

				// On OutOfMemoryError tryDpi is halved and the render retried; a dpi of 50 or
				// less returns null.
				int tryDpi = dpi;
				while (true) {

					try {
						RenderingV2.collectGarbage();
						synchronized (renderer) {
							renderer.setDisplayDpi(tryDpi);
							renderer.getPageImageSize(pageNum + 1, 100);
							return new PageTilePicture(pageNum + 1, renderer.pageImageWidth, renderer.pageImageHeight
									, tryDpi, pageWidth, pageHeight, printArea, fitToPrintArea, showMargins);
						}
					} catch (Exception e) {
						e.printStackTrace();
						renderCallback.onError(e);
						return null;
					} catch (OutOfMemoryError e) {
						// For example, dpi 300 steps to 150, then 75, then 37, and an
						// out-of-memory error at 37 returns null.
						if (tryDpi <= 50) {
							return null;
						}
						tryDpi = tryDpi / 2;
					}
				}
			}

			@Override
			public Bitmap getBitmap(Rect region) {
				// This renderer supplies only pictures for printing, so no bitmap is produced.
				return null;
			}
		};
	}
	
	private void loadNativeLibrary() {
		File libDir = new File(nativeLibDir);
		// The path joins nativeLibDir and the library file name; nativeLoaded is set only after a
		// successful load, so a failed load is tried again on the next start.
		File libFile = new File(libDir, k2renderLibrary.fileName);
		if (!nativeLoaded) {
			java.lang.System.load(libFile.getAbsolutePath());
			nativeLoaded = true;
		}
		collectGarbage();
	}

	/**
	 * Returns kilobytes: the larger of available memory and MemTotal minus 65536, with a floor of
	 * 16384. With 976,562 KB available and a MemTotal of 2,000,000 the result is 1,934,464.
	 */
	private int getCacheSize() {

		int cacheSize = 0;
		int memoryTotal = 0;

		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(mi);
				cacheSize =  (int) (mi.availMem / 1024);
			}

			// Reads lines until one starts with MemTotal:; if none does, memoryInfo ends null and
			// memoryTotal stays 0.
			DataInputStream reader = new DataInputStream(new FileInputStream("/proc/meminfo"));
			String memoryInfo = null;

			while(true) {
				memoryInfo = reader.readLine();
				if (memoryInfo == null) break;
				if (memoryInfo.startsWith("MemTotal:")) break;
			}
			reader.close();

			if (memoryInfo != null) {

				int beginIndex = memoryInfo.indexOf(":");
				int endIndex = memoryInfo.indexOf("kB");
				String value = "0";

				// A line such as "MemTotal:  2000000 kB" yields the trimmed text between the colon
				// and kB, here 2000000.
				if (beginIndex > 0 && endIndex > beginIndex) {
					value = memoryInfo.substring(beginIndex + 1, endIndex);
					value = value.trim();
					memoryTotal = Integer.parseInt(value);
				}
			}
			
		} catch (Exception e) {
			// On failure the values read so far are kept, so the floor below still applies.
			e.printStackTrace();
			renderCallback.onError(e);
		}

		// leave 64 MB of the total memory free, but use at least the available memory
		if (memoryTotal != -1 && memoryTotal - 65536 > cacheSize) {
			cacheSize = memoryTotal - 65536;
		}

		if (cacheSize < 16384) {
			cacheSize = 16384;
		}
		
		return cacheSize;
	}
	
	private boolean hasStoragePermission() {
		// Always true, so startRender never requests the storage permission.
		return true;
	}
	
	/**
	 * Installed means three things hold: the stored version equals the library version (a missing
	 * key reads as an empty string), the library file exists, and the fallback font is present in
	 * fontsDir.
	 */
	private boolean isNativeInstalled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ver = prefs.getString(k2renderLibrary.name, "");
		
		if (!ver.equals(k2renderLibrary.version)) {
			return false;
		}
		
		File libDir = new File(nativeLibDir);
		File libFile = new File(libDir, k2renderLibrary.fileName);
		
		if (!libFile.exists()) {
			return false;
		}
		
		File fontsDir = new File(this.fontsDir);
		if (!new File(fontsDir, "DroidSansFull.ttf").exists()) {
			return false;
		}
		return true;
	}

	/**
	 * Requires a matching stored version, every listed font file, and a .ver marker file in
	 * extraFontsDir.
	 */
	private boolean isFontsInstalled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ver = prefs.getString(extraFontsLibrary.name, "");
		if (!ver.equals(extraFontsLibrary.version)) {
			return false;
		}

		File extraFontsDir = new File(this.extraFontsDir);
		
		for (String fontFileName : fontFileNames) {
			if (!new File(extraFontsDir, fontFileName).exists()) return false;
		}

		if (!new File(extraFontsDir, ".ver").exists()) return false;
		
		return true;
	}

	/**
	 * Records nothing when built. draw renders the page on demand through the outer instance's
	 * renderer, so it works only while that renderer stays open.
	 */
	public class PageTilePicture extends Picture {
		
		private int pageNumber;
		private int pageWidth;
		private int pageHeight;
		private int dpi;
		private boolean landscape;
		private int targetWidth;
		private int targetHeight;
		private RectF printArea;
		private boolean fitToPrintArea;
		private boolean showMargins;

		public PageTilePicture(int pageNumber, int pageWidth, int pageHeight, int dpi, int targetWidth, int targetHeight, RectF printArea
				, boolean fitToPrintArea, boolean showMargins) {
			this.pageNumber = pageNumber;
			this.pageWidth = pageWidth;
			this.pageHeight = pageHeight;
			this.dpi = dpi;
			// Orientation is fixed from the page image size measured when the picture is created.
			this.landscape = pageWidth > pageHeight;
			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;
			this.printArea = printArea;
			this.fitToPrintArea = fitToPrintArea;
			this.showMargins = showMargins;
		}

		@Override
		public int getWidth() {
			// A landscape page swaps the target sides, so the picture's own axes follow the page.
			return landscape ? targetHeight : targetWidth;
		}

		@Override
		public int getHeight() {
			return landscape ? targetWidth : targetHeight;
		}

		@Override
		public void draw(Canvas canvas) {
			drawTiles(canvas, true);
		}

		public void drawTiles(Canvas canvas, boolean fit) {
			canvas.save();
			try {
				float width = getWidth();
				float height = getHeight();
				// desiredZoom is the picture size divided by the page size in inches, times 100. A
				// 2480-unit width over an 850-pixel page at 100 dpi (8.5 inches) gives about
				// 29176, that is 292 dpi.
				float desiredZoom = Math.min(width * 100 / ((float)pageWidth / dpi), height * 100 / ((float)pageHeight / dpi));
				int realDpi = Math.round(desiredZoom / 100);
				// With fit and a picture dpi of 100, 292 becomes 146 and then 73 as the divider
				// goes from 100 to 200 to 400, and 73 is used.
				if (fit) {
					// keep halving the resolution until it does not exceed the picture's dpi
					int divider = 100;
					while (true) {
						realDpi = Math.round(desiredZoom / divider);
						if (realDpi <= dpi) break;
						divider *= 2;
					}
				}
				
				float xScale;
				float yScale;

				int[] imageWidth = new int[1];
				int[] imageHeight = new int[1];
				// Sizes stay 0 if the renderer is not open, and the rest still runs under the
				// lock.
				synchronized (renderer) {	
					if (renderer != null && renderer.opened) {
						renderer.setDisplayDpi(realDpi);
						renderer.getPageImageSize(pageNumber, 100);
						imageWidth[0] = renderer.pageImageWidth;
						imageHeight[0] = renderer.pageImageHeight;
					}
					int tilePictureWidth = imageWidth[0];
					int tilePictureHeight = imageHeight[0];
					// In fit mode the origin moves to the print area and one uniform scale fits
					// the whole picture inside it.
					if (fitToPrintArea) {
						canvas.translate(printArea.left, printArea.top);
					}
					if (fitToPrintArea) {
						xScale = printArea.width() / width;
						yScale = printArea.height() / height;
					} else {
						xScale = 1;
						yScale = 1;
					}
					xScale = yScale = Math.min(xScale, yScale);
					canvas.scale(xScale, yScale);
					// The second scale maps rendered image pixels onto picture units, using the
					// smaller ratio so the image keeps its aspect.
					xScale = Math.min(width / tilePictureWidth, height / tilePictureHeight);
					yScale = Math.min(width / tilePictureWidth, height / tilePictureHeight);
					canvas.scale(xScale, yScale);
					canvas.drawColor(Color.WHITE);
					int pictureW = tilePictureWidth;
					int pictureH = tilePictureHeight;

					Paint paint = createDefaultPaint();
					// render in horizontal strips, halving the strip height when memory runs out
					while (true) {
						try {
							// The first attempt renders the whole image as a single tile.
							Bitmap part = Bitmap.createBitmap(pictureW, pictureH, Bitmap.Config.ARGB_8888);
							for (int y = 0; y < tilePictureHeight; y += pictureH) {
								for (int x = 0; x < tilePictureWidth; x += pictureW) {
									int currenPictureW = pictureW;
									int currenPictureH = pictureH;
									if (x + pictureW > tilePictureWidth) {
										currenPictureW = tilePictureWidth - x;
									}
									if (y + pictureH > tilePictureHeight) {
										currenPictureH = tilePictureHeight - y;
									}
									if (currenPictureW < pictureW && currenPictureH < pictureH) {
										part = Bitmap.createBitmap(currenPictureW, currenPictureH, Bitmap.Config.ARGB_8888);
									}
									if (renderer != null && renderer.opened) {
										// Each tile is rendered at zoom 100 from offset x, y and
										// drawn at the same offset on the scaled canvas.
										renderer.createPageImage(pageNumber, 100, x, y, part);
										canvas.drawBitmap(part, x, y, paint);
									}
								}
							}				
							break;
						} catch (OutOfMemoryError e) {
							pictureH = pictureH / 2;
							continue;
						}
					}
				}				
			} catch (Exception e) {
				// the page stays blank if rendering fails
			} 

			// Restored before masking, so the margin rectangles use unscaled picture coordinates.
			canvas.restore();
			if (showMargins) {
				canvas.save();
				Paint paint = createDefaultPaint();
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				// These four rectangles cover the bands above, left of, below and right of the
				// print area.
				canvas.drawRect(0, 0, getWidth(), printArea.top, paint);
				canvas.drawRect(0, 0, printArea.left, getHeight(), paint);
				canvas.drawRect(0, printArea.bottom, getWidth(), getHeight(), paint);
				canvas.drawRect(printArea.right, 0, getWidth(), getHeight(), paint);
				canvas.restore();
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order must match the Parcel constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(filePath);
		dest.writeString(password);
		dest.writeByte((byte)(this.passwordPending ? 1 : 0));
	}
	
	/**
	 * Rebuilds instances through the Parcel constructor, which leaves the directories unset.
	 */
	public static final Parcelable.Creator<RenderingK2RenderV2> CREATOR = new Parcelable.Creator<RenderingK2RenderV2>() {
		
		@Override
		public RenderingK2RenderV2 createFromParcel(Parcel in) {
			return new RenderingK2RenderV2(in);
		}
		
		@Override
		public RenderingK2RenderV2[] newArray(int size) {
			return new RenderingK2RenderV2[size];
		}
	};

}
