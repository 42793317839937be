/*
 * Scanner-level contract for scanning, previewing, and reading or changing options through the
 * shared printer option types.
 */
package com.torrofen.printservice.scan;

import android.graphics.Bitmap;

import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;

import java.util.List;

public interface IScanner {
	
	public boolean scan();
	
	public Bitmap scanPreview();
	
	public List<IPrinterOption> getOptions();
	
	public IPrinterOptionValue getOptionValue( final IPrinterOption option );
	
	public List<IPrinterOptionValue> getOptionValuesList( final IPrinterOption option );

	/**
	 * Declared with throws Exception, so every caller must catch or pass on a failure.
	 */
	public boolean setOptionValue( final IPrinterOption option, final IPrinterOptionValue optionValue )
			throws Exception;
	
	public String getName();
	
	public String getDriverName();
}
