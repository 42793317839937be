/*
 * Contract for a scan driver: reading, listing, getting and setting options, running or cancelling
 * a scan, and identifying the device.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.IPrinterOption;

import java.util.List;

public interface IDriver {

	public abstract String getDeviceId();


	/**
	 * Completion and success come back through the callback's message, not a return value.
	 */
	public void readOptions( ReadOptionsCallback callback );
	
	public abstract List< IPrinterOption > getOptions();

	public abstract IScannerOptionValue getOptionValue( String optionName );
	
	public abstract boolean setOption( String optionid, IScannerOptionValue optionValue ) throws Exception;

	public abstract boolean scan( IScanCallback cb, String filename );
	
    public abstract void cancelScan();
		
	public String getName();

	public String getId();


}
