/*
 * Sends print data to an SMB share. The constructor parses the connection string into an SmbFile,
 * getOutputStream opens a print job on it with a fixed job title, and close closes the stream and
 * then ends the job. connect does nothing, and checkErrors always returns null.
 */
package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.smb.SmbFile;

import java.io.OutputStream;
import java.net.MalformedURLException;

public class TransportSmb extends Transport {

	private SmbFile smb_file;
	
	public TransportSmb(String commandLine, String connectionString) {
		super(commandLine, connectionString);
		try {
			smb_file = new SmbFile(connectionString);
		} catch (MalformedURLException e) {
			// A malformed URL is only printed here, so smb_file stays null and the later
			// getOutputStream or close calls dereference null.
			e.printStackTrace();
		}
	}

	@Override
	public OutputStream getOutputStream(boolean bySocket) throws Exception {
		this.out = smb_file.print_open("Printed from Android");
		return this.out;
	}

	@Override
	public void connect() throws Exception {	}

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

	@Override
	public void close() throws Exception {
		if (out != null) out.close();
		smb_file.print_close();
	}

}
