/*
 * Paper-tray option value. getInstance takes the id from the bin attribute and the name from the
 * name attribute, or else from XmlUtil.getNodeValue of the element, and sets empty drv_params.
 */
package com.torrofen.printservice.data;

import org.w3c.dom.Element;

public class Tray extends PrinterOptionValue {

	public String drv_params;
	
	public Tray(String id, String name, String drv_params) {
		super(id, name);
		
		this.drv_params = drv_params;
	}
	
	public static Tray getInstance(Element in) {
		String id = in.getAttribute("bin");
		
		String name = "";
		if (in.hasAttribute("name")) {
			name = in.getAttribute("name");
		} else {
			name = XmlUtil.getNodeValue(in);
		}
		
		Tray tray = new Tray(id, name, "");
		
		return tray;
	}
	
}
