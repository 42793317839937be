package com.torrofen.cloudapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.torrofen.cloudapi.box.BoxCloud;
import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListListener;
import com.torrofen.cloudapi.callback.CloudListResult;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.net.LoopbackServer;
import app.common.net.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Box through its REST API, served here by a loopback server in Box's formats.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxCloudTest {

	/**
	 * Records every callback for later assertions. result is volatile because await() polls it
	 * while the callback may arrive on another thread.
	 */
	static class Recorder implements CloudListListener, ProgressCallback {
		final List<CloudFile> items = new ArrayList<CloudFile>();
		final List<CloudErrorType> errors = new ArrayList<CloudErrorType>();
		final List<CloudException> exceptions = new ArrayList<CloudException>();
		final List<Integer> progress = new ArrayList<Integer>();
		volatile CloudListResult result;

		@Override public void onItem(CloudFile item) { items.add(item); }
		@Override public void onProgress(int p) { progress.add(p); }
		@Override public void onError(CloudErrorType type, CloudException e) { errors.add(type); exceptions.add(e); }
		@Override public void onFinished(CloudListResult r) { result = r; }

		/**
		 * Polls up to 10 seconds, running the main looper so posted callbacks are delivered. The
		 * final idle delivers anything posted alongside the result.
		 */
		void await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (result == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Context context;
	private LoopbackServer server;
	/**
	 * volatile because the loopback server answers on its own threads while tests change the
	 * expected token.
	 */
	private volatile String accessToken = "A1";

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new LoopbackServer(new LoopbackServer.Responder() {
			@Override
			public void respond(LoopbackServer.Request request, HttpExchange exchange) throws IOException {
				String uri = request.uri;
				// Only a refresh with R1 is granted. It rotates the accepted access token to A2
				// and returns R2. Any other grant gets 400 invalid_grant.
				if (uri.startsWith("/api/oauth2/token")) {
					if (request.bodyText().contains("refresh_token=R1")) {
						accessToken = "A2";
						LoopbackServer.reply(exchange, 200, "{\"access_token\":\"A2\",\"refresh_token\":\"R2\"}");
					} else {
						LoopbackServer.reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
					}
					return;
				}
				// Every other request needs the currently accepted bearer token. Otherwise it gets
				// 401, which is what makes the client renew.
				if (!("Bearer " + accessToken).equals(request.headers.getFirst("Authorization"))) {
					LoopbackServer.reply(exchange, 401, "");
					return;
				}
				if (uri.startsWith("/2.0/folders/0/items")) {
					// Two pages of total_count 3: offset=0 returns two entries, and any other
					// offset returns the third, a web_link.
					if (uri.contains("offset=0")) {
						LoopbackServer.reply(exchange, 200, "{\"total_count\":3,\"entries\":[{\"type\":\"folder\",\"id\":\"11\",\"name\":\"Docs\"},{\"type\":\"file\",\"id\":\"12\",\"name\":\"a.pdf\"}]}");
					} else {
						LoopbackServer.reply(exchange, 200, "{\"total_count\":3,\"entries\":[{\"type\":\"web_link\",\"id\":\"13\",\"name\":\"link\"}]}");
					}
				} else if (uri.equals("/2.0/files/12/content")) {
					LoopbackServer.reply(exchange, 200, "%PDF-1.4 test");
				} else {
					LoopbackServer.reply(exchange, 404, "");
				}
			}
		});
		System.setProperty(ServiceHost.PROPERTY, server.base());
	}

	@After
	public void tearDown() {
		server.close();
		System.clearProperty(ServiceHost.PROPERTY);
	}

	private BoxCloud signedIn(String access, String refresh) {
		BoxCloud box = (BoxCloud) CloudApi.create("box", new CloudManager("id", "secret"), context);
		Intent data = new Intent().putExtra("access_token", access).putExtra("refresh_token", refresh);
		// Request code 14 delivers the tokens as a finished Box sign-in. Code 13 in the logout
		// test is ignored.
		box.onActivityResult(14, Activity.RESULT_OK, data);
		return box;
	}

	@Test
	public void aFolderIsListedPageByPageWithPaths() throws Exception {
		BoxCloud box = signedIn("A1", "R1");
		assertTrue(box.isAuthorized());
		Recorder recorder = new Recorder();
		box.list(box.getRoot(), recorder);
		recorder.await();

		assertEquals(CloudListResult.OK, recorder.result);
		assertEquals(3, recorder.items.size());
		// Paths are built from the root. Folders end in "/", files do not.
		assertEquals("/Docs/", recorder.items.get(0).getPath());
		assertTrue(recorder.items.get(0).isFolder());
		assertEquals("/a.pdf", recorder.items.get(1).getPath());
		// The web_link entry is listed as a file.
		assertTrue(recorder.items.get(2).isFile());
		// The second page starts after the two entries of the first, so offset=2.
		assertTrue(server.requests.get(1).uri.contains("offset=2"));
	}

	@Test
	public void anExpiredTokenIsRenewedOnceAndTheRequestRepeated() throws Exception {
		accessToken = "A0";
		BoxCloud box = signedIn("old", "R1");
		accessToken = "A1";
		Recorder recorder = new Recorder();
		// The held token "old" gets 401. The refresh with R1 yields A2/R2, and the repeated
		// listing with A2 succeeds.
		box.list(box.getRoot(), recorder);
		recorder.await();

		assertEquals(CloudListResult.OK, recorder.result);
		// The renewed pair replaces the stored one in the CLOUD preferences.
		assertEquals("A2", context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE).getString("box_access_token", null));
		assertEquals("R2", context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE).getString("box_refresh_token", null));
	}

	@Test
	public void aRefusedRenewalEndsInAnAuthError() throws Exception {
		// The listing gets 401, and the refresh with "bad" gets 400. The result is an AUTH error,
		// not a retry loop.
		BoxCloud box = signedIn("old", "bad");
		Recorder recorder = new Recorder();
		box.list(box.getRoot(), recorder);
		recorder.await();

		assertEquals(CloudListResult.ERROR, recorder.result);
		assertEquals(CloudErrorType.AUTH, recorder.errors.get(0));
		assertTrue(recorder.exceptions.get(0) instanceof CloudAuthException);
	}

	@Test
	public void aFileIsDownloadedWithProgress() throws Exception {
		BoxCloud box = signedIn("A1", "R1");
		Recorder listing = new Recorder();
		// List first so the download gets the file item with id 12, whose content is served at
		// /2.0/files/12/content.
		box.list(box.getRoot(), listing);
		listing.await();
		File target = new File(context.getCacheDir(), "a.pdf");
		Recorder recorder = new Recorder();
		box.download(listing.items.get(1), target, recorder);
		recorder.await();

		assertEquals(CloudListResult.OK, recorder.result);
		assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		// Progress ends at 100 once the whole body is written.
		assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
	}

	@Test
	public void aFolderCannotBeDownloaded() throws Exception {
		BoxCloud box = signedIn("A1", "R1");
		Recorder recorder = new Recorder();
		box.download(box.getRoot(), new File(context.getCacheDir(), "x"), recorder);
		recorder.await();
		assertEquals(CloudListResult.ERROR, recorder.result);
		assertEquals(CloudErrorType.ERROR, recorder.errors.get(0));
	}

	@Test
	public void logoutForgetsTheTokensAndOtherResultsAreIgnored() {
		BoxCloud box = signedIn("A1", "R1");
		box.logout();
		assertFalse(box.isAuthorized());
		// After logout, a result with request code 13 does not sign the client back in.
		box.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("refresh_token", "R9"));
		assertFalse(box.isAuthorized());
	}
}
