package com.torrofen.printhandutils;

import org.w3c.dom.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The engine's DOM helpers under the name the app's settings use, with writing to a file.
 */
public class XmlUtil extends com.torrofen.printservice.util.XmlUtil {

	/**
	 * FileOutputStream creates or truncates the file.
	 */
	public static void writeDocument(Document document, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			writeDocument(document, out);
		} finally {
			// The stream is closed even when writing throws, and the exception still reaches the
			// caller.
			out.close();
		}
	}
}
