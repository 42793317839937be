package com.torrofen.printhand.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityEmailConversation;
import com.torrofen.printhand.ui.ActivityEvernoteBrowse;
import com.torrofen.printhand.ui.AdvancedSettingsFragment;
import com.torrofen.printhand.ui.CloudStorageFragment3;
import com.torrofen.printhand.ui.ConversationFragment;
import com.torrofen.printhand.ui.DetailsFragment;
import com.torrofen.printhand.ui.DriversBrowserFragment;
import com.torrofen.printhand.ui.EmailConversationFragment;
import com.torrofen.printhand.ui.EvernoteConversationFragment;
import com.torrofen.printhand.ui.FilesFragment;
import com.torrofen.printhand.ui.ImageGalleryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRestrictionsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone screens that host one detail of a pane: a gallery bucket or album, a SugarSync folder,
 * an advanced settings category, a note, a message and the driver browser.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailHostsTest {

	@Before
	public void emptyRestrictions() {
		// A device answers an empty bundle when no restrictions are set.
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		((ShadowRestrictionsManager) Shadow.extract(restrictions)).setApplicationRestrictions(new Bundle());
	}

	private static Fragment hosted(FragmentActivity activity) {
		// Hosts add their fragment in a transaction that may still be pending after setup. This
		// commits it before the lookup.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
	}

	@Test
	public void galleryBucketOpensItsImages() {
		Intent intent = new Intent().putExtra("type", "gallery").putExtra("bucket", "Camera").putExtra("bucket_id", 42);
		ActivityGalleryDetails activity = Robolectric.buildActivity(ActivityGalleryDetails.class, intent).setup().get();
		Fragment pane = hosted(activity);
		assertEquals(ImageGalleryFragment.class, pane.getClass());
		assertEquals(42, ((ImageGalleryFragment) pane).getBucketId());
	}

	@Test
	public void facebookAlbumClosesWithoutAFacebookSession() {
		Intent intent = new Intent().putExtra("type", "fb_albums").putExtra("albumId", 7L).putExtra("count", 3);
		ActivityGalleryDetails activity = Robolectric.buildActivity(ActivityGalleryDetails.class, intent).setup().get();
		// Without a Facebook session the album host has nothing to show and finishes at once.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sugarSyncFolderOpensTheLinkedFolder() {
		Intent intent = new Intent().putExtra("link", "https://127.0.0.1/folder/1").putExtra("place", "Docs");
		ActivitySugarSyncDetails activity = Robolectric.buildActivity(ActivitySugarSyncDetails.class, intent).setup().get();
		Fragment pane = hosted(activity);
		assertEquals(CloudStorageFragment3.class, pane.getClass());
		assertEquals("https://127.0.0.1/folder/1", pane.getArguments().getString("link"));
		// A linked folder opens enabled, so its files can be chosen.
		assertTrue(pane.getArguments().getBoolean("enabled"));
	}

	@Test
	public void advancedSettingsCategoryOpensItsPage() {
		Intent intent = new Intent().putExtra("categoryID", "network").putExtra("categoryName", "Network");
		ActivitySettingsAdvancedDetails activity = Robolectric.buildActivity(ActivitySettingsAdvancedDetails.class, intent).setup().get();
		Fragment pane = hosted(activity);
		assertEquals(AdvancedSettingsFragment.class, pane.getClass());
		assertEquals("network", ((AdvancedSettingsFragment) pane).getCategoryId());
	}

	@Test
	public void evernoteNoteIsShownFromItsExtras() {
		Intent intent = new Intent().putExtra("type", "evernote").putExtra("evernote_name", "Shopping").putExtra("evernote_content", "<html><body>milk</body></html>");
		ActivityEvernoteBrowse activity = Robolectric.buildActivity(ActivityEvernoteBrowse.class, intent).setup().get();
		Fragment pane = hosted(activity);
		assertEquals(EvernoteConversationFragment.class, pane.getClass());
		assertEquals("Shopping", pane.getArguments().getString("evernote_name"));
	}

	@Test
	public void aNoteLinkThatNoAppOpensLeavesTheNoteShown() {
		Intent intent = new Intent().putExtra("type", "evernote").putExtra("evernote_name", "Links").putExtra("evernote_content", "<html><body><a href=\"nosuch:page\">page</a></body></html>");
		ActivityEvernoteBrowse activity = Robolectric.buildActivity(ActivityEvernoteBrowse.class, intent).setup().get();
		WebView web = hosted(activity).getView().findViewById(R.id.web_view);
		// No installed app handles the link's scheme.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// true means the WebView does not load the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuch:page"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void conversationHostPicksGmailOrMail() {
		Fragment gmail = hosted(Robolectric.buildActivity(ActivityEmailConversation.class,
				new Intent().putExtra("type", "gmail").putExtra("title", "Hello")).create().get());
		assertEquals(ConversationFragment.class, gmail.getClass());
		assertEquals("Hello", gmail.getArguments().getString("title"));

		Fragment mail = hosted(Robolectric.buildActivity(ActivityEmailConversation.class,
				new Intent().putExtra("type", "emails").putExtra("folder", "INBOX")).setup().get());
		assertEquals(EmailConversationFragment.class, mail.getClass());
		assertEquals("INBOX", mail.getArguments().getString("folder"));
	}

	@Test
	public void driverBrowserTakesItsFlagsFromTheIntent() {
		// An intent without the flag yields false in the fragment's arguments.
		Fragment plain = hosted(Robolectric.buildActivity(ActivityDriversBrowser.class, new Intent()).create().get());
		assertEquals(DriversBrowserFragment.class, plain.getClass());
		assertFalse(plain.getArguments().getBoolean("is_driver_change"));

		Fragment change = hosted(Robolectric.buildActivity(ActivityDriversBrowser.class,
				new Intent().putExtra("is_driver_change", true)).create().get());
		assertTrue(change.getArguments().getBoolean("is_driver_change"));
	}

	@Test
	public void createForTypeKeepsTheCallersArguments() {
		Bundle arguments = new Bundle();
		arguments.putString("type", "files");
		DetailsFragment pane = DetailsFragment.createForType(arguments, "files");
		assertEquals(FilesFragment.class, pane.getClass());
		// Identity, not equality: createForType keeps the caller's Bundle instance and adds no
		// service for the files type.
		assertTrue(pane.getArguments() == arguments);
		assertNull(pane.getArguments().getString("service"));
		// With no arguments, the type reads as the empty string rather than null.
		assertEquals("", new DetailsFragment().getType2());
	}
}
