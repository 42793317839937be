package com.torrofen.printhand.ui.wizard;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.N5Library;
import com.rensalix.n5library.N5Manager;
import com.rensalix.n5library.client.ServiceProxy;
import com.rensalix.n5service.standin.N5PrinterService;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.standin.WifiP2pStandIn;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.ActivityPrinterTest;
import com.torrofen.printservice.bt.BTDevice;
import com.torrofen.printservice.discover.BluetoothPrinterTest;
import com.torrofen.printservice.standin.RawPrinterServer;
import com.torrofen.smbv2client.SmbBrowserTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static com.torrofen.printhand.LooperWait.waitFor;
import static com.torrofen.printhand.ui.CloudPanesTest.assertOnScreen;
import static com.torrofen.printhand.ui.wizard.WizardPrintTest.currentStep;
import static com.torrofen.printhand.ui.wizard.WizardPrintTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printer setup wizard: it opens on the connection step, each choice pushes the next step on
 * a back stack named after the step, and back walks the stack until the wizard closes. The device
 * routes (USB, Bluetooth, Wi-Fi Direct, a Windows computer's share) list the stand-in printer on
 * the screen, set it up and print the test page to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWizardTest {

	/** A device without managed restrictions answers an empty bundle. */
	@Before
	public void noAppRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	/** A search's session outlives its screen: none is left for the printer chooser's panes. */
	@After
	public void forgetSearches() {
		ActivityPrinter.usbScan = null;
		ActivityPrinter.bluetoothScan = null;
		ActivityPrinter.wifiDirectScan = null;
		ActivityPrinter.smbScanner = null;
	}

	@Test
	public void wizardStartsOnTheConnectionStep() {
		// Setup takes the activity through create, start and resume, so the first step is
		// committed.
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();

		Fragment step = currentStep(wizard);
		assertTrue(step instanceof WizardConnectionFragment);
		FragmentManager fragments = wizard.getSupportFragmentManager();
		// The first step is itself a back stack entry, which is why back can later close the
		// wizard.
		assertEquals(1, fragments.getBackStackEntryCount());
		assertEquals("connection", fragments.getBackStackEntryAt(0).getName());
		assertEquals("#1", ((WizardStepFragment) step).stepText.getText().toString());
	}

	@Test
	public void nextWithoutAChoiceStaysOnTheConnectionStep() {
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		WizardStepFragment step = (WizardStepFragment) currentStep(wizard);

		// No radio button is checked yet.
		step.nextButton.performClick();

		assertEquals(wizard.getString(R.string.toast_choose_connection_capabilities), ShadowToast.getTextOfLatestToast());
		assertTrue(currentStep(wizard) instanceof WizardConnectionFragment);
		// Only a toast appears; no step is pushed.
		assertEquals(1, wizard.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void cableChoiceLeadsToTheComputerStepAndBackReturns() {
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		WizardStepFragment step = (WizardStepFragment) currentStep(wizard);

		RadioButton withCable = (RadioButton) step.contentView.findViewById(R.id.with_cable);
		assertEquals("Cable to a computer", withCable.getText().toString());
		withCable.setChecked(true);
		step.nextButton.performClick();

		assertTrue(currentStep(wizard) instanceof WizardComputerFragment);
		// The bold markers of the choice are taken out of the text.
		assertEquals("Windows computer", ((RadioButton) ((WizardStepFragment) currentStep(wizard)).contentView.findViewById(R.id.windows)).getText().toString());
		FragmentManager fragments = wizard.getSupportFragmentManager();
		assertEquals(2, fragments.getBackStackEntryCount());
		assertEquals("computer", fragments.getBackStackEntryAt(1).getName());

		// Each back pops one named entry.
		wizard.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(currentStep(wizard) instanceof WizardConnectionFragment);
		assertFalse(wizard.isFinishing());

		// With only the first step left, back closes the wizard instead of emptying it.
		wizard.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void connectionStepOffersOnlyWhatTheDeviceHas() {
		// The features are set before the wizard is built, so the connection step sees them when
		// it makes its view.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		WizardStepFragment step = (WizardStepFragment) currentStep(wizard);

		assertEquals(View.VISIBLE, step.contentView.findViewById(R.id.wifi).getVisibility());
		// The cable choice stays visible here with no feature set for it.
		assertEquals(View.VISIBLE, step.contentView.findViewById(R.id.with_cable).getVisibility());
		assertEquals(View.GONE, step.contentView.findViewById(R.id.bluetooth).getVisibility());
		assertEquals(View.GONE, step.contentView.findViewById(R.id.via_usb).getVisibility());
	}

	@Test(expected = NullPointerException.class)
	public void unknownStepTypeHasNoFragment() {
		// An unknown type gives no step, and the call throws NullPointerException instead of
		// returning one.
		WizardStepFragment.createStep("no_such_step", null);
	}

	@Test
	public void stepValueTravelsInTheArguments() {
		// The type and value travel in the step's arguments. The value stays null when none is
		// given.
		WizardStepFragment step = WizardStepFragment.createStep("driver", "NO_DRIVER_SELECTION");
		assertTrue(step instanceof WizardDriverFragment);
		assertEquals("driver", step.getType3());
		assertEquals("NO_DRIVER_SELECTION", step.getValue());
		assertEquals(null, WizardStepFragment.createStep("wifi", null).getValue());
		// "smb" uses the same step class as the Wi-Fi search.
		assertTrue(WizardStepFragment.createStep("smb", null) instanceof WifiWizardFragment);
	}

	/** The USB step lists the N5 printer once its service is ready; the test page comes out on its paper. */
	@Test
	public void usbRouteSetsUpTheN5PrinterAndPrintsTheTestPage() throws Exception {
		Intent bind = new Intent(ServiceProxy.SERVICE_ACTION).setPackage(ServiceProxy.SERVICE_PACKAGE);
		N5PrinterService service = ActivityPrinterTest.installN5Service(bind);
		// Clearing the kept search makes the USB step start a fresh one.
		ActivityPrinter.usbScan = null;
		try {
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
			next((WizardStepFragment) currentStep(wizard), R.id.via_usb);
			final UsbWizardFragment usb = (UsbWizardFragment) currentStep(wizard);
			assertEquals("#2.6", usb.stepText.getText().toString());
			// onBind is called by hand only once the library reports itself bound and the service
			// available.
			waitFor("the library bound to the service", 60000, () -> N5Manager.isInitialized() && N5Information.isServiceAvailable());
			service.onBind(bind);
			final ListView printers = (ListView) usb.contentView.findViewById(android.R.id.list);
			waitFor("the N5 printer in the list", 60000, () -> printers.getChildCount() > 0);
			assertOnScreen(printers.getChildAt(0));
			// Passes a freshly made row view with position 0 and id 0, the first printer.
			printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
			WizardPrintTest.printTestPage(wizard);

			// job-1 is the first job's page.
			final File paper = new File(N5PrinterService.paperFolder(service), "job-1.pbm");
			waitFor("the page on the N5 paper", 60000, () -> paper.exists());
			// A binary PBM header giving a page 576 dots wide.
			assertTrue(new String(Files.readAllBytes(paper.toPath()), StandardCharsets.US_ASCII).startsWith("P4\n576 "));
		} finally {
			// Closes the library and runs what closing posts, so no binding lasts into the next
			// test.
			N5Library.close();
			shadowOf(getMainLooper()).idle();
		}
	}

	/** The Bluetooth step lists the paired label printer that the search finds; the test page goes to its socket. */
	@Test
	public void bluetoothRouteSetsUpThePairedPrinterAndPrintsTheTestPage() throws Exception {
		// The discovery route is given its location permission up front.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("TSC Alpha-4L");
		// The device's class is in the imaging major class.
		shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING | 0x80));
		// Bonded, so the search treats the device as paired.
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		ActivityPrinter.bluetoothScan = null;

		final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		next((WizardStepFragment) currentStep(wizard), R.id.bluetooth);
		final BluetoothWizardFragment bluetooth = (BluetoothWizardFragment) currentStep(wizard);
		assertEquals("#2.2", bluetooth.stepText.getText().toString());
		// ACTION_FOUND is sent only once the search is running.
		waitFor("the search", 60000, adapter::isDiscovering);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		final ListView printers = (ListView) bluetooth.contentView.findViewById(android.R.id.list);
		waitFor("the printer in the list", 60000, () -> printers.getChildCount() > 0);
		assertOnScreen(printers.getChildAt(0));
		// Discovery is stopped before the printer is picked.
		adapter.cancelDiscovery();
		printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
		waitFor("the test print step", 60000, () -> currentStep(wizard) instanceof TestPrintWizardFragment);
		// The setup's check closed its socket: Robolectric hands out one socket, a host a new one per connection.
		ShadowBluetoothDevice.reset();
		// The sink collects every byte the print path writes to the socket.
		BluetoothPrinterTest.Drain sink = new BluetoothPrinterTest.Drain(shadowOf(device.createRfcommSocketToServiceRecord(BTDevice.SPP_UUID)).getOutputStreamSink());
		WizardPrintTest.printTestPage(wizard);

		// The TSPL job ends with its print command, and text is read as ISO-8859-1 so every byte
		// maps to one char.
		waitFor("the test page on the socket", 60000, () -> new String(sink.bytes(), StandardCharsets.ISO_8859_1).endsWith("PRINT 1,1\r\n"));
		assertTrue(new String(sink.bytes(), StandardCharsets.ISO_8859_1).startsWith("SIZE "));
	}

	/** The Wi-Fi Direct step lists the printer peer; the test page goes over the P2P group to its raw port. */
	@Test
	public void wifiDirectRouteSetsUpThePeerPrinterAndPrintsTheTestPage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceName = "TSC Alpha-4L";
		peer.deviceAddress = "02:1a:2b:3c:4d:5e";
		peer.primaryDeviceType = "3-0050F204-1";
		ActivityPrinter.wifiDirectScan = null;
		try (RawPrinterServer printer = new RawPrinterServer(9100)) {
			WifiP2pStandIn.addPeer(peer, InetAddress.getByName("127.0.0.1"));
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
			next((WizardStepFragment) currentStep(wizard), R.id.wifidirect);
			final WifiDirectWizardFragment wifiDirect = (WifiDirectWizardFragment) currentStep(wizard);
			assertEquals("#2.8", wifiDirect.stepText.getText().toString());
			final ListView printers = (ListView) wifiDirect.contentView.findViewById(android.R.id.list);
			waitFor("the peer printer in the list", 60000, () -> printers.getChildCount() > 0);
			assertOnScreen(printers.getChildAt(0));
			printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
			WizardPrintTest.printTestPage(wizard);

			// The setup's empty check connection is skipped; only the first job with data is
			// returned.
			byte[] job = WizardPrintTest.awaitPrintJob(printer);
			assertNotNull("no test page arrived", job);
			String text = new String(job, StandardCharsets.ISO_8859_1);
			assertTrue(text, text.startsWith("SIZE ") && text.endsWith("PRINT 1,1\r\n"));
		}
	}

	/** A Windows computer leads to its shared printers: the share, with a driver picked by hand, takes the test page. */
	@Test
	@Config(qualifiers = "large")
	public void windowsComputerRouteBrowsesToTheSharedPrinterAndPrintsTheTestPage() throws Exception {
		SmbBrowserTest samba = new SmbBrowserTest();
		// Stopped in the finally block even when a step fails.
		samba.startSamba();
		try {
			((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
			ActivityPrinter.smbScanner = null;
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
			// The Windows choice is reached through the cable step.
			next((WizardStepFragment) currentStep(wizard), R.id.with_cable);
			next((WizardStepFragment) currentStep(wizard), R.id.windows);
			final WifiWizardFragment smb = (WifiWizardFragment) currentStep(wizard);
			assertEquals("#2.4", smb.stepText.getText().toString());

			// The share's account must be signed in before the browser can list the workgroup.
			SmbBrowserTest.signIn("root", SmbBrowserTest.PASSWORD);
			final ListView list = (ListView) smb.contentView.findViewById(android.R.id.list);
			waitFor("the workgroup on the screen", 60000, () -> list.getChildCount() > 0);
			assertOnScreen(list.getChildAt(0));
			// Workgroup, then host, then share, one list level per tap.
			SmbBrowserTest.tap(list, "TESTGROUP");
			SmbBrowserTest.tap(list, "STANDIN");
			SmbBrowserTest.tap(list, "laser");
			// This dialog appears when no driver matches the share. Its positive button leads to
			// picking one by hand.
			String manual = wizard.getString(R.string.dialog_driver_not_found_text);
			waitFor("the driver choice", 60000, () -> SmbBrowserTest.shown(0, manual) != null);
			((AlertDialog) SmbBrowserTest.shown(0, manual)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			Fragment details = smb.getChildFragmentManager().findFragmentById(R.id.details);
			// The driver browser is a dialog fragment tagged "dialog" in the manager that holds
			// the details pane.
			View browser = ((DialogFragment) details.getParentFragmentManager().findFragmentByTag("dialog")).getView();
			final ListView drivers = browser.findViewById(android.R.id.list);
			waitFor("the driver list", 60000, () -> drivers.getAdapter().getCount() > 0);
			((EditText) browser.findViewById(R.id.search_driver)).setText("TSC Alpha-4L");
			// Runs the search filter before the first row is taken.
			shadowOf(getMainLooper()).idle();
			drivers.performItemClick(drivers.getAdapter().getView(0, null, drivers), 0, 0);
			waitFor("the printer set up", 60000, () -> PrintHand.printerManager.getCurrentPrinter() != null);
			assertEquals("laser", PrintHand.printerManager.getCurrentPrinter().getName());

			WizardPrintTest.printTestPage(PrintHand.printerManager.getCurrentPrinter());

			// The share spools each job into this file under the Samba folder.
			final File job = new File(samba.dir, "out/job");
			waitFor("the job in the spool", 60000, () -> job.length() > 0);
			assertTrue(new String(Files.readAllBytes(job.toPath())).startsWith("SIZE "));
		} finally {
			samba.stopSamba();
		}
	}
}
