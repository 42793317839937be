/*
 * An option value with an id and a name, comparable so that lists of values can be sorted.
 */
package com.torrofen.printservice;

public interface IPrinterOptionValue extends Comparable<IPrinterOptionValue> {

	String getId();

	String getName();

}
