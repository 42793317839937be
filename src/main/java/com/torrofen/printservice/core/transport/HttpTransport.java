package com.torrofen.printservice.core.transport;

import android.content.SharedPreferences;

import app.common.net.HttpRequest;

import com.torrofen.printservice.PrintersManager;

import java.io.OutputStream;

import org.w3c.dom.Element;

/**
 * A print job posted over HTTP. For a cloud printer (CloudAddress) the job goes to the cloud
 * address as multipart form data ("__PRINTSERVICE__" boundary) with the account's token; for a
 * business print server (BusinessTransport) each page is uploaded with startPageUpload. The
 * request in progress is getRequest(), whose answer the driver reads.
 */
public class HttpTransport extends Transport {

	private final String userAgent;
	private final SharedPreferences preferences;
	private final boolean googleLogin;
	/** The session token of a business server; null for a cloud printer, whose token is a preference. */
	private final String token;
	private final Element details;
	private HttpRequest request;

	/** Set by drivers after an "HTTP error 426" so that they retry once. */
	private boolean secure;

	/**
	 * A cloud printer: userAgent is the user agent sent, googleLogin tells a GoogleLogin token from
	 * an OAuth bearer token.
	 */
	public HttpTransport(String id, String address, String userAgent, SharedPreferences preferences, boolean googleLogin) {
		super(id, address);
		this.userAgent = userAgent;
		this.preferences = preferences;
		this.googleLogin = googleLogin;
		this.token = null;
		this.details = null;
	}

	/** A business print server printer: its session token and its details from the server. */
	protected HttpTransport(String id, String address, String userAgent, String token, Element details) {
		super(id, address);
		this.userAgent = userAgent;
		this.preferences = null;
		this.googleLogin = false;
		this.token = token;
		this.details = details;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public boolean isGoogleLogin() {
		return googleLogin;
	}

	public String getToken() {
		// A business token, or null when there are no preferences; a cloud printer reads
		// "cloud_token", which is empty if unset.
		if (token != null || preferences == null) {
			return token;
		}
		return preferences.getString("cloud_token", "");
	}

	/** The printer's details element as the business server sent it; null for a cloud printer. */
	public Element getDetailsXml() {
		return details;
	}

	/** The request in progress. */
	public HttpRequest getRequest() {
		return request;
	}

	@Override
	public void connect() throws Exception {
		request = new HttpRequest(PrintersManager.context);
		request.setDoInput(true);
		request.setDoOutput(true);
		request.setUserAgent(userAgent);
		// A null token marks a cloud printer: a 15 s timeout and the multipart and authorization
		// headers; business requests get 60 s and no headers here.
		if (token == null) {
			request.setTimeout(15000);
			request.addHeader("Connection", "close");
			request.addHeader("X-CloudPrint-Proxy", "PrintService");
			request.addHeader("Content-Type", "multipart/form-data; boundary=__PRINTSERVICE__");
			// With no stored token, the header carries an empty token after the scheme.
			request.addHeader("Authorization", (googleLogin ? "GoogleLogin auth=" : "Bearer ") + getToken());
		} else {
			request.setTimeout(60000);
		}
		request.post(connectionString);
	}

	/** Starts the upload of page (from 0) of pages of a business job; its bytes then go to getOutputStream(false). */
	public HttpRequest startPageUpload(String jobId, int page, int pages, String postAddress, int length) {
		request = new HttpRequest(PrintersManager.context);
		request.setTimeout(60000);
		request.setDoInput(true);
		request.setDoOutput(true);
		request.setUserAgent(userAgent);
		// Exactly length bytes must then be written to the output stream.
		request.setFixedLengthStreamingMode(length);
		request.addHeader("Content-Type", "application/octet-stream");
		request.addHeader("PA-Job", jobId);
		// Pages are counted from 1 in the header; for example, page 0 of 3 is sent as "1/3".
		request.addHeader("PA-Page", (page + 1) + "/" + pages);
		request.addHeader("PA-Token", getToken());
		request.post(postAddress);
		return request;
	}

	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		// Connects on first use, and again after close, which drops the request.
		if (request == null) {
			connect();
		}
		out = request.getOutputStream();
		return out;
	}

	@Override
	public void close() throws Exception {
		if (request != null) {
			request.disconnect();
			request = null;
		}
		out = null;
	}

	@Override
	public String checkErrors() throws Exception {
		// Always null; errors come from the request's answer, which the driver reads.
		return null;
	}

	/** A cloud or business job carries no printer login: the account or session token authorizes it. */
	public void setCredentials(String login, String password) {
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isUpgraded() {
		// isUpgraded and isSecure share the one flag, as do their setters.
		return secure;
	}

	public void setUpgraded(boolean upgraded) {
		this.secure = upgraded;
	}

	/** The cloud or business server knows its printer's model; nothing is sent for it. */
	public void setPrinterInfo(String manufacturer, String model) {
	}

	public void setPrinterModel(String manufacturer, String model) {
		setPrinterInfo(manufacturer, model);
	}
}
