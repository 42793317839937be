package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.ipp.IppAttribute;

/**
 * The IPP transport under the name the device addresses and drivers use. After an "HTTP error 426"
 * (upgrade required) the drivers switch it to TLS, which sends the job to ipps:// (https) instead.
 */
public class HttpTransport2 extends TransportIPP {

	private boolean secure;
	private boolean fallbackEnabled;
	private String media;
	private boolean duplex;

	public HttpTransport2(String id, String address, String userAgent) {
		super(id, address, userAgent);
	}

	@Override
	public void connect() throws Exception {
		super.connect();
		// Added after super.connect() sets up xrq, so setJobOptions must come before connect. 0x44
		// is the IPP keyword value tag.
		if (media != null) {
			xrq.job_attributes.add(new IppAttribute((byte) 0x44, "media", media));
		}
		if (duplex) {
			xrq.job_attributes.add(new IppAttribute((byte) 0x44, "sides", "two-sided-long-edge"));
		}
	}

	public void setCredentials(String login, String password) {
		setLoginPass(login, password);
	}

	public boolean isSecure() {
		return secure;
	}

	/** Sends over TLS from now on: ipp:// becomes ipps://. */
	public void setSecure(boolean secure) {
		this.secure = secure;
		if (secure && connectionString.startsWith("ipp://")) {
			connectionString = "ipps://" + connectionString.substring(6);
		} else if (!secure && connectionString.startsWith("ipps://")) {
			connectionString = "ipp://" + connectionString.substring(7);
		}
		// address follows connectionString, so both name the same endpoint.
		address = connectionString;
	}

	public boolean isUpgraded() {
		return isSecure();
	}

	public void setUpgraded(boolean upgraded) {
		setSecure(upgraded);
	}

	public boolean isAuthorized() {
		// isAuthorized and setUpgradeRequired read and set the same secure flag.
		return isSecure();
	}

	public void setUpgradeRequired(boolean required) {
		setSecure(required);
	}

	public boolean isFallbackEnabled() {
		return fallbackEnabled;
	}

	public void setFallbackEnabled(boolean fallbackEnabled) {
		this.fallbackEnabled = fallbackEnabled;
	}

	/** The printer reports its own model over IPP; nothing is sent for it. */
	public void setPrinterInfo(String manufacturer, String model) {
	}

	public void setPrinterModel(String manufacturer, String model) {
		setPrinterInfo(manufacturer, model);
	}

	public void setManufacturerAndModel(String manufacturer, String model) {
		setPrinterInfo(manufacturer, model);
	}

	public void setDeviceInfo(String manufacturer, String model) {
		setPrinterInfo(manufacturer, model);
	}

	public void setPrinter(String manufacturer, String model) {
		setPrinterInfo(manufacturer, model);
	}

	/** The page size travels in the document itself (or as media with setJobOptions). */
	public void setPageSize(int width, int height) {
	}

	public void setJobOptions(String media, boolean duplex, int compression) {
		this.media = media;
		this.duplex = duplex;
	}
}
