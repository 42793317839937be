package app.common;

import android.util.Pair;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.net.LoopbackServer;
import app.common.net.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * The licence server cannot be had: its stand-in here always refuses (answers a code other than
 * 100, the granted one), or is not there at all.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensingClientTest {

	@After
	public void clearBase() {
		// The base address is a system property read by each request. Clearing it keeps one test's
		// server address out of the next test.
		System.clearProperty(ServiceHost.PROPERTY);
	}

	@Test
	public void aRefusalIsPassedOnWithTheDeviceFactsSent() throws Exception {
		try (LoopbackServer server = new LoopbackServer(new LoopbackServer.Responder() {
			@Override
			public void respond(LoopbackServer.Request request, HttpExchange exchange) throws IOException {
				// HTTP 200 with code 3: the code is passed on as given, and the second value is
				// null.
				LoopbackServer.reply(exchange, 200, "{\"code\":3}");
			}
		})) {
			System.setProperty(ServiceHost.PROPERTY, server.base());
			Pair<Integer, String> result = new LicensingClient(RuntimeEnvironment.getApplication()).requestLicense("order-1");

			assertEquals(Integer.valueOf(3), result.first);
			assertNotEquals(Integer.valueOf(100), result.first);
			assertNull(result.second);
			LoopbackServer.Request seen = server.requests.get(0);
			// Licence requests go to type=ph, and PS licence requests go to type=ps.
			assertEquals("/php/LicensingApi.php?type=ph", seen.uri);
			JSONObject sent = new JSONObject(seen.bodyText());
			assertEquals("order-1", sent.getString("id"));
			// The company field is always sent, here as an empty string.
			assertEquals("", sent.getString("company"));
		}
	}

	@Test
	public void aServerErrorGivesNoAnswer() throws Exception {
		try (LoopbackServer server = new LoopbackServer(new LoopbackServer.Responder() {
			@Override
			public void respond(LoopbackServer.Request request, HttpExchange exchange) throws IOException {
				// A 500 answer gives null even though its body carries 100, the granted code.
				LoopbackServer.reply(exchange, 500, "{\"code\":100}");
			}
		})) {
			System.setProperty(ServiceHost.PROPERTY, server.base());
			assertNull(new LicensingClient(RuntimeEnvironment.getApplication()).requestPsLicense("x"));
			assertEquals("/php/LicensingApi.php?type=ps", server.requests.get(0).uri);
		}
	}

	@Test
	public void noServerGivesNoAnswer() throws Exception {
		int port;
		// Binds a free port and closes it at once, so connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(ServiceHost.PROPERTY, "http://127.0.0.1:" + port);
		assertNull(new LicensingClient(RuntimeEnvironment.getApplication()).requestPromo("promo"));
	}
}
