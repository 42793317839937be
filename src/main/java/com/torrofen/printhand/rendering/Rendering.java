package com.torrofen.printhand.rendering;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.torrofen.UEH;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.dev.R;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the base for renderers that turn numItems items into pages and print them on the
 * current printer. The constructor builds orientation, scale, color and columns options, then
 * restores saved selections from default SharedPreferences, kept under the getType() key as a flat
 * "id;value" string that setOptions and storeOptions write. print queues one job on a static
 * single-thread executor; the job checks the printer and premium flag, reads resolution and paper
 * size, has the subclass build each page with createPage, wraps it with toPage, and relays engine
 * progress and results to the caller's IPrintCallback.
 */
public abstract class Rendering {

	/**
	 * Static, so one callback is shared by every Rendering instance.
	 */
	protected static IServiceCallback serviceCallback;
	
	/**
	 * Static, so each new instance's createOptions replaces it and the last-constructed renderer's
	 * scale option is the one all code sees.
	 */
	public static XOption scale;
	
	/**
	 * Points at 72 per inch: 612 x 792 is 8.5 x 11 inches, used when the printer context cannot
	 * report its paper size.
	 */
	public static int defaultPaperHeigthPt = 792;
	public static int defaultPaperWidthPt = 612;
	public static boolean refreshPaperOptions = true;
	
	/**
	 * These ids are the keys written into and parsed from the stored "id;value" string.
	 */
	protected static final String ORIENTATION_ID = "orientation";
	protected static final String SCALE_ID = "scale";
	protected static final String COLOR_ID = "color";
	protected static final String COLUMNS_ID = "columns";
	protected static final String MARGINS_ID = "margins";
	/**
	 * createOptions gives value ids 0 to 4 the labels "1" to "5".
	 */
	protected static final int COLUMNS_COUNT = 5;

	/**
	 * Match the index order of orientationOptions: auto, portrait, landscape.
	 */
	protected static final int ORIENTATION_AUTO = 0;
	protected static final int ORIENTATION_PORTRAIT = 1;
	protected static final int ORIENTATION_LANDSCAPE = 2;
	protected XOption orientation;
	protected CharSequence[] orientationOptions;

	protected CharSequence[] marginsOptions;
	/**
	 * Parallel to marginsOptions by index, in inches; the f suffix makes 1/4f a float 0.25 rather
	 * than integer division to 0.
	 */
	protected float[] marginsValues;

	protected CharSequence[] scaleOptions;
	protected XOption color;
	protected CharSequence[] colorOptions;
	protected XOption columns;
	protected ContextType contextType;
	/**
	 * Number of pages print builds; at zero the engine receives an empty page list.
	 */
	protected int numItems;
	
	/**
	 * Starts empty in createOptions; only options placed here are matched by setOptions, saved,
	 * and restored by loadOptions.
	 */
	protected ArrayList<XOption> options;

	/**
	 * getType is reached from the constructor through loadOptions, before any subclass field
	 * initializers run, so an override must not depend on them.
	 */
	protected String type;

	protected Context context;
	
	/**
	 * Returns a new Paint on each call, so a caller can change it without affecting other callers.
	 */
	protected final Paint newPaint(){
		Paint p = new Paint();
		p.setAntiAlias(false);
		p.setLinearText(true);
		p.setSubpixelText(true);
		p.setFilterBitmap(true);
		p.setDither(false);
		return p;
	}

