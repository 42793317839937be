/*
 * Stores printers as two XML documents through XmlParser: currentPrinter holds the selected
 * printer and recentPrinters holds a list, each under a root element of the same name. Save
 * methods build a whole new document from Printer objects and save it under that name. Load
 * methods rebuild Printer objects from the element children of that root. importPrinters writes
 * both documents at once from an external file, and logging, garbage-collection and URI-host
 * helpers sit alongside.
 */
package com.torrofen.printservice.util;

import android.content.Context;

import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.scan.SaneNative;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.common.XmlParser;

public class PrinterStorage {
	
	/**
	 * Each storage method passes this to XmlParser, so it must be assigned before any of them
	 * runs.
	 */
	public static Context context;
	
	public static void saveCurrentPrinter(Printer printer) {
		try {
			Document xmlDoc = XmlParser.newDocument();
			Element root = xmlDoc.createElement("currentPrinter");
			xmlDoc.appendChild(root);
			// A null printer still saves an empty root, so a later loadCurrentPrinter returns
			// null. A printer that is not the libpack subtype throws ClassCastException, which is
			// caught below before anything is saved.
			if (printer != null) {
				((com.torrofen.printservice.libpack.Printer) printer).toXml(root);
			}
			XmlParser.saveDocument(context, xmlDoc, "currentPrinter");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every element child of the root is parsed, and each one overwrites ret, so the last one
	 * wins. The result is null when the document is missing (no trace printed), when the tag does
	 * not occur exactly once, or when parsing fails.
	 */
	public static Printer loadCurrentPrinter() {
		com.torrofen.printservice.libpack.Printer ret = null;
		Document xmlDoc = null;
		try {
			xmlDoc = XmlParser.loadDocument(context, "currentPrinter");
			NodeList nodes = xmlDoc.getElementsByTagName("currentPrinter");
			if (nodes.getLength() == 1) {
				NodeList children = nodes.item(0).getChildNodes();
				int len = children.getLength();
				for (int i = 0; i < len; i++) {
					if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
						ret = new com.torrofen.printservice.libpack.Printer((Element) children.item(i));
					}
				}
			}
		} catch (FileNotFoundException ee) {
			// skip
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Keeps every element child in document order. A missing document gives an empty list, and a
	 * failure midway keeps the printers added so far, so the result is never null.
	 */
	public static LinkedList<Printer> loadRecentPrinters() {
		LinkedList<Printer> ret = new LinkedList<Printer>();
		Document xmlDoc = null;
		try {
			xmlDoc = XmlParser.loadDocument(context, "recentPrinters");
			NodeList nodes = xmlDoc.getElementsByTagName("recentPrinters");
			if (nodes.getLength() == 1) {
				NodeList children = nodes.item(0).getChildNodes();
				int len = children.getLength();
				for (int i = 0; i < len; i++) {
					if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
						ret.add(new com.torrofen.printservice.libpack.Printer((Element) children.item(i)));
					}
				}
			}
		} catch (FileNotFoundException ee) {
			// skip
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}	
	
	/**
	 * Null entries are skipped. A null list or a non-libpack entry throws inside the try, so only
	 * the stack trace is printed and saveDocument is not reached.
	 */
	public static void saveRecentPrinters(LinkedList<Printer> printers) {
		try {
			Document xmlDoc = XmlParser.newDocument();
			Element root = xmlDoc.createElement("recentPrinters");
			xmlDoc.appendChild(root);
			for (Printer p : printers) {
				if (p != null) {
					((com.torrofen.printservice.libpack.Printer) p).toXml(root);
				}
			}
			XmlParser.saveDocument(context, xmlDoc, "recentPrinters");
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Each element child of the file's root becomes one printer element. It goes under
	 * currentPrinter when its current value parses as true (case-insensitive), and under
	 * recentPrinters otherwise. Both saves come after the loop, so an earlier failure saves
	 * neither document and is reported through PrintersManager. The source file is deleted in
	 * finally, even when the import fails.
	 */
	public static void importPrinters(File file) {
		try {
			Document currentPrinterXml = XmlParser.newDocument();
			Element currentPrinterRoot = currentPrinterXml.createElement("currentPrinter");
			currentPrinterXml.appendChild(currentPrinterRoot);
			Document recentPrintersXml = XmlParser.newDocument();
			Element recentPrinterRoot = recentPrintersXml.createElement("recentPrinters");
			recentPrintersXml.appendChild(recentPrinterRoot);
			Document xmlDoc = null;
			xmlDoc = XmlParser.parseDocument(file);
			Element el = xmlDoc.getDocumentElement();
			NodeList nl = el.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					String name = XmlParser.getValue(n, "name");
					String model = XmlParser.getValue(n, "model");
					// Upper-cased so the branches below match upper-case names; the bluetooth
					// checks lower-case it again.
					String protocol = XmlParser.getValue(n, "protocol").toUpperCase();
					String address = XmlParser.getValue(n, "");
					String port = XmlParser.getValue(n, "port");
					String path = XmlParser.getValue(n, "queue");
					String current = XmlParser.getValue(n, "current");
					String owner = XmlParser.getValue(n, "owner");
					boolean cp = Boolean.parseBoolean(current);
					// i counts every child node, including text between elements, so these ids
					// need not be consecutive.
					String uri ="xml_printer" + i + "";
					String connectionString = address;
					if ("bluetooth".equals(protocol.toLowerCase())) {
						// bluetooth
						uri = name;
					}
					// Queue ipp/print becomes /ipp/print, so it joins the port as :631/ipp/print.
					if (path.length() > 0 && !path.startsWith("/")) {
						path = "/" + path;
					}
					if ("RAW".equals(protocol)) {
						uri += "._pdl-datastream._tcp.local.";
						connectionString = "" + address;
						connectionString += ":" + port + path;
					} else if ("".equals(protocol)) {
						uri += "._printer._tcp.local.";
						connectionString = "" + address;
						connectionString += ":" + port + path;
					} else if ("".equals(protocol)) {
						uri += "._ipp._tcp.local.";
						connectionString = "" + address;
						connectionString += ":" + port + path;
					} else if ("IPPS".equals(protocol)) {
						uri += "._ipps._tcp.local.";
						connectionString = "ipps://" + address;
						connectionString += ":" + port + path;
					} else if ("".equals(protocol)) {
						uri += "._canon-bjnp1._tcp.local.";
						connectionString = "" + address;
						connectionString += ":" + port + path;
					} else if ("".equals(protocol)) {
						uri += "._wprt._tcp.local.";
						connectionString = "" + address;
						connectionString += ":" + port + path;
					} else if ("bluetooth".equals(protocol.toLowerCase())) {
						uri += "._pdl-datastream._bluetooth.local.";					
					} else {
						connectionString = "";
					}
					// If several entries are marked current, each lands under currentPrinter, and
					// loadCurrentPrinter keeps only the last.
					Element recentPrinter = XmlParser.addElement(cp ? currentPrinterRoot : recentPrinterRoot, "printer");
					XmlParser.setValue(recentPrinter, "", uri);
					XmlParser.setValue(recentPrinter, "type", String.valueOf(7));
					XmlParser.setValue(recentPrinter, "title", name);
					XmlParser.setValue(recentPrinter, "model", model);
					XmlParser.setValue(recentPrinter, "owner.name", owner);
					XmlParser.setValue(recentPrinter, "transport_type.id", uri);
					XmlParser.setValue(recentPrinter, "transport_type.name", protocol);
					XmlParser.setValue(recentPrinter, "transport_type.connectionString", connectionString);
				}
			}
			XmlParser.saveDocument(context, currentPrinterXml, "currentPrinter");
			XmlParser.saveDocument(context, recentPrintersXml, "recentPrinters");
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportError(e);
		} finally {
			file.delete();
		}
	}
	
	/**
	 * Engine log line (debug output).
	 */
	public static void log(String tag, String message) {
		// A null message is logged as the text null.
		android.util.Log.d(tag, message == null ? "null" : message);
	}

	/**
	 * Requests collection and finalization three times with two 100 ms sleeps, blocking the
	 * calling thread for about 200 ms.
	 */
	public static void collectGarbage() {
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
		try { Thread.sleep(100); } catch (Throwable ig) { ig.printStackTrace(); }
		System.gc();
		try { Thread.sleep(100); } catch (Throwable ig) { ig.printStackTrace(); }
		System.gc();
	}
	
	public static String extractHostFromUri(String uri) {
		if (uri.startsWith("sane://")) {
			return SaneNative.extractIPfromSaneString(uri);
		}
		int s = uri.indexOf("://[");
		int n = 4;
		if (s < 0) {
			s = uri.indexOf("://");
			n = 3;
		}
		s += n;
		int e = uri.indexOf("]", s);
		if (e < 0) {
			e = uri.indexOf(":", s);
		}
		if (e < 0) {
			e = uri.indexOf("/", s);
		}
		if (e < 0) {
			e = uri.length();
		}
		return uri.substring(s, e);
	}
	
	public static void placeholder(String email, String transactionSuccessId) { }
	
}
