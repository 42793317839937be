/*
 * HTTP transport that opens a multipart POST to the connection string, authorized with the
 * cloud_token preference. getOutputStream connects only when no connection is held and returns the
 * request body stream. close disconnects and clears that connection, so the next call opens a
 * fresh request. checkErrors always reports no error.
 */
package com.torrofen.printservice.core.transport;

import android.content.SharedPreferences;

import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.OutputStream;

public class TransportCloud extends Transport {
	private String userAgent;
	private SharedPreferences prefs;
	private boolean isGoogleLogin;
	protected HttpTransportBase httpTransport;
	
	public TransportCloud(String id, String connectionString, String userAgent, SharedPreferences prefs, boolean isGoogleLogin) {
		super(id, connectionString);
		this.userAgent = userAgent;
		this.prefs = prefs;
		this.isGoogleLogin = isGoogleLogin;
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
		// The caller must write multipart parts delimited by this same boundary into the returned
		// stream.
		String boundary = "__PRINTSERVICE__";
		httpTransport = HttpTransportBase.getTransport(null);
		httpTransport.setTimeout(15000);
		httpTransport.setDoInput(true);
		httpTransport.setDoOutput(true);
		httpTransport.setUseCaches(false);
		httpTransport.setUserAgent(userAgent);
		httpTransport.addRequestProperty("Connection", "close");
		httpTransport.addRequestProperty("X-CloudPrint-Proxy", "PrintService");
		httpTransport.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpTransport.setChunkedStreamingMode(4096);
        // The token is read from preferences on each connect, so a changed token takes effect on
        // the next request. isGoogleLogin picks the header form: GoogleLogin auth=<token> or
        // Bearer <token>.
        if (isGoogleLogin) {
        	httpTransport.addRequestProperty("Authorization", "GoogleLogin auth=" + prefs.getString("cloud_token", ""));
        } else {
        	httpTransport.addRequestProperty("Authorization", "Bearer " + prefs.getString("cloud_token", ""));
        }
  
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

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Reads the preference on each call rather than keeping a stored copy.
	 */
	public String getAuthToken() {
		return prefs.getString("cloud_token", "");
	}

	public boolean isGoogleLogin() {
		return isGoogleLogin;
	}

	public HttpTransportBase getHttpTransport() {
		return httpTransport;
	}
}
