package app.common.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP server on 127.0.0.1 for tests: each request is recorded and answered by the handler.
 */
public class LoopbackServer implements AutoCloseable {

	public static class Request {
		public final String method;
		public final String uri;
		public final com.sun.net.httpserver.Headers headers;
		public final byte[] body;

		Request(String method, String uri, com.sun.net.httpserver.Headers headers, byte[] body) {
			this.method = method;
			this.uri = uri;
			this.headers = headers;
			this.body = body;
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public interface Responder {
		/** Returns the status; writes the body through reply. */
		void respond(Request request, HttpExchange exchange) throws IOException;
	}

	/**
	 * Synchronized because the server thread adds requests while the test thread reads them.
	 */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final HttpServer server;

	public LoopbackServer(final Responder responder) throws IOException {
		// Port 0 takes any free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// The body is read in full before recording, so each recorded request holds its
				// whole body.
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders(), body.toByteArray());
				// The request is recorded before respond runs, so it stays listed even if the
				// responder throws.
				requests.add(request);
				try {
					responder.respond(request, exchange);
				} finally {
					// Closing in finally means the client is not left waiting when respond throws.
					exchange.close();
				}
			}
		});
		server.start();
	}

	public String base() {
		// There is no trailing slash, so callers append paths starting with "/".
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells the server that no body follows, whereas 0 would mean a chunked
		// body of unknown length.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops at once, without waiting for exchanges in progress.
		server.stop(0);
	}
}
