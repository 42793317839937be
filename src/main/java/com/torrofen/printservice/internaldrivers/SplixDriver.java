package com.torrofen.printservice.internaldrivers;

import android.content.Context;

/**
 * External driver package "drv_splix"; all behaviour comes from ExternalDriverBase.
 */
public class SplixDriver extends ExternalDriverBase {

	public SplixDriver(Context context) {
		super(context, "drv_splix");
	}

}
