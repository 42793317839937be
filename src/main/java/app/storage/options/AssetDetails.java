package app.storage.options;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.a_2;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.d_2;
import com.adobe.creativesdk.foundation.storage.j;
import com.adobe.creativesdk.foundation.storage.k;

import java.net.URI;

public class AssetDetails {

    public URI uri;
    /**
     * A new item counts as private and owned by the user until these fields are set.
     */
    public k collaborationType = k.ADOBE_COLLABORATION_TYPE_PRIVATE;
    public j roleType = j.ADOBE_COLLABORATION_ROLE_TYPE_OWNER;
    public boolean isSharedWithYou;
    public String etag;
    public long size;
    public String path;
    public String mimeType;
    public String name;
    public String parentId;
    public String id;
    protected a_2 cloud;

    /**
     * Use with caution!
     * Falls back to the default cloud when none was set
     *
     * @return the cloud associated with this class
     */
    public a_2 getCloud() {
        // The default cloud is looked up once and stored, so later changes to the default do not
        // reach this object.
        if (cloud == null) {
            cloud = d_2.e().b();
        }
        return cloud;
    }

    /**
     * Passing null makes the next getCloud call fall back to the default cloud.
     */
    public void setCloud(a_2 cloud) {
        this.cloud = cloud;
    }
}
