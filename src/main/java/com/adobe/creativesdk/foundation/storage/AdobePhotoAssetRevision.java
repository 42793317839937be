/*
 * Gives each photo asset revision an identifier generated when it is built, and carries that one
 * string through Java externalization.
 */
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.common.GuidGenerator;

import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AdobePhotoAssetRevision implements java.io.Externalizable {


    private String _GUID = null;

    /**
     * Externalizable needs this public no-argument constructor; on deserialization readExternal
     * then replaces the freshly generated identifier.
     */
    public AdobePhotoAssetRevision() {
        _GUID = GuidGenerator.generate();
    }


    @Override
    public void readExternal(ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        _GUID = (String) input.readObject();
    }


    @Override
    public void writeExternal(ObjectOutput output) throws java.io.IOException {
        output.writeObject(_GUID);
    }

}
