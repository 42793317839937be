/*
 * Holds one named, labelled choice: a set of int keys mapped to display strings, plus the key
 * currently selected. The constructor copies the given SparseArray, and setSelectedKey accepts
 * only keys already present. getId, getSelectedValueId and setValue just forward to getName,
 * getSelectedKey and setSelectedKey. readFromParcel mirrors writeToParcel field by field.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Comparator;

public class XOption implements Parcelable, Comparator {

    private String name;
    private String label;
    private SparseArray<String> options;
    /**
     * Starts at 0 whether or not 0 is a key. In that case getSelectedValue returns null.
     */
    private int selectedKey;

    public XOption(String name, String label, SparseArray<String> options) {
        this.name = name;
        this.label = label;

        // Copies entry by entry, so later changes to the caller's array do not reach this option.
        // options must not be null.
        int count = options.size();
        this.options = new SparseArray<String>(count);
        int key;
        for (int i = 0; i < count; i++) {
            key = options.keyAt(i);
            this.options.put(key, options.get(key));
        }
    }

    /**
     * The array must exist before readFromParcel puts entries into it.
     */
    public XOption(Parcel in) {
        options = new SparseArray<String>();

        readFromParcel(in);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getSelectedValue() {
        return options.get(selectedKey);
    }

    public int getSelectedKey() {
        return selectedKey;
    }

    public SparseArray<String> getOptions() {
        return options;
    }

    /**
     * Keys not in options are ignored silently. With keys {1, 2}, a call with 5 keeps the previous
     * selection.
     */
    public void setSelectedKey(int selectedKey) {
        if (options.indexOfKey(selectedKey) >= 0) {
            this.selectedKey = selectedKey;
        }
    }

    /** The names the renderers use: the id is the option's name. */
    public String getId() {
        return getName();
    }

    public int getSelectedValueId() {
        return getSelectedKey();
    }

    public void setValue(int key) {
        setSelectedKey(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(label);

        // The selected key is written before the map, which follows as a count and then key/value
        // pairs.
        parcel.writeInt(selectedKey);

        int count = options.size();
        parcel.writeInt(count);
        int key;
        for (int i = 0; i < count; i++) {
            key = options.keyAt(i);
            parcel.writeInt(key);
            parcel.writeString(options.get(key));
        }
    }

    /**
     * Puts entries into the existing array without clearing it, and takes selectedKey as written
     * without checking it against the keys.
     */
    public void readFromParcel(Parcel parcel) {
        name = parcel.readString();
        label = parcel.readString();

        selectedKey = parcel.readInt();

        int count = parcel.readInt();
        int key;
        for (int i = 0; i < count; i++) {
            key = parcel.readInt();
            options.put(key, parcel.readString());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Options compare equal by name alone, whatever their keys or selection.
        return ((XOption) o).name.equals(name);
    }

    public static final Parcelable.Creator<XOption> CREATOR = new Parcelable.Creator<XOption>() {
        @Override
        public XOption createFromParcel(Parcel parcel) {
            return new XOption(parcel);
        }

        @Override
        public XOption[] newArray(int size) {
            return new XOption[size];
        }
    };

}
