package com.torrofen.printservice;

import java.util.List;

/**
 * A printer option: a list of values of which one is selected.
 */
public interface Option {
	String getId();

	String getName();

	List<Parameter> getValuesList();

	Parameter getValue();

	/**
	 * getSelectedValue and getTitle only forward, so implement getValue and getName.
	 */
	default Parameter getSelectedValue() {
		return getValue();
	}

	default String getTitle() {
		return getName();
	}
}
