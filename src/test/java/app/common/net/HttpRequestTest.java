package app.common.net;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	/**
	 * Starts a loopback server that gives every request the same status and body, and records what
	 * it received.
	 */
	private static LoopbackServer server(final int status, final String body) throws IOException {
		return new LoopbackServer(new LoopbackServer.Responder() {
			@Override
			public void respond(LoopbackServer.Request request, HttpExchange exchange) throws IOException {
				LoopbackServer.reply(exchange, status, body);
			}
		});
	}

	@Test
	public void formParamsArePostedEncodedAndWinOverTheBody() throws Exception {
		try (LoopbackServer server = server(200, "ok")) {
			HttpRequest request = new HttpRequest(RuntimeEnvironment.getApplication());
			request.addParam("company", "a b&c");
			request.addParam("id", "é");
			request.setBody("ignored".getBytes(StandardCharsets.UTF_8));
			request.post(server.base() + "/php/api.php");
			request.fetchResponse();

			LoopbackServer.Request seen = server.requests.get(0);
			assertEquals("POST", seen.method);
			assertEquals("company=a+b%26c&id=%C3%A9", seen.bodyText());
			assertEquals("application/x-www-form-urlencoded", seen.headers.getFirst("Content-Type"));
			assertTrue(request.isSuccess());
			assertEquals("ok", request.getResponseBody());
		}
	}

	@Test
	public void theBodyFileIsSentOnlyWithPost() throws Exception {
		File file = File.createTempFile("body", ".dat");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("project_id=1&data=x".getBytes(StandardCharsets.UTF_8));
		}
		try (LoopbackServer server = server(200, "")) {
			HttpRequest post = new HttpRequest(null);
			post.setBodyFile(file);
			post.post(server.base() + "/errors/report.ashx");
			post.fetchResponse();
			HttpRequest get = new HttpRequest(null);
			get.setBodyFile(file);
			get.get(server.base() + "/errors/report.ashx");
			get.fetchResponse();

			assertEquals("project_id=1&data=x", server.requests.get(0).bodyText());
			assertEquals("GET", server.requests.get(1).method);
			assertEquals("", server.requests.get(1).bodyText());
		} finally {
			file.delete();
		}
	}

	@Test
	public void aHeaderNameKeepsItsFirstValue() throws Exception {
		try (LoopbackServer server = server(200, "")) {
			HttpRequest request = new HttpRequest(null);
			request.addHeader("X-Token", "first");
			request.addHeader("X-Token", "second");
			request.get(server.base() + "/");
			request.fetchResponse();
			assertEquals(1, server.requests.get(0).headers.get("X-Token").size());
			assertEquals("first", server.requests.get(0).headers.getFirst("X-Token"));
		}
	}

	@Test
	public void aNotFoundAnswerIsNoSuccessAndKeepsItsErrorBody() throws Exception {
		try (LoopbackServer server = server(404, "missing")) {
			HttpRequest request = new HttpRequest(null);
			request.get(server.base() + "/nothing");
			request.fetchResponse();
			assertEquals(404, request.getResponseCode());
			assertTrue(request.isNotFound());
			assertFalse(request.isSuccess());
			assertFalse(request.isSuccessful());
			assertEquals("missing", request.getResponseBody());
		}
	}

	@Test
	public void lineBreaksOfTheAnswerAreKept() throws Exception {
		try (LoopbackServer server = server(200, "<response>\n<code>1</code>\n</response>\n")) {
			HttpRequest request = new HttpRequest(null);
			request.get(server.base() + "/");
			request.complete();
			assertEquals("<response>\n<code>1</code>\n</response>\n", request.getResponseBody());
		}
	}

	@Test
	public void aRequestNeverAnsweredCountsAsSuccess() {
		HttpRequest request = new HttpRequest(null);
		request.fetchResponse();
		assertEquals(0, request.getResponseCode());
		assertTrue(request.isSuccess());
	}

	@Test
	public void anAnswerThatNeverComesIsThrownNotTakenForSuccess() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			HttpRequest request = new HttpRequest(null);
			request.setTimeout(500);
			request.get("http://127.0.0.1:" + silent.getLocalPort() + "/");
			try {
				request.fetchResponse();
				fail();
			} catch (Exception e) {
				assertTrue(e instanceof SocketTimeoutException);
			}
		}
	}

	@Test
	public void aRefusedConnectionIsThrownAsItIs() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpRequest request = new HttpRequest(null);
		try {
			request.post("http://127.0.0.1:" + port + "/");
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ConnectException);
		}
	}

	@Test
	public void serviceAddressesKeepPathAndQueryAndTakeTheConfiguredBase() {
		String old = System.getProperty(ServiceHost.PROPERTY);
		try {
			System.clearProperty(ServiceHost.PROPERTY);
			assertEquals("http://127.0.0.1:8080/php/LicensingApi.php?type=ph", ServiceHost.resolve("https://licensing.example/php/LicensingApi.php?type=ph"));
			System.setProperty(ServiceHost.PROPERTY, "http://127.0.0.1:9999/");
			assertEquals("http://127.0.0.1:9999/2.0/folders/0/items?limit=100&offset=0", ServiceHost.resolve("https://api.box.com/2.0/folders/0/items?limit=100&offset=0"));
		} finally {
			// Puts the property back as it was, so other tests are unaffected.
			if (old == null) System.clearProperty(ServiceHost.PROPERTY); else System.setProperty(ServiceHost.PROPERTY, old);
		}
	}
}
