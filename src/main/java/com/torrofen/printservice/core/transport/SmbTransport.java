/*
 * Sends print data to a shared network printer through SmbBrowser. open parses the address as a
 * URI into a host, a share path with its edge slashes trimmed and then URL-decoded, and optional
 * credentials from the user info, then creates a printer item and returns its stream. close closes
 * that stream, while connect and readResponse do nothing.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.smbv2client.SmbAuth;
import com.torrofen.smbv2client.SmbBrowser;
import com.torrofen.smbv2client.SmbItem;

import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;

public class SmbTransport extends Transport {

	/**
	 * One SmbBrowser is kept per transport and reused by each open.
	 */
	private SmbBrowser smbClient = new SmbBrowser();

	public SmbTransport(String id, String address) {
		super(id, address);
	}

	@Override
	public OutputStream open(boolean isAlertRequired) {
		URI uri;
		try {
			uri = new URI(address);
			String host = uri.getHost();
			String path = uri.getPath();
			String userInfo = uri.getUserInfo();
			// For example, "/Printer/" becomes "Printer".
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			path = URLDecoder.decode(path, "UTF-8");
			String domain = null;
			String username = "";
			String password = "";
			// Without user info, domain stays null.
			if (userInfo != null && !"".equals(userInfo)) {
				int colon = userInfo.indexOf(':');
				// a user name with no password carries no colon
				username = colon == -1 ? userInfo : userInfo.substring(0, colon);
				password = colon == -1 ? "" : userInfo.substring(colon + 1, userInfo.length());
				// For example, user info "CORP;user:pw" gives domain CORP, username user and
				// password pw.
				int semicolon = username.indexOf(';');
				if (semicolon != -1) {
					domain = username.substring(0, semicolon);
					username = username.substring(semicolon + 1, username.length());
				}
			}
			SmbItem item = smbClient.createPrinter(host, path, new SmbAuth(domain, username, password));
			outputStream = smbClient.openPrinterStream(item);
			return outputStream;
		} catch (Throwable e) {
			// Checked exceptions from parsing or the SMB client pass through unwrapped.
			throw rethrow(e);
		}
	}

	@Override
	public void connect() {
	}

	@Override
	public String readResponse() {
		return null;
	}

	@Override
	public void close() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows checked exceptions without wrapping them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
