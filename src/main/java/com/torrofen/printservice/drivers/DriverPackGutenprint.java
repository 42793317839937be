/*
 * Inherits all matching from DriverPackExt, using the drv_gutenprint asset catalog.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

public class DriverPackGutenprint extends DriverPackExt {
	
	public DriverPackGutenprint(Context context) {
		super(context, "drv_gutenprint");
	}
			
}
