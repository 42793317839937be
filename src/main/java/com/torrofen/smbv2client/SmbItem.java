package com.torrofen.smbv2client;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

/**
 * A node of the SMB network: root, workgroup, server or printer, named by its smb:// URI. The Java
 * form of SmbItem.kt, which javac does not compile.
 */
public class SmbItem implements Serializable {

	private final String type;
	private final SmbItem parent;
	private final String uri;
	private SmbAuth auth;

	public SmbItem(String type, SmbItem parent, String uri, SmbAuth auth) {
		this.type = type;
		this.parent = parent;
		this.uri = uri;
		this.auth = auth;
	}

	public String getType() {
		return type;
	}

	public SmbItem getParent() {
		return parent;
	}

	public String getUri() {
		return uri;
	}

	public SmbAuth getAuth() {
		return auth;
	}

	public void setAuth(SmbAuth auth) {
		this.auth = auth;
	}

	/** The host of a server or workgroup, the decoded share name of a printer, else null. */
	public String getName() {
		try {
			if ("server".equals(type) || "workgroup".equals(type)) {
				return new URI(uri).getHost();
			}
			if ("printer".equals(type)) {
				String path = new URI(uri).getPath();
				while (path.startsWith("/")) path = path.substring(1);
				while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
				return URLDecoder.decode(path, "UTF-8");
			}
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		// An exact class match is required, so subclasses never compare equal.
		if (other == null || other.getClass() != SmbItem.class) return false;
		// Identity is the URI alone; type, parent and auth are ignored, matching hashCode.
		return uri.equals(((SmbItem) other).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}
}
