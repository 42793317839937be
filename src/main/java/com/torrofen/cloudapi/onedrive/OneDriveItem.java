/*
 * A CloudFile that also carries the OneDrive item id used to build API URLs; the id takes part in
 * equality and is written to the parcel after the base fields.
 */
package com.torrofen.cloudapi.onedrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.cloudapi.CloudFile;

public class OneDriveItem extends CloudFile {

    private String itemId;
    
    public OneDriveItem(String caption, String path, ItemType type, String itemId) {
        super(caption, path, type);
        this.itemId = itemId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OneDriveItem)) {
            return false;
        }
        OneDriveItem item = (OneDriveItem) obj;
        // Two items are equal only when the base fields match and the ids are equal, with two null
        // ids counting as equal, as for the root.
        return super.equals(item) && (itemId == null ? item.itemId == null : itemId.equals(item.itemId)); 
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
        super.writeToParcel(dest, flags);
        dest.writeString(itemId);
    }

    /**
     * Reads the base fields first, then the id, mirroring writeToParcel; changing one order
     * requires changing the other.
     */
    protected OneDriveItem(Parcel in) {
        super(in);
        itemId = in.readString();
    }

    public static final Parcelable.Creator<OneDriveItem> CREATOR = new Parcelable.Creator<OneDriveItem>() {
        @Override
        public OneDriveItem createFromParcel(Parcel source) {
            return new OneDriveItem(source);
        }

        @Override
        public OneDriveItem[] newArray(int size) {
            return new OneDriveItem[size];
        }
    };

}
