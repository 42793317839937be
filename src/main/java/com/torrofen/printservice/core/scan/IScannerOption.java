/*
 * Scanner option that also exposes its lowest and highest accepted value.
 */
package com.torrofen.printservice.core.scan;

import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.core.printerparameters.IScannerOptionValue;

public interface IScannerOption extends IPrinterOption {

    public IScannerOptionValue getMinPossibleValue();
    public IScannerOptionValue getMaxPossibleValue();
}
