/*
 * Chooses printer drivers for a transport, makes sure each driver's native library pack is
 * present, and installs a pack from app assets or a download mirror when it is missing. Handle and
 * driver lookups ask the pack list built by getDriverPack in a fixed order. The
 * driverPackInstalled overloads all end in the eight-argument version. That version compares a
 * stored version string with the pack's version and, when needed, calls the installDrvLibPack
 * chain. The chain ends by unzipping into internal and external storage and writing the new
 * version back to the shared preferences, so the next check passes. getCPUABI picks the
 * ABI-specific archive name.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.torrofen.printservice.IDriverHandle;
import com.torrofen.printservice.ISetupPrinterCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driverpack.DriverPack;
import com.torrofen.printservice.core.driverpack.DriverPackABLE;
import com.torrofen.printservice.core.driverpack.DriverPackBrotherHbp;
import com.torrofen.printservice.core.driverpack.DriverPackBrotherPJMWRJ;
import com.torrofen.printservice.core.driverpack.DriverPackBusiness;
import com.torrofen.printservice.core.driverpack.DriverPackCanonBJNP;
import com.torrofen.printservice.core.driverpack.DriverPackCanonLBP;
import com.torrofen.printservice.core.driverpack.DriverPackCloud;
import com.torrofen.printservice.core.driverpack.DriverPackDatamax;
import com.torrofen.printservice.core.driverpack.DriverPackEpsonESC;
import com.torrofen.printservice.core.driverpack.DriverPackEscpr;
import com.torrofen.printservice.core.driverpack.DriverPackFujitsu;
import com.torrofen.printservice.core.driverpack.DriverPackGWP;
import com.torrofen.printservice.core.driverpack.DriverPackGutenprint;
import com.torrofen.printservice.core.driverpack.DriverPackHplip;
import com.torrofen.printservice.core.driverpack.DriverPackN5;
import com.torrofen.printservice.core.driverpack.DriverPackOKI;
import com.torrofen.printservice.core.driverpack.DriverPackOPL;
import com.torrofen.printservice.core.driverpack.DriverPackPHClient;
import com.torrofen.printservice.core.driverpack.DriverPackPRT;
import com.torrofen.printservice.core.driverpack.DriverPackPlanon;
import com.torrofen.printservice.core.driverpack.DriverPackRego;
import com.torrofen.printservice.core.driverpack.DriverPackSANE;
import com.torrofen.printservice.core.driverpack.DriverPackSPRT;
import com.torrofen.printservice.core.driverpack.DriverPackSplix;
import com.torrofen.printservice.core.driverpack.DriverPackTSC;
import com.torrofen.printservice.core.driverpack.DriverPackURF;
import com.torrofen.printservice.core.driverpack.DriverPackWoosim;
import com.torrofen.printservice.core.driverpack.DriverPackZebra;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBusiness;
import com.torrofen.printservice.core.transporttype.TransportTypeCloud;
import com.torrofen.printservice.core.transporttype.TransportTypePHClient;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.util.DriverHandleEntry;
import com.torrofen.printservice.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DriverFactory {
	
	/**
	 * Mirrors are tried in array order for each download pass, so the first entry is always
	 * requested first.
	 */
	private static final String[] DOWNLOAD_PATH_PREFIXES = {
		"https://www.libpacks-primary.example/android/libpacks/",
		"https://www.libpacks-mirror.example/android/libpacks/"
	};
	/**
	 * Stays empty until an archive whose name contains "_sane_" is installed; it is then
	 * overwritten by each later such install.
	 */
	private String scanLibName = "";
	
	/**
	 * One instance of each pack is made in the constructor and reused, so every call to
	 * getDriverPack hands out the same objects.
	 */
	private DriverPackBrotherPJMWRJ driverPackBrotherPJMWRJ;
	private DriverPackBrotherHbp driverPackBrotherHbp;
	private DriverPackCanonBJNP  driverPackCanonBJNP;
	private DriverPackURF driverPackURF;
	private DriverPackOPL driverPackOPL;
	private DriverPackEscpr driverPackEscpr;
	private DriverPackGutenprint driverPackGutenprint;
	private DriverPackHplip driverPackHplip;
	private DriverPackCloud driverPackCloud;
	private DriverPackPHClient driverPackPHClient;
	private DriverPackPlanon driverPackPlanon;
	private DriverPackPRT  driverPackPRT;
	private DriverPackSPRT driverPackSPRT;
	private DriverPackABLE driverPackABLE;
	private DriverPackOKI driverPackOKI;
	private DriverPackZebra driverPackZebra;
	private DriverPackDatamax  driverPackDatamax;
	private DriverPackGWP driverPackGWP;
	private DriverPackBusiness driverPackBusiness;
	private DriverPackTSC driverPackTSC;
	private DriverPackEpsonESC driverPackEpsonESC;
	private DriverPackSplix driverPackSplix;
	private DriverPackN5 driverPackN5;
	private DriverPackWoosim driverPackWoosim;
	private DriverPackFujitsu driverPackFujitsu;
	private DriverPackCanonLBP driverPackCanonLBP;
	private DriverPackRego driverPackRego;
	
	private Context context;
	
	private SharedPreferences prefs;

	/**
	 * Puts non-generic handles before generic ones. Collections.sort is stable, so within each
	 * group the handles keep the pack order from getDriverPack.
	 */
	Comparator<IDriverHandle> iDriverHandleComparator = new Comparator<IDriverHandle>() {
		public int compare(IDriverHandle dhLeft,
				IDriverHandle dhRight) {
			return (dhLeft.isGeneric()?1:0)-(dhRight.isGeneric()?1:0);
		}
	};

	public DriverFactory(Context _context, SharedPreferences _prefs) {
		driverPackBrotherPJMWRJ = new DriverPackBrotherPJMWRJ(_context);
		driverPackBrotherHbp = new DriverPackBrotherHbp(_context);
		driverPackCanonBJNP = new DriverPackCanonBJNP(_context);
		driverPackURF = new DriverPackURF(_context);
		driverPackOPL = new DriverPackOPL(_context);
		driverPackEscpr = new DriverPackEscpr(_context);
		driverPackGutenprint = new DriverPackGutenprint(_context);
		driverPackHplip = new DriverPackHplip(_context);
		driverPackCloud = new DriverPackCloud(_context);
		driverPackPHClient = new DriverPackPHClient(_context);
		driverPackPlanon = new DriverPackPlanon(_context);
		driverPackPRT = new DriverPackPRT(_context);
		driverPackSPRT = new DriverPackSPRT(_context);
		driverPackABLE = new DriverPackABLE(_context);
		driverPackOKI = new DriverPackOKI(_context);
		driverPackZebra = new DriverPackZebra(_context);
		driverPackDatamax = new DriverPackDatamax(_context);
		driverPackGWP = new DriverPackGWP(_context);
		driverPackBusiness = new DriverPackBusiness(_context);
		driverPackTSC = new DriverPackTSC(_context);
		driverPackEpsonESC = new DriverPackEpsonESC(_context);
		driverPackSplix = new DriverPackSplix(_context);
		driverPackN5 = new DriverPackN5(_context);
		driverPackWoosim = new DriverPackWoosim(_context);
		driverPackFujitsu = new DriverPackFujitsu(_context);
		driverPackCanonLBP = new DriverPackCanonLBP(_context);
		driverPackRego = new DriverPackRego(_context);
		context = _context;
		prefs = _prefs;
	}
	
	/**
	 * Cloud, PHClient and Business transports each get only their own pack. Any other transport
	 * gets the full native list in the order below, and callers such as getDriver take the first
	 * match in that order.
	 */
	private List<DriverPack> getDriverPack(TransportType tt) {
		LinkedList<DriverPack> rv = new LinkedList<DriverPack>();
		if (tt instanceof TransportTypeCloud) {
			rv.add(driverPackCloud);
		} else if (tt instanceof TransportTypePHClient) {
			rv.add(driverPackPHClient);
		} else if (tt instanceof TransportTypeBusiness) {
			rv.add(driverPackBusiness);
		} else {
			rv.add(driverPackBrotherPJMWRJ);
			rv.add(driverPackPlanon);
			rv.add(driverPackSPRT);
			rv.add(driverPackPRT);
			rv.add(driverPackABLE);
			rv.add(driverPackOKI);
			rv.add(driverPackTSC);
			rv.add(driverPackZebra);
			rv.add(driverPackDatamax);
			rv.add(driverPackBrotherHbp);
			rv.add(driverPackCanonBJNP);
			rv.add(driverPackOPL);
			rv.add(driverPackEscpr);
			rv.add(driverPackHplip);
			rv.add(driverPackGutenprint);
			// getCPUABI is called without the PIE and 64-bit suffixes here. Splix is left out only
			// when the whole result is exactly "bb_arm".
			if (!getCPUABI(context, false).equals("bb_arm"))
				rv.add(driverPackSplix);
			rv.add(driverPackURF);
			rv.add(driverPackGWP);
			rv.add(driverPackEpsonESC);
			rv.add(driverPackN5);
			rv.add(driverPackWoosim);
			rv.add(driverPackFujitsu);
			rv.add(driverPackCanonLBP);
			rv.add(driverPackRego);
		}
		return rv;
	}

	/**
	 * Collects handles from every pack for the transport, skips null entries and drops any that
	 * are equal to one already taken, then moves generic handles to the end.
	 */
	public List<IDriverHandle> getDriverHandle(TransportType tt, Printer printer) {
		LinkedList<DriverPack> driverPack = (LinkedList<DriverPack>)getDriverPack(tt);
		List<IDriverHandle> dlist = new ArrayList<IDriverHandle>();
		for (DriverPack dp: driverPack) {
			List<DriverHandle> driverHandleList = dp.getDriverHandle(printer);

			for(DriverHandle dHandle : driverHandleList){
				if(dHandle != null && !dlist.contains(dHandle))
					dlist.add(dHandle);
			}
		}
		Collections.sort(dlist, iDriverHandleComparator);
		return dlist;
	}
	
	/**
	 * Fills the defaults through the chain of overloads: no skipped asset check, CPU-specific and
	 * PIE-specific archive, not 64-bit.
	 */
	public boolean driverPackInstalled(DriverHandle handle, boolean forceInstall, ISetupPrinterCallback callback) throws Exception {
		return driverPackInstalled(handle.getDriverPack(), handle.getPrinterId(), forceInstall, callback);
	}

	public boolean driverPackInstalled(DriverPack dp, String p_drv_name, boolean forceInstall, ISetupPrinterCallback callback, boolean skip_ver_chk, boolean cpu_specific, boolean pie_specific) throws Exception {
		return driverPackInstalled(dp, p_drv_name, forceInstall, callback, skip_ver_chk, cpu_specific, pie_specific, false);
	}

	public String getScanLibName() {
		return scanLibName;
	}
			
	/**
	 * Returns true when the pack is already current, or after a successful install. Returns false
	 * when it is missing and neither forceInstall is set nor a matching archive is bundled.
	 * Install failures propagate as exceptions rather than as false.
	 */
	public boolean driverPackInstalled(DriverPack dp, String p_drv_name, boolean forceInstall, ISetupPrinterCallback callback, boolean skip_ver_chk, boolean cpu_specific, boolean pie_specific, boolean bit64_specific) throws Exception {
		boolean rc = true;
		String drv_name = dp.getId();

		// Packs whose id contains "internal" need no library files and are always reported as
		// installed.
		if (drv_name.contains("internal")) {

			// Do nothing

		} else {

			String drv_version = dp.getVersion();
			String execName = dp.getExecName();

			// The stored version is looked up under the exec name. installDrvLibPack writes it
			// under the first "|" field of p_drv_name, so the check only passes later when that
			// field equals execName and the second field equals the pack version.
			String lib_version = prefs.getString(execName, "");

			if (!drv_version.equals(lib_version)) {
	
				rc = false;
	
			} else {
	
				// A matching version is not enough: the executable named by the pack id must also
				// exist in the internal files directory for execName.
				File exe = new File(Utils
						.getFilesDirInt(execName), drv_name);
	
				if (!exe.exists())
					rc = false;
			}

			boolean libs_included = false;

			// When skip_ver_chk is true, bundled assets are not looked for, so a missing pack is
			// installed only if forceInstall is set.
			if (!skip_ver_chk) {
				
				try {
					AssetManager assetManager = context.getAssets();
					String[] files = assetManager.list("data");
					for (int i=0; i<files.length; i++) {
						if (files[i].contains(execName)) {
							libs_included = true;
							break;
						}
					}
				} catch (IOException e) {}
			}

			// Example: version mismatch, forceInstall false, and "data" holds an archive whose
			// name contains execName. Then rc is false and libs_included is true, so the pack is
			// installed and true is returned.
			if (!rc && ((forceInstall ? true : false) || libs_included)) {
				installDrvLibPack(p_drv_name, cpu_specific, pie_specific, bit64_specific, drv_name, drv_version, callback);
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Uses the CPU-specific and PIE-specific archive name.
	 */
	public boolean driverPackInstalled(DriverPack dp, String p_drv_name, boolean forceInstall, ISetupPrinterCallback callback, boolean skip_ver_chk) throws Exception {
		return driverPackInstalled(dp, p_drv_name, forceInstall, callback, skip_ver_chk, true, true);
	}

	public boolean driverPackInstalled(DriverPack dp, String p_drv_name, boolean forceInstall, boolean cpu_specific, ISetupPrinterCallback callback) throws Exception {
		return driverPackInstalled(dp, p_drv_name, forceInstall, callback, false, cpu_specific, true);
	}

	public boolean driverPackInstalled(DriverPack dp, String p_drv_name, boolean forceInstall, ISetupPrinterCallback callback) throws Exception {
		return driverPackInstalled(dp, p_drv_name, forceInstall, callback, false);
	}

	/**
	 * Returns the first pack's driver for the printer whose library pack is current or bundled. An
	 * exception during install is ignored and the search moves on to the next pack. Returns null
	 * when no pack qualifies.
	 */
	public Driver getDriver(TransportType tt, Printer printer, ISetupPrinterCallback callback) {
		LinkedList<DriverPack> driverPack = (LinkedList<DriverPack>) getDriverPack(tt);
		
		Driver driver = null;
		
		for (DriverPack dp: driverPack) {
			driver = dp.getDriver(printer.drv_name, printer.drv_readable_name, tt.getInstance());
			if (driver != null) {
				try {
					// forceInstall is false here, so a pack that would need a download is skipped
					// instead of being fetched.
					if (driverPackInstalled(dp, printer.drv_name, false, callback)) {
						return driver;
					}
				} catch (Exception e){}
				driver = null;
			}
		}
		return driver;
	}

	/**
	 * Asset lookup is skipped and the archive name is CPU-specific and 64-bit aware but without
	 * the PIE suffix. A pack that is not a DriverPackSANE fails the cast inside the try and yields
	 * false, as does any install error.
	 */
	public boolean setupNativeDriver(DriverPack dp, boolean forceInstall, ISetupPrinterCallback callback) {
		boolean rc = false;
		try {
			if (driverPackInstalled(dp, ((DriverPackSANE)dp).getPrinterDriverPack(), forceInstall, callback, true, true, false, true)) {
				rc = true;
			}
		} catch (Exception e){}
		return rc;
	}

	/**
	 * Builds a browsable tree of all printer names for the transport. Names are first gathered
	 * into a TreeMap keyed by lower-case name, so the tree is built from names in sorted order.
	 */
	public List<DriverHandleEntry> getDriverHandlesList(TransportType tt) {
		LinkedList<DriverPack> driverPack = (LinkedList<DriverPack>)getDriverPack(tt);
		TreeMap<String, IDriverHandle> tmap = new TreeMap<String, IDriverHandle>();
		List<DriverHandle> dhl = new ArrayList<DriverHandle>();
		for (DriverPack dp: driverPack) {
			dhl.clear();
			dhl = dp.getDriverHandlesList();
			for (DriverHandle dh : dhl) {
				// On a clash between handles from different packs, both are renamed with "
				// (PackName)" and re-keyed. Example: "Foo 100" from packs A and B becomes "Foo 100
				// (A)" and "Foo 100 (B)". A clash within one pack keeps only the later handle.
				DriverHandle v = (DriverHandle) tmap.put(dh.printerName.toLowerCase(), dh);
				if (v != null && 
						!dh.getDriverPack().getName().equals(v.getDriverPack().getName())) {
					v.printerName = v.printerName + " (" + v.getDriverPack().getName() + ")";
					tmap.put(v.printerName.toLowerCase(), v);
					v = (DriverHandle) tmap.remove(dh.printerName.toLowerCase());
					v.printerName = v.printerName + " (" + v.getDriverPack().getName() + ")";
					tmap.put(v.printerName.toLowerCase(), v);
				}
			}
		}
		// data holds the top-level entries. lst is a stack of the open group entries, at most
		// three deep, into which the next sorted name may still fit.
		Vector<DriverHandleEntry> data = new Vector<DriverHandleEntry>();
		ArrayList<DriverHandleEntry> lst = new ArrayList<DriverHandleEntry>();
		Iterator<String> iKeys = tmap.keySet().iterator();
		while (iKeys.hasNext()) {
			String nm, xnm = iKeys.next();
			DriverHandleEntry ce, ee, e = new DriverHandleEntry(tmap.get(xnm).getPrinterName(), false, tmap.get(xnm)), ex, ey = null;
			int z, x, y, yy;
			// Pops groups until the top one is a prefix of the current name followed by a space or
			// a dash. After the loop, z is the index of the deepest group still open, or -1 if
			// none is open.
			while ((z = lst.size() - 1) >= 0) {
				nm = lst.get(z).name.toLowerCase();
				if (xnm.startsWith(nm) && (xnm.startsWith(nm + " ") || xnm.startsWith(nm + "-"))) {
					break;
				}
				ee = lst.remove(z);
				// A closed nested group with a single child is replaced in place by that child, so
				// the tree never shows a one-item folder below the top level.
				if (ee.data.size() == 1 && lst.size() > 0) {
					ce = ee.data.elementAt(0);
					ee.driverHandle = ce.driverHandle;
					ee.name = ce.name;
					ee.type_rid = ce.type_rid;
					ee.data = ce.data;
				}
			}
			// New groups are only opened while fewer than three are open; with three open, the
			// name simply joins the deepest one.
			if (z < 2) {
				if ((x = e.name.indexOf(" ")) > 0) {
					// With nothing open, a first-word group is created. A preceding top-level
					// entry with null data and the same name is moved into it, so a bare "Brother"
					// entry lands inside the "Brother" group.
					if (z < 0) {
						ex = new DriverHandleEntry(e.name.substring(0, x).trim(), true, null);
						ce = null;
						if (data.size() > 0) {
							ce = data.lastElement();
							if (ce.data == null && ce.name.equalsIgnoreCase(ex.name)) {
								ex.data.add(data.remove(data.size() - 1));
							}
						}
						data.add(ex);
						lst.add(ex);
					} else {
						ex = lst.get(0);
					}
					// The second-level split point is the next space, or failing that the next
					// dash, after the first word.
					y = e.name.indexOf(" ", x + 1);
					if (y < 0) {
						y = e.name.indexOf("-", x + 1);
					}
					yy = e.name.indexOf(" (", x + 1);
					// A split point that starts a " (" pack suffix is not used, so disambiguated
					// names do not open a group.
					if (y > 0 && y != yy) {
						if (z < 1) {
							ey = new DriverHandleEntry(e.name.substring(0, y).trim(), true, null);
							ce = null;
							if (ex.data.size() > 0) {
								ce = ex.data.lastElement();
								if (ce.data == null && ce.name.equalsIgnoreCase(ey.name)) {
									ey.data.add(ex.data.remove(ex.data.size() - 1));
								}
								// If the previous sibling group ended up with exactly one child,
								// that child takes its place.
								if (ce.data != null && ce.data.size() == 1) {
									ex.data.set(ex.data.size() - 1, ce.data.get(0));
								}
							}
							ex.data.add(ey);
							lst.add(ey);
						} else {
							ey = lst.get(1);
						}
						// Third level: the prefix up to the next space, again not at a " ("
						// suffix. It is always created new, because this code only runs when at
						// most two groups were open.
						int w = e.name.indexOf(" ", y + 1);
						yy = e.name.indexOf(" (", y + 1);
						if (w > 0 && w != yy) {
							DriverHandleEntry ew = new DriverHandleEntry(e.name.substring(0, w).trim(), true, null);
							ce = null;
							if (ey.data.size() > 0) {
								ce = ey.data.lastElement();
								if (ce.data == null && ce.name.equalsIgnoreCase(ew.name)) {
									ew.data.add(ey.data.remove(ey.data.size() - 1));
								}
								if (ce.data != null && ce.data.size() == 1) {
									ey.data.set(ey.data.size() - 1, ce.data.get(0));
								}
							}
							ey.data.add(ew);
							lst.add(ew);
						}
					}
				}
			}
			// Example: "Brother HL-2140" with nothing open creates "Brother" and then "Brother HL"
			// (split at the dash). The leaf goes under "Brother HL". "Brother HL-2170W" then finds
			// both groups open and joins the same one.
			if ((z = lst.size() - 1) < 0) {
				data.add(e);
			} else lst.get(z).data.add(e);
		}
		return data;
	}
	
	public Driver getDriver(DriverHandle dh, Transport transport) {
		return dh.getDriverPack().getDriver(dh, transport);
	}
	
	private void installDrvLibPack(String dat, boolean cpu_specific, 
			String drv_name, String drv_version, ISetupPrinterCallback callback) throws Exception {
		installDrvLibPack(dat, cpu_specific, true, drv_name, drv_version, callback);
	}

	private void installDrvLibPack(String dat, boolean cpu_specific, boolean pie_specific, 
			String drv_name, String drv_version, ISetupPrinterCallback callback) throws Exception {
		installDrvLibPack(dat, cpu_specific, pie_specific, false, drv_name, drv_version, callback);
	}

	/**
	 * dat is split on "|". The first field names the pack and its install directories, and the
	 * second is the version. A bundled asset is used if present; otherwise the archive is
	 * downloaded.
	 */
	private void installDrvLibPack(String dat, boolean cpu_specific, boolean pie_specific, 
			boolean bit64_Specific, String drv_name, String drv_version, ISetupPrinterCallback callback) throws Exception {

		String[] dt = dat.split("\\|");

		// Example: dat "gp|5.2-1" with a CPU-specific PIE build on ARM gives
		// "gp_5_2_1_arm_pie.zip".
		String zn = dt[0] + "_" + dt[1].replaceAll("\\.", "_").replaceAll("\\-", "_") +
				(cpu_specific ? ("_" + getCPUABI(context, pie_specific, bit64_Specific)) : "") + ".zip";
				
		if (zn.contains("_sane_")) scanLibName = zn; 

		AssetManager am = context.getAssets();

		AssetFileDescriptor fd = null;
		boolean assets_exist = true;
		try {
			// FileNotFoundException means the archive is not bundled and the download path is
			// taken. Any other failure while reading or unpacking the asset is rethrown.
			fd = am.openFd("data/" + zn);
			fd.getFileDescriptor();
			installDrvLibPack(dat,drv_name, new ProgressStream(new BufferedInputStream(fd.createInputStream(), 4096), (int)fd.getLength(), callback));
			fd.close();
		} catch(FileNotFoundException e0) {
			assets_exist = false;
		} catch(Exception e1) {
			throw e1;
		}

		if (assets_exist) {
			return;
		}

		// no connection
		if (!isOnline()) {
			// The offline check runs only after the asset lookup, so bundled packs install without
			// a network.
			throw new Exception("no connection");
		}

		// The wake lock is held for the whole download and released in the finally block, on
		// success as well as on failure.
		PowerManager.WakeLock wl = null;
		boolean wl_acquired = true;
		try {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK,
					"PrintService"
				);
			wl.acquire();
		} catch(Exception e2) {
			wl_acquired = false;
			throw e2;
		}

		if (wl_acquired) {
			int num = 0;
			int retries = 0;
			HttpTransportBase httpTransport = null;
			try {
				// Each pass requests every mirror in order. After the last mirror fails, the whole
				// list is retried up to 3 more times with a 500 ms pause, so there are at most 8
				// requests in all.
				while (true) {
					try {
						if (httpTransport != null) {
							httpTransport.disconnect();
						}
						
						httpTransport = HttpTransportBase.getTransport(context);
						httpTransport.setDoInput(true);
						httpTransport.setDoOutput(false);
						httpTransport.setTimeout(30000);
						httpTransport.addRequestProperty("Connection", "close");
						httpTransport.get(DOWNLOAD_PATH_PREFIXES[num] + zn);
						
						httpTransport.getResponse();
						
						int length = httpTransport.getContentLength();
						InputStream dis = httpTransport.getInputStream();
						
						// A non-OK response moves to the next mirror. After the last retry it
						// fails with the localized server-unavailable message.
						if (!httpTransport.isHttpOk()) {
							if (num < DOWNLOAD_PATH_PREFIXES.length - 1) {
								num++;
								continue;
							} else {
								if (retries < 3) {
									retries++;
									num = 0;
									Thread.sleep(500);
									continue;
								} else {
									throw new Exception(context.getString(R.string.error_server_unavailable));
								}
							}
						}
						
						// An IOException from unpacking is rethrown here and caught by the outer
						// IOException handler, so it also triggers a try on the next mirror. Other
						// exceptions end the install at once.
						try {
							installDrvLibPack(dat,drv_name, new ProgressStream(dis, length, callback));
							return;
						} catch(Exception e) {
							throw e;
						}
					} catch (IOException e) {
						if (num < DOWNLOAD_PATH_PREFIXES.length - 1) {
							num++;
							continue;
						} else {
							if (retries < 3) {
								retries++;
								num = 0;
								Thread.sleep(500);
								continue;
							} else {
								throw e;
							}
						}
					}
				}
			} finally {
				if (httpTransport != null) {
					httpTransport.disconnect();
				}
				if (wl != null) {
					try {
						wl.release();
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
						throw e;
					}
				}
			}
		}
	}
	
	/**
	 * Unpacks the archive and records the installed version. Entry names must start with "phone/"
	 * or "sdcard/". They map to the internal or external files directory for the first "|" field,
	 * and all other entries are ignored.
	 */
	private void installDrvLibPack(String dat, String drv_name, InputStream dis) throws Exception {

		String[] dt = dat.split("\\|");

		ZipInputStream is = new ZipInputStream(dis);

		ZipEntry ze;

		File bf_phone = Utils.getFilesDirInt(dt[0]);
		File bf_sdcard = Utils.getFilesDirExt(dt[0]);

		String nm;

		byte[] buf = new byte[4096];
		int    length;
		int    dlength;

		while ((ze = is.getNextEntry()) != null) {
			nm = ze.getName();
			File f;
			// A name like "phonebook/x" passes startsWith but lacks the slash after the prefix, so
			// it is skipped.
			if (nm.startsWith("phone")) {
				nm = nm.substring(5);
				if (!nm.startsWith("/")) {
					continue;
				}
				f = new File(bf_phone, nm.substring(1));
			} else if (nm.startsWith("sdcard")) {
				nm = nm.substring(6);
				if (!nm.startsWith("/")) {
					continue;
				}
				f = new File(bf_sdcard, nm.substring(1));
			} else {
				continue;
			}
			// An existing file whose modification time equals the entry time is not rewritten.
			// Together with the setLastModified below, this makes a repeated install skip
			// unchanged files.
			if (f.exists() && f.lastModified() == ze.getTime()) {
				continue;
			}
			if (!ze.isDirectory()) {
				BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(f), 16386);
				dlength = 0;
				// Copies exactly the entry's declared size. Running out of data first raises
				// "Unexpected end of archive".
				while (dlength != ze.getSize()) {
					if ((length = is.read(buf)) > 0) {
						fos.write(buf, 0, length);
						dlength += length;
					} else if (length == -1) {
						throw new Exception("Unexpected end of archive");
					}
				}
				fos.close();
			} else {
				if (!f.exists() && !f.mkdirs()) {
					throw new Exception("Can't make directory " + f.getAbsolutePath());
				}
			}

			// Stamping the entry time onto the file is what the skip check above compares against
			// on the next install.
			f.setLastModified(ze.getTime());
		}
		
		// make bin files executable
		if (drv_name.length() > 0) {
	
			// File.setExecutable is called by reflection; when that method is absent or returns
			// false, android.os.FileUtils.setPermissions is tried instead, and a failure of either
			// is thrown.
			File lbf = new File(bf_phone, drv_name);
			Method m;
			boolean fl = false;
			try {
				m = lbf.getClass().getMethod("setExecutable", Boolean.TYPE);
				fl = (Boolean) m.invoke(lbf, true);
			} catch(NoSuchMethodException e0) {
			} catch (Exception ex) {
				throw ex;
			}
	
			if (!fl) {
				try {
					Method setPermissions = Class.forName(
							"android.os.FileUtils").getMethod(
							"setPermissions", new Class[] {
									String.class, int.class, int.class, int.class });
					setPermissions.invoke(null, new Object[] {
							lbf.getAbsolutePath(), 0100777, -1, -1 });
				} catch (Exception ex) {
					throw ex;
				}
			}
		}
	
		// commit writes synchronously, so a following driverPackInstalled call sees the new
		// version.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(dt[0], dt[1]);
		editor.commit();
	}
		
	/**
	 * Counts the bytes read and reports the whole-number percentage through the callback only when
	 * it changes. A total of -1 (unknown length) turns reporting off.
	 */
	private class ProgressStream extends BufferedInputStream {
		
		private int total, current, last;
		private ISetupPrinterCallback callback;
		
		public ProgressStream(InputStream in, int length, ISetupPrinterCallback callback) throws IOException {
			super(in, 4096);
			total = length;
			current = 0;
			last = 0;
			this.callback = callback;
		}
		
		@Override
		public int read() throws IOException {
			int d = super.read();
			if (d != -1) {
				current++;
				inform();
			}
			return d;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			// Example: total 200000 and current reaching 50000 reports 25; further reads report
			// again only once the percentage moves to 26.
			int c = super.read(buffer, offset, length);
			current += c;
			inform();
			return c;
		}
		
		private void inform() {
			if (total != -1) {
				int n = current * 100 / total;
				if (n != last) {
					last = n;
					callback.libraryPackInstallationProcess(n);
				}
			}
		}
		
	}
	
	/**
	 * Reads Build.CPU_ABI by reflection and falls back to "arm" when the field is missing or null.
	 */
	public static String getRawCPUABI() {
		String abi = "arm";
		try {
			Field field = android.os.Build.class.getField("CPU_ABI");
			abi = (String) field.get(null);
			if (abi == null) abi = "arm";
		} catch (NoSuchFieldException nsfe) {
		} catch (Exception ex) {
			ex.printStackTrace();
			PrintersManager.reportThrowable(ex);
		}
		
		return abi;
	}
	
	public static String getCPUABI(Context context, boolean check_pie_mode) {
		return getCPUABI(context, check_pie_mode, false);
	}
	
	/**
	 * Builds the ABI tag used in archive names. The base family is arm, mips or x86, and optional
	 * suffixes and prefixes are added in a fixed order. Example: raw "arm64-v8a" with both checks
	 * on and SDK 23 gives "arm_64_pie".
	 */
	public static String getCPUABI(Context context, boolean check_pie_mode, boolean check_64bit_mode) {

		String model = android.os.Build.MODEL;

		String abi;
		String rawAbi = getRawCPUABI();
		if (rawAbi.toLowerCase().indexOf("arm") >= 0) abi = "arm";
		else {
			abi = "mips";
			if (rawAbi.toLowerCase().indexOf("mips") < 0) {
				abi = "x86";
			}
		}

		// indexOf must be greater than zero, so a raw ABI starting with "64" does not count as
		// 64-bit.
		if (check_64bit_mode && rawAbi.indexOf("64") > 0) {
			abi += "_64";
		}
		
		// these models always get the arm libraries
		if (
			"VAP430".equals(model) || 
			"NSZ-GS7/GX70".equals(model) || 
			"NX008HI".equals(model) || 
			"NX008HD8".equals(model) || 
			"NX008HD8G".equals(model) ||
			"PMP5580C".equals(model) || 
			"PMP5770D".equals(model)
		) {
			// Assigning plain "arm" also discards any "_64" added above; the PIE suffix and the
			// prefixes can still follow.
			abi = "arm";
		}

		// check for pie here
		
		try {
			// SDK_INT is read by reflection; a missing field just leaves the suffix off.
			if (check_pie_mode && Build.VERSION.class.getField("SDK_INT").getInt(null) >= 21)
				abi += "_pie";
		} catch (NoSuchFieldException nsfe) {
		} catch (Exception ex) {
			ex.printStackTrace();
			PrintersManager.reportThrowable(ex);
		}

		// check for bb
		try {
			String osName = System.getProperty("os.name");
			if ("qnx".equals(osName)) {
				// The "qnx" prefix is applied before the TV check, so both together give "gtv_bb_"
				// followed by the rest.
				abi = "bb_" + abi;
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		
		// hasSystemFeature is looked up by reflection; if it is not present, no TV prefix is
		// added.
		try {
			Method mtd = PackageManager.class.getMethod("hasSystemFeature", String.class);
			Boolean isTV = (Boolean)mtd.invoke(context.getPackageManager(), "com.google.android.tv");
			if (isTV) {
				abi = "gtv_" + abi;
			}
		} catch (NoSuchMethodException nsfe) {
		} catch (Exception ex) {
			ex.printStackTrace();
			PrintersManager.reportThrowable(ex);
		}
		
		return abi;
	}

	/**
	 * Joins the package name and versionName. The version part is empty when the package lookup
	 * fails.
	 */
	public String getUserAgent() {
		String pm = context.getApplicationInfo().packageName;
		String ver = getVersion();
		return "Android_PrintService_" + pm + "_" + ver;
	}
	
	private String getVersion() {
		String ver = "";
		try {
			PackageInfo info;
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			ver = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		return ver;
	}

	/**
	 * Counts a network that is still connecting as online, so the download may start before the
	 * connection is fully up.
	 */
	public boolean isOnline() {
		// check for network
		ConnectivityManager cMgr = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cMgr.getActiveNetworkInfo();

		return (nInfo != null && nInfo.isConnectedOrConnecting());
	}

}
