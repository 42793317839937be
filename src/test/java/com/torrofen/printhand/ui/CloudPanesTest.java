package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torrofen.cloudapi.AuthActivity;
import com.torrofen.cloudapi.standin.CloudServer;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PrintPrefs;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.common.net.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each cloud pane of the dashboard against the local cloud stand-in server: sign in through the
 * pane's sign-in screen, list the served folder, pick a file, download it and reach the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPanesTest {

	@Rule
	public TemporaryFolder cloud = new TemporaryFolder();

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		((ShadowRestrictionsManager) Shadow.extract(restrictions)).setApplicationRestrictions(new Bundle());

		Files.write(cloud.newFile("report.pdf").toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
		Files.write(cloud.newFile("notes.txt").toPath(), "some notes".getBytes(StandardCharsets.UTF_8));
		Files.write(cloud.newFile("photo.jpg").toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
		cloud.newFolder("Docs");
		Files.write(cloud.newFile("Docs/inner.txt").toPath(), "inner text".getBytes(StandardCharsets.UTF_8));
		server = new CloudServer(cloud.getRoot());
		System.setProperty(ServiceHost.PROPERTY, server.base());
		for (String service : new String[]{"box", "dropbox", "onedrive"}) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("cloud_key_" + service, "client-" + service)
					.putString("cloud_secret_" + service, "secret-" + service)
					.commit();
		}
	}

	@After
	public void tearDown() {
		server.close();
		System.clearProperty(ServiceHost.PROPERTY);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	interface Condition {
		boolean holds();
	}

	private static ActivityDetails open(String type) {
		return Robolectric.buildActivity(ActivityDetails.class, new Intent().putExtra("type", type)).setup().get();
	}

	private static CloudStorageFragment pane(ActivityDetails activity) {
		return (CloudStorageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
	}

	/**
	 * Presses "Sign in", plays the WebView's part on the sign-in screen (loads the page, which
	 * approves and redirects with a code) and hands the screen's result back to the pane.
	 */
	private void signIn(ActivityDetails activity) throws Exception {
		Button signIn = activity.findViewById(R.id.button_cloud_storage_logout);
		assertEquals(activity.getString(R.string.label_sign_in), signIn.getText().toString());
		signIn.performClick();
		idle();
		ShadowActivity shadow = shadowOf(activity);
		Intent authIntent = shadow.peekNextStartedActivityForResult().intent;
		assertEquals(AuthActivity.class.getName(), authIntent.getComponent().getClassName());

		ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, authIntent).setup();
		final AuthActivity auth = controller.get();
		WebView webView = (WebView) ((android.view.ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView webShadow = shadowOf(webView);
		String page = webShadow.getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.base()));
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		assertTrue(webShadow.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		await(new Condition() {
			@Override
			public boolean holds() {
				return auth.isFinishing();
			}
		});
		ShadowActivity authShadow = shadowOf(auth);
		assertEquals(Activity.RESULT_OK, authShadow.getResultCode());
		shadow.receiveResult(authIntent, authShadow.getResultCode(), authShadow.getResultIntent());
		idle();
		assertEquals(activity.getString(R.string.button_logout), signIn.getText().toString());
	}

	private static List<String> listed(final ActivityDetails activity, final int count) throws InterruptedException {
		await(new Condition() {
			@Override
			public boolean holds() {
				FileListFragment list = list(activity);
				return list != null && list.getListAdapter() != null && list.getListAdapter().getCount() >= count;
			}
		});
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list(activity).getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((FileEntry) adapter.getItem(i)).name);
		}
		return names;
	}

	private static FileListFragment list(ActivityDetails activity) {
		Fragment fragment = pane(activity).getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		return (FileListFragment) fragment;
	}

	/** Taps the named file; returns the preview screen's intent once the download has finished. */
	private static Intent pick(final ActivityDetails activity, String name) throws InterruptedException {
		FileListFragment list = list(activity);
		ListAdapter adapter = list.getListAdapter();
		int position = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(((FileEntry) adapter.getItem(i)).name)) {
				position = i;
			}
		}
		assertTrue(name + " is listed", position >= 0);
		ListView listView = list.getListView();
		list.onListItemClick(listView, null, position, position);
		final Intent[] started = new Intent[1];
		await(new Condition() {
			@Override
			public boolean holds() {
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() != null && !next.getComponent().getClassName().equals(AuthActivity.class.getName())) {
					started[0] = next;
				}
				return started[0] != null;
			}
		});
		assertNotNull("the preview is opened", started[0]);
		return started[0];
	}

	private void signInListAndPrint(String type, String service) throws Exception {
		ActivityDetails activity = open(type);
		CloudStorageFragment pane = pane(activity);
		assertFalse(pane.loggedIn);
		signIn(activity);
		assertTrue(pane.loggedIn);

		// The explorer lists the root and then the subfolders, files only.
		List<String> names = listed(activity, 4);
		assertTrue(names.toString(), names.contains("report.pdf"));
		assertTrue(names.toString(), names.contains("notes.txt"));
		assertTrue(names.toString(), names.contains("photo.jpg"));
		assertTrue(names.toString(), names.contains("inner.txt"));

		Intent preview = pick(activity, "report.pdf");
		// A PDF goes to the PDF preview when the app's own renderer is in use.
		assertEquals((PrintPrefs.usesCustomRenderLib() ? ActivityPreviewFilesPDF.class : ActivityPreviewFiles.class).getName(), preview.getComponent().getClassName());
		assertEquals("report.pdf", preview.getStringExtra("doc_title"));
		assertEquals(type, preview.getStringExtra("type"));
		assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(new File(preview.getStringExtra("path")).toPath()), StandardCharsets.UTF_8));

		Intent text = pick(activity, "inner.txt");
		assertEquals(ActivityPreviewFiles.class.getName(), text.getComponent().getClassName());
		assertEquals("inner text", new String(Files.readAllBytes(new File(text.getStringExtra("path")).toPath()), StandardCharsets.UTF_8));

		Intent image = pick(activity, "photo.jpg");
		assertEquals(ActivityPreviewImages.class.getName(), image.getComponent().getClassName());
		assertEquals(4, new File(image.getStringExtra("path")).length());
	}

	@Test
	public void boxPane() throws Exception {
		signInListAndPrint("box", "box");
		// Box pages its listings: the root (4 entries) took two pages.
		assertTrue(server.requests.toString(), server.requests.contains("/api/oauth2/token"));
	}

	@Test
	public void dropboxPane() throws Exception {
		signInListAndPrint("dropbox", "dropbox");
		assertTrue(server.requests.toString(), server.requests.contains("/2/files/list_folder/continue"));
	}

	@Test
	public void oneDrivePane() throws Exception {
		signInListAndPrint("skydrive", "onedrive");
		assertTrue(server.requests.toString(), server.requests.contains("/oauth20_token.srf"));
	}

	@Test
	public void aRevokedSessionSignsThePaneOut() throws Exception {
		ActivityDetails activity = open("box");
		signIn(activity);
		listed(activity, 4);
		server.revokeTokens();
		final CloudStorageFragment pane = pane(activity);
		activity.findViewById(R.id.button_cloud_storage_reload).performClick();
		await(new Condition() {
			@Override
			public boolean holds() {
				return !pane.loggedIn;
			}
		});
		assertFalse(pane.loggedIn);
		assertEquals(activity.getString(R.string.label_sign_in), ((Button) activity.findViewById(R.id.button_cloud_storage_logout)).getText().toString());
	}

	@Test
	public void anAppWithoutItsKeysIsRefusedAtSignIn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("cloud_key_dropbox").commit();
		ActivityDetails activity = open("dropbox");
		activity.findViewById(R.id.button_cloud_storage_logout).performClick();
		idle();
		Intent authIntent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup().get();
		String page = shadowOf((WebView) ((android.view.ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(400, connection.getResponseCode());
		assertFalse(pane(activity).loggedIn);
	}
}
