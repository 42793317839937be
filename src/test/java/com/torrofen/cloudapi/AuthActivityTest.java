package com.torrofen.cloudapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.torrofen.cloudapi.http.DefaultConnectionFactory;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.common.net.LoopbackServer;
import app.common.net.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in page: the code in the redirect is traded for tokens at the (loopback) token server.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

	@After
	public void clearBase() {
		// Later tests must not reach the closed loopback server through the service host property.
		System.clearProperty(ServiceHost.PROPERTY);
	}

	private static Intent intent(String service) {
		return new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
				.putExtra("service", service)
				.putExtra("credentials", new CloudManager("client", "secret"))
				.putExtra("transport_provider", new DefaultConnectionFactory());
	}

	private static void awaitFinish(Activity activity) throws InterruptedException {
		// Cap at 10 seconds. If the activity never finishes, the loop ends and the result
		// assertions fail instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeping between looper runs gives work on other threads time to progress.
			Thread.sleep(10);
		}
	}

	@Test
	public void theCodeOfTheRedirectIsTradedForTokens() throws Exception {
		try (LoopbackServer server = new LoopbackServer(new LoopbackServer.Responder() {
			@Override
			public void respond(LoopbackServer.Request request, HttpExchange exchange) throws IOException {
				LoopbackServer.reply(exchange, 200, "{\"access_token\":\"AT\",\"refresh_token\":\"RT\"}");
			}
		})) {
			// Route the service host, and with it the token endpoint, to the loopback server.
			System.setProperty(ServiceHost.PROPERTY, server.base());
			AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent(CloudApi.BOX)).setup().get();
			// A URL of the service's own authorize page is not taken, so the WebView goes on
			// loading it.
			assertFalse(activity.handleRedirect(server.base() + "/api/oauth2/authorize?response_type=code&client_id=client"));
			// A redirect carrying a code is taken. The code C1 is then traded at
			// /api/oauth2/token.
			assertTrue(activity.handleRedirect("https://localhost/?state=x&code=C1"));
			awaitFinish(activity);

			ShadowActivity shadow = shadowOf(activity);
			assertEquals(Activity.RESULT_OK, shadow.getResultCode());
			assertEquals("AT", shadow.getResultIntent().getStringExtra("access_token"));
			assertEquals("RT", shadow.getResultIntent().getStringExtra("refresh_token"));
			// besides the sign-in page, which the WebView loads
			LoopbackServer.Request token = server.requests.stream().filter(r -> r.uri.equals("/api/oauth2/token")).findFirst().get();
			assertTrue(token.bodyText().contains("code=C1"));
			assertTrue(token.bodyText().contains("grant_type=authorization_code"));
		}
	}

	@Test
	public void aDeniedSignInIsCancelled() {
		AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent(CloudApi.ONEDRIVE)).setup().get();
		// An error in the redirect ends the sign-in at once with RESULT_CANCELED, before any token
		// request.
		assertTrue(activity.handleRedirect("https://login.live.com/oauth20_desktop.srf?error=access_denied"));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void aServiceWithoutWebSignInIsCancelledAtOnce() {
		// Adobe has no web sign-in, so the activity finishes during setup.
		AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent(CloudApi.ADOBE)).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
