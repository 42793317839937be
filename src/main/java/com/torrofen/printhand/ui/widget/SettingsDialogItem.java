/*
 * Holds one settings dialog entry: its display text, a preference key string and a default
 * boolean. Each of these can be replaced through a setter after construction, and the constructor
 * sets the default through the same setter.
 */
package com.torrofen.printhand.ui.widget;

public class SettingsDialogItem {
	
	private String mText;
	private String mPrefString;
	private boolean mDefValue;
	
	public SettingsDialogItem( String text, String prefString, boolean DefValue ) {
		mText = text;
		mPrefString = prefString;
		setDefValue( DefValue );
	}
	
	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public String getPrefString() {
		return mPrefString;
	}
	
	public void setPrefString( String s ) {
		mPrefString = s;
	}

	public boolean getDefValue() {
		return mDefValue;
	}

	public void setDefValue(boolean defValue) {
		this.mDefValue = defValue;
	}
	
}
