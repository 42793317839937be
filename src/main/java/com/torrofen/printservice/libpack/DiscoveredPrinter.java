package com.torrofen.printservice.libpack;

import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.internaldrivers.PrinterDriverResolver;

/**
 * Represents a printer model that a driver resolver can create a driver for.
 */

public class DiscoveredPrinter implements DriverInfo, Comparable<DiscoveredPrinter>{
	
	/**
	 * Human readable name of discovered printer
	 */
	protected String displayName;
	/**
	 * Unique device id for discovered printer
	 */
	protected String deviceId;
	/**
	 * If this is generic driver
	 */
	protected boolean generic;
	/**
	 * Factory that created this DiscoveredPrinter
	 */
	protected PrinterDriverResolver factory;
	private boolean selected = false;
	/**
	 * Fields are stored as given; null values are not checked here.
	 */
	public DiscoveredPrinter(String deviceId, String displayName, boolean generic, PrinterDriverResolver factory) {
		super();
		this.displayName = displayName;
		this.deviceId = deviceId;
		this.generic = generic;
		this.factory = factory;
	}
	
	/**
	 * Returns this so the flag can be set while building a list entry.
	 */
	public DiscoveredPrinter setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}
	@Override
	public String getDeviceId() {
		return deviceId;
	}
	
	@Override
	public String getDisplayName() {
		return displayName;
	}
	public PrinterDriverResolver getFactory() {
		return factory;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Equality uses the display name only, so entries from different resolvers or with different
	 * device ids are equal when their names match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof DiscoveredPrinter) {
			return ((DiscoveredPrinter) o).getDisplayName().equals(displayName);
		}
		return false;
	}
	
	@Override
	public boolean isGeneric() {
		return generic;
	}
	/**
	 * Sorting puts non-generic entries before generic ones; all other entries compare as 0, so a
	 * stable sort keeps their original order.
	 */
	@Override
	public int compareTo(DiscoveredPrinter another) {
		if (generic) {
			if (another.generic) {
				return 0;
			} else {
				return 1;
			}
		} else {
			if (another.generic) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
