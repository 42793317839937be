/*
 * HPLIP pack: its models come from the drv_hplip asset, matched through DriverPackExt.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

/**
 * DriverPack for HPLIP driver
 */
public class DriverPackHplip extends DriverPackExt {	

    public DriverPackHplip(Context context) {
		super(context, "drv_hplip");		
	}	
		
			
}
