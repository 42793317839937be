package com.torrofen.printhand.mail.store;

import com.torrofen.printhand.mail.Account;
import com.torrofen.printhand.mail.AuthenticationFailedException;
import com.torrofen.printhand.mail.CertificateValidationException;
import com.torrofen.printhand.mail.ConnectionSecurity;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.util.ServerTrust;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

import jakarta.mail.Session;

/**
 * A mail account's incoming server, reached with Jakarta Mail. Its address is a store URI such as
 * "imap+ssl+://PLAIN:user:password@mail.example.org:993": the scheme names the protocol and the
 * security ("+tls" STARTTLS, "+ssl" SSL/TLS; a trailing "+" requires a valid certificate), the
 * user part the login (URL-encoded fields, quoted again by the URI, with IMAP's authentication
 * type first).
 */
public abstract class Store {

	private static final int TIMEOUT = 30000;

	protected final String host;
	protected final int port;
	protected final ConnectionSecurity security;
	protected final String username;
	protected final String password;

	private jakarta.mail.Store store;

	protected Store(String host, int port, ConnectionSecurity security, String username, String password) {
		this.host = host;
		this.port = port;
		this.security = security;
		this.username = username;
		this.password = password;
	}

	/**
	 * The store of an account: its server is a store URI, or else a host name reached by IMAP over
	 * SSL/TLS with the account's login.
	 */
	public static Store getInstance(Account account) throws MessagingException {
		String server = account.getServerHost();
		if (server == null || server.length() == 0) {
			throw new MessagingException("The account has no incoming server");
		}
		if (server.contains("://")) {
			return getInstance(server);
		}
		// A bare host name: port -1, so connect uses 993.
		return new ImapStore(server, -1, ConnectionSecurity.SSL_TLS_REQUIRED, ImapStore.AuthType.PLAIN,
				account.getUsername(), account.getPassword());
	}

	public static Store getInstance(String storeUri) throws MessagingException {
		URI uri;
		try {
			uri = new URI(storeUri);
		} catch (URISyntaxException e) {
			throw new MessagingException("Invalid store URI", e);
		}
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		// A scheme with neither suffix, such as "imap", gets no security.
		ConnectionSecurity security = ConnectionSecurity.NONE;
		if (scheme.endsWith("+ssl+")) {
			security = ConnectionSecurity.SSL_TLS_REQUIRED;
		} else if (scheme.endsWith("+ssl")) {
			security = ConnectionSecurity.SSL_TLS_OPTIONAL;
		} else if (scheme.endsWith("+tls+")) {
			security = ConnectionSecurity.STARTTLS_REQUIRED;
		} else if (scheme.endsWith("+tls")) {
			security = ConnectionSecurity.STARTTLS_OPTIONAL;
		}
		// Always at least two fields: user and password.
		String[] login = splitUserInfo(uri.getUserInfo());
		if (scheme.startsWith("imap")) {
			ImapStore.AuthType authType = ImapStore.AuthType.PLAIN;
			String user = login[0];
			String pass = login[1];
			// Three fields are type, user, password, e.g. "CRAM_MD5:bob:pw"; an unknown type falls
			// back to PLAIN.
			if (login.length == 3) {
				try {
					authType = ImapStore.AuthType.valueOf(login[0]);
				} catch (IllegalArgumentException e) {
					authType = ImapStore.AuthType.PLAIN;
				}
				user = login[1];
				pass = login[2];
			}
			// The URI's port is -1 when absent, so connect picks the default.
			return new ImapStore(uri.getHost(), uri.getPort(), security, authType, user, pass);
		} else if (scheme.startsWith("pop3")) {
			// POP3 takes the last two fields, so a leading type is ignored.
			return new Pop3Store(uri.getHost(), uri.getPort(), security, login[login.length - 2], login[login.length - 1]);
		}
		throw new MessagingException("Unsupported mail store: " + scheme);
	}

