package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.Transport;

/**
 * Driver of the GWP-80 mini ticket printer (TicketDriver resolves it): an 80 mm ESC/POS printer,
 * driven like the other ESC/POS roll printers with raster images (GS v 0) on 3-inch paper.
 */
public class GwpDriver extends ThermalPrinterDriver {

	/**
	 * All behaviour comes from ThermalPrinterDriver; only the constructor is declared here.
	 */
	public GwpDriver(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);
	}

}
