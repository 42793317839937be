package com.torrofen.printhand.billing.payment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.common.net.LoopbackServer;
import app.common.net.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A web payment asks the payments server (on loopback) for the page to pay on; whatever the
 * answer, nothing turns premium.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentRequestTest {

	@After
	public void clearBase() {
		// Each test points ServiceHost at its own server through a system property. Clearing it
		// keeps that base out of the next test.
		System.clearProperty(ServiceHost.PROPERTY);
	}

	/** Sends the request and waits; returns "ok" or "failed". */
	private String sendAndWait(PaymentRequest request) throws InterruptedException {
		// One count, so whichever callback runs first releases the wait and records its outcome.
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<String> outcome = new AtomicReference<String>();
		request.send(new Runnable() {
			@Override
			public void run() {
				outcome.set("ok");
				done.countDown();
			}
		}, new Runnable() {
			@Override
			public void run() {
				outcome.set("failed");
				done.countDown();
			}
		});
		// Fails the test instead of hanging when neither callback fires within 60 seconds.
		assertTrue(done.await(60, TimeUnit.SECONDS));
		return outcome.get();
	}

	/**
	 * Every request to this server gets the same status and body, whatever its method or path.
	 */
	private LoopbackServer server(final int status, final String body) throws IOException {
		LoopbackServer server = new LoopbackServer(new LoopbackServer.Responder() {
			@Override
			public void respond(LoopbackServer.Request request, HttpExchange exchange) throws IOException {
				LoopbackServer.reply(exchange, status, body);
			}
		});
		// Sends the payment client to this loopback server instead of the configured host.
		System.setProperty(ServiceHost.PROPERTY, server.base());
		return server;
	}

	@Test
	public void theServersPageAddressIsHandedOnAndNothingTurnsPremium() throws Exception {
		// The leading spaces and the trailing newline must be trimmed from the address that is
		// handed on.
		try (LoopbackServer server = server(200, "  http://127.0.0.1:9/pay?order=5\n")) {
			PaymentRequest request = new PaymentRequest.RequestBuilder().build();
			assertEquals("ok", sendAndWait(request));

			assertEquals("http://127.0.0.1:9/pay?order=5", request.getRedirectUrl());
			assertNull(request.getErrorMessage());
			assertEquals(1, server.requests.size());
			LoopbackServer.Request sent = server.requests.get(0);
			assertEquals("POST", sent.method);
			assertEquals("/php/webpayment.php", sent.uri);
			assertTrue(sent.bodyText().contains("package=" + PrintHand.getContext().getPackageName()));
			assertTrue(sent.bodyText().contains("company="));
		}
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void aServerErrorFailsWithTheUpgradeError() throws Exception {
		// The body is a valid address, yet a 500 status still fails: the status is checked, not
		// only the body.
		try (LoopbackServer server = server(500, "http://127.0.0.1:9/pay")) {
			PaymentRequest request = new PaymentRequest.RequestBuilder().build();
			assertEquals("failed", sendAndWait(request));
			assertNull(request.getRedirectUrl());
			assertEquals(PrintHand.getContext().getString(R.string.error_upgrade_failed), request.getErrorMessage());
		}
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void anAnswerThatIsNoAddressFails() throws Exception {
		// A 200 whose body is no address fails with the upgrade error, not with "server
		// unavailable".
		try (LoopbackServer server = server(200, "<response><error/></response>")) {
			PaymentRequest request = new PaymentRequest.RequestBuilder().build();
			assertEquals("failed", sendAndWait(request));
			assertNull(request.getRedirectUrl());
			assertEquals(PrintHand.getContext().getString(R.string.error_upgrade_failed), request.getErrorMessage());
		}
	}

	@Test
	public void withNoPaymentsServerTheRequestFailsAsUnavailable() throws Exception {
		// Binding port 0 and closing the socket gives a port nothing listens on, so the connection
		// is refused.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		System.setProperty(ServiceHost.PROPERTY, "http://127.0.0.1:" + port);

		PaymentRequest request = new PaymentRequest.RequestBuilder().build();
		assertEquals("failed", sendAndWait(request));
		assertNull(request.getRedirectUrl());
		assertEquals(PrintHand.getContext().getString(R.string.error_server_unavailable), request.getErrorMessage());
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void markingAWebPaymentRecordsOnlyItsTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
		long before = System.currentTimeMillis();
		// Stores the current time in milliseconds under PREF_WEB_PAYMENT, so it must fall between
		// the two clock reads.
		PaymentRequest.markWebPayment(prefs);
		long marked = prefs.getLong(PaymentRequest.PREF_WEB_PAYMENT, 0);
		assertTrue(marked >= before && marked <= System.currentTimeMillis());
		assertFalse(PrintHand.isPremium());
	}
}
