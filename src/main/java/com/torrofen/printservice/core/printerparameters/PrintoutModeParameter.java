/*
 * A ParameterValue with a public display name and an optional description. The constructors that
 * take a label pass value type 0 to the superclass and store the label, and getName returns that
 * label in place of the inherited name. The other constructors leave label null, so getName falls
 * back to super.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

public class PrintoutModeParameter extends ParameterValue {
	private String label;

	public String displayName;
	public String description;

	@Override
	public String getName() { return label != null ? label : super.getName(); }

	public PrintoutModeParameter(Context context, String value, int valueType, String name) {
		super(context, value, valueType);
		displayName = name;
	}

	public PrintoutModeParameter(Context context, String value, int valueType, String name, String desc) {
		super(context, value, valueType);
		displayName = name;
		description = desc;
	}

	public PrintoutModeParameter(Context context, String value, String label, String name) {
		super(context, value, 0);
		displayName = name;
		this.label = label;
	}

	public PrintoutModeParameter(Context context, String value, String label, String name, String desc) {
		super(context, value, 0);
		displayName = name;
		description = desc;
		this.label = label;
	}

}
