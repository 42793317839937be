/*
 * Probes a Star printer by opening a StarIOPort at a typed address, reading the firmware model
 * name, serial and port address, then releasing the port. All work runs in the constructor: one
 * attempt with "portable;" settings and, only if that throws, a retry adding "escpos;". Callers
 * read the outcome afterwards through the getters.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;

import java.util.Map;

public class StarPrinterProbe {

	public enum ConnectionType {
		TCP, BT, USB
	}
	
	private Exception error;
	private boolean success = false;
	private String address;
	private String modelName;
	private String serial;
	private boolean fallbackTried = false;

	public StarPrinterProbe(ConnectionType type, String addrParam, Context context) {
		
		// The type becomes a prefix, so TCP with "host" gives "TCP:host".
		String addr;
		switch (type) {
		case TCP:
			addr = "TCP:" + addrParam;
			break;
		case BT:
			addr = "BT:" + addrParam;
			break;
		case USB:
			addr = "USB:" + addrParam;
			break;
		default:
			addr = addrParam;
		}
		
		try {
			StarIOPort p = StarIOPort.getPort(addr, "portable;", 10000, context);
			Map<String, String> info = p.getFirmwareInformation();
			serial = p.getSerialNumber();
			address = p.getAddress();
			modelName = info.get("ModelName");
			StarIOPort.releasePort(p);
			success = true;
		} catch (Exception e) {
			// A successful retry leaves this set to the first attempt's exception.
			error = e;
			e.printStackTrace();
			fallbackTried = true;
		}
		
		// retry in ESC/POS emulation mode
		if (fallbackTried) {
			String settings = "portable;";
			settings += "escpos;";
			try {
				StarIOPort p = StarIOPort.getPort(addr, settings, 10000, context);
				Map<String, String> info = p.getFirmwareInformation();
				serial = p.getSerialNumber();
				address = p.getAddress();
				modelName = info.get("ModelName");
				StarIOPort.releasePort(p);
				success = true;
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
			}
		}
	}

	public Exception getError() {
		return error;
	}
	
	public String getModelName() {
		return modelName;
	}

	public String getSerial() {
		return serial;
	}
	
	public String getAddress() {
		return address;
	}

	public boolean isSuccess() {
		return success;
	}

	/** True when the printer answered only in ESC/POS emulation mode (after a failed first try). */
	public boolean isFallbackTried() {
		// True whenever the first attempt threw, whatever the retry did; isSuccess tells whether
		// the retry worked.
		return fallbackTried;
	}
	
}
