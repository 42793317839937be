/*
 * A ParameterValue for a tray or bin with a description and an optional label that getName prefers
 * over the inherited name.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import app.common.XmlParser;

import org.w3c.dom.Element;

public class TrayBin extends ParameterValue {
	public String description;

	private String label;

	public TrayBin(Context context, String value, int valueType, String description) {
		super(context, value, valueType);
		this.description = description;
	}

	public TrayBin(Context context, String value, String label, String description) {
		super(context, value, 0);
		this.description = description;
		this.label = label;
	}

	@Override
	public String getName() { return label != null ? label : super.getName(); }

	/**
	 * The value comes from the bin attribute and the label from the name attribute, or else from
	 * the element text; the result has value type 0 and an empty description.
	 */
	public static TrayBin fromXml(Context context, Element element) {
		String value = element.getAttribute("bin");
		String label = element.hasAttribute("name") ? element.getAttribute("name") : XmlParser.readElementText(element);

		return new TrayBin(context, value, label, "");
	}
}
