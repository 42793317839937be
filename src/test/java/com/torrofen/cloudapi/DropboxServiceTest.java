package com.torrofen.cloudapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.torrofen.cloudapi.callback.Error;
import com.torrofen.cloudapi.callback.IDownloadFileCallback;
import com.torrofen.cloudapi.callback.IListFilesCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.net.LoopbackServer;
import app.common.net.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dropbox through the CloudService form, against a loopback server in Dropbox's formats.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxServiceTest {

	/**
	 * Collects the callbacks. result is volatile because end may arrive on another thread while
	 * await polls it.
	 */
	static class Recorder implements IListFilesCallback, IDownloadFileCallback {
		final List<CloudFile> found = new ArrayList<CloudFile>();
		List<CloudFile> all;
		final List<Error> errors = new ArrayList<Error>();
		volatile Result result;

		@Override public void fileFound(CloudFile f) { found.add(f); }
		@Override public void filesFound(List<CloudFile> r) { all = r; }
		@Override public void progress(int p) { }
		@Override public void end(Result r) { result = r; }
		@Override public void error(Error e, CloudException ex) { errors.add(e); }

		/**
		 * Polls for up to 10 s, running main-looper tasks so posted callbacks are delivered, then
		 * idles once more for callbacks posted along with end.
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

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new LoopbackServer(new LoopbackServer.Responder() {
			@Override
			public void respond(LoopbackServer.Request request, HttpExchange exchange) throws IOException {
				// Checked first: any request whose body mentions "missing" is refused with 409,
				// whatever its path.
				if (request.bodyText().contains("missing")) {
					LoopbackServer.reply(exchange, 409, "{\"error_summary\":\"path/not_found/\"}");
				} else if (request.uri.equals("/2/files/list_folder")) {
					// has_more is true with cursor c1, which forces a call to
					// list_folder/continue. The deleted entry must be dropped.
					LoopbackServer.reply(exchange, 200, "{\"entries\":[{\".tag\":\"folder\",\"name\":\"Photos\"},{\".tag\":\"deleted\",\"name\":\"old\"}],\"cursor\":\"c1\",\"has_more\":true}");
				} else if (request.uri.equals("/2/files/list_folder/continue")) {
					LoopbackServer.reply(exchange, 200, "{\"entries\":[{\".tag\":\"file\",\"name\":\"r.txt\"}],\"cursor\":\"c2\",\"has_more\":false}");
				} else if (request.uri.equals("/2/files/download")) {
					LoopbackServer.reply(exchange, 200, "hello");
				} else {
					LoopbackServer.reply(exchange, 409, "");
				}
			}
		});
		// Dropbox addresses resolve through ServiceHost, so this sends them to the loopback
		// server.
		System.setProperty(ServiceHost.PROPERTY, server.base());
	}

	@After
	public void tearDown() {
		server.close();
		// Cleared so that later tests resolve to the default base.
		System.clearProperty(ServiceHost.PROPERTY);
	}

	private CloudService signedIn() {
		// Feeds in tokens as a finished sign-in; the access token T is what goes out as the
		// bearer.
		CloudService service = CloudService.getInstance(CloudService.DROPBOX, new AppCredentials("key", "secret"), context);
		service.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("access_token", "T").putExtra("refresh_token", "R"));
		return service;
	}

	@Test
	public void listingFollowsTheCursorAndSkipsDeletedEntries() throws Exception {
		CloudService service = signedIn();
		assertTrue(service.isAuthorized());
		Recorder recorder = new Recorder();
		service.listFiles(service.getRoot(), recorder);
		recorder.await();

		assertEquals(Result.OK, recorder.result);
		// Only the folder and the file remain, with the deleted entry skipped. Folder paths end
		// with '/', the root is sent as an empty path, and the follow-up request carries cursor
		// c1.
		assertEquals(2, recorder.all.size());
		assertEquals("/Photos/", recorder.all.get(0).getPath());
		assertEquals("/r.txt", recorder.all.get(1).getPath());
		assertEquals("", new JSONObject(server.requests.get(0).bodyText()).getString("path"));
		assertEquals("c1", new JSONObject(server.requests.get(1).bodyText()).getString("cursor"));
		assertEquals("Bearer T", server.requests.get(0).headers.getFirst("Authorization"));
	}

	@Test
	public void aFileIsDownloadedIntoTheFolderUnderItsName() throws Exception {
		CloudService service = signedIn();
		File dir = context.getCacheDir();
		Recorder recorder = new Recorder();
		service.downloadFile(new CloudFile("r.txt", "/Docs/r.txt", CloudFile.ItemType.FILE), dir, recorder);
		recorder.await();

		assertEquals(Result.OK, recorder.result);
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "r.txt").toPath()), StandardCharsets.UTF_8));
		// The file path travels as JSON in the Dropbox-API-Arg header, and the content is saved
		// under the file's own name in dir.
		assertEquals("/Docs/r.txt", new JSONObject(server.requests.get(0).headers.getFirst("Dropbox-API-Arg")).getString("path"));
	}

	@Test
	public void anAccentedNameTravelsInAnAsciiHeader() throws Exception {
		CloudService service = signedIn();
		Recorder recorder = new Recorder();
		service.downloadFile(new CloudFile("café.txt", "/Docs/café.txt", CloudFile.ItemType.FILE), context.getCacheDir(), recorder);
		recorder.await();

		assertEquals(Result.OK, recorder.result);
		String arg = server.requests.get(0).headers.getFirst("Dropbox-API-Arg");
		// The header is pure ASCII, yet JSON parsing gives back é, so non-ASCII characters travel
		// escaped.
		assertTrue(arg.matches("\\p{ASCII}*"));
		assertEquals("/Docs/café.txt", new JSONObject(arg).getString("path"));
	}

	@Test
	public void aServerRefusalIsReportedAsAnError() throws Exception {
		CloudService service = signedIn();
		Recorder recorder = new Recorder();
		service.listFiles(new CloudFile("x", "/missing/", CloudFile.ItemType.FOLDER), recorder);
		recorder.await();
		// A 409 ends the listing with Result.ERROR, and filesFound is never called.
		assertEquals(Result.ERROR, recorder.result);
		assertEquals(Error.ERROR, recorder.errors.get(0));
		assertNull(recorder.all);
	}

	@Test
	public void unknownServicesHaveNoInstance() {
		// Only known service names get an instance; any other name gives null.
		assertNull(CloudService.getInstance("flickr", new AppCredentials("k", "s"), context));
		assertNull(CloudApi.create("flickr", new CloudManager("k", "s"), context));
	}
}
