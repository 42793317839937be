/*
 * Paper size with a fixed display name, built from an XML element whose sizes are converted to
 * points. getInstance reads the size, the printable area, the name and the custom flag. getName
 * puts the localized auto prefix in front when isAuto is set.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;

import org.w3c.dom.Element;

public class PaperFixedName extends Paper {

	private String name;
	
	public PaperFixedName(Context context, String id, String name, int width, int height, Rect image_area, String drv_params) {
		super(context, id, 0, width, height, image_area, drv_params);
		this.name = name;
	}
	
	@Override
	public String getName() {
		return isAuto ? context.getString(R.string.paper_auto_prefix) + name : name;
	}
	
	public static PaperFixedName getInstance(Element in) {
		String id = in.getAttribute("format");
		// Treats 254 units as 72 points, which is tenths of a millimetre per inch, with truncating
		// integer division: 2100 gives 595 and 2970 gives 841.
		int width = Integer.parseInt(in.getAttribute("width")) * 72 / 254;
		int height = Integer.parseInt(in.getAttribute("height")) * 72 / 254;
		String area_x = in.getAttribute("area-x");
		String area_y = in.getAttribute("area-y");
		String area_width = in.getAttribute("area-width");
		String area_height = in.getAttribute("area-height");
		// getAttribute returns an empty string for a missing attribute, so absent area values fall
		// back to origin 0 and the full width or height.
		int ax = (area_x != null) && (area_x.length() != 0) ? Integer.parseInt(area_x) * 72 / 254 : 0;
		int ay = (area_y != null) && (area_y.length() != 0) ? Integer.parseInt(area_y) * 72 / 254 : 0;
		int aw = (area_width != null) && (area_width.length() != 0) ? Integer.parseInt(area_width) * 72 / 254 : width;
		int ah = (area_height != null) && (area_height.length() != 0) ? Integer.parseInt(area_height) * 72 / 254 : height;
		// area-y is measured from the bottom edge, so the top is height - ah - ay. With height
		// 841, ay 20 and ah 800, the rect spans 21 to 821.
		Rect image_area = new Rect(ax, height - ah - ay, ax + aw, height - ay);
		boolean custom = "true".equals(in.getAttribute("custom"));
		String name = "";
		if (in.hasAttribute("name")) {
			name = in.getAttribute("name");
		}
		// Format id "256" is always custom, whatever the custom attribute says.
		if ("256".equals(id)) {
			custom = true;
		}
		// Sizes that truncate to zero give null, for example a width of 3 units, since 3 * 72 /
		// 254 = 0. Custom travels as "true" or "false" in drv_params.
		return ((width == 0) || (height == 0)) ? null : new PaperFixedName(PrintersManager.context, id, name, width, height, image_area, String.valueOf(custom));
	}

}
