package com.torrofen.printhand.util;

import org.w3c.dom.Document;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the XML answers of web services into DOM documents.
 */
public class XmlUtil {

	public static Document getDocument(InputStream stream) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
	}
}
