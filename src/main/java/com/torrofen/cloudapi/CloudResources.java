package com.torrofen.cloudapi;

import com.torrofen.printhand.premium.R;

/**
 * The string ids of the services' display names.
 */
public final class CloudResources {
    /**
     * Ids come from the app's R class, so each string must exist there.
     */
    public static final int cloudapi_box = R.string.cloudapi_box;
    public static final int cloudapi_onedrive = R.string.cloudapi_onedrive;
    public static final int cloudapi_adobe = R.string.cloudapi_adobe;
    public static final int cloudapi_dropbox = R.string.cloudapi_dropbox;

    private CloudResources() {
    }
}
