package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

/**
 * A duplex mode. rotated tells that every second page goes out turned by 180 degrees (short edge
 * binding on printers that do not turn it themselves).
 */
public class DuplexParameter extends ParameterValue {
	private boolean rotated;

	/**
	 * With this constructor, rotated stays false and params stays unset.
	 */
	public DuplexParameter(Context context, String id, int nameId) {
		super(context, id, nameId);
	}

	public DuplexParameter(Context context, String id, int nameId, boolean rotated, String params) {
		super(context, id, nameId);
		this.rotated = rotated;
		// params is the driver's own text for this duplex mode.
		this.params = params;
	}

	public DuplexParameter(Context context, String id, String label) {
		super(context, id, label);
	}

	public DuplexParameter(Context context, String id, String label, boolean rotated, String params) {
		super(context, id, label);
		this.rotated = rotated;
		this.params = params;
	}

	public boolean isRotated() {
		return rotated;
	}
}
