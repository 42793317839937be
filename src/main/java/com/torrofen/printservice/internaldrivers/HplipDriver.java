/*
 * Hands the identifier "drv_hplip" to ExternalDriverBase, which supplies all behaviour.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

public class HplipDriver extends ExternalDriverBase {

	public HplipDriver(Context context) {
		super(context, "drv_hplip");
	}

}
