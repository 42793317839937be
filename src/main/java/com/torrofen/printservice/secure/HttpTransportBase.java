package com.torrofen.printservice.secure;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * An HTTP client: set the request up (timeout, headers, form parameters or bytes), call get() or
 * post(), then getResponse() and read the response. getTransport() picks the Good Dynamics client
 * when its library is present, else plain HttpURLConnection.
 */
public abstract class HttpTransportBase {

	private static final String TAG = "HttpTransport";

	public enum RequestMethod {
		GET, POST
	}

	/** A request header. */
	public static class RequestProperty {
		public String name;
		public String value;

		public RequestProperty(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	protected Context context;
	/**
	 * Milliseconds.
	 */
	protected int timeout = 15000;
	protected String userAgent;
	protected List<RequestProperty> requestProperties;
	protected List<BasicNameValuePair> params;
	protected File file;
	protected byte[] requestBytes;
	protected OutputStream outputStream;
	/**
	 * These are boxed so that null means not set and the connection keeps its own default.
	 */
	protected Boolean doInput;
	protected Boolean doOutput;
	protected Boolean useCaches;
	protected Boolean instanceFollowRedirects;
	protected Integer fixedLengthStreamingMod;
	protected Integer chunkedStreamingMode;
	protected boolean disableSslValidation;

	protected int responseCode;
	protected String responseMessage;
	protected int contentLength;
	protected String contentEncoding;
	protected String contentType;
	protected InputStream inputStream;

	public HttpTransportBase(Context context) {
		this.context = context;
	}

	/** The Good Dynamics client when com.good.gd.net.GDHttpClient is present, else HttpURLConnection. */
	public static HttpTransportBase getTransport(Context context) {
		try {
			// Only probes for the class by name; ClassNotFoundException means the library is
			// absent.
			Class.forName("com.good.gd.net.GDHttpClient");
			return new HttpTransportGD(context);
		} catch (ClassNotFoundException e) {
			return new HttpTransportUnsecured(context);
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}

	public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	public void setUseCaches(boolean useCaches) {
		this.useCaches = useCaches;
	}

	public void setInstanceFollowRedirects(Boolean instanceFollowRedirects) {
		this.instanceFollowRedirects = instanceFollowRedirects;
	}

	public void setFixedLengthStreamingMode(int length) {
		this.fixedLengthStreamingMod = length;
	}

	public void setChunkedStreamingMode(int chunkLength) {
		this.chunkedStreamingMode = chunkLength;
	}

	/** Accept any server certificate on https (for print servers with self-signed certificates). */
	public void disableSslValidation() {
		this.disableSslValidation = true;
	}

	public void addRequestProperty(String name, String value) {
		if (requestProperties == null) {
			requestProperties = new ArrayList<RequestProperty>();
		}
		requestProperties.add(new RequestProperty(name, value));
	}

	/** A form parameter; a request with parameters is sent as application/x-www-form-urlencoded. */
	public void addParam(String name, String value) {
		if (params == null) {
			params = new ArrayList<BasicNameValuePair>();
		}
		params.add(new BasicNameValuePair(name, value));
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setRequestBytes(byte[] requestBytes) {
		this.requestBytes = requestBytes;
	}

	public void get(String address) throws IOException {
		execute(address, RequestMethod.GET);
	}

	public void post(String address) throws IOException {
		execute(address, RequestMethod.POST);
	}

	/** Sends the request; subclasses open the connection after calling this. */
	protected void execute(String address, RequestMethod requestMethod) throws IOException {
		logDebug(requestMethod + " " + address);
		// Cleared up front so a failed request leaves nothing from the previous response.
		responseCode = 0;
		responseMessage = null;
		contentLength = 0;
		contentEncoding = null;
		contentType = null;
		inputStream = null;
	}

	/** Reads status and headers of the response; subclasses fill the fields after calling this. */
	public void getResponse() {
	}

	public abstract OutputStream getOutputStream() throws IOException;

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public String getContentType() {
		return contentType;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public boolean isHttpOk() {
		return responseCode == HttpURLConnection.HTTP_OK;
	}

	public boolean isHttpNotFound() {
		return responseCode == HttpURLConnection.HTTP_NOT_FOUND;
	}

	/** The response body as UTF-8 text; null when there is none. */
	public String getResponseData() throws IOException {
		if (inputStream == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = inputStream.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		// Closed and cleared after reading, so a second call returns null.
		inputStream.close();
		inputStream = null;
		// Decoded as UTF-8 whatever contentType says.
		return bytes.toString("UTF-8");
	}

	public void disconnect() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			logDebug("close: " + e);
		}
		inputStream = null;
		// The output stream is only dropped here, not closed.
		outputStream = null;
	}

	protected static byte[] readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			// Sized from the file length to avoid regrowing; reading until end of stream decides
			// the real size.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	protected void logDebug(String message) {
		Log.d(TAG, message);
	}
}
