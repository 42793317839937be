package com.torrofen.smbv2client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/**
 * A Samba server on loopback (started here when Debian's smbd is installed and may run) lists
 * its printer share, and a job written to the share is spooled by it.
 */
public class SmbBrowserTest {

	private static final int PORT = 4450;
	private File dir;
	private Process smbd;

	@Before
	public void startSamba() throws Exception {
		assumeTrue("needs Debian's samba", new File("/usr/sbin/smbd").canExecute());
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
					+ " map to guest = Bad User\n guest account = nobody\n disable spoolss = yes\n load printers = no\n"
					+ " printing = bsd\n private dir = " + d + "/priv\n lock directory = " + d + "/lock\n"
					+ " state directory = " + d + "/state\n cache directory = " + d + "/cache\n pid directory = " + d + "/run\n"
					+ " log file = " + d + "/log/log.%m\n"
					+ "[laser]\n path = " + d + "/spool\n printable = yes\n guest ok = yes\n"
					+ " print command = cp %s " + d + "/out/job; rm %s\n");
		}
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
		assumeTrue("smbd did not start (it needs root)", up);
	}

	@After
	public void stopSamba() throws Exception {
		if (smbd != null) {
			smbd.destroy();
			smbd.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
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
		List<SmbItem> shares = browser.listChildren(browser.createServer("127.0.0.1:" + PORT, SmbAuth.ANONYMOUS));

		assertEquals(1, shares.size());
		assertEquals("printer", shares.get(0).getType());
		assertEquals("laser", shares.get(0).getName());

		OutputStream out = browser.openPrinterStream(browser.createPrinter("127.0.0.1:" + PORT, "laser", SmbAuth.ANONYMOUS));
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
}
