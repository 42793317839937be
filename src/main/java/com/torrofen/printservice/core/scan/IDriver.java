/*
 * Driver-level scanner interface: identifies the device, loads its options asynchronously, sets
 * option values and scans into a file path.
 */
package com.torrofen.printservice.core.scan;

import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.core.printerparameters.IScannerOptionValue;

import java.util.List;

public interface IDriver {
	public String getId();
	public String getDeviceId();
	public String getName();
	public IScannerOptionValue getOptionValue(String id);
	
	public List<IPrinterOption> getOptions();	
	public void readOptions(ReadOptionsCallback callback); //Fill IPrinterOption list with data and call ReadOptionsCallback
	
	public boolean setOption(String name, IScannerOptionValue value) throws Exception;	    

	/**
	 * Progress, and then the finished file path with its error code, arrive through the callback.
	 */
	public boolean scan(IScanCallback callback, String filePath);
	public void cancelScan();
}