	private static String[] splitUserInfo(String userInfo) throws MessagingException {
		if (userInfo == null) {
			return new String[]{"", ""};
		}
		// The -1 limit keeps empty trailing fields, so "bob:" gives an empty password.
		String[] parts = userInfo.split(":", -1);
		try {
			for (int i = 0; i < parts.length; i++) {
				// Decoded after the split, so an encoded colon (%3A) stays inside its field.
				parts[i] = URLDecoder.decode(parts[i], "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			throw new MessagingException("Invalid login", e);
		}
		// A login with no colon gets an empty password.
		if (parts.length == 1) {
			return new String[]{parts[0], ""};
		}
		return parts;
	}

	/** The Jakarta Mail protocol: plain or SSL. */
	protected abstract String protocol(boolean ssl);

	/** The port of the protocol when the URI names none. */
	protected abstract int defaultPort(boolean ssl);

	/** Adds protocol settings, such as the authentication mechanisms. */
	protected void configure(Properties props, String prefix) {
	}

	protected synchronized jakarta.mail.Store connect() throws MessagingException {
		// A live connection is reused; a dropped one is opened again.
		if (store != null && store.isConnected()) {
			return store;
		}
		// Only the SSL modes connect encrypted from the start; STARTTLS begins plain and upgrades.
		boolean ssl = security == ConnectionSecurity.SSL_TLS_OPTIONAL || security == ConnectionSecurity.SSL_TLS_REQUIRED;
		boolean optional = security == ConnectionSecurity.SSL_TLS_OPTIONAL || security == ConnectionSecurity.STARTTLS_OPTIONAL;
		String protocol = protocol(ssl);
		// Keys follow the protocol name, e.g. "mail.imaps.timeout".
		String prefix = "mail." + protocol + ".";
		Properties props = new Properties();
		props.setProperty(prefix + "connectiontimeout", String.valueOf(TIMEOUT));
		props.setProperty(prefix + "timeout", String.valueOf(TIMEOUT));
		if (security == ConnectionSecurity.STARTTLS_OPTIONAL) {
			props.setProperty(prefix + "starttls.enable", "true");
		} else if (security == ConnectionSecurity.STARTTLS_REQUIRED) {
			props.setProperty(prefix + "starttls.enable", "true");
			props.setProperty(prefix + "starttls.required", "true");
		}
		if (optional || (security != ConnectionSecurity.NONE && ServerTrust.isTrusted(host))) {
			// The optional modes, and servers the user chose to trust, accept the certificate as it is.
			props.setProperty(prefix + "ssl.trust", "*");
			props.setProperty(prefix + "ssl.checkserveridentity", "false");
		} else if (security != ConnectionSecurity.NONE) {
			props.setProperty(prefix + "ssl.checkserveridentity", "true");
		}
		configure(props, prefix);
		try {
			jakarta.mail.Store connected = Session.getInstance(props).getStore(protocol);
			// A port of 0 or less means the protocol's default.
			connected.connect(host, port > 0 ? port : defaultPort(ssl), username, password);
			// Kept only after a successful login, so a failed attempt leaves no store behind.
			store = connected;
			return store;
		} catch (jakarta.mail.AuthenticationFailedException e) {
			throw new AuthenticationFailedException(e.getMessage(), e);
		} catch (jakarta.mail.MessagingException e) {
			throw translate(e);
		}
	}

	/** A certificate the device does not trust is told apart from other failures. */
	public static MessagingException translate(Exception e) {
		// The whole cause chain is searched; the first certificate or SSL cause decides, with the
		// original exception kept as the cause.
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof CertificateException || cause instanceof SSLException) {
				return new CertificateValidationException(cause.getMessage(), e);
			}
		}
		return new MessagingException(e.getMessage(), e);
	}

	/** Connects and logs in; throws when the server or the login is not right. */
	public void checkSettings() throws MessagingException {
		connect();
		// Closed at once so a settings check leaves no connection open.
		close();
	}

	public Folder getFolder(String name) throws MessagingException {
		try {
			return new Folder(this, connect().getFolder(name));
		} catch (jakarta.mail.MessagingException e) {
			throw translate(e);
		}
	}

	/** The folders that hold messages, all of them when forceListAll. */
	public List<Folder> getFolders(boolean forceListAll) throws MessagingException {
		List<Folder> folders = new ArrayList<Folder>();
		try {
			jakarta.mail.Folder root = connect().getDefaultFolder();
			// Only subscribed folders unless forceListAll.
			for (jakarta.mail.Folder folder : forceListAll ? root.list("*") : root.listSubscribed("*")) {
				// Folders that only hold other folders are left out.
				if ((folder.getType() & jakarta.mail.Folder.HOLDS_MESSAGES) != 0) {
					folders.add(new Folder(this, folder));
				}
			}
		} catch (jakarta.mail.MessagingException e) {
			throw translate(e);
		}
		return folders;
	}

	public synchronized void close() {
		if (store != null) {
			try {
				store.close();
			} catch (jakarta.mail.MessagingException e) {
				e.printStackTrace();
			}
			// Cleared even when closing fails, so the next connect opens a new store.
			store = null;
		}
	}
}
