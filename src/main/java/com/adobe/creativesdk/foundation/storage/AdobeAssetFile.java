package com.adobe.creativesdk.foundation.storage;

import android.util.Log;

import com.adobe.creativesdk.foundation.internal.net.RequestHandle;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageResourceCollection;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageResourceItem;
import com.adobe.creativesdk.foundation.internal.storage.model.services.AssetModel;
import com.adobe.creativesdk.foundation.internal.storage.model.services.ModelCallback;
import com.adobe.creativesdk.foundation.internal.storage.model.util.DateUtils;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AdobeAssetFile class represents a general Adobe asset file.
 */
public class AdobeAssetFile extends AdobeAsset implements java.io.Externalizable {

    /**
     * The file size of the asset.
     */
    protected long fileSize;

    /**
     * The md5 hash of the asset.
     */
    protected String md5Hash;

    /**
     * The optional metadata for an asset file
     */
    protected JSONObject optionalMetadata;

    /**
     * The version of the asset.
     */
    protected int currentVersion;

    /**
     * The type of the asset.
     */
    protected String type;

    /**
     * Whether a rendition request cancellation is pending.
     */
    protected boolean pendingRendRequestCancellation;

    /**
     * The request, if any, that the asset file currently has in progress.
     */
    protected transient RequestHandle pendingRequest;

    /**
     * The default size, 250 by 250.
     */
    protected static final Size DEFAULT_SIZE = new Size(250.0F, 250.0F);

    /**
     * The resource associated with the asset.
     */
    protected transient StorageResourceItem resource;

    /**
     * Gets the file size of the asset.
     *
     * @return the file size
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Cancels the current request associated with the asset file.
     */
    public void cancelRequest() {
        AssetModel assetModel = getAssetModel();
        if (assetModel == null) return;

        // The handle is passed on even when no request is in progress, so it may be null here.
        assetModel.cancel(pendingRequest);
    }

    /**
     * Gets the data of the asset file for page 0 and invokes the specified callback when the request is complete.
     *
     * @param target   the {@link URI} of the desired output file
     * @param callback the callback called on success/failure of the get request. The result is boolean defaulted to true
     */
    /**
     * Saves the file's data at target; the callback is adapted to getPage's.
     */
    public void downloadAssetFile(final URI target, final IAdobeGenericRequestCallback<Boolean, AdobeAssetException> callback) {
        getPage(target, new AdobeCallback<Boolean, AdobeAssetException>() {
            @Override
            public void onSuccess(Boolean result) {
                callback.onCompletion(result);
            }

            @Override
            public void onError(AdobeAssetException error) {
                callback.onError(error);
            }

            @Override
            public void onCancel() {
                callback.onCancellation();
            }

            @Override
            public void onProgress(double progress) {
                callback.onProgress(progress);
            }
        });
    }

    public void cancelDataRequest() {
        cancelRequest();
    }

    public void getPage(final URI target, final AdobeCallback<Boolean, AdobeAssetException> callback) {
        getPage(target, 0, callback);
    }

    /**
     * Gets the data of the asset file and invokes the specified callback when the request is complete.
     *
     * @param target     the {@link URI} of the desired output file
     * @param pageNumber the page number reported in the log messages
     * @param callback   the callback called on success/failure of the get request. The result is boolean defaulted to true
     */
    public void getPage(final URI target, final int pageNumber, final AdobeCallback<Boolean,
            AdobeAssetException> callback) {

        // Only the path of the target URI is handed to the model, so scheme and host are ignored.
        ModelCallback modelCallback = new ModelCallback() {
            @Override
            public void onError(Object error) {
                handleError((AdobeAssetException) error);
            }

            @Override
            public void onComplete(StorageResourceItem resource) {
                // The handle is cleared before the callback runs, so a later cancelRequest no
                // longer targets this finished request.
                pendingRequest = null;
                // A null resource completes without any callback, so the caller then gets neither
                // success nor error.
                if (resource != null) {
                    callback.onSuccess(true);
            }
            }

            @Override
            public void onProgress(double progress) {
                callback.onProgress(progress);
            }

            public void handleError(final AdobeAssetException error) {
                // A null error is dropped silently; no callback fires for it.
                if (error != null) {
                    // Cancellation goes to onCancel rather than onError, so callers can tell a
                    // user cancel from a failure.
                    if (error.getErrorCode() == AdobeAssetErrorCode.AdobeAssetErrorCancelled) {
                        String message = "Data Request for page " + pageNumber + " in " + href + "has been cancelled";
                        AdobeLogger.log(Level.INFO, "AssetFile.getPage", message);
                        callback.onCancel();
                    } else {
                        String message = "Data Request for page " + pageNumber + " in " + href + "ended in error";
                        AdobeLogger.log(Level.INFO, "AssetFile.getPage", message, error);
                        callback.onError(error);
                    }

                }
            }
        };
        // Get the asset model and issue the request
        AssetModel assetModel = getAssetModel();
        // With no asset model the request is never issued and the callback is never called.
        if (assetModel == null) {
            return;
        }
        // Only the latest handle is kept; a second call replaces the first, which cancelRequest
        // can then no longer reach.
        pendingRequest = assetModel.requestData(getResource(), modelCallback, target.getPath());
    }

