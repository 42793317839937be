package com.torrofen.printservice.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.common.net.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The HTTP client the screens and the cloud transports use: a form post reaches the server with
 * its headers and parameters, and the answer's status and body come back.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTransportBaseTest {

	@Test
	public void formPostCarriesParametersAndHeadersAndReadsTheAnswer() throws Exception {
		try (LoopbackServer server = new LoopbackServer((request, exchange) -> LoopbackServer.reply(exchange, 200, "<response>ok</response>"))) {
			// Each test takes its own transport and disconnects it once the answer has been read.
			HttpTransportBase transport = HttpTransportBase.getTransport(RuntimeEnvironment.getApplication());
			transport.setTimeout(5000);
			transport.setUserAgent("PH4Android");
			transport.addRequestProperty("X-Test", "1");
			transport.addParam("devId", "device 1");
			transport.addParam("company", "acme&co");
			transport.post(server.base() + "/api");
			transport.getResponse();

			assertTrue(transport.isHttpOk());
			assertEquals("<response>ok</response>", transport.getResponseData());
			transport.disconnect();
			LoopbackServer.Request request = server.requests.get(0);
			assertEquals("POST", request.method);
			assertEquals("/api", request.uri);
			assertEquals("PH4Android", request.headers.getFirst("User-Agent"));
			assertEquals("1", request.headers.getFirst("X-Test"));
			assertEquals("application/x-www-form-urlencoded", request.headers.getFirst("Content-Type"));
			// Form encoding turns the space into '+' and the '&' inside a value into %26, so the
			// value cannot split the parameter list.
			assertEquals("devId=device+1&company=acme%26co", request.bodyText());
		}
	}

	@Test
	public void missingPageIsReportedAsNotFound() throws Exception {
		// A 404 with no body must still give the status code without failing.
		try (LoopbackServer server = new LoopbackServer((request, exchange) -> LoopbackServer.reply(exchange, 404, null))) {
			HttpTransportBase transport = HttpTransportBase.getTransport(RuntimeEnvironment.getApplication());
			transport.get(server.base() + "/missing");
			transport.getResponse();

			assertFalse(transport.isHttpOk());
			assertTrue(transport.isHttpNotFound());
			assertEquals(404, transport.getResponseCode());
			transport.disconnect();
		}
	}
}
