/*
 * Holds a host device's id, name, user agent and IP address, read by loadFromJson in that order
 * inside one try, so the first missing key leaves it and every later field unchanged.
 */
package com.torrofen.teamprinter.core.content;

import java.io.Serializable;

import org.json.JSONObject;

public class Host implements Serializable {
    private String deviceId;
    private String deviceName;
    private String userAgent;
    private String ipAddress;

    public void loadFromJson(JSONObject jo) {

        try {
            deviceId = jo.getString("deviceId");
            deviceName = jo.getString("deviceName");
            userAgent = jo.getString("userAgent");
            ipAddress = jo.getString("ipAddress");
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.a(e);
        }
    }
}
