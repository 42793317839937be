/*
 * Base for transports that send a request through an Apache HttpClient. execute records the
 * address and method, and getOutputStream lets the caller buffer a body in memory. makeRequest
 * builds a GET or POST, attaches headers and a single body source, and runs it. It then copies the
 * status, headers and response stream into the fields shared with HttpTransportBase. execute must
 * run before makeRequest, because makeRequest reads address and requestMethod.
 */
package com.torrofen.printservice.secure;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 
 * HTTP transport
 *
 */
public abstract class HttpTransportClientBase extends HttpTransportBase {

	protected String					address;
	protected RequestMethod				requestMethod;
	protected HttpRequestBase			httpRequest;

	/**
	 * 
	 * @param context
	 */
	public HttpTransportClientBase(Context context) {
		super(context);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void execute(String adress, RequestMethod method) throws IOException {
		// The base class runs first. This class sends nothing here; makeRequest reads these two
		// fields later.
		super.execute(adress, method);
		this.address = adress;
		this.requestMethod = method;
	}

	/**
	 * {@inheritDoc}
	 */
	public OutputStream getOutputStream() throws IOException {
		// The buffer is created once and reused, and each call writes requestBytes into it again
		// when they are set. Calling twice therefore adds the bytes twice: 10 bytes become 20.
		if (outputStream == null) {
			outputStream = new ByteArrayOutputStream();
		}
		if (requestBytes != null) {
			logDebug("set requestBytes (" + requestBytes.length + ") in getOutputStream");
			outputStream.write(requestBytes);
		}
		return outputStream;
	}

	/**
	 * Make request
	 * @param httpclient HTTP client
	 * @throws IOException
	 */
	public void makeRequest(HttpClient httpclient) throws IOException {

		// The same timeout, in milliseconds for this client, bounds both connecting and waiting on
		// socket reads.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);

		// Any method other than POST is sent as GET.
		httpRequest = requestMethod.equals(RequestMethod.POST) ? new HttpPost(
				address) : new HttpGet(address);

		if (getUserAgent() != null) {
			httpRequest.setHeader("User-Agent", getUserAgent());
		}
		if (requestProperties != null) {
			for (RequestProperty property : requestProperties) {
				logDebug("Header: " + property.name + " = " + property.value);
				httpRequest.setHeader(property.name, property.value);
			}
		}
		// A file is read into requestBytes only for POST, and for GET the file is ignored.
		if (file != null && httpRequest instanceof HttpPost) {
			requestBytes = readFile(file);
		}
		// Only one body is attached, in this order of priority: form params, then the buffered
		// output stream, then requestBytes. When params are set, a buffered or file body is not
		// sent.
		if (params != null && httpRequest instanceof HttpPost) {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			((HttpPost) httpRequest).setEntity(entity);
			for (BasicNameValuePair param : params) {
				logDebug(param.getName() + "=" + param.getValue());
			}
		} else if (outputStream != null && httpRequest instanceof HttpPost) {
			logDebug("Add outputstream");
			((HttpPost) httpRequest)
					.setEntity(new ByteArrayEntity(
							((ByteArrayOutputStream) outputStream)
									.toByteArray()));
		} else if (requestBytes != null && httpRequest instanceof HttpPost) {
			logDebug("Add bytes");
			((HttpPost) httpRequest).setEntity(new ByteArrayEntity(requestBytes));
		}

		if (httpRequest instanceof HttpPost && ((HttpPost) httpRequest).getEntity() != null) {
			logDebug("Content-length: "
					+ ((HttpPost) httpRequest).getEntity().getContentLength());
		}

		HttpResponse response = httpclient.execute(httpRequest);
		StatusLine statusLine = response.getStatusLine();
		HttpEntity entity = response.getEntity();
		responseCode = statusLine.getStatusCode();
		responseMessage = statusLine.getReasonPhrase();
		// The length is cast to int. The entity reports -1 when the length is unknown, and a
		// response with no entity gives 0.
		contentLength = entity != null ? (int) entity.getContentLength() : 0;
		contentEncoding = entity != null && entity.getContentEncoding() != null ? entity
				.getContentEncoding().getValue() : null;
		contentType = entity != null && entity.getContentType() != null ? entity
				.getContentType().getValue() : null;

		logDebug("Response from server " + responseCode + " " + responseMessage
				+ "; contentEncoding: " + contentEncoding + ", contentType: "
				+ contentType + ", contentLength: " + contentLength);

		// A response with no entity gets an empty stream, so callers can read inputStream without
		// a null check.
		inputStream = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);

	}

}
