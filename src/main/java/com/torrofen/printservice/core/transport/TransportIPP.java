/*
 * IPP transport: each getOutputStream builds a new IppConnection and request, sends it, and
 * returns the stream for the request's data. Normal mode builds a Print-Job request with a fixed
 * job name and an optional login. Check mode builds Get-Printer-Attributes and reads the reply at
 * once. checkErrors turns an IPP status of 1024 or higher into error text; close closes the stream
 * and drops the connection.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.ipp.IppAttribute;
import com.torrofen.printservice.ipp.IppConnection;
import com.torrofen.printservice.ipp.IppMessage;

import java.io.OutputStream;

public class TransportIPP extends Transport {
	private IppConnection xcon = null;
	protected IppMessage xrq = null;
	private String userAgent;
	
	private String login;
	private String password;
	
	public static final int TIMEOUT = 2000; 
	
	public TransportIPP(String id, String connectionString, String userAgent) {
		super(id, connectionString);
		this.userAgent = userAgent;
	}
	
	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		if (check) checkConnection();
		else connect();
		out = xcon.sendRequest(xrq);
		if (check) checkErrors();
		return out;
	}
	
	/**
	 * Takes effect only on the next connect, which applies it only when both values are non-null.
	 */
	public void setLoginPass(String login, String password){
		this.login = login;
		this.password = password;
	}
	
	@Override
	public void connect() throws Exception {
		xcon = new IppConnection(connectionString, userAgent); 
	    
	    xrq = new IppMessage(IppMessage.OP_PRINT_JOB);
	    xrq.operation_attributes.add(new IppAttribute((byte) 71, "attributes-charset", "utf-8"));
	    xrq.operation_attributes.add(new IppAttribute((byte) 72, "attributes-natural-language", "en-us"));
	    xrq.operation_attributes.add(new IppAttribute((byte) 69, "printer-uri", xcon.getUri()));
	    xrq.operation_attributes.add(new IppAttribute((byte) 66, "job-name", "Printed from Android Phone"));
	    if (login != null && password != null){
	    	xcon.setAuthorization(login, password);
	    }
	}

	@Override
	public void close() throws Exception {
		if (out != null) out.close();
		if (xcon != null) {
			xcon.disconnect();
			xcon = null;
		}
	}
	
	private void checkConnection() throws Exception {
		xcon = new IppConnection(connectionString, userAgent);
		xrq = new IppMessage(IppMessage.OP_GET_PRINTER_ATTRIBUTES);
	    xrq.operation_attributes.add(new IppAttribute((byte) 71, "attributes-charset", "utf-8"));
	    xrq.operation_attributes.add(new IppAttribute((byte) 72, "attributes-natural-language", "en-us"));
	    xrq.operation_attributes.add(new IppAttribute((byte) 69, "printer-uri", xcon.getUri()));
	}
	
	@Override
	public String checkErrors() throws Exception {
		if (xcon != null){
			IppMessage xrs = xcon.getResponse();
			// 1024 is 0x0400, where IPP's client-error status codes begin. A code of 1030, for
			// example, gives "Error: Can't print. IPP error 1030".
			if (xrs.code >= 1024) return "Error: Can't print. IPP error " + (int) xrs.code; 
		}
		return null;
	}
	
	/**
	 * Needs xcon, which exists only from connect or getOutputStream until close.
	 */
	public boolean isSecured() {
		return xcon.isSecured();
	}
	
	public void setSecured(boolean secured) {
		xcon.setSecured(secured);
	}

}
