/*
 * Registers the external driver pack "drv_escpr" through DriverPackExt.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

public class DriverPackEscpr extends DriverPackExt {

	public DriverPackEscpr(Context context) {
		super(context, "drv_escpr");
	}

}
