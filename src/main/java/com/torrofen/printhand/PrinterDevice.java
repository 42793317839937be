/*
 * Represents a printer entry that holds only a name, owner, type number and description. Most
 * Printer methods return null or false or do nothing, and the methods under the engine's names
 * forward to the older-named ones, so both give the same empty answers. The object crosses Android
 * components as a Parcelable, packed into one array of four strings.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.DriverConfig;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Printer;

import java.util.List;
import java.util.Vector;

public class PrinterDevice implements Printer, Parcelable {
	
	public String name;
	public String owner;
	public int type;
	public String description;
	
	/**
	 * Owner and description start as null; only description can be changed later, through
	 * setDescription.
	 */
	public PrinterDevice(String name, int type) {
		this.name = name;
		this.owner = null;
		this.type = type;
		this.description = null;
	}
	
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}


	/**
	 * Returns null rather than an empty list, so callers must check before iterating.
	 */
	public List<Parameter> getParameters(Option option) {
		return null;
	}


	public Parameter getParameter(Option option) {
		return null;
	}


	public boolean setParameter(Option option, Parameter parameter) {
		return false;
	}


	@Override
	public String getName() {
		return name;
	}

	public String getModel() {
		return null;
	}


	public String getAddress() {
		return null;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public int getType() {
		return type;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	static final String[] PRINTER_TYPES = {
		"wifi", 
		"bluetooth",
		"remote",
		"cloud",
		"usb",
		"PHClient",
		"business",
		"wifidirect"
	};
	
	/**
	 * Sends nothing and makes no call on the listener.
	 */
	@Override
	public void print(String documentName, Vector<Page> pages, int immediate,
			PrintListener listener) {
		
	}


	public void setContextType(ContextType type) {
	}


	public List<DiscoveredDevice> getDiscoveredDevices() {
		return null;
	}

	
	public void setProgress(int progress, int max) {

	}

	@Override
	public DriverConfig getDriverConfig() {
		
		return null;
	}


	public void installDriver(int source, DriverInstallListener listener) {
		
	}

	
	@Override
	public List<Option> getOptions() {
		return null;
	}

	
	// The engine's names for the same members; this placeholder row has no driver or transport.

	@Override
	public String getDriverReadableName() {
		return null;
	}

	@Override
	public String getTransportName() {
		return null;
	}

	/**
	 * Forwards to getDiscoveredDevices, which returns null here.
	 */
	@Override
	public List<DiscoveredDevice> getTransports() {
		return getDiscoveredDevices();
	}

	@Override
	public List<Parameter> getOptionValues(Option option) {
		return getParameters(option);
	}

	@Override
	public Parameter getOptionValue(Option option) {
		return getParameter(option);
	}

	@Override
	public boolean setOptionValue(Option option, Parameter parameter) {
		return setParameter(option, parameter);
	}

	/**
	 * The index is passed through unchanged as the install source argument.
	 */
	@Override
	public void startTransportAsync(int index, DriverInstallListener listener) {
		installDriver(index, listener);
	}

	@Override
	public void selectOptionType(ContextType type) {
		setContextType(type);
	}

	@Override
	public void applyDriverSettings(int type, int value) {
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
		@Override
		public PrinterDevice createFromParcel(Parcel source) {
			return new PrinterDevice(source);
		}
		
		@Override
		public PrinterDevice[] newArray(int size) {
			return new PrinterDevice[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type number travels as decimal text so that all four fields fit one string array; a
		// null owner or description is written as null.
		dest.writeStringArray(new String[] {name, owner, Integer.toString(type), description});
	}
	
	public PrinterDevice(Parcel in) {
		// The array length must match the four strings written, in the order name, owner, type,
		// description.
		String[] strings = new String[4];
		in.readStringArray(strings);
		name = strings[0];
		owner = strings[1];
		// Turns the text back into the type number that writeToParcel wrote.
		type = AppUtils.parseIntSafe(strings[2]);
		description = strings[3];
	}



}
