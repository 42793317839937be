/*
 * Transport built on HttpURLConnection. execute opens or reuses a connection and may install a TLS
 * socket factory whose trust manager refuses certificates only when PrintersManager.context is
 * null. It then applies timeouts, headers, method and streaming options, writes a form or raw
 * body, and connects. getResponse reads the status, headers and body stream into the fields shared
 * with HttpTransportBase. disconnect releases the connection so the next execute opens a new one.
 */
package com.torrofen.printservice.secure;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * HTTP transport
 *
 */
public class HttpTransportUnsecured extends HttpTransportBase {

	/**
	 * Kept between calls: execute reuses it until disconnect sets it back to null, so the URL
	 * passed to a later execute is ignored until then.
	 */
	private HttpURLConnection connection = null;

	/**
	 * 
	 * @param context
	 */
	public HttpTransportUnsecured(Context context) {
		super(context);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void execute(String adress, RequestMethod requestMethod) throws IOException {
		super.execute(adress, requestMethod);

		if (this.connection == null) {
			URL url = new URL(adress);
			connection = (HttpURLConnection) url.openConnection();
		}
		
		// Only HTTPS connections get the custom factory, and only when disableSslValidation is
		// set. A failure to build the context is printed, and the connection keeps its default
		// factory.
		if (disableSslValidation && connection instanceof HttpsURLConnection) {
		// Create a new trust manager that trust all certificates
        	try {

	            TrustManager[] trustAllCerts = new TrustManager[] { 
	                    new X509TrustManager() {     
	                        public java.security.cert.X509Certificate[] getAcceptedIssuers() { 
	                            return new X509Certificate[0];
	                        } 
	    
	                        public void checkClientTrusted( 
	                            java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
	                            // Certificates are refused only when an array is present and
	                            // PrintersManager.context is null; otherwise the check returns
	                            // without examining the chain.
	                            if (certs != null && PrintersManager.context == null) {
	                            	throw new CertificateException("Not Trusted");
	                            }    
	                        } 
	    
	                        public void checkServerTrusted( 
	                            java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
	                            if (certs != null && PrintersManager.context == null) {
	                            	throw new CertificateException("Not Trusted");
	                            }    
	                        } 
	                    } 
	            }; 

            	// Passing null key managers to init means no client certificate is offered.
            	SSLContext sc = SSLContext.getInstance("TLS");
	            sc.init(null, trustAllCerts, new SecureRandom());
	            ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory()); 

        	} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}			
		}
		
		// HttpURLConnection takes both timeouts in milliseconds, and the same value bounds the
		// connect and each read.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		
		// doInput, doOutput, instanceFollowRedirects and fixedLengthStreamingMod are nullable, and
		// null leaves the connection's default unchanged.
		if (doInput != null) {
			logDebug("doInput: " + doInput);
			connection.setDoInput(doInput);
		}
		if (doOutput != null) {
			logDebug("doOutput: " + doOutput);
			connection.setDoOutput(doOutput);
		}
		if (requestProperties != null) {
			for (RequestProperty property : requestProperties) {
				logDebug("Header: " + property.name + " = " + property.value);
				// addRequestProperty keeps earlier values of the same header. The User-Agent set
				// below uses setRequestProperty, so it replaces any User-Agent added here.
				connection.addRequestProperty(property.name, property.value);
			}
		}
		// The enum constant's name becomes the HTTP method, so POST sends "POST".
		connection.setRequestMethod(requestMethod.name());
		if (getUserAgent() != null) {
			connection.setRequestProperty("User-Agent", getUserAgent());
		}
		if (instanceFollowRedirects != null) {
			logDebug("instanceFollowRedirects: " + instanceFollowRedirects);
			connection.setInstanceFollowRedirects(instanceFollowRedirects);
		}
		if (fixedLengthStreamingMod != null) {
			logDebug("fixedLengthStreamingMod: " + fixedLengthStreamingMod);
			// In this mode the body written below must be exactly this many bytes, or
			// HttpURLConnection fails the write or the request.
			connection.setFixedLengthStreamingMode(fixedLengthStreamingMod.intValue());
		}

		// A file replaces requestBytes only for POST.
		if (file != null && requestMethod.equals(RequestMethod.POST)) {
			requestBytes = readFile(file);
		}
		
		// Form params take priority over requestBytes, and only one body is written. Opening the
		// output stream starts the request, so every header above must be set before this point.
		if (params != null && params.size() > 0) {
			for (BasicNameValuePair param : params) {
				logDebug(param.getName() + "=" + param.getValue());
			}
			connection.setDoOutput(true);
			writeForm();
		} else if (requestBytes != null) {
			logDebug("Write request bytes " + requestBytes.length);
            connection.setDoOutput(true);
			writeBytes(requestBytes);
		}

		// connect has no effect if writing the body has already connected.
		connection.connect();
	}

	/**
	 * Write bytes
	 * @param outBytes output bytes
	 * @throws IOException
	 */
	protected void writeBytes(byte[] outBytes) throws IOException {
		connection.getOutputStream().write(outBytes);
	}
	
	/**
	 * Write form data
	 * @throws IOException
	 */
	protected void writeForm() throws IOException {
		// Builds name=value pairs joined by '&', each part URL-encoded as UTF-8. For example, a=1
		// and b="x y" give "a=1&b=x+y". The encoded text is ASCII, so the default charset in
		// getBytes does not change it.
		boolean first = true;
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		StringBuilder sbForm = new StringBuilder();
		if (params != null) {
			for (BasicNameValuePair param : params) {
				if (!first) {
					sbForm.append('&');
				}
				sbForm.append(URLEncoder.encode(param.getName(), "UTF-8"));
				sbForm.append('=');
				sbForm.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				first = false;
			}
		}
		writeBytes(sbForm.toString().getBytes());
	}

	/**
	 * {@inheritDoc}
	 */
	public void getResponse() {
		super.getResponse();

		if (connection != null) {
			try {
				// getResponseCode sends the request if needed and reads the status line.
				// getInputStream throws for statuses of 400 and above, after the code and headers
				// have already been stored.
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				contentLength = connection.getContentLength();
				contentEncoding = connection.getContentEncoding();
				contentType = connection.getContentType();
				inputStream = connection.getInputStream();
			} catch (Exception e) {
				// A stack trace is printed only when no status was read. For an HTTP error,
				// callers see the code in responseCode, and inputStream is not assigned.
				if (responseCode == 0) {
					e.printStackTrace();
				}
			} finally {
				logDebug( "Response from server " + responseCode + " " + responseMessage
						+ "; contentEncoding: " + contentEncoding
						+ "; contentType: " + contentType
						+ ";  contentLength: " + contentLength);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public OutputStream getOutputStream() throws IOException {
		// Needs execute to have run first, because otherwise connection is null. setRequestMethod
		// throws ProtocolException once the connection is connected.
		if (!"POST".equalsIgnoreCase(connection.getRequestMethod())) {
			connection.setRequestMethod("POST");
		}
		return connection.getOutputStream();
	}

	/**
	 * {@inheritDoc}
	 */
	public void disconnect() {
		// Nulling the field makes the next execute open a fresh connection for its URL.
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		super.disconnect();
	}

}
