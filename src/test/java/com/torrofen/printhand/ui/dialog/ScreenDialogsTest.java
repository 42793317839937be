package com.torrofen.printhand.ui.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrofen.cloudapi.standin.CloudServer;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ContactsFragment;
import com.torrofen.printhand.ui.FilesFragment;
import com.torrofen.printhand.ui.MailFolderFragment;
import com.torrofen.printhand.ui.SugarSyncDashboardFragment;
import com.torrofen.printhand.ui.WebPageFragment;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.BookmarkView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.net.ServiceHost;

import static com.torrofen.printhand.LooperWait.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs of the source panes, each opened by its pane's own button: bookmarks of the web
 * page pane, display options of the contacts pane, device and filter of the files pane, and the
 * sign-in dialogs of SugarSync and of the mail pane. Each hands its choice back to its pane.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenDialogsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The tables the system providers (Browser bookmarks, Contacts) answer from in these tests. */
	static SQLiteDatabase tables;

	/** Stands in for a system content provider: queries the table named by the URI's first segment. */
	public static class TableProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return tables.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		// The panes read the application restrictions on start, and an empty bundle means none are
		// set.
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
		// A fresh in-memory database for each test, so tables created by one test never leak into
		// the next. It is closed in tearDown.
		tables = SQLiteDatabase.create(null);
	}

	@After
	public void tearDown() {
		tables.close();
		// These are static, so they outlive the activity. Resetting them lets the next test start
		// from filter 0 with no filter text.
		FilesFragment.filterIndex = 0;
		FilesFragment.filterText = "";
	}

	private static ActivityDetails open(String type) {
		// setup() runs create, start and resume, so the pane's view exists on return.
		return Robolectric.buildActivity(ActivityDetails.class, new Intent().putExtra("type", type)).setup().get();
	}

	private static <T extends Fragment> T pane(ActivityDetails activity, Class<T> type) {
		// Every pane is hosted in details_content. cast throws if another pane type is there,
		// which fails the test early.
		return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.details_content));
	}

	/** The dialog fragment the pane showed under the given tag, once shown. */
	private static Dialog shown(ActivityDetails activity, String tag) {
		// Showing a dialog fragment is a pending transaction. Idling the main looper commits it
		// before the lookup by tag.
		shadowOf(getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag + " is not shown", fragment);
		assertTrue(fragment.getDialog().isShowing());
		return fragment.getDialog();
	}

	@Test
	public void bookmarksListTheBrowsersBookmarksAndLoadTheChosenOne() {
		tables.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, favicon BLOB, bookmark INTEGER, created INTEGER)");
		tables.execSQL("INSERT INTO bookmarks (title, url, bookmark, created) VALUES ('News', 'http://127.0.0.1/news', 1, 2)");
		tables.execSQL("INSERT INTO bookmarks (title, url, bookmark, created) VALUES ('History only', 'http://127.0.0.1/visited', 0, 1)");
		tables.execSQL("INSERT INTO bookmarks (title, url, bookmark, created) VALUES ('Recipes', 'http://127.0.0.1/recipes', 1, 1)");
		Robolectric.setupContentProvider(TableProvider.class, "browser");

		ActivityDetails activity = open("web_pages");
		WebPageFragment pane = pane(activity, WebPageFragment.class);
		// The pane hides its bookmarks button from API 23 on, where the browser's bookmarks are
		// no longer shared; its action stays as below.
		activity.findViewById(R.id.button_bookmarks).performClick();
		Dialog dialog = shown(activity, "dialog");

		// Only bookmarks, oldest first.
		ListView list = dialog.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		BookmarkView first = (BookmarkView) list.getAdapter().getView(0, null, list);
		assertEquals("Recipes", ((TextView) first.findViewById(R.id.item_title)).getText().toString());
		assertEquals("http://127.0.0.1/recipes", ((TextView) first.findViewById(R.id.item_url)).getText().toString());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		shadowOf(getMainLooper()).idle();
		assertEquals("http://127.0.0.1/news", pane.getUrlField().getText().toString());
		assertEquals("http://127.0.0.1/news", shadowOf((WebView) pane.getWebView()).getLastLoadedUrl());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void displayOptionsReorderAndFilterTheContacts() throws Exception {
		tables.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_alt TEXT, photo_id INTEGER, sort_key TEXT, sort_key_alt TEXT, has_phone_number INTEGER)");
		tables.execSQL("INSERT INTO contacts VALUES (1, 'Ann Young', 'Young, Ann', NULL, 'Ann Young', 'Young Ann', 1)");
		tables.execSQL("INSERT INTO contacts VALUES (2, 'Zed Adams', 'Adams, Zed', NULL, 'Zed Adams', 'Adams Zed', 1)");
		tables.execSQL("INSERT INTO contacts VALUES (3, 'Bob Marsh', 'Marsh, Bob', NULL, 'Bob Marsh', 'Marsh Bob', 0)");
		Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);

		ActivityDetails activity = open("contacts");
		final ContactsFragment pane = pane(activity, ContactsFragment.class);
		final ListView contacts = pane.getView().findViewById(android.R.id.list);
		// The list fills from a background loader. The wait polls for up to 60000 ms instead of
		// asserting at once.
		waitFor("the contacts", 60000, () -> contacts.getAdapter().getCount() == 3);

		pane.getView().findViewById(R.id.contacts_toolbar_button_display_options).performClick();
		AlertDialog dialog = (AlertDialog) shown(activity, "dialog");
		CheckBox withPhones = dialog.findViewById(R.id.check_box_with_phones);
		assertEquals(activity.getString(R.string.label_with_phones), withPhones.getText().toString());
		assertFalse(withPhones.isChecked());
		// The provider has both the sort keys and the alternative names: both groups are offered,
		// the stored (first) choice checked.
		RadioGroup sort = dialog.findViewById(R.id.radio_group_sort_order);
		RadioGroup display = dialog.findViewById(R.id.radio_group_display_order);
		String[] sortOrders = activity.getResources().getStringArray(R.array.sort_order);
		assertEquals(sortOrders.length, sort.getChildCount());
		assertEquals(sortOrders[1], ((RadioButton) sort.getChildAt(1)).getText().toString());
		assertTrue(((RadioButton) sort.getChildAt(0)).isChecked());
		assertEquals(activity.getResources().getStringArray(R.array.display_order).length, display.getChildCount());
		assertTrue(((RadioButton) display.getChildAt(0)).isChecked());

		withPhones.performClick();
		sort.getChildAt(1).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, pane.getSortOrder());
		assertEquals(0, pane.getDisplayOrder());
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("with_phones", false));
		// The choice is stored as well as applied, so it survives the pane being recreated.
		assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("sort_order", -1));
		// Requeried: contacts with a phone only, by the alternative sort key (family name).
		waitFor("the requery", 60000, () -> contacts.getAdapter().getCount() == 2);
		Cursor rows = (Cursor) contacts.getAdapter().getItem(0);
		assertEquals(2, rows.getLong(0));
	}

	private static void twoContacts() {
		tables.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_alt TEXT, photo_id INTEGER, sort_key TEXT, sort_key_alt TEXT, has_phone_number INTEGER)");
		tables.execSQL("INSERT INTO contacts VALUES (1, 'Ann Young', 'Young, Ann', NULL, 'Ann Young', 'Young Ann', 1)");
		tables.execSQL("INSERT INTO contacts VALUES (2, 'Zed Adams', 'Adams, Zed', NULL, 'Zed Adams', 'Adams Zed', 1)");
		Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
	}

	@Test
	public void contactsAreListedAgainWhenThePaneComesBack() throws Exception {
		twoContacts();
		ActivityController<ActivityDetails> screen = Robolectric.buildActivity(ActivityDetails.class, new Intent().putExtra("type", "contacts")).setup();
		final ListView contacts = pane(screen.get(), ContactsFragment.class).getView().findViewById(android.R.id.list);
		waitFor("the contacts", 60000, () -> contacts.getAdapter().getCount() == 2);

		// As when the user opens the preview and returns.
		screen.pause().stop().restart().resume();
		waitFor("the contacts again", 60000, () -> contacts.getAdapter().getCount() == 2);
	}

	@Test
	public void contactsCheckedThenUncheckedAreNotPrinted() throws Exception {
		twoContacts();
		ActivityDetails activity = open("contacts");
		ContactsFragment pane = pane(activity, ContactsFragment.class);
		final ListView contacts = pane.getView().findViewById(android.R.id.list);
		waitFor("the contacts", 60000, () -> contacts.getAdapter().getCount() == 2);

		contacts.setItemChecked(0, true);
		contacts.setItemChecked(1, true);
		contacts.setItemChecked(0, false);
		contacts.setItemChecked(1, false);
		View print = pane.getView().findViewById(R.id.button_print_2);
		// Only one of the two print buttons is visible, depending on the layout, so the visible
		// one is clicked.
		if (print.getVisibility() != View.VISIBLE) {
			print = pane.getView().findViewById(R.id.button_print);
		}
		print.performClick();
		// Checking and then unchecking both rows leaves no checked item, so printing is refused
		// with a toast.
		assertEquals(activity.getString(R.string.toast_nothing_selected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceAndFilterDialogShowsTheFilesPaneChoiceAndAppliesANewFilter() {
		// selectedDevice is static. Clearing it makes the pane choose its default device instead
		// of one left by an earlier test.
		FilesFragment.selectedDevice = null;
		ActivityDetails activity = open("files");
		FilesFragment pane = pane(activity, FilesFragment.class);
		String device = FilesFragment.selectedDevice.label;

		// Phones have no filter button: the device button opens the device and filter dialog.
		pane.getView().findViewById(R.id.files_toolbar_button_device).performClick();
		AlertDialog dialog = (AlertDialog) shown(activity, "dialog");
		RadioGroup devices = dialog.findViewById(R.id.radio_group_devices);
		assertEquals(FilesFragment.devices.size(), devices.getChildCount());
		RadioButton checkedDevice = devices.findViewById(devices.getCheckedRadioButtonId());
		assertEquals(device, checkedDevice.getText().toString());
		RadioGroup filters = dialog.findViewById(R.id.radio_group_filters);
		String[] filterNames = activity.getResources().getStringArray(R.array.file_filters);
		assertEquals(filterNames.length, filters.getChildCount());
		assertTrue(((RadioButton) filters.getChildAt(0)).isChecked());

		filters.getChildAt(1).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, FilesFragment.filterIndex);
		// Choosing a filter must leave the selected device unchanged.
		assertEquals(device, FilesFragment.selectedDevice.label);
		TextView filterText = pane.getView().findViewById(R.id.files_toolbar_button_device).findViewById(R.id.files_toolbar_button_filter_text);
		assertEquals(filterNames[1], filterText.getText().toString());
	}

	@Test
	public void aRefusedSugarSyncSignInShowsTheErrorAndKeepsThePaneSignedOut() throws Exception {
		CloudServer server = new CloudServer(temp.newFolder("cloud"));
		// Points the service host at the local CloudServer. It is cleared in finally so other
		// tests fall back to the default host.
		System.setProperty(ServiceHost.PROPERTY, server.base());
		try {
			final ActivityDetails activity = open("sugarsync");
			// No stored token: the pane asks for the account at once.
			final AlertDialog dialog = (AlertDialog) shown(activity, "DialogFragmentSugarSyncAuth");
			EditText username = null;
			// The sign-in dialog's fields carry no ids here. The first EditText in focus order is
			// taken as the user name.
			for (View field : dialog.getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD)) {
				if (field instanceof EditText && username == null) {
					username = (EditText) field;
				}
			}
			assertEquals("E-mail", username.getHint().toString());
			username.setText("user@example.com");
			// No password: the service refuses the sign-in.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("the sign-in error", 60000, () -> {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				// The error dialog must be a new dialog, not the sign-in dialog still recorded as
				// latest.
				return latest != null && latest != dialog
						&& activity.getString(R.string.error_http).equals(String.valueOf(shadowOf(latest).getTitle()));
			});
			// A refused sign-in must store no refresh token, or the pane would count as signed in
			// next time.
			assertNull(activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE).getString("SugarSyncRefreshToken", null));
			Fragment dashboard = pane(activity, Fragment.class).getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
			assertTrue(dashboard instanceof SugarSyncDashboardFragment);
			assertFalse(dashboard.getArguments().getBoolean("authorized"));
		} finally {
			server.close();
			System.clearProperty(ServiceHost.PROPERTY);
		}
	}

	@Test
	public void mailAccountSetUpByHandIsCheckedAgainstTheServerAndSelected() throws Exception {
		// With dynamicPort the server binds a free port. The test reads it back before typing it
		// into the dialog.
		GreenMail greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort()});
		greenMail.start();
		greenMail.setUser("ann@example.org", "ann", "secret");
		try {
			ActivityDetails activity = open("emails");
			Fragment pane = pane(activity, Fragment.class);
			final TextView accountButton = pane.getView().findViewById(R.id.button_account);
			accountButton.performClick();
			shadowOf(getMainLooper()).idle();
			// The account picker: no account yet, only the entry that adds one.
			AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
			ListView items = picker.getListView();
			assertEquals(1, items.getAdapter().getCount());
			shadowOf(items).performItemClick(0);

			final AlertDialog dialog = (AlertDialog) shown(activity, "DialogFragmentMailAuth");
			final View next = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			View manual = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			// Next stays disabled until both the address and the password are filled.
			assertFalse(next.isEnabled());
			((EditText) dialog.findViewById(R.id.account_email)).setText("ann@example.org");
			((EditText) dialog.findViewById(R.id.account_password)).setText("secret");
			assertTrue(next.isEnabled());
			manual.performClick();
			shadowOf(getMainLooper()).idle();
			// Manual setup copies the address as the user name; IMAP is preselected.
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.account_manual_setup_part).getVisibility());
			EditText username = dialog.findViewById(R.id.account_username);
			assertEquals("ann@example.org", username.getText().toString());
			// 143 is the standard IMAP port, filled in because IMAP is preselected. It is replaced
			// below with the server's real port.
			assertEquals("143", ((EditText) dialog.findViewById(R.id.account_port)).getText().toString());
			username.setText("ann");
			((EditText) dialog.findViewById(R.id.account_server)).setText("127.0.0.1");
			((EditText) dialog.findViewById(R.id.account_port)).setText(Integer.toString(greenMail.getImap().getPort()));
			assertTrue(next.isEnabled());
			next.performClick();

			// The store answered: the account reaches the pane, which selects and keeps it.
			waitFor("the new account", 60000, () -> !activity.getPreferences(Context.MODE_PRIVATE).getString("currentMailAccountUuid", "").isEmpty());
			assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getString("mailAccountsList", "").contains(accountButton.getText().toString()));
			assertFalse(accountButton.getText().toString().equals(activity.getString(R.string.label_accounts)));
			assertFalse(dialog.isShowing());
			// The pane opens the new account's inbox from the server.
			final MailFolderFragment mail = (MailFolderFragment) pane;
			final TextView labelButton = pane.getView().findViewById(R.id.button_label);
			// loaderThread returning to null marks the end of the inbox load, so the label is not
			// checked mid-load.
			waitFor("the inbox", 60000, () -> activity.getString(R.string.label_inbox).equals(labelButton.getText().toString()) && mail.loaderThread == null);
			assertTrue(labelButton.isEnabled());
		} finally {
			greenMail.stop();
		}
	}
}
