/*
 * A named printer option holding its allowed values, a default value and a current selection; both
 * the default and the selection can only be set to members of the value list. Both setters return
 * the changesContext flag given at construction.
 */
package com.torrofen.printservice.data;

import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterOption implements IPrinterOption {

	private String id;
	private String name;
	private List<IPrinterOptionValue> listValues;
	private PrinterOptionValue defaultValue;
	private PrinterOptionValue value;
	private boolean changesContext;
	
	public PrinterOption(String id, String name, boolean changesContext) {
		this.id = id;
		this.name = name;
		listValues = new ArrayList<IPrinterOptionValue>();
		this.changesContext = changesContext;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Returns the live list, so a caller's changes affect this option directly.
	 */
	public List<IPrinterOptionValue> getValuesList() {
		return listValues;
	}

	public void addOption(PrinterOptionValue value) {
		listValues.add(value);
	}
	
	/**
	 * A value not in the list (compared by equals) changes nothing and is reported along with the
	 * option id, the rejected id and every known id, as in "|a|b|". An accepted value becomes both
	 * the default and the current value. changesContext is returned in either case.
	 */
	public boolean setDefaultValue(IPrinterOptionValue value) {
		if (!listValues.contains(value)) {
			String info = "|";
			for (IPrinterOptionValue v : listValues) {
				info += ((v == null) ? "null" : v.getId()) + "|";
			}
			PrintersManager.reportThrowable(new Exception("setDefaultValue"), id + "|" + ((value == null) ? "value null" : value.getId()) + " listValues:" + info);
		} else {
			defaultValue = (PrinterOptionValue) value;
			this.value = (PrinterOptionValue) value;
		}
		return changesContext;
	}
	
	public PrinterOptionValue getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Null throws at once; a value outside the list is ignored without error, and changesContext
	 * is still returned.
	 */
	public boolean setValue(IPrinterOptionValue value) throws Exception {
		if (value == null)
			throw new NullPointerException();
		if (listValues.contains(value))
			this.value = (PrinterOptionValue) value;
		return changesContext;
	}

	public PrinterOptionValue getValue() {
		return value;
	}
	
	public void sort() {
		Collections.sort(listValues);
	}

	/**
	 * The copy shares the original's value objects rather than duplicating them. setDefaultValue
	 * runs first because it also sets the current value, which setValue then overrides. A null
	 * current value makes setValue throw; that is reported here, and the copy's value stays at the
	 * default.
	 */
	public PrinterOption copy(String id) {
		PrinterOption copy = new PrinterOption(id, name, changesContext);
		for (IPrinterOptionValue value : listValues) {
			copy.addOption((PrinterOptionValue) value);
		}
		try {
			copy.setDefaultValue(defaultValue);
			copy.setValue(value);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e, id + "|" + (value == null ? "value null" : value.getId()));
			e.printStackTrace();
		}
		return copy;
	}
	
}
