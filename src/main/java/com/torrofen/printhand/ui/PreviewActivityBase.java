/*
 * Runs the print preview screen that document and scan subclasses share. onCreate builds the
 * standard print options and the thumbnail list. updateProgressMessage lays out the option panels
 * for the current orientation. A tap on print goes through a license check, a page-range choice, a
 * connection check and finally Printer.print, with pages drawn by the subclass's renderPage and
 * renderPageWithOptions. printListener posts progress to a Handler as message codes 0 to 6, so UI
 * work runs on the thread that created the activity. collectPages fills pageNumbers so those
 * callbacks can turn a job index back into a page number. The static flags setupPending,
 * reloadPending and printerCheckPending are shared by every instance and used up in onResume.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.crash.CrashReporter;
import app.common.DeviceInfo;
import app.common.WifiSettingsLauncher;
import app.common.XmlParser;

import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.RenderDispatcher;
import com.torrofen.printhand.TestPage;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PictureLoader;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.dialog.PrintRangeDialog;
import com.torrofen.printhand.ui.dialog.PrintTestUpgradeDialog;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.phone.ActivityOptionsScan;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printhand.ui.widget.ItemListAdapter2;
import com.torrofen.printhand.ui.widget.PagePreviewItem;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintListener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.NodeList;

/**
 * Base class for activities that display print preview thumbnails.
 * Handles print option configuration, various print workflow steps, and preview interaction.
 */
public abstract class PreviewActivityBase extends ActivityBase {

	/**
	 * Set when the preview has to be reloaded on resume
	 */
	public static boolean reloadPending;

	/**
	 * Flag indicating an imminent refresh of the UI
	 */
	public static boolean setupPending = true;

	public static boolean stateFlag;

	public static boolean extraStateFlag;

	/**
	 * Flag indicating that the printer driver settings are reset on resume
	 */
	public static boolean printerCheckPending = true;

	/**
	 * Set when the chosen images have to be reloaded on resume
	 */
	public static boolean imagesReloadPending;

	/**
	 * Number of pages that can be printed in the current session
	 */
	private static int pageAllowed = -1;
	
	/**
	 * Currently displayed options
	 */
	protected ArrayList<PrintOption> options;
	
	/**
	 * Key for retrieving options for the currently displayed context
	 */
	protected String optionsType;
	
	/**
	 * Total number of pages in the scan/document
	 */
	protected static int maxPages;
	
	/**
	 * Pages to print in current session
	 */
	protected ArrayList<Integer> pageNumbers;
	
	/**
	 * Labels for page orientation options (Auto, Portrait, Landscape)
	 */
	protected CharSequence[] orientationLabels;
	
	/**
	 * Labels for yes/no options
	 */
	protected CharSequence[] yesNoLabels;
	
	/**
	 * Labels for color options (Color, Grayscale)
	 */
	protected CharSequence[] colorLabels;
	
	/**
	 * Labels for page margin values
	 */
	protected CharSequence[] marginLabels;
	
	/**
	 * Actual margin values as float (0 to 1)
	 */
	protected float[] marginValues;
	
	/**
	 * Labels for how to fit the page on paper (Fit to paper, fit to printable area)
	 */
	protected CharSequence[] scaleLabels;
	
	/**
	 * Whether the print result is returned to the calling activity
	 */
	private boolean returnResult;

	/**
	 * True while a test page is printed
	 */
	protected boolean previewOnly;
	
	/**
	 * Page orientation option
	 */
	protected PrintOption orientationOption;
	
	/**
	 * Show printable area margins option
	 */
	public static PrintOption showMarginsOption;
	
	/**
	 * Scale page option
	 */
	public static PrintOption scaleOption;
	
	/**
	 * B/W printing option
	 */
	protected PrintOption colorOption;
	
	/**
	 * Column splitting option
	 */
	protected PrintOption columnsOption;
	
    /**
     * Default paper width
     */
    public static int defaultPaperWidth = 612;
    
    /**
     * Default paper height
     */
    public static int defaultPaperHeight = 792;
    
    /**
     * Ratio of the shorter to the longer paper side
     */
    protected static float pageScale = 0.77f;
    
    /**
     * Page list component
     */
    protected HorizontalListView pageList;
    
    /**
     * Adapter to use with pageList
     */
    protected ItemListAdapter2 pageAdapter;
    
    /**
     * Allows selecting pages to print
     */
    private PrintRangeDialog printDialog;

	/**
	 * Name of the document created based on provided data / user input
	 */
	protected String jobName = "";
    
    /**
	 * Set to true when viewing scanner output
	 */
	protected boolean isScan = false;
	
	/**
	 * Enables viewing a full page instead of thumbnails
	 */
	protected boolean isPagePreview = false;

	/**
	 * Saved and restored with the instance state
	 */
	protected boolean forcePrintTriggered = false;
    
    /**
     * True if we are in landscape orientation
     */
    static boolean isLandscape;
    
    /**
     * Set to the newest instance in onCreate; writeFontsVersionFile and checkConnection use it as
     * the context for some dialogs.
     */
    static ActivityBase currentActivity;
    
    /**
     * Filled by the thumbnail tap loader in onCreate before ActivityPagePreview starts. While it
     * is non-null, later thumbnail taps only close the progress message and return without loading
     * a new picture.
     */
    static Picture previewPicture;
	
	/**
	 * Available height we have
	 */
	public static int availableHeight;
	
	/**
	 * Available width we have
	 */
	static int availableWidth;

	/**
	 * Receives the codes printListener sends: 0 closes progress, 1 shows a cancelable progress, 2
	 * ends the job, 3 reports per-page send progress, 4 and 5 update the job message, 6 marks a
	 * page being prepared. Unknown codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 0:
					dismissProgress();
					break;
				case 1:
					showProgressWithCancel(getResources().getString(R.string.label_processing), 0);
					break;
				case 2: {
					dismissProgress();
					// When the caller asked for a result, the outcome is put into the result
					// Intent, with arg1 as pagesCount and arg2 as pagesPrinted, and the activity
					// finishes. No success dialog or error handling runs on this path.
					if (returnResult) {
						Intent intent = new Intent();
						intent.putExtra("result", ((OperationStage) message.obj).toString());
						intent.putExtra("resultString", getErrorTypeText((OperationStage) message.obj, false));
						intent.putExtra("resultType", ((OperationStage) message.obj).getResultType().toString());
						intent.putExtra("resultTypeString", getErrorDetailText(((OperationStage) message.obj).getResultType(), false));
						intent.putExtra("resultDetailedMessage", ((OperationStage) message.obj).getResultType().getMessage());
						intent.putExtra("pagesCount", message.arg1);
						intent.putExtra("pagesPrinted", message.arg2);
						setResult(RESULT_OK, intent);
						finish();
						break;
					}
					OperationStage result = (OperationStage) message.obj;
					// A cancel always shows the summary. An OK result shows it only for a real
					// job, because printPreviewPage sets previewOnly so a test page ends quietly.
					// An empty detail message is passed on as null.
					if (result == OperationStage.CANCEL || !previewOnly && result == OperationStage.OK) {
						String details = result.getResultType().getMessage();
						if (details.equals(""))
							showPrintSuccess(result == OperationStage.CANCEL, message.arg1, message.arg2, null);
						else
							showPrintSuccess(result == OperationStage.CANCEL, message.arg1, message.arg2, details);
					}
					// Runs for every result that reaches this point, including OK and CANCEL after
					// the summary, so handlePrintError must cope with non-error stages.
					handlePrintError(result);
					break;
				}
				case 3:
					updateScanOrPrintProgress(message.getData().getInt("pageNum"), message.getData().getInt("percent"));
					break;
				case 4:
					updateJobMessage(true);
					break;
				case 5:
					updateJobMessage(false);
					break;
				case 6:
					updatePageProgress(message.getData().getInt("pageNum"));
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Each callback first posts a message to handler and then forwards the same call to
	 * PrintingService.printListener, so the global listener sees every event even if posting
	 * fails. Posting errors are reported and do not stop the forward.
	 */
	protected PrintListener printListener = new PrintListener() {
		@Override
		public void finish(OperationStage stage, int pagesCount, int pagesPrinted) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = stage;
			msg.arg1 = pagesCount;
			msg.arg2 = pagesPrinted;
			try {
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.reportException(e);
			}				
			// The forward runs after posting, so code 2 is already queued when the global listener
			// learns the job has ended.
			PrintingService.printListener.finish(stage, pagesCount, pagesPrinted);
		}

