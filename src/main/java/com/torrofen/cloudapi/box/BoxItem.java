/*
 * Cloud file entry that also carries the Box item id, which BoxCloud uses to build API URLs. It is
 * written to and restored from a Parcel after the base CloudFile fields.
 */
package com.torrofen.cloudapi.box;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.cloudapi.CloudFile;

public class BoxItem extends CloudFile {

    private String itemId;


    public BoxItem(String name, String path, ItemType type, String itemId) {
        super(name, path, type);
        this.itemId = itemId;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the base CloudFile fields match and the item ids are equal.
        return o instanceof BoxItem && super.equals(o) && ((BoxItem) o).itemId.equals(itemId);
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first and itemId last. The Parcel constructor reads in the same
        // order, so changing either side alone would misread the data.
        super.writeToParcel(dest, flags);
        dest.writeString(this.itemId);
    }

    protected BoxItem(Parcel in) {
        super(in);
        this.itemId = in.readString();
    }

    public static final Parcelable.Creator<BoxItem> CREATOR = new Parcelable.Creator<BoxItem>() {
        @Override
        public BoxItem createFromParcel(Parcel source) {
            return new BoxItem(source);
        }

        @Override
        public BoxItem[] newArray(int size) {
            return new BoxItem[size];
        }
    };
}
