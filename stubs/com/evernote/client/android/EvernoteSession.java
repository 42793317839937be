// Stand-in for the Evernote SDK session. Evernote cannot be reached from this machine, so no sign-in
// can succeed: the session is never logged in, and a note store client cannot be made.
package com.evernote.client.android;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.evernote.thrift.transport.TTransportException;

import app.evernote.api.notestore.NoteStoreClient;

public class EvernoteSession {
	public static final int REQUEST_CODE_OAUTH = 14390;

	public enum EvernoteService {
		SANDBOX, PRODUCTION
	}

	private static EvernoteSession instance;

	private final String consumerKey;
	private final EvernoteService service;
	private String authToken;

	private EvernoteSession(String consumerKey, EvernoteService service) {
		this.consumerKey = consumerKey;
		this.service = service;
	}

	public static synchronized EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret, EvernoteService service) {
		if (instance == null) {
			instance = new EvernoteSession(consumerKey, service);
		}
		return instance;
	}

	public synchronized boolean isLoggedIn() {
		return authToken != null;
	}

	public synchronized String getAuthToken() {
		return authToken;
	}

	/** The sign-in page cannot be reached: nothing is started. */
	public void authenticate(Context context, Fragment fragment) {
		Log.w("EvernoteSession", "Evernote sign-in is not available");
	}

	public synchronized void logOut(Context context) throws InvalidAuthenticationException {
		if (authToken == null) {
			throw new InvalidAuthenticationException("Tried to call logout with not logged in");
		}
		authToken = null;
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory();
	}

	public static class ClientFactory {
		public NoteStore createNoteStoreClient() throws TTransportException {
			throw new TTransportException("Evernote is not reachable");
		}
	}

	/** The note store client holder returned by the factory. */
	public static class NoteStore {
		private final NoteStoreClient client;

		NoteStore(NoteStoreClient client) {
			this.client = client;
		}

		public NoteStoreClient getClient() {
			return client;
		}
	}
}
