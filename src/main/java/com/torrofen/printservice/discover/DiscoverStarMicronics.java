package com.torrofen.printservice.discover;

import android.content.Context;

/**
 * Asks a Star Micronics printer (over TCP, Bluetooth or USB) for its model, under the names the
 * Bluetooth discovery and the manual setup use: the StarIO port name and settings that reached it.
 */
public class DiscoverStarMicronics extends StarPrinterProbe {

	public enum PrinterType {
		TCP, BT, USB
	}

	private final String portName;

	public DiscoverStarMicronics(PrinterType type, String address, Context context) {
		// valueOf throws IllegalArgumentException when ConnectionType has no constant named TCP,
		// BT or USB, so both enums must keep the same names.
		super(ConnectionType.valueOf(type.name()), address, context);
		this.portName = type.name() + ":" + address;
	}

	public boolean getPrinterFound() {
		return isSuccess();
	}

	public String getModel() {
		return getModelName();
	}

	public String getPortName() {
		return portName;
	}

	public String getPortSettings() {
		// "escpos;" is added only when isFallbackTried() is true.
		return isFallbackTried() ? "portable;escpos;" : "portable;";
	}
}
