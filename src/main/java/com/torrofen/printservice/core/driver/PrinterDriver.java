/*
 * Abstract serializable base for printer drivers that keeps a printer's name, address, model data,
 * transport, Android context and three parameter sets. The current content type picks which set
 * getParameters and setParameters use: files, images or the default set. applyParameters adds a
 * copy of one list parameter to all three sets. checkLicense lets printing go ahead when the
 * premium check passes and otherwise reports a free-version error to the listener. The context and
 * transport are transient, so serialization leaves them out.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.printerparameters.FileParameterSet;
import com.torrofen.printservice.core.printerparameters.ImageParameterSet;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.ParameterSet;
import com.torrofen.printservice.core.transport.Transport;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

public abstract class PrinterDriver implements Serializable {
	/**
	 * Starts as DEFAULT, so defaultParams is the active set until setContentType changes it.
	 */
	private ContextType contentType = ContextType.DEFAULT;
	
	/**
	 * Transient, so it is null after deserialization until something assigns it again; isPremium
	 * reads preferences and the package name through it.
	 */
	public transient Context context;
	
	protected transient Transport transport;
	
	protected String address;
	protected String name;
	protected String model;
	protected String manufacturer;
	
	public ParameterSet defaultParams = new ParameterSet();
	public ParameterSet fileParams = new FileParameterSet();
	public ParameterSet imageParams = new ImageParameterSet();
	
	public PrinterDriver(String name, String address, Transport transport, Context context) {
		this.name = name; 
		this.address = address;
		this.transport = transport;
		this.context = context;
	}
	
	public ParameterSet getParameters() {
		return getParameters(contentType);
	}

	public ContextType getContentType() {
		return contentType;
	}
	
	/**
	 * True when the stored "result" preference is "255" or "100", or when the package name
	 * contains any of the listed prefixes; a missing preference reads as an empty string and
	 * matches neither value.
	 */
	private boolean isPremium() {
		String result = PreferenceManager.getDefaultSharedPreferences(context).getString("result", "");
		return (
				result.equals("255") 
				|| result.equals(String.valueOf(100))
				|| context.getPackageName().contains("com.torrofen.printhand.premium") 
				|| context.getPackageName().contains("com.torrofen.printhand") 
				|| context.getPackageName().contains("com.hammermill.premium") 
				|| context.getPackageName().contains("com.happy2print.premium")
		);
	}
	
	public String getName2() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}
	
	boolean isNotNorthAmericanLocale() {
		return !isNorthAmericanLocale();
	}
	
	/**
	 * The two campaign ids always give false; otherwise only an exact match with en_CA, fr_CA or
	 * en_US gives true, so es_US or en_GB give false.
	 */
	boolean isNorthAmericanLocale() {
		String campaignID = PrintersManager.getCampaignId();
		Locale locale = Locale.getDefault();

		return !campaignID.equals("thermofisher")
			&& !campaignID.equals("australian_post")
			&& (locale.equals(Locale.CANADA)
				|| locale.equals(Locale.CANADA_FRENCH)
				|| locale.equals(Locale.US));
	}
	
	/**
	 * FILES maps to fileParams, IMAGES to imageParams, and every other value, DEFAULT included, to
	 * defaultParams; a null type makes the switch throw NullPointerException.
	 */
	public ParameterSet getParameters(ContextType contentType) {
		switch (contentType) {
		case FILES:
			return fileParams;
		case IMAGES:
			return imageParams;
		default:
			return defaultParams;
		}
	}
	
	public void setContentType(ContextType type) {
		contentType = type;
	}
	
	public void setTransport(Transport transport) {
		this.transport = transport;
	}
	
	/**
	 * copy() is called once per set, so each of the three sets receives its own result of the call
	 * rather than one shared object.
	 */
	protected void applyParameters(ListParameter parameter) {
		defaultParams.addParameter(parameter.copy());
		fileParams.addParameter(parameter.copy());
		imageParams.addParameter(parameter.copy());
	}
	
	public void setManufacturerAndModel(String manufacturer, String model) {
		this.manufacturer = manufacturer;
		this.model = model;
	}
	
	/**
	 * On the free path the result is set on the PRINTING_ERROR stage object before the listener
	 * hears of it, with pages.size() and 0 as the counts; listener must then be non-null.
	 */
	public boolean checkLicense(Vector<Page> pages, int total, PrintListener listener) {
		if (isPremium()) {
			return true;
		} else {
			OperationStage o = OperationStage.PRINTING_ERROR;
			o.setResult(PrintResult.ERROR_FREE_VERSION);
			listener.onProgress(o, pages.size(), 0);			
			return false;
		}
	}
	
	/**
	 * No-op hooks; subclasses may override them to react to status values or messages.
	 */
	public void onStatus(int status0, int status1, int status2) {}
	
	/**
	 * Writes into whichever set the current content type selects, so a value set while IMAGES is
	 * active leaves fileParams and defaultParams unchanged.
	 */
	public void setParameters(int key, int value) {
		getParameters().setValue(key, value);
	}

	public void onMessage(String message) {
		
	}
	
	@Deprecated
	protected PaperSizeParameter selectByLocale(PaperSizeParameter european, PaperSizeParameter northAmerican) {
		// For example, with locale en_US and any other campaign id this returns northAmerican.
		return (isNorthAmericanLocale()) ? northAmerican : european;
	}
	
}
