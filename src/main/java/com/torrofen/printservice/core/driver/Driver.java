/*
 * Base class for printer drivers, holding the printer identity, credentials, transport and one
 * printer context per ContextType. The constructor fills all three contexts and selects DEFAULT,
 * so getCurrentContext and setContextValue act on whichever context setContextType last chose.
 * Subclasses register options through applyOption, which spreads each option over every context.
 * print here only runs a license gate and returns true when printing may go on.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.preference.PreferenceManager;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterContext;
import com.torrofen.printservice.core.printerparameters.PrinterContextFiles;
import com.torrofen.printservice.core.printerparameters.PrinterContextImages;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.transport.Transport;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public abstract class Driver implements Serializable  {
	
	protected String pid;
	protected String login = null;
	protected String password = null;
	protected String printerName;
	
	public Map<ContextType, PrinterContext> printerContexts = new EnumMap<ContextType, PrinterContext>(ContextType.class);
    private ContextType contextType;
    
    /**
     * Transport and Context are transient, so a deserialized driver has them null until
     * setTransport and the context field are set again.
     */
    protected transient Transport transport;
	public transient Context context;
	private String printJobName;

	public String getPid() {
		return pid;
	}

	public String getPrinterName() {
		return printerName;
	}
	
	public Driver(String pid, String printerName, Transport transport, Context context) {
		this.pid = pid;
		this.printerName = printerName;
		this.transport = transport;
		this.context = context;
		contextType = ContextType.DEFAULT;
		// All three entries must exist because applyOption and getCurrentContext assume every key
		// is present.
		printerContexts.put(ContextType.DEFAULT, new PrinterContext(ContextType.DEFAULT));
		printerContexts.put(ContextType.FILES, new PrinterContextFiles());
		printerContexts.put(ContextType.IMAGES, new PrinterContextImages());
	}
	
	public PrinterContext getCurrentContext() {
		return printerContexts.get(contextType);
	}
	
	public ContextType getContextType() {
		return contextType;
	}

	public void setContextType(ContextType contextType) {
		this.contextType = contextType;
	}
	
	public PrinterContext getContext(ContextType contextType) {
		return printerContexts.get(contextType);
	}
	
	public void setTransport(Transport transport) {
		this.transport = transport;
	}
	
	protected void applyOption(PrinterOption option) {
		// DEFAULT keeps the passed object, while the other contexts get separate copy() results
		// rather than the same instance.
		printerContexts.get(ContextType.DEFAULT).addOption(option);
		printerContexts.get(ContextType.FILES).addOption(option.copy());
		printerContexts.get(ContextType.IMAGES).addOption(option.copy());
	}
	
	public void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}
	
	public void setPrintJobName(String printJobName) {
		this.printJobName = printJobName;
	}
	
	public boolean print(Vector<Page> pages, int copies, PrintJob printJob) {
		if (!isPrintAllowed()) {
			// Result constants are shared singletons, so setting the type here changes it for
			// every later user of PRINTING_ERROR.
			Result result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_FREE_VERSION);
			printJob.finish(result, pages.size(), 0);
			return false;
		}
		return true;
	}
	
	private boolean isPrintAllowed() {
		// Reads the stored "result" preference, defaulting to the empty string; either of two
		// stored numeric strings allows printing outright.
		String result = PreferenceManager.getDefaultSharedPreferences(context).getString("result", "");
		if (result.equals(String.valueOf(255)) || result.equals(String.valueOf(100))) {
			return true;
		}
		// Otherwise printing is allowed when the app's package name contains any of four fixed
		// package names; because contains is used, a longer name that includes one of them also
		// matches.
		return context.getPackageName().contains("com.torrofen.printhand.premium") || context.getPackageName().contains("com.torrofen.printhand") || context.getPackageName().contains("com.hammermill.premium") || context.getPackageName().contains("com.happy2print.premium");
	}
	
	public void onPrintProgress(final int copy, final int sentJobs, final int pagesSent) {
	}
	
	public void setContextValue(int field, int value) {
		getCurrentContext().setValue (field, value);
	}
	
	public static class PictureCanvas extends Canvas {
		public PictureCanvas(Bitmap bitmap) {
			super(bitmap);
		}
		@Override
		public void drawPicture(Picture picture) {
			picture.draw(this);
		}
	}

	protected Paper selectPaper(Paper standardPaper, Paper americanPaper) {
		Locale currentLocale = Locale.getDefault();
		// American paper is chosen only for Canadian or US locales and only when the brand is
		// neither listed value; for example Locale.US with any other brand returns americanPaper,
		// while Locale.UK always gets standardPaper.
		boolean isUnitedStates = !PrintersManager.getBrand().equals("thermofisher") && !PrintersManager.getBrand().equals("australian_post");
		if (currentLocale.equals(Locale.CANADA) || currentLocale.equals(Locale.CANADA_FRENCH) || currentLocale.equals(Locale.US)) {
			if (isUnitedStates) {
				return americanPaper;
			}
		}
		return standardPaper;
	}
}