	protected static LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>(); 
	/**
	 * With one core and one maximum thread plus an unbounded queue, print jobs from every instance
	 * run one at a time in submission order.
	 */
	protected static ThreadPoolExecutor spooler = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, blockingQueue);
	protected static float ratio = 0.77f;
	
	public Rendering(String parameters, Context context){
		this.context = context;
		// Order matters: the options must exist before loadOptions overwrites their selections
		// from storage.
		createOptions();
		loadOptions();
	}
	
	public static void setServiceCallback(IServiceCallback serviceCallback) {
		Rendering.serviceCallback = serviceCallback;
	}
	
	protected Resources getResources(){
		return context.getResources();
	}
	
	protected String getString(int id){
		return context.getString(id);
	}
	
	protected void createOptions(){
		options = new ArrayList<XOption>();
		orientationOptions = new CharSequence[]{
									getResources().getString(R.string.label_page_orientation_auto),
									getResources().getString(R.string.label_page_orientation_portrait),
									getResources().getString(R.string.label_page_orientation_landscape)};
		marginsOptions = new CharSequence[]{
				getResources().getString(R.string.label_page_margins_no),
				"1/4\"",
				"1/3\"",
				"1/2\""};
		scaleOptions = new CharSequence[]{
				getResources().getString(R.string.label_fit_to_paper_size),
				getResources().getString(R.string.label_fit_to_printable_area)};
		colorOptions = new CharSequence[]{
				getResources().getString(R.string.label_color_option),
				getResources().getString(R.string.label_grayscale)};
		// One SparseArray is cleared and refilled for each option, with value ids 0 to n-1
		// matching the label index.
		SparseArray<String> values = new SparseArray<String>(orientationOptions.length);
		int i = 0;
		for(i = 0 ; i < orientationOptions.length; i++)
			values.put(i, orientationOptions[i].toString());
		orientation = new XOption(ORIENTATION_ID, getResources().getString(R.string.label_page_orientation), values);
		// Index 0 selects auto orientation by default.
		orientation.setValue(0);
		marginsValues = new float[]{
			0f,
			1/4f,
			1/3f,
			1/2f}; 

		values.clear();
		for(i = 0 ; i < scaleOptions.length; i++)			
			values.put(i, scaleOptions[i].toString());
		scale = new XOption(SCALE_ID, getString(R.string.label_printable_area), values);
		scale.setValue(0);
		
		values.clear();
		for(i = 0 ; i < colorOptions.length; i++)			
			values.put(i, colorOptions[i].toString());
		color = new XOption(COLOR_ID, getString(R.string.label_color), values);
		color.setValue(0);
			
		values.clear();
		for(i = 0 ; i < COLUMNS_COUNT; i++)			
			values.put(i, String.valueOf(i+1));
		columns = new XOption(COLUMNS_ID, getString(R.string.label_columns), values);
		columns.setValue(0);
	}
	
	public ArrayList<XOption> getOptions(){
		return options;
	}
	
	/**
	 * Incoming options whose id matches none here are ignored; then every own option is written as
	 * id;value pairs, e.g. "scale;1;color;0".
	 */
	public void setOptions(List<XOption> options){
		for(XOption xOption : options){
			for(XOption thisOption : this.options){
				if(thisOption.getId().equals(xOption.getId()))
					thisOption.setValue(xOption.getSelectedValueId());
			}
		}
		StringBuilder params = new StringBuilder();
		for(XOption thisOption : this.options){
			if(params.length() > 0)
				params.append(';');
			params.append(thisOption.getId()).append(';').append(thisOption.getSelectedValueId());
		}
		// commit writes synchronously, so the read in updateOptionsValues sees the new string.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(getType(), params.toString()).commit();
		updateOptionsValues();
	}
	
	/**
	 * Reads tokens in pairs from even indices; a non-number value throws NumberFormatException and
	 * an odd token count throws ArrayIndexOutOfBoundsException on the last id.
	 */
	protected void loadOptions(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String params = preferences.getString(getType(), "");
		if(!params.equals("")){
			String[] optionsStrings = params.split(";");
			for(int i=0; i<optionsStrings.length; i+=2){
				for(int j=0; j<options.size(); j++){
					if(options.get(j).getId().equals(optionsStrings[i]) 
						&& options.get(j).getSelectedValueId()!=Integer.parseInt(optionsStrings[i+1])){
						options.get(j).setValue(Integer.parseInt(optionsStrings[i+1]));
					}
				}
			}
		}
	}

	/**
	 * Same parsing as loadOptions, but each stored id is compared with an option's getName(), so a
	 * pair applies only where that name equals the stored id.
	 */
	protected void updateOptionsValues() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String params = preferences.getString(getType(), "");
		if(!params.equals("")){
			String[] optionsStrings = params.split(";");
			for(int i=0; i<optionsStrings.length; i+=2){
				for(int j=0; j<options.size(); j++){
					if(options.get(j).getName().equals(optionsStrings[i]) 
						&& options.get(j).getSelectedValueId()!=Integer.parseInt(optionsStrings[i+1])){
						options.get(j).setValue(Integer.parseInt(optionsStrings[i+1]));
					}
				}
			}
		}
	}

	protected String getType(){
		return type;
	}

	/** Keeps "id;value;id;value" as this renderer's stored options and applies them. */
	public void storeOptions(String params) {
		// commit finishes before loadOptions reads the key back.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(getType(), params).commit();
		loadOptions();
	}

	public void print(final IPrintCallback printCallback) throws RemoteException {
		// The whole printing process runs on the single-thread spooler
		Thread t = new Thread(new Runnable() {		
			public void run() {
				// The current printer is looked up when the job runs on the spooler, not when
				// print is called.
				Printer printer = PrintHand.printersManager.getCurrentPrinter();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				if (printer == null) {
					// Result and ResultType are enums, so setType and setMessage change the one
					// shared constant that any later use of it sees.
					Result result = Result.PRINTING_ERROR;
					ResultType resultType = ResultType.ERROR_PRINTER_NOT_INSTALLED;
					result.setType(resultType);
					try {
						if (printCallback != null) {
							printCallback.finish(result, 0);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (!preferences.getBoolean("premium" + PrintHand.getContext().getPackageName(), false) && printer.getType() != 2) {
					com.torrofen.printservice.Result result = com.torrofen.printservice.Result.PRINTING_ERROR;
					com.torrofen.printservice.ResultType resultType = com.torrofen.printservice.ResultType.ERROR_FREE_VERSION;
					result.setType(resultType);
					PrintingService.printCallback.finish(result, 0, 0);
					destroy();
				} else {
					int x_dpi = 96;
					int y_dpi = 96;
					int p_height = defaultPaperHeigthPt;
					int p_width = defaultPaperWidthPt;
					
					// Each field is overwritten in turn, so if a later getter throws, the values
					// already read stay and the rest keep their defaults.
					try {
						x_dpi = printer.getContext().getHResolution();
						y_dpi = printer.getContext().getVResolution();
						p_width = printer.getContext().getPaperWidth();
						p_height = printer.getContext().getPaperHeight();
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
					
					Vector<Page> pages = new Vector<Page>(1);
					
					// Pages are built in index order 0 to numItems - 1 on the spooler thread.
					for (int i = 0; i < numItems; i++) {
						pages.add(toPage(createPage(i, p_width, p_height, x_dpi, y_dpi)));
					}
					printer.print("PH intent API page", pages, 1, new PrintListener() {
						
						// Each forwarding method checks for a null callback and swallows
						// exceptions, so a failing remote callback never stops the engine.
						@Override
						public void startingPrintJob() {
							try {
								if (printCallback != null) {
									printCallback.startingPrintJob();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void start() {
							try {
								if (printCallback != null) {
									printCallback.start();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void sendingPage(int page, int task) {
							try {
								if (printCallback != null) {
									printCallback.sendingPage(page, task);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void preparePage(int page) {
							try {
								if (printCallback != null) {
									printCallback.preparePage(page);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public boolean needCancel() {
							try {
								if (printCallback != null) {
									return printCallback.needCancel();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// With no callback, or if the callback throws, the job is not
							// cancelled.
							return false;
						}

						@Override
						public void finishingPrintJob() {
							try {
								if (printCallback != null) {
									printCallback.finishingPrintJob();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						/** The engine's end of the job: the stage names the result, its PrintResult the type. */
						@Override
						public void finish(OperationStage stage, int pagesCount, int copiesPrinted) {
							Result printsdkResult;
							ResultType printsdkResultType;
							try {
								// Matches by constant name; a stage with no Result of the same
								// name becomes PRINTING_ERROR.
								printsdkResult = Result.valueOf(stage.name());
							} catch (IllegalArgumentException e) {
								printsdkResult = Result.PRINTING_ERROR;
							}
							try {
								printsdkResultType = ResultType.valueOf(stage.getResult().name());
								printsdkResultType.setMessage(stage.getResult().getMessage());
							} catch (IllegalArgumentException e) {
								// An unmatched type name becomes ERROR_INTERNAL and the engine's
								// message is not carried over.
								printsdkResultType = ResultType.ERROR_INTERNAL;
							}
							printsdkResult.setType(printsdkResultType);
							try {
								if (printCallback != null) {
									printCallback.finish(printsdkResult, copiesPrinted);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void finish(com.torrofen.printservice.Result result, int pagesCount,
								int copiesPrinted) {
							// Unlike the other finish, there is no fallback: if a name has no
							// counterpart, valueOf throws IllegalArgumentException out of this
							// callback.
							Result printsdkResult = Result.valueOf(result.name());
							ResultType printsdkResultType = ResultType.valueOf(result.getType().name());
							printsdkResultType.setMessage(result.getType().getMessage());
							printsdkResult.setType(printsdkResultType);
							try {
								if (printCallback != null) {
									printCallback.finish(printsdkResult, copiesPrinted);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
		// The Thread object serves only as a Runnable: its run executes on the spooler's worker
		// and it is never started itself.
		spooler.execute(t);
	}
	
	/**
	 * Empty hook, called after a free-version rejection; subclasses can override it to release
	 * resources.
	 */
	protected void destroy(){};

	/** The engine prints Page objects: each rendered IPage hands over its bands and picture. */
	protected static Page toPage(final IPage page) {
		return new Page() {
			@Override
			public Bitmap getBitmap(Rect rect) {
				// Each band rectangle the engine asks for is forwarded to the page as a bitmap
				// fragment.
				return page.getBitmapFragment(rect);
			}

			@Override
			public Picture getPicture() {
				return page.getPicture();
			}
		};
	}

	/**
	 * print calls this once per item index with the printer's resolution and paper size, or the
	 * defaults above.
	 */
	protected abstract IPage createPage(int pageNum, int paperWidth, int paperHeight, int x_dpi, int y_dpi);
	protected abstract IPage createPreviewPage(int pageNum, int w, int h, int density);
}
