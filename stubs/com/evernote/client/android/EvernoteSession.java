// Stand-in for the Evernote SDK session. authenticate opens the stand-in Evernote sign-in screen
// (EvernoteOAuthActivity) for request code REQUEST_CODE_OAUTH; it signs in at the Evernote address
// that ServiceHost points at this machine. The token is kept in the SDK's private preferences, and
// the session is logged in while one is kept. Its client factory is the Evernote API's own, which
// makes the API's note store client for Evernote's note store address at that same machine.
package com.evernote.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.evernote.auth.EvernoteAuth;
import com.evernote.clients.ClientFactory;

import app.common.net.ServiceHost;

public class EvernoteSession {
	public static final int REQUEST_CODE_OAUTH = 14390;
	static final String PREFERENCES = "evernote_session";
	static final String AUTH_TOKEN = "auth_token";
	private static final String SHARD = "https://www.evernote.com/shard/s1/";

	public enum EvernoteService {
		SANDBOX, PRODUCTION
	}

	private static EvernoteSession instance;

	final String consumerKey;
	final String consumerSecret;
	private final EvernoteService service;
	private Context context;

	private EvernoteSession(String consumerKey, String consumerSecret, EvernoteService service) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.service = service;
	}

	public static synchronized EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret, EvernoteService service) {
		if (instance == null) {
			instance = new EvernoteSession(consumerKey, consumerSecret, service);
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	static synchronized EvernoteSession getOpenSession() {
		return instance;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public synchronized boolean isLoggedIn() {
		return getAuthToken() != null;
	}

	public synchronized String getAuthToken() {
		return preferences().getString(AUTH_TOKEN, null);
	}

	synchronized void signedIn(String authToken) {
		preferences().edit().putString(AUTH_TOKEN, authToken).commit();
	}

	/** Opens the sign-in screen; its result comes back to the fragment with REQUEST_CODE_OAUTH. */
	public void authenticate(Context context, Fragment fragment) {
		fragment.startActivityForResult(new Intent(context, EvernoteOAuthActivity.class), REQUEST_CODE_OAUTH);
	}

	public synchronized void logOut(Context context) throws InvalidAuthenticationException {
		if (getAuthToken() == null) {
			throw new InvalidAuthenticationException("Tried to call logout with not logged in");
		}
		preferences().edit().remove(AUTH_TOKEN).commit();
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory(new EvernoteAuth(com.evernote.auth.EvernoteService.valueOf(service.name()), getAuthToken(), ServiceHost.resolve(SHARD + "notestore"), ServiceHost.resolve(SHARD), 0));
	}
}
