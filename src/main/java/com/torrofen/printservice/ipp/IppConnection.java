package com.torrofen.printservice.ipp;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * IPP over HTTP: ipp://host[:port]/path is posted to http://host:port/path (port 631 when none is
 * given), ipps:// or a secured connection to https. The request is sent chunked, so the caller can
 * stream the document after the encoded message.
 */
public class IppConnection {

	public static final int DEFAULT_PORT = 631;

	private final String uri;
	private final String userAgent;
	private boolean secured;
	private String authorization;
	private HttpURLConnection connection;
	private OutputStream requestStream;

	public IppConnection(String uri, String userAgent) {
		this.uri = uri;
		this.userAgent = userAgent;
		this.secured = uri.startsWith("ipps:") || uri.startsWith("https:");
	}

	/** The printer URI as the printer-uri attribute names it. */
	public String getUri() {
		return uri;
	}

	public boolean isSecured() {
		return secured;
	}

	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	public void setAuthorization(String login, String password) {
		// NO_WRAP keeps the encoded credentials on one line, as a header value must be.
		authorization = "Basic " + Base64.encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	URL getHttpUrl() throws IOException {
		String rest = uri.substring(uri.indexOf("://") + 3);
		int slash = rest.indexOf('/');
		String host = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "/" : rest.substring(slash);
		// A port is present only if a colon follows the last ']'. "host/p" becomes "host:631/p",
		// "[fe80::1]" becomes "[fe80::1]:631", "[fe80::1]:8631" is kept.
		if (host.lastIndexOf(':') <= host.lastIndexOf(']')) {
			host += ":" + DEFAULT_PORT;
		}
		return new URL((secured ? "https://" : "http://") + host + path);
	}

	/** Posts the encoded request; the returned stream takes the document that follows it. */
	public OutputStream sendRequest(IppMessage request) throws IOException {
		connection = (HttpURLConnection) getHttpUrl().openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		// Chunked, so the body size need not be known before the document is streamed.
		connection.setChunkedStreamingMode(4096);
		connection.setRequestProperty("Content-Type", "application/ipp");
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		requestStream = connection.getOutputStream();
		// The encoded message goes first; the caller writes the document to the same stream after
		// it.
		requestStream.write(request.encode());
		return requestStream;
	}

	/** Ends the request and decodes the reply; an HTTP status other than 200 fails as "HTTP error NNN". */
	public IppMessage getResponse() throws IOException {
		// Closing the request stream ends the chunked body; only then can the response be read.
		if (requestStream != null) {
			requestStream.close();
			requestStream = null;
		}
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			// A non-200 reply is never decoded as IPP.
			throw new IOException("HTTP error " + status + " " + connection.getResponseMessage());
		}
		InputStream in = connection.getInputStream();
		try {
			return IppMessage.decode(in);
		} finally {
			in.close();
		}
	}

	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
