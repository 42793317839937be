package com.torrofen.printhand.ui.widget;

/**
 * One photo of an online album in the photo grid: its id, the address of the full picture (the
 * name that printing uses), the address of its thumbnail and whether it is checked.
 */
public class PhotoItem {

	long id;
	String name;
	String thumbUrl;
	boolean checked;

	public PhotoItem(long id, String url, String thumbUrl) {
		this.id = id;
		// The full picture's address is stored as the name, the value that printing uses.
		this.name = url;
		this.thumbUrl = thumbUrl;
	}

	public long getId() {
		return id;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
