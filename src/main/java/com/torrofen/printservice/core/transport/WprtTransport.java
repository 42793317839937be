package com.torrofen.printservice.core.transport;

import app.common.net.HttpRequest;

import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class WprtTransport extends Transport {
	
	private final String endpointUrl;
	private final boolean wprtMode;
	/**
	 * Holds the current request; each SOAP call and the document upload replace it.
	 */
	private HttpRequest httpClient = null;
	
	public WprtTransport(String id, String address) {
		super(id, address);
		wprtMode = address.startsWith("wprt://");
		endpointUrl = address.replaceAll("wprt", "http");
	}

	@Override
	public OutputStream getOutputStream(boolean isTest) {
		// The test sends only the description query and returns whatever outputStream already
		// holds.
		if (isTest) {
			sendGetPrinterElements();
		} else {
			createPrintJob();
			outputStream = httpClient.getOutputStream();
		}
		return outputStream;
	}
	
	@Override
	public void disconnect() {
		// The stream is closed but not nulled; only httpClient is cleared.
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			if (httpClient != null) {
				httpClient.disconnect();
				httpClient = null;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	private void sendGetPrinterElements () {
		try {
			if (wprtMode) {
				sendSoapRequest("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\"><soap:Header><wsa:To>" + 
				endpointUrl + "</wsa:To><wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/GetPrinterElements</wsa:Action><wsa:MessageID>uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header><soap:Body><wprt:GetPrinterElementsRequest><wprt:RequestedElements><wprt:Name>wprt:PrinterDescription</wprt:Name></wprt:RequestedElements></wprt:GetPrinterElementsRequest></soap:Body></soap:Envelope>");
				// Only a response the client reports as not found fails the test; other statuses
				// pass.
				if (httpClient.isNotFound()) {
					throw new IOException("HTTP error: " + httpClient.getResponseCode() + " " + httpClient.getResponseMessage());
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void createPrintJob () {
		try {
			String jobId = null;
			if (wprtMode) {
				sendSoapRequest("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\"><soap:Header><wsa:To>" + 
				endpointUrl + "</wsa:To><wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/CreatePrintJob</wsa:Action><wsa:MessageID>uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header><soap:Body><wprt:CreatePrintJobRequest><wprt:PrintTicket><wprt:JobDescription><wprt:JobName>Example Job</wprt:JobName><wprt:JobOriginatingUserName>PrintUser</wprt:JobOriginatingUserName></wprt:JobDescription><wprt:JobProcessing></wprt:JobProcessing><wprt:DocumentProcessing></wprt:DocumentProcessing></wprt:PrintTicket></wprt:CreatePrintJobRequest></soap:Body></soap:Envelope>");
				if (!httpClient.isSuccess()) {
					throw new IOException("HTTP error: " + httpClient.getResponseCode() + " " + httpClient.getResponseMessage());
				}
				String result = httpClient.getResponseBody();
				if (result != null) {
					// Finds the first prefixed JobId tag and takes the trimmed text between the
					// next '>' and the next "</". For example, "<wprt:JobId> 42 </wprt:JobId>"
					// gives "42". If it is not found, jobId stays null and is written into the
					// request as the text "null".
					int start = result.indexOf(":JobId");
					int end = result.indexOf("</", start + 1);
					if (end > start && start >= 0) {
						jobId = result.substring(result.indexOf(">", start) + 1, end).trim();
					}
				}
				
				// The create-job connection is closed before the upload connection opens.
				httpClient.disconnect();
				
				// This id links the SOAP part's xop:Include to the Content-ID of the binary part
				// that carries the document.
				String cid = UUID.randomUUID().toString();
				httpClient = new HttpRequest(null);
				httpClient.setTimeout((int) PrintersManager.getAdvancedSettings().getLong("timeout_wprt"));
				httpClient.setDoInput(true);
				httpClient.setDoOutput(true);
				httpClient.onFlagChanged(false);
				httpClient.addHeader("mime-version", "1.0");
				// The boundary named here must match the delimiters written below and the closing
				// one in finishJob.
				httpClient.addHeader("Content-Type", "Multipart/Related;boundary=__PRINTSERVICE__;type=\"application/xop+xml\";start=\"<xml@example.org>\";start-info=\"application/soap+xml\"");
				httpClient.post(endpointUrl);
				// The multipart body is streamed; the document data follows as the last part
				OutputStream outputStream = httpClient.getOutputStream();
				outputStream.write("--__PRINTSERVICE__\r\n".getBytes());
				outputStream.write("Content-Type: application/xop+xml;type=application/soap+xml;charset=UTF-8\r\n".getBytes());
				outputStream.write("Content-Transfer-Encoding: binary\r\n".getBytes());
				outputStream.write("Content-ID: <xml@example.org>\r\n".getBytes());
				outputStream.write("\r\n".getBytes());
				outputStream.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\" xmlns:xop=\"http://www.w3.org/2004/08/xop/include\"><soap:Header><wsa:To>" +
								endpointUrl + "</wsa:To><wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/SendDocument</wsa:Action><wsa:MessageID>uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header><soap:Body><wprt:SendDocumentRequest><wprt:JobId>" + jobId + "</wprt:JobId><wprt:DocumentDescription><wprt:DocumentId>1</wprt:DocumentId><wprt:Compression>None</wprt:Compression><wprt:Format>application/octet-stream</wprt:Format><wprt:DocumentName>example.xml</wprt:DocumentName></wprt:DocumentDescription><wprt:DocumentProcessing></wprt:DocumentProcessing><wprt:LastDocument>true</wprt:LastDocument><wprt:DocumentData><xop:Include href=\"cid:" + cid + "\"/></wprt:DocumentData></wprt:SendDocumentRequest></soap:Body></soap:Envelope>").getBytes());
				outputStream.write("\r\n".getBytes());
				outputStream.write("--__PRINTSERVICE__\r\n".getBytes());
				outputStream.write("Content-Type: application/octet-stream\r\n".getBytes());
				outputStream.write("Content-Transfer-Encoding: binary\r\n".getBytes());
				outputStream.write(("Content-ID: <" + cid + ">\r\n").getBytes());
				outputStream.write("\r\n".getBytes());
				// Everything the caller writes after this blank line becomes the body of the
				// binary part.
				outputStream.flush();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public String finishJob () {
		try {
			// The leading CRLF ends the document part, and the trailing "--" marks the last
			// boundary.
			outputStream.write(("\r\n--__PRINTSERVICE__--\r\n\r\n").getBytes());
			outputStream.flush();
			
			// The response is read so the upload completes, but its status is not inspected.
			httpClient.fetchResponse();
			
			return null;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private void sendSoapRequest(String soapRequest) {

		// Builds a fresh request each call, replacing httpClient, and reads the response before
		// returning so callers can check status and body at once.
		httpClient = new HttpRequest(null);
		httpClient.setTimeout((int) PrintersManager.getAdvancedSettings().getLong("timeout_wprt"));
		httpClient.setDoInput(true);
		httpClient.setDoOutput(true);
		httpClient.onFlagChanged(false);
		httpClient.addHeader("Connection", "close");
		httpClient.addHeader("Content-Type", "application/soap+xml");
		httpClient.setBody(soapRequest.getBytes());
		
		httpClient.post(endpointUrl);
		
		httpClient.fetchResponse();
		
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
