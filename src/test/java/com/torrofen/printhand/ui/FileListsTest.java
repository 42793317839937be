package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.util.LabeledFile;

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
import org.robolectric.shadows.ShadowRestrictionsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local lists of the files pane: a folder listing and a search under the selected storage.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListsTest {

	/**
	 * Each test gets a fresh folder, so the counts below depend only on what makeStorage creates.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private ActivityDetails activity;

	@Before
	public void makeStorage() throws Exception {
		// A device answers an empty bundle when no restrictions are set.
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		((ShadowRestrictionsManager) Shadow.extract(restrictions)).setApplicationRestrictions(new Bundle());

		// The root holds three files and one folder, so the root listing has four entries: sub,
		// cat.jpg, dog.jpg and cat.txt.
		storage.newFile("cat.jpg");
		storage.newFile("dog.jpg");
		storage.newFile("cat.txt");
		storage.newFolder("sub");
		storage.newFile("sub/cat2.png");
		// selectedDevice and selectedPath are static, so every test points them at its own root
		// before the activity is built.
		FilesFragment.selectedDevice = new LabeledFile("Test", storage.getRoot().getPath());
		FilesFragment.selectedPath = storage.getRoot().getPath();
		// The activity is built only after the statics are set, so the panes it creates read this
		// root.
		activity = Robolectric.buildActivity(ActivityDetails.class, new Intent().putExtra("type", "domore")).setup().get();
	}

	/**
	 * filterIndex and filterText are static and outlive the test, so a search test would otherwise
	 * change the next test's results.
	 */
	@After
	public void resetFilters() {
		FilesFragment.filterIndex = 0;
		FilesFragment.filterText = "";
	}

	/**
	 * commitNow attaches the fragment before returning, so its loadThread exists by the time
	 * finishLoading looks at it.
	 */
	private BaseFileFragment show(int type) throws InterruptedException {
		BaseFileFragment fragment = BaseFileFragment.newInstance(type);
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.details_content, fragment).commitNow();
		finishLoading(fragment);
		return fragment;
	}

	/**
	 * The join is capped at 5 seconds, and a slower load fails the assertions that follow. Idling
	 * the main looper then applies the results the thread posted to it.
	 */
	private static void finishLoading(BaseFileFragment fragment) throws InterruptedException {
		if (fragment.loadThread != null) {
			fragment.loadThread.join(5000);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Entries are read in adapter order, so index 0 is the first row shown.
	 */
	private static List<String> names(BaseFileFragment fragment) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = fragment.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((FileEntry) adapter.getItem(i)).name);
		}
		return names;
	}

	@Test
	public void folderListingShowsFoldersFirstAndOpensFoldersInPlace() throws Exception {
		BaseFileFragment list = show(BaseFileFragment.DEVICE);
		assertTrue(list instanceof LocalFileFragment);
		List<String> names = names(list);
		// Folders come before files, so the only folder is first even though "cat.jpg" sorts
		// before "sub".
		assertEquals("sub", names.get(0));
		assertEquals(4, names.size());

		// Position 0 is "sub". The folder opens in the same fragment, which starts a new load.
		list.onListItemClick(list.getListView(), null, 0, 0);
		finishLoading(list);
		File sub = new File(storage.getRoot(), "sub");
		assertEquals(sub.getPath(), FilesFragment.selectedPath);
		List<String> inSub = names(list);
		// A subfolder's listing begins with the ".." entry that leads back up.
		assertEquals("..", inSub.get(0));
		assertTrue(inSub.contains("cat2.png"));
	}

	@Test
	public void aFileOpensItsPreview() throws Exception {
		BaseFileFragment list = show(BaseFileFragment.DEVICE);
		// The position comes from the listing, so this test does not depend on how the files are
		// ordered.
		int position = names(list).indexOf("cat.jpg");
		list.onListItemClick(list.getListView(), null, position, position);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Other screens may be started before the preview, so their intents are skipped.
		while (started != null && started.getComponent() != null && !started.getComponent().getClassName().equals(ActivityPreviewImages.class.getName())) {
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(new File(storage.getRoot(), "cat.jpg").getPath(), started.getStringExtra("path"));
		// The preview is told that it was opened from the files pane.
		assertEquals("files", started.getStringExtra("type"));
	}

	@Test
	public void searchFindsMatchingImagesInSubfolders() throws Exception {
		// Filter 1 leaves out cat.txt, which the count of 2 shows. Of the three names with "cat",
		// it keeps cat.jpg and cat2.png.
		FilesFragment.filterIndex = 1;
		// The upper-case text still matches the lower-case names, so matching ignores case.
		FilesFragment.filterText = "CAT";
		BaseFileFragment search = show(BaseFileFragment.SEARCH);
		assertTrue(search instanceof FileSearchFragment);
		List<String> names = names(search);
		assertEquals(2, names.size());
		assertTrue(names.contains("cat.jpg"));
		assertTrue(names.contains("cat2.png"));
	}

	@Test
	public void aNewSearchDropsTheMatchesOfTheOldOne() throws Exception {
		// filterIndex is back at 0, so all three names with "cat" match: cat.jpg, cat.txt and
		// sub/cat2.png.
		FilesFragment.filterText = "cat";
		FileSearchFragment search = (FileSearchFragment) show(BaseFileFragment.SEARCH);
		// The first search ends with its matches still queued when the second one starts.
		search.startSearch();
		// Only the thread is joined here, not the looper, so the first search's matches stay
		// posted but unapplied.
		search.loadThread.join(5000);
		search.startSearch();
		finishLoading(search);
		// A count of 3 means only the second search's matches were kept; the first search's queued
		// matches would push it above 3.
		assertEquals(3, names(search).size());
	}
}
