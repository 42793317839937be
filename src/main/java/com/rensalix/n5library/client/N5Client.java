package com.rensalix.n5library.client;

import n5.client.PrinterStatus;

/**
 * What the printer service last reported, as the client keeps it.
 */
public class N5Client {

	public static String getServiceIdentity() {
		// This class only reads PrinterStatus. It sends no request to the service; refreshStatus
		// on the Printer does that.
		return PrinterStatus.getServiceId();
	}

	public static boolean isDocked() {
		return PrinterStatus.getDocked();
	}

	public static boolean isPlatformReady() {
		// The ready flag that ReadyMonitor sets from the service's ready and not-ready broadcasts.
		return PrinterStatus.getN5Ready();
	}

	public static String[] listMicrocontrollerIdentities() {
		// Same call as getIdentities.
		return PrinterStatus.getMicrocontrollerIds();
	}

	/**
	 * The identities of the platform's microcontrollers (the printer's among them).
	 */
	public static String[] getIdentities() {
		return PrinterStatus.getMicrocontrollerIds();
	}

	public static String getKeypadIdentity() {
		return PrinterStatus.getKeymapId();
	}

	public static double getPrinterTemperature() {
		return PrinterStatus.getTemperature();
	}

	public static boolean isPrinterCoverOpen() {
		return PrinterStatus.getCoverOpen();
	}

	public static boolean isPrinterDone() {
		return PrinterStatus.getPrintDone();
	}

	public static boolean isPrinterHardwareFault() {
		return PrinterStatus.getHardwareFault();
	}

	public static boolean isPrinterOverTemperature() {
		return PrinterStatus.getOverTemp();
	}

	public static boolean isPrinterPaperOut() {
		return PrinterStatus.getPaperOut();
	}

	public static boolean isPrinterPlatenOpen() {
		return PrinterStatus.getPlatenOpen();
	}
}
