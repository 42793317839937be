package com.torrofen.printhand.licensing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.PrintHand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.common.net.LoopbackServer;
import app.common.net.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A licence an app hands to the intent API is checked with the licence server, whose stand-in
 * refuses; without a server the check fails. Either way the licence is refused and nothing turns
 * premium.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

	/**
	 * Callback calls in order; the tests expect start, serverCheck, then finish.
	 */
	private final List<String> events = new ArrayList<String>();
	private Result finished;
	private final List<Message> handled = new ArrayList<Message>();

	private final ISetLicenseCallback callback = new ISetLicenseCallback.Stub() {
		@Override
		public void start() {
			events.add("start");
		}

		@Override
		public void serverCheck() {
			events.add("serverCheck");
		}

		@Override
		public void finish(Result result) {
			events.add("finish");
			finished = result;
		}
	};

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message after handleMessage returns, so a copy is kept instead
			// of msg itself.
			Message copy = new Message();
			copy.copyFrom(msg);
			handled.add(copy);
		}
	};

	@After
	public void clearBase() {
		System.clearProperty(ServiceHost.PROPERTY);
	}

	@Test
	public void theServersRefusalIsPassedOnAndNothingTurnsPremium() throws Exception {
		try (LoopbackServer server = new LoopbackServer(new LoopbackServer.Responder() {
			@Override
			public void respond(LoopbackServer.Request request, HttpExchange exchange) throws IOException {
				// Answer code 3 from the licence server must come back as the result's message "3"
				// and as arg1 of message 1.
				LoopbackServer.reply(exchange, 200, "{\"code\":3}");
			}
		})) {
			System.setProperty(ServiceHost.PROPERTY, server.base());

			// run() instead of start() does the check on the test thread, so it has finished
			// before the next line.
			new AppEnvironment.LicenseCheckThread("order-7", callback, handler).run();
			// Delivers the one message the check posted to the handler.
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(1, server.requests.size());
			assertTrue(server.requests.get(0).bodyText().contains("order-7"));
		}
		assertEquals("start", events.get(0));
		assertEquals("serverCheck", events.get(1));
		assertEquals("finish", events.get(2));
		assertEquals(Result.LICENSE_ERROR, finished);
		assertEquals(ResultType.ERROR_LICENSE_CHECK, finished.getType());
		assertEquals("3", finished.getType().getMessage());
		assertEquals(1, handled.size());
		assertEquals(1, handled.get(0).what);
		assertEquals(3, handled.get(0).arg1);
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void withNoLicenceServerTheLicenceIsRefused() throws Exception {
		// A port that was just freed, so the licence request finds no server.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		System.setProperty(ServiceHost.PROPERTY, "http://127.0.0.1:" + port);

		new AppEnvironment.LicenseCheckThread("order-8", callback, handler).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Result.LICENSE_ERROR, finished);
		assertEquals(ResultType.ERROR_LICENSE_CHECK, finished.getType());
		assertEquals(1, handled.size());
		assertEquals(1, handled.get(0).what);
		assertFalse(PrintHand.isPremium());
	}
}
