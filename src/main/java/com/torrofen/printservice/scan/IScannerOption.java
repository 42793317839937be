/*
 * Extends a printer option with its list of allowed values and its minimum and maximum allowed
 * values.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.IPrinterOption;

import java.util.List;

public interface IScannerOption extends IPrinterOption {
	
	List<IScannerOptionValue> getPossibleValues();
	IScannerOptionValue getMinPossibleValue();
	IScannerOptionValue getMaxPossibleValue();
	
}
