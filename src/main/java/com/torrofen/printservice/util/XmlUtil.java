package com.torrofen.printservice.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM helpers of the print engine: building, reading and writing the small XML documents it keeps
 * (printers, settings) and exchanges with print servers.
 */
public class XmlUtil {

	/**
	 * Only static helpers are used. The constructor is protected, so subclasses can still be
	 * declared.
	 */
	protected XmlUtil() {
	}

	private static DocumentBuilder newBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, node names and getElementsByTagName match the name as
			// written, including any prefix.
			factory.setNamespaceAware(false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Rethrown unchecked, so callers don't have to declare it.
			throw new IllegalStateException(e);
		}
	}

	public static Document newDocument() {
		return newBuilder().newDocument();
	}

	public static Document getDocument(InputStream in) throws IOException {
		try {
			return newBuilder().parse(in);
		} catch (org.xml.sax.SAXException e) {
			// Parse errors surface as IOException, the only checked exception these methods
			// declare.
			throw new IOException(e);
		}
	}

	public static Document getDocument(File file) throws IOException {
		// The file is closed even when parsing fails.
		InputStream in = new FileInputStream(file);
		try {
			return getDocument(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Parses XML text.
	 */
	public static Document getDocument(String xml) throws IOException {
		// The text is passed as UTF-8 bytes. An XML declaration naming another encoding makes the
		// parser read those bytes in that encoding.
		return getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	public static Document parse(InputStream in) throws IOException {
		return getDocument(in);
	}

	private static Document ownerOf(Node node) {
		// A Document has no owner document, so it creates nodes itself.
		return node instanceof Document ? (Document) node : node.getOwnerDocument();
	}

	/**
	 * Adds an empty child element (to an element, or as the root of a document) and returns it.
	 */
	public static Element appendElement(Node parent, String name) {
		Element element = ownerOf(parent).createElement(name);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Adds a child element holding the text (none for null) and returns it.
	 */
	public static Element appendElement(Node parent, String name, String text) {
		Element element = appendElement(parent, name);
		if (text != null) {
			element.appendChild(ownerOf(parent).createTextNode(text));
		}
		return element;
	}

	/**
	 * Same as appendElement(parent, name).
	 */
	public static Element addChild(Node parent, String name) {
		return appendElement(parent, name);
	}

	/**
	 * Same as appendElement(parent, name, text).
	 */
	public static Element addTextChild(Node parent, String name, String text) {
		return appendElement(parent, name, text);
	}

	/**
	 * The first child element of that name, or null.
	 */
	public static Element getChild(Node parent, String name) {
		if (parent == null) {
			return null;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Matches only direct children whose exact name matches. Text and comment nodes are
			// skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * The first element of that name below the node, at any depth, or null.
	 */
	public static Element getFirstElement(Node parent, String name) {
		if (parent == null) {
			return null;
		}
		// Only a Document or Element is searched, and any other node gives null. Matches come in
		// document order, so item 0 is the first in a depth-first walk.
		NodeList list = parent instanceof Document ? ((Document) parent).getElementsByTagName(name)
				: parent instanceof Element ? ((Element) parent).getElementsByTagName(name) : null;
		if (list == null || list.getLength() == 0) {
			return null;
		}
		return (Element) list.item(0);
	}

	/**
	 * The text of the first element of that name below the node, or null.
	 */
	public static String getFirstNodeValue(Node parent, String name) {
		Element element = getFirstElement(parent, name);
		return element == null ? null : getNodeValue(element);
	}

	/**
	 * The text the node holds.
	 */
	public static String getNodeValue(Node node) {
		if (node == null) {
			return null;
		}
		// For an element, this joins the text of all descendants. It is an empty string when there
		// is none.
		return node.getTextContent();
	}

	public static void writeDocument(Document document, OutputStream out) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Indentation adds whitespace text nodes when the file is read back.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
			// The stream is flushed but not closed. The caller still owns it.
			out.flush();
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Same as writeDocument.
	 */
	public static void write(Document document, OutputStream out) throws IOException {
		writeDocument(document, out);
	}
}
