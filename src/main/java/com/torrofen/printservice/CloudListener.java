package com.torrofen.printservice;

import android.content.Intent;

/**
 * Listener of a cloud printer search, which may need the user to authorize the account.
 */
public interface CloudListener extends DiscoverListener {
	/**
	 * Called during the search when the account needs a token.
	 */
	String getAccessToken(String token);

	/**
	 * The listener decides how to start the intent.
	 */
	void showAuthorization(Intent intent);
}
