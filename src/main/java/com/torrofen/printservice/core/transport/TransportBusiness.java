/*
 * HTTP transport that POSTs print data to a server with a set user agent and an optional SSL
 * validation bypass. getOutputStream lazily opens a POST to the connection string and returns its
 * body stream. getPostConnection instead builds a per-page upload with job, page and token
 * headers. Both keep their connection in httpTransport, which close disconnects and clears.
 * checkErrors always reports no error.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.OutputStream;

import org.w3c.dom.Element;

public class TransportBusiness extends Transport {
	/**
	 * Current connection: null until connect or getPostConnection runs, and null again after
	 * close.
	 */
	private HttpTransportBase httpTransport;
	public boolean disableSslValidation;
	
	private String userAgent;
	private String token;
	/**
	 * Element given at construction and only handed back by getData.
	 */
	private Element dat;
	
	public TransportBusiness(String id, String connectionString, boolean disableSslValidation, String userAgent, String token,
			Element dat) {
		super(id, connectionString);
		this.userAgent = userAgent;
		this.token = token;
		this.dat = dat;
		this.disableSslValidation = disableSslValidation;
	}
	
	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		if (httpTransport == null) {
			connect();
		}
		
		return httpTransport.getOutputStream();
	}
	
	@Override
	public void connect() throws Exception {
		httpTransport = HttpTransportBase.getTransport(null);
		if (disableSslValidation) {
			httpTransport.disableSslValidation();
		}

		httpTransport.setTimeout(60000);
		httpTransport.setDoInput(true);
		httpTransport.setDoOutput(true);
		httpTransport.setUseCaches(false);
		httpTransport.setUserAgent(userAgent);
		httpTransport.post(connectionString);
	}

	@Override
	public void close() throws Exception {
		if (httpTransport != null) {
			httpTransport.disconnect();
			httpTransport = null;
		}
		
		if (out != null) {
			out.close();
			out = null;
		}
	}
	
	/**
	 * Replaces httpTransport with a new octet-stream POST to post_address and returns it so the
	 * caller can write one page. PA-Page is 1-based: countPage 0 with pagesNum 3 sends "1/3".
	 */
	public HttpTransportBase getPostConnection(String jobId, int countPage, int pagesNum, String post_address, int fixedLengthStreamingMode) throws Exception {
		
		httpTransport = HttpTransportBase.getTransport(null);
		httpTransport.setFixedLengthStreamingMode(fixedLengthStreamingMode);
		if (disableSslValidation) {
			httpTransport.disableSslValidation();
		}

		httpTransport.setTimeout(60000);
		httpTransport.setDoInput(true);
		httpTransport.setDoOutput(true);
		httpTransport.setUseCaches(false);
		httpTransport.setUserAgent(userAgent);
		httpTransport.addRequestProperty("Content-Type", "application/octet-stream");
		httpTransport.addRequestProperty("PA-Job", jobId);
		httpTransport.addRequestProperty("PA-Page", String.valueOf(countPage + 1) + "/" + pagesNum);
		httpTransport.addRequestProperty("PA-Token", token);
		httpTransport.setChunkedStreamingMode(4096);
		httpTransport.post(post_address);
		
		return httpTransport;
	}

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getToken() {
		return token;
	}

	public Element getData() {
		return dat;
	}
}
