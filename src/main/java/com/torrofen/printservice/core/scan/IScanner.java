/*
 * Device-level scanner view: lists options with their allowed values, reads and sets the current
 * value of an option, and runs a full scan or a preview returned as a Bitmap.
 */
package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;

import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;

import java.util.List;

public interface IScanner {

    public String getName();
    public String getDriverName();

    public List<IPrinterOption> getOptions();
    public List<IPrinterOptionValue> getOptionValuesList(IPrinterOption option);

    public IPrinterOptionValue getOptionValue(IPrinterOption option);
    public boolean setOptionValue(IPrinterOption option, IPrinterOptionValue value) throws Exception;    
    public boolean scan();
    public Bitmap scanPreview();

}
