/*
 * Holds a mail account's incoming and outgoing server settings and credentials, keyed by a UUID.
 * Settings are kept in the default SharedPreferences as a JSON array stored under the UUID. The
 * loading constructor and saveToPreferences use the same fixed field positions. As a Parcelable,
 * the account travels between components in the order writeToParcel sets. openStore and getStore
 * both get a Store for the account through Store.getInstance.
 */
package com.torrofen.printhand.mail;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.torrofen.printhand.mail.store.Store;
import com.torrofen.printhand.ui.ActivityBase;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class Account implements Parcelable {
	
    /**
     * Not kept in preferences; the two constructors that don't read a Parcel set it to 32768.
     */
    private int maxMessageSize;
    private String uuid, username, password, signature, outgoingHost, outgoingSecurity, outgoingUsername, serverHost, folder, alias, outgoingPassword;
    
	public Account() {
		// A new account gets a fresh random UUID, which later becomes its preferences key.
		uuid = UUID.randomUUID().toString();
		maxMessageSize = 32768;
		folder = "INBOX";
	}
	
	/**
     * Loads the account stored in the preferences under the given id.
     */
	public Account(ActivityBase a, String id) {
		this.uuid = id;
		maxMessageSize = 32768;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
		// A missing id yields an empty string here.
		String message = prefs.getString(id, "");
		
		JSONArray account;
		try {
			account = new JSONArray(message);
		} catch (JSONException e) {
			// A string that isn't a JSON array is read as fields separated by NUL characters. An
			// empty string becomes one empty field, so every field loads as an empty string,
			// folder included.
			account = new JSONArray(Arrays.asList(message.split("\0")));
		}

		// Indices must follow the order saveToPreferences writes; optString gives an empty string
		// for any index past the end.
		int j = 0;
		username = account.optString(j++);
		password = account.optString(j++);
		serverHost = account.optString(j++);
		folder = account.optString(j++);
		outgoingHost = account.optString(j++);
		outgoingUsername = account.optString(j++);
		alias = account.optString(j++);
		outgoingPassword = account.optString(j++);
		outgoingSecurity = account.optString(j++);
		signature = account.optString(j++);
		
	}
	
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setFolder(String folder) {
		this.folder = folder;
	}

	public Store openStore() throws MessagingException {
		return Store.getInstance(this);
	}

	/** The incoming server: a host name, or a whole store URI. */
	public String getServerHost() {
		return serverHost;
	}

	public Store getStore() throws MessagingException {
		return openStore();
	}

	/** The name the account list shows: its alias, else the user name. */
	public String getName() {
		// A null or empty alias falls back to username, which is null on an account made by the
		// no-argument constructor until it is set.
		return alias != null && alias.length() > 0 ? alias : username;
	}

	public void save(ActivityBase a) {
		saveToPreferences(a);
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setServerHost(String host) {
		this.serverHost = host;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public static void delete(ActivityBase a, String uuid) {
		removeFromPreferences(a, uuid);
	}

	public static void removeFromPreferences(ActivityBase a, String uuid) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so no result is reported.
		SharedPreferences.Editor prefsEd = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext()).edit();
		prefsEd.remove(uuid);
		prefsEd.apply();
	}
	
	public void saveToPreferences(ActivityBase a) {
		SharedPreferences.Editor prefsEd = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext()).edit();
		// Positions here must match the reads in the loading constructor, so a new field has to be
		// appended at the end of both.
		JSONArray account = new JSONArray();
		
		account.put(username);
		account.put(password);
		account.put(serverHost);
		account.put(folder);
		account.put(outgoingHost);
		account.put(outgoingUsername);
		account.put(alias);
		account.put(outgoingPassword);
		account.put(outgoingSecurity);
		account.put(signature);
		
		// Replaces whatever was stored under this UUID.
		prefsEd.putString(uuid, account.toString());
		prefsEd.apply();
	}
	

	public void setOutgoingHost(String outgoingHost) {
		this.outgoingHost = outgoingHost;
	}

	public String getFolder() {
		return folder;
	}

	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	public void setOutgoingUsername(String outgoingUsername) {
		this.outgoingUsername = outgoingUsername;	
	}

	public void setOutgoingSecurity(String outgoingSecurity) {
		this.outgoingSecurity = outgoingSecurity;
	}

	public String getUuid() {
		return uuid;
	}

	public Account(Parcel in) {
		// Must read in exactly the order writeToParcel writes, ending with maxMessageSize.
		uuid = in.readString();
		username = in.readString();
		password = in.readString();
		serverHost = in.readString();
		folder = in.readString();
		outgoingHost = in.readString();
		outgoingUsername = in.readString();
		alias = in.readString();
		outgoingPassword = in.readString();
		outgoingSecurity = in.readString();
		signature = in.readString();
		maxMessageSize = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(serverHost);
		dest.writeString(folder);
		dest.writeString(outgoingHost);
		dest.writeString(outgoingUsername);
		dest.writeString(alias);
		dest.writeString(outgoingPassword);
		dest.writeString(outgoingSecurity);
		dest.writeString(signature);
		dest.writeInt(maxMessageSize);
	}

	public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
		@Override
		public Account createFromParcel(Parcel in) {
			return new Account(in);
		}
		@Override
		public Account[] newArray(int size) {
			return new Account[size];
		}
	};

}
