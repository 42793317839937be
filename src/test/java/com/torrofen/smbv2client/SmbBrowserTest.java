package com.torrofen.smbv2client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/**
 * A Samba server on loopback (Debian's smbd, started here with its own config; .ci/run installs
 * samba) lists its printer share, and a job written to the share is spooled by it. smbj connects
 * to the SMB port 445 only, so smbd listens there on 127.0.0.1 (it needs root, as CI has).
 */
@RunWith(RobolectricTestRunner.class)
public class SmbBrowserTest {

	private static final int PORT = 445;
	private static final String PASSWORD = "pr1nt-job";
	private File dir;

	static {
		// The NetBIOS lookup of 127.0.0.1 gets no answer (no nmbd runs): wait less for it.
		System.setProperty("jcifs.netbios.retryTimeout", "300");
	}
	private Process smbd;

	@Before
	public void startSamba() throws Exception {
		dir = Files.createTempDirectory("smbtest").toFile();
		// smbd spools as the guest account, which must reach the spool folder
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
					+ " map to guest = Bad User\n guest account = nobody\n disable spoolss = yes\n load printers = no\n"
					+ " printing = bsd\n private dir = " + d + "/priv\n lock directory = " + d + "/lock\n"
					+ " state directory = " + d + "/state\n cache directory = " + d + "/cache\n pid directory = " + d + "/run\n"
					+ " log file = " + d + "/log/log.%m\n"
					+ "[laser]\n path = " + d + "/spool\n printable = yes\n guest ok = yes\n"
					+ " print command = cp %s " + d + "/out/job; rm %s\n");
		}
		// A Samba account for the logins with a password (root is a Unix user on every machine).
		Process user = new ProcessBuilder("/usr/bin/smbpasswd", "-c", d + "/smb.conf", "-s", "-a", "root")
				.redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.out")).start();
		try (OutputStream in = user.getOutputStream()) {
			in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes());
		}
		assertEquals("smbpasswd failed", 0, user.waitFor());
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

	@Test
	public void printerShareIsListedAndTakesAJob() throws Exception {
		SmbBrowser browser = new SmbBrowser();
		List<SmbItem> shares = browser.listChildren(browser.createServer("127.0.0.1", SmbAuth.ANONYMOUS));

		assertEquals(1, shares.size());
		assertEquals("printer", shares.get(0).getType());
		assertEquals("laser", shares.get(0).getName());

		OutputStream out = browser.openPrinterStream(browser.createPrinter("127.0.0.1", "laser", SmbAuth.ANONYMOUS));
		out.write("hello smb job\n".getBytes());
		out.close();

		// The job is spooled into the share's folder, from where the print command takes it.
		String received = null;
		long end = System.currentTimeMillis() + 5000;
		while (received == null && System.currentTimeMillis() < end) {
			for (String sub : new String[] {"spool", "out"}) {
				File[] files = new File(dir, sub).listFiles();
				for (File file : files == null ? new File[0] : files) {
					String text = new String(Files.readAllBytes(file.toPath()));
					if (text.length() > 0) {
						received = text;
					}
				}
			}
			Thread.sleep(100);
		}
		assertEquals("hello smb job\n", received);
	}

	@Test
	public void userWithPasswordListsPrinterShares() throws Exception {
		SmbBrowser browser = new SmbBrowser();
		List<SmbItem> shares = browser.listChildren(browser.createServer("127.0.0.1", new SmbAuth(null, "root", PASSWORD)));

		assertEquals(1, shares.size());
		assertEquals("laser", shares.get(0).getName());
		assertEquals("root", shares.get(0).getAuth().getLogin());
	}

	@Test
	public void wrongPasswordIsAnAuthFailure() throws Exception {
		// SmbDiscover asks the user for other credentials on SmbAuthException only.
		SmbBrowser browser = new SmbBrowser();
		try {
			browser.listChildren(browser.createServer("127.0.0.1", new SmbAuth(null, "root", "wrong")));
			fail("a wrong password must not log in");
		} catch (SmbAuthException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("STATUS_LOGON_FAILURE"));
		}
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
