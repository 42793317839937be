/*
 * Finds and installs the native library packs that printer drivers need. A fixed set of driver
 * resolvers, chosen per device address in driverHandlersFor, backs driver search, driver creation,
 * the make/model tree and the make/model lists. Before a driver is used, prepareLibrary checks
 * whether its library is recorded in preferences and present on disk. If it is not,
 * downloadLibrary fetches a zip archive from a bundled asset, a local file mirror or HTTP mirrors,
 * and extractLibrary unpacks it. Preferences are the shared state: extraction writes the installed
 * version and the presence check reads it.
 */
package com.torrofen.printservice.libpack;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Pair;

import app.common.DeviceInfo;
import app.common.StorageUtils;
import app.common.net.HttpRequest;

import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.devices.BusinessAddress;
import com.torrofen.printservice.devices.CloudAddress;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.devices.PtpAddress;
import com.torrofen.printservice.internaldrivers.BrotherDriver;
import com.torrofen.printservice.internaldrivers.BrotherPjmwDriver;
import com.torrofen.printservice.internaldrivers.BusinessDriver;
import com.torrofen.printservice.internaldrivers.CanonBjnpRasterDriver;
import com.torrofen.printservice.internaldrivers.CanonCaptDriver;
import com.torrofen.printservice.internaldrivers.CanonIvecDriver;
import com.torrofen.printservice.internaldrivers.CanonUfrDriver;
import com.torrofen.printservice.internaldrivers.DriverLibrary;
import com.torrofen.printservice.internaldrivers.DriverRegistry;
import com.torrofen.printservice.internaldrivers.DymoDriver;
import com.torrofen.printservice.internaldrivers.EscprDriver;
import com.torrofen.printservice.internaldrivers.GoogleCloudDriver;
import com.torrofen.printservice.internaldrivers.HplipDriver;
import com.torrofen.printservice.internaldrivers.InternalDatamaxDriver;
import com.torrofen.printservice.internaldrivers.InternalEltronDriver;
import com.torrofen.printservice.internaldrivers.InternalEpsonEscPosDriver;
import com.torrofen.printservice.internaldrivers.InternalEscPosDriver;
import com.torrofen.printservice.internaldrivers.InternalWoosimDriver;
import com.torrofen.printservice.internaldrivers.InternalZebraDriver;
import com.torrofen.printservice.internaldrivers.KodakOplDriver;
import com.torrofen.printservice.internaldrivers.LabelDriver;
import com.torrofen.printservice.internaldrivers.PclDriver;
import com.torrofen.printservice.internaldrivers.PdfDriver;
import com.torrofen.printservice.internaldrivers.PostscriptDriver;
import com.torrofen.printservice.internaldrivers.PrinterDriverResolver;
import com.torrofen.printservice.internaldrivers.PrtMptDriver;
import com.torrofen.printservice.internaldrivers.PrintHandClientDriver;
import com.torrofen.printservice.internaldrivers.SaneDriver;
import com.torrofen.printservice.internaldrivers.SamsungDriver;
import com.torrofen.printservice.internaldrivers.SnmpDriver;
import com.torrofen.printservice.internaldrivers.SplixDriver;
import com.torrofen.printservice.internaldrivers.SprtDriver;
import com.torrofen.printservice.internaldrivers.StarMicronicsDriver;
import com.torrofen.printservice.internaldrivers.TicketDriver;
import com.torrofen.printservice.internaldrivers.TscDriver;
import com.torrofen.printservice.internaldrivers.UrfDriver;
import com.torrofen.printservice.util.TreeNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibraryPackManager {
	
	/**
	 * Each resolver is created once in the constructor and shared by every lookup.
	 * driverHandlersFor lists them by field name, and a field's name does not show its type, so
	 * check the declaration before editing that list.
	 */
	private BrotherPjmwDriver basicDriver;
	private DriverRegistry zipDriver;
	private KodakOplDriver plainDriver;
	private UrfDriver contextDriver;
	private EscprDriver pclDriver;
	private DymoDriver escpDriver;

	private PrintHandClientDriver legacyDriver;
	private GoogleCloudDriver usbDriver;
	
	private CanonCaptDriver cloudDriver;
	private PclDriver ticketDriver;
	private PostscriptDriver labelDriver;
	private PdfDriver cupsDriver;	
	private PrtMptDriver pdfDriver;
	private TicketDriver postscriptDriver;

	private DriverLibrary imageDriver;
	private SamsungDriver rasterDriver;

	private HplipDriver campaignDriver;
	private LabelDriver bluetoothDriver;
	private StarMicronicsDriver mobileDriver;
	private InternalZebraDriver saneDriver;
	private InternalEpsonEscPosDriver genericDriver;
	private InternalEscPosDriver photoDriver;
	private InternalWoosimDriver wifiDriver;
	private InternalDatamaxDriver zplDriver;

	private CanonIvecDriver hpDriver;
	private SplixDriver ippDriver;

	private SnmpDriver dymoDriver;

	private SprtDriver escDriver;
	private TscDriver networkDriver;
	private BrotherDriver snmpDriver;
	private BusinessDriver specialDriver;
	private CanonUfrDriver brotherDriver;
	private CanonBjnpRasterDriver samsungDriver;
	private InternalEltronDriver xpsDriver;
	
	/**
	 * Holds the last archive name containing "_sane_" that downloadLibrary built; it stays empty
	 * until such an archive name is built.
	 */
	private String saneArchiveName = "";
	
	private Context context;
	private SharedPreferences preferences;

	/**
	 * Where library packs are fetched from: the preference "libpack_mirrors" or the system property
	 * "printservice.libpack.mirrors" (comma separated base addresses, http:// or file:), else this
	 * machine. The maker's servers are not called. The libraries page downloads from the same list.
	 */
	public static String[] mirrorUrls(SharedPreferences preferences) {
		// The default applies only when neither the preference nor the property is set. The split
		// does not trim, so "a/, b/" keeps a leading space in its second entry. HTTP entries are
		// joined directly to the archive name, so they need their trailing slash.
		String value = preferences.getString("libpack_mirrors", System.getProperty("printservice.libpack.mirrors", "http://127.0.0.1/android/libpacks/"));
		return value.split(",");
	}

	/**
	 * Builds every resolver eagerly with the same context. The context and preferences are kept
	 * for the presence checks, downloads and extraction.
	 */
	public LibraryPackManager(Context context, SharedPreferences preferences) {
		basicDriver = new BrotherPjmwDriver(context);
		zipDriver = new DriverRegistry(context);
		hpDriver = new CanonIvecDriver(context);
		contextDriver = new UrfDriver(context);
		plainDriver = new KodakOplDriver(context);
		pclDriver = new EscprDriver(context);
		escpDriver = new DymoDriver(context);
		usbDriver = new GoogleCloudDriver(context);
		legacyDriver = new PrintHandClientDriver(context);
		cupsDriver = new PdfDriver(context);
		pdfDriver = new PrtMptDriver(context);
		escDriver = new SprtDriver(context);
		imageDriver = new DriverLibrary(context);
		rasterDriver = new SamsungDriver(context);
		saneDriver = new InternalZebraDriver(context);
		zplDriver = new InternalDatamaxDriver(context);
		postscriptDriver = new TicketDriver(context);
		specialDriver = new BusinessDriver(context);
		networkDriver = new TscDriver(context);
		genericDriver = new InternalEpsonEscPosDriver(context);
		ippDriver = new SplixDriver(context);
		snmpDriver = new BrotherDriver(context);
		wifiDriver = new InternalWoosimDriver(context);
		bluetoothDriver = new LabelDriver(context);
		cloudDriver = new CanonCaptDriver(context);
		mobileDriver = new StarMicronicsDriver(context);
		ticketDriver = new PclDriver(context);
		labelDriver = new PostscriptDriver(context);
		photoDriver = new InternalEscPosDriver(context);
		campaignDriver = new HplipDriver(context);
		dymoDriver = new SnmpDriver(context);
		brotherDriver = new CanonUfrDriver(context);
		samsungDriver = new CanonBjnpRasterDriver(context);
		xpsDriver = new InternalEltronDriver(context);
		
		this.context = context;
		this.preferences = preferences;
	}

	/**
	 * Chooses which resolvers to ask, and in what order. Order matters: findDrivers keeps resolver
	 * order among equal entries, and createDriver takes the first resolver that succeeds. Cloud,
	 * PTP and business addresses each get a single resolver. Otherwise a matching campaign id
	 * limits the list to campaignDriver. Every other case, including the null device passed by
	 * collectMakesAndModels, gets all 31 general resolvers.
	 */
	private List<PrinterDriverResolver> driverHandlersFor(DeviceAddress device) {
		LinkedList<PrinterDriverResolver> result = new LinkedList<PrinterDriverResolver>();
		if (device instanceof CloudAddress) {
			result.add(usbDriver);
		} else if (device instanceof PtpAddress) {
			result.add(legacyDriver);
		} else if (device instanceof BusinessAddress) {
			result.add(specialDriver);
		} else if (PrintersManager.getCampaignId().equals("australian_post")) {
			result.add(campaignDriver);
		} else {
			result.add(basicDriver);
			result.add(cupsDriver);
			result.add(escDriver);
			result.add(pdfDriver);
			result.add(imageDriver);
			result.add(rasterDriver);
			result.add(networkDriver);
			result.add(saneDriver);
			result.add(zplDriver);
			result.add(zipDriver);
			result.add(hpDriver);
			result.add(plainDriver);
			result.add(pclDriver);
			result.add(campaignDriver);
			result.add(escpDriver);
			result.add(ippDriver);
			result.add(contextDriver);
			result.add(postscriptDriver);
			result.add(genericDriver);
			result.add(snmpDriver);
			result.add(wifiDriver);
			result.add(bluetoothDriver);
			result.add(cloudDriver);
			result.add(mobileDriver);
			result.add(ticketDriver);
			result.add(labelDriver);
			result.add(dymoDriver);
			result.add(photoDriver);
			result.add(brotherDriver);
			result.add(samsungDriver);
			result.add(xpsDriver);
		}
		return result;			
	}
	
	/**
	 * Returns an empty string when the lookup fails, after reporting the error, so serviceName
	 * then ends with a bare underscore.
	 */
	private String appVersionName() {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportError(e);
		}
		return version;
	}

	/**
	 * Asks each resolver for printers matching the filter, then drops null entries and entries
	 * already collected (compared by equals) before sorting. Collections.sort is stable, so
	 * non-fallback drivers stay in resolver order ahead of every fallback driver.
	 */
	public List<DriverInfo> findDrivers(DeviceAddress device, Printer filter) {
		List<PrinterDriverResolver> drivers = driverHandlersFor(device);
		List<DriverInfo> result = new ArrayList<DriverInfo>();
		for (PrinterDriverResolver driverHandler : drivers) {
			List<DiscoveredPrinter> list = driverHandler.getPrintersFor(filter);
			for (DiscoveredPrinter item : list) {
				if (item != null) {
					if (result.contains(item) == false) {
						result.add(item);
					}
				}
			}
		}
		Collections.sort(result, driverOrder);
		return result;
	}

	public String serviceName() {
		// Example: package "com.example.app" at version "2.1" gives
		// "Android_PrintService_com.example.app_2.1".
		return "Android_PrintService_" + context.getApplicationInfo().packageName + "_" + appVersionName();
	}

	/**
	 * The force flag reaches prepareLibrary as useProgress. A missing library is therefore
	 * downloaded only when force is true or a matching asset is bundled.
	 */
	public boolean installDriver(DiscoveredPrinter driver, boolean force, DriverInstallListener listener) {
		PrinterDriverResolver managerClass = driver.getDriver();
		String packageName = driver.getLibraryKey();
		return prepareLibraryDefault(managerClass, packageName, force, listener);
	}

	/**
	 * Gives non-fallback drivers key 0 and fallback drivers key 1. Entries with the same flag
	 * compare as 0 and keep their relative order.
	 */
	Comparator<DriverInfo> driverOrder = new Comparator<DriverInfo>() {
		@Override
		public int compare(DriverInfo a, DriverInfo b) {
			return (a.isFallback() ? 1 : 0) - (b.isFallback() ? 1 : 0);
		};
	}; 

	/**
	 * The value is set as soon as the archive name is built, before the fetch, so it is set even
	 * when that fetch then fails.
	 */
	public String getSaneArchiveName() {
		return saneArchiveName;
	}
	
	/**
	 * Same as prepareLibrary with force64bit false, so the platform suffix never carries "_64".
	 */
	public boolean prepareLibraryQuietly(PrinterDriverResolver driverHandler, String libraryKey, boolean useProgress,
			DriverInstallListener listener, boolean assetEnumDisabled, boolean attachABI, boolean attachAPI) {
		return prepareLibrary(driverHandler, libraryKey, useProgress, listener, assetEnumDisabled, attachABI, attachAPI, false);
	}

	public boolean prepareLibraryDefault(PrinterDriverResolver driverHandler, String libraryKey, boolean useProgress,
			DriverInstallListener listener) {
		return prepareLibraryDefault(driverHandler, libraryKey, useProgress, listener, false);
	}

	public boolean prepareLibraryDefault(PrinterDriverResolver driverHandler, String libraryKey, boolean useProgress,
			DriverInstallListener listener, boolean assetEnumDisabled) {
		// Attaches both the ABI and API suffixes to the archive name.
		return prepareLibraryQuietly(driverHandler, libraryKey, useProgress, listener, assetEnumDisabled, true, true);
	}

	public boolean prepareDefaultLibrary(PrinterDriverResolver driver, boolean useProgress, DriverInstallListener listener) {
		boolean result = false;
		try {
			// Uses the resolver's own key as the library key, skips asset enumeration and the API
			// suffix, and allows a 64-bit suffix. Any exception yields false: a ClassCastException
			// when the driver is not a SaneDriver, or a failed download or extraction.
			result = prepareLibrary(driver, ((SaneDriver) driver).getKey(), useProgress, listener, true, true, false, true);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns true at once for executables whose name contains "internal". Otherwise the library
	 * counts as present when the preference under the device label equals the connection type and
	 * the executable exists in that label's files subdirectory. If it is absent, a download runs
	 * only when useProgress is true or an asset is bundled, and true is returned after it
	 * completes. Download failures escape as thrown exceptions, not as false.
	 */
	public boolean prepareLibrary(PrinterDriverResolver driverHandler, String libraryKey, boolean useProgress,
			DriverInstallListener listener, boolean assetEnumDisabled, boolean attachABI, boolean attachAPI, boolean force64bit) {
		String executable = driverHandler.getPrinterName();
		if (executable.contains("internal")) {
			return true;
		}
		
		String deviceType = driverHandler.getConnectionType();
		String subFolder = driverHandler.getDeviceLabel();
		// extractLibrary stores the key's second part under its first part. A fresh install is
		// therefore recognised here only when those parts equal the device label and connection
		// type.
		boolean exists = deviceType.equals(preferences.getString(subFolder, "")) && 
				(new File(StorageUtils.getFilesSubdir(context, subFolder), executable)).exists();
		boolean bundled = false;
		if (assetEnumDisabled == false) {
			try {
				AssetManager am = context.getAssets();
				// Only top-level asset names are listed, and any name containing the label counts:
				// label "foo" matches "foo_1_0_arm.zip".
				String[] list = am.list("");
				for (int i=0; i<list.length; i++) {
					if (list[i].contains(subFolder)) {
						bundled = true;
						break;
					}
				}
			} catch (IOException e) {			
			}
		}
		if ((exists == false) && (useProgress || bundled)) {
			downloadLibrary(libraryKey, attachABI, attachAPI, force64bit, executable, deviceType, listener);
			exists = true;
		}
		return exists;
	}

	private void downloadLibrary(String packageName, boolean attachABI, boolean attachAPI, boolean force64bit, String executable, String deviceType, DriverInstallListener listener) {
		try {
			// The key has the form name|version; a key without "|" throws
			// ArrayIndexOutOfBoundsException on the next line.
			String[] labels = packageName.split("\\|");

			// Example: key "foo|1.2-3" with attachABI and platform "arm_pie" gives
			// "foo_1_2_3_arm_pie.zip". Without attachABI it gives "foo_1_2_3.zip".
			String url = labels[0] + "_" + labels[1].replaceAll("\\.", "_").replaceAll("\\-", "_") + (attachABI ? "_" + getPlatformName(context, attachAPI, force64bit) : "") + ".zip";

			if (url.contains("_sane_")) {
				saneArchiveName = url;
			}
			
			// A bundled asset takes precedence over the download mirrors
			AssetManager am = context.getAssets();
			try {
				// Throws FileNotFoundException when the asset can't be opened this way, for
				// example when it is absent. That moves the search on to the file mirrors.
				AssetFileDescriptor afd = am.openFd(url);
				afd.getFileDescriptor();
				// The asset length is the byte total used for progress percentages.
				extractLibrary(packageName, executable, new ProgressInputStream(new BufferedInputStream(afd.createInputStream(), 4096), (int) afd.getLength(), listener));
				afd.close();
				// Returning here means neither the mirrors nor the network are tried.
				return;
			} catch (FileNotFoundException e) {
				// a mirror on this machine's disk comes next
				for (String mirror : mirrorUrls(preferences)) {
					// Only file: entries are checked here. The archive name is resolved as a child
					// of the directory the URI names.
					if (mirror.startsWith("file:")) {
						File local = new File(new File(java.net.URI.create(mirror)), url);
						if (local.isFile()) {
							extractLibrary(packageName, executable, new ProgressInputStream(new BufferedInputStream(new java.io.FileInputStream(local), 4096), (int) local.length(), listener));
							return;
						}
					}
				}
				// When no file mirror holds the archive and there is no network, this fails before
				// the wake lock is taken.
				if (DeviceInfo.isNetworkAvailable(context) == false) {
					throw new Exception("no connection");
				}
			} catch (Exception e) {
				throw e;
			}

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running through the download with the screen off;
			// the finally block releases it.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrintService");
			wl.acquire();
			// r counts completed passes over the mirror list; m indexes the mirror within the
			// current pass.
			int r = 0;
			int m = 0;
			String[] MIRROR_URLS = mirrorUrls(preferences);
			HttpRequest request = null; 
			try {
				// Tries each mirror in order. After the last one fails, the list restarts after
				// 500 ms, for up to three more passes, so two mirrors allow at most eight
				// requests. A final non-success status throws the server-unavailable message, and
				// a final IOException is rethrown.
				while (true) {
					try {
						// The previous request is disconnected before a new one is built, so only
						// one connection is open at a time.
						if (request != null) {
							request.disconnect();
						}
						request = new HttpRequest(context);
						request.setDoInput(true);
						request.setDoOutput(false);
						request.setTimeout(30 * 1000);
						request.addHeader("Connection", "close");
						request.get(MIRROR_URLS[m] + url);
						request.fetchResponse();
						int length = request.getContentLength();
						InputStream in = request.getInputStream();
						if (request.isSuccess() == false) {
							if (m < MIRROR_URLS.length - 1) {
								m++;
								continue;
							} else {
								if (r < 3) {
									r++;
									m = 0;
									Thread.sleep(500);
									continue;
								}
								throw new Exception(context.getString(ResourceIds.error_server_unavailable));
							}
						}
						// Extraction reads straight from the response stream. An IOException
						// raised during extraction is caught below as well, and moves on to the
						// next mirror, which restarts its archive from the beginning.
						extractLibrary(packageName, executable, new ProgressInputStream(in, length, listener));
						return;
					} catch (IOException e) {
						if (m < MIRROR_URLS.length - 1) {
							m++;
							continue;
						} else {
							if (r < 3) {
								r++;
								Thread.sleep(500);
								m = 0;
								continue;
							}
							throw e;
						}
					}
				}
			} catch (Exception e) {
				throw e;
			} finally {
				if (request != null) {
					request.disconnect();
				}
				// A failure to release the lock is reported and rethrown, replacing any exception
				// already in flight.
				try {
					if (wl != null) {
						wl.release();
					}
				} catch (Exception e) {
					PrintersManager.reportError(e);
					throw e;
				}
			}
		} catch (Exception e) {
			// sneakyThrow never returns. The throw keyword only satisfies the compiler, while the
			// original checked exception escapes undeclared.
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException and the cast is erased, so the
		// original exception object is thrown unchanged.
		throw (T) thrown;
	}

	/**
	 * Counts the bytes read and reports whole-number percentages to the listener. Each instance
	 * wraps one archive stream, which ZipInputStream consumes in extractLibrary.
	 */
	private class ProgressInputStream extends BufferedInputStream {
		
		private DriverInstallListener listener;

		private int lastPercent;
		private int totalBytes;
		private int bytesRead;
		
		private void reportProgress() {
			// A total of -1 means the length is unknown and turns reporting off.
			if (totalBytes == -1) return;
			// The long multiplication avoids int overflow: 30,000,000 bytes times 100 exceeds the
			// int range, while the long result divided by a 40,000,000 total gives 75.
			int percent = (int) (bytesRead * 100L / totalBytes);
			// The listener is called only when the percentage changes, so roughly once per
			// percent.
			if (percent != lastPercent) {
				lastPercent = percent;
				listener.libraryPackInstallationProcess(percent);
			}
		}
		
		public ProgressInputStream(InputStream in, int totalBytes, DriverInstallListener listener) {
			super(in, 4096);			
			this.totalBytes = totalBytes;
			this.bytesRead = 0;
			this.lastPercent = 0;
			this.listener = listener;
		}
		
		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				bytesRead += 1;
				reportProgress();
			}
			return b;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			// Delegates so that bytes are counted only once, in the three-argument read.
			return read(buffer, 0, buffer.length);
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int count = super.read(buffer, offset, length);
			bytesRead += count;
			reportProgress();
			return count;
		}
		
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links, so an entry such as "phone/../x" is
	 * rejected. A separator is appended before the prefix test so that a base of /a/lib does not
	 * accept /a/lib2.
	 */
	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Unpacks entries under "phone/" into the internal files subdirectory named by the key's first
	 * part, and entries under "sdcard/" into the external one; every other entry is skipped. It
	 * then makes the named executable runnable and saves the key's version in preferences. Both
	 * steps happen only if every entry was read without error.
	 */
	private void extractLibrary(String packageName, String executable, InputStream in) throws Exception {
		String[] labels = packageName.split("\\|");
		ZipInputStream zipStream = new ZipInputStream(in);
		File phoneDir = StorageUtils.getFilesSubdir(context, labels[0]);
		File sdcardDir = StorageUtils.getExternalFilesSubdir(context, labels[0]);
		byte[] extractBuffer = new byte[4096];

		ZipEntry entry;
		while ((entry = zipStream.getNextEntry()) != null) {

			File dir = null;
			String entryStrA = entry.getName();

			if (entryStrA.startsWith("phone")) {
				// substring(5) drops "phone", and the next character must be "/", so an entry such
				// as "phonebook/x" is skipped.
				String entryStrB = entryStrA.substring(5);
				if (entryStrB.startsWith("/")) {
					entryStrB = entryStrB.substring(1);
				} else {
					continue;
				}
				dir = new File(phoneDir, entryStrB);
				if (isWithinDirectory(phoneDir, dir) == false) {
					continue;
				}
			} else if (entryStrA.startsWith("sdcard")) {
				String entryStrB = entryStrA.substring(6);
				if (entryStrB.startsWith("/")) {
					entryStrB = entryStrB.substring(1);
				} else {
					continue;
				}
				dir = new File(sdcardDir, entryStrB);
				if (isWithinDirectory(sdcardDir, dir) == false) {
					continue;
				}
			} else {
				continue;
			}

			// A file whose modification time already equals the entry time was stamped by an
			// earlier extraction and is skipped. This keeps reinstalling an unchanged archive
			// cheap; getNextEntry skips the unread data.
			if (dir.exists() && (dir.lastModified() == entry.getTime())) {
				continue;
			}
			if (entry.isDirectory() == false) {
				BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(dir), 16386);
				int readBytes = 0;
				// Copies exactly the size the entry header declares. Running out of data first
				// throws, and a read of 0 just loops again.
				while (readBytes != entry.getSize()) {
					int read = zipStream.read(extractBuffer);
					if (read > 0) {
						outputStream.write(extractBuffer, 0, read);
						readBytes += read;
					} else if (read == -1) {
						throw new Exception("Unexpected end of archive");
					}
				}
				outputStream.close();
			} else {
				if ((dir.exists() == false) && (dir.mkdirs() == false)) {
					throw new Exception("Can't make directory " + dir.getAbsolutePath());
				}
			}
			// Stamps the entry time so the check above can skip this path next time.
			dir.setLastModified(entry.getTime());
		}
		// An empty executable name skips the permission step.
		if (executable.length() > 0) {
			File file = new File(phoneDir, executable);
			boolean result = false;
			try {
				// File.setExecutable is looked up by reflection. When it is missing or returns
				// false, the hidden android.os.FileUtils.setPermissions is called with a fixed
				// mode, and any failure there propagates.
				result =  (Boolean) file.getClass()
						.getMethod("setExecutable", new Class[] { boolean.class }).invoke(file, new Object[] { Boolean.valueOf(true) });
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				throw e;
			}
			if (result == false) {
				try {
					Object[] args = new Object[] { file.getAbsolutePath(), Integer.valueOf(33279), Integer.valueOf(-1), Integer.valueOf(-1) };
					Class.forName("android.os.FileUtils").getMethod("setPermissions", 
							new Class[] { String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE }).invoke(null, args);
				} catch (Exception e) {
					throw e;
				}
			}
		}
		// Written only after every entry and the permission step succeed. apply writes to disk
		// asynchronously, but the in-memory value is visible to the next prepareLibrary at once.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(labels[0], labels[1]);
		edit.apply();
	}

	/**
	 * Tries resolvers in driverHandlersFor order, giving each a fresh transport from the device.
	 * The first resolver that builds a driver by name and whose library is ready wins. With
	 * useProgress false, a missing library is fetched only if it is bundled. Preparation
	 * exceptions are swallowed and the next resolver is tried; the method returns null when none
	 * succeeds.
	 */
	public PrinterDriver createDriver(DeviceAddress device, Printer printer, DriverInstallListener listener) {
		List<PrinterDriverResolver> drivers = driverHandlersFor(device);
		PrinterDriver result = null;

		for (PrinterDriverResolver driverHandler : drivers) {
			Transport transport = device.createTransport();
			result = driverHandler.createDriverByName(printer.driverName, printer.driverReadableName, transport);
			if (result != null) {
				try {
					if (prepareLibraryDefault(driverHandler, printer.driverName, false, listener)) {
						return result;
					}
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Builds a brand, series and model tree of every printer the chosen resolvers know. It first
	 * merges all printers into a map keyed by lowercase name, so the keys come out sorted. It then
	 * walks the keys once, keeping the path of open group nodes in pool and deciding per key how
	 * much of that path it shares.
	 */
	public List<TreeNode> groupPrinters(DeviceAddress device) {
		List<PrinterDriverResolver> drivers = driverHandlersFor(device);

		TreeMap<String, DiscoveredPrinter> tree = new TreeMap<String, DiscoveredPrinter>();
		ArrayList<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();

		for (PrinterDriverResolver driverHandler : drivers) {
			list.clear();
			list = (ArrayList<DiscoveredPrinter>) driverHandler.getPrinters();
			for (DiscoveredPrinter driverInfo : list) {
				// put returns the entry already stored under that name. If that entry came from
				// the same resolver id, the newer one simply replaces it.
				DiscoveredPrinter lastPrinter = tree.put(driverInfo.name.toLowerCase(), driverInfo);
				if (lastPrinter != null) {
					// Same name from different drivers: qualify both entries with their driver id
					if (driverInfo.getDriver().getDeviceId().equals(lastPrinter.getDriver().getDeviceId()) == false) {
						lastPrinter.name += " (" + lastPrinter.getDriver().getDeviceId() + ")";
						tree.put(lastPrinter.name.toLowerCase(), lastPrinter);

						driverInfo = tree.remove(driverInfo.name.toLowerCase());
						driverInfo.name += " (" + driverInfo.getDriver().getDeviceId() + ")";
						tree.put(driverInfo.name.toLowerCase(), driverInfo);
					}
				}
			}
		}

		Vector<TreeNode> result = new Vector<TreeNode>();
		// Currently open brand, series and model nodes
		ArrayList<TreeNode> pool = new ArrayList<TreeNode>();
		Set<String> keys = tree.keySet();
		for (String key : keys) {

			// The leaf is labelled with the make and model; the lowercase key is used only for
			// matching against pool.
			TreeNode node = new TreeNode(tree.get(key).getMakeAndModel(), false, tree.get(key));

			int level = -1;
			// Walks pool from deepest to shallowest and stops at the first node whose lowercase
			// name is followed in the key by a space or hyphen; level becomes its index. Each node
			// passed over is popped. A popped series or model with a single child takes on that
			// child's fields, while the brand, whose removal empties pool, is never collapsed.
			for (int i = pool.size() - 1; i >= 0; i--) {

				String testKey = pool.get(i).name.toLowerCase();
				if (key.startsWith(testKey)) {
					if (key.startsWith(testKey + " ") || key.startsWith(testKey + "-")) {
						level = i;
						break;
					}
					
				}

				TreeNode processed = pool.remove(i);
				if ((processed.children.size() == 1) && (pool.size() > 0)) {
					TreeNode nested = processed.children.elementAt(0);
					processed.owner = nested.owner;
					processed.name = nested.name;
					processed.kind = nested.kind;
					processed.children = nested.children;
				}

			}
			
			// Level 0 means the brand matched, 1 the series, and 2 the model. Below 2, the missing
			// groups are created from the make-and-model text. Example: "Acme Laser 100 Pro" with
			// an empty pool gives brand "Acme", series "Acme Laser" and model "Acme Laser 100".
			if (level < 2) {
				int pos = node.name.indexOf(" ");
				// A name without a space gets no groups. It goes under the deepest open node, or
				// to the top level when pool is empty.
				if (pos > 0) {
					TreeNode brand;
					if (level < 0) {
						brand = new TreeNode(node.name.substring(0, pos).trim(), true, null);
						if (result.size() > 0) {
							TreeNode lastBrand = result.lastElement();
							// A leaf already at the top level with the brand's own name is moved
							// into the new brand.
							if ((lastBrand.children == null) && lastBrand.name.equalsIgnoreCase(brand.name)) {
								brand.children.add(result.remove(result.size() - 1));
							}
						}
						result.add(brand);
						pool.add(brand);
					} else {
						brand = pool.get(0);
					}
					// The series ends at the second space, or at the first hyphen after the brand
					// when there is no second space: "Acme LX-300" gives series "Acme LX".
					int pos0 = node.name.indexOf(" ", pos + 1);
					if (pos0 < 0) {
						pos0 = node.name.indexOf("-", pos + 1);
					}
					int pos1 = node.name.indexOf(" (", pos + 1);
					// A break that begins a " (" suffix does not form a series, so "Acme X1 (a)"
					// stays directly under the brand.
					if ((pos0 > 0) && (pos0 != pos1)) {
						TreeNode series;
						if (level < 1) {
							series = new TreeNode(node.name.substring(0, pos0).trim(), true, null);
							if (brand.children.size() > 0) {
								TreeNode lastSeries = brand.children.lastElement();
								if ((lastSeries.children == null) && lastSeries.name.equalsIgnoreCase(series.name)) {
									series.children.add(brand.children.remove(brand.children.size() - 1));
								}
								// When the previous series holds one child, that child replaces it
								// in the brand, flattening the one-member series.
								if ((lastSeries.children != null) && (lastSeries.children.size() == 1)) {
									brand.children.set(brand.children.size() - 1, lastSeries.children.get(0));
								}
							}
							brand.children.add(series);
							pool.add(series);
						} else {
							series = pool.get(1);
						}
						int pos00 = node.name.indexOf(" ", pos0 + 1);
						int pos11 = node.name.indexOf(" (", pos0 + 1);
						if ((pos00 > 0) && (pos00 != pos11)) {
							TreeNode model = new TreeNode(node.name.substring(0, pos00).trim(), true, null);
							if (series.children.size() > 0) {
								TreeNode lastModel = series.children.lastElement();
								if ((lastModel.children == null) && lastModel.name.equalsIgnoreCase(model.name)) {
									model.children.add(series.children.remove(series.children.size() - 1));
								}
								// A previous model with a single child is flattened the same way
								// within its series.
								if ((lastModel.children != null) && (lastModel.children.size() == 1)) {
									series.children.set(series.children.size() - 1, lastModel.children.get(0));
								}
							}
							series.children.add(model);
							pool.add(model);
						}
					}
				}
			}
			
			// The leaf goes under the deepest open node: the model, series or brand just matched
			// or created.
			level = pool.size() - 1;
			if (level < 0) {
				result.add(node);
				continue;
			}
			TreeNode target = pool.get(level);
			target.children.add(node);

		}
		return result;
	}

	/**
	 * Gathers every non-empty make-and-model string from the resolvers chosen for a null device,
	 * with the sets removing duplicates. The second list replaces the first space with "|" and
	 * appends "|portable" for portable printers, so "Acme Laser 100" becomes "Acme|Laser
	 * 100|portable". Both lists are sorted in natural string order.
	 */
	public Pair<List<String>, List<String>> collectMakesAndModels(){
		Set<String> makesAndModelsSet = new HashSet<>();
		Set<String> makesAndCharacteristicsSet = new HashSet<>();

		List<PrinterDriverResolver> drivers = driverHandlersFor(null);
		for (PrinterDriverResolver driverHandler : drivers) {
			List<DiscoveredPrinter> driverPrintersList = driverHandler.getPrinters();
			// Resolvers whose getPrinters returns null are skipped.
			if (driverPrintersList != null) {
				for (DiscoveredPrinter driverPrinterInfo : driverPrintersList) {
					if (!driverPrinterInfo.getMakeAndModel().isEmpty()) {
						makesAndModelsSet.add(driverPrinterInfo.getMakeAndModel());
						makesAndCharacteristicsSet.add(driverPrinterInfo.getMakeAndModel().replaceFirst(" ", "|") +
								(driverPrinterInfo.isPortable() ? "|portable" : ""));
					}
				}
			}
		}
		ArrayList<String> makesAndModelsList = new ArrayList<>(makesAndModelsSet);
		Collections.sort(makesAndModelsList);
		ArrayList<String> makesAndCharacteristicsList = new ArrayList<>(makesAndCharacteristicsSet);
		Collections.sort(makesAndCharacteristicsList);

		return new Pair<>(makesAndModelsList, makesAndCharacteristicsList);
	}

	public PrinterDriver createDriverFor(DiscoveredPrinter printerInfo, Transport transport) {
		// Skips resolver selection and library preparation: the printer's own resolver builds the
		// driver on the given transport.
		return printerInfo.getDriver().createDriver(printerInfo, transport);
	}

	/**
	 * Builds the platform suffix of archive names from Build.CPU_ABI: "arm" or "mips" when the ABI
	 * contains that text, otherwise "x86". Example: ABI "arm64-v8a" with force64bit and attachAPI
	 * on API 26 gives "arm_64_pie"; without force64bit it gives "arm_pie".
	 */
	public static String getPlatformName(Context context, boolean attachAPI, boolean force64bit) {
		String platform = Build.MODEL;
		String i = Build.CPU_ABI;
		String s = "x86";
		if (i.toLowerCase().contains("arm")) {
			s = "arm";
		} else if (i.toLowerCase().contains("mips")) {
			s = "mips";
		}
		// The 64-bit suffix needs both the flag and "64" in the ABI, so ABI "x86_64" yields
		// "x86_64" only when forced.
		if (force64bit && i.contains("64")) {
			s += "_64";
		}
		// A fixed set of device models is forced to "arm", which also drops any "_64" suffix.
		if (
				"VAP430".equals(platform) 
				|| "NSZ-GS7/GX70".equals(platform)
				|| "NX008HI".equals(platform)
				|| "NX008HD8".equals(platform)
				|| "NX008HD8G".equals(platform)
				|| "PMP5580C".equals(platform)
				|| "PMP5770D".equals(platform)
		) {
			s = "arm";
		}
		// The "_pie" suffix is added from API 21 (Lollipop) upward, and only when attachAPI is
		// set.
		if (attachAPI && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			s += "_pie";
		}
		// Devices reporting this TV system feature get a "gtv_" prefix, giving for example
		// "gtv_arm_pie".
		if (context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
			s = "gtv_" + s;			
		}
		return s;
	}
}
