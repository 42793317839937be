/*
 * Pack built on DriverPackExt, passing "drv_splix" to its constructor.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

public class DriverPackSplix extends DriverPackExt {

	public DriverPackSplix(Context context) {
        super(context, "drv_splix");
    }

}
