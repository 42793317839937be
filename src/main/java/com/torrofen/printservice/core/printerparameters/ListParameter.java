package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A printer option with a list of values (paper, print-out mode, duplex, tray ...). One value is
 * selected; userSelected tells whether the user chose it or it is the driver's default.
 * changesContext is true for options that change the page geometry (the paper).
 */
public class ListParameter implements Option, Serializable {
	/**
	 * Transient: after deserialization context is null, and getName falls back to the id.
	 */
	protected transient Context context;

	private final String id;
	private final int nameId;
	private final boolean changesContext;

	private List<Parameter> values = new ArrayList<Parameter>();
	private Parameter value;
	private Parameter defaultValue;
	private boolean userSelected;

	public ListParameter(Context context, String id, int nameId, boolean changesContext) {
		this.context = context;
		this.id = id;
		this.nameId = nameId;
		this.changesContext = changesContext;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		// A nameId of 0 means there is no resource, so the id is shown instead.
		if (nameId != 0 && context != null) {
			return context.getString(nameId);
		}
		return id;
	}

	public boolean isChangesContext() {
		return changesContext;
	}

	@Override
	public List<Parameter> getValuesList() {
		return values;
	}

	/**
	 * The selected value; until one is selected, the default value.
	 */
	@Override
	public Parameter getValue() {
		return value != null ? value : defaultValue;
	}

	public Parameter getDefaultValue() {
		return defaultValue;
	}

	public boolean isUserSelected() {
		return userSelected;
	}

	/**
	 * Duplicates are not checked, so the same value can be listed twice.
	 */
	public void addOption(Parameter parameter) {
		values.add(parameter);
	}

	public void addValue(Parameter parameter) {
		addOption(parameter);
	}

	public void add(Parameter parameter) {
		addOption(parameter);
	}

	/**
	 * Adds the value; when isDefault is true it also becomes the default and the selected value.
	 */
	public void addValue(Parameter parameter, boolean isDefault) {
		// A later value added as default replaces both the earlier default and the current
		// selection.
		addOption(parameter);
		if (isDefault) {
			setDefaultValue(parameter);
			value = parameter;
			userSelected = false;
		}
	}

	public void add(Parameter parameter, boolean isDefault) {
		addValue(parameter, isDefault);
	}

	public void setDefaultValue(Parameter parameter) {
		defaultValue = parameter;
	}

	/**
	 * Selects a value of the list (matched by id). Returns false and keeps the old selection for
	 * a value that is not in the list.
	 */
	public boolean selectValue(Parameter parameter, boolean userSelected) {
		Parameter found = find(parameter);
		if (found == null) {
			return false;
		}
		this.value = found;
		this.userSelected = userSelected;
		return true;
	}

	public boolean selectValue(Parameter parameter) {
		return selectValue(parameter, false);
	}

	/**
	 * Selects a value of the list; a value that is not in the list is refused with an exception.
	 */
	public void setValue(Parameter parameter, boolean userSelected) {
		if (!selectValue(parameter, userSelected)) {
			throw new IllegalArgumentException("value " + (parameter == null ? null : parameter.getId()) + " is not a value of " + id);
		}
	}

	public void setValue(Parameter parameter) {
		setValue(parameter, false);
	}

	public boolean select(Parameter parameter, boolean userSelected) {
		return selectValue(parameter, userSelected);
	}

	public boolean select(Parameter parameter) {
		return selectValue(parameter, false);
	}

	public boolean setSelected(Parameter parameter, boolean userSelected) {
		return selectValue(parameter, userSelected);
	}

	public boolean setSelected(Parameter parameter) {
		return selectValue(parameter, false);
	}

	/**
	 * Makes the selection consistent with the list: with no valid selection the default value is
	 * taken, else the first value.
	 */
	public void updateOptions() {
		// A selection that is still in the list is kept as it is.
		if (value != null && find(value) != null) {
			return;
		}
		userSelected = false;
		if (defaultValue != null && find(defaultValue) != null) {
			// find returns the list's own instance, which may be a different object with the same
			// id and class.
			value = find(defaultValue);
		} else {
			value = values.isEmpty() ? null : values.get(0);
		}
	}

	/**
	 * Sorts the values by the names the user sees.
	 */
	public void sortValues() {
		Collections.sort(values, new Comparator<Parameter>() {
			@Override
			public int compare(Parameter a, Parameter b) {
				// String.valueOf makes a null name sort as the text "null" instead of throwing.
				return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
			}
		});
	}

	/**
	 * A copy with its own selection; the values themselves are shared.
	 */
	public ListParameter copy() {
		ListParameter copy = new ListParameter(context, id, nameId, changesContext);
		// The copy gets a new list, so adding values to it leaves the original unchanged.
		copy.values = new ArrayList<Parameter>(values);
		copy.value = value;
		copy.defaultValue = defaultValue;
		copy.userSelected = userSelected;
		return copy;
	}

	/**
	 * Matches by identity first, then by equal id and the exact same class; a value with a null id
	 * only matches itself.
	 */
	private Parameter find(Parameter parameter) {
		if (parameter == null) {
			return null;
		}
		for (Parameter p : values) {
			if (p == parameter) {
				return p;
			}
		}
		for (Parameter p : values) {
			if (p.getId() != null && p.getId().equals(parameter.getId()) && p.getClass().equals(parameter.getClass())) {
				return p;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getName();
	}
}
