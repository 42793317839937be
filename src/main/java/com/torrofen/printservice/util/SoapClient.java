package com.torrofen.printservice.util;

import org.w3c.dom.Document;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.common.XmlParser;

/**
 * Sends SOAP requests to the business print service and wraps the answer: the result element is
 * the method's "...Result" element inside its "...Response" element.
 */
public class SoapClient {

	private static final String NAMESPACE = "http://www.printeranywhere.com/";

	private final String serviceUrl;
	private final String userAgent;

	public SoapClient(String serviceUrl, String userAgent) {
		this.serviceUrl = serviceUrl;
		this.userAgent = userAgent;
	}

	public SoapRequest send(SoapRequest request) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The body is serialized before connecting, so a transform failure sends nothing.
		transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
		transformer.transform(new DOMSource(request.document), new StreamResult(body));

		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAPAction is the namespace followed by the method name, in double quotes.
			connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + request.methodName + "\"");
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();
			int code = connection.getResponseCode();
			// Any status other than 200 throws without reading the response body.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP error " + code);
			}
			InputStream in = connection.getInputStream();
			try {
				Document response = XmlParser.parse(in);
				// The answer reuses SoapRequest: the same method, its "...Result" element name and
				// the parsed response document.
				return new SoapRequest(request.methodName, request.methodName + "Result", null, response);
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, after the response stream has been closed.
			connection.disconnect();
		}
	}

}
