/*
 * Gutenprint pack: its models and version come from the drv_gutenprint asset list, read by
 * DriverPackExt.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

/**
 * DriverPack for Gutenprint driver
 */
public class DriverPackGutenprint extends DriverPackExt {	

    public DriverPackGutenprint(Context context) {
		super(context, "drv_gutenprint");		
	}	
		
			
}
