package app.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static DOM helpers. Element paths may be dotted ("owner.name" is the "name" child of the "owner"
 * child); an empty path means the element itself. Only direct children are matched at each step,
 * except in findElement, which searches all descendants.
 */
public class XmlParser {

	private static DocumentBuilder newBuilder() {
		try {
			// Each call builds a new factory and builder, so no builder is shared between threads.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parse failures are thrown unchecked as IllegalArgumentException; read failures as they come.
	 */
	public static Document parse(InputStream in) {
		try {
			return newBuilder().parse(in);
		} catch (org.xml.sax.SAXException e) {
			// Only malformed input becomes IllegalArgumentException, which lets callers tell it
			// apart from a read failure (IllegalStateException).
			throw new IllegalArgumentException("malformed XML", e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document parse(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return parse(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// in stays null when the file cannot be opened, and closeQuietly skips null. The
			// stream is closed whether parsing succeeds or throws.
			closeQuietly(in);
		}
	}

	public static Document parseDocument(File file) {
		return parse(file);
	}

	public static Document newDocument() {
		return newBuilder().newDocument();
	}

	/**
	 * Reads a document kept in the app's private files; a missing one throws FileNotFoundException.
	 */
	public static Document loadDocument(Context context, String name) throws IOException {
		// Opened outside the try, so if opening throws there is nothing to close.
		InputStream in = context.openFileInput(name);
		try {
			return parse(in);
		} finally {
			closeQuietly(in);
		}
	}

	public static void saveDocument(Context context, Document document, String name) throws IOException {
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			write(document, out);
		} finally {
			// Closed even when writing fails. An exception from close then replaces the one from
			// the write.
			out.close();
		}
	}

	public static void saveDocument(Document document, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			write(document, out);
		} finally {
			out.close();
		}
	}

	private static void write(Document document, OutputStream out) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Declares the encoding of the written bytes, so loadDocument and parse read them back
			// the same way.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (javax.xml.transform.TransformerException e) {
			// Transformer failures surface as IOException, so callers of saveDocument handle a
			// single exception type.
			throw new IOException(e);
		}
	}

	/**
	 * The first child element with this tag name, or null (also for a null parent).
	 */
	public static Element findChild(Node parent, String name) {
		if (parent == null) {
			return null;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0, n = children.getLength(); i < n; i++) {
			Node child = children.item(i);
			// Text, comment and other non-element nodes are skipped. Matching compares the full
			// node name exactly, prefix included, and is case-sensitive.
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	public static Element getChild(Node parent, String name) {
		return findChild(parent, name);
	}

	/**
	 * Depth-first search below node (node itself excluded) for the first element with this name.
	 */
	public static Node findElement(Node node, String name) {
		if (node == null) {
			return null;
		}
		NodeList children = node.getChildNodes();
		for (int i = 0, n = children.getLength(); i < n; i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Pre-order: a matching child wins over anything in its own subtree and over later
			// siblings.
			if (name.equals(child.getNodeName())) {
				return child;
			}
			// Recursion depth grows with the nesting depth of the document.
			Node found = findElement(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Walks a dotted path of child elements; null when a step is missing.
	 */
	private static Node walk(Node node, String path) {
		if (path == null || path.length() == 0) {
			return node;
		}
		// split drops a trailing dot ("a." walks "a" only). An empty step, as in "a..b", matches
		// no element, so the walk returns null.
		for (String step : path.split("\\.")) {
			node = findChild(node, step);
			if (node == null) {
				return null;
			}
		}
		return node;
	}

	/**
	 * The text held directly by an element (the text of its child elements is not included).
	 */
	public static String readElementText(Node element) {
		StringBuilder sb = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0, n = children.getLength(); i < n; i++) {
			Node child = children.item(i);
			// Only direct text and CDATA are read. Text inside child elements or entity-reference
			// nodes is not included.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString();
	}

	/**
	 * The own text of the element at the dotted path, or null when the path does not exist.
	 */
	public static String getChildText(Node node, String path) {
		Node target = walk(node, path);
		return target == null ? null : readElementText(target);
	}

	public static String getValue(Node node, String path) {
		return getChildText(node, path);
	}

	/**
	 * Sets the own text of the element at the dotted path, creating the missing elements on the way.
	 * A null value writes nothing, so it reads back as null.
	 */
	public static void setChildText(Element element, String path, String value) {
		// Checked first, so no elements are created for a null value.
		if (value == null) {
			return;
		}
		Element target = element;
		if (path != null && path.length() > 0) {
			for (String step : path.split("\\.")) {
				// The first existing element of each name is reused, so only missing steps are
				// created.
				Element next = findChild(target, step);
				if (next == null) {
					next = createChild(target, step);
				}
				target = next;
			}
		}
		NodeList children = target.getChildNodes();
		// Walks backwards because removing a node shifts the live NodeList. Child elements stay in
		// place.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				target.removeChild(child);
			}
		}
		// The new text goes after any remaining child elements, so mixed content ends up with its
		// text last.
		target.appendChild(target.getOwnerDocument().createTextNode(value));
	}

	public static void setValue(Element element, String path, String value) {
		setChildText(element, path, value);
	}

	/**
	 * Appends a new child element, also when one of that name exists.
	 */
	public static Element createChild(Element parent, String name) {
		// Created from the parent's own document, because a node of another document cannot be
		// appended.
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	public static Element addChild(Element parent, String name) {
		return createChild(parent, name);
	}

	public static Element addElement(Element parent, String name) {
		return createChild(parent, name);
	}

	public static Element appendElement(Element parent, String name) {
		return createChild(parent, name);
	}

	/**
	 * Appends a new child element holding the text; a null text leaves it empty.
	 */
	public static Element addTextChild(Element parent, String name, String text) {
		Element child = createChild(parent, name);
		if (text != null) {
			// An empty string still adds an empty text node.
			child.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		return child;
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				// The data has already been read or the stream never opened, so a close failure
				// cannot change the result.
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
