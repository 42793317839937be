/*
 * Holds the settings for a cloud transport: the user agent, the shared preferences and whether a
 * Google login is used. Each getInstance call passes them, with the id and connection string, to a
 * new TransportCloud.
 */
package com.torrofen.printservice.core.transporttype;

import android.content.SharedPreferences;

import com.torrofen.printservice.core.transport.*;

public class TransportTypeCloud extends TransportType {

	private String userAgent;
	private SharedPreferences prefs;
	private boolean isGoogleLogin;
	
	public TransportTypeCloud(String id, String connectionString, String userAgent, SharedPreferences prefs, boolean isGoogleLogin) {
		super(id, connectionString);
		name = "cloud";
		this.userAgent = userAgent;
		this.prefs = prefs;
		this.isGoogleLogin = isGoogleLogin;
	}

	@Override
	public Transport getInstance() {
		return new TransportCloud(id, connectionString, userAgent, prefs, isGoogleLogin);
	}

}
