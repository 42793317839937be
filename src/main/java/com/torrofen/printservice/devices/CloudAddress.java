/*
 * Address of a device labelled "cloud" that stores an account key, an enabled flag and shared
 * preferences, and passes all of them with id and address to an HttpTransport.
 */
package com.torrofen.printservice.devices;

import android.content.SharedPreferences;

import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;

public class CloudAddress extends DeviceAddress {

    private String accountKey;
    private boolean enabled;
    /**
     * Transient, so a deserialized copy holds null here until the field is assigned again.
     */
    public transient SharedPreferences preferences;

    public CloudAddress(String id, String address, String accountKey, SharedPreferences preferences, boolean enabled) {
        super(id, address);
        protocol = "cloud";
        this.accountKey = accountKey;
        this.preferences = preferences;
        this.enabled = enabled;
    }

    @Override
    public Transport createTransport() {
        return new HttpTransport(id, address, accountKey, preferences, enabled);
    }

}
