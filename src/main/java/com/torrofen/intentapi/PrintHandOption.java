/*
 * A named print option with a fixed list of choices and the index of the chosen one, parceled so
 * it can cross the IIntentAPI binder in option lists.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class PrintHandOption implements Parcelable {

	private String id;
	private String name;
	private SparseArray<String> values;
	private int valueId;
	
	public PrintHandOption(String id, String name, String[] values, int valueId) {
		this.id = id;
		this.name = name;
		// Keys are the indexes 0 to n-1, so getValuesList can walk them with get(i); a null values
		// array throws here.
		this.values = new SparseArray<String>();
		for (int i = 0; i < values.length; i++) {
			this.values.append(i, values[i]);
		}
		this.valueId = valueId;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * For values ["A4", "Letter"] and valueId 1 this returns "Letter"; an index with no entry
	 * gives null.
	 */
	public String getValue() {
		return values.get(valueId);
	}
	
	public List<String> getValuesList() {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < values.size(); i++) {
			res.add(values.get(i));
		}
		return res;
	}
	
	@Override	
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeStringList(getValuesList());		
		dest.writeInt(valueId);
		dest.writeString(id);
		dest.writeString(name);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<PrintHandOption> CREATOR = new Parcelable.Creator<PrintHandOption>() {
		
		@Override
        public PrintHandOption createFromParcel(Parcel source) {
			List<String> list = new ArrayList<String>();
			source.readStringList(list);
			String[] values = new String[list.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = list.get(i);
			}
			int valueId = source.readInt();
			// Arguments are evaluated left to right, so id is read before name, matching the write
			// order.
			return new PrintHandOption(source.readString(), source.readString(), values, valueId);
        }

		@Override
        public PrintHandOption[] newArray(int size) {
            return new PrintHandOption[size];
        }
    };

}
