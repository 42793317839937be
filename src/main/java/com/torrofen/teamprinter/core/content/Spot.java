/*
 * Turns a spot's server JSON into a serializable object: scalar keys are read in order, the nested
 * host and owner go to Host and User, and each profiles entry becomes a Profile. Every read shares
 * one caught try, so a bad key leaves the remaining fields at their defaults instead of failing
 * the constructor.
 */
package com.torrofen.teamprinter.core.content;

import com.torrofen.printservice.Profile;
import com.torrofen.printservice.util.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Spot implements Serializable {
    public int id;
    public String created;
    public String changed;
    public boolean draft;

    public User owner;
    public Host host;
    private String name;
    private String description;
    private String latitude;
    private String longitude;
    private String address;
    private String mailgate;

    private List<Profile> profilesList;

    public Spot(JSONObject jsonObject) {
        // Fresh list per spot; stays empty if parsing fails before profiles are read.
        profilesList = new ArrayList<Profile>();
        try {
            // All reads share one try, so a missing key stops parsing there; e.g. no "description"
            // leaves address, draft, coordinates and mailgate null and profiles empty.
            id = jsonObject.getInt("id");
            changed = jsonObject.getString("changed");
            created = jsonObject.getString("created");
            host = new Host();
            host.loadFromJson(jsonObject.getJSONObject("host"));
            owner = new User();
            owner.loadFromJson(jsonObject.getJSONObject("owner"));
            name = jsonObject.getString("name");
            description = jsonObject.getString("description");
            address = jsonObject.getString("address");
            jsonObject.getString("searchRadius");
            draft = jsonObject.getBoolean("draft");
            latitude = jsonObject.getString("latitude");
            longitude = jsonObject.getString("longitude");

            // optJSONObject yields null for an absent mailGate, so parsing goes on to profiles; a
            // mailGate object without "email" throws and ends parsing.
            JSONObject mg = jsonObject.optJSONObject("mailGate");
            if (mg != null) {
                mailgate = mg.getString("email");
            }
            if (mailgate == null) {
                mailgate = "";
            }

            // Profiles come last, so any earlier failure leaves the list empty, and a failure
            // partway through keeps the entries already added.
            JSONArray profiles = jsonObject.getJSONArray("profiles");
            for (int i=0; i < profiles.length(); i++) {
                profilesList.add(new Profile(profiles.getJSONObject(i)));
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.a(e);
        }


    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public List<Profile> getProfiles() {
        return profilesList;
    }

    /**
     * Strips the mail-host domain suffix from the stored email: "front" plus that suffix yields
     * "front", an email with another domain comes back whole, and null or empty yields "".
     */
    public String getMailgateName() {
        if (mailgate != null && mailgate.length() > 0) {
            return mailgate.replace("@mailhost.example", "");
        }

        return "";
    }
}
