/*
 * Abstract contract for scanner drivers: it holds the transport set through setTransport and
 * declares initialisation, option reads and writes, device listing, preview and scan start, and
 * readiness and label queries. setOption is the only declared method that can raise
 * SaneNative.SaneException.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanDevice;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.core.transport.Transport;

import java.util.List;

/**
 * Provides methods for communication with scanner
 * via specified transport.
 */
public abstract class ScanDriver {
	
	/**
	 * Stays null until setTransport is called.
	 */
	protected Transport transport;
	
	/**
	 * Sets {@link Transport} used by driver to communicate
	 * with scanner.
	 */
	public void setTransport(Transport transport) {
		this.transport = transport;
	}
	
	public Transport getTransport() {
		return transport;
	}
	
	public abstract void init();
	
	public abstract Parameter getOption(String option);
	
	public abstract boolean setOption(String option, Parameter newValue) throws SaneNative.SaneException;
	
	public abstract List<ScanDevice> listDevices();
		
	/**
	 * Preview and scan take the same arguments, a listener, option strings, maximum width and
	 * height and a flag, and each reports success as a boolean.
	 */
	public abstract boolean startPreview(ScanListener listener, String[] option, int maxWidth, int maxHeight, boolean options);
		
	public abstract boolean startScan(ScanListener listener, String[] option, int maxWidth, int maxHeight, boolean options);

	public abstract boolean isReady();

	public abstract String getDescription();

	public abstract String getLabel();

	public abstract String getDeviceName();
	
}
