/*
 * Paper tray with a fixed display name, created from an XML element by getInstance.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.util.XmlUtil;

import org.w3c.dom.Element;

public class TrayFixedName extends Tray {
	
	private String name;

	public TrayFixedName(String id, String name, String drv_params) {
		super(null, id, 0, drv_params);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The id comes from the bin attribute. The name comes from the name attribute if present,
	 * otherwise from the element's node value through XmlUtil. drv_params is always empty.
	 */
	public static TrayFixedName getInstance(Element in) {
		String id = in.getAttribute("bin");
		String name;
		if (in.hasAttribute("name")) {
			name = in.getAttribute("name");
		} else {
			name = XmlUtil.getNodeValue(in);
		}
		return new TrayFixedName(id, name, "");
	}

}
