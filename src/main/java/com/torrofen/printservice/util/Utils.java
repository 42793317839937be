/*
 * Static helpers that store the current printer and the recent-printer list as XML through
 * FileUtils, turn an imported printer-list file into those two stores, find cache and file
 * directories, ask the runtime to release memory through reflection, and take the host out of
 * connection strings. The static context field is passed to every FileUtils call, so it must be
 * set before any of those methods runs. Each store is written and read under the same name as its
 * root element: "currentPrinter" for the current printer and "recentPrinters" for the recent list.
 */
package com.torrofen.printservice.util;

import android.content.Context;
import android.os.Build;

import com.torrofen.printservice.util.XmlUtil;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.secure.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {
	
	private static final boolean DEBUG_SCAN_LOG = false;
	
	/**
	 * Application context handed to every FileUtils call in this class; it must be assigned before
	 * any load, save or directory method is used.
	 */
	public static Context context;
	private static final String ELEMENT_CURRENT_PRINTER = "currentPrinter";
	public static final String ELEMENT_RECENT_PRINTERS = "recentPrinters";
	
	/**
	 * Root path used by getTempDir to build its fallback cache directory when no external cache
	 * directory is available.
	 */
	public static String ext_storage_root;
	
	/**
	 * Writes a document whose root element is currentPrinter. A null printer leaves the root
	 * empty, and loadCurrentPrinters reads that back as null. The cast means the argument must be
	 * a libpack Printer, or the write is skipped with the error printed.
	 */
	public static void saveCurrentPrinter(com.torrofen.printservice.Printer currentPrinter) {
		try {
			Document doc = XmlUtil.newDocument();
			Element elementCurrentPrinter = doc.createElement(ELEMENT_CURRENT_PRINTER);
			doc.appendChild(elementCurrentPrinter);
			
			if (currentPrinter != null) {
				((Printer) currentPrinter).toXml(elementCurrentPrinter);
			}
			
			FileUtils.putXmlData(context, doc, "currentPrinter");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every non-null printer serialises itself under the single recentPrinters root, in list
	 * order; null entries are skipped.
	 */
	public static void saveRecentPrintersList(LinkedList<com.torrofen.printservice.Printer> listRecentPrinters) {
		try {
			Document doc = XmlUtil.newDocument();
			Element elementRecentPrinters = doc.createElement(ELEMENT_RECENT_PRINTERS);
			doc.appendChild(elementRecentPrinters);
			
			for (com.torrofen.printservice.Printer currentPrinter : listRecentPrinters) {
				if (currentPrinter != null) {
					((Printer) currentPrinter).toXml(elementRecentPrinters);
				}
			}
			
			FileUtils.putXmlData(context, doc, "recentPrinters");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Never returns null. A missing store is ignored silently and other errors are printed, giving
	 * an empty list. Printers are read only when exactly one recentPrinters root exists, and each
	 * element child becomes one Printer while text and whitespace nodes are skipped.
	 */
	public static LinkedList<com.torrofen.printservice.Printer> loadRecentPrintersList() {
		LinkedList<com.torrofen.printservice.Printer> listRecentPrinters = new LinkedList<com.torrofen.printservice.Printer>();
		try {
			Document doc = FileUtils.getXmlData(context, ELEMENT_RECENT_PRINTERS);
			NodeList elementsNodeList = doc.getElementsByTagName(ELEMENT_RECENT_PRINTERS);
			int count = elementsNodeList.getLength();
			if (count == 1) {
				NodeList printersNodeList = elementsNodeList.item(0).getChildNodes();
				int printersCount = printersNodeList.getLength();
				for (int j = 0; j < printersCount; j++) {
					if (printersNodeList.item(j).getNodeType() == Document.ELEMENT_NODE) {
						com.torrofen.printservice.Printer currentPrinter = new Printer((Element) printersNodeList.item(j));
						listRecentPrinters.add(currentPrinter);
					}
				}
			}
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listRecentPrinters;
	}
	
	/**
	 * Each element child overwrites currentPrinter, so if several exist the last one wins. Returns
	 * null when the store is missing, empty or unreadable.
	 */
	public static com.torrofen.printservice.Printer loadCurrentPrinters() {
		com.torrofen.printservice.Printer currentPrinter = null;
		try {
			Document doc = FileUtils.getXmlData(context, ELEMENT_CURRENT_PRINTER);
			NodeList elementsNodeList = doc.getElementsByTagName(ELEMENT_CURRENT_PRINTER);
			int count = elementsNodeList.getLength();
			if (count == 1) {
				NodeList printersNodeList = elementsNodeList.item(0).getChildNodes();
				int printersCount = printersNodeList.getLength();
				for (int j = 0; j < printersCount; j++) {
					if (printersNodeList.item(j).getNodeType() == Document.ELEMENT_NODE) {
						currentPrinter = new Printer((Element) printersNodeList.item(j));
					}
				}
			}
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentPrinter;
	}
	
	/**
	 * Rebuilds both stores from an exported list and overwrites whatever they held. The finally
	 * block deletes the source file whether or not the import succeeded.
	 */
	public static void loadPrintersFromFile(File printers) {
		try {
			Document documentCurrentPrinter = XmlUtil.newDocument();
			Element printer_list = documentCurrentPrinter.createElement("currentPrinter");
			documentCurrentPrinter.appendChild(printer_list);

			Document documentRecentPrinters = XmlUtil.newDocument();
			Element recent_printer_list = documentRecentPrinters.createElement("recentPrinters");
			documentRecentPrinters.appendChild(recent_printer_list);

			Document doc = XmlUtil.getDocument(printers);
			NodeList printersNodeList = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < printersNodeList.getLength(); i++) {
				Node n = printersNodeList.item(i);
				if (n.getNodeType() == Document.ELEMENT_NODE) {
					String name = XmlUtil.getFirstNodeValue(n, "name");
					String model = XmlUtil.getFirstNodeValue(n, "model");
					String protocol = XmlUtil.getFirstNodeValue(n, "protocol").toUpperCase();
					String ip = XmlUtil.getFirstNodeValue(n, "ip");
					String port = XmlUtil.getFirstNodeValue(n, "port");
					String queue = XmlUtil.getFirstNodeValue(n, "queue");
					String owner = XmlUtil.getFirstNodeValue(n, "owner");
					boolean current = Boolean.parseBoolean(XmlUtil.getFirstNodeValue(n, "current"));
					// The index counts every child node, including text nodes, so ids are unique
					// within the file but not consecutive; for example "xml_printer1id".
					String id = "xml_printer" + i + "id";
					String connectionString = "";
					// Gives the queue a leading slash, so "print" becomes "/print"; an empty queue
					// stays empty, so the connection string ends at the port.
					if (queue.length() > 0 && !queue.startsWith("/")) {
						queue = '/' + queue;
					}

					if("RAW".equals(protocol)) {
						id += "._pdl-datastream._tcp.local.";
						connectionString = "pdl://" + ip + ":" + port + queue;
					} else if("LPD".equals(protocol)) {
						id += "._printer._tcp.local.";
						connectionString = "lpd://" + ip + ":" + port + queue;
					} else if("IPP".equals(protocol)) {
						id += "._ipp._tcp.local.";
						connectionString = "ipp://" + ip + ":" + port + queue;
					} else if("BJNP".equals(protocol)) {
						id += "._canon-bjnp1._tcp.local.";
						connectionString = "bjnp://" + ip + ":" + port + queue;
					} else if("WRPT".equals(protocol)) {
						id += "._wprt._tcp.local.";
						connectionString = "wrpt://" + ip + ":" + port + queue;
					}

					// Printers marked current go to the currentPrinter store and all others go to
					// the recent list.
					Element currentPrinter = XmlUtil.appendElement(current ? printer_list : recent_printer_list, "printer");
					XmlUtil.appendElement(currentPrinter, "id", id);
					// imported printer type
					XmlUtil.appendElement(currentPrinter, "type", String.valueOf(7));
					XmlUtil.appendElement(currentPrinter, "title", name);
					XmlUtil.appendElement(currentPrinter, "model", model);
					XmlUtil.appendElement(currentPrinter, "owner.name", owner);
					XmlUtil.appendElement(currentPrinter, "transport_type.id", id);
					XmlUtil.appendElement(currentPrinter, "transport_type.name", protocol);
					XmlUtil.appendElement(currentPrinter, "transport_type.connectionString", connectionString);
				}
			}
			
			FileUtils.putXmlData(context, documentCurrentPrinter, "currentPrinter");
			FileUtils.putXmlData(context, documentRecentPrinters, "recentPrinters");
			
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		} finally {
			printers.delete();
		}
	}
	
	/**
	 * Reads SDK_INT reflectively and, when it is 8 or more, calls Context.getExternalCacheDir
	 * reflectively. A missing field or method, an exception, or a null directory leads to the
	 * fallback ext_storage_root + "/PrintService/cache". The directory is created if it does not
	 * exist.
	 */
	public static File getTempDir() {
		File f = null;
		
		boolean fl = false;
		try {
			fl = Build.VERSION.class.getField("SDK_INT").getInt(null) >= /*Build.VERSION_CODES.FROYO*/8;
		} catch (NoSuchFieldException ex) {
		} catch (Exception ex) {
			ex.printStackTrace();
			PrintersManager.reportThrowable(ex);
		}
		if (fl) {
			try {
				Method mtd = Context.class.getMethod("getExternalCacheDir");
				f = (File) mtd.invoke(context);
			} catch (NoSuchMethodException ex) {
			} catch (Exception ex) {
				ex.printStackTrace();
				PrintersManager.reportThrowable(ex);
			}
		}
		if (f == null) {
			f = new File(ext_storage_root + "/PrintService/cache");
		}
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}
	
	public static File getFilesDirExt(String nm) {
		return FileUtils.getFilesDirExt(context, nm);
	}
	
	public static File getFilesDirInt(String nm) {
		return FileUtils.getFilesDirInt(context, nm);
	}
	
	public static void clearExternalBytesAllocated() {
		// reflective equivalent of VMRuntime.getRuntime().trackExternalFree(getExternalBytesAllocated())
		Class<?> rc = null;
		try {
			rc = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException ex) {
		}
		if (rc != null) {
			try {
				Method m = rc.getMethod("getRuntime");
				Object ro = m.invoke(null);
				m = rc.getMethod("getExternalBytesAllocated");
				Object em = m.invoke(ro);
				m = rc.getMethod("trackExternalFree", long.class);
				m.invoke(ro, em);
			} catch (Exception ex) {
				ex.printStackTrace();
				PrintersManager.reportThrowable(ex);
			}
		}
	}

	/**
	 * Asks the VMRuntime, when that class exists, to clear soft references and finalize
	 * synchronously. It then runs gc and finalization, and calls System.gc twice, with a 100 ms
	 * pause before each.
	 */
	public static void freeMem() {
		Class<?> rc = null;
		try {
			rc = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException ex) {
		}
		if (rc != null) {
			try {
				Method m = rc.getMethod("getRuntime");
				Object ro = m.invoke(null);
				m = rc.getMethod("gcSoftReferences");
				m.invoke(ro);
				m = rc.getMethod("runFinalizationSync");
				m.invoke(ro);
			} catch (Exception exx) {
				exx.printStackTrace();
				PrintersManager.reportThrowable(exx);
			}
		}

		// Runs whether or not the reflective step succeeded or the class exists at all.
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
		try {
			Thread.sleep(100);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		System.gc();
		try {
			Thread.sleep(100);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		System.gc();
	}
	
	public static void scanDebugLog(String tag, String msg) {
	}
	
	public static String extractIpAddress(String connector) {
		String result;
		// SANE connection strings use their own format, so the host is taken out by SaneNative.
		if (connector.startsWith("sane://")) {
			result = SaneNative.extractIPfromSaneString(connector);
		} else {
			int offset = 4;
			int start = connector.indexOf("://[");
			if (start < 0) {
				start = connector.indexOf("://");
				offset = 3;
			}
			int end = connector.indexOf("]", start + offset);
			if (end < 0) {
				end = connector.indexOf(":", start + offset);
			}
			if (end < 0) {
				end = connector.indexOf("/", start + offset);
			}
			if (end < 0) {
				end = connector.length();
			}
			result = connector.substring(start + offset, end);
		}
		return result;
	}
	
}
