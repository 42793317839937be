/*
 * A plain holder for a row's name, description and checked flag, which SettingsAdapter and
 * SettingsItemView read.
 */
package com.torrofen.printhand.ui.widget;

public class CheckableItem {

	private String name;
	private String description;
	private boolean checked;

	public CheckableItem(String string, String description,
			boolean isFitToPage) {
		this.name = string;
		this.description = description;
		// The third argument becomes the initial checked state.
		setChecked(isFitToPage);
	}

	public boolean isChecked() {
		return checked;
	}

	public String getDescription() {
		return description;
	}
	
	public String getName() {
		return name;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
