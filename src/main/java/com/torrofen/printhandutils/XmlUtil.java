package com.torrofen.printhandutils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM helpers for the small XML files the app keeps (the settings file).
 */
public class XmlUtil {

	private static DocumentBuilder newBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document newDocument() throws Exception {
		return newBuilder().newDocument();
	}

	public static Document getDocument(File file) throws Exception {
		return newBuilder().parse(file);
	}

	/** Adds an empty child element and returns it. */
	public static Element appendElement(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	/** Adds a child element holding the text and returns it. */
	public static Element appendElement(Element parent, String name, String text) {
		Element element = appendElement(parent, name);
		element.appendChild(parent.getOwnerDocument().createTextNode(text));
		return element;
	}

	/** The text of the first element of that name inside the node, or null when there is none. */
	public static String getFirstNodeValue(Node parent, String name) {
		Element element = getFirstElement(parent, name);
		return element == null ? null : element.getTextContent();
	}

	/** The first element of that name inside the node, at any depth, or null. */
	public static Element getFirstElement(Node parent, String name) {
		NodeList found;
		if (parent instanceof Element) {
			found = ((Element) parent).getElementsByTagName(name);
		} else if (parent instanceof Document) {
			found = ((Document) parent).getElementsByTagName(name);
		} else {
			return getChild(parent, name);
		}
		return found.getLength() > 0 ? (Element) found.item(0) : null;
	}

	/** The first child element of that name, or null. */
	public static Element getChild(Node parent, String name) {
		if (parent == null) {
			return null;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	public static Element addChild(Element parent, String name) {
		return appendElement(parent, name);
	}

	public static Element addTextChild(Element parent, String name, String text) {
		return appendElement(parent, name, text);
	}

	public static Document getDocument(InputStream stream) throws Exception {
		return newBuilder().parse(stream);
	}

	public static Document parse(InputStream stream) throws Exception {
		return getDocument(stream);
	}

	public static void write(Document document, OutputStream out) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(document), new StreamResult(out));
		out.flush();
	}

	public static void writeDocument(Document document, File file) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} finally {
			out.close();
		}
	}
}
