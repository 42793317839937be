/*
 * Extends the discovery callbacks so cloud discovery can ask for authorization and for per-service
 * access tokens.
 */
package com.torrofen.printservice;

import android.content.Intent;

public interface IDiscoverCloudCallback extends IDiscoverCallback {
	
	void showAuthorization(Intent intent);
	
	String getAccessToken(String service);

}
