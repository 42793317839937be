/*
 * Inherits all matching from DriverPackExt, using the drv_escpr asset catalog.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

public class DriverPackEscpr extends DriverPackExt {
	
	public DriverPackEscpr(Context context) {
		super(context, "drv_escpr");
	}
			
}