		@Override
		public void finishingPrintJob() {
			try {
				handler.sendEmptyMessage(5);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.reportException(e);
			}
			PrintingService.printListener.finishingPrintJob();
		}

		@Override
		public boolean needCancel() {
			// The global listener can cancel the job; otherwise the activity's printCanceled field
			// decides.
			if (PrintingService.printListener.needCancel())
				return true;
			return printCanceled;
		}

		@Override
		public void preparePage(int currentPage) {
			try {
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				// currentPage is an index into the job, not a page number. pageNumbers maps it to
				// the one-based page, e.g. job index 0 of an even-pages job becomes page 2. An
				// index past the list throws, and the exception is only reported.
				data.putInt("pageNum", pageNumbers.get(currentPage).intValue());
				msg.setData(data);
				msg.what = 6;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.reportException(e);
			}
			PrintingService.printListener.preparePage(currentPage);
		}

		@Override
		public void sendingPage(int currentPage, int percent) {
			try {
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("pageNum", pageNumbers.get(currentPage).intValue());
				data.putInt("percent", percent);
				msg.setData(data);
				msg.what = 3;
				handler.sendMessage(msg);
			} catch (Exception e) {
				CrashReporter.reportException(e);
				e.printStackTrace();
			}
			PrintingService.printListener.sendingPage(currentPage, percent);
		}

		@Override
		public void start() {
			try {
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.reportException(e);
			}
			PrintingService.printListener.start();
		}

