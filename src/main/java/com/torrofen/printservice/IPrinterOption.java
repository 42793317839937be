/*
 * A printer option with an id and a name, its possible values and its current value.
 */
package com.torrofen.printservice;

import java.util.List;

public interface IPrinterOption {

	String getId();

	String getName();

	List<IPrinterOptionValue> getValuesList();

	IPrinterOptionValue getValue();

}
