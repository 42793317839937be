package com.torrofen.cloudapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of a cloud storage listing: a name, a path from the storage root and its kind. Folder
 * paths end in "/". The services add the ids they need in subclasses.
 */
public class CloudFile implements Parcelable {

    /**
     * Parcels store the ordinal, so reordering or inserting constants changes how parcelled
     * entries read back.
     */
    public enum ItemType {
        FILE, FOLDER, UNKNOWN
    }

    private String name;
    private String path;
    private ItemType type;

    public CloudFile(String name, String path, ItemType type) {
        this.name = name;
        this.path = path;
        this.type = type;
    }

    protected CloudFile(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        int t = in.readInt();
        // -1 stands for a null type, as written by writeToParcel.
        this.type = t < 0 ? null : ItemType.values()[t];
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return type == ItemType.FOLDER;
    }

    public boolean isFile() {
        return type == ItemType.FILE;
    }

    /**
     * Equal when name, path and kind match; subclasses add their ids.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CloudFile)) return false;
        CloudFile other = (CloudFile) o;
        return eq(name, other.name) && eq(path, other.path) && type == other.type;
    }

    /**
     * Uses path and name only; leaving out type still gives equal entries equal hashes.
     */
    @Override
    public int hashCode() {
        return (path == null ? 0 : path.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses write their own fields after these and read them back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        // A null type is written as -1, since ordinals start at 0.
        dest.writeInt(type == null ? -1 : type.ordinal());
    }

    public static final Parcelable.Creator<CloudFile> CREATOR = new Parcelable.Creator<CloudFile>() {
        @Override
        public CloudFile createFromParcel(Parcel source) {
            return new CloudFile(source);
        }

        @Override
        public CloudFile[] newArray(int size) {
            return new CloudFile[size];
        }
    };
}
