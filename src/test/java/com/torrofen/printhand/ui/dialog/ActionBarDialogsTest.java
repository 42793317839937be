package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityHelp;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.internaldrivers.TscDriver;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.standin.RawPrinterServer;
import com.torrofen.printservice.util.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import androidx.fragment.app.Fragment;

import static com.torrofen.printhand.LooperWait.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pop-up lists of the action bar on the main screen: the more button's help menu with its
 * "tell others" share list, and the printer button's choice of recent printers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarDialogsTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
	}

	private static ActivityMain startMain() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(getMainLooper()).idle();
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// what the start itself opened
		}
		return activity;
	}

	private static ViewGroup actionBar(ActivityMain activity) {
		return (ViewGroup) activity.findViewById(R.id.actionbar_compat);
	}

	/** The bar's button that shows the given text. */
	private static View barButton(ActivityMain activity, String text) {
		ViewGroup bar = actionBar(activity);
		for (int i = 0; i < bar.getChildCount(); i++) {
			TextView label = (TextView) bar.getChildAt(i).findViewById(R.id.item_text);
			if (label != null && text.contentEquals(label.getText())) {
				return bar.getChildAt(i);
			}
		}
		throw new AssertionError("no bar button " + text);
	}

	/** The list of the pop-up that the bar opened, by the tag the helper shows it under. */
	private static ListView popupList(ActivityMain activity, Class<?> type) {
		Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull("no pop-up", popup);
		assertSame(type, popup.getClass());
		assertTrue(((PopupDialog) popup).getDialog().isShowing());
		return (ListView) popup.getView().findViewById(android.R.id.list);
	}

	private static String label(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.item_text)).getText().toString();
	}

	private static void tap(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		shadowOf(getMainLooper()).idle();
	}

	private static void openHelpMenu(ActivityMain activity) {
		ViewGroup bar = actionBar(activity);
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void theBarShowsTheScreensTitle() {
		ActivityMain activity = startMain();
		ViewGroup bar = actionBar(activity);
		String title = null;
		for (int i = 0; i < bar.getChildCount() && title == null; i++) {
			if (bar.getChildAt(i) instanceof TextView) {
				title = ((TextView) bar.getChildAt(i)).getText().toString();
			}
		}
		assertEquals(activity.getString(R.string.app_name), title);
	}

	@Test
	public void theMoreButtonsMenuListsItsItemsAndOpensHelp() {
		ActivityMain activity = startMain();

		openHelpMenu(activity);

		ListView list = popupList(activity, HelpMenuDialog.class);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.about), label(list, 0));
		assertEquals(activity.getString(R.string.help), label(list, 1));
		assertEquals(activity.getString(R.string.send_feedback), label(list, 2));
		assertEquals(activity.getString(R.string.label_tell_others), label(list, 3));

		tap(list, 1);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityHelp.class.getName(), started.getComponent().getClassName());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void tellOthersSendsTheStoreAddressThroughTheChosenApp() {
		ActivityMain activity = startMain();
		openHelpMenu(activity);

		tap(popupList(activity, HelpMenuDialog.class), 3);

		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		assertEquals(activity.getString(R.string.label_tell_others), shadowOf(share).getTitle().toString());
		// the app's own share target (the web pages pane) is the one app here that takes a text
		ListView targets = share.getListView();
		assertEquals(1, targets.getAdapter().getCount());
		shadowOf(share).clickOnItem(0);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(ActivityDetails.class.getName(), sent.getComponent().getClassName());
		assertEquals(activity.getString(R.string.app_name) + " - market://details?id=" + activity.getPackageName(),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void printerButtonSwitchesToARecentPrinter() throws Exception {
		try (RawPrinterServer serverA = new RawPrinterServer(); RawPrinterServer serverB = new RawPrinterServer()) {
			Printer first = setUpPrinter(serverA, "Label A");
			setUpPrinter(serverB, "Label B");
			ActivityMain activity = startMain();

			barButton(activity, "Label B").performClick();
			shadowOf(getMainLooper()).idle();

			ListView list = popupList(activity, PrinterChooserDialog.class);
			assertEquals(2, list.getAdapter().getCount());
			assertSame(first, list.getAdapter().getItem(0));
			assertEquals(activity.getString(R.string.label_setup_printer), ((com.torrofen.printservice.Printer) list.getAdapter().getItem(1)).getName());

			tap(list, 0);

			waitFor("the printer switch", 60000, () -> first == PrintHand.printerManager.getCurrentPrinter());
			waitFor("the bar to show it", 60000, () -> {
				try {
					return barButton(activity, "Label A") != null;
				} catch (AssertionError e) {
					return false;
				}
			});
			assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
		}
	}

	/** A TSC label printer on the loopback stand-in, set up as the current printer. */
	private Printer setUpPrinter(RawPrinterServer server, String title) throws Exception {
		Printer printer = new Printer(IPrinter.TYPE_WIFI);
		printer.title = title;
		printer.model = "TSC Alpha-4L";
		printer.owner = new UserInfo();
		RawAddress address = new RawAddress("raw_tsc", "pdl://127.0.0.1:" + server.getPort());
		printer.addTransport(address);
		DiscoveredPrinter driver = new TscDriver(context).getPrinters().get(0);
		final CountDownLatch done = new CountDownLatch(1);
		PrintHand.printerManager.setup(printer, driver, address, true, new com.torrofen.printservice.ISetupPrinterCallback() {
			@Override public void start() {}
			@Override public void libraryPackInstallationProcess(int percent) {}
			@Override public void finish(com.torrofen.printservice.Result r) {
				done.countDown();
			}
		});
		waitFor("the printer setup", 60000, () -> done.getCount() == 0);
		assertSame(printer, PrintHand.printerManager.getCurrentPrinter());
		return printer;
	}
}
