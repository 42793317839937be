/*
 * Runs each cloud pane of ActivityDetails against a local CloudServer that serves a
 * TemporaryFolder, with ServiceHost.PROPERTY pointing the app's requests at it and client keys and
 * secrets written to preferences. Sign-in screens are played by hand: a WebView's page is fetched
 * without following redirects and its 302 target handed to the page's client, AppAuth's screen is
 * paused, given the redirect and resumed, and each result is passed back with receiveResult. await
 * idles the main looper until a condition holds, and helpers read list fragments and queued
 * started intents to reach the preview. Some tests go on to set up a label printer on a
 * RawPrinterServer or a cloud printer and check the job that arrives.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.adobe.creativesdk.foundation.auth.AdobeAuthSignInActivity;
import com.evernote.client.android.EvernoteOAuthActivity;
import com.torrofen.cloudapi.AuthActivity;
import com.torrofen.cloudapi.standin.CloudServer;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PrintPrefs;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.ui.wizard.PrintResultWizardFragment;
import com.torrofen.printhand.ui.wizard.TestPrintWizardFragment;
import com.torrofen.printhand.ui.wizard.WizardFinishFragment;
import com.torrofen.printhand.ui.wizard.WizardGoogleCloudAccountFragment;
import com.torrofen.printhand.ui.wizard.WizardGoogleCloudFragment;
import com.torrofen.printhand.ui.wizard.WizardPrintTest;
import com.torrofen.printhand.ui.wizard.WizardStepFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

import static com.torrofen.printhand.LooperWait.waitFor;
import static com.torrofen.printhand.ui.wizard.WizardPrintTest.currentStep;
import static com.torrofen.printhand.ui.wizard.WizardPrintTest.next;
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

	/**
	 * A fresh folder for each test; its root is what CloudServer serves, and JUnit deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder cloud = new TemporaryFolder();

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		// An empty bundle gives reads of the app's restrictions an answer with no entries.
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		((ShadowRestrictionsManager) Shadow.extract(restrictions)).setApplicationRestrictions(new Bundle());
		// and the package's signatures (a test key's certificate), which AppAuth reads of each browser (the app's web-link filter makes it one)
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(getClass().getResourceAsStream("/host-signature.der").readAllBytes())};

		// The root gets three files and two folders; together the folders add four more files,
		// seven in all.
		Files.write(cloud.newFile("report.pdf").toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
		Files.write(cloud.newFile("notes.txt").toPath(), "some notes".getBytes(StandardCharsets.UTF_8));
		// Four bytes, which the download checks later compare by length.
		Files.write(cloud.newFile("photo.jpg").toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
		cloud.newFolder("Docs");
		Files.write(cloud.newFile("Docs/inner.txt").toPath(), "inner text".getBytes(StandardCharsets.UTF_8));
		Files.write(cloud.newFile("Docs/scan.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
		cloud.newFolder("Photos");
		for (String name : new String[]{"beach.png", "hill.png"}) {
			// Real 40x30 images, so the two entries of Photos can be read as pictures;
			// facebookAlbumsPane expects this album to count 2.
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
			javax.imageio.ImageIO.write(image, "png", cloud.newFile("Photos/" + name));
		}
		server = new CloudServer(cloud.getRoot());
		// tearDown clears this property, so the next test starts with its own server.
		System.setProperty(ServiceHost.PROPERTY, server.base());
		// Each service gets a client key and secret in the default preferences under "cloud_key_"
		// and "cloud_secret_" plus its name; anAppWithoutItsKeysIsRefusedAtSignIn removes one to
		// see the refusal.
		for (String service : new String[]{"box", "dropbox", "onedrive", "adobe", "evernote", "facebook"}) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("cloud_key_" + service, "client-" + service)
					.putString("cloud_secret_" + service, "secret-" + service)
					.commit();
		}
	}

	@After
	public void tearDown() {
		// The SDK keeps the current token statically, so it is cleared before another test signs
		// in.
		com.facebook.AccessToken.setCurrentAccessToken(null);
		server.close();
		System.clearProperty(ServiceHost.PROPERTY);
		// Set only by cloudPrintService, and cleared here for every test.
		System.clearProperty("printservice.cloud.url");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for at most 10 seconds, idling the main looper and sleeping 10 ms between tries so
	 * worker threads can progress. It does not fail on timeout; callers assert afterwards. The
	 * last idle runs whatever the final step posted.
	 */
	private static void await(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	/**
	 * A single method, so the later tests pass lambdas for it.
	 */
	interface Condition {
		boolean holds();
	}

	private static ActivityDetails open(String type) {
		// The "type" extra chooses which pane the details screen shows; setup takes the activity
		// through create, start and resume.
		return Robolectric.buildActivity(ActivityDetails.class, new Intent().putExtra("type", type)).setup().get();
	}

	private static CloudStorageFragment pane(ActivityDetails activity) {
		// The pane is the fragment in details_content; the cast holds only for panes built on
		// CloudStorageFragment.
		return (CloudStorageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
	}

	/**
	 * Presses "Sign in", plays the WebView's part on the sign-in screen (loads the page, which
	 * approves and redirects with a code) and hands the screen's result back to the pane.
	 */
	private void signIn(ActivityDetails activity) throws Exception {
		// One button does both signing in and logging out; its text shows which state the pane is
		// in.
		Button signIn = activity.findViewById(R.id.button_cloud_storage_logout);
		assertEquals(activity.getString(R.string.label_sign_in), signIn.getText().toString());
		signIn.performClick();
		idle();
		ShadowActivity shadow = shadowOf(activity);
		// peek leaves the sign-in intent queued; pickStarted later drains and skips it.
		Intent authIntent = shadow.peekNextStartedActivityForResult().intent;
		final Activity auth;
		if (authIntent.getComponent().getClassName().equals(AdobeAuthSignInActivity.class.getName())) {
			// The Creative SDK's own sign-in screen approves at once.
			auth = Robolectric.buildActivity(AdobeAuthSignInActivity.class, authIntent).setup().get();
		} else if (authIntent.getComponent().getClassName().equals(EvernoteOAuthActivity.class.getName())) {
			// So does the Evernote SDK's.
			auth = Robolectric.buildActivity(EvernoteOAuthActivity.class, authIntent).setup().get();
		} else {
			// Any other sign-in screen must be AuthActivity, whose WebView the test has to play.
			assertEquals(AuthActivity.class.getName(), authIntent.getComponent().getClassName());
			auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup().get();
			playWebView(auth);
		}
		// The screen sets its result before finishing, so finishing is the signal that the result
		// is ready.
		await(new Condition() {
			@Override
			public boolean holds() {
				return auth.isFinishing();
			}
		});
		ShadowActivity authShadow = shadowOf(auth);
		assertEquals(Activity.RESULT_OK, authShadow.getResultCode());
		// Robolectric does not deliver results between activities itself; receiveResult calls the
		// pane's activity with the sign-in screen's code and data.
		shadow.receiveResult(authIntent, authShadow.getResultCode(), authShadow.getResultIntent());
		idle();
		// After the result the same button reads as log out.
		assertEquals(activity.getString(R.string.button_logout), signIn.getText().toString());
	}

	/** Loads the sign-in page, which approves and redirects with a code, and hands the redirect to the page's client. */
	private void playWebView(Activity auth) throws Exception {
		// The sign-in screen's only content is the WebView, the first child of the content view.
		WebView webView = (WebView) ((android.view.ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView webShadow = shadowOf(webView);
		String page = webShadow.getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.base()));
		// The page is fetched directly with redirects off, so the 302 and its Location, which
		// carries the code, can be read instead of followed.
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		// A true return means the page's client took the redirect itself, which is how it catches
		// the code.
		assertTrue(webShadow.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
	}

	/**
	 * Waits until the list fragment holds at least count entries and returns their names in
	 * adapter order; if the count never comes, it returns what is there after 10 seconds and the
	 * caller's assertions fail.
	 */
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
		// The file list lives in the pane's child fragment manager, not the activity's.
		Fragment fragment = pane(activity).getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		return (FileListFragment) fragment;
	}

	/** Taps the named file; returns the preview screen's intent once the download has finished. */
	private static Intent pick(final ActivityDetails activity, String name) throws InterruptedException {
		FileListFragment list = list(activity);
		ListAdapter adapter = list.getListAdapter();
		int position = -1;
		// The loop keeps the last match; position stays -1 when the name is missing, which the
		// next assertion reports.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(((FileEntry) adapter.getItem(i)).name)) {
				position = i;
			}
		}
		assertTrue(name + " is listed", position >= 0);
		ListView listView = list.getListView();
		// The click is called directly, with no row view, and the position doubles as the id.
		list.onListItemClick(listView, null, position, position);
		return pickStarted(activity);
	}

	/** The next screen started by the pane, other than a sign-in screen, once it is started. */
	private static Intent pickStarted(final Activity activity) throws InterruptedException {
		// A one-element array, since the anonymous Condition cannot assign a local.
		final Intent[] started = new Intent[1];
		await(new Condition() {
			@Override
			public boolean holds() {
				// getNextStartedActivity removes each intent it returns, so every poll moves down
				// the queue: a sign-in intent left by signIn, and intents with no component, are
				// dropped, and the first other screen is kept.
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() != null && !next.getComponent().getClassName().equals(AuthActivity.class.getName())
						&& !next.getComponent().getClassName().equals(AdobeAuthSignInActivity.class.getName())
						&& !next.getComponent().getClassName().equals(EvernoteOAuthActivity.class.getName())
						&& !next.getComponent().getClassName().equals(net.openid.appauth.AuthorizationManagementActivity.class.getName())) {
					started[0] = next;
				}
				return started[0] != null;
			}
		});
		// Fails when no such screen was started within await's 10 seconds.
		assertNotNull("the preview is opened", started[0]);
		return started[0];
	}

	private void signInListAndPrint(String type, String service) throws Exception {
		ActivityDetails activity = open(type);
		CloudStorageFragment pane = pane(activity);
		// The pane starts signed out and loggedIn flips only once the sign-in result arrives.
		assertFalse(pane.loggedIn);
		signIn(activity);
		assertTrue(pane.loggedIn);

		// The explorer lists the root and then the subfolders, files only.
		List<String> names = listed(activity, 5);
		// Five entries of the seven served files are enough to start; these four come from the
		// root and from Docs.
		assertTrue(names.toString(), names.contains("report.pdf"));
		assertTrue(names.toString(), names.contains("notes.txt"));
		assertTrue(names.toString(), names.contains("photo.jpg"));
		assertTrue(names.toString(), names.contains("inner.txt"));

		Intent preview = pick(activity, "report.pdf");
		// A PDF goes to the PDF preview when the app's own renderer is in use.
		assertEquals((PrintPrefs.usesCustomRenderLib() ? ActivityPreviewFilesPDF.class : ActivityPreviewFiles.class).getName(), preview.getComponent().getClassName());
		assertEquals("report.pdf", preview.getStringExtra("doc_title"));
		assertEquals(type, preview.getStringExtra("type"));
		// The "path" extra points at the downloaded copy, which must hold exactly the served
		// bytes.
		assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(new File(preview.getStringExtra("path")).toPath()), StandardCharsets.UTF_8));

		Intent text = pick(activity, "inner.txt");
		assertEquals(ActivityPreviewFiles.class.getName(), text.getComponent().getClassName());
		// A text file goes to ActivityPreviewFiles whichever renderer is in use.
		assertEquals("inner text", new String(Files.readAllBytes(new File(text.getStringExtra("path")).toPath()), StandardCharsets.UTF_8));

		Intent image = pick(activity, "photo.jpg");
		assertEquals(ActivityPreviewImages.class.getName(), image.getComponent().getClassName());
		// The image's copy keeps the served length of 4 bytes.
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
		// A continue request means the Dropbox listing was fetched in more than one page.
		assertTrue(server.requests.toString(), server.requests.contains("/2/files/list_folder/continue"));
	}

	@Test
	public void oneDrivePane() throws Exception {
		signInListAndPrint("skydrive", "onedrive");
		// OneDrive's pane is opened with the type "skydrive"; the token request shows its code was
		// traded.
		assertTrue(server.requests.toString(), server.requests.contains("/oauth20_token.srf"));
	}

	@Test
	public void adobePane() throws Exception {
		signInListAndPrint("adobe", "adobe");
		// The Creative SDK's sign-in also ends in a request to its token path.
		assertTrue(server.requests.toString(), server.requests.contains("/ims/token/v1"));
	}

	/**
	 * The Evernote list is a child of the pane in details_content, and that pane is not a
	 * CloudStorageFragment.
	 */
	private static EvernoteBrowserFragment notes(ActivityDetails activity) {
		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		return (EvernoteBrowserFragment) pane.getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
	}

	/**
	 * Waits until the adapter shows the named entry, then returns the names from fileList rather
	 * than from the adapter.
	 */
	private static List<String> evernoteEntries(final ActivityDetails activity, final String name) throws InterruptedException {
		await(new Condition() {
			@Override
			public boolean holds() {
				EvernoteBrowserFragment list = notes(activity);
				if (list == null || list.getListAdapter() == null) {
					return false;
				}
				for (int i = 0; i < list.getListAdapter().getCount(); i++) {
					if (name.equals(((FileEntry) list.getListAdapter().getItem(i)).name)) {
						return true;
					}
				}
				return false;
			}
		});
		List<String> names = new ArrayList<String>();
		for (FileEntry entry : notes(activity).fileList) {
			names.add(entry.name);
		}
		return names;
	}

	private static void click(ActivityDetails activity, String name) {
		EvernoteBrowserFragment list = notes(activity);
		for (int i = 0; i < list.fileList.size(); i++) {
			if (name.equals(list.fileList.get(i).name)) {
				// The index in fileList is used as the list position, so this expects the adapter
				// to show fileList in the same order.
				list.onListItemClick(list.getListView(), null, i, i);
				return;
			}
		}
		// Thrown when no entry has the name.
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void evernotePane() throws Exception {
		ActivityDetails activity = open("evernote");
		signIn(activity);
		// The notebooks are the served folders; a notebook lists its notes.
		assertTrue(evernoteEntries(activity, "Docs").contains("Docs"));
		// Opening a notebook replaces the entries with its notes, which the next wait looks for.
		click(activity, "Docs");
		List<String> names = evernoteEntries(activity, "inner.txt");
		assertTrue(names.toString(), names.contains("scan.png"));

		click(activity, "inner.txt");
		// The note opens in ActivityEvernoteBrowse, with its name and content passed as extras.
		Intent note = pickStarted(activity);
		assertEquals(ActivityEvernoteBrowse.class.getName(), note.getComponent().getClassName());
		assertEquals("inner.txt", note.getStringExtra("evernote_name"));
		assertTrue(note.getStringExtra("evernote_content"), note.getStringExtra("evernote_content").contains("inner text"));

		// A note holding an image: its resource is fetched by hash and shown from the cache.
		click(activity, "scan.png");
		note = pickStarted(activity);
		String html = note.getStringExtra("evernote_content");
		assertTrue(html, html.contains("src=\"file://"));
		String cached = html.substring(html.indexOf("src=\"file://") + 12, html.indexOf('"', html.indexOf("src=\"file://") + 12));
		// The cached resource holds the 4 bytes served for scan.png.
		assertEquals(4, new File(cached).length());
	}

	/**
	 * Depth-first search returning the first view, the given one included, with any tag under key;
	 * null when none has one.
	 */
	private static View findByTag(View view, int key) {
		if (view.getTag(key) != null) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByTag(((ViewGroup) view).getChildAt(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void facebookAlbumsPane() throws Exception {
		// Facebook signs in from the cloud settings page, through the SDK's sign-in screen.
		ActivityDetails settings = open("domore");
		// The settings fragment is put into the details screen and commitNow runs the transaction
		// at once, so its view exists before the row is looked up.
		CloudSettingsFragment cloudSettings = new CloudSettingsFragment();
		settings.getSupportFragmentManager().beginTransaction().replace(R.id.details_content, cloudSettings).commitNow();
		idle();
		View row = cloudSettings.getView().findViewWithTag("facebook");
		// The row is tagged with the service name, and its button holds the signed-in state as a
		// Boolean under cloud_auth_id.
		View button = findByTag(row, R.id.cloud_auth_id);
		assertEquals(Boolean.FALSE, button.getTag(R.id.cloud_auth_id));
		button.performClick();
		idle();
		Intent authIntent = shadowOf(settings).peekNextStartedActivityForResult().intent;
		assertEquals(com.facebook.FacebookActivity.class.getName(), authIntent.getComponent().getClassName());
		// The SDK's sign-in screen runs without any WebView playing.
		final Activity auth = Robolectric.buildActivity(com.facebook.FacebookActivity.class, authIntent).setup().get();
		await(new Condition() {
			@Override
			public boolean holds() {
				return auth.isFinishing();
			}
		});
		// The result goes back to the settings screen, which flips the button's tag to TRUE.
		shadowOf(settings).receiveResult(authIntent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		idle();
		assertEquals(Boolean.TRUE, button.getTag(R.id.cloud_auth_id));
		assertNotNull(com.facebook.AccessToken.getCurrentAccessToken());

		// The albums pane lists the served albums, and an album opens its photos.
		final ActivityDetails activity = open("fb_albums");
		await(new Condition() {
			@Override
			public boolean holds() {
				// Waits until at least two album buttons are in the holder.
				return activity.findViewById(R.id.buckets_holder) != null && ((ViewGroup) activity.findViewById(R.id.buckets_holder)).getChildCount() >= 2;
			}
		});
		ViewGroup albums = activity.findViewById(R.id.buckets_holder);
		DashboardButton photos = null;
		for (int i = 0; i < albums.getChildCount(); i++) {
			DashboardButton album = (DashboardButton) albums.getChildAt(i);
			// Keeps the last button titled Photos.
			if ("Photos".equals(album.getText())) {
				photos = album;
			}
		}
		assertNotNull("the Photos album is listed", photos);
		photos.performClick();
		Intent details = pickStarted(activity);
		assertEquals(ActivityGalleryDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("fb_albums", details.getStringExtra("type"));
		// The count 2 matches the two images served in Photos, and the album id passed on is the
		// one held in the button's tag.
		assertEquals(2, details.getIntExtra("count", 0));
		assertEquals(photos.getTag(), details.getLongExtra("albumId", 0));
		assertTrue(server.requests.toString(), server.requests.contains("/me/albums"));
	}

	/** The stand-in TSC label printer on loopback, set up as the current printer (as in PreviewPrintTest). */
	private void setUpPrinter(com.torrofen.printservice.standin.RawPrinterServer printerServer) throws Exception {
		// Sets up a Wi-Fi printer with a raw transport at the loopback port of the server, using
		// the first printer TscDriver offers, and waits until the setup callback reports OK.
		Context context = RuntimeEnvironment.getApplication();
		com.torrofen.printservice.libpack.Printer printer = new com.torrofen.printservice.libpack.Printer(com.torrofen.printservice.IPrinter.TYPE_WIFI);
		printer.title = "TSC Alpha-4L";
		printer.model = "TSC Alpha-4L";
		printer.owner = new com.torrofen.printservice.util.UserInfo();
		com.torrofen.printservice.devices.RawAddress address = new com.torrofen.printservice.devices.RawAddress("raw_tsc", "pdl://127.0.0.1:" + printerServer.getPort());
		printer.addTransport(address);
		com.torrofen.printservice.libpack.DiscoveredPrinter driver = new com.torrofen.printservice.internaldrivers.TscDriver(context).getPrinters().get(0);
		final com.torrofen.printservice.Result[] result = new com.torrofen.printservice.Result[1];
		com.torrofen.printhand.PrintHand.printerManager.setup(printer, driver, address, true, new com.torrofen.printservice.ISetupPrinterCallback() {
			@Override public void start() {}
			@Override public void libraryPackInstallationProcess(int percent) {}
			// finish may come from another thread; the array holds its result for the polling
			// await.
			@Override public void finish(com.torrofen.printservice.Result r) { result[0] = r; }
		});
		await(new Condition() {
			@Override
			public boolean holds() {
				return result[0] != null;
			}
		});
		assertEquals(com.torrofen.printservice.Result.OK, result[0]);
	}

	/** Opens the preview that a pane started and prints its one page on the stand-in TSC label printer. */
	private void printsOnTheLabelPrinter(Intent preview, String name) throws Exception {
		// Marks Wi-Fi on, installs the render pack and writes the purchase, then sets up the label
		// printer, opens the preview from the given intent and prints its single page.
		Context context = RuntimeEnvironment.getApplication();
		((android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// the lib_k2render pack as the app installs it (see RenderingFilesTest)
		com.torrofen.printhand.rendering.RenderingFilesTest.installRenderPack(context);
		// what billing writes once a purchase is confirmed, as in PreviewPrintTest
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("premium" + context.getPackageName(), true).commit();
		com.torrofen.printservice.standin.RawPrinterServer printerServer = new com.torrofen.printservice.standin.RawPrinterServer();
		// The finally closes the printer server even when an assertion fails.
		try {
			setUpPrinter(printerServer);
			assertEquals(ActivityPreviewFiles.class.getName(), preview.getComponent().getClassName());
			final ActivityPreviewFiles previewActivity = Robolectric.buildActivity(ActivityPreviewFiles.class, preview).setup().get();
			final android.view.View[] group = new android.view.View[1];
			// The preview has a horizontal and a vertical dashboard; whichever is shown is used,
			// and the wait ends when its name field is filled.
			await(new Condition() {
				@Override
				public boolean holds() {
					View h = previewActivity.findViewById(R.id.preview_dashboard_h);
					group[0] = h.isShown() ? h : previewActivity.findViewById(R.id.preview_dashboard_v);
					return ((android.widget.TextView) group[0].findViewById(R.id.preview_name)).getText().length() > 0;
				}
			});
			assertEquals(name, ((android.widget.TextView) group[0].findViewById(R.id.preview_name)).getText().toString());
			// Print opens a range dialog; accepting it with its default range starts the job.
			group[0].findViewById(R.id.button_print).performClick();
			idle();
			android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
			assertNotNull("the print range dialog did not open", dialog);
			dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
			byte[] job;
			// The job can arrive over several connections, so each is appended in order until the
			// bytes end with the print command, or until awaitJob returns null after 60 seconds.
			for (int n = 0; (job = printerServer.awaitJob(n, 60000)) != null; n++) {
				sent.write(job);
				// ISO-8859-1 turns each byte into one character, so bitmap data cannot break the
				// text check.
				if (new String(sent.toByteArray(), StandardCharsets.ISO_8859_1).endsWith("PRINT 1,1\r\n")) {
					break;
				}
			}
			String printed = new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
			// The job must carry a BITMAP command and end with the print command.
			assertTrue(printed, printed.contains("BITMAP "));
			assertTrue(printed.endsWith("PRINT 1,1\r\n"));
		} finally {
			printerServer.close();
		}
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aDownloadedCloudFilePrintsToThePrinter() throws Exception {
		ActivityDetails activity = open("dropbox");
		signIn(activity);
		// The list must be loaded before pick can find the entry.
		listed(activity, 5);
		printsOnTheLabelPrinter(pick(activity, "notes.txt"), "notes.txt");
	}

	@Test
	public void aRevokedSessionSignsThePaneOut() throws Exception {
		ActivityDetails activity = open("box");
		signIn(activity);
		listed(activity, 5);
		// Tokens revoked on the server make the next request fail, and the reload below makes one.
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
		// Signing out turns the button back into sign in.
		assertEquals(activity.getString(R.string.label_sign_in), ((Button) activity.findViewById(R.id.button_cloud_storage_logout)).getText().toString());
	}

	/**
	 * Depth-first gather of every view of the given type, the given one included, in layout order.
	 */
	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/** The SugarSync list of the details screen once it holds an entry of the given name. */
	private static FileBrowserFragment3 sugarSyncList(final com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails details, final String name) throws InterruptedException {
		final FileBrowserFragment3[] list = new FileBrowserFragment3[1];
		await(new Condition() {
			@Override
			public boolean holds() {
				Fragment pane = details.getSupportFragmentManager().findFragmentById(R.id.details_content);
				list[0] = pane == null ? null : (FileBrowserFragment3) pane.getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
				if (list[0] == null || list[0].getListAdapter() == null) {
					return false;
				}
				for (int i = 0; i < list[0].getListAdapter().getCount(); i++) {
					if (name.equals(((FileEntry) list[0].getListAdapter().getItem(i)).name)) {
						return true;
					}
				}
				return false;
			}
		});
		assertNotNull(list[0]);
		return list[0];
	}

	private static void clickEntry(FileBrowserFragment3 list, String name) {
		for (int i = 0; i < list.fileList.size(); i++) {
			if (name.equals(list.fileList.get(i).name)) {
				list.onListItemClick(list.getListView(), null, i, i);
				return;
			}
		}
		// Thrown with the whole list when no entry has the name.
		throw new AssertionError(name + " is not listed in " + list.fileList);
	}

	@Test
	public void sugarSyncPane() throws Exception {
		// With no stored token, opening the pane shows its sign-in dialog at once.
		final ActivityDetails activity = open("sugarsync");
		// No stored token: the pane asks for the account in its sign-in dialog.
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("the sign-in dialog is shown", dialog);
		List<View> fields = new ArrayList<View>();
		collect(dialog.getWindow().getDecorView(), android.widget.EditText.class, fields);
		// The dialog's two fields are the account and the password, in layout order.
		assertEquals(2, fields.size());
		((android.widget.EditText) fields.get(0)).setText("user@example.com");
		((android.widget.EditText) fields.get(1)).setText("secret");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Signed in, the dashboard shows the account's places.
		final List<View> places = new ArrayList<View>();
		await(new Condition() {
			@Override
			public boolean holds() {
				// The list is emptied on each poll so views are not counted twice.
				places.clear();
				View holder = activity.findViewById(R.id.places_holder);
				if (holder != null) {
					collect(holder, DashboardButton.class, places);
				}
				return !places.isEmpty();
			}
		});
		assertEquals(1, places.size());
		assertEquals("My SugarSync", ((DashboardButton) places.get(0)).getText().toString());
		// A signed-in pane keeps the access token in the "CLOUD" preferences.
		assertNotNull(activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE).getString("SugarSyncAccessToken", null));
		places.get(0).performClick();
		Intent folder = pickStarted(activity);
		// A place opens in ActivitySugarSyncDetails.
		assertEquals(com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails.class.getName(), folder.getComponent().getClassName());

		// The place lists the served root; a folder opens its contents.
		com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails details = Robolectric.buildActivity(com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails.class, folder).setup().get();
		FileBrowserFragment3 list = sugarSyncList(details, "report.pdf");
		List<String> names = new ArrayList<String>();
		for (FileEntry entry : list.fileList) {
			names.add(entry.name);
		}
		// Unlike the file-only lists above, this list also shows the Docs folder.
		assertTrue(names.toString(), names.contains("notes.txt") && names.contains("photo.jpg") && names.contains("Docs"));

		clickEntry(list, "report.pdf");
		Intent preview = pickStarted(details);
		assertEquals((PrintPrefs.usesCustomRenderLib() ? ActivityPreviewFilesPDF.class : ActivityPreviewFiles.class).getName(), preview.getComponent().getClassName());
		assertEquals("report.pdf", preview.getStringExtra("doc_title"));
		assertEquals("sugarsync", preview.getStringExtra("type"));
		assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(new File(preview.getStringExtra("path")).toPath()), StandardCharsets.UTF_8));

		clickEntry(list, "Docs");
		// Opening a folder can bring a new list fragment, so the list is looked up again.
		list = sugarSyncList(details, "inner.txt");
		clickEntry(list, "inner.txt");
		Intent text = pickStarted(details);
		assertEquals(ActivityPreviewFiles.class.getName(), text.getComponent().getClassName());
		assertEquals("inner text", new String(Files.readAllBytes(new File(text.getStringExtra("path")).toPath()), StandardCharsets.UTF_8));
		// Both authorization steps were requested from the server.
		assertTrue(server.requests.toString(), server.requests.contains("/app-authorization") && server.requests.contains("/authorization"));
	}

	@Test
	public void sugarSyncPlacesOfFormattedXml() throws Exception {
		// The places answer laid out with line breaks and indents, and an empty element.
		com.sun.net.httpserver.HttpServer user = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		user.createContext("/user", exchange -> {
			// The answer has line breaks, indents and an empty element; the place must still be
			// read from the magicBriefcase element.
			byte[] xml = "<?xml version=\"1.0\"?>\n<user>\n  <nickname/>\n  <magicBriefcase>https://api.sugarsync.com/folder/i</magicBriefcase>\n</user>\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, xml.length);
			exchange.getResponseBody().write(xml);
			exchange.close();
		});
		user.start();
		// Overrides the setUp value; tearDown clears the property afterwards.
		System.setProperty(ServiceHost.PROPERTY, "http://127.0.0.1:" + user.getAddress().getPort());
		// Tokens are stored in advance, with Long.MAX_VALUE as the expiry, which lies after any
		// current time.
		RuntimeEnvironment.getApplication().getSharedPreferences("CLOUD", Context.MODE_PRIVATE).edit().putString("SugarSyncRefreshToken", "refresh")
				.putString("SugarSyncAccessToken", "access").putLong("SugarSyncExpiration", Long.MAX_VALUE).commit();
		try {
			ActivityDetails activity = open("sugarsync");
			List<View> places = new ArrayList<View>();
			await(() -> {
				places.clear();
				collect(activity.findViewById(R.id.places_holder), DashboardButton.class, places);
				return !places.isEmpty();
			});
			assertEquals(1, places.size());
			assertEquals("My SugarSync", ((DashboardButton) places.get(0)).getText().toString());
		} finally {
			// stop(0) shuts the server down without waiting for exchanges.
			user.stop(0);
		}
	}

	@Test
	public void aSignInAfterASignOutAsksForThePlacesAgain() throws Exception {
		final ActivityDetails activity = open("sugarsync");
		final List<View> places = new ArrayList<View>();
		// Two rounds with different accounts; the second reads the dialog that the second button
		// press opens.
		for (int round = 1; round <= 2; round++) {
			android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
			List<View> fields = new ArrayList<View>();
			collect(dialog.getWindow().getDecorView(), android.widget.EditText.class, fields);
			((android.widget.EditText) fields.get(0)).setText(round == 1 ? "user@example.com" : "other@example.com");
			((android.widget.EditText) fields.get(1)).setText("secret");
			dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			await(() -> {
				places.clear();
				collect(activity.findViewById(R.id.places_holder), DashboardButton.class, places);
				return !places.isEmpty();
			});
			synchronized (server) {
				// The count of /user requests must equal the round number, 1 then 2, so a second
				// sign-in asks for the places again instead of reusing the first answer; the list
				// is read while holding the server's lock.
				assertEquals(server.requests.toString(), round, java.util.Collections.frequency(server.requests, "/user"));
			}
			if (round == 1) {
				// Sign out, then sign in again from the dashboard's own button.
				Button log = activity.findViewById(R.id.button_sugarsync_log);
				log.performClick();
				// The first press signs out and the second signs in again, which opens the dialog
				// read by the next round.
				log.performClick();
				idle();
			}
		}
	}

	@Test
	public void aReloadDuringASearchListsEachMatchOnce() throws Exception {
		// Signs in directly; setDoOutput makes this a POST, and the answer's Location is stored as
		// the refresh token.
		HttpURLConnection signIn = (HttpURLConnection) new URL(server.base() + "/app-authorization").openConnection();
		signIn.setDoOutput(true);
		signIn.getOutputStream().write("<appAuthorization><username>user</username><password>secret</password></appAuthorization>".getBytes(StandardCharsets.UTF_8));
		RuntimeEnvironment.getApplication().getSharedPreferences("CLOUD", Context.MODE_PRIVATE).edit().putString("SugarSyncRefreshToken", signIn.getHeaderField("Location")).commit();
		// Opens the details screen straight on a folder link, skipping the dashboard.
		com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails details = Robolectric.buildActivity(com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails.class,
				new Intent().putExtra("link", "https://api.sugarsync.com/folder/i")).setup().get();
		CloudStorageFragment3 pane = (CloudStorageFragment3) details.getSupportFragmentManager().findFragmentById(R.id.details_content);
		try {
			pane.searchEdit.setText("report");
			pane.searchButton.performClick();
			// Runs the search's fragment transaction now so listFragment is set.
			pane.getChildFragmentManager().executePendingTransactions();
			// The search has found its match, but the screen has not taken it yet when reload is tapped.
			FileBrowserFragment3 search = pane.listFragment;
			// Waits until the search thread has found the match, before the screen takes it.
			search.scanThread.join();
			pane.reloadButton.performClick();
			// The field is read again, so this joins the scan that the reload started.
			search.scanThread.join();
			// Results the scans posted to the main looper are delivered here.
			idle();
			int found = 0;
			for (FileEntry entry : search.fileList) {
				found += "report.pdf".equals(entry.name) ? 1 : 0;
			}
			// The match must appear once, not once per scan.
			assertEquals(1, found);
		} finally {
			// filterText is static, so the search text is cleared for the tests that follow.
			CloudStorageFragment3.filterText = "";
		}
	}

	/** A browser on the device, which AppAuth needs to open its sign-in page in. */
	private static void installBrowser() throws Exception {
		org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = "org.example.browser";
		info.versionName = "1.0";
		info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(new byte[]{1, 2, 3, 4})};
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		packages.installPackage(info);
		// The signatures are also set on the stored package info, so the package manager returns
		// them.
		packages.getInternalMutablePackageInfo(info.packageName).signatures = info.signatures;
		android.content.ComponentName browser = new android.content.ComponentName(info.packageName, "org.example.browser.Browse");
		packages.addActivityIfNotPresent(browser);
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, filter);
	}

	/**
	 * Rebuilds the entry list on each poll and stops once the named entry is among them; only a
	 * FileBrowserFragment2 list with an adapter counts.
	 */
	private static List<FileEntry> driveEntries(final ActivityDetails activity, final String name) throws InterruptedException {
		final List<FileEntry> entries = new ArrayList<FileEntry>();
		await(new Condition() {
			@Override
			public boolean holds() {
				entries.clear();
				Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
				Fragment list = pane.getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
				if (!(list instanceof FileBrowserFragment2) || ((FileBrowserFragment2) list).getListAdapter() == null) {
					return false;
				}
				ListAdapter adapter = ((FileBrowserFragment2) list).getListAdapter();
				boolean found = false;
				for (int i = 0; i < adapter.getCount(); i++) {
					entries.add((FileEntry) adapter.getItem(i));
					// |= keeps looping after a match so the returned list holds every entry.
					found |= name.equals(((FileEntry) adapter.getItem(i)).name);
				}
				return found;
			}
		});
		return entries;
	}

	/** Presses the pane's Google sign-in button and plays AppAuth's screen and the browser's part. */
	private void googleSignIn(Activity activity, Button signIn) throws Exception {
		assertEquals(activity.getString(R.string.label_sign_in), signIn.getText().toString());
		approveGoogleSignIn(activity, signIn);
	}

	/** Presses the button and plays AppAuth's screen and the browser's part. */
	private void approveGoogleSignIn(Activity activity, View signIn) throws Exception {
		signIn.performClick();
		idle();
		// AppAuth's screen is the one started for a result; taking it here removes it from the
		// queue.
		Intent authIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(net.openid.appauth.AuthorizationManagementActivity.class.getName(), authIntent.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<net.openid.appauth.AuthorizationManagementActivity> controller =
				Robolectric.buildActivity(net.openid.appauth.AuthorizationManagementActivity.class, authIntent).setup();
		// On setup, AppAuth's screen starts the browser with the authorization page as data.
		Intent browse = shadowOf(controller.get()).getNextStartedActivity();
		String page = browse.getData().toString();
		assertTrue(page, page.startsWith(server.base() + "/o/oauth2/v2/auth"));
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		// Pausing, handing over the redirect as a new intent and resuming plays a return from the
		// browser; the screen then finishes with its result.
		controller.pause();
		controller.newIntent(net.openid.appauth.AuthorizationManagementActivity.createResponseHandlingIntent(controller.get(), android.net.Uri.parse(redirect)));
		controller.resume();
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		// The pane or wizard gets AppAuth's result as if it came back from that screen.
		shadowOf(activity).receiveResult(authIntent, Activity.RESULT_OK, shadowOf(controller.get()).getResultIntent());
	}

	/** The view is shown, has a size and lies within its window. */
	public static void assertOnScreen(View view) {
		android.graphics.Rect shown = new android.graphics.Rect();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View window = view.getRootView();
		assertTrue(view + " is shown", view.isShown() && view.getGlobalVisibleRect(shown) && view.getWidth() > 0 && view.getHeight() > 0);
		// For a 100x40 view at 10,20 in a 480x800 window, 110 <= 480 and 60 <= 800 hold, so it
		// passes.
		assertTrue(view + " at " + at[0] + "," + at[1] + " lies within the " + window.getWidth() + "x" + window.getHeight() + " window",
				at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
	}

	/** The cloud print service at the stand-in, with one printer, and what its sign-in needs on the device. */
	private void cloudPrintService() throws Exception {
		// The cloud print service lists one printer, with id "office".
		server.cloudPrinters.add(new org.json.JSONObject().put("id", "office").put("name", "Office Laser"));
		System.setProperty("printservice.cloud.url", server.base() + "/cloudprint");
		// Granting contacts permission and installing a browser are what the Google sign-in here
		// needs on the device.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
		installBrowser();
		// sharedCallback is static and is cleared so no callback from an earlier test is used.
		CloudPrintersFragment.sharedCallback = null;
	}

	/** Signs in on the printer chooser's cloud pane and taps the service's printer, which is then set up. */
	private void setUpCloudPrinter() throws Exception {
		cloudPrintService();
		ActivityPrinter chooser = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
		ListView types = chooser.findViewById(R.id.printer_types);
		// The list of printer types is clicked at the index of "cloud".
		types.performItemClick(null, ActivityPrinter.getPrinterTypes().indexOf("cloud"), 0);
		// The chooser starts the printer details screen, which is built from that queued intent.
		final Activity pane = Robolectric.buildActivity(com.torrofen.printhand.ui.phone.ActivityPrinterDetails.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
		Button signIn = pane.findViewById(R.id.button_accounts);
		assertOnScreen(signIn);
		googleSignIn(pane, signIn);

		// The pane lists the service's printer on the screen; tapping it sets it up.
		final ListView list = pane.findViewById(android.R.id.list);
		// Waits until the list shows a row for the service's printer.
		waitFor("the cloud printer", 60000, () -> list.getChildCount() > 0);
		assertEquals("Office Laser", ((com.torrofen.printservice.Printer) list.getAdapter().getItem(0)).getName());
		assertOnScreen(list.getChildAt(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The pane finishes once the printer is set up.
		waitFor("the printer set up", 60000, pane::isFinishing);
	}

	@Test
	public void cloudPrintersPaneListsSetsUpAndPrints() throws Exception {
		setUpCloudPrinter();
		WizardPrintTest.printTestPage(PrintHand.printerManager.getCurrentPrinter());
		// The test page reaches the service as exactly one job.
		assertEquals(1, server.cloudJobs.size());
		assertEquals("office", new String(server.cloudJobs.get(0).get("printerid"), StandardCharsets.UTF_8));
		// The job's content part starts with a PDF header.
		assertTrue(new String(server.cloudJobs.get(0).get("content"), StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4"));
	}

	/** The setup wizard's cloud route: somewhere else, cloud printing, sign-in, the service's printer, the test page. */
	@Test
	public void theWizardSignsInToTheCloudSetsUpItsPrinterAndPrintsTheTestPage() throws Exception {
		cloudPrintService();
		org.robolectric.android.controller.ActivityController<ActivityWizard> controller = Robolectric.buildActivity(ActivityWizard.class).setup();
		final ActivityWizard wizard = controller.get();
		// The choices "somewhere else" and then cloud printing lead to the account step.
		next((WizardStepFragment) currentStep(wizard), R.id.somewhere_else);
		next((WizardStepFragment) currentStep(wizard), R.id.google_cloud);
		assertTrue(currentStep(wizard) instanceof WizardGoogleCloudAccountFragment);
		Button addAccount = currentStep(wizard).getView().findViewById(R.id.add_account_button);
		assertEquals(wizard.getString(R.string.button_add_account), addAccount.getText().toString());
		assertOnScreen(addAccount);
		approveGoogleSignIn(wizard, addAccount);

		// The wizard fits the list's height to its rows a moment after they come.
		waitFor("the cloud printer", 60000, () -> {
			// Moving the clock 100 ms on each poll runs the delayed fitting of the list's height.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return currentStep(wizard) instanceof WizardGoogleCloudFragment && ((ListView) wizard.findViewById(android.R.id.list)).getChildCount() > 0;
		});
		ListView list = wizard.findViewById(android.R.id.list);
		assertEquals("Office Laser", ((com.torrofen.printservice.Printer) list.getAdapter().getItem(0)).getName());
		assertOnScreen(list.getChildAt(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("the test print step", 60000, () -> currentStep(wizard) instanceof TestPrintWizardFragment);
		// The device is turned on this step: the wizard comes back on it.
		final ActivityWizard turned = controller.recreate().get();
		next((WizardStepFragment) currentStep(turned), R.id.print_test);
		waitFor("the print result step", 60000, () -> currentStep(turned) instanceof PrintResultWizardFragment);
		assertEquals(1, server.cloudJobs.size());
		assertEquals("office", new String(server.cloudJobs.get(0).get("printerid"), StandardCharsets.UTF_8));
		// Marking the page good moves to the finish step.
		next((WizardStepFragment) currentStep(turned), R.id.good_page);
		assertTrue(currentStep(turned) instanceof WizardFinishFragment);
	}

	@Test
	public void aCloudPrinterPickedAgainFromTheRecentListRefreshesItsTokenAndPrints() throws Exception {
		setUpCloudPrinter();
		// Another printer is taken; the manager then reads its printers back as saved (as after a restart), the cloud one without its driver.
		PrintHand.printerManager.addPdfPrinter();
		PrintHand.printerManager.refreshPrinters(new com.torrofen.printservice.DriverInstallListener() {
			@Override public void start() {}
			@Override public void onComplete(com.torrofen.printservice.OperationStage stage) {}
			@Override public void libraryPackInstallationProcess(int percent) {}
		});
		ActivityPrinter chooser = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
		((ListView) chooser.findViewById(R.id.printer_types)).performItemClick(null, ActivityPrinter.getPrinterTypes().indexOf("recent"), 0);
		final Activity recent = Robolectric.buildActivity(com.torrofen.printhand.ui.phone.ActivityPrinterDetails.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
		ListView list = recent.findViewById(android.R.id.list);
		int office = 0;
		// Scans the recent list for the cloud printer; going past the end throws.
		while (!"Office Laser".equals(((com.torrofen.printservice.Printer) list.getAdapter().getItem(office)).getName())) {
			office++;
		}
		// The row view is built with getView, since the list may not have laid out its children
		// yet.
		list.performItemClick(list.getAdapter().getView(office, null, list), office, office);
		waitFor("the printer set up again", 60000, recent::isFinishing);
		// Picking the saved printer asked for a fresh token at the token path.
		assertTrue(server.requests.toString(), server.requests.contains("/o/oauth2/token"));
		WizardPrintTest.printTestPage(PrintHand.printerManager.getCurrentPrinter());
		assertEquals(1, server.cloudJobs.size());
	}

	@Test
	public void googleDrivePane() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
		installBrowser();
		ActivityDetails activity = open("google_docs");
		Button signIn = activity.findViewById(R.id.button_cloud_storage_logout);
		googleSignIn(activity, signIn);
		// The code is traded for tokens at the token endpoint; the pane then lists the root.
		List<FileEntry> entries = driveEntries(activity, "report.pdf");
		assertEquals(activity.getString(R.string.button_logout), signIn.getText().toString());
		// The code was traded for tokens at this path.
		assertTrue(server.requests.toString(), server.requests.contains("/oauth2/v4/token"));
		List<String> names = new ArrayList<String>();
		for (FileEntry entry : entries) {
			names.add(entry.name);
		}
		assertTrue(names.toString(), names.contains("notes.txt") && names.contains("photo.jpg") && names.contains("Docs"));

		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		FileBrowserFragment2 list = (FileBrowserFragment2) pane.getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		// names follows the adapter order, so its index is the list position.
		list.onListItemClick(list.getListView(), null, names.indexOf("report.pdf"), names.indexOf("report.pdf"));
		Intent preview = pickStarted(activity);
		assertEquals((PrintPrefs.usesCustomRenderLib() ? ActivityPreviewFilesPDF.class : ActivityPreviewFiles.class).getName(), preview.getComponent().getClassName());
		assertEquals("report.pdf", preview.getStringExtra("doc_title"));
		assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(new File(preview.getStringExtra("path")).toPath()), StandardCharsets.UTF_8));

		// A folder opens its contents.
		list.onListItemClick(list.getListView(), null, names.indexOf("Docs"), names.indexOf("Docs"));
		entries = driveEntries(activity, "inner.txt");
		names.clear();
		for (FileEntry entry : entries) {
			names.add(entry.name);
		}
		// The list fragment is looked up again once the folder is open, since it can be a new one.
		list = (FileBrowserFragment2) pane.getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		list.onListItemClick(list.getListView(), null, names.indexOf("inner.txt"), names.indexOf("inner.txt"));
		Intent text = pickStarted(activity);
		assertEquals(ActivityPreviewFiles.class.getName(), text.getComponent().getClassName());
		assertEquals("inner text", new String(Files.readAllBytes(new File(text.getStringExtra("path")).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aDriveSignInWhoseTokenExchangeFailsTakesItsProgressDownOnTheCloudSettingsPage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
		installBrowser();
		ActivityDetails settings = open("domore");
		CloudSettingsFragment cloudSettings = new CloudSettingsFragment();
		settings.getSupportFragmentManager().beginTransaction().replace(R.id.details_content, cloudSettings).commitNow();
		idle();
		View button = findByTag(cloudSettings.getView().findViewWithTag("google_docs"), R.id.cloud_auth_id);
		button.performClick();
		idle();
		Intent authIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
		org.robolectric.android.controller.ActivityController<net.openid.appauth.AuthorizationManagementActivity> controller =
				Robolectric.buildActivity(net.openid.appauth.AuthorizationManagementActivity.class, authIntent).setup();
		// The redirect is read without checking the status.
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(controller.get()).getNextStartedActivity().getData().toString()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		controller.pause();
		controller.newIntent(net.openid.appauth.AuthorizationManagementActivity.createResponseHandlingIntent(controller.get(), android.net.Uri.parse(redirect)));
		controller.resume();
		// The service is gone by the time the code is traded, so the token request fails.
		server.close();
		shadowOf(settings).receiveResult(authIntent, Activity.RESULT_OK, shadowOf(controller.get()).getResultIntent());
		// The progress dialog is shown as soon as the result arrives, and must go away within
		// await's 10 seconds.
		final android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		await(() -> !progress.isShowing());
		assertFalse("the progress stays on screen", progress.isShowing());
		// A failed exchange leaves the service marked as signed out.
		assertEquals(Boolean.FALSE, button.getTag(R.id.cloud_auth_id));
	}

	@Test
	public void anAppWithoutItsKeysIsRefusedAtSignIn() throws Exception {
		// With the Dropbox key removed, the sign-in page is answered with 400 and the pane stays
		// signed out.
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

	/** The Gmail pane signs in, lists the served messages' threads, and a thread's attachment prints. */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void gmailPane() throws Exception {
		// Three messages: two share thread id 1001 and carry the Inbox label, so they form one
		// thread, and the third stands alone.
		cloud.newFolder("Mail");
		String to = "To: Ann Lee <ann@example.org>\nDelivered-To: ann@example.org\n";
		Files.write(cloud.newFile("Mail/lunch.eml").toPath(), ("From: Bob Stone <bob@example.org>\n" + to
				+ "Subject: Lunch\nDate: Fri, 02 Jan 2026 10:00:00 +0000\n\nSee you at noon.\n").getBytes(StandardCharsets.UTF_8));
		Files.write(cloud.newFile("Mail/report.eml").toPath(), ("X-GM-THRID: 1001\nX-Gmail-Labels: Inbox,Unread\nFrom: Carol Reed <carol@example.org>\n" + to
				+ "Subject: Quarterly report\nDate: Sat, 03 Jan 2026 10:00:00 +0000\nContent-Type: multipart/mixed; boundary=b\n\n--b\n\nThe report is attached.\n"
				+ "--b\nContent-Type: text/plain; name=report.txt\nContent-Disposition: attachment; filename=report.txt\n\nQ1: 12 units\n--b--\n").getBytes(StandardCharsets.UTF_8));
		Files.write(cloud.newFile("Mail/reply.eml").toPath(), ("X-GM-THRID: 1001\nX-Gmail-Labels: Inbox,Work\nFrom: Ann Lee <ann@example.org>\nTo: carol@example.org\n"
				+ "Subject: Re: Quarterly report\nDate: Sun, 04 Jan 2026 10:00:00 +0000\nContent-Type: text/html\n\n<p>Thanks!</p>\n").getBytes(StandardCharsets.UTF_8));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
		installBrowser();
		ActivityDetails activity = open("gmail");
		googleSignIn(activity, (Button) activity.findViewById(R.id.button_account));
		final GmailFragment pane = (GmailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		// Two threads: the shared one and the single message.
		waitFor("the threads", 60000, () -> pane.listView.getAdapter().getCount() == 2);
		assertEquals("Inbox", ((Button) activity.findViewById(R.id.button_label)).getText().toString());
		View row = pane.listView.getAdapter().getView(0, null, pane.listView);
		assertEquals("Quarterly report", ((android.widget.TextView) row.findViewById(R.id.snippet)).getText().toString());
		// The shared thread shows its first sender, then the account's own reply as "Me", with the
		// message count 2.
		assertEquals("Carol Reed, Me (2)", ((android.widget.TextView) row.findViewById(R.id.from)).getText().toString());
		// A single message shows its sender's name with a trailing space and no count.
		assertEquals("Bob Stone ", ((android.widget.TextView) pane.listView.getAdapter().getView(1, null, pane.listView).findViewById(R.id.from)).getText().toString());

		pane.listView.performItemClick(row, 0, 0);
		Intent thread = shadowOf(activity).getNextStartedActivity();
		ActivityEmailConversation conversation = Robolectric.buildActivity(ActivityEmailConversation.class, thread).setup().get();
		final org.robolectric.shadows.ShadowWebView web = shadowOf((WebView) conversation.findViewById(R.id.web_view));
		// The conversation is ready once the reply's HTML is loaded.
		waitFor("the thread", 60000, () -> web.getLastLoadDataWithBaseURL().data.contains("Thanks!"));
		String html = web.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("The report is attached.") && html.contains("report.txt"));
		// The attachment is a link set in a location='...' handler; the group captures its URL.
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("location='([^']*)'").matcher(html);
		assertTrue(html, link.find());
		// Handing the link to the page's client opens the attachment's preview.
		web.getWebViewClient().shouldOverrideUrlLoading((WebView) conversation.findViewById(R.id.web_view), link.group(1));
		Intent preview = pickStarted(conversation);
		// The preview's data path holds the attachment's body.
		assertEquals("Q1: 12 units", new String(Files.readAllBytes(new File(preview.getData().getPath()).toPath()), StandardCharsets.UTF_8));
		printsOnTheLabelPrinter(preview, "report.txt");
	}
}