    /**
     * Instantiates a new Adobe asset file.
     *
     * @param resource the {@link StorageResourceItem} representing the asset
     * @param parent   the {@link StorageResourceCollection} representing the parent resource
     */
    protected AdobeAssetFile(StorageResourceItem resource, StorageResourceCollection parent) {
        super();

        this.resource = resource;
        this.GUID = resource.guid;
        this.href = resource.href;
        this.etag = resource.etag;
        this.name = resource.name;
        this.mCloud = resource.isCloudContent();
        this.parentHref = parent.href;
        this.creationDate = DateUtils.convert(resource.created);
        this.modificationDate = DateUtils.convert(resource.modified);
        this.type = resource.mimeType;
        this.pendingRendRequestCancellation = false;

        // A generic file+json mime type is replaced by the real content-type from metadata; a
        // prefix match also accepts types with parameters appended, which are dropped with a
        // warning.
        if (type != null && type.startsWith("application/vnd.adobe.file+json")
                && resource.getMetadata().has("content-type")) {
            if (!type.equals("application/vnd.adobe.file+json")) {
                AdobeLogger.log(Level.WARN, "AdobeAssetFile", "Ignoring additional information in type: " + type);
            }
            try {
                // On a JSON error the type stays as the file+json value.
                type = resource.getMetadata().getString("content-type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (resource.getSize() != null) {
            // The size is narrowed through intValue, so sizes above about 2.1 GB wrap before being
            // widened back to long.
            fileSize = resource.getSize().intValue();
        }
        md5Hash = resource.getMd5Hash();
        optionalMetadata = resource.getMetadata();
    }

    /**
     * Instantiates a new Adobe asset file.
     */
    protected AdobeAssetFile() {
        super();
        pendingRendRequestCancellation = false;
    }

    /**
     * Gets the resource associated with the asset.
     *
     * @return the {@link StorageResourceItem} representing the asset
     */
    protected StorageResourceItem getResource() {
        // Built lazily from the stored fields, since the resource is transient and is null after
        // deserialization or the no-arg constructor.
        if (resource == null) {
            this.resource = StorageResourceItem.create(this.href);
            resource.name = this.name;
            resource.etag = this.etag;
            resource.guid = this.GUID;
            resource.setMd5Hash(this.md5Hash);
        }
        return resource;
    }

    /***
     *
     * Deprecated.
     *
     */
    @Override
    @Deprecated
    public void readExternal(ObjectInput input) throws java.lang.ClassNotFoundException {
        // The read order must match writeExternal field for field; changing one side alone
        // misreads every field after it.
        try {
            this.GUID = (String) input.readObject();
            this.href = (URI) input.readObject();
            this.parentHref = (URI) input.readObject();
            this.etag = (String) input.readObject();
            this.name = (String) input.readObject();
            this.creationDate = (Date) input.readObject();
            this.modificationDate = (Date) input.readObject();
            this.type = (String) input.readObject();
            this.md5Hash = (String) input.readObject();
            this.fileSize = input.readLong();
            this.currentVersion = input.readInt();
            // Reading this field fails when the writer skipped it because the metadata was null;
            // that IOException is logged and the earlier fields are kept.
            String optionalMetadata = (String) input.readObject();
            if (optionalMetadata != null) {
                try {
                    this.optionalMetadata = new JSONObject(optionalMetadata);
                } catch ( JSONException je ) {
                    je.printStackTrace();
                }
            }
        } catch (IOException e) {
            // IO failures are only logged, leaving the object partly filled.
            Log.d("Parcel Adobe", " " + e);
        }
    }

    /***
     *
     * Deprecated.
     *
     */
    @Override
    @Deprecated
    public void writeExternal(ObjectOutput output) {
        try {
            output.writeObject(this.GUID);
            output.writeObject(this.href);
            output.writeObject(this.parentHref);
            output.writeObject(this.etag);
            output.writeObject(this.name);
            output.writeObject(this.creationDate);
            output.writeObject(this.modificationDate);
            output.writeObject(this.type);
            output.writeObject(this.md5Hash);
            output.writeLong(this.fileSize);
            output.writeInt(this.currentVersion);
            // With null metadata nothing is written, so the record is one field shorter than
            // readExternal expects.
            if (this.optionalMetadata != null) {
                output.writeObject(this.optionalMetadata.toString());
            }
        } catch (IOException e) {
            Log.d("Parcel Adobe", "" + e);
        }
    }

    /**
     * Returns a Boolean value indicating whether two files are equal after comparing them.
     *
     * @param o the object to be compared with the receiver.
     * @return {@code true} if the two objects are equal, {@code false} otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AdobeAssetFile) {
            // Equality and hash come from the superclass, so AdobeAsset fields decide them, not
            // size, hash or type.
            return super.equals(o);
        }
        return false;
    }

    /**
     * Generates a hash code for the receiver.
     *
     * @return hash code for the receiver
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
