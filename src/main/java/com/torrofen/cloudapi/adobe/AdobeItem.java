/*
 * Wraps an AdobeAsset as a CloudFile. The name is the asset's name, the path is its URL-decoded
 * href, and the type is FILE, FOLDER or UNKNOWN by the asset's class. For Parcel transport, the
 * fields of the superclass are written first, followed by the asset as a byte array. A folder
 * travels as its serialized href URI and is rebuilt with getFolderFromHref, while a file travels
 * as the serialized asset object. Two items are equal only when the CloudFile fields and the
 * wrapped assets are both equal.
 */
package com.torrofen.cloudapi.adobe;

import android.os.Parcel;
import android.os.Parcelable;

import com.adobe.creativesdk.foundation.storage.AdobeAsset;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;
import com.torrofen.cloudapi.CloudFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URLDecoder;

public class AdobeItem extends CloudFile {

    private AdobeAsset asset;

    public AdobeItem(AdobeAsset asset) {
        // The path is the decoded href, so for example "/files/My%20Docs" becomes "/files/My
        // Docs". The one-argument decode uses the platform default charset.
        super(asset.getName(), URLDecoder.decode(asset.getHref().toString()),
                asset instanceof AdobeAssetFile ? ItemType.FILE : (asset instanceof AdobeAssetFolder ? ItemType.FOLDER : ItemType.UNKNOWN));
        this.asset = asset;
    }

    @Override
    public boolean equals(Object o) {
        // An object that is not an AdobeItem is never equal, even if its CloudFile fields match.
        if (!(o instanceof AdobeItem)) return false;
        AdobeItem item = (AdobeItem) o;
        return super.equals(o) && asset.equals(item.asset);
    }

    // folders are stored by their URI, files as serialized objects
    private byte[] toBytes(AdobeAsset asset) {
        // The result stays null for an asset that is neither a folder nor a file.
        byte[] result = null;
        if (asset instanceof AdobeAssetFolder) {
            result = serialize(((AdobeAssetFolder) asset).getHref());
        } else if (asset instanceof AdobeAssetFile) {
            result = serialize((Serializable) asset);
        }
        return result;
    }

    /**
     * Reverses toBytes. A URI becomes a folder again through the SDK, an AdobeAssetFile is
     * returned as it is, and any other result, or a failed read, gives null.
     */
    private AdobeAsset fromBytes(byte[] bytes) {
        Object object = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ObjectInput objectInput = new ObjectInputStream(byteArrayInputStream);
            object = objectInput.readObject();
            byteArrayInputStream.close();
            objectInput.close();
        } catch (IOException | ClassNotFoundException e) {
            // A read failure is only printed, and object stays null, so the method returns null.
            e.printStackTrace();
        }
        if (object instanceof AdobeAssetFile) {
            return (AdobeAssetFile) object;
        } else if (object instanceof URI) {
            return AdobeAssetFolder.getFolderFromHref((URI) object);
        }
        return null;
    }

    /**
     * Uses standard Java serialization into memory. On IOException it prints the error and returns
     * null.
     */
    private byte[] serialize(Serializable obj) {
        byte[] result = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            result = bos.toByteArray();
            out.close();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    public AdobeAsset getAsset() {
        return asset;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Order: the superclass fields, then an int length, then the bytes. writeByteArray adds
        // its own length as well, and the Parcel constructor must read in exactly this order.
        byte[] bytes = toBytes(asset);
        out.writeInt(bytes.length);
        out.writeByteArray(bytes);
    }

    /**
     * Android uses CREATOR to rebuild items from a Parcel.
     */
    public static final Parcelable.Creator<AdobeItem> CREATOR = new Parcelable.Creator<AdobeItem>() {
        @Override
        public AdobeItem createFromParcel(Parcel in) {
            return new AdobeItem(in);
        }

        @Override
        public AdobeItem[] newArray(int size) {
            return new AdobeItem[size];
        }
    };

    protected AdobeItem(Parcel in) {
        super(in);
        // The first int sizes the array, and readByteArray fills it, checking the array against
        // the length stored with the bytes.
        byte[] bytes = new byte[in.readInt()];
        in.readByteArray(bytes);
        // The asset is null when the bytes cannot be decoded.
        asset = fromBytes(bytes);
    }
}
