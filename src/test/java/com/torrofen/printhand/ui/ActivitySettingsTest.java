package com.torrofen.printhand.ui;

import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.content.RestrictionsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.DragSortListView;
import com.torrofen.printhand.ui.widget.LibraryEntry;
import com.torrofen.printhand.util.MenuDatabaseHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.torrofen.printhand.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen lists its pages and shows each one; the theme page keeps the chosen theme.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so a pack placed in it
	 * by one test is never seen by another.
	 */
	@Rule
	public TemporaryFolder mirror = new TemporaryFolder();

	/** The host hands every app its restrictions; Robolectric's host has none set. */
	@Before
	public void hostRestrictions() {
		// This runs before every test and sets an empty Bundle rather than none, so a restriction
		// read by the screen falls back to its default.
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	@After
	public void lightTheme() {
		// The theme fields are static and outlive the activity. The theme test leaves them at 1
		// and dark, so they are reset here or later tests would start in the dark theme.
		PrintHand.theme = 0;
		PrintHand.darkTheme = PrintHand.isBlackTheme = false;
	}

	/**
	 * A null page sends no "type" extra and opens the list of all pages. A page name opens that
	 * page alone.
	 */
	private static ActivitySettings open(String page) {
		Intent intent = new Intent();
		if (page != null) {
			intent.putExtra("type", page);
		}
		return Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
	}

	@Test
	public void phoneListOpensEachPageOnItsOwnScreen() {
		ActivitySettings activity = open(null);
		ListView pages = (ListView) activity.findViewById(R.id.settings_pages);
		assertEquals(ActivitySettings.PAGES.length, pages.getAdapter().getCount());

		// Position 5 must be the "theme" entry of PAGES, so reordering PAGES breaks this test.
		pages.performItemClick(null, 5, 5);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivitySettings.class.getName(), started.getComponent().getClassName());
		assertEquals("theme", started.getStringExtra("type"));
	}

	@Test
	public void pageScreenShowsOnlyThePage() {
		ActivitySettings activity = open("theme");
		assertEquals(View.GONE, activity.findViewById(R.id.settings_pages).getVisibility());
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.details);
		assertTrue(page instanceof ThemeSettingsFragment);
		assertEquals("theme", ((SettingsPageFragment) page).getType());
	}

	@Test
	public void chosenThemeIsKeptAndTheAppRestarts() {
		ActivitySettings activity = open("theme");
		// The page fragment's view is read only after the main looper has run the work queued by
		// setup().
		ShadowLooper.idleMainLooper();
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.details);
		ListView themes = (ListView) page.getView();
		// Row 1 is the dark theme. The asserts expect theme 1, darkTheme true and the stored
		// "theme" preference 1.
		themes.performItemClick(null, 1, 1);

		assertEquals(1, PrintHand.theme);
		assertTrue(PrintHand.darkTheme);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("theme", 0));
		Intent restart = shadowOf(activity).getNextStartedActivity();
		// The restart shows as a started activity whose action is "recreate", while this one
		// finishes.
		assertEquals("recreate", restart.getAction());
		assertTrue(activity.isFinishing());
	}

	/** The row as the screen draws it, once its check mark has settled. */
	private static Bitmap drawn(View row) {
		// One second of looper time lets the check mark's change finish. Drawing earlier could
		// catch it half way and make the two bitmaps compare wrongly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// createBitmap throws on a zero width or height, so the row must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void menuPageTicksTheShownSourcesAndATapUnticksOne() {
		ActivitySettings activity = open("menu");
		ShadowLooper.idleMainLooper();
		ListView menu = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.details).getView();
		assertTrue(menu.getChildCount() > 0);
		for (int i = 0; i < menu.getChildCount(); i++) {
			assertTrue(((Checkable) menu.getChildAt(i)).isChecked());
		}
		Bitmap ticked = drawn(menu.getChildAt(0));
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		assertFalse(((Checkable) menu.getChildAt(0)).isChecked());
		assertFalse("a ticked and an unticked row look the same", ticked.sameAs(drawn(menu.getChildAt(0))));
		// An unticked row is stored with enabled 0, and row 0 sits at position 0.
		android.database.Cursor stored = new MenuDatabaseHelper(activity).getReadableDatabase().rawQuery("SELECT enabled FROM printhand_menu WHERE position = 0", null);
		assertTrue(stored.moveToFirst());
		assertEquals(0, stored.getInt(0));
		stored.close();
	}

	/** A row dragged onto the next one passes it even when a hidden source's row lies between them. */
	@Test
	public void menuRowDraggedOverAHiddenSourceMovesInTheStoredOrder() {
		// This is written before open(), so the page is built with it set.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("sourceFiles", true).commit();
		ActivitySettings activity = open("menu");
		ShadowLooper.idleMainLooper();
		MenuSettingsFragment page = (MenuSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details);
		String first = page.adapter.getItem(0).getLabel();
		String second = page.adapter.getItem(1).getLabel();
		// dropListener is read by reflection. Renaming that field breaks this test only when it
		// runs, not when it compiles.
		DragSortListView.DropListener drop = ReflectionHelpers.getField(page, "dropListener");
		// Drop shown row 0 onto shown row 1.
		drop.drop(0, 1);
		// Only the order of the two rows is compared, so whatever rows lie between them in the
		// table do not matter. After the drop the second label must come first.
		android.database.Cursor stored = new MenuDatabaseHelper(activity).getReadableDatabase().rawQuery("SELECT id FROM printhand_menu WHERE id IN (?, ?) ORDER BY position", new String[] { first, second });
		assertTrue(stored.moveToFirst());
		assertEquals(second, stored.getString(0));
		stored.close();
	}

	/** The Dialogs page shows which rows are ticked: a tap unticks one, and it looks so. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dialogsPageShowsATappedRowUnticked() {
		ActivitySettings activity = open("dialog");
		ShadowLooper.idleMainLooper();
		ListView dialogs = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.details).getView();
		assertTrue(((Checkable) dialogs.getChildAt(0)).isChecked());
		Bitmap ticked = drawn(dialogs.getChildAt(0));
		dialogs.performItemClick(dialogs.getChildAt(0), 0, 0);
		assertFalse(((Checkable) dialogs.getChildAt(0)).isChecked());
		assertFalse("a ticked and an unticked row look the same", ticked.sameAs(drawn(dialogs.getChildAt(0))));
	}

	/**
	 * On a 64-bit ARM device a driver pack row shows its name and size, and installs from a mirror
	 * folder on this machine that holds it under the engine's name.
	 */
	@Test
	public void libraryPackInstallsFromAFileMirror() throws Exception {
		// The ABI is set through reflection before the screen opens, since the mirror file below
		// is named for a 64-bit ARM device.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("libpack_mirrors", mirror.getRoot().toURI().toString()).commit();
		ActivitySettings activity = open("buttonsList");
		ShadowLooper.idleMainLooper();
		ListView packs = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.details).getView();
		int row = 0;
		// If no key starts with "drv_escpr|", the loop runs past the adapter's end and the test
		// fails there.
		while (!((LibraryEntry) packs.getAdapter().getItem(row)).getKey().startsWith("drv_escpr|")) {
			row++;
		}
		// The row is built once, with no view to reuse, and kept. The clicks and the wait for the
		// button's label all go through this same view.
		final View item = packs.getAdapter().getView(row, null, packs);
		assertEquals("Epson printer drivers (ESC/P-R)", ((TextView) item.findViewById(R.id.item_name)).getText().toString());
		assertEquals("1.30 MB", ((TextView) item.findViewById(R.id.item_size)).getText().toString());

		// Not on the mirror: the app's error, not the file's path
		item.findViewById(R.id.button_manage).performClick();
		// The download runs off the main thread, so this polls for up to 60000 ms for the dialog.
		waitFor("the download error", 60000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.error_internal).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals(activity.getString(R.string.error_data_transfer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// This is the file name the engine asks the mirror for on this ABI. Under any other name
		// the second click would end in the same error as the first.
		File pack = mirror.newFile("drv_escpr_usb_arm_64.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
			// stored, so the entry's size is known before its data (as in the packs' zips)
			ZipEntry entry = new ZipEntry("phone/escpr");
			entry.setMethod(ZipEntry.STORED);
			// A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream
			// throws. An empty entry has size 0 and CRC 0.
			entry.setSize(0);
			entry.setCrc(0);
			zip.putNextEntry(entry);
		}
		item.findViewById(R.id.button_manage).performClick();
		waitFor("the pack installed", 60000, () -> ((TextView) item.findViewById(R.id.button_manage)).getText().toString().equals(activity.getString(R.string.settings_button_library_delete)));
		// The installed engine has to be executable, not merely present.
		assertTrue(new File(activity.getFilesDir(), "drv_escpr/escpr").canExecute());
	}
}
