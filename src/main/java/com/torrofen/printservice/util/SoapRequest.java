package com.torrofen.printservice.util;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.common.XmlParser;

/**
 * Builder for SOAP XML envelopes.
 * Constructs SOAP request messages with method-specific body elements and can
 * wrap existing SOAP documents to locate elements within the SOAP body
 * (soap:Envelope > soap:Body).
 */
public class SoapRequest {
    
    Document document;
    Element body;
    String methodName;

    /**
     * Create a new SOAP request document with the given method and parameters.
     *
     * @param methodName the SOAP method name to wrap in the envelope body
     * @param intermediate the intermediate element nested inside the method element
     * @param param the deepest element appended before attributes are set, or null
     */
    public SoapRequest(String methodName, String intermediate, String param) {
        this.methodName = methodName;
        String xmlTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body></soap:Body></soap:Envelope>";
        document = XmlParser.parse(new ByteArrayInputStream(xmlTemplate.getBytes()));
        Element bodyElement = (Element) document.getDocumentElement().getFirstChild();
        Element methodElement = XmlParser.appendElement(bodyElement, methodName);
        methodElement.setAttribute("xmlns", "http://www.printeranywhere.com/");
        Element intermediateElement = XmlParser.appendElement(methodElement, intermediate);
        if (param != null) {
            body = XmlParser.appendElement(intermediateElement, param);
            body.setAttribute("xmlns", "");
        } else {
            body = intermediateElement;
        }
    }
    
    public Element getBody() {
        return body;
    }

    /**
     * Wrap an existing SOAP document, locating the specified
     * intermediate and parameter elements within the SOAP body.
     *
     * @param methodName the SOAP method name
     * @param intermediate the intermediate element to locate within the body
     * @param param the parameter element nested inside the intermediate element, or null
     * @param doc the parsed SOAP document
     */
    SoapRequest(String methodName, String intermediate, String param, Document doc) {
        this.methodName = methodName;
        document = doc;
        Element bodyElement = (Element) document.getDocumentElement().getFirstChild();
        body = (Element) XmlParser.findElement(bodyElement.getFirstChild(), intermediate);
        if (param != null) {
            body = (Element) XmlParser.findElement(body, param);
        }        
    }
    
}