		@Override
		public void startingPrintJob() {
			try {
				handler.sendEmptyMessage(4);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.reportException(e);
			}
			PrintingService.printListener.startingPrintJob();
		}
	};
	
	/**
	 * Reads the stored SLS responses and takes the number of allowed pages from them
	 * 
	 * @return true if a recent response reports available pages
	 */
	private boolean isRateReminderDue() {
		// Reads stored responses from the "SLS" preferences: "xml" holds the count and "xml0",
		// "xml1" and so on hold each response. A count of 0 ends at once with false, and
		// pageAllowed keeps its previous value.
		SharedPreferences settings = PrintHand.getContext().getSharedPreferences("SLS", 0);
		int count = settings.getInt("xml", 0);
		if (count == 0)
			return false;
		boolean result = false;
		// The result is decided by the last relevant element met in document order across all
		// responses. An "error" element after a fresh "pages_available" turns the result back to
		// false.
		for (int i = 0; i < count; i++) {
			try {
				String sls = settings.getString("xml" + i, "");
				NodeList nl = XmlParser.parse(new ByteArrayInputStream(sls.getBytes("UTF-8"))).getChildNodes();
		        for (int z = 0; z < nl.getLength(); z++) {
		        	// For each response element
		        	if (nl.item(z).getNodeName().equals("response")) {
		        		NodeList al = nl.item(z).getChildNodes();
		        		for (int x = 0; x < al.getLength(); x++) {
				        	if (al.item(x).getNodeName().equals("error"))
				        		result = false;
				        	if (al.item(x).getNodeName().equals("info")) {
				        		NodeList info = al.item(x).getChildNodes();
				        		for (int a = 0; a < info.getLength(); a++) {
				        			if (info.item(a).getNodeName().equals("pages_available")) {
				        				// If SLSRenewTime was never stored, the default is the
				        				// current time, so the age is about zero and the response
				        				// counts as fresh. Example: a renew time three hours ago
				        				// gives 10800 seconds, which passes the check.
				        				long lastDownload = settings.getLong("SLSRenewTime", System.currentTimeMillis());
				        				
				        				// Only responses younger than eight hours count
				        				if (((System.currentTimeMillis() - lastDownload) / 1000L) < 28800L) {
				        					// pageAllowed is static and is later passed to
				        					// PrintRangeDialog as "pages_allowed". A non-numeric
				        					// text throws here and falls into the catch below.
				        					pageAllowed = Integer.valueOf(info.item(a).getTextContent());
				        					result = true;
				        				}
				        			}
				        			
				        			// The welcome text is copied into the same SLS preferences
				        			// under "welcome_text", whether or not the response is fresh.
				        			if (info.item(a).getNodeName().equals("welcome_text")) {
				        				SharedPreferences.Editor editor = settings.edit();
				        				editor.putString("welcome_text", info.item(a).getTextContent());
				        				editor.apply();
				        			}
				        		}
				        	}
		        		}
		        	}
		        }
			} catch (Exception e) {
				// Any parse or number error ends the whole scan with false, even if an earlier
				// response had already set the result to true.
				CrashReporter.reportException(e);
				e.printStackTrace();
				return false;
			}
		}
		return result;
	}
    
	/**
	 * Restores the option selections stored for the current options type
	 */
	protected void applyAppRestrictions() {
		SharedPreferences mySharedPreferences;
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The stored string holds title and key pairs separated by ";", e.g. "Color;1;Columns;2"
		// selects key 1 on the option titled "Color" and key 2 on "Columns". Titles with no
		// matching option are skipped, and an empty string changes nothing.
		String prefString = mySharedPreferences.getString(getGcmPreferences(), "");
		if (!prefString.equals("")) {
			String[] tokens = prefString.split(";");
			for (int x = 0; x < tokens.length; x+=2) {
				for (int y = 0; y < options.size(); y++) {
					if (options.get(y).getTitle().equals(tokens[x])) {
						// selectKey is called only when the stored key differs from the current
						// selection.
						if (options.get(y).getSelectedKey() != Integer.parseInt(tokens[x+1])) {
							options.get(y).selectKey(Integer.parseInt(tokens[x+1]));
						}
					}
				}
			}
		}
	}
    
	/**
	 * When the screen is turned we need to relocate components
	 * 
	 * @param orientation
	 */
	public void updateProgressMessage(int orientation) {
		if (isFinishing())
			return;

    	// Despite the method's name, this lays out the dashboards for the given orientation. It is
    	// called from onResume and onConfigurationChanged, and the static isLandscape it sets is
    	// read again below.
    	isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

    	findViewById(R.id.preview_dashboard_v).setVisibility(isLandscape ? View.VISIBLE : View.GONE);
    	findViewById(R.id.preview_dashboard_top_h).setVisibility(!isLandscape ? View.VISIBLE : View.GONE);
    	findViewById(R.id.preview_dashboard_bottom_h).setVisibility(isLandscape ? View.GONE : View.VISIBLE);

    	// The options container is looked up inside the dashboard that is visible in this
    	// orientation. A layout without an "options" view goes to the fragment branch below.
    	LinearLayout options = (LinearLayout) ((ViewGroup) findViewById(isLandscape ? R.id.preview_dashboard_v : R.id.preview_dashboard_h)).findViewById(R.id.options);

    	// The panel is rebuilt from scratch: the current printer's driver options come first, then
    	// this activity's own options. A row that fails to inflate or read its value is reported
    	// and skipped, so the other rows still appear.
    	if (options != null)
    	{
    		options.removeAllViews();
        	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        	Printer printer = PrintHand.printerManager.getCurrentPrinter();
        	if (printer != null)
        	{
        		for (Option option : printer.getOptions())
        		{
        			try
        			{
        				ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.preview_option, null);
        				((TextView) layout.findViewById(R.id.item_name)).setText(option.getName() + ":");
        				((TextView) layout.findViewById(R.id.item_value)).setText(printer.getOptionValue(option).getName());
        				options.addView(layout);
        			}
        			catch (Exception e)
        			{
        				CrashReporter.reportException(e);
        			}
        		}
        	}

        	// The activity-level options come from getSigningKey, which returns the options list
        	// built in onCreate.
        	for (PrintOption option : getSigningKey())
        	{
        		try
        		{
        			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.preview_option, null);
        			((TextView) layout.findViewById(R.id.item_name)).setText(option.getTitle() + ":");
        			((TextView) layout.findViewById(R.id.item_value)).setText(option.getSelectedValue());
        			options.addView(layout);
        		}
        		catch (Exception e)
        		{
        			CrashReporter.reportException(e);
        		}
        	}
    	}
    	else
    	{
        	androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
    		OptionsFragment vo = (OptionsFragment) fm.findFragmentById(R.id.fragment_options_holder_v);
    		OptionsFragment ho = (OptionsFragment) fm.findFragmentById(R.id.fragment_options_holder_h);
    		
    		androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
    		// In landscape the fragment in the horizontal holder is removed and a new one goes
    		// into the vertical holder; in portrait it is the other way round. Only the holder in
    		// use keeps an OptionsFragment.
    		Fragment f = isLandscape ? ho : vo;
    		
    		if (f != null)
    			ft.remove(f);
    		
    		OptionsFragment optionsFragment = OptionsFragment.newInstance(getGcmPreferences(), getSigningKey(), printServiceState);
    		ft.replace(isLandscape ? R.id.fragment_options_holder_v : R.id.fragment_options_holder_h, optionsFragment);
    		
            // Fade transition
            ft.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Committing with state loss allowed lets this run even after the instance state has
            // been saved, e.g. from onConfigurationChanged.
            ft.commitAllowingStateLoss();
    	}
		
    	// In landscape the list fills the height and its width is capped at the screen width minus
    	// 240 dp. Example: a screen 1920 px wide at density 2 gives min(1440, availableWidth). In
    	// portrait it takes the full screen width and availableHeight.
    	ViewGroup.LayoutParams lp = pageList.getLayoutParams();
    	int screenW = DeviceUtils.getScreenWidth(this);
    	lp.height = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : availableHeight;
    	lp.width = isLandscape ? Math.min(screenW - (int) (AppEnvironment.density * 240.0F), availableWidth) : screenW;
    	pageList.setLayoutParams(lp);
	}
	
	/**
	 * Wraps user preferences needed to complete an open or share intent
	 */
	private static class PrintRequest {
		int copies;
		String range;
		String parity;
		boolean reverse;
		
		PrintRequest(int copies, String range, String parity, boolean reverse) {
			this.copies = copies;
			this.range = range;
			this.parity = parity;
			this.reverse = reverse;
		}
	}

	/**
	 * Build a print request object based on Intent parameters
	 * @param intent
	 * @return PrintRequest object
	 */
	private static PrintRequest parsePrintRequest(Intent intent) {
		// Zero or negative copy counts become 1.
		int copies = intent.getIntExtra("copies", 1);
		copies = copies > 0 ? copies : 1;

		String range = intent.getStringExtra("range");
		// A missing range, "all" in any case, or a range that DeviceInfo.isValidPageRange rejects
		// all fall back to "all".
		if (range == null || range.equalsIgnoreCase("all") || !DeviceInfo.isValidPageRange(range)) 
			range = "all";

		String parity = intent.getStringExtra("parity");
		// Only "odd" or "even", ignoring case, are kept; anything else, including null, becomes
		// "all".
		if (!(parity != null 
				&& (("odd".equalsIgnoreCase(parity) 
					|| "even".equalsIgnoreCase(parity)))))
			parity = "all";

		boolean reverse = intent.getBooleanExtra("reverse", false);

		return new PrintRequest(copies, range, parity, reverse);
	}

	/**
	 * Whether a view or send intent requests printing without page preview
	 * @param intent
	 * @return Boolean
	 */
	protected static boolean isPrintIntent(Intent intent) {
		String action = intent.getAction();
		
		boolean forcePrint = intent.getBooleanExtra("force_print", false);
		
		boolean isPrint = 
				Intent.ACTION_VIEW.equals(action)
				|| Intent.ACTION_SEND.equals(action)
				|| Intent.ACTION_SEND_MULTIPLE.equals(action);
		
		// The "force_print" extra counts only on VIEW, SEND and SEND_MULTIPLE intents, and both
		// conditions must hold.
		return (isPrint && forcePrint);
	}

	/**
	 * Prints directly for a forced print intent, otherwise shows the print range dialog
	 */
	@Override
	public void onPrintFinished() {
		Intent i = getIntent();
		// A forced print skips the range dialog. "all" maps to selection mode 0 and any other
		// range to mode 2, and "even" and "odd" map to parity 2 and 1, matching the codes
		// collectPages expects.
		if (isPrintIntent(i)) {
			PrintRequest pr = parsePrintRequest(i);
			doPrint(pr.range.equals("all") ? 0 : 2, pr.range, pr.parity.equals("even") ? 2 : (pr.parity.equals("odd") ? 1 : 0),
					pr.copies, true, pr.reverse);
		} else {
			boolean hasSelections = false;
	    	// The dialog gets a flag that tells whether any thumbnail is checked, so it can offer
	    	// printing only the selected pages.
	    	SparseBooleanArray checkedItems = pageList.getCheckedItemPositions();
	    	for (int z = 0; z < pageList.getCount(); z++)
	    		if (checkedItems.get(z))
	    			hasSelections = true;
			// The dialog is created once per activity and reused. On later taps its argument
			// bundle is updated in place before it is shown again.
			if (printDialog == null) {
				printDialog = PrintRangeDialog.newInstance(hasSelections, pageList.getCount() > 1, pageAllowed);
			} else {
				Bundle args = printDialog.getArguments();
				args.putBoolean("some_pages_selected", hasSelections);
				args.putBoolean("print_range_enabled", pageList.getCount() > 1);
				args.putInt("pages_allowed", pageAllowed);
			}
			// The isAdded check keeps a second tap from showing the same fragment twice.
			if (!printDialog.isAdded())
				printDialog.show(getSupportFragmentManager(), "dialog");
		}
	}
    
    /**
     * Currently displayed options
     * @return
     */
    protected ArrayList<PrintOption> getSigningKey() {
    	// Returns the options list itself; callers such as OptionsFragment.newInstance and the
    	// options Intent receive this list.
    	return options;
    }
    
    /**
     * Key under which the option selections are stored
     * @return String
     */
    protected String getGcmPreferences() {
    	return optionsType;
    }

    /**
     * Restores the option selections stored for the current options type
     */
    protected void getPrintSuccessCount() {
		SharedPreferences mySharedPreferences;
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Same parsing as applyAppRestrictions: "title;key" pairs stored under getGcmPreferences()
		// are applied to options whose titles match.
		String prefString = mySharedPreferences.getString(getGcmPreferences(), "");
		if (!prefString.equals("")) {
			String[] tokens = prefString.split(";");
			for (int x = 0; x < tokens.length; x+=2) {
				for (int y = 0; y < options.size(); y++) {
					if (options.get(y).getTitle().equals(tokens[x])) {
						if (options.get(y).getSelectedKey() != Integer.parseInt(tokens[x+1])) {
							options.get(y).selectKey(Integer.parseInt(tokens[x+1]));
						}
					}
				}
			}
		}
	}
    
	/**
	 * Print a test page
	 */
	public void printPreviewPage(boolean doubleCheck) {
		Printer printer = PrintHand.printerManager.getCurrentPrinter();
		// On the first call the connection is checked. The Runnable is what checkConnection runs
		// when the user chooses to print anyway, and it calls back with doubleCheck true so the
		// check is not repeated. A null printer does nothing.
		if (printer != null && (doubleCheck || checkConnection(printer.getType(), new Runnable() {
					@Override
					public void run() {
						printPreviewPage(true);
					}
				})))
		{
			// previewOnly keeps the handler from showing a success summary for an OK test-page
			// result.
			previewOnly = true;
			pageNumbers.clear();
			// The test page is a single page, so job index 0 maps to page 1 in the progress
			// callbacks.
			pageNumbers.add(Integer.valueOf(1));

			new TestPage().printTestPage(printer, printListener);
		}
	}
	
	protected void setRollPaperSize(Printer printer, int width, int height, int hResolution, int vResolution)
	{
			for (Option option : printer.getOptions()) {
				if (option.getId().contains("paper"))
				{
					// Only a paper option whose current value is a custom roll ("custom_roll"
					// anywhere in the id) or exactly "paper_roll" is resized. The loop does not
					// stop at the first match.
					if (printer.getOptionValue(option).getId().contains("custom_roll") || printer.getOptionValue(option).getId().equals("paper_roll"))
					{
						// The cast fails for printers of another class, and the exception is
						// reported and swallowed. The first argument is height multiplied by
						// vResolution, then width and hResolution are passed on; afterwards the
						// stored option selections are applied again.
						try
						{
							((com.torrofen.printservice.libpack.Printer) printer).applyDriverParams(height * vResolution, width, hResolution);
							applyAppRestrictions();
						}
						catch (Exception e)
						{
							CrashReporter.reportException(e);
							e.printStackTrace();
						}
					}
				}
			}
	}
	
	/**
	 * Renders a page in thumbnail size, doubled when highRes is set
	 */
	public Page getPage(int position, boolean highRes) {
		// Positions at or beyond maxPages return null instead of a page.
		if (position < maxPages) {
			int h = AppEnvironment.getMainService().pictureHeight;
			int w = AppEnvironment.getMainService().pictureWidth;
			// High resolution doubles both sides, e.g. a 300 by 232 thumbnail is rendered at 600
			// by 464. Thumbnail taps use this size for the full-page picture.
			if (highRes) {
				h *= 2;
				w *= 2;
			}
			// renderPage takes width before height, so pictureHeight goes in as the width and
			// pictureWidth as the height.
			return renderPage(position, h, w, 100);
		}		
		return null;
	}

	/**
	 * Assemble a list of pages to be rendered based on preferences
	 * @param pagesSelection Pages to print
	 * @param userDefinedRange Selected page range
	 * @param parity Even or odd pages output
	 * @param reverse Reverse output for print request
	 * @return Collected pages
	 */
	protected Vector<Page> collectPages(int pagesSelection, String userDefinedRange, int parity, boolean reverse) {
		// pageNumbers is rebuilt here in step with the returned pages, so printListener callbacks
		// map job indexes to the pages of this job.
		pageNumbers.clear();
		Printer printer = PrintHand.printerManager.getCurrentPrinter();
		Vector<Page> pages = new Vector<Page>();
		// US Letter points at 96 dpi are used when no printer is selected or its driver config
		// throws.
		int paperHeight = defaultPaperHeight;
		int paperWidth = defaultPaperWidth;
		int hResolution = 96;
		int vResolution = 96;
		if (printer != null) {
			try {
				hResolution = printer.getDriverConfig().getHResolution();
				vResolution = printer.getDriverConfig().getVResolution();
				paperWidth = printer.getDriverConfig().getPaperWidth();
				paperHeight = printer.getDriverConfig().getPaperHeight();
			} catch (Exception e) {
				CrashReporter.reportException(e);
				e.printStackTrace();
			}
		}
		// Parity 0 walks every index. Parity 1 starts at index 0 with step 2 (pages 1, 3, 5).
		// Parity 2 starts at index 1 with step 2 (pages 2, 4, 6).
		int firstIndex = 0;
		int stepping = 1;
		if (parity == 2) {
			firstIndex = 1;
		}
		if (parity != 0) {
			stepping = 2;
		}
		// Mode 0 prints every thumbnail in the list, mode 1 only the checked thumbnails, and any
		// other value parses userDefinedRange. Parity filters all three modes.
		if (pagesSelection == 0) {
			for (int i = firstIndex; i < pageList.getCount(); i+=stepping) {
				pages.add(renderPageWithOptions(i, paperWidth, paperHeight, hResolution, vResolution));
				pageNumbers.add(Integer.valueOf(i + 1));
			}
		} else if (pagesSelection == 1) {
			SparseBooleanArray checkedItems = pageList.getCheckedItemPositions();
			for (int i = firstIndex; i < pageList.getCount(); i+=stepping) {
				if (checkedItems.get(i)) {
					pages.add(renderPageWithOptions(i, paperWidth, paperHeight, hResolution, vResolution));					
					pageNumbers.add(Integer.valueOf(i + 1));
				}
			}
		} else {
			// Example: "2-4, 7" marks indexes 1 to 3 and index 6. "-3" and "3-" both become page 3
			// alone, because a missing end takes the other end's value. "5-2" is dropped since the
			// end is before the start. Page numbers past the list are ignored.
			StringTokenizer st = new StringTokenizer(userDefinedRange, ",");
			boolean[] pageStatus = new boolean[pageList.getCount()];
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				String rangeEndS = "";
				// Only the first "-" splits the token. In "2-4-6" the end text "4-6" fails to
				// parse, becomes 0, and the token prints page 2 alone.
				int index = token.indexOf("-");
				boolean isPageRange = index >= 0;
				if (isPageRange) {
					rangeEndS = token.substring(index + 1);
					token = token.substring(0, index);
				}
				token = token.trim();
				rangeEndS = rangeEndS.trim();
				int rangeBegin = 0; 
				int rangeEnd = 0;
				if (token.length() > 0) {
					try {
						rangeBegin = Integer.parseInt(token);
					} catch (Exception e) {
						rangeBegin = 0;
					}
				}
				if (rangeEndS.length() > 0) {
					try {
						rangeEnd = Integer.parseInt(rangeEndS);
					} catch (Exception e) {
						rangeEnd = 0;
					}
				}
				// If both ends are missing or unparsable, both stay 0 and the token marks nothing.
				if (rangeBegin == 0) {
					rangeBegin = rangeEnd;
				}
				if (rangeEnd == 0) {
					rangeEnd = rangeBegin;
				}
				if (rangeBegin > 0 && rangeEnd >= rangeBegin) {
					for (int i = rangeBegin; i <= rangeEnd; i++) {
						// Pages past pageList.getCount() are skipped silently instead of
						// overflowing pageStatus.
						if ((i - 1) < pageStatus.length) {
							pageStatus[i - 1] = true;						
						}
					}
				}
			}
			// Parity is applied after the range is marked, so "1-6" with even parity prints pages
			// 2, 4 and 6.
			for (int i = firstIndex; i < pageList.getCount(); i+=stepping) {
				if (pageStatus[i]) {
					pages.add(renderPageWithOptions(i, paperWidth, paperHeight, hResolution, vResolution));
					pageNumbers.add(Integer.valueOf(i + 1));
				}
			}
		}
		// An empty result only shows a toast. The empty Vector is still returned to the caller.
		if (pages.size() == 0) {
			Toast.makeText(this, R.string.toast_incorrect_print_range, Toast.LENGTH_LONG).show();
		}
		// Only the page order is reversed; pageNumbers keeps ascending order.
		if (reverse) {
			Collections.reverse(pages);
		}
		return pages;
	}
	
	/**
	 * Setup preview thumbnail component
	 * @param group
	 * @param prefix
	 * @param name
	 * @param description
	 */
	public void bindPreviewGroup(ViewGroup group, String prefix, String name, String description) {
		TextView prefixView = (TextView) group.findViewById(R.id.preview_prefix);
		TextView nameView = (TextView) group.findViewById(R.id.preview_name);
		TextView descriptionView = (TextView) group.findViewById(R.id.preview_description);

		// For scans the print button is relabelled as a scan preview button and the scan-image
		// button is shown. The prefix, name and description arguments are not used on this path.
		if (isScan) {
			Button buttonScanImage = (Button) group.findViewById(R.id.button_print);
			buttonScanImage.setText(R.string.btn_scan_preview);
			group.findViewById(R.id.button_scanimage).setVisibility(View.VISIBLE);
		} else {
			// Each text view is shown only when its value is non-null, so a null hides that line
			// entirely.
			prefixView.setVisibility(prefix != null ? View.VISIBLE : View.GONE);
			if (prefix != null)
				prefixView.setText(prefix);
			nameView.setVisibility(name != null ? View.VISIBLE : View.GONE);
			if (name != null)
				nameView.setText(name);
			descriptionView.setVisibility(description != null ? View.VISIBLE : View.GONE);
			if (description != null)
				descriptionView.setText(description);
		}
		{
			LinearLayout optionsLayout = (LinearLayout) group.findViewById(R.id.options);
			// A group without an inline options panel hides the options button. Otherwise the
			// button opens the full options screen.
			if (optionsLayout == null)
				group.findViewById(R.id.button_options).setVisibility(View.GONE);
			else
			group.findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("type", getGcmPreferences());
					intent.putExtra("context_type", printServiceState);
					intent.putExtra("is_preview", true);
					// The options screen receives the key under which selections are stored, the
					// service context type, a preview flag and the current option list, and opens
					// the scan or print variant according to isScan.
					intent.putParcelableArrayListExtra("options", getSigningKey());
					
					//Create activity to diplay Scan options panel
					if (isScan)
						startActivity(intent.setClass(PreviewActivityBase.this, ActivityOptionsScan.class));
					
					//Create activity to display Print options panel
					else
						startActivity(intent.setClass(PreviewActivityBase.this, ActivityOptions.class));
				}
			});
		}
		// The print button is bound for every group, scan or not.
		bindPrintButton(group);
	}

	/**
	 * Setup print button to respond when user taps the print icon
	 * @param group
	 */
	protected void bindPrintButton(ViewGroup group) {
		group.findViewById(R.id.button_print).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Despite its name, writeFontsVersionFile runs the pre-print checks and opens
					// the range dialog.
					writeFontsVersionFile();
				}
			}
		);
	}
	
	/**
	 * Checks the printer and the license, then starts printing
	 * @return false if printing could not be started
	 */
    protected boolean writeFontsVersionFile() {
			// Without a current printer, the dialog's OK opens the printer chooser and raises the
			// static flags, so the next onResume rebuilds the layout, reapplies driver settings
			// and calls sendCampaignStats.
			Printer printer = PrintHand.printerManager.getCurrentPrinter();
			if (printer == null) {
				new ConfirmDialog(
						currentActivity,
						getResources().getString(R.string.label_setup_printer_first),
						R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getConfigHelper().showPrinterChooser(null, false);
								setupPending = true;
								reloadPending = true;
								printerCheckPending = true;
							}
						},
						R.string.button_cancel
				).show();
			} else {
				boolean isPremium = false;
				// The premium flag is read from the default preferences under "premium" followed
				// by the package name, and defaults to false.
				isPremium = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getBoolean("premium" + PrintHand.getContext().getPackageName(), false);
				storePackageKey(isPremium);
				// When the stored flag is false, a fresh stored response reporting available pages
				// can still allow printing; see isRateReminderDue.
				if (isPremium)
					isPremium = true;
				else
					isPremium = isRateReminderDue();
				// In license-check builds a stored licensing value of "online" overrides the
				// premium result and blocks printing. Any other non-null value starts a background
				// license check and leaves the current result unchanged, and null changes nothing.
				if (CampaignUtils.isLicenseCheckBuild()) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
					String licensing = settings.getString("denovix", null);
					if (licensing != null) {
						if ("online".equals(licensing))
							isPremium = false;
						else 
							new AppEnvironment.LicenseCheckThread(PrintHand.getLicenseId(), null, null).start();
					}
				}
				// Printers of type 2 or 8 pass even without premium. For scans nothing more
				// happens here, and the method still returns true.
				if (isPremium
						|| printer.getType() == 2
						|| printer.getType() == 8
						) {
					if (!isScan)
						onPrintFinished();
				} else {
					// Blocked users see a license error dialog in license-check builds, the
					// support dialog in support-dialog builds, and the upgrade dialog otherwise,
					// which gets isScan so it can show the matching text.
					if (CampaignUtils.isLicenseCheckBuild())
						new ConfirmDialog(
								this,
								getResources().getString(R.string.label_denovix_license_error),
								R.string.button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}
						).show();
					else if (CampaignUtils.isSupportDialogBuild())
						showSupportDialog();
					else {
						Bundle b = new Bundle();
						b.putBoolean("isScan", isScan);
						PrintTestUpgradeDialog newFragment = new PrintTestUpgradeDialog();
						newFragment.setArguments(b);
						newFragment.show(getSupportFragmentManager(), PrintTestUpgradeDialog.TAG_NAME);
					}
					// False tells callers that printing was not started.
					return false;
				}
			}
		// True covers both the missing-printer dialog and the allowed path, so it does not mean a
		// job was sent.
		return true;
    }
	
	/**
	 * Called from onResume whenever reloadPending is set, and reloadPending is cleared right
	 * after.
	 */
	protected abstract void sendCampaignStats();

	/**
	 * Recalculates the thumbnail size and recreates the page adapter
	 */
    protected void dismissDialogs() {
    	// Despite the method's name, this rebuilds the thumbnail adapter. pageScale starts from
    	// the default Letter ratio, 612 / 792 ≈ 0.773, and is replaced by the shorter over the
    	// longer side of the printer's paper when that can be read. Square paper gives 1.
    	int w = defaultPaperWidth;
		int h = defaultPaperHeight;
		pageScale = ((float) w) / h;
		{
			Printer printer = PrintHand.printerManager.getCurrentPrinter();
			if (printer != null) {
				try {
					w = printer.getDriverConfig().getPaperWidth();
					h = printer.getDriverConfig().getPaperHeight();
					if (w < h)
						pageScale = ((float) w) / h;
					else {
						pageScale = ((float) h) / w;
					}
				}
				catch (Exception e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
			}
		}
		// Thumbnail long side: availableHeight minus 40 dp, e.g. 1000 px at density 2 gives 920.
		// The short side is 920 × 0.773 ≈ 711 for Letter. Both values are stored on the main
		// service, where getPage reads them.
		AppEnvironment.getMainService().pictureWidth = availableHeight - (int) (AppEnvironment.density * 40.0F);
		AppEnvironment.getMainService().pictureHeight = (int) (AppEnvironment.getMainService().pictureWidth * pageScale);
		int orientation = 0;
		// Orientation keys follow orientationLabels: 0 auto, 1 portrait, 2 landscape. If several
		// options use this key, the last one wins.
		for (PrintOption o : options) {
			if (o.getKey().equals("orientation"))
				orientation = o.getSelectedKey();
		}
		int itemWidth = AppEnvironment.getMainService().pictureWidth;
		int itemHeight = AppEnvironment.getMainService().pictureHeight;
		// The item box is swapped when the chosen orientation goes against the paper's own shape,
		// e.g. portrait paper with landscape chosen. Auto (0) never swaps.
		if ((w < h && orientation == 2) || (w > h && orientation == 1)) {
			int s = itemWidth;
			itemWidth = itemHeight;
			itemHeight = s;
		} 
		// Pending renders and cached thumbnails are dropped because they were drawn at the old
		// size.
		RenderDispatcher.cancelAll();
		RenderDispatcher.clearCache();
		
		if (!isPagePreview) {
			// The list's scroll state is saved before the new adapter is set and restored after,
			// so rebuilding does not jump back to the first page.
			Parcelable p = pageList.onSaveInstanceState();
			pageAdapter = new ItemListAdapter2(
				this,
				new ItemListAdapter2.ItemProvider() {

					@Override
					public Page get(int position) {
						return getPage(position, false);
					}

				}, 
				maxPages,
				itemHeight,
				itemWidth
			);
			// Scan previews turn on the adapter's multiSelect flag.
			pageAdapter.multiSelect = isScan;
			pageList.setAdapter(pageAdapter);
			pageList.onRestoreInstanceState(p);
		}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog reference is cleared so a new activity does not reuse a fragment tied to this
		// one.
		printDialog = null;
		RenderDispatcher.cancelAll();
		RenderDispatcher.clearCache();
		// In page-preview mode pageList is never looked up, so only the thumbnail mode detaches
		// the adapter.
		if (!isPagePreview) {
			pageList.setAdapter(null);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		getConfigHelper().updatePrinterButton();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored at the end of onCreate when a saved state exists.
		outState.putBoolean("forcePrintTriggered", this.forcePrintTriggered);
	}

	@Override
    public void onResume () {
		super.onResume();
		// The flags are static, so a flag raised by any instance is handled by whichever preview
		// activity resumes next.
		if (reloadPending) {
			sendCampaignStats();
			reloadPending = false;
		}
		// setupPending is set in onCreate and by the missing-printer dialog, so a full relayout
		// runs on the first resume and after a printer change, not on every resume.
		if (setupPending) {
			if (printerCheckPending) {
			    // Driver settings are applied again only in the default print context, but the
			    // check flag is cleared whatever the context.
			    if (printServiceState == ContextType.DEFAULT) {
				Printer printer = PrintHand.printerManager.getCurrentPrinter();
				if (printer != null)
					try {
						printer.applyDriverSettings(0, 0);
					} catch (Exception e) {
						CrashReporter.reportException(e);
						e.printStackTrace();
					}
			    }
			    printerCheckPending = false;
			}

			// Page-preview mode has no thumbnail list or dashboards to lay out.
			if (!isPagePreview)
				updateProgressMessage(getResources().getConfiguration().orientation);
			setupPending = false;
		}
			
		// The keep-screen-on preference defaults to true, and the window flag is set or cleared on
		// every resume to follow changes made elsewhere.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("keep_sreen_on", true)) 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation changes delivered here relayout the dashboards without recreating the
		// activity.
		if (!isPagePreview) {
			updateProgressMessage(newConfig.orientation);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// In license-check builds any stored licensing value other than "online" starts a
		// background license check as soon as the screen opens.
		if (CampaignUtils.isLicenseCheckBuild()) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			String licensing = settings.getString("denovix", null);
			if (licensing != null && !"online".equals(licensing))
				new AppEnvironment.LicenseCheckThread(PrintHand.getLicenseId(), null, null).start();
		}
		
		/**
		 * Command executed for page preview
		 */
		isPagePreview = "com.torrofen.printhand.action.preview.files".equals(getIntent().getAction());
		
		// These flags make the first onResume reapply driver settings and build the layout.
		setupPending = true;
		printerCheckPending = true;
		pageNumbers = new ArrayList<Integer>();
		wasStopped = false;
		currentSection = "preview";
		// orientationLabels, colorLabels, scaleLabels and yesNoLabels are read by index into the
		// option value tables below, so their order sets the keys, e.g. orientation key 2 means
		// landscape.
		options = new ArrayList<PrintOption>();
        orientationLabels = new CharSequence[] {
        	getResources().getString(R.string.label_page_orientation_auto),
        	getResources().getString(R.string.label_page_orientation_portrait),
        	getResources().getString(R.string.label_page_orientation_landscape)
        };
        marginLabels = new CharSequence[] {
        	getResources().getString(R.string.label_page_margins_no),
        	"1/4\"",
        	"1/3\"",
        	"1/2\""
        };
        scaleLabels = new CharSequence[] {
        	getResources().getString(R.string.label_fit_to_paper_size),
        	getResources().getString(R.string.label_fit_to_printable_area)
        };
        colorLabels = new CharSequence[] {
        	getResources().getString(R.string.label_color_option),
        	getResources().getString(R.string.label_grayscale)
        };
        yesNoLabels = new CharSequence[] {
        	getResources().getString(R.string.button_no),
        	getResources().getString(R.string.button_yes)
        };
		// One value array is reused for all options
		SparseArray<String> values = new SparseArray<String>(orientationLabels.length);
		// Each option table uses keys 0 to n−1 in label order. values is cleared before the next
		// table is filled.
		for (int i = 0; i < orientationLabels.length; i++)
			values.put(i, orientationLabels[i].toString());
		orientationOption = new PrintOption("orientation", getResources().getString(R.string.label_page_orientation), values);
		orientationOption.selectKey(0);
		// marginValues[i] is the margin for marginLabels[i]: index 0 is no margin and index 3 is
		// the last entry.
		marginValues = new float[] { 0f, 0.25f, 1f / 3f, 0.5f };
		values.clear();
		for (int i = 0; i < scaleLabels.length; i++)
			values.put(i, scaleLabels[i].toString());
		scaleOption = new PrintOption("scale", this.getString(R.string.label_printable_area), values);
		scaleOption.selectKey(0);
		values.clear();
		for (int i = 0; i < colorLabels.length; i++)
			values.put(i, colorLabels[i].toString());
		colorOption = new PrintOption("color", this.getString(R.string.label_color), values);
		colorOption.selectKey(0);
		values.clear();
		// Column keys 0 to 4 show as "1" to "5", so key 0, the default, means one column.
		for (int i = 0; i < 5; i++)
			values.put(i, String.valueOf(i + 1));
		columnsOption = new PrintOption("columns", this.getString(R.string.label_columns), values);
		columnsOption.selectKey(0);
		values.clear();
		for (int i = 0; i < yesNoLabels.length; i++)
			values.put(i, yesNoLabels[i].toString());
		showMarginsOption = new PrintOption("show_pr_margins", this.getString(R.string.label_show_printable_area_margins), values);
		showMarginsOption.selectKey(0);
		// isScan is read here, so a subclass has to set it before calling super.onCreate for the
		// scan layout to be used.
		if (isScan) {
			setContentView(R.layout.activity_preview_scan);
		} else if (isPagePreview){
			setContentView(R.layout.activity_page_preview);
		} else {
			setContentView(R.layout.activity_preview);
		}
		// Dialogs built later with currentActivity as their context use the newest preview
		// instance.
		currentActivity = this;
		
				if (!isPagePreview) {
					pageList = (HorizontalListView) findViewById(R.id.h_list_view);
					
					// Multiple choice mode lets collectPages' mode 1 print the checked thumbnails.
					pageList.setChoiceMode(HorizontalListView.ChoiceMode.MULTIPLE);

					// In support-dialog builds thumbnail taps do nothing.
					if (!CampaignUtils.isSupportDialogBuild()) {
						pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, final int position, long id) {
								showProgressMessage(getResources()
										.getString(R.string.label_processing));
								// The progress message is shown first and then closed at once when
								// a picture is already held.
								if (previewPicture != null) {
									dismissProgress();
									return;
								}
								// The page is requested at double thumbnail size. When it loads,
								// the picture goes into the static field and the page index is
								// passed to ActivityPagePreview, which is where the full picture
								// is shown.
								AppEnvironment.getMainService().requestPicture(
										false, PreviewActivityBase.this,
										getPage(position, true),
										new PictureLoader.PictureCallback() {
											@Override
											public void onLoaded(
													PictureLoader.PictureResult result) {
												try {
													previewPicture = result.picture;

													Intent intent = new Intent();
													intent.setClass(
															PreviewActivityBase.this,
															ActivityPagePreview.class);
													intent.putExtra("page_num",
															position);
													dismissProgress();
													startActivity(intent);
												} catch (Exception e) {
													CrashReporter
															.reportException(e);
													e.printStackTrace();
												}
											}
										}, position);
							}
						});
					}

					// A thumbnail view moved to the scrap heap refreshes its preview.
					pageList.setRecyclerListener(new HorizontalListView.RecyclerListener() {

						@Override
						public void onMovedToScrapHeap(View view) {
							((PagePreviewItem) view).refreshPreview();
						}
						
					});
					// Phones set pendingStart for non-scan previews; tablets and scans do not.
					if (!DeviceUtils.isTablet(PreviewActivityBase.this) && !isScan)
						pendingStart = true;
				}

		
		if (!isScan)
			getConfigHelper().buildActionBar(getResources().getString(R.string.label_preview));
		
        if (optionsType == null)
        	optionsType = getIntent().getStringExtra("type");

        // Print requests from other apps return the result by default
		boolean returnResultForced = false;
        // Print requests with these two actions return a result by default. An explicit "return"
        // extra overrides that either way.
        if ("com.torrofen.printhand.action.printobject".equals(getIntent().getAction())
        		|| "com.torrofen.printhand.action.printdocument".equals(getIntent().getAction()))
        	returnResultForced =  true;
        returnResult = getIntent().getBooleanExtra("return", returnResultForced);

        /**
         * Sets the space available for the page thumbnails
         */
        {
        	// The width is the second element of the real screen size. The height is the first
        	// element minus the action bar and a 20 dp (tablet) or 40 dp (phone) margin, e.g. 1920
        	// − 112 − 80 = 1728 px on a phone at density 2.
        	int[] w_h = DeviceUtils.getRealScreenSize(PreviewActivityBase.this);
        	availableWidth = w_h[1];
			availableHeight = w_h[0] 
					- getConfigHelper().getActionBarHeight() /* Title */
					- (int) ((DeviceUtils.isTablet(PreviewActivityBase.this) ? 20 : 40) * AppEnvironment.density);
        }
        
		// Without a saved state, forcePrintTriggered keeps its default of false.
		if (savedInstanceState != null)
			this.forcePrintTriggered = savedInstanceState.getBoolean("forcePrintTriggered");
	}
    
	/**
	 * Store current package key inside global preferences
	 * @param isPremium
	 */
	private void storePackageKey(boolean isPremium)
	{
		// Writes only when premium. The stored value is characters 4 to 18 of the package name, so
		// the name must be at least 19 characters long or substring throws.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
		if (isPremium)
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
			editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
			editor.apply();
		}
	}

    /**
     * Print wrapper method that uses settings known to the contained options list
     */
    public void printPages(
    		int pagesSelection,
        	String userDefinedRange,
        	int parity,
			int copies,
    		boolean reverse) {
    	// The connection check always runs on this path.
    	doPrint(pagesSelection, userDefinedRange, parity, copies, true, reverse);
    }
    
    /**
     * Interface to print pages on contained printer service
     */
    private void doPrint(
        	final int pagesSelection,
        	final String userDefinedRange,
        	final int parity,
			final int copies,
    		boolean doubleCheck,
    		final boolean reverse
    		) {
    	final Printer printer = PrintHand.printerManager.getCurrentPrinter();
    	// When the check fails, the Runnable lets a later "print anyway" choice call back with
    	// doubleCheck false so the check is skipped. A null printer ends silently.
    	if (printer == null || (doubleCheck && !checkConnection(printer.getType(), new Runnable() {
				@Override
				public void run() {
					doPrint(pagesSelection, userDefinedRange, parity, copies, false, reverse);
				}
			})))
			return;
    	// A real job, so the handler can show the success summary.
    	previewOnly = false;
    	// The subclass hook runs before the pages are collected and sent.
    	isCracked();
		// collectPages runs before print, so pageNumbers already matches the job when the first
		// callback arrives. An empty page list is still passed on.
		printer.print(jobName, collectPages(pagesSelection, userDefinedRange, parity, reverse), copies, printListener);
    }

	/**
	 * Check network connection and if necessary display an error dialog
	 * @param connectionType
	 * @param proceed
	 * @return True if connection exists
	 */
	private boolean checkConnection(int connectionType, final Runnable proceed) {
		ConfirmDialog confirmDialog;
		switch (connectionType) {
    		// Type 1 needs Bluetooth. If it is off, the dialog offers the Bluetooth settings and
    		// the method returns false without ever running proceed.
    		case 1:
		    	if (!AppUtils.isBluetoothEnabled(this)) {
		    		confirmDialog = 
		    				new ConfirmDialog(
		    					currentActivity,
		    	    			getResources().getString(R.string.label_bluetooth_required),
		    	    			R.string.button_ok,
		    	    			new DialogInterface.OnClickListener() {
		    	    				@Override
		    	    				public void onClick(DialogInterface dialog, int which) {
		    	    					startActivity(Intent.createChooser(
		    	    							new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 
		    	    							getResources().getString(R.string.error_open_bluetooth_settings)
		    	    					));
		    	    				}
		    	    			},
		    	    			R.string.button_cancel
		    				);
		    		confirmDialog.show();
		    		return false;
		    	} else {
		    		return true;
		    	}
    		// Types 0, 3, 9 and 10 need Wi-Fi or an active hotspot. Either one is enough to return
    		// true.
    		case 0:
    		case 3:
    		case 9:
			case 10:
				if (!AppUtils.isWifiAvailable(this) && !AppUtils.isHotspotEnabled(this)) {
					// With neither available but Ethernet connected, printing can still go ahead
					// through proceed. If the build skips the Ethernet check, proceed runs at
					// once; the method still returns false, so the caller does not print a second
					// time.
					if (AppUtils.isEthernetConnected(currentActivity)) { 
						if (CampaignUtils.isEthernetCheckSkipped()) {
							if (proceed != null) {
    	    					proceed.run();
    	    				}
						} else {
							confirmDialog = 
									new ConfirmDialog(
											this,
											getResources().getString(
													connectionType != 0 && connectionType != 9 && connectionType != 10
													? R.string.label_ethernet_enabled_smb_wifi_required
													: R.string.label_ethernet_enabled_wifi_required),
											R.string.button_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													WifiSettingsLauncher.openWifiSettings(PreviewActivityBase.this, 0); 
												}
											},
											R.string.button_cancel
									);
									// Once the user has ticked this "don't show" choice, the
									// dialog skips itself and proceed runs instead.
									confirmDialog.setDontAskOption(getResources().getString(R.string.label_check_dontshow) + ", " + getResources().getString(R.string.button_print_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", 
											new ConfirmDialog.ConfirmCallback() {
												@Override
												public void onDontAskSkipped() {
													if (proceed != null) {
		    	    	    					proceed.run();
		    	    	    				}
												}
											});
									// The dialog cannot be dismissed by back, so the user must
									// pick OK (Wi-Fi settings), cancel, or print anyway.
									confirmDialog.setCancelable(false)
									.setNeutralButton(R.string.button_print_anyway,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (proceed != null) {
		    	    	    					proceed.run();
		    	    	    				}
													dialog.cancel();
												}
											})
							.show();
						}
						// Every Ethernet case returns false; printing continues only through
						// proceed.
						return false;
					}
					// Type 3 uses the SMB message and types 0, 9 and 10 the plain Wi-Fi message.
					// The dialog gives no print-anyway path.
					confirmDialog = 
							new ConfirmDialog(
									this,
									getResources().getString(
											connectionType != 0 && connectionType != 9 && connectionType != 10
											? R.string.label_smb_wifi_required
											: R.string.label_wifi_required),
									R.string.button_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											WifiSettingsLauncher.openWifiSettings(PreviewActivityBase.this, 0); 
										}
									},
									R.string.button_cancel
							);
					confirmDialog.show();
					return false;
				}
				return true;
			// Type 12 checks DeviceInfo.isEnabled and, when it is off, offers the Wi-Fi settings
			// with the Wi-Fi Direct message.
			case 12:
		    	if (!DeviceInfo.isEnabled()) {
		    		confirmDialog = 
		    				new ConfirmDialog(
		    					currentActivity,
		    	    			getResources().getString(R.string.label_wifidirect_required),
		    	    			R.string.button_ok,
		    	    			new DialogInterface.OnClickListener() {
		    	    				@Override
		    	    				public void onClick(DialogInterface dialog, int which) {
		    	    					startActivity(Intent.createChooser(
		    	    							new Intent(Settings.ACTION_WIFI_SETTINGS), 
		    	    							getResources().getString(R.string.error_open_wifi_settings)
		    	    					));
		    	    				}
		    	    			},
		    	    			R.string.button_cancel
		    				);
		    		confirmDialog.show();
		    		return false;
		    	} else {
		    		return true;
		    	}
			// Any other connection type needs no check.
			default:
				return true;
		}
	}

	/**
	 * Render a page in the given size
	 */
	protected abstract Page renderPage(int pageNum, int width, int height, int quality);

	/**
	 * Render a page for printing based on options passed in
	 * @param pageNum
	 * @param paperWidth
	 * @param paperHeight
	 * @param hRes
	 * @param vRes
	 * @return
	 */
	protected abstract Page renderPageWithOptions(int pageNum, int paperWidth, int paperHeight, int hRes, int vRes);

	/**
	 * Called by doPrint right before the pages are collected and sent to the printer.
	 */
	protected abstract void isCracked();
}
