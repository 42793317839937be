package com.torrofen.printservice.data;

/**
 * The engine's DOM helpers under the name the data classes use.
 */
public class XmlUtil extends com.torrofen.printservice.util.XmlUtil {
	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private XmlUtil() {
	}
}
