/*
 * Describes a driver by printer id and name, and flags whether the driver is generic.
 */
package com.torrofen.printservice;

public interface IDriverHandle {

	String getPrinterId();
	String getPrinterName();
	boolean isGeneric();

}
