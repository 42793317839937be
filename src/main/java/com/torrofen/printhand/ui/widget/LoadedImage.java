/*
 * Holds one image entry: its numeric id, a full URL, a preview URL and a checked flag that callers
 * toggle through setChecked. The first constructor uses the same URL for both the full and the
 * preview address, while the second takes a separate preview URL.
 */
package com.torrofen.printhand.ui.widget;

import android.graphics.Bitmap;

public class LoadedImage {
	String url;
	long image_id;
	String preview_url;
	
	boolean checked;

	public LoadedImage(Bitmap image, long imageId, String url) {
		this.image_id = imageId;
		this.url = url;
		this.preview_url = url;
	}
	
	public LoadedImage(long imageId, String url, String preview) {
		this.image_id = imageId;
		this.url = url;
		this.preview_url = preview;
	}
	
	public long getImageId() {
		return image_id;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getPreviewUrl() {
		return preview_url;
		
	}
	
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public boolean isChecked() {
		return checked;
	}
}
