/*
 * Paper option value with a page size, a printable area and driver parameters. getInstance builds
 * one from an XML element's attributes, scales every length by 72/254, and returns null when the
 * width or height is zero.
 */
package com.torrofen.printservice.data;

import android.graphics.Rect;

import org.w3c.dom.Element;

public class Paper extends PrinterOptionValue {

	public int width;
	public int height;
	public Rect image_area;
	public String drv_params;
	private String originalId;
	
	public Paper(String id, String name, int width, int height, Rect image_area, String drv_params) {
		super(id, name);
		
		this.width = width;
		this.height = height;
		this.image_area = image_area;
		this.drv_params = drv_params;
	}
	
	public void setOriginalId(String originalId) {
		this.originalId = originalId;		
	}

	public String getOriginalId() {
		return originalId;
	}
	
	/**
	 * Updates every field except the id in place.
	 */
	public void changeParams(String name, int width, int height, Rect image_area, String drv_params) {
		setName(name);
		this.width = width;
		this.height = height;
		this.image_area = image_area;
		this.drv_params = drv_params;
	}
	
	public static Paper getInstance(Element in) {
		String id = in.getAttribute("format");
		// Multiplies before dividing, with integer truncation, so 2100 becomes 151200 / 254 = 595.
		// A missing width attribute reads as an empty string, and parseInt throws on it.
		int width = Integer.parseInt(in.getAttribute("width")) * 72 / 254;
		int height = Integer.parseInt(in.getAttribute("height")) * 72 / 254;
		String area_x = in.getAttribute("area-x");
		String area_y = in.getAttribute("area-y");
		String area_width = in.getAttribute("area-width");
		String area_height = in.getAttribute("area-height");
		
		// Without area attributes, the printable area defaults to the full page at the origin.
		int ax = 0, ay = 0, aw = width, ah = height;
		if (area_x != null && area_x.length() != 0) {
			ax = Integer.parseInt(area_x) * 72 / 254;
		}
		if (area_y != null && area_y.length() != 0) {
			ay = Integer.parseInt(area_y) * 72 / 254;
		}
		if (area_width != null && area_width.length() != 0) {
			aw = Integer.parseInt(area_width) * 72 / 254;
		}
		if (area_height != null && area_height.length() != 0) {
			ah = Integer.parseInt(area_height) * 72 / 254;
		}
		// area-y is counted from the bottom edge while the rect's y grows downward: height 842, ay
		// 10 and ah 800 give top 32 and bottom 832.
		Rect image_area = new Rect(ax, (height - ah - ay), ax + aw, height - ay);
		
		boolean custom = "true".equals(in.getAttribute("custom"));
 		String name = "";
 		if (in.hasAttribute("name")) {
 			name = in.getAttribute("name");
 		}

 		// Format 256 is always treated as custom; the flag is stored in drv_params as the string
 		// "true" or "false".
 		if ("256".equals(id)) {
			custom = true;
		}
 		
		Paper paper = null;
		if (width != 0 && height != 0) {
			paper = new Paper(id, name, width, height, image_area, String.valueOf(custom));
		}
		
		return paper;
	}
	
}
