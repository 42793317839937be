package com.torrofen.printhand.mail.store;

import com.torrofen.printhand.mail.ConnectionSecurity;
import com.torrofen.printhand.mail.ServerSettings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Writes an incoming server's settings as the store URI that Store.getInstance reads. As in the
 * provider setup, the URL-encoded login goes through the URI constructor, which quotes its '%'
 * once more; readers take the URI's decoded user info and URL-decode each field.
 */
public class StoreUriBuilder {

	public static String createStoreUri(ServerSettings settings) {
		// A missing type gives the imap scheme; the type is lowercased, so "IMAP" and "imap" give
		// the same scheme.
		String scheme = settings.type == null ? "imap" : settings.type.toLowerCase();
		ConnectionSecurity security = settings.connectionSecurity == null ? ConnectionSecurity.NONE : settings.connectionSecurity;
		switch (security) {
			case STARTTLS_OPTIONAL:
				scheme += "+tls";
				break;
			case STARTTLS_REQUIRED:
				// Each security level adds its own suffix, e.g. imap with STARTTLS_REQUIRED gives
				// "imap+tls+". NONE adds nothing.
				scheme += "+tls+";
				break;
			case SSL_TLS_OPTIONAL:
				scheme += "+ssl";
				break;
			case SSL_TLS_REQUIRED:
				scheme += "+ssl+";
				break;
			default:
				break;
		}
		// A null username or password becomes an empty field, so the ':' is always there. "a@b"
		// encodes to "a%40b", which the URI writes as "a%2540b".
		String userInfo = encode(settings.username) + ":" + encode(settings.password);
		if (scheme.startsWith("imap")) {
			String authType = "PLAIN";
			// Any value containing CRAM_MD5 after upper-casing and turning '-' into '_' (e.g.
			// "cram-md5") selects CRAM_MD5. Everything else, null included, stays PLAIN.
			if (settings.authenticationType != null && settings.authenticationType.toUpperCase().replace('-', '_').contains("CRAM_MD5")) {
				authType = "CRAM_MD5";
			}
			userInfo = authType + ":" + userInfo;
		}
		String path = null;
		// An empty pathPrefix gives no path at all.
		if (settings.extra != null && settings.extra.get("pathPrefix") != null && settings.extra.get("pathPrefix").length() > 0) {
			path = "/" + encode(settings.extra.get("pathPrefix"));
		}
		try {
			// A port of 0 or less becomes -1, which leaves the port out of the URI.
			return new URI(scheme, userInfo, settings.host, settings.port > 0 ? settings.port : -1, path, null, null).toString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid server settings", e);
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
