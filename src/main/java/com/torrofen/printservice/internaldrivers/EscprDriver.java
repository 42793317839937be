/*
 * Passes the fixed key "drv_escpr" with the context to its base class.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

public class EscprDriver extends ExternalDriverBase {
	
	public EscprDriver(Context context) {
		super(context, "drv_escpr");
	}
	
}
