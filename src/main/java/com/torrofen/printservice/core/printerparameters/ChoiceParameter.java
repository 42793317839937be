package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

/**
 * A value of a driver's own choice list (paper type, color mode ...). option is the text the
 * driver sends for it, for example "MediaType=Plain".
 */
public class ChoiceParameter extends ParameterValue {
	/**
	 * Public and mutable; the driver sends this text exactly as written.
	 */
	public String option;

	public ChoiceParameter(Context context, String id, int nameId, String option) {
		super(context, id, nameId);
		this.option = option;
	}

	/**
	 * Takes a literal label instead of a string resource id.
	 */
	public ChoiceParameter(Context context, String id, String label, String option) {
		super(context, id, label);
		this.option = option;
	}
}
