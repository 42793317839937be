/*
 * Menu entry holding an id, icon and text resources and a location; sorting orders entries by
 * location ascending, so location 1 precedes 3 because 1 - 3 is negative.
 */
package com.torrofen.printhand.ui.widget;

public class CustomMenu implements Comparable<CustomMenu>{

	private String itemId;
	private int iconResId;
	private int textResId;
	private int location;

	public CustomMenu(String itemId, int iconResId, int textResId, int location) {
		this.itemId = itemId;
		this.iconResId = iconResId;
		this.textResId = textResId;
		this.location = location;
	}

	public String getItemId() {
		return itemId;
	}

	public int getIconResId() {
		return iconResId;
	}
	
	public int getTextResId() {
		return textResId;
	}	

	public int getLocation() {
		return location;
	}

	@Override
	public int compareTo(CustomMenu another) {
		return location - another.location;
	}
	
	
}
