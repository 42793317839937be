package com.torrofen.printservice;

import java.util.List;
import java.util.Vector;

/**
 * A printer the user can choose: its addresses, its driver's options and the print job entry.
 * getType returns one of the IPrinter TYPE constants.
 */
public interface Printer {
	String getDriverReadableName();

	String getTransportName();

	List<DiscoveredDevice> getTransports();

	String getDescription();

	void setDescription(String description);

	String getName();

	List<Option> getOptions();

	String getOwner();

	int getType();

	DriverConfig getDriverConfig();

	/**
	 * The option getters and setter work on the options of the current content type.
	 */
	List<Parameter> getOptionValues(Option option);

	Parameter getOptionValue(Option option);

	boolean setOptionValue(Option option, Parameter parameter);

	void startTransportAsync(int index, DriverInstallListener listener);

	void print(String jobName, Vector<Page> pages, int copies, PrintListener listener);

	void selectOptionType(ContextType type);

	void applyDriverSettings(int type, int value);

	/**
	 * The geometry of the current options, in the driver's current content type.
	 */
	default DriverConfig getContext() {
		// All of these paper, context and driver getters return getDriverConfig, so they reflect
		// the same options and content type.
		return getDriverConfig();
	}

	default DriverConfig getOutputContext() {
		return getDriverConfig();
	}

	default DriverConfig getPrintSettings() {
		return getDriverConfig();
	}

	default DriverConfig getCurrentPaper() {
		return getDriverConfig();
	}

	default List<DiscoveredDevice> getDevices() {
		// getDevices and getDiscoveredDevices are both getTransports.
		return getTransports();
	}

	default List<DiscoveredDevice> getDiscoveredDevices() {
		return getTransports();
	}

	default DriverConfig getPaper() {
		return getDriverConfig();
	}

	default DriverConfig getDriver() {
		return getDriverConfig();
	}

	default void setContextType(ContextType type) {
		// setContextType and setTransport only forward; they add no checks of their own.
		selectOptionType(type);
	}

	default void setTransport(int index, DriverInstallListener listener) {
		startTransportAsync(index, listener);
	}

	default String getDriverName() {
		// The same text as getDriverReadableName.
		return getDriverReadableName();
	}
}
