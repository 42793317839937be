package com.torrofen.cloudapi.adobe;

import android.os.Parcel;
import android.os.Parcelable;

import com.adobe.creativesdk.foundation.storage.a_2;
import com.adobe.creativesdk.foundation.storage.c_2;
import com.adobe.creativesdk.foundation.storage.d_2;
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

    private a_2 asset;

    public AdobeItem(a_2 asset) {
        super(asset.d(), URLDecoder.decode(asset.c().toString()),
                asset instanceof c_2 ? ItemType.FILE : (asset instanceof d_2 ? ItemType.FOLDER : ItemType.UNKNOWN));
        this.asset = asset;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdobeItem)) return false;
        AdobeItem item = (AdobeItem) o;
        return super.equals(o) && asset.equals(item.asset);
    }

    // folders are stored by their URI, files as serialized objects
    private byte[] toBytes(a_2 asset) {
        byte[] result = null;
        if (asset instanceof d_2) {
            result = serialize(((d_2) asset).c());
        } else if (asset instanceof c_2) {
            result = serialize((Serializable) asset);
        }
        return result;
    }

    private a_2 fromBytes(byte[] bytes) {
        Object object = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ObjectInput objectInput = new ObjectInputStream(byteArrayInputStream);
            object = objectInput.readObject();
            byteArrayInputStream.close();
            objectInput.close();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (object instanceof c_2) {
            return (c_2) object;
        } else if (object instanceof URI) {
            return d_2.a((URI) object);
        }
        return null;
    }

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
        return 0;
    }

    public a_2 getAsset() {
        return asset;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        byte[] bytes = toBytes(asset);
        out.writeInt(bytes.length);
        out.writeByteArray(bytes);
    }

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
        byte[] bytes = new byte[in.readInt()];
        in.readByteArray(bytes);
        asset = fromBytes(bytes);
    }
}
