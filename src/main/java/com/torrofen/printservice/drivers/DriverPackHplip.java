/*
 * Inherits all matching from DriverPackExt, using the drv_hplip asset catalog.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

public class DriverPackHplip extends DriverPackExt {
	public DriverPackHplip(Context context) {
		super(context, "drv_hplip");
	}
		
}
