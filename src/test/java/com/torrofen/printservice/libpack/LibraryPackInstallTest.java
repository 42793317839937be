package com.torrofen.printservice.libpack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.internaldrivers.PrinterDriverResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A driver library pack installs from the place the "libpack_mirrors" setting names on this
 * machine; the maker's servers are not asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryPackInstallTest {

	/** A driver family whose executable comes in a library pack. */
	static class PackedResolver extends PrinterDriverResolver {
		PackedResolver(Context context) {
			// "hpijs_pack" is the pack name the install request and the zip file name refer to.
			super(context, "hpijs", "Packed driver", "1.0", "hpijs_pack");
		}

		@Override
		public List<DiscoveredPrinter> getPrinters() {
			return new ArrayList<DiscoveredPrinter>();
		}

		@Override
		public PrinterDriver createDriverByName(String printerName, String driverName, Transport transport) {
			return null;
		}

		@Override
		public PrinterDriver createDriver(DiscoveredPrinter discoveredPrinter, Transport transport) {
			return null;
		}

		@Override
		public List<DiscoveredPrinter> getPrintersFor(com.torrofen.printservice.libpack.Printer p) {
			return new ArrayList<DiscoveredPrinter>();
		}
	}

	static class Progress implements DriverInstallListener {
		/**
		 * Starts at -1, so last > 0 shows that at least one positive progress value was reported.
		 */
		int last = -1;

		@Override public void start() {}
		@Override public void onComplete(OperationStage operationStage) {}

		@Override
		public void libraryPackInstallationProcess(int position) {
			last = position;
		}
	}

	private Context context;
	private SharedPreferences preferences;
	/**
	 * A shell script, so the installed copy can be checked byte for byte and for its executable
	 * bit.
	 */
	private final byte[] program = "#!/system/bin/sh\necho driver\n".getBytes(StandardCharsets.US_ASCII);

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		PrintersManager.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void store(ZipOutputStream zip, String name, byte[] data) throws Exception {
		ZipEntry entry = new ZipEntry(name);
		// STORED entries need their size and CRC set before putNextEntry, otherwise
		// ZipOutputStream rejects them.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	@Test
	public void aPackInstallsFromAMirrorOnThisMachine() throws Exception {
		File mirror = Files.createTempDirectory("libpacks").toFile();
		// The pack "hpijs_pack|1.0" is found in the mirror under this file name,
		// hpijs_pack_1_0.zip.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mirror, "hpijs_pack_1_0.zip")));
		// Only the phone/ entry is expected to be installed; the other one is there to prove it is
		// left out.
		store(zip, "phone/hpijs", program);
		store(zip, "elsewhere/ignored", program);
		zip.close();
		// commit writes synchronously, so the manager created next already sees the mirror, which
		// is given as a file: URI.
		preferences.edit().putString("libpack_mirrors", mirror.toURI().toString()).commit();
		LibraryPackManager manager = new LibraryPackManager(context, preferences);
		PackedResolver resolver = new PackedResolver(context);

		// With the third argument false the call must not fetch, so a pack that is not yet
		// installed yields false.
		assertFalse("not there before", manager.prepareLibraryQuietly(resolver, "hpijs_pack|1.0", false, new Progress(), true, false, false));

		Progress progress = new Progress();
		assertTrue(manager.prepareLibraryQuietly(resolver, "hpijs_pack|1.0", true, progress, true, false, false));

		File installed = new File(new File(context.getFilesDir(), "hpijs_pack"), "hpijs");
		assertArrayEquals(program, Files.readAllBytes(installed.toPath()));
		// The installed program must be executable, not just extracted.
		assertTrue(installed.canExecute());
		assertFalse(new File(new File(context.getFilesDir(), "hpijs_pack"), "ignored").exists());
		// the installation reported its progress
		assertTrue(progress.last > 0);
		// now it is known as installed without fetching again
		assertTrue(manager.prepareLibraryQuietly(resolver, "hpijs_pack|1.0", false, new Progress(), true, false, false));
	}
}
