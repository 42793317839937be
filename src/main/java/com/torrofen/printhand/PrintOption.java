/*
 * Holds one printer setting: a string key, a display title, a map from integer choice ids to
 * labels, and the chosen id. The constructor copies the given choices, so later changes to the
 * caller's array do not reach this option. Options compare equal and hash by key alone, so a hash
 * set keeps one option per key. Parcel data is written as key, title, selected id, count, then id
 * and label pairs, and readFromParcel reads them back in that order.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Comparator;

public class PrintOption implements Parcelable, Comparator {
	
	private String key;
	private String title;
	private SparseArray<String> choices;
	private int selectedKey;
	
	public PrintOption(String key, String title, SparseArray<String> choices) {
		this.key = key;
		this.title = title;
		int size = choices.size();
		
		this.choices = new SparseArray<String>(size);
		for (int i = 0; i < size; i++) {
			int cKey = choices.keyAt(i);
			this.choices.put(cKey, choices.get(cKey));
		}
	}
	
	/**
	 * Ids that are not among the choices are ignored, so the previous selection stays.
	 */
	public void selectKey(int key) {
		if (choices.indexOfKey(key) >= 0)
			selectedKey = key;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * selectedKey starts at 0, so this returns null until a valid id is selected, unless 0 is
	 * itself a choice.
	 */
	public String getSelectedValue() {
		return choices.get(selectedKey);
	}
	
	public int getSelectedKey() {		
		return selectedKey;
	}

	@Override
	public boolean equals(Object o) {
		PrintOption option = (PrintOption)o;
		if (option.key.equals(key)) {
			return true;
		}		
		return false;
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	public SparseArray<String> getChoices() {
		return choices;
	}
	
	public static final Parcelable.Creator<PrintOption> CREATOR = new Parcelable.Creator<PrintOption>() {
    	public PrintOption createFromParcel(Parcel in) {
        	return new PrintOption(in);
    	}
    	
    	public PrintOption[] newArray(int size) {
        	return new PrintOption[size];
    	}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(title);
		dest.writeInt(selectedKey);
		dest.writeInt(choices.size());
		
		int size = choices.size();
		for (int i = 0; i < size; i++) {
			int key = choices.keyAt(i);
			dest.writeInt(key);
			dest.writeString(choices.get(key));
		}
	}
	
	public void readFromParcel(Parcel in) {
		key = in.readString();
		title = in.readString();
		selectedKey = in.readInt();
		
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			int key = in.readInt();
			// Adds to the existing map, which is why the Parcel constructor creates an empty map
			// before calling this.
			choices.put(key, in.readString());
		}
	}
	
	public PrintOption(Parcel in) {
		choices = new SparseArray<String>();
		readFromParcel(in);
	}

	@Override
	public int compare(Object object1, Object object2) {
		
		return 0;
	}

}
