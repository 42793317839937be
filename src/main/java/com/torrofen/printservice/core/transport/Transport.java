package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

public abstract class Transport {
	
	protected String id;
	protected String connectionString;
	protected OutputStream out;
	
	public Transport(String id, String connectionString) {
		this.id = id;
		this.connectionString = connectionString;
	}
	
	public String getId() {
		return id;
	}
	
	public String getConnectionString() {
		return connectionString;
	}
	
	public abstract OutputStream getOutputStream(boolean check) throws Exception;
	public abstract void connect() throws Exception;
	public abstract void close() throws Exception;
	public abstract String checkErrors() throws Exception;
}
