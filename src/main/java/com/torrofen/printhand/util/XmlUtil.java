package com.torrofen.printhand.util;

/**
 * The engine's DOM helpers under the name the web-service readers use.
 */
public class XmlUtil extends com.torrofen.printservice.util.XmlUtil {
}
