/*
 * Each test builds ActivityDetails through Robolectric from an intent, then reads the fragment
 * placed in R.id.details_content and checks its class, its arguments and the print-service context
 * type the activity reports. The intent picks the source either by its "type" extra or, with
 * ACTION_VIEW, by its data URI and MIME type. grantSourcePermissions runs before every test so
 * that each pane can build itself instead of asking for access. Single tests then change one input
 * to reach another branch: a denied permission, a preference seeded before creation, extras that
 * clash with the type, or a provider that streams its text through a named pipe.
 */
package com.torrofen.printhand.ui.phone;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.AboutFragment;
import com.torrofen.printhand.ui.CloudStorageFragment2;
import com.torrofen.printhand.ui.CloudStorageFragment;
import com.torrofen.printhand.ui.ContactsFragment;
import com.torrofen.printhand.ui.DateRangeFragment;
import com.torrofen.printhand.ui.DetailsGalleryFragment;
import com.torrofen.printhand.ui.EvernoteFilesFragment;
import com.torrofen.printhand.ui.FilesFragment;
import com.torrofen.printhand.ui.GmailFragment;
import com.torrofen.printhand.ui.GooglePoliciesFragment;
import com.torrofen.printhand.ui.MailFolderFragment;
import com.torrofen.printhand.ui.MessagesFragment;
import com.torrofen.printhand.ui.PermissionRequiredFragment;
import com.torrofen.printhand.ui.SugarSyncFragment;
import com.torrofen.printhand.ui.WebPageFragment;
import com.torrofen.printservice.ContextType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRestrictionsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static com.torrofen.printhand.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each dashboard source opens its pane in the phone details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetailsTest {

	/**
	 * Runs before each test, which gets a fresh application from Robolectric, so permissions and
	 * restrictions set here never carry over from another test.
	 */
	@Before
	public void grantSourcePermissions() {
		// A device answers an empty bundle when no restrictions are set.
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		((ShadowRestrictionsManager) Shadow.extract(restrictions)).setApplicationRestrictions(new Bundle());

		// With these granted, each source pane opens its own content; the gallery refusal test
		// denies storage again after this to reach the rationale branch.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
	}

	/**
	 * setup() drives create, start, post-create, resume and visible, so any fragment the activity
	 * adds while it is created is already in place when this returns.
	 */
	private ActivityDetails open(Intent intent) {
		return Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
	}

	/**
	 * Returns null if the activity placed nothing in details_content, so a missing pane shows up
	 * as a NullPointerException in the caller rather than as an assertion message.
	 */
	private Fragment pane(String type) {
		ActivityDetails activity = open(new Intent().putExtra("type", type));
		return activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
	}

	@Test
	public void filesPane() {
		Fragment pane = pane("files");
		assertEquals(FilesFragment.class, pane.getClass());
		// The context type is read from the pane's host activity, so it reflects what the activity
		// recorded after it chose this pane.
		assertEquals(ContextType.FILES, ((ActivityDetails) pane.getActivity()).getPrintServiceState());
	}

	@Test
	public void galleryPane() {
		Fragment pane = pane("gallery");
		assertEquals(DetailsGalleryFragment.class, pane.getClass());
		assertEquals(ContextType.IMAGES, ((ActivityDetails) pane.getActivity()).getPrintServiceState());
	}

	@Test
	public void galleryRefusedStorageShowsTheRationaleInItsPlace() {
		shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityDetails activity = open(new Intent().putExtra("type", "gallery"));
		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		// The refusal is handed straight to the pane, in the way the system would deliver it after
		// the user says no; no real permission dialog is involved.
		pane.onRequestPermissionsResult(34556, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		// The pane swaps itself out with a fragment transaction, which only takes effect once
		// pending transactions are run, so the lookup after this sees the replacement.
		activity.getSupportFragmentManager().executePendingTransactions();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertEquals(PermissionRequiredFragment.class, shown.getClass());
		// The replacement keeps the source name and the id of the gallery's rationale string in
		// its arguments.
		assertEquals("gallery", shown.getArguments().getString("source_type"));
		assertEquals(R.string.permission_rationale_gallery, shown.getArguments().getInt("rationale"));
	}

	@Test
	public void facebookAlbumsPaneSharesTheGalleryPane() {
		// The albums source reuses the gallery fragment, and the two are told apart only by the
		// "type" argument.
		Fragment pane = pane("fb_albums");
		assertEquals(DetailsGalleryFragment.class, pane.getClass());
		assertEquals("fb_albums", pane.getArguments().getString("type"));
	}

	@Test
	public void webPagesPane() {
		assertEquals(WebPageFragment.class, pane("web_pages").getClass());
	}

	@Test
	public void aPageAskingForALoginThatIsNotStoredIsCancelled() {
		WebPageFragment pane = (WebPageFragment) pane("web_pages");
		// A one-element array lets the anonymous handler record the call, because locals captured
		// by an inner class must be effectively final.
		boolean[] cancelled = new boolean[1];
		// Only cancel is overridden; if the client neither cancels nor proceeds, the page load is
		// left waiting and the flag stays false.
		shadowOf(pane.getWebView()).getWebViewClient().onReceivedHttpAuthRequest(pane.getWebView(), new HttpAuthHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, "127.0.0.1", "private");
		assertTrue("the page load was left waiting", cancelled[0]);
	}

	/** Serves a text of 10000 lines (more than a pipe holds) through a pipe, as a provider that makes it as it sends it does. */
	public static class PipeProvider extends ContentProvider {
		/**
		 * Makes a FIFO in the cache directory with the host's mkfifo command, so this provider
		 * needs a host on which mkfifo is available.
		 */
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			try {
				File pipe = new File(getContext().getCacheDir(), "pipe");
				assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
				// Opening a FIFO for writing blocks until a reader opens it, so the writer runs on
				// its own thread; the read-only open below unblocks it, and the writer then
				// finishes only as fast as the reader drains the pipe.
				new Thread(() -> {
					try (OutputStream out = new FileOutputStream(pipe)) {
						for (int i = 1; i <= 10000; i++) {
							out.write(("line " + i + "\n").getBytes(StandardCharsets.UTF_8));
						}
					} catch (IOException e) {
						// An exception thrown here goes to this thread's uncaught handler, not to
						// the test; the test then fails only when the text never arrives within
						// the wait.
						throw new RuntimeException(e);
					}
				}).start();
				return ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException | InterruptedException e) {
				// openFile may only throw FileNotFoundException, so a failed mkfifo start or an
				// interrupted wait is reported as one.
				throw new FileNotFoundException(e.toString());
			}
		}
		/**
		 * Apart from openFile, only getType matters to the viewer; the other methods return empty
		 * answers.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return "text/plain"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aTextServedThroughAPipeShowsWhole() throws Exception {
		// Registered under the authority "pipe", which is the host part of the content URI used
		// below.
		Robolectric.setupContentProvider(PipeProvider.class, "pipe");
		ActivityDetails activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://pipe/notes.txt"), "text/plain"));
		WebPageFragment pane = (WebPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		// The text is loaded off the main thread, so the test polls until the web view has been
		// handed a page, giving up after the limit of 60000.
		waitFor("the text", 60000, () -> shadowOf(pane.getWebView()).getLastLoadDataWithBaseURL() != null);
		String page = shadowOf(pane.getWebView()).getLastLoadDataWithBaseURL().data;
		// Checking both the first line and the last line directly before the closing pre tag shows
		// the whole stream was read, not just the part the pipe held at first.
		assertTrue(page.contains(">line 1\n") && page.contains("\nline 10000\n</pre>"));
	}

	@Test
	public void messagesPaneWithoutThreadsShowsItsEmptyText() {
		Fragment pane = pane("messages");
		assertEquals(MessagesFragment.class, pane.getClass());
		// Robolectric's message store is empty, so the pane must show its empty text and hide the
		// list.
		assertEquals(View.VISIBLE, pane.getView().findViewById(R.id.text_empty).getVisibility());
		assertEquals(View.GONE, pane.getView().findViewById(android.R.id.list).getVisibility());
	}

	@Test
	public void contactsPane() {
		Fragment pane = pane("contacts");
		assertEquals(ContactsFragment.class, pane.getClass());
		assertEquals(ContextType.DEFAULT, ((ActivityDetails) pane.getActivity()).getPrintServiceState());
	}

	@Test
	public void calendarPane() {
		assertEquals(DateRangeFragment.class, pane("calendar").getClass());
	}

	@Test
	public void callLogPaneGivesWayToThePoliciesPage() {
		// Even with READ_CALL_LOG granted, this source opens the policies page and not a call
		// list.
		assertEquals(GooglePoliciesFragment.class, pane("call_log").getClass());
	}

	@Test
	public void mailPanes() {
		assertEquals(GmailFragment.class, pane("gmail").getClass());
		assertEquals(MailFolderFragment.class, pane("emails").getClass());
	}

	@Test
	public void mailPaneReadsAnOldAccountListWithAnOddCount() {
		// The old list: uuid and name pairs split by \0, where split drops a last empty name.
		ActivityController<ActivityDetails> controller = Robolectric.buildActivity(ActivityDetails.class, new Intent().putExtra("type", "emails"));
		// Seeded before setup() runs, while the controller holds an activity that is not yet
		// created; "u1\0Ann\0u2" splits into three items, so the second uuid has no name to pair
		// with and the pane must still open.
		controller.get().getPreferences(Context.MODE_PRIVATE).edit().putString("mailAccountsList", "u1\0Ann\0u2").commit();
		Fragment pane = controller.setup().get().getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertEquals(MailFolderFragment.class, pane.getClass());
	}

	@Test
	public void cloudPanesGetTheirService() {
		assertEquals(CloudStorageFragment2.class, pane("google_docs").getClass());
		assertEquals("box", pane("box").getArguments().getString("service"));
		assertEquals("dropbox", pane("dropbox").getArguments().getString("service"));
		Fragment skydrive = pane("skydrive");
		assertEquals(CloudStorageFragment.class, skydrive.getClass());
		// Here the source type and the service key differ: the type "skydrive" yields the service
		// "onedrive".
		assertEquals("onedrive", skydrive.getArguments().getString("service"));
		assertEquals(ContextType.FILES, ((ActivityDetails) skydrive.getActivity()).getPrintServiceState());
	}

	@Test
	public void sugarSyncAndEvernotePanes() {
		assertEquals(SugarSyncFragment.class, pane("sugarsync").getClass());
		assertEquals(EvernoteFilesFragment.class, pane("evernote").getClass());
	}

	@Test
	public void unknownSourceShowsTheAboutPaneWithTheAppName() {
		// "domore" has no pane of its own, so the activity falls back to the about pane.
		Fragment pane = pane("domore");
		assertEquals(AboutFragment.class, pane.getClass());
		TextView slogan = pane.getView().findViewById(R.id.text_slogan);
		assertTrue(slogan.getText().toString().contains(pane.getString(R.string.app_name)));
		// The slogan must carry the app name and must not show the literal "[b]" tag.
		assertFalse(slogan.getText().toString().contains("[b]"));
	}

	@Test
	public void extrasReachThePaneButDoNotOverrideItsType() {
		// The clashing "service" extra loses to the one the type sets, while "return" passes
		// through to the pane unchanged.
		ActivityDetails activity = open(new Intent().putExtra("type", "skydrive").putExtra("service", "other").putExtra("return", true));
		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertEquals("onedrive", pane.getArguments().getString("service"));
		assertTrue(pane.getArguments().getBoolean("return"));
		// The phone details screen always passes is_tablet as false.
		assertFalse(pane.getArguments().getBoolean("is_tablet"));
	}

	@Test
	public void aWebPageSentWithoutTypeOpensTheWebPagesPane() {
		// With no "type" extra, the activity chooses the pane from the intent's file URI alone.
		ActivityDetails activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/page.html")));
		assertEquals(WebPageFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.details_content).getClass());
	}
}
