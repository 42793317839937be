package com.torrofen.printservice.smb;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbFileOutputStream;

/** A jcifs SMB file that can also take a print job when it names a printer share. */
public class SmbFile extends jcifs.smb.SmbFile {

	private OutputStream printStream;

	public SmbFile(String url) throws MalformedURLException {
		super(url);
	}

	/** Starts a print job named jobName on this printer share; the data goes to the returned stream. */
	public OutputStream print_open(String jobName) throws IOException {
		String url = getURL().toString();
		// The job becomes a file under the share, with '/' added if missing and '/' in jobName
		// made '_' so it stays one path segment, e.g. "a/b" gives "a_b"; it uses this file's
		// credentials.
		printStream = new SmbFileOutputStream(new jcifs.smb.SmbFile(url + (url.endsWith("/") ? "" : "/") + jobName.replace('/', '_'), (jcifs.smb.NtlmPasswordAuthentication) getPrincipal()));
		return printStream;
	}

	/** Ends the print job: the server prints the spooled file. */
	public void print_close() throws IOException {
		if (printStream != null) {
			printStream.close();
			// Cleared so a second call does nothing.
			printStream = null;
		}
	}
}
