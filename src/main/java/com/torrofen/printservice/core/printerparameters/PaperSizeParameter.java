package com.torrofen.printservice.core.printerparameters;

import android.content.Context;
import android.graphics.Rect;

import org.w3c.dom.Element;

/**
 * A paper size. Width, height and the printable image area are in 1/72 inch points; params is
 * the driver's own text for the size.
 */
public class PaperSizeParameter extends ParameterValue {
	/**
	 * The fields are public and mutable; drivers read width, height and params directly.
	 */
	public int width;
	public int height;
	public Rect imageArea;

	public PaperSizeParameter(Context context, String id, int nameId, int width, int height, Rect imageArea, String params) {
		super(context, id, nameId);
		this.width = width;
		this.height = height;
		this.imageArea = imageArea;
		this.params = params;
	}

	public PaperSizeParameter(Context context, String id, String label, int width, int height, Rect imageArea, String params) {
		super(context, id, label);
		this.width = width;
		this.height = height;
		this.imageArea = imageArea;
		this.params = params;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Rect getImageArea() {
		return imageArea;
	}

	/**
	 * Reads a paper element of a printer description, as the print servers send it: the id in
	 * "format", sizes and the image area in tenths of a millimetre ("width", "height", "area-x",
	 * "area-y", "area-width", "area-height", the area measured from the bottom edge), the label in
	 * "name". Returns null when a size rounds down to zero.
	 */
	public static PaperSizeParameter fromXml(Context context, Element element) {
		String id = element.getAttribute("format");
		// Tenths of a millimetre to points, truncated: for A4, 2100 gives 595 and 2970 gives 841.
		int width = Integer.parseInt(element.getAttribute("width")) * 72 / 254;
		int height = Integer.parseInt(element.getAttribute("height")) * 72 / 254;
		int ax = parseInt(element.getAttribute("area-x"), 0);
		int ay = parseInt(element.getAttribute("area-y"), 0);
		// A missing area width or height defaults to the sheet size, which is already in points
		// and so is not converted again.
		int aw = parseInt(element.getAttribute("area-width"), width);
		int ah = parseInt(element.getAttribute("area-height"), height);
		// Turns the bottom-based area into top-based coordinates: with height 841, ay 12 and ah
		// 817, top is 12 and bottom is 829.
		Rect imageArea = new Rect(ax, height - ah - ay, ax + aw, height - ay);
		boolean custom = "true".equals(element.getAttribute("custom")) || "256".equals(id);
		String name = element.hasAttribute("name") ? element.getAttribute("name") : id;
		if (width == 0 || height == 0) {
			return null;
		}
		// Here params holds "true" or "false" for the custom flag, not a size name.
		return new PaperSizeParameter(context, id, name, width, height, imageArea, String.valueOf(custom));
	}

	private static int parseInt(String value, int def) {
		// DOM getAttribute gives an empty string for an absent attribute, so both cases take the
		// default. Non-numeric text throws NumberFormatException.
		if (value == null || value.length() == 0) {
			return def;
		}
		return Integer.parseInt(value) * 72 / 254;
	}
}
