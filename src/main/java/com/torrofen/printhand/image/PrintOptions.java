/*
 * Holds the print choices for a job (orientation, scale, color and columns), restores choices
 * saved in the default SharedPreferences and sends pages to the current printer. The constructor
 * runs initOptions and then loadSavedOptions, so saved selections override the defaults.
 * mergeOptions applies a caller's choices and then reapplies the saved ones. print queues a task
 * on a static single-thread executor; the task checks the printer and the premium flag, reads the
 * printer's paper size and resolution, asks the subclass's createPage for each of pageCount pages
 * and relays the printer's progress to the IPrintCallback. scaleOption, serviceCallback and the
 * executor are static and shared by every instance.
 */
package com.torrofen.printhand.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.OperationStage;
import app.crash.CrashReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract public class PrintOptions {
	
	
	/*
	 * Static members
	 */
	
	/**
	 * Interface to Service for Callback API
	 */
	protected static IServiceCallback serviceCallback;
	
	/**
	 * Static, so each instance's initOptions replaces it and all instances see the one built last.
	 */
	public static PrintOption scaleOption;
	
	/**
	 * Single-thread pool that runs the print tasks
	 */
	protected static LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * With one core thread, a maximum of one and an unbounded queue, print tasks from all
	 * instances run one at a time in submission order. The 60 second keep-alive applies only to
	 * threads above the core size, and this pool has none.
	 */
	protected static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, taskQueue);
	
	/**
	 * @param serviceCallback
	 * 		Interface to service for Callback API
	 */
	public static void setServiceCallback(IServiceCallback serviceCallback) {
		PrintOptions.serviceCallback = serviceCallback;
	}
	
	/**
	 * Paper size used when the printer's settings can't be read; these are static, so changing
	 * them affects every later print.
	 */
	public static int defaultPaperHeight = 792;
	
	public static int defaultPaperWidth = 612;
	
	
	/*
	 * Options
	 */

	protected ArrayList<PrintOption> options;
	protected PrintOption orientationOption, colorOption, columnsOption;
	protected CharSequence[] orientationLabels, marginLabels, scaleLabels, colorLabels;
	/**
	 * Indexed like marginLabels: index 2 is labelled 1/3" and holds 1/3f.
	 */
	protected float[] marginValues;

	/*
	 * Context
	 */
	protected Context context;
	/**
	 * Number of pages print asks createPage for; at 0 the printer receives an empty page list.
	 */
	protected int pageCount;
	/**
	 * Preference key for the stored selections, read through getPrefsKey, which a subclass may
	 * override.
	 */
	protected String prefsKey;

	public PrintOptions(String type, Context context) {
		this.context = context;
		// initOptions must run first, because loadSavedOptions matches saved entries against the
		// options list that it creates.
		initOptions();
		loadSavedOptions();
	}
	
	public ArrayList<PrintOption> getOptions() {
		return options;
	}

	protected Resources getResources() {
		return context.getResources();
	}
	
	protected String getPrefsKey() {
		return prefsKey;
	}
	
	/**
	 * The stored string alternates option titles and selected keys, separated by semicolons:
	 * A;1;B;0 selects key 1 on the option titled A and key 0 on the one titled B.
	 */
	protected void loadSavedOptions() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String lastConfig = prefs.getString(getPrefsKey(), "");
		// With no saved string, the defaults set in initOptions stay.
		if (lastConfig.equals("")) {
			return;
		}
		String[] optionsConfig = lastConfig.split(";");
		// Steps two entries at a time. A key that isn't an integer throws NumberFormatException,
		// and a matched title with no key after it throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < optionsConfig.length; i += 2) {
			for (int j = 0; j < options.size(); j++) { // iterating all options
				// Matching is by title, not by key, and every option with that title is changed.
				if (options.get(j).getTitle().equals(optionsConfig[i])) {
					// selectKey is called only when the stored key differs from the current one.
					if (options.get(j).getSelectedKey() != Integer.parseInt(optionsConfig[i + 1])) {
						options.get(j).selectKey(Integer.parseInt(optionsConfig[i + 1]));
					}
				}
			}
		}
	}
	
	/**
	 * Reads and applies the stored string just as loadSavedOptions does; mergeOptions calls it so
	 * that saved choices win over merged ones.
	 */
	protected void applySavedOptions() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String lastConfig = prefs.getString(getPrefsKey(), "");
		if (lastConfig.equals("")) {
			return;
		}
		String[] optionsConfig = lastConfig.split(";");
		for (int i = 0; i < optionsConfig.length; i += 2) {
			for (int j = 0; j < options.size(); j++) { // iterating all options
				if (options.get(j).getTitle().equals(optionsConfig[i])) {
					if (options.get(j).getSelectedKey() != Integer.parseInt(optionsConfig[i + 1])) {
						options.get(j).selectKey(Integer.parseInt(optionsConfig[i + 1]));
					}
				}
			}
		}
	}
	
	protected String getString(int id) {
		return context.getString(id);
	}

	protected void initOptions() {

		// Starts empty; the four options built below are kept in their own fields.
		options = new ArrayList<PrintOption>();

		orientationLabels = new CharSequence[] { getResources().getString(R.string.label_page_orientation_auto), getResources().getString(R.string.label_page_orientation_portrait), getResources().getString(R.string.label_page_orientation_landscape) };
		
		// Only the first margin label comes from resources; the other three are fixed strings that
		// line up with marginValues.
		marginLabels = new CharSequence[] { getResources().getString(R.string.label_page_margins_no), "1/4\"", "1/3\"", "1/2\""};
		
		scaleLabels = new CharSequence[] { getResources().getString(R.string.label_fit_to_paper_size), getResources().getString(R.string.label_fit_to_printable_area)};
		
		colorLabels = new CharSequence[] { getResources().getString(R.string.label_color_option), getResources().getString(R.string.label_grayscale)};

		// One SparseArray is filled for orientation, then cleared and refilled for scale, color
		// and columns. Keys 0 to n - 1 follow the label order.
		SparseArray<String> optionValues = new SparseArray<String>(orientationLabels.length); 
		for (int i = 0; i < orientationLabels.length; i++) {
			optionValues.put(i, orientationLabels[i].toString());
		}
		
		orientationOption = new PrintOption("orientation", getResources().getString(R.string.label_page_orientation), optionValues);
		// Key 0 is the first label, so each option here starts at its first choice.
		orientationOption.selectKey(0);
		
		marginValues = new float[] {0, 1/4f, 1/3f, 1/2f};

		optionValues.clear();
		for (int i = 0; i < scaleLabels.length; i++) {
			optionValues.put(i, scaleLabels[i].toString());
		}
		
		// Assigning the static field replaces the scale option for all instances.
		scaleOption = new PrintOption("scale", getString(R.string.label_printable_area), optionValues);
		scaleOption.selectKey(0);
		
		optionValues.clear();
		for (int i = 0; i < colorLabels.length; i++) {
			optionValues.put(i, colorLabels[i].toString());
		}
		
		colorOption = new PrintOption("color", getString(R.string.label_color), optionValues);
		colorOption.selectKey(0);

		optionValues.clear();
		// Keys 0 to 4 carry the labels 1 to 5, so key k stands for k + 1 columns.
		for (int i = 0; i < 5; i++) {
			optionValues.put(i, String.valueOf(i + 1));
		}
		
		columnsOption = new PrintOption("columns", getString(R.string.label_columns), optionValues);
		columnsOption.selectKey(0);
		
	}

	/**
	 * Copies each extra option's selected key onto every entry of options with the same getKey;
	 * extras with no match are ignored.
	 */
	public void mergeOptions(List<PrintOption> optionsExtra) {
		Iterator<PrintOption> it1 = optionsExtra.iterator();
		while (it1.hasNext()) {
			PrintOption def = it1.next();
			Iterator<PrintOption> it2 = options.iterator();
			while (it2.hasNext()) {
				PrintOption main = it2.next();
				if (main.getKey().equals(def.getKey())) {
					main.selectKey(def.getSelectedKey());
				}
			}
		}
		// Runs last, so stored selections override the ones just merged.
		applySavedOptions();
	}
	
	public void print(final IPrintCallback callback) {
		// The Thread is never started itself; the executor calls its run() on the pool's single
		// worker.
		Thread thread = new Thread(new Runnable() { @Override public void run() {

			Printer printer = PrintHand.printerManager.getCurrentPrinter();
			// The premium flag is read from the application's preferences under "premium" plus the
			// package name.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			// With no current printer, the job ends at once and ERROR_PRINTER_NOT_INSTALLED goes
			// to the callback.
			if (printer == null) {
				Result result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_PRINTER_NOT_INSTALLED);
				try {
					callback.finish(result, 0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (!sharedPreferences.getBoolean("premium" + PrintHand.getContext().getPackageName(), false) && printer.getType() != 2) {
				OperationStage stage = OperationStage.PRINTING_ERROR;
				stage.setResult(PrintResult.ERROR_FREE_VERSION);
				PrintingService.printListener.finish(stage, 0, 0);
				onPrintBlocked();
			} else {

				// Fallbacks, kept when reading the printer settings throws.
				int paperWidth = defaultPaperWidth;
				int paperHeight = defaultPaperHeight;
				int vResolution = 96;
				int hResolution = 96;

				// Values are read in order, so earlier ones keep the printer's values when a later
				// getter throws. If getPaperWidth fails, the job uses the printer's resolutions
				// with the default 612 by 792 paper.
				try {
					hResolution = printer.getPrintSettings().getHResolution();
					vResolution = printer.getPrintSettings().getVResolution();
					paperWidth = printer.getPrintSettings().getPaperWidth();
					paperHeight = printer.getPrintSettings().getPaperHeight();
				} catch (Exception e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}

				Vector<Page> pages = new Vector<Page>(1);
				// createPage is called once for each index from 0 to pageCount - 1, and all pages
				// are built before the job starts.
				for (int i = 0; i < pageCount; i++) {
					pages.add(createPage(i, paperWidth, paperHeight, hResolution, vResolution));
				}

				// Every listener method below checks callback for null and swallows its
				// exceptions, so a failing callback doesn't stop the job.
				printer.print("PH intent API page", pages, 1, new PrintListener() {
					@Override
					public void finishingPrintJob() {
						try {
							if (callback != null) {
								callback.finishingPrintJob();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void sendingPage(int page, int progress) {
						try {
							if (callback != null) {
								callback.sendingPage(page, progress);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void preparePage(int page) {
						try {
							if (callback != null) {
								callback.preparePage(page);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public boolean needCancel() {
						// Printing goes on when there is no callback or when it throws.
						try {
							if (callback != null) {
								return callback.needCancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
					@Override
					public void finish(OperationStage stage, int time, int page) {
						// Maps by enum name: each OperationStage name must exist in Result and
						// each PrintResult name in ResultType. Otherwise valueOf throws
						// IllegalArgumentException before the callback is reached.
						Result result = Result.valueOf(stage.name());
						ResultType type = ResultType.valueOf(stage.getResult().name());
						type.setMessage(stage.getResult().getMessage());
						result.setType(type);
						try {
							if (callback != null) {
								callback.finish(result, page);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void start() {
						try {
							if (callback != null) {
								callback.start();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void startingPrintJob() {
						try {
							if (callback != null) {
								callback.startingPrintJob();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}});
		// Returns at once; the job runs later on the executor thread, after any tasks queued
		// earlier.
		executor.execute(thread);
	}

	/**
	 * Builds page i (0-based) for the given paper size and horizontal and vertical resolution; it
	 * is called on the executor thread.
	 */
	abstract protected Page createPage(int i, int paperWidth, int paperHeight, int hResolution, int vResolution);

	/**
	 * Called after a job is refused for the missing premium flag; does nothing unless overridden.
	 */
	protected void onPrintBlocked() {}

}
