package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.OutputStream;

import org.w3c.dom.Element;

public class TransportPHClient extends Transport {

	private HttpTransportBase httpTransport;
	private String userAgent;
	/**
	 * XML element passed in at construction and only handed back by getPrinterData.
	 */
	private Element printerData;
	
	public TransportPHClient(String id, String connectionString, String userAgent, Element printerData) {
		super(id, connectionString);
		this.userAgent = userAgent;
		this.printerData = printerData;
	}
	
	public Element getPrinterData() {
		return printerData;
	}

	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		// A connection set up earlier by getPostConnection is reused; otherwise a new XML
		// connection is opened.
		if (httpTransport != null)
			out = httpTransport.getOutputStream();
		else
			out = getConnection().getOutputStream();
		return out;
	}

	@Override
	public void connect() throws Exception { }

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

	@Override
	public void close() throws Exception { 
		// The HTTP connection is disconnected before the stream is closed, and both fields are
		// cleared so a later call starts afresh.
		if (httpTransport != null)
		{
			httpTransport.disconnect();
			httpTransport = null;
		}
		if (out != null)
		{
			out.close();
			out = null;
		}
	}
	
	public HttpTransportBase getConnection() throws Exception {
		String adress = "http" + connectionString.substring(3) + "";
		httpTransport = HttpTransportBase.getTransport(null);
		httpTransport.setTimeout(15000);
		httpTransport.setDoInput(true);
		httpTransport.setDoOutput(true);
		httpTransport.setUseCaches(false);
		httpTransport.setUserAgent(userAgent);
		httpTransport.addRequestProperty("Connection", "close");
		httpTransport.addRequestProperty("Content-Type", "text/xml; charset=utf-8");		
		httpTransport.post(adress);
		return httpTransport;
	}
	
	/**
	 * PA-Page carries the one-based page number over the total, so countPage 0 with pagesNum 3
	 * sends "1/3". Each call replaces any connection already held in httpTransport.
	 */
	public HttpTransportBase getPostConnection(String jobId, int countPage, int pagesNum) throws Exception {
		String post_address = "http" + connectionString.substring(3) + "/post";
		httpTransport = HttpTransportBase.getTransport(null);
		httpTransport.setTimeout(15000);
		httpTransport.setDoInput(true);
		httpTransport.setDoOutput(true);
		httpTransport.setUseCaches(false);
		httpTransport.setUserAgent(userAgent);
		httpTransport.addRequestProperty("Connection", "close");
		httpTransport.addRequestProperty("Content-Type", "application/octet-stream");
		httpTransport.addRequestProperty("PA-Job", jobId);
		httpTransport.addRequestProperty("PA-Page", (countPage + 1) + "/" + pagesNum);
		httpTransport.post(post_address);
		return httpTransport;
	}
}
