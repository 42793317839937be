package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.Parameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The options a driver uses for images. It also records the values the user chose for images,
 * by option id.
 */
public class ImageParameterSet extends ParameterSet {
	private final HashMap<String, Parameter> imageOptions = new HashMap<String, Parameter>();

	public ImageParameterSet() {
		super();
	}

	public void setImageOption(Option option, Parameter parameter) {
		// Keyed by option id, so a later choice for the same option replaces the earlier one.
		imageOptions.put(option.getId(), parameter);
	}

	public Parameter getImageOption(String id) {
		return imageOptions.get(id);
	}

	public Map<String, Parameter> getImageOptions() {
		// Returns the live map, so changes made through it show up in this set.
		return imageOptions;
	}
}
