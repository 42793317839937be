/*
 * Stores the current printer and the recent-printer list as two small XML files in the app's
 * private storage and reads them back. loadPrintersFromFile turns an imported printer list into
 * those same two files, so later calls to loadCurrentPrinters or loadRecentPrintersList return the
 * imported entries. The remaining helpers find or create cache and files directories, falling back
 * to paths under ext_storage_root, and ask the runtime to free memory. Platform APIs are reached
 * through reflection, so these helpers still run where those APIs are absent.
 */
package com.torrofen.printservice.core;

import android.content.Context;

import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.data.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {
	/**
	 * Used for private file access and for external directory lookups, so it has to be set before
	 * any of those methods is called.
	 */
	public static Context context;
	/**
	 * Base for the fallback directories when no external cache or files directory is obtained;
	 * "/PrintService/cache" or "/PrintService/files" is appended to it.
	 */
	public static String ext_storage_root;
	private static final boolean DEBUG_SCAN_LOG = false;

	/**
	 * Used both as the XML root element name and as the private file name, for the current printer
	 * here and for the recent list below.
	 */
	private static final String ELEMENT_CURRENT_PRINTER = "currentPrinter";
	private static final String ELEMENT_RECENT_PRINTERS = "recentPrinters";
	
	/**
	 * Overwrites the currentPrinter file. A null printer writes an empty root element, which
	 * loadCurrentPrinters reads back as null. Any failure is printed and swallowed, so the caller
	 * gets no signal that nothing was saved.
	 */
	public static void saveCurrentPrinter(IPrinter printer) {
        try {
            Document doc = XmlUtil.newDocument();
            Element currentPrinterElement = doc.createElement(ELEMENT_CURRENT_PRINTER);
            doc.appendChild(currentPrinterElement);
            // The printer writes its own XML under the root; an IPrinter that is not a Printer
            // makes the cast throw, and the catch below takes it.
            if (printer != null) ((Printer) printer).writeXmlElement(currentPrinterElement);
            FileOutputStream fos = context.openFileOutput(ELEMENT_CURRENT_PRINTER, Context.MODE_PRIVATE);
            XmlUtil.writeDocument(doc, fos);
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	/**
	 * Writes entries in iteration order, so loadRecentPrintersList restores the same order. Null
	 * entries are skipped. A null list throws inside the try before the file is opened, so the
	 * saved file stays as it was.
	 */
	public static void saveRecentPrintersList(LinkedList<IPrinter> listRecentPrinters) {
		try {
			Document doc = XmlUtil.newDocument();
			Element recentPrintersElement = doc.createElement(ELEMENT_RECENT_PRINTERS);
			doc.appendChild(recentPrintersElement);
			
			for (IPrinter printer : listRecentPrinters) {
				if (printer != null) ((Printer) printer).writeXmlElement(recentPrintersElement);
			}
			
			FileOutputStream fos = context.openFileOutput(ELEMENT_RECENT_PRINTERS, Context.MODE_PRIVATE);
            XmlUtil.writeDocument(doc, fos);
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
	
	}

	/**
	 * Never returns null: a missing file, a parse error or a document without exactly one
	 * recentPrinters element all give an empty list. If building a Printer fails partway, the
	 * printers read before the failure are still returned.
	 */
	public static LinkedList<IPrinter> loadRecentPrintersList() {
		LinkedList<IPrinter> listRecentPrinters = new LinkedList<IPrinter>();
		
		try {
            FileInputStream fis = context.openFileInput(ELEMENT_RECENT_PRINTERS);
			Document doc = XmlUtil.getDocument(fis);
			fis.close();
			
			NodeList elementsNodeList = doc.getElementsByTagName(ELEMENT_RECENT_PRINTERS);
			int count = elementsNodeList.getLength();
			if (count == 1) {
				NodeList printersNodeList = elementsNodeList.item(0).getChildNodes();
				int printersCount = printersNodeList.getLength();
				for (int j = 0; j < printersCount; j++) {
					// Skips text nodes such as whitespace between entries, so only element
					// children become Printer objects.
					if (printersNodeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
						IPrinter printer = new Printer((Element) printersNodeList.item(j));
						listRecentPrinters.add(printer);
					}
				}
				return listRecentPrinters;
			}
			
            return listRecentPrinters;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

		} catch (Exception e) {
            e.printStackTrace();
        }
		
		return listRecentPrinters;
	}

	/**
	 * Returns null when the file is missing or unreadable, or when the root holds no element. If
	 * several printer elements are present, each one replaces the previous, so the last one wins.
	 */
	public static IPrinter loadCurrentPrinters() {
		IPrinter currentPrinter = null;
		try {
            FileInputStream fis = context.openFileInput(ELEMENT_CURRENT_PRINTER);
			Document doc = XmlUtil.getDocument(fis);
			fis.close();
			
			NodeList elementsNodeList = doc.getElementsByTagName(ELEMENT_CURRENT_PRINTER);
			if (elementsNodeList.getLength() == 1) {
				NodeList printersNodeList = elementsNodeList.item(0).getChildNodes();
				int printersCount = printersNodeList.getLength();
				for (int j = 0; j < printersCount; j++) {
					if (printersNodeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
						currentPrinter = new Printer((Element) printersNodeList.item(j));
					}
				}

				return currentPrinter;
			}

            return currentPrinter;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

		} catch (Exception e) {
            e.printStackTrace();
        }

		return currentPrinter;
	}

	/**
	 * Each element child of the imported root becomes a printer entry. It goes to the
	 * current-printer file when its current child reads true, and to the recent list otherwise.
	 * Both private files are rebuilt from scratch, replacing what was saved before.
	 */
	public static void loadPrintersFromFile(File printers) {
        try {
        	Document currentPrinterDoc = XmlUtil.newDocument();
            Element currentPrinterElement = currentPrinterDoc.createElement(ELEMENT_CURRENT_PRINTER);
            currentPrinterDoc.appendChild(currentPrinterElement);
            
            Document recentPrintersDoc = XmlUtil.newDocument();
            Element recentPrintersElement = recentPrintersDoc.createElement(ELEMENT_RECENT_PRINTERS);
            recentPrintersDoc.appendChild(recentPrintersElement);

            Document doc = XmlUtil.getDocument(printers);
			NodeList printersNodeList = doc.getDocumentElement().getChildNodes();
			// i counts every child node, including any text nodes, so the generated ids need not
			// be consecutive.
			for (int i = 0; i < printersNodeList.getLength(); i++) {
				Node printer = printersNodeList.item(i);
				if (printer.getNodeType() == Node.ELEMENT_NODE) {
					String name = XmlUtil.getFirstNodeValue(printer, "name");
					String model = XmlUtil.getFirstNodeValue(printer, "model");
					String protocol = XmlUtil.getFirstNodeValue(printer, "protocol").toUpperCase();
					String ip = XmlUtil.getFirstNodeValue(printer, "ip");
					String port = XmlUtil.getFirstNodeValue(printer, "port");
					String queue = XmlUtil.getFirstNodeValue(printer, "queue");
					String owner = XmlUtil.getFirstNodeValue(printer, "owner");
					boolean current = Boolean.parseBoolean(XmlUtil.getFirstNodeValue(printer, "current"));

					String id = "xml_printer" + i + "id";
					String connectionString = "";
					
					// Makes the queue a path suffix: a missing queue becomes empty, and "lp1"
					// becomes "/lp1", while "/lp1" stays as it is.
					if (queue == null) {
						queue = "";
					} else if (queue.length() > 0 && !queue.startsWith("/")) {
						queue = "/" + queue;
					}

					if ("RAW".equals(protocol)) {
						id += "._pdl-datastream._tcp.local.";
						connectionString = "pdl://" + ip + ":" + port + queue;

					} else if ("LPD".equals(protocol)) {
						id += "._printer._tcp.local.";
						connectionString = "lpd://" + ip + ":" + port + queue;
						
					} else if ("IPP".equals(protocol)) {
						id += "._ipp._tcp.local.";
						connectionString = "ipp://" + ip + ":" + port + queue;
						
					} else if ("BJNP".equals(protocol)) {
						id += "._canon-bjnp1._tcp.local.";
						connectionString = "bjnp://" + ip + ":" + port + queue;
						
					} else if ("WRPT".equals(protocol)) {
						id += "._wprt._tcp.local.";
						connectionString = "wrpt://" + ip + ":" + port + queue;
					}
					
					// The generated id is also stored as transport_type.id. Several entries
					// flagged current all land under currentPrinter, and loadCurrentPrinters then
					// keeps only the last one.
					Element elementPrinter = XmlUtil.appendElement(current ? currentPrinterElement : recentPrintersElement, "printer");
					XmlUtil.appendElement(elementPrinter, "id",  id);
					XmlUtil.appendElement(elementPrinter, "type",  String.valueOf(7));
					XmlUtil.appendElement(elementPrinter, "title",  name);
					XmlUtil.appendElement(elementPrinter, "model",  model);
					XmlUtil.appendElement(elementPrinter, "owner.name",  owner);
					XmlUtil.appendElement(elementPrinter, "transport_type.id", id);
					XmlUtil.appendElement(elementPrinter, "transport_type.name",  protocol);
					XmlUtil.appendElement(elementPrinter, "transport_type.connectionString",  connectionString);
				}
			}

            // Both files are written even when one of the lists is empty, so an import with no
            // current entry clears the saved current printer.
            FileOutputStream fosCur = context.openFileOutput(ELEMENT_CURRENT_PRINTER, Context.MODE_PRIVATE);
            XmlUtil.writeDocument(currentPrinterDoc, fosCur);
            fosCur.close();
            
			FileOutputStream fosRec = context.openFileOutput(ELEMENT_RECENT_PRINTERS, Context.MODE_PRIVATE);
            XmlUtil.writeDocument(recentPrintersDoc, fosRec);
            fosRec.close();

            return;

        } catch (Exception e) {
            e.printStackTrace();
            PrintersManager.reportThrowable(e);
			
		} finally {
            // Runs after the early return and after any exception, so deletion of the imported
            // file is attempted on every path.
            printers.delete();
        }
	}

	/**
	 * Prefers the app's external cache directory and otherwise uses ext_storage_root +
	 * "/PrintService/cache". The directory is created when it is missing.
	 */
	public static File getTempDir() {
		File f = null;
		
		boolean useExternal = false;
		try {
			// SDK_INT is read reflectively; a missing field is caught and leaves useExternal
			// false, which selects the fallback path.
			if (android.os.Build.VERSION.class.getField("SDK_INT").getInt(null) >= 8) {
				useExternal = true;
			}
		} catch (NoSuchFieldException e) {
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		
		if (useExternal) {
			try {
				Method method = Context.class.getMethod("getExternalCacheDir");
				f = (File) method.invoke(context);
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportThrowable(e);
			}
		}
		
		// Covers both an older platform and a null result from getExternalCacheDir.
		if (f == null) {
			f = new File(ext_storage_root + "/PrintService/cache");
		}
		
		if (!f.exists()) {
			f.mkdirs();
		}
		
		return f;
	}

	/**
	 * Works like getTempDir but for the external files directory, with an optional type
	 * subdirectory. For example, "logs" gives <files>/logs on both the external path and the
	 * fallback path.
	 */
	public static File getFilesDirExt(String type) {
		File f = null;
		
		boolean useExternal = false;
		try {
			if (android.os.Build.VERSION.class.getField("SDK_INT").getInt(null) >= 8) {
				useExternal = true;
			}
		} catch (NoSuchFieldException e) {
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		
		if (useExternal) {
			try {
				Method method = Context.class.getMethod("getExternalFilesDir", String.class);
				// The null is wrapped in an array so that it reaches getExternalFilesDir as its
				// single argument, which asks for the root files directory; type is appended
				// afterwards, as it is for the fallback.
				f = (File) method.invoke(context, new Object[] {null});
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportThrowable(e);
			}
		}
		
		if (f == null) {
			f = new File(ext_storage_root + "/PrintService/files");
		}
		
		if (type != null) {
			f = new File(f, type);
		}
		
		if (!f.exists()) {
			f.mkdirs();
		}
			
		return f;
	}

	/**
	 * Internal-storage counterpart of getFilesDirExt; needs context to be set and creates the type
	 * subdirectory when it is absent.
	 */
	public static File getFilesDirInt(String type) {
		File f = context.getFilesDir();
		
		if (type != null) {
			f = new File(f, type);
		}
		
		if (!f.exists()) {
			f.mkdirs();
		}
	
		return f;
	}

	/**
	 * On a Dalvik runtime, reads the VM's tracked external allocation count and passes that whole
	 * amount to trackExternalFree. On other runtimes the class lookup fails and the method does
	 * nothing.
	 */
	public static void clearExternalBytesAllocated() {
		Class<?> runtimeClass = null;
		try {
			runtimeClass = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
		}

		if (runtimeClass != null) {
			try {
				Method method = runtimeClass.getMethod("getRuntime");
				Object runtime = method.invoke(null);
				
				method = runtimeClass.getMethod("getExternalBytesAllocated");
				Object externalBytes = method.invoke(runtime);

				method = runtimeClass.getMethod("trackExternalFree", long.class);
				method.invoke(runtime, externalBytes);
				
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportThrowable(e);
			}
		}
	}

	/**
	 * Runs the Dalvik-only calls first when the class exists, then standard collection and
	 * finalization, then two more System.gc calls, each after a 100 ms sleep, so the caller blocks
	 * for at least 200 ms.
	 */
	public static void freeMem() {
		Class<?> runtimeClass = null;
		try {
			runtimeClass = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
		}

		if (runtimeClass != null) {
			try {
				Method method = runtimeClass.getMethod("getRuntime");
				Object runtime = method.invoke(null);
				
				method = runtimeClass.getMethod("gcSoftReferences");
				method.invoke(runtime);
				
				method = runtimeClass.getMethod("runFinalizationSync");
				method.invoke(runtime);

			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportThrowable(e);
			}
			
		}

		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
		
		try {
			Thread.sleep(100);
		} catch (Throwable t) {t.printStackTrace();}
		
		System.gc();
		
		try {
			Thread.sleep(100);
		} catch (Throwable t) {t.printStackTrace();}
		
		System.gc();

	}
	
	/**
	 * The body is empty, so calls have no effect.
	 */
	public static void scanDebugLog(String tag, String text) {
	}
	
}
