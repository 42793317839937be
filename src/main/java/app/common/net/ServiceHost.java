package app.common.net;

import java.net.URI;

/**
 * The servers the code names (licensing, crash reports, cloud REST APIs) cannot be reached from
 * here. Each address keeps its path and query, and its scheme, host and port come from the system
 * property "printhand.server.base" (default http://127.0.0.1:8080), which points them at this
 * machine.
 */
public final class ServiceHost {
	public static final String PROPERTY = "printhand.server.base";
	public static final String DEFAULT_BASE = "http://127.0.0.1:8080";

	private ServiceHost() {
	}

	public static String getBase() {
		String base = System.getProperty(PROPERTY);
		// An empty property also falls back to the default.
		if (base == null || base.length() == 0) {
			base = DEFAULT_BASE;
		}
		// Trailing slashes are removed because the path that resolve appends begins with its own
		// slash.
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base;
	}

	/**
	 * "https://licensing.example/php/Api.php?type=ph" becomes "http://127.0.0.1:8080/php/Api.php?type=ph".
	 */
	public static String resolve(String url) {
		// Throws IllegalArgumentException for a malformed url. The fragment and user info of url
		// are dropped.
		URI uri = URI.create(url);
		StringBuilder sb = new StringBuilder(getBase());
		if (uri.getRawPath() != null) {
			sb.append(uri.getRawPath());
		}
		if (uri.getRawQuery() != null) {
			sb.append('?').append(uri.getRawQuery());
		}
		return sb.toString();
	}
}
