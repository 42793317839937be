/*
 * Abstraction of a printer: its name, description and owner, a type code from the TYPE_ constants,
 * the transports it can use, and options with their values. Choosing a transport reports back
 * through ISetupPrinterCallback. Printing takes a vector of pages and reports through
 * IPrintCallback. getContext supplies the paper size, image area and resolution.
 */
package com.torrofen.printservice;

import java.util.List;
import java.util.Vector;

public interface IPrinter {

	int TYPE_WIFI = 0;
	int TYPE_BLUETOOTH = 1;
	int TYPE_CLOUD = 2;
	int TYPE_SMB = 3;
	int TYPE_USB = 4;
	int TYPE_PH_CLIENT = 5;
	int TYPE_MANUAL = 6;
	int TYPE_IMPORTED = 7;
	int TYPE_BUSINESS = 8;
	int TYPE_WIFI_SCAN = 9;
	int TYPE_MFP = 10;
	int TYPE_PDF = 11;

	String getName();

	String getDescription();

	void setDescription(String description);

	String getOwner();

	String getDriverName();

	int getType();

	List<ITransportType> getTransportTypeList();

	void setTransport(int transport, ISetupPrinterCallback callback);

	String getCurrentTransportTypeName();

	List<IPrinterOption> getOptions();

	void paperAutoSelect(int dpi, int paper, ContextType page);

	List<IPrinterOptionValue> getOptionValuesList(IPrinterOption option);

	IPrinterOptionValue getOptionValue(IPrinterOption option);

	/**
	 * Callers must handle both a false result and a thrown exception.
	 */
	boolean setOptionValue(IPrinterOption option, IPrinterOptionValue optionValue) throws Exception;

	IPrinterContext getContext() throws Exception;

	void print(String jobName, Vector<IPage> pages, int orientation, IPrintCallback printCallback);

}
