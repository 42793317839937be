/*
 * Runs the preview-and-print screen that concrete preview activities extend: it builds preview,
 * print and test pages, turns the user's page choices into a print job, and relays the job's
 * progress back to the screen. Subclasses supply the page drawing through createPage and
 * createPreviewPage, plus the option refresh and print logging. A print tap runs checkPrm, which
 * opens the pages dialog through doPremiumAction; that dialog calls doPositivePagesDialogClick,
 * which leads to print, createPages and IPrinter.print. Printer callbacks arrive through
 * printCallback, which posts messages to the UI-thread handler and forwards each event to
 * PrintingService.printCallback. Several static fields hold this state across instances and are
 * read by other screens.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.RenderManager;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.PreviewService;
import com.torrofen.printhand.ui.dialog.AlertDialogBuilder;
import com.torrofen.printhand.ui.dialog.DialogFragmentPages;
import com.torrofen.printhand.ui.dialog.DialogFragmentPayment;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrintTest;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.phone.ActivityOptionsScan;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printhand.ui.widget.PageView;
import com.torrofen.printhand.ui.widget.PreviewAdapter;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printhandutils.XmlUtil;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.NodeList;

public abstract class ActivityPreview extends ActivityBase {

    protected static final String ORIENTATION_ID = "orientation";
    protected static final String MARGINS_ID = "margins";
    protected static final String COLOR_ID = "color";
    protected static final String COLUMNS_ID = "columns";
    protected static final String SCALE_ID = "scale";
    /**
     * Preference key read in onResume; the window keeps the screen on when this preference is
     * missing or true.
     */
    public static final String KEEP_SCREEN_ON = "keep_sreen_on";
    protected static final String SCANPREVIEWPATH_ID = "scanpathpreview";

    /**
     * Handler message codes sent by printCallback. MESSAGE_UPDATE_STATUS_DIALOG and
     * MESSAGE_PREPARE_PAGE carry "pageNum" and, for the update, "percent" in the message bundle.
     */
    public static final int MESSAGE_STOP_STATUS_DIALOG = 0;
    public static final int MESSAGE_START = 1;
    public static final int MESSAGE_FINISH = 2;
    public static final int MESSAGE_UPDATE_STATUS_DIALOG = 3;
    public static final int MESSAGE_START_PRINT_JOB = 4;
    public static final int MESSAGE_FINISH_PRINT_JOB = 5;
    public static final int MESSAGE_PREPARE_PAGE = 6;

    protected static final int ORIENTATION_AUTO = 0;
    protected static final int ORIENTATION_PORTRAIT = 1;
    protected static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * Positions within marginsOptions and marginsValues; calculateMargins turns them into dpi / 4,
     * dpi / 3 and dpi / 2 pixels.
     */
    protected static final int MARGINS_NO_MARGINS = 0;
    protected static final int MARGINS_1_4_INCH = 1;
    protected static final int MARGINS_1_3_INCH = 2;
    protected static final int MARGINS_1_2_INCH = 3;

    protected static final int SCALE_PAPER = 0;
    protected static final int SCALE_PRINTABLE_AREA = 1;
    protected static final int SCALE_ORIGINAL = 2;

    protected static final int COLOR_COLOR = 0;
    protected static final int COLOR_GRAYSCALE = 1;

    /**
     * Number of entries in the columns option, so its values run from "1" to "5" at indices 0 to
     * 4.
     */
    protected static final int COLUMNS_COUNT = 5;

    protected static final String PRINT_DATA = "Print data";
    protected static final String PRINT_DATA_SOURCE = "data source";

    protected static final String PREVIEW = "Preview";

    /**
     * Pager size in pixels, set in onCreate from the screen size. initUI uses pagerWidth as the
     * widest landscape width, and createOrRefreshPreviews derives the preview page height from
     * pagerHeight.
     */
    static int pagerWidth;

    public static int pagerHeight;

    /**
     * Set by initUI from the configuration orientation; chooses which dashboard panel is visible
     * and how the pager is sized.
     */
    static boolean landscape;

    protected PreviewAdapter previewAdapter;

    protected HorizontalListView horizontalListView;

    /**
     * Static so that code outside this instance can read the scale choice; onCreate rebuilds it
     * for each new activity.
     */
    public static XOption scale;

    /**
     * True while the test page is being printed. It stops the result dialog and the count
     * reduction in printCallback.finish from treating the test like a normal job.
     */
    protected boolean printTestPage;

    protected XOption orientation;
    protected XOption color;
    protected XOption columns;
    protected CharSequence[] orientationOptions;
    protected CharSequence[] marginsOptions;
    protected CharSequence[] scaleOptions;
    protected CharSequence[] colorOptions;
    protected float[] marginsValues;

    /**
     * Preview options that subclasses fill. Both calculateMargins and createOrRefreshPreviews scan
     * it by id, and loadOptions matches stored entries to it by display name.
     */
    protected ArrayList<XOption> options;

    /**
     * Maps the position of each page in the current job to the 1-based page number the user sees.
     * createPages and createTestPage rebuild it before printing, and the progress callbacks read
     * it to report page numbers.
     */
    protected ArrayList<Integer> pageIndex;

    /**
     * Last created preview activity, assigned in onCreate; checkPrm and
     * isPrinterConnectionActivated use it as a dialog context.
     */
    static ActivityBase mActivity;

    /**
     * Flags that other screens set to ask for work on the next onResume: refreshPreview calls
     * updateOptions, refreshOptions rebuilds the options panel, and refreshPaperOptions
     * additionally reruns paper auto-selection.
     */
    public static boolean refreshPreview = false;

    public static boolean refreshOptions = true;

    public static boolean refreshImagePaperOptions = false;
    public static boolean refreshPhotoOptions = false;
    public static boolean refreshPaperOptions = true;

    /**
     * Number of pages in the document. getPage and getPreviewPage return null at or past it, and
     * calculateMargins uses it to find the last roll page.
     */
    protected static int numItems;

    /**
     * Key for the saved options in default preferences and the suffix of the print job name; read
     * from the intent extra "type" unless a subclass set it first.
     */
    protected String type;

    /**
     * Default paper size in points: 612 by 792 is 8.5 by 11 inches at 72 points per inch. It is
     * used whenever no printer is selected or the printer context fails.
     */
    public static int defaultPaperHeigthPt = 792;

    public static int defaultPaperWidthPt = 612;

    /**
     * Ratio of the short paper side to the long side. The 0.77 start is close to 612 / 792 =
     * 0.773, and createOrRefreshPreviews recomputes it.
     */
    protected static float ratio = 0.77f;

    /**
     * Page allowance read from the stored license response by checkSlsLicense and handed to the
     * pages dialog; it keeps -1 until a valid response sets it.
     */
    private static int pagesAllowed = -1;

    /**
     * When true, MESSAGE_FINISH returns the print result to the caller with setResult and closes
     * the activity instead of showing dialogs.
     */
    private boolean shareResult;

    protected boolean isScanPreview = false;
    protected boolean isIntentAPIPreview = false;

    /**
     * Kept so that doPremiumAction can reuse one pages dialog and only refresh its arguments;
     * onDestroy clears it.
     */
    private DialogFragmentPages dialogFragmentPages;

    /**
     * Runs on the thread that created the activity, so the print callbacks, which may run
     * elsewhere, only touch the status dialog through messages.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what)
            {

                case MESSAGE_START:
                    alertStatusDialog(getResources().getString(R.string.label_processing), 0);
                    break;

                case MESSAGE_STOP_STATUS_DIALOG:
                    stopStatusDialog();
                    break;

                case MESSAGE_START_PRINT_JOB:
                    updateStatusDialogPrintJob(true);
                    break;

                case MESSAGE_FINISH_PRINT_JOB:
                    updateStatusDialogPrintJob(false);
                    break;

                // Page numbers in these bundles are already mapped through pageIndex, so they are
                // the numbers the user sees.
                case MESSAGE_PREPARE_PAGE:
                    updateStatusDialogPreparePage(msg.getData().getInt("pageNum"));
                    break;

                case MESSAGE_UPDATE_STATUS_DIALOG:
                    updateStatusDialog(msg.getData().getInt("pageNum"), msg.getData().getInt("percent"));
                    break;

                // msg.obj holds the Result, arg1 the page count and arg2 the pages printed, as
                // packed by printCallback.finish.
                case MESSAGE_FINISH:
                    stopStatusDialog();

                    // The caller receives the raw result, a readable message, the result type and
                    // its detail message, plus both page counts.
                    if (shareResult){
                        Intent data = new Intent();
                        data.putExtra("result", ((Result) msg.obj).toString());
                        data.putExtra("resultString", getResultMessage((Result) msg.obj, false));

                        data.putExtra("resultType", ((Result) msg.obj).getType().toString());
                        data.putExtra("resultTypeString", getResultTypeMessage(((Result) msg.obj).getType(),false));
                        data.putExtra("resultDetailedMessage", ((Result) msg.obj).getType().getMessage());

                        data.putExtra("pagesCount", msg.arg1);
                        data.putExtra("pagesPrinted", msg.arg2);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else {
                        // The success-rate dialog appears for a cancel, or for an OK result when
                        // the job was not the test page. showErrorDialog is then called for every
                        // result, OK included.
                        if (((Result) msg.obj == Result.CANCEL) || ((printTestPage == false) && ((Result) msg.obj == Result.OK))) {
                            showPrintSuccessRateDialog(((Result) msg.obj == Result.CANCEL), msg.arg1, msg.arg2);
                        }
                        showErrorDialog((Result) msg.obj);
                    }

                    break;

            }

        }
    };

    /**
     * Each event is first posted to handler for the local status dialog and then forwarded to
     * PrintingService.printCallback. A failure while posting is reported but does not stop the
     * forwarding.
     */
    protected IPrintCallback printCallback = new IPrintCallback() {

        @Override
        public void start() {

            try {
                handler.sendEmptyMessage(MESSAGE_START);
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }
            PrintingService.printCallback.start();

        }

        @Override
        public void startingPrintJob() {

            try {
                handler.sendEmptyMessage(MESSAGE_START_PRINT_JOB);
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }
            PrintingService.printCallback.startingPrintJob();

        }

        @Override
        public void preparePage(int pageNum) {

            try {
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                // pageIndex.get throws if pageNum falls outside the current job; the catch below
                // reports it, and the event is still forwarded.
                b.putInt("pageNum", pageIndex.get(pageNum));
                msg.setData(b);
                msg.what = MESSAGE_PREPARE_PAGE;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }
            PrintingService.printCallback.preparePage(pageNum);

        }

        @Override
        public void sendingPage(int pageNum, int progress) {

            try {
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("pageNum", pageIndex.get(pageNum));
                b.putInt("percent", progress);
                msg.setData(b);
                msg.what = MESSAGE_UPDATE_STATUS_DIALOG;
                handler.sendMessage(msg);
            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace();
            }
            PrintingService.printCallback.sendingPage(pageNum, progress);

        }

        // Cancels when either the printing service or this screen's needCancel flag asks for it;
        // the service is asked first.
        @Override
        public boolean needCancel() {

            if(PrintingService.printCallback.needCancel()) {
                return true;
            }
            return needCancel;

        }

        @Override
        public void finishingPrintJob() {

            try {
                handler.sendEmptyMessage(MESSAGE_FINISH_PRINT_JOB);
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }
            PrintingService.printCallback.finishingPrintJob();

        }

        // A fresh Message carries the result to the handler. The remaining count from
        // PrintHand.getFPC is lowered by pagesPrinted only when the printer type is not 2, the app
        // is not premium and the job was not the test page.
        @Override
        public void finish(Result result, int pagesCount, int pagesPrinted) {

            Message msg = new Message();
            msg.what = MESSAGE_FINISH;
            msg.obj = result;
            msg.arg1 = pagesCount;
            msg.arg2 = pagesPrinted;
            try {
                handler.sendMessage(msg);

                if ((PrintHand.printersManager.getCurrentPrinter().getType() != 2) && (!PrintHand.isPremium()) && (printTestPage == false)) {
                    PrintHand.setFPC(PrintHand.getFPC()-pagesPrinted);
                }
            } catch (Exception e) {
                e.printStackTrace();
                UEH.reportThrowable(e);
            }
            PrintingService.printCallback.finish(result, pagesCount, pagesPrinted);

        }

    };

    /**
     * For each printer option whose id contains "paper" and whose current value id contains
     * "custom_roll" or equals "paper_roll", sets the roll size on the concrete Printer and reloads
     * saved options. Height goes in as the first argument and width as the second.
     */
    protected void calculateRoll(IPrinter printer, int width, int height, int pDpi) {
        List<IPrinterOption> printer_options_list = printer.getOptions();
        for (IPrinterOption iPrinterOption : printer_options_list) {
            if (iPrinterOption.getId().contains("paper")){
                if ((printer.getOptionValue(iPrinterOption).getId().contains("custom_roll"))||(printer.getOptionValue(iPrinterOption).getId().equals("paper_roll"))){
                    // The cast to Printer throws for other IPrinter implementations; the catch
                    // reports it and the remaining options are still checked.
                    try {
                        ((Printer)printer).setRollPaperSize(height, width, pDpi);
                        updateOptionsValues();
                    } catch (Exception e) {
                        UEH.reportThrowable(e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    protected ArrayList<XOption> getOptions() {
        return options;
    }

    /**
     * Sets up the options, layout, list listeners and pager size. Subclasses that set
     * isScanPreview or type must do so before calling super.onCreate, since both are read here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For one campaign ID, a stored activation value other than "online" starts a background
        // transaction-details lookup.
        if (PrintHand.getCampaignID().equals("denovix")) {
            SharedPreferences ss = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            String actvationResult = ss.getString("denovix", null);
            if ((actvationResult != null) && (!"online".equals(actvationResult))){
                Kernel.TransactionDetailsThread td = new Kernel.TransactionDetailsThread(PrintHand.getOfflineTransactionID(), null, null);
                td.start();
            }
        }

        // Intent-API previews use a layout without the page list, so horizontalListView stays null
        // for them and every later use is guarded by this flag.
        isIntentAPIPreview = "com.torrofen.printhand.action.preview.files".equals(getIntent().getAction());

        refreshOptions = true;
        refreshPaperOptions = true;

        // New lists for every creation; pageIndex is refilled for each job.
        pageIndex = new ArrayList<Integer>();

        hideMenuButtons = false;

        help_page = "preview";

        options = new ArrayList<XOption>();

        // The scale labels offer only "fit to paper" and "fit to printable area", so
        // SCALE_ORIGINAL has no entry in the option values.
        orientationOptions = new CharSequence[] { getResources().getString(R.string.label_page_orientation_auto), getResources().getString(R.string.label_page_orientation_portrait), getResources().getString(R.string.label_page_orientation_landscape) };
        marginsOptions = new CharSequence[] { getResources().getString(R.string.label_page_margins_no), "1/4\"", "1/3\"", "1/2\"" };
        scaleOptions = new CharSequence[] { getResources().getString(R.string.label_fit_to_paper_size), getResources().getString(R.string.label_fit_to_printable_area) };
        colorOptions = new CharSequence[] { getResources().getString(R.string.label_color_option), getResources().getString(R.string.label_grayscale) };

        // One SparseArray is reused for each option; it is cleared between them, so each XOption
        // must keep its own values rather than the passed-in array.
        SparseArray<String> values = new SparseArray<String>(orientationOptions.length);

        for (int i = 0; i < orientationOptions.length; i++) {
            values.put(i, orientationOptions[i].toString());
        }
        orientation = new XOption(ORIENTATION_ID, getResources().getString(R.string.label_page_orientation), values);
        orientation.setValue(ORIENTATION_AUTO);

        // Inch values that line up by index with marginsOptions: none, 1/4, 1/3 and 1/2 inch.
        marginsValues = new float[] { 0.00f, 0.25f, 0.33333334f, 0.50f };

        values.clear();
        for (int i = 0; i < scaleOptions.length; i++) {
            values.put(i, scaleOptions[i].toString());
        }
        scale = new XOption(SCALE_ID, getString(R.string.label_printable_area), values);
        scale.setValue(SCALE_PAPER);

        values.clear();
        for (int i = 0; i < colorOptions.length; i++) {
            values.put(i, colorOptions[i].toString());
        }
        color = new XOption(COLOR_ID, getString(R.string.label_color), values);
        color.setValue(COLOR_COLOR);

        values.clear();
        for (int i = 0; i < COLUMNS_COUNT; i++) {
            values.put(i, String.valueOf(i + 1));
        }
        columns = new XOption(COLUMNS_ID, getString(R.string.label_columns), values);
        columns.setValue(0);

        if (isScanPreview==true){
            setContentView(R.layout.activity_preview_scan);
        } else if (isIntentAPIPreview) {
            setContentView(R.layout.activity_page_preview);
        } else {
            setContentView(R.layout.activity_preview);
        }

        mActivity = this;

        if (!isIntentAPIPreview) {
            horizontalListView = (HorizontalListView) findViewById(R.id.h_list_view);
            horizontalListView.setChoiceMode(HorizontalListView.ChoiceMode.MULTIPLE);
            // Tapping a thumbnail renders a full-size preview at twice the thumbnail bounds,
            // stores it in the static mPicture and opens ActivityPagePreview with the position. A
            // new render starts only when mPicture is null.
            horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    alertStatusDialog(getResources().getString(R.string.label_processing));
                    if (mPicture==null) Kernel.getPreviewService().getFullSizePreview(false, ActivityPreview.this, getPreviewPage(position,true), new PreviewService.PreviewServiceCallback() {
                        @Override
                        public void ready(PreviewService.PreviewServiceResult result) {
                            try {
                                mPicture = result.dataPicture;
                                Intent intent = new Intent();
                                intent.setClass(ActivityPreview.this, ActivityPagePreview.class);
                                intent.putExtra("page_num", position);
                                stopStatusDialog();
                                startActivity(intent);
                            } catch (Exception e) {
                                UEH.reportThrowable(e);
                                e.printStackTrace();
                            }
                        }
                    }, position);
                }
            });
            // Clears a PageView when the list moves it to its scrap heap, so recycled views start
            // empty.
            horizontalListView.setRecyclerListener(new HorizontalListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    ((PageView)view).clear();
                }
            });
            // The printer setup button is shown only on phones outside the scan preview.
            if ((!UIUtils.isTablet(this))&&(!isScanPreview))showPrinterSetupButton=true;
        }

        if (!isScanPreview) getActivityHelper().setupActionBar(getResources().getString(R.string.label_preview));

        if (type == null) type = getIntent().getStringExtra("type");

        // A result goes back to the caller by default when the activity starts with the
        // printobject or printdocument action; the "return" extra overrides this either way.
        boolean startedWithIntent = ("com.torrofen.printhand.action.printobject".equals(getIntent().getAction())) || ("com.torrofen.printhand.action.printdocument".equals(getIntent().getAction()));
        shareResult = getIntent().getBooleanExtra("return", startedWithIntent);

        // Index 1 of the returned pair gives the pager width, and index 0, minus the action bar,
        // gives the base for the pager height.
        int[] widthes = UIUtils.getScreenWidthes2(this);
        pagerWidth = widthes[1];
        pagerHeight = widthes[0] - getActivityHelper().getActionBarHeight();

        // Leaves a margin under the pager: 20 dp on tablets and 40 dp on phones. At density 2 the
        // phone case removes 80 pixels.
        if(UIUtils.isTablet(this)) {
            pagerHeight -= (int) (20 * Kernel.density);
        } else {
            pagerHeight -= (int) (40 * Kernel.density);
        }

    }

    /**
     * contextType comes from the base class and is saved here so that onRestoreInstanceState can
     * put it back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("context_type", contextType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        contextType = (ContextType) savedInstanceState.getSerializable("context_type");
    }

    /**
     * Applies options saved under getType() as alternating name and value tokens. For example,
     * "Color;1;Columns;2" sets the option shown as Color to value 1 and Columns to value 2.
     */
    protected void updateOptionsValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String params = prefs.getString(getType(), "");
        if (!params.equals("")) {
            String[] optionsStrings = params.split(";");
              for (int i = 0; i < optionsStrings.length; i += 2) {
                  for (int j = 0; j < options.size(); j++) {
                    // Matching uses the option's display name, not its id. A value is only set
                    // when it differs from the current one. A name without a following value, or a
                    // value that is not an integer, throws here.
                    if (options.get(j).getName().equals(optionsStrings[i]) && (options.get(j).getSelectedValueId() != Integer.parseInt(optionsStrings[i + 1]))) {
                        options.get(j).setValue(Integer.parseInt(optionsStrings[i + 1]));
                    }
                }
              }
        }
    }


    /**
     * Applies the stored option string with the same format and matching as updateOptionsValues;
     * an empty or missing preference leaves every option unchanged.
     */
    protected void loadOptions() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String params = prefs.getString(getType(), "");
        if (!params.equals("")) {

            String[] optionsStrings = params.split(";");
            for (int i = 0; i < optionsStrings.length; i += 2) {
                for (int j = 0; j < options.size(); j++) {
                    if (options.get(j).getName().equals(optionsStrings[i]) && (options.get(j).getSelectedValueId() != Integer.parseInt(optionsStrings[i + 1]))) {
                        options.get(j).setValue(Integer.parseInt(optionsStrings[i + 1]));
                    }
                }
            }

        }

    }

    /**
     * Subclasses rebuild their options and previews here. onResume calls it when refreshPreview is
     * set.
     */
    protected abstract void updateOptions();

    protected String getType() {
        return type;
    }

    /**
     * Builds a print-resolution page for index num using the current printer's resolution and
     * paper size. Without a printer, or if the context throws, it falls back to 100 dpi and 612 by
     * 792. Returns null when num is at or past numItems.
     */
    public IPage getPage(int num) {

        if (num < numItems) {

            int p_width = defaultPaperWidthPt;
            int p_height = defaultPaperHeigthPt;
            
            int x_dpi = 100;
            int y_dpi = 100;

            IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
            if (printer != null) {

                try {

                    x_dpi = printer.getContext().getHResolution();
                    y_dpi = printer.getContext().getVResolution();

                    p_width = printer.getContext().getPaperWidth();
                    p_height = printer.getContext().getPaperHeight();

                } catch (Exception e) {
                    UEH.reportThrowable(e);
                    e.printStackTrace();
                }
                
            }

            return createPage(num, p_width, p_height, x_dpi, y_dpi); 

        } else {
            return null;
        }
    }

    /**
     * Builds a thumbnail page bounded by the preview service's maximum size at a fixed 100 dpi.
     * With full, both bounds double, for example 710 by 920 becoming 1420 by 1840.
     */
    public IPage getPreviewPage(int num, boolean full) {

        if (num < numItems) {

            int p_width = Kernel.getPreviewService().maxWidth;
            int p_height = Kernel.getPreviewService().maxHeigth;
            if(full){
                p_width *=2;
                p_height *=2;
            }
            int dpi = 100;

            return createPreviewPage(num, p_width, p_height, dpi); 

        } else {
            return null;
        }

    }

    protected abstract IPage createPage(int num, int p_width, int p_height, int x_dpi, int y_dpi);

    protected abstract IPage createPreviewPage(int num, int p_width, int p_height, int dpi);       

    /**
     * Collects the pages to print and refills pageIndex. pagesDialogResult 0 takes every page, 1
     * takes the pages checked in the list, and any other value parses range. oddOrEven then thins
     * the result, and reverse_order flips it.
     */
    protected Vector<IPage> createPages(int pagesDialogResult, String range, int oddOrEven, boolean reverse_order) {

        // pageIndex is cleared first so that the progress callbacks only see this job's mapping.
        pageIndex.clear();
        IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
        Vector<IPage> pages = new Vector<IPage>();

        // These 96 dpi and 612 by 792 defaults apply only when no printer is selected or its
        // context throws.
        int x_dpi = 96;
        int y_dpi = 96;

        int p_width = defaultPaperWidthPt;
        int p_height = defaultPaperHeigthPt;
        if (printer != null) {

            try {

                x_dpi = printer.getContext().getHResolution();
                y_dpi = printer.getContext().getVResolution();

                p_width = printer.getContext().getPaperWidth();
                p_height = printer.getContext().getPaperHeight();

            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace();
            }

        }

        // oddOrEven 2 starts at index 1 and steps by 2, giving pages 2, 4, 6. Any other nonzero
        // value starts at index 0, giving pages 1, 3, 5. Zero takes every page.
        int start = 0;
        int inc = 1;
        if (oddOrEven == 2) {
            
            start = 1;
            inc = 2;
        
        } else if (oddOrEven != 0) {
        
            start = 0;
            inc = 2;
        
        }

        if (pagesDialogResult == 0) {

            for (int i = start; i < horizontalListView.getCount(); i = i + inc) {

                pages.add(createPage(i, p_width, p_height, x_dpi, y_dpi));
                pageIndex.add(i + 1);
                
            }

        } else if (pagesDialogResult == 1) {

            // Positions the list never recorded read as false, so unchecked and untouched pages
            // are both skipped.
            SparseBooleanArray checked = horizontalListView.getCheckedItemPositions();
            for (int i = start; i < horizontalListView.getCount(); i = i + inc) {

                if (checked.get(i)){

                    pages.add(createPage(i, p_width, p_height, x_dpi, y_dpi));
                    pageIndex.add(i + 1);

                }

            }

        } else {
                
            // Range items are separated by commas, and each is a number or a dash-joined pair.
            // With 6 pages, "1-3, 5" marks indexes 0, 1, 2 and 4.
            StringTokenizer stk = new StringTokenizer(range, ",");
            boolean[] pm = new boolean[horizontalListView.getCount()];
                
            while (stk.hasMoreTokens()) {

                String startToken = stk.nextToken();
                String endToken = "";
                // Only the first dash splits the item, so in "2-4-6" the end token "4-6" fails to
                // parse and the item becomes page 2 alone.
                int dashIndex = startToken.indexOf("-");
                if (dashIndex >= 0) {

                    endToken = startToken.substring(dashIndex + 1);
                    startToken = startToken.substring(0, dashIndex);

                } 

                startToken = startToken.trim();
                endToken = endToken.trim();

                int aa = 0;
                if (startToken.length() > 0) {
                    try {
                        aa = Integer.parseInt(startToken);
                    } catch (Exception e) {
                        // ignore
                    }
                }

                int bb = 0;
                if (endToken.length() > 0) {
                    try {
                        bb = Integer.parseInt(endToken);
                    } catch (Exception e) {
                        // ignore
                    }
                }

                // An open end copies the other side: "-4" and "4-" both become 4 to 4. A token
                // that does not parse counts as 0, so an item with neither side parsing is
                // dropped.
                if (aa == 0) {
                    aa = bb;
                }

                if (bb == 0) {
                    bb = aa;
                }

                // Reversed pairs such as "5-2" are skipped. Numbers past the document length are
                // ignored by the bound check below, so "4-99" on 6 pages marks pages 4 to 6.
                if ((aa > 0) && (bb >= aa)) {

                    for (int j = aa; j <= bb; j++) {

                        if ((j - 1) < pm.length) {
                            pm[j-1] = true;
                        }

                    }

                }

            }

            // Range marks are still filtered by the odd or even stepping, so "1-4" with even pages
            // only prints pages 2 and 4.
            for (int i = start; i < horizontalListView.getCount(); i = i + inc) {

                if (pm[i]) {

                    pages.add(createPage(i, p_width, p_height, x_dpi, y_dpi));
                    pageIndex.add(i + 1);

                }

            }

        }

        // An empty selection only shows a toast; the empty vector is still returned to the caller.
        if (pages.size() == 0) {
            Toast.makeText(this, R.string.toast_incorrect_print_range, Toast.LENGTH_LONG).show();
        }

        // Only the page vector is reversed; pageIndex keeps the order in which pages were
        // collected.
        if (reverse_order) {
            Collections.reverse(pages);
        }

        return pages;

    }

    public void initUI4Layout(ViewGroup parent, String general, String minor) {
        initUI4Layout(parent, null, general, minor);
    }

    /**
     * Fills the name lines of a dashboard panel, hiding each null text, and wires the options and
     * print buttons. In scan preview the name lines are left alone, the print button is relabelled
     * and the scan-image button is shown.
     */
    public void initUI4Layout(ViewGroup parent, String prefix, String general, String minor) {
        
        TextView previewPrefix = (TextView)parent.findViewById(R.id.preview_prefix);
        TextView previewName = (TextView)parent.findViewById(R.id.preview_name);
        TextView previewDescription = (TextView)parent.findViewById(R.id.preview_description);
        
        if (isScanPreview==true){
            ((Button)parent.findViewById(R.id.button_print)).setText(R.string.btn_scan_preview);
            parent.findViewById(R.id.button_scanimage).setVisibility(View.VISIBLE);
        }else{
            previewPrefix.setVisibility(prefix == null ? View.GONE : View.VISIBLE);
            if (prefix != null) {
                previewPrefix.setText(prefix);
            }
            previewName.setVisibility(general == null ? View.GONE : View.VISIBLE);
            if (general != null) {
                previewName.setText(general);
            }
            previewDescription.setVisibility(minor == null ? View.GONE : View.VISIBLE);
            if (minor != null) {
                previewDescription.setText(minor);
            }
        }
        
        // Panels without an options list hide the options button. Otherwise the button opens the
        // phone options screen, or the scan options screen in scan preview, with the type, context
        // type and current options.
        LinearLayout options = (LinearLayout) parent.findViewById(R.id.options);
        if (options == null) {

            parent.findViewById(R.id.button_options).setVisibility(View.GONE);

        } else {

            parent.findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("type", getType());
                    intent.putExtra("context_type", contextType);
                    intent.putExtra("is_preview", true);
                    intent.putParcelableArrayListExtra("options", getOptions());
                    if (isScanPreview == true) {
                        startActivity(intent.setClass(ActivityPreview.this, ActivityOptionsScan.class));
                    } else {
                        startActivity(intent.setClass(ActivityPreview.this, ActivityOptions.class));
                    }
                }
            });
            
        }

        preparePrintButton(parent);

    }

    /**
     * Checks whether printing may go ahead and opens the pages dialog if so. Without a printer it
     * offers printer setup and sets all three refresh flags. It returns false only when printing
     * is refused.
     */
    protected boolean checkPrm(){
        boolean ret = true;

        IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer == null) {

            new AlertDialogBuilder(mActivity, getResources().getString(R.string.label_setup_printer_first), R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    getActivityHelper().showSetupPrinterDialog(null,false);
                    refreshOptions = true;
                    refreshPreview = true;
                    refreshPaperOptions = true;
                }
            }, R.string.button_cancel)
            .show();


        } else {

            // A stored premium flag for this package name allows printing directly; otherwise the
            // stored license responses decide.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
            boolean tRy = sharedPreferences.getBoolean("premium" + PrintHand.getContext().getPackageName(), false);
            setTestOption(tRy);

            boolean show = (tRy) ? true : checkSlsLicense();

            // For the two campaign setups, a stored "online" activation value removes the
            // permission that was just granted. Any other stored value starts a background
            // transaction-details lookup.
            String company = PrintHand.getCampaignID();
            if (Company.DENOVIX.equals(company)) {
                SharedPreferences ss = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
                String actvationResult = ss.getString(Company.DENOVIX, null);
                if (actvationResult != null) {
                    if ("online".equals(actvationResult)){
                        show = false;
                    } else {
                        Kernel.TransactionDetailsThread td = new Kernel.TransactionDetailsThread(PrintHand.getOfflineTransactionID(), null, null);
                        td.start();
                    }
                }
            } else if (Company.isAvir()) {
                SharedPreferences ss = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
                String actvationResult = ss.getString(Company.AVIR, null);
                if (actvationResult != null) {
                    if ("online".equals(actvationResult)){
                        show = false;
                    } else {
                        Kernel.TransactionDetailsThread td = new Kernel.TransactionDetailsThread(PrintHand.getOfflineTransactionID(), null, null);
                        td.start();
                    }
                }
            }

            // Printer types 2 and 8 may print even when show is false. Scan preview grants the
            // permission without opening the pages dialog.
            if (show || printer.getType() == 2 || printer.getType() == 8) {

                if (!isScanPreview) doPremiumAction();

            } else {

                // The refused path depends on the campaign: one asks for an upgrade for the
                // "files" type and opens the pages dialog for other types, one shows a license
                // error, and the rest open the print-test dialog.
                ret = false;

                if (PrintHand.getCampaignID().equals("mobiroo")) {

                    if (getType().equals("files")) {

                        new AlertDialog.Builder(this)
                                .setTitle(R.string.dialog_upgrade_required)
                                .setMessage(R.string.dialog_upgrade_mobiroo)
                                .setPositiveButton(getResources().getString(R.string.button_upgrade), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        
                                        DialogFragmentPayment d = new DialogFragmentPayment(ActivityPreview.this);
                                        if (getFragmentManager()!=null){
                                            d.show(getSupportFragmentManager(),"DialogFragmentPayment");
                                        }else{
                                            d.show(getSupportFragmentManager(),"DialogFragmentPayment");
                                        }

                                    }
                                }).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }

                        }).create().show();

                    } else {

                        doPremiumAction();

                    }

                } else if (PrintHand.getCampaignID().equals("denovix")) {

                    new AlertDialogBuilder(this, getResources().getString(R.string.label_denovix_license_error), R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();

                } else {

                    // The print-test dialog is told whether it was opened from scan preview.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isScan", isScanPreview);
                    DialogFragmentPrintTest dialog = new DialogFragmentPrintTest();
                    dialog.setArguments(bundle);
                    dialog.show(getSupportFragmentManager(), DialogFragmentPrintTest.TAG);

                }

            }

        }

        return ret;
    }

    protected void preparePrintButton(ViewGroup parent) {
        parent.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPrm();
            }
        });

    }

    /**
     * Reads the stored license responses from the "SLS" preferences: "xml" holds their count and
     * "xml0" onward hold the documents. A response/info/pages_available entry sets pagesAllowed
     * and a true result only within 14400 * 2 = 28800 seconds of "SLSRenewTime".
     */
    private boolean checkSlsLicense(){


        SharedPreferences sharedPreferences = PrintHand.getContext().getSharedPreferences("SLS",0);
        int xmlNum = sharedPreferences.getInt("xml",0);
        boolean result = false;

        // With no stored responses the license check fails at once.
        if (xmlNum == 0){
            return false;
        } else{

            try {

                // Documents and nodes are read in order and result keeps the last decision, so an
                // "error" element is overridden by a later valid pages_available.
                for (int ii=0; ii<xmlNum; ii++){

                    String xmlString = sharedPreferences.getString("xml"+ii, "");

                    InputStream ins = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
                    org.w3c.dom.Document doc = XmlUtil.getDocument(ins);
                    NodeList nodes = doc.getChildNodes();

                    for (int i=0; i<nodes.getLength(); i++){

                        if (nodes.item(i).getNodeName().equals("response")){

                            NodeList elements = nodes.item(i).getChildNodes();

                            for (int j=0; j<elements.getLength(); j++){

                                if (elements.item(j).getNodeName().equals("error")){

                                    result = false;

                                }

                                if (elements.item(j).getNodeName().equals("info")){

                                    NodeList info = elements.item(j).getChildNodes();

                                    for (int k=0; k<info.getLength(); k++){

                                        if (info.item(k).getNodeName().equals("pages_available")){

                                            // A missing renewal time defaults to now, which makes
                                            // the duration 0 and the entry valid.
                                            long timeLast = sharedPreferences.getLong("SLSRenewTime",System.currentTimeMillis());
                                            long duration = (System.currentTimeMillis() - timeLast) / 1000;
                                            // the license info is valid for 8 hours after the last renewal
                                            if (duration < 14400 * 2) {
                                                pagesAllowed = Integer.valueOf(info.item(k).getTextContent());
                                                result = true;
                                            }

                                        }
                                        // Any welcome_text found is saved back to the same
                                        // preferences, even when the page allowance has expired.
                                        if (info.item(k).getNodeName().equals("welcome_text")){

                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString("welcome_text", info.item(k).getTextContent());
                                            editor.commit();
                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace();
                return false;
            }

        }

        // Any parse failure, including a non-numeric page allowance, returns false through the
        // catch above rather than reaching this line.
        return result;
    }

    /**
     * Prints the single test page with one copy. forse skips the connection check, and the
     * Runnable calls this method again with forse true when the user prints anyway from the
     * connection dialog.
     */
    public void doAdditionalAction(boolean forse) {
        IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer != null) {
            if (forse || isPrinterConnectionActivated(printer.getType(), new Runnable() {
                public void run() {
                    doAdditionalAction(true);
                };
            })) {
                Vector<IPage> pages = new Vector<IPage>(1);
                pages.add(createTestPage());
                printTestPage = true;
                printer.print("PH test page", pages, 1, printCallback);
            }
        }
    }

    /**
     * True when any option id of the current printer contains both "custom" and "roll". It is
     * false when no printer is selected.
     */
    protected boolean customRoll(){

        boolean customRoll = false;
        IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer!=null){

            List<IPrinterOption> printer_options_list = printer.getOptions();
            for (IPrinterOption iPrinterOption : printer_options_list) {
                String id = iPrinterOption.getId();
                if ((id.contains("custom"))&&(id.contains("roll"))){
                    customRoll = true;
                }
            }

        }

        return customRoll;
    }

    /**
     * Returns the printable rectangle in page pixels from the margins option. For example, with
     * dpi 300, a 1/3-inch margin is 100 pixels, so a 2550 by 3300 page gives (100, 100, 2450,
     * 3200). Without a margins option the rectangle stays empty at (0, 0, 0, 0).
     */
    protected Rect calculateMargins(int pageNumber, int p_width, int p_height, int dpi) {


        boolean customRoll = customRoll();
        int m = 0;
        Rect m_rect = new Rect();

        for (XOption option : options) {

            if (option.getId().equals(ActivityPreview.MARGINS_ID)) {

                if (option.getSelectedValueId() == ActivityPreview.MARGINS_1_4_INCH) {
                    m = dpi / 4;
                } else if (option.getSelectedValueId() == ActivityPreview.MARGINS_1_3_INCH) {
                    m = dpi / 3;
                } else if (option.getSelectedValueId() == ActivityPreview.MARGINS_1_2_INCH) {
                    m = dpi / 2;
                }

                int left = m;
                int top = m;
                int right = p_width - m;
                int bottom = p_height - m;

                // On a custom roll, pages join without inner margins: the first of several pages
                // keeps only its top margin, middle pages lose both top and bottom, and the last
                // page keeps only its bottom margin.
                if (customRoll) {
                    if ((pageNumber == 0)&&(numItems>1)){
                        bottom = p_height;
                    }
                    if ((pageNumber > 0) && (pageNumber < (numItems-1))){
                        top = 0;
                        bottom = p_height;
                    }
                    if ((pageNumber > 0) && (pageNumber == (numItems-1))){
                        top = 0;
                    }
                }

                m_rect.set(left, top, right, bottom);

            }

        }

        return m_rect;
    }

    /**
     * Builds the one-page test job from the image service's test image. pageIndex becomes [1] so
     * that progress reports name page 1.
     */
    protected IPage createTestPage() {

        pageIndex.clear();
        pageIndex.add(1);

        IPage page = new IPage() {

            // Source row reached by the previous getBitmapFragment call. Fragments of one page
            // must be asked for from top to bottom, because each call continues from this row.
            private float i_top;

            // Records a 300 dpi picture of the paper with the test image centred inside a
            // quarter-inch (75 pixel) margin.
            @Override
            public Picture getPicture() {

                int pageWidth = defaultPaperWidthPt;
                int pageHeight = defaultPaperHeigthPt;

                int dpi = 300;

                Bitmap bmp = Kernel.getImageService().getTestImage();

                int m = dpi / 4;

                int p_width = pageWidth;
                int p_height = pageHeight;

                IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
                if (printer != null) {

                    try {

                        // Paper points become 300 dpi pixels: 612 * 300 / 72 = 2550 and 792 * 300
                        // / 72 = 3300.
                        p_width = printer.getContext().getPaperWidth() * dpi / 72;
                        p_height = printer.getContext().getPaperHeight() * dpi / 72;

                    } catch (Exception e) {
                        UEH.reportThrowable(e);
                        e.printStackTrace();
                    }

                }

                int image_width = 0;
                int image_height = 0;

                if (bmp != null) {

                    image_width = bmp.getWidth();
                    image_height = bmp.getHeight();

                }

                int f_width = image_width;
                int f_height = image_height;

                // The frame f_width by f_height starts at the image's own size, so the image is
                // drawn at its pixel size rather than scaled to the paper.
                if (((f_width > f_height) && ((double)f_width/(double)f_height <= (double)image_width/(double)image_height)) || ((f_width <= f_height) && ((double)f_width/(double)f_height <= (double)image_width/(double)image_height))) {

                    int r_width = image_width * f_height / image_height;
                    int d = r_width - f_width;
                    image_width -= d * image_height / f_height / 2 * 2;

                } else {

                    int r_height = image_height * f_width / image_width;
                    int d = r_height - f_height;
                    image_height -= d * image_width / f_width / 2 * 2;

                }

                // An image wider than the printable width is shifted left by half the overflow to
                // centre it. With a 2600-pixel image and 2550 - 150 = 2400 printable, the overflow
                // is 200 and f_x = -100.
                int f_x = f_width - (p_width - 2 * m);
                if (f_x < 0) {
                    f_x = 0;
                } else {
                    f_x = -f_x / 2;
                }

                int f_y = f_height - (p_height - 2 * m);
                if (f_y < 0) {
                    f_y = 0;
                } else {
                    f_y = -f_y / 2;
                }

                Picture page = new Picture();

                Paint p = newPaint();

                Canvas canvas = page.beginRecording(p_width, p_height);
                canvas.drawColor(Color.WHITE);

                canvas.save();

                canvas.drawBitmap(bmp, new Rect(0, 0, image_width, image_height), new Rect(f_x + m, f_y + m, f_x + m + f_width, f_y + m + f_height), p);

                canvas.restore();

                // The white margin bands are painted over the image afterwards, which crops any
                // part of it that spills into the margins.
                Paint rp = newPaint();
                rp.setColor(Color.WHITE);
                rp.setStyle(Paint.Style.FILL);
                canvas.drawRect(new Rect(0, 0, p_width, m), rp);
                canvas.drawRect(new Rect(0, p_height - m, p_width, p_height), rp);
                canvas.drawRect(new Rect(0, 0, m, p_height), rp);
                canvas.drawRect(new Rect(p_width - m, 0, p_width, p_height), rp);

                page.endRecording();

                return page;

            }

            // Renders only the rectangle fragmentP of the test page, at the printer's horizontal
            // resolution, into a new ARGB bitmap the size of that rectangle.
            @Override
            public Bitmap getBitmapFragment(Rect fragmentP) {

                // Copied so that the caller's rectangle is never changed.
                Rect fragment = new Rect(fragmentP);
                Bitmap xbmp = Bitmap.createBitmap(fragment.width(), fragment.height(), Bitmap.Config.ARGB_8888);

                int pageWidth = defaultPaperWidthPt;
                int pageHeight = defaultPaperHeigthPt;

                int x_dpi = 300;

                Bitmap bmp = Kernel.getImageService().getTestImage();

                // The margin is a quarter inch at the resolution in use, for example 150 pixels at
                // 600 dpi.
                int m = x_dpi / 4;

                int p_width = pageWidth;
                int p_height = pageHeight;

                IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
                if (printer != null) {

                    try {

                        x_dpi = printer.getContext().getHResolution();
                        int y_dpi = printer.getContext().getVResolution();

                        p_width = printer.getContext().getPaperWidth() * x_dpi / 72;
                        p_height = printer.getContext().getPaperHeight() * y_dpi / 72;

                        m = x_dpi / 4;

                    } catch (Exception e) {
                        UEH.reportThrowable(e);
                        e.printStackTrace();
                    }

                }

                int image_width = 0;
                int image_height = 0;

                if (bmp != null) {

                    image_width = bmp.getWidth();
                    image_height = bmp.getHeight();

                }

                int f_width = image_width;
                int f_height = image_height;

                int f_x = f_width - (p_width - 2 * m);
                if (f_x < 0) {
                    f_x = 0;
                } else {
                    f_x = -f_x / 2;
                }

                int f_y = f_height - (p_height - 2 * m);
                if (f_y < 0) {
                    f_y = 0;
                } else {
                    f_y = -f_y / 2;
                }

                Paint p = newPaint();
                Canvas canvas = new Canvas(xbmp);
                canvas.drawColor(Color.WHITE);

                RectF dst = new RectF(f_x + m, f_y + m, f_x + m + image_width, f_y + m + image_height);

                // Source rows per destination row; dst is still image-sized at this point, so the
                // ratio is 1.
                float aspect = (float)image_height / dst.height();

                if (dst.intersect(new RectF(fragment))) {

                    // A fragment at the top of the page restarts the source at row 0.
                    if (fragment.top == 0) {
                        i_top = 0;
                    }

                    // The source strip has the height of the visible part of dst, continues from
                    // where the previous fragment stopped, and moves i_top on to its bottom.
                    float i_left = 0;
                    float i_right = image_width;
                    float i_bottom = i_top + dst.height() * aspect;

                    RectF source = new RectF(i_left, i_top, i_right, i_bottom);
                    i_top = i_bottom;

                    // Moves the clipped target into the fragment bitmap's own coordinates.
                    dst.offsetTo(dst.left - fragment.left, dst.top - fragment.top);

                    Matrix matrix = new Matrix();
                    // FILL stretches the source strip exactly onto the visible target, with no
                    // aspect correction.
                    matrix.setRectToRect(source, dst, Matrix.ScaleToFit.FILL);

                    canvas.drawBitmap(bmp, matrix, p);

                }

                return xbmp;

            }

        };

        return page;

    }

    /**
     * When tRy is true, stores characters 4 to 18 of the package name in default preferences. A
     * package name shorter than 19 characters makes substring throw.
     */
    private void setTestOption(boolean tRy){
        PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
        if (tRy){
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
            editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
            editor.commit();
        }
    }

    /**
     * Opens the pages dialog, telling it whether any thumbnail is checked, whether a range can be
     * entered (more than one page) and the page allowance.
     */
    public void doPremiumAction() {

        boolean some_pages_selected = false;
        SparseBooleanArray checked = horizontalListView.getCheckedItemPositions();
        for (int i = 0; i < horizontalListView.getCount(); i++) {
            if (checked.get(i)) {
                some_pages_selected = true;
            }
        }

        // The dialog fragment is created once and reused; afterwards only its argument bundle is
        // updated before it is shown again.
        if (dialogFragmentPages == null) {
            dialogFragmentPages = DialogFragmentPages.newInstance(some_pages_selected, horizontalListView.getCount() > 1 ? true : false, pagesAllowed);
        } else {

            Bundle args = dialogFragmentPages.getArguments();
            args.putBoolean("some_pages_selected", some_pages_selected);
            args.putBoolean("print_range_enabled", horizontalListView.getCount() > 1 ? true : false);
            args.putInt("page_allowed", pagesAllowed);

        }
        // The isAdded check stops a second show while the dialog is already attached.
        if (!dialogFragmentPages.isAdded()) {

            dialogFragmentPages.show(getSupportFragmentManager(), "dialog");

        }
    }

    /**
     * Rebuilds the panels for the new orientation without recreating the activity; intent-API
     * previews have no panels to rebuild.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!isIntentAPIPreview) initUI(newConfig.orientation);

    }

    /**
     * Resizes the thumbnails to the paper shape and gives the list a fresh adapter. With
     * pagerHeight 1000 and density 2, maxHeigth is 920 and, for 612 by 792 paper, maxWidth is 920
     * * 0.773 = 710.
     */
    protected void createOrRefreshPreviews() {

        int w = defaultPaperWidthPt;
        int h = defaultPaperHeigthPt;

        // ratio is first set from the defaults so that it is valid when no printer is selected or
        // the context throws.
        ratio = (float)w/(float)h;

        IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer != null) {

            try {

                w = printer.getContext().getPaperWidth();
                h = printer.getContext().getPaperHeight();
                
                if (w < h){
                    ratio = (float)w/(float)h;
                }else{
                    ratio = (float)h/(float)w;
                }

            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace();
            }

        }

        // These bounds are also read by getPreviewPage, so they must be set before the adapter
        // asks for pages.
        Kernel.getPreviewService().maxHeigth = pagerHeight - (int) (40 * Kernel.density);
        Kernel.getPreviewService().maxWidth = (int) (Kernel.getPreviewService().maxHeigth * ratio);

        int orientation = 0;
        for (XOption option : options) {

            if (option.getId().equals(ActivityPreview.ORIENTATION_ID)) {
                orientation = option.getSelectedValueId();
            }

        }

        int height = Kernel.getPreviewService().maxHeigth;
        int width = Kernel.getPreviewService().maxWidth;

        // Thumbnail sides swap when the orientation option contradicts the paper shape, such as
        // portrait paper with landscape chosen. Auto keeps the paper's own shape.
        if (((w < h) && (orientation == ActivityPreview.ORIENTATION_LANDSCAPE)) || ((w > h) && (orientation == ActivityPreview.ORIENTATION_PORTRAIT))) {
            int x = width;
            width = height;
            height = x;
        }

        // Pending renders and cached previews belong to the old size and are dropped before the
        // new adapter is set.
        RenderManager.cancelAll();
        RenderManager.clearCache();

        // The list's scroll and selection state is saved before the adapter changes and restored
        // afterwards.
        if (!isIntentAPIPreview) {
            Parcelable state = horizontalListView.onSaveInstanceState();
            previewAdapter = new PreviewAdapter(this, new PreviewAdapter.IPageGetter() {
                @Override
                public IPage get(int num) {
                    return getPreviewPage(num,false);
                }
            }, numItems, width, height);
            previewAdapter.scanPreview = isScanPreview;
            horizontalListView.setAdapter(previewAdapter);

            horizontalListView.onRestoreInstanceState(state);
        }
    }


    /**
     * Pending renders stop and the cache is cleared so that no work outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        dialogFragmentPages = null;
        RenderManager.cancelAll();
        RenderManager.clearCache();
        if (!isIntentAPIPreview) horizontalListView.setAdapter(null);

    }

    /**
     * Applies the refresh requests left by other screens, then the keep-screen-on preference.
     * Paper auto-selection runs only when both refresh flags are set and the context type is
     * DEFAULT.
     */
    public void onResume() {
        super.onResume();
        if (refreshPreview) {

            updateOptions();
            refreshPreview = false;

        }
        if (refreshOptions) {

            if (refreshPaperOptions){

                if (contextType == ContextType.DEFAULT){

                    IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
                    if (printer != null) {
                        try {
                            printer.paperAutoSelect(0, 0, contextType);
                        } catch (Exception e) {
                            UEH.reportThrowable(e);
                            e.printStackTrace();
                        }
                    }

                }

            refreshPaperOptions = false;
            }

            // refreshOptions is cleared after initUI, so the panel is rebuilt once per request.
            if (!isIntentAPIPreview) initUI(getResources().getConfiguration().orientation);
            refreshOptions = false;

        }

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(KEEP_SCREEN_ON, true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    /**
     * Shows the side panel in landscape or the top and bottom panels in portrait, fills the
     * options area and sizes the page list. It does nothing while the activity is finishing.
     */
    public void initUI(int orientation) {

        if (!isFinishing()) {

            landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

            findViewById(R.id.preview_dashboard_v).setVisibility(landscape ? View.VISIBLE : View.GONE);

            findViewById(R.id.preview_dashboard_top_h).setVisibility(!landscape ? View.VISIBLE : View.GONE);
            findViewById(R.id.preview_dashboard_bottom_h).setVisibility(!landscape ? View.VISIBLE : View.GONE);

            ViewGroup parent = (ViewGroup) findViewById(landscape ? R.id.preview_dashboard_v : R.id.preview_dashboard_h);

            // A panel with a LinearLayout gets one read-only row per printer option, then one per
            // preview option. A row that throws is reported and skipped.
            LinearLayout options = (LinearLayout) parent.findViewById(R.id.options);
            if (options != null) {

                options.removeAllViews();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
                if (printer != null) {

                    List<IPrinterOption> parameters = printer.getOptions();
                    for (IPrinterOption option : parameters) {

                        try {

                            ViewGroup optionView = (ViewGroup) inflater.inflate(R.layout.preview_option, null);
                            ((TextView) optionView.findViewById(R.id.item_name)).setText(option.getName() + ":");
                            ((TextView) optionView.findViewById(R.id.item_value)).setText(printer.getOptionValue(option).getName());
                            options.addView(optionView);

                        } catch (Exception e) {
                            UEH.reportThrowable(e);
                        }

                    }

                }

                List<XOption> parameters = getOptions();
                for (XOption parameter : parameters) {

                    try {
                        
                        ViewGroup optionView = (ViewGroup) inflater.inflate(R.layout.preview_option, null);
                        ((TextView) optionView.findViewById(R.id.item_name)).setText(parameter.getName() + ":");
                        ((TextView) optionView.findViewById(R.id.item_value)).setText(parameter.getSelectedValue());
                        options.addView(optionView);

                    } catch (Exception e) {
                        UEH.reportThrowable(e);
                    }

                }

            } else {

                // Panels without that list host a FragmentOptions. Landscape removes the fragment
                // from the horizontal holder and puts a new one in the vertical holder; portrait
                // does the opposite.
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                FragmentOptions fragmentOptionsV = (FragmentOptions) supportFragmentManager.findFragmentById(R.id.fragment_options_holder_v);
                FragmentOptions fragmentOptionsH = (FragmentOptions) supportFragmentManager.findFragmentById(R.id.fragment_options_holder_h);

                FragmentTransaction ft = supportFragmentManager.beginTransaction();

                FragmentOptions fragmentOptions = (landscape) ? fragmentOptionsH : fragmentOptionsV;
                if (fragmentOptions != null) {
                    ft.remove(fragmentOptions);
                }

                fragmentOptions = FragmentOptions.newInstance(getType(), getOptions(), contextType);
                ft.replace((landscape) ? R.id.fragment_options_holder_v : R.id.fragment_options_holder_h, fragmentOptions);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commitAllowingStateLoss();

            }

            // setting pages holder params
            ViewGroup.LayoutParams params = horizontalListView.getLayoutParams();

            // In landscape the list gets the screen width minus 240 dp for the side panel, capped
            // at pagerWidth, and fills the height. In portrait it takes the full width and
            // pagerHeight.
            int width = UIUtils.getScreenWidth(this);
            params.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : pagerHeight;

            if (landscape) {
                width = Math.min(width - (int) (240.0f * Kernel.density), pagerWidth);
            }
            params.width = width;
            horizontalListView.setLayoutParams(params);

        }

    }


    /**
     * Pages dialog entry point. It always prints with the connection check enabled.
     */
    public void doPositivePagesDialogClick(int pages, String range, int oddOrEven, int copies, boolean reverse_order) {

        print(pages, range, oddOrEven, copies, true, reverse_order);

    }

    /**
     * Picks a label string from the kind of the printer's first transport, so the transport list
     * must not be empty.
     */
    public String checkPrinter(final IPrinter printer, boolean test) {

        if (test) {

            // For a test print, a positive count from getFPC gives "print_local_test_page";
            // otherwise the cloud-print suffix decides between the cloud and local free labels.
            return (PrintHand.getFPC() > 0)? "print_local_test_page" : (((ITransportType) printer.getTransportTypeList().get(0)).getId().endsWith("cloudprint.google.") ? "print_cloud_free" : "print_local_free");

        } else {

            return ((((ITransportType) printer.getTransportTypeList().get(0)).getId().endsWith(".local.")) || (((ITransportType) printer.getTransportTypeList().get(0)).getId().startsWith("smb://")) ? "print_local" : (((ITransportType) printer.getTransportTypeList().get(0)).getId().endsWith("cloudprint.google.")) ? "print_cloud" : "print_remote");

        }

    }

    /**
     * Sends the job to the current printer. If the connection check shows a dialog, the Runnable
     * reruns this call with checkConnection false once the user chooses to print anyway.
     */
    private void print(final int pages, final String range, final int oddOrEven, final int copies, boolean checkConnection, final boolean reverse_order) {

        final IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer != null) {
            if (!checkConnection || isPrinterConnectionActivated(printer.getType(), new Runnable() {
                public void run() {
                    print(pages, range, oddOrEven, copies, false, reverse_order);
                }
            })) {

                // Cleared before the job starts so that the callbacks treat it as a normal print.
                printTestPage = false;
                logPrint();

                printer.print("PH type " + getType(), createPages(pages, range, oddOrEven, reverse_order), copies, printCallback);

            }
        }

    }

    /**
     * Returns false and shows a dialog when the printer's connection is not ready; other printer
     * types always pass. The action runs only from the dialog's print-anyway button or its
     * don't-show checkbox.
     */
    private boolean isPrinterConnectionActivated(int type, final Runnable action) {
        switch (type) {
            case 0:
            case 3:
            case 9:
            case 10:
                // Types 0, 3, 9 and 10 need Wi-Fi or tethering. With ethernet active, the user may
                // still print anyway; type 3 gets the SMB wording.
                if (!Utils.isWifiActivated(this) && !Utils.isTetheringActive(this)) {
                    if (Utils.isEthernetActive(mActivity)) {
                        new AlertDialogBuilder(this, getResources().getString(((type == 0 || type == 9 || type == 10) ? R.string.label_ethernet_enabled_wifi_required : R.string.label_ethernet_enabled_smb_wifi_required)), R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        }, R.string.button_cancel)
                        .addDontShowCheckBox(getResources().getString(R.string.label_check_dontshow) + ", " + getResources().getString(R.string.button_print_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new AlertDialogBuilder.OnDontShowListener() {
                            public void onDontShow() {
                                if (action != null) {
                                    action.run();
                                }
                            }
                        }).setCancelable(false).setNeutralButton(R.string.button_print_anyway, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (action != null) {
                                            action.run();
                                        }
                                        dialog.cancel();
                                    }
                                }).show();
                    } else {
                        new AlertDialogBuilder(this, getResources().getString(type == 0 || type == 9 || type == 10 ? R.string.label_wifi_required : R.string.label_smb_wifi_required), R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        }, R.string.button_cancel).show();
                    }
                    // Returns false even when the dialog later runs action, since that rerun
                    // happens through the Runnable.
                    return false;
                }
                break;

            // Type 1 needs Bluetooth. For one campaign the dialog only closes; otherwise it offers
            // the Bluetooth settings.
            case 1:
                if (!Utils.isBluetoothActivated(this)) {
                    if (PrintHand.getCampaignID().equals("enginasion")) {
                        new AlertDialogBuilder(mActivity, getResources().getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }, 0).show();
                    } else {
                        new AlertDialogBuilder(mActivity, getResources().getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(Intent.createChooser(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), getResources().getString(R.string.error_open_bluetooth_settings)));
                            }
                        }, R.string.button_cancel).show();
                    }
                    return false;
                }
                break;

        }

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        getActivityHelper().setupSubActivity();

    }

    /**
     * Paint for page output: bitmap filtering on, anti-aliasing and dither off, linear and
     * subpixel text on.
     */
    public static final Paint newPaint() {
        Paint p = new Paint();
        p.setAntiAlias(false);
        p.setLinearText(true);
        p.setSubpixelText(true);
        p.setFilterBitmap(true);
        p.setDither(false);
        return p;
    }

    /**
     * Full-size preview passed from the thumbnail click to ActivityPagePreview through this static
     * field rather than through the intent.
     */
    static Picture mPicture;
    /**
     * Called by print just before the job is sent.
     */
    protected abstract void logPrint();


}
