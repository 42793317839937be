package com.torrofen.smbv2client;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/**
 * Browses workgroups, servers and printer shares and opens print jobs, through jcifs (SMB1). The
 * Java form of SmbBrowser.kt, which javac does not compile.
 */
public class SmbBrowser {

	public SmbItem createRoot() {
		return new SmbItem("root", null, "smb://", SmbAuth.ANONYMOUS);
	}

	/**
	 * Root and workgroup items are browsed by file listing; anything else is treated as a server
	 * and listed through its printer shares.
	 */
	public List<SmbItem> listChildren(SmbItem parent) throws SmbException {
		List<SmbItem> result = new ArrayList<SmbItem>();
		boolean byListing = "root".equals(parent.getType()) || "workgroup".equals(parent.getType());
		try {
			SmbFile[] files = new SmbFile(parent.getUri(), parent.getAuth().toNtlm()).listFiles();
			for (SmbFile file : files) {
				String type = typeName(file.getType());
				if (byListing ? "unknown".equals(type) : !"printer".equals(type)) {
					// Entries with other type codes are dropped rather than listed.
					continue;
				}
				String path = byListing ? file.getPath()
						: parent.getUri() + URLEncoder.encode(file.getName().replace("/", ""), "UTF-8") + "/";
				try {
					new URI(path); // check path correctness
					result.add(new SmbItem(type, parent, path, parent.getAuth()));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			return result;
		} catch (jcifs.smb.SmbAuthException e) {
			throw new SmbAuthException(e.getMessage(), e);
		} catch (jcifs.smb.SmbException e) {
			throw new SmbException(e.getMessage(), e);
		} catch (MalformedURLException e) {
			throw new SmbException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new SmbException(e.getMessage(), e);
		}
	}

	public SmbItem createServer(String host, SmbAuth auth) {
		return new SmbItem("server", null, "smb://" + host + "/", auth);
	}

	public SmbItem createPrinter(String host, String share, SmbAuth auth) throws UnsupportedEncodingException {
		SmbItem server = createServer(host, auth);
		String uri = server.getUri() + URLEncoder.encode(share, "UTF-8") + "/";
		return new SmbItem("printer", server, uri, auth);
	}

	/** Opens a print job on the printer share: the server spools what is written and prints it on close. */
	public OutputStream openPrinterStream(SmbItem printer) throws SmbException {
		if (printer.getParent() == null) throw new IllegalArgumentException("printer's parent must be not null");
		try {
			SmbFile job = new SmbFile(printer.getUri() + "printhand-" + System.currentTimeMillis(), printer.getAuth().toNtlm());
			return new SmbFileOutputStream(job);
		} catch (jcifs.smb.SmbAuthException e) {
			throw new SmbAuthException(e.getMessage(), e);
		} catch (Exception e) {
			throw new SmbException(e.getMessage(), e);
		}
	}

	// Maps an SMB file type code to the item type name
	private static String typeName(int typeCode) {
		switch (typeCode) {
			case SmbFile.TYPE_WORKGROUP:
				return "workgroup";
			case SmbFile.TYPE_SERVER:
				return "server";
			case SmbFile.TYPE_PRINTER:
				return "printer";
			default:
				return "unknown";
		}
	}
}
