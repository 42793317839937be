package com.torrofen.smbv2client;

import static com.torrofen.printhand.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.wizard.WizardPrintTest;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printservice.Device;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.SmbListener;
import com.torrofen.printservice.core.transport.SmbTransport;
import com.torrofen.printservice.discover.SmbDiscover;
import com.torrofen.printservice.standin.NetbiosNameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A Samba server on loopback (Debian's smbd, started here with its own config; .ci/run installs
 * samba) that refuses anonymous access: the Windows shared pane browses to its printer share with
 * a user, and a job written to the share is spooled by it. smbj connects to the SMB port 445 only,
 * so smbd listens there on 127.0.0.1 (it needs root, as CI has), and the NetBIOS name stand-in
 * takes port 137 there for the network browse.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbBrowserTest {

	private static final int PORT = 445;
	public static final String PASSWORD = "pr1nt-job";
	public File dir;

	static {
		// The NetBIOS lookup of 127.0.0.1 gets no answer (no nmbd runs): wait less for it.
		System.setProperty("jcifs.netbios.retryTimeout", "300");
	}
	private Process smbd;
	private NetbiosNameServer names;

	@Before
	public void startSamba() throws Exception {
		dir = Files.createTempDirectory("smbtest").toFile();
		// smbd spools as the signed-in user, who must reach the spool folder
		dir.setExecutable(true, false);
		dir.setReadable(true, false);
		for (String sub : new String[] {"spool", "out", "priv", "lock", "state", "cache", "log", "run"}) {
			File f = new File(dir, sub);
			f.mkdirs();
			f.setWritable(true, false);
		}
		String d = dir.getAbsolutePath();
		try (FileWriter conf = new FileWriter(new File(dir, "smb.conf"))) {
			conf.write("[global]\n workgroup = TESTGROUP\n server role = standalone server\n interfaces = lo\n"
					+ " bind interfaces only = yes\n smb ports = " + PORT + "\n server min protocol = NT1\n"
					// smbj derives SMB3 signing keys even for an anonymous Samba session (which gets no
					// session key and no IS_NULL flag) and fails; the anonymous browse speaks SMB 2.1.
					+ " server max protocol = SMB2_10\n"
					+ " map to guest = Never\n restrict anonymous = 2\n disable spoolss = yes\n load printers = no\n"
					+ " printing = bsd\n private dir = " + d + "/priv\n lock directory = " + d + "/lock\n"
					+ " state directory = " + d + "/state\n cache directory = " + d + "/cache\n pid directory = " + d + "/run\n"
					+ " log file = " + d + "/log/log.%m\n"
					+ "[laser]\n path = " + d + "/spool\n printable = yes\n"
					+ " print command = cp %s " + d + "/out/job; rm %s\n");
		}
		// A Samba account for the logins with a password (root is a Unix user on every machine).
		Process user = new ProcessBuilder("/usr/bin/smbpasswd", "-c", d + "/smb.conf", "-s", "-a", "root")
				.redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.out")).start();
		try (OutputStream in = user.getOutputStream()) {
			in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes());
		}
		assertEquals("smbpasswd failed", 0, user.waitFor());
		// The browse list that nmbd, the master browser, keeps: the workgroup and its server.
		Files.write(new File(dir, "cache/browse.dat").toPath(), ("\"TESTGROUP\" c0001000 \"STANDIN\" \"TESTGROUP\"\n"
				+ "\"STANDIN\" 00019a03 \"Samba\" \"TESTGROUP\"\n").getBytes());
		names = new NetbiosNameServer("TESTGROUP", "STANDIN");
		smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", d + "/smb.conf").redirectErrorStream(true)
				.redirectOutput(new File(dir, "smbd.out")).start();
		long end = System.currentTimeMillis() + 10000;
		boolean up = false;
		while (!up && System.currentTimeMillis() < end) {
			try (Socket probe = new Socket("127.0.0.1", PORT)) {
				up = true;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		assertTrue("smbd did not start on 127.0.0.1:" + PORT, up);
	}

	@After
	public void stopSamba() throws Exception {
		if (names != null) {
			names.close();
		}
		if (smbd != null) {
			smbd.destroy();
			smbd.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
		}
		// smbd starts samba-dcerpcd for the share listing (RPC), which outlives it: end every
		// process that runs with this test's config.
		if (dir != null) {
			String conf = dir.getAbsolutePath() + "/smb.conf";
			ProcessHandle.allProcesses()
					.filter(p -> p.info().commandLine().map(c -> c.contains(conf)).orElse(false))
					.forEach(ProcessHandle::destroy);
		}
		if (dir != null) {
			delete(dir);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			delete(child);
		}
		file.delete();
	}

	/** The showing dialog that holds the view, or the showing alert whose message holds the text. */
	public static Dialog shown(int viewId, String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && (viewId != 0 ? dialog.findViewById(viewId) != null
					: dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(message))) {
				return dialog;
			}
		}
		return null;
	}

	/** Waits for the pane's sign-in dialog and answers it. */
	public static void signIn(String login, String password) throws Exception {
		waitFor("the sign-in dialog", 60000, () -> shown(R.id.login_edit, null) != null);
		AlertDialog dialog = (AlertDialog) shown(R.id.login_edit, null);
		((EditText) dialog.findViewById(R.id.login_edit)).setText(login);
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the row of a printer source, workgroup, server or printer and taps it. */
	public static void tap(ListView list, String name) throws Exception {
		int[] row = {-1};
		waitFor(name + " in the list", 60000, () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (name.equals(item instanceof Device ? ((Device) item).getName() : item instanceof Printer ? ((Printer) item).getName() : String.valueOf(item))) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
	}

	@Test
	@Config(qualifiers = "large")
	public void paneAsksForAUserAndPrintsToTheShare() throws Exception {
		shadowOf((android.content.RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		ActivityPrinter.smbScanner = null;
		ActivityPrinter chooser = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
		tap((ListView) chooser.findViewById(R.id.printer_types), chooser.getString(AppUtils.connectionTitleResIds.get("smb")));

		// The network browse is refused without a user: the pane asks for one, and refuses a wrong password.
		signIn("root", "wrong");
		String error = chooser.getString(R.string.error_smb);
		waitFor("the sharing error", 60000, () -> shown(0, error) != null);
		shown(0, error).dismiss();
		// The pane's scan button says so, whole within the window
		android.widget.Button scan = chooser.findViewById(R.id.button_scan);
		android.graphics.Rect onScreen = new android.graphics.Rect();
		assertEquals(chooser.getString(R.string.button_scan), scan.getText().toString());
		assertTrue(scan.isShown() && scan.getGlobalVisibleRect(onScreen) && scan.getHeight() > 0
				&& onScreen.width() == scan.getWidth() && onScreen.height() == scan.getHeight());
		scan.performClick();
		signIn("root", PASSWORD);
		FragmentManager fragments = chooser.getSupportFragmentManager();
		ListView list = fragments.findFragmentById(R.id.details).getView().findViewById(android.R.id.list);
		tap(list, "TESTGROUP");
		tap(list, "STANDIN");
		tap(list, "laser");
		// No driver is known for a shared printer: it is picked by hand.
		String manual = chooser.getString(R.string.dialog_driver_not_found_text);
		waitFor("the driver choice", 60000, () -> shown(0, manual) != null);
		((AlertDialog) shown(0, manual)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View browser = ((DialogFragment) fragments.findFragmentByTag("dialog")).getView();
		ListView drivers = browser.findViewById(android.R.id.list);
		waitFor("the driver list", 60000, () -> drivers.getAdapter().getCount() > 0);
		((EditText) browser.findViewById(R.id.search_driver)).setText("TSC Alpha-4L");
		shadowOf(Looper.getMainLooper()).idle();
		drivers.performItemClick(drivers.getAdapter().getView(0, null, drivers), 0, 0);
		waitFor("the printer set up", 60000, () -> PrintHand.printerManager.getCurrentPrinter() != null);
		assertEquals("laser", PrintHand.printerManager.getCurrentPrinter().getName());

		WizardPrintTest.printTestPage(PrintHand.printerManager.getCurrentPrinter());
		// smbd's print command takes the job from the share's spool folder
		File job = new File(dir, "out/job");
		waitFor("the job in the spool", 60000, () -> job.length() > 0);
		assertTrue(new String(Files.readAllBytes(job.toPath())).startsWith("SIZE "));
	}

	@Test
	public void wrongPasswordAndRefusedAnonymousAreAuthFailures() throws Exception {
		// SmbDiscover asks the user for other credentials on SmbAuthException only.
		SmbBrowser browser = new SmbBrowser();
		try {
			browser.listChildren(browser.createServer("127.0.0.1", new SmbAuth(null, "root", "wrong")));
			fail("a wrong password must not log in");
		} catch (SmbAuthException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("STATUS_LOGON_FAILURE"));
		}
		try {
			browser.listChildren(browser.createServer("127.0.0.1", SmbAuth.ANONYMOUS));
			fail("an anonymous session must not reach the shares");
		} catch (SmbAuthException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("STATUS_ACCESS_DENIED"));
		}
	}

	@Test
	public void aShareAddressWithAUserAndNoPasswordSignsInAsThatUser() throws Exception {
		// no colon in the address's user part: the server is asked with root and an empty password
		try {
			new SmbTransport("laser", "smb://root@127.0.0.1/laser").open(false);
			fail("root has a password");
		} catch (Exception e) {
			assertTrue(String.valueOf(e), e instanceof SmbAuthException && e.getMessage().contains("STATUS_LOGON_FAILURE"));
		}
	}

	/** The smbj connections to the test's server whose reader threads still run. */
	private static long openConnections() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Packet Reader for 127.0.0.1")).count();
	}

	@Test
	public void listingsCloseTheirConnections() throws Exception {
		long before = openConnections();
		SmbBrowser browser = new SmbBrowser();
		try {
			browser.listChildren(browser.createServer("127.0.0.1", new SmbAuth(null, "root", "wrong")));
			fail("a wrong password must not log in");
		} catch (SmbAuthException e) {
			// a failed listing closes its connection too
		}
		assertEquals(1, browser.listChildren(browser.createServer("127.0.0.1", new SmbAuth(null, "root", PASSWORD))).size());
		waitFor("the listings' connections closed", 10000, () -> openConnections() <= before);
	}

	@Test
	public void movingUpFromTheNetworkRootListsItAgain() throws Exception {
		final BlockingQueue<OperationStage> done = new LinkedBlockingQueue<OperationStage>();
		SmbDiscover discover = new SmbDiscover(RuntimeEnvironment.getApplication(), 0, new SmbListener() {
			@Override public void start() {}
			@Override public void printerFound(List<Printer> printers) {}
			@Override public void smbItemsFound(List<Device> items) {}
			@Override public String authRequired() { return "root:" + PASSWORD; }

			@Override
			public void onComplete(OperationStage stage) {
				done.add(stage);
			}
		}, null);
		discover.start();
		assertEquals(OperationStage.OK, done.poll(60, TimeUnit.SECONDS));
		// an up tap that comes once the browse is back at the root
		discover.moveUp();
		assertEquals(OperationStage.OK, done.poll(60, TimeUnit.SECONDS));
	}

	@Test
	public void aMoveWhileAListingWaitsForASignInKeepsTheListingsApart() throws Exception {
		final BlockingQueue<OperationStage> done = new LinkedBlockingQueue<OperationStage>();
		final BlockingQueue<String> asked = new LinkedBlockingQueue<String>(), answer = new LinkedBlockingQueue<String>();
		final List<?>[] found = {null};
		SmbDiscover discover = new SmbDiscover(RuntimeEnvironment.getApplication(), 0, new SmbListener() {
			@Override public void start() {}
			@Override public void printerFound(List<Printer> printers) { found[0] = printers; }
			@Override public void smbItemsFound(List<Device> items) {}
			@Override public void onComplete(OperationStage stage) { done.add(stage); }

			@Override
			public String authRequired() {
				asked.add("");
				try {
					return answer.take();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}, null);
		// the first listing waits for the user's sign-in while the user opens the server again
		discover.discover("127.0.0.1", null, "root", "wrong");
		assertEquals("", asked.poll(60, TimeUnit.SECONDS));
		discover.discover("127.0.0.1", null, "root", PASSWORD);
		answer.add("root:" + PASSWORD);
		assertEquals(OperationStage.OK, done.poll(60, TimeUnit.SECONDS));
		assertEquals(OperationStage.OK, done.poll(60, TimeUnit.SECONDS));
		// the shown list holds the server's one printer share, not one from each listing
		assertEquals(1, found[0].size());
	}

	@Test
	public void unreachableServerIsAPlainFailure() throws Exception {
		SmbBrowser browser = new SmbBrowser();
		smbd.destroy();
		smbd.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
		try {
			browser.listChildren(browser.createServer("127.0.0.1", SmbAuth.ANONYMOUS));
			fail("no server answers");
		} catch (SmbAuthException e) {
			fail("not an auth failure: " + e);
		} catch (SmbException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Connection failed (127.0.0.1"));
		}
	}
}
