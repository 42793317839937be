/*
 * Binds the asset-driven resolver in ExternalDriverBase to the "drv_gutenprint" catalogue file.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

public class DymoDriver extends ExternalDriverBase {
	
	public DymoDriver(Context context) {
		super(context, "drv_gutenprint");
	}
	
}
