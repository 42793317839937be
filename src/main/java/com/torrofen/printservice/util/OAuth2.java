/*
 * Exchanges either an OAuth2 authorization code or a refresh token for tokens by posting a
 * form-encoded request to the token endpoint and parsing the JSON reply. The three public methods
 * all delegate to getTokens, which returns a Pair holding the refresh token first and the access
 * token second, or null when the request, the parse or a required token fails.
 */
package com.torrofen.printservice.util;

import android.util.Pair;

import com.torrofen.printservice.secure.HttpTransportBase;

import org.json.JSONObject;

public class OAuth2 {
	
	/**
	 * Despite the method name's order, the returned pair holds the refresh token in first and the
	 * access token in second; null means the exchange failed.
	 */
	public static Pair<String, String> getAccessAndRefreshToken(String code) {
		Pair<String, String> tokens = getTokens(code, null);
		if (tokens == null) {
			return null;
		}
		return tokens;
	}
	
	public static String getRefreshToken(String code) {
		Pair<String, String> tokens = getTokens(code, null);
		return tokens == null ? null : tokens.first;
	}
	
	/**
	 * Returns the access token from a refresh-token grant; getTokens leaves the refresh element
	 * null on this path.
	 */
	public static String getAccessToken(String refresh_token) {
		Pair<String, String> tokens = getTokens(null, refresh_token);
		return tokens == null ? null : tokens.second;
	}
	
	/**
	 * A non-null code selects the authorization-code grant, and refresh_token is then ignored.
	 * Every exception is printed and swallowed, so callers see failure only as a null result.
	 */
	private static Pair<String, String> getTokens(String code, String refresh_token) {
		String refresh = null;
		String access = null;
		HttpTransportBase httpTransport = null;
		try {
			String adress = "https://accounts.google.com/o/oauth2/token";
			httpTransport = HttpTransportBase.getTransport(null);
			httpTransport.setTimeout(30000);
			httpTransport.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (code != null) {
				httpTransport.addParam("code", code);
				httpTransport.addParam("redirect_uri", "http://localhost");
				httpTransport.addParam("grant_type", "authorization_code");
			} else {
				httpTransport.addParam("refresh_token", refresh_token);
				httpTransport.addParam("grant_type", "refresh_token");
			}
			httpTransport.addParam("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
			httpTransport.addParam("client_secret", "YOUR_CLIENT_SECRET");
			httpTransport.post(adress);
			httpTransport.getResponse();
			
			JSONObject json = new JSONObject(httpTransport.getResponseData());
			httpTransport.disconnect();
			
			// getString throws when the key is absent, which lands in the catch block and leaves
			// access null, so the method returns null.
			access = json.getString("access_token");
			if (code != null) {
				// a refresh token is only issued when exchanging an authorization code
				refresh = json.getString("refresh_token");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpTransport != null) {
				httpTransport.disconnect();
			}
		}
		// A code exchange needs both tokens; a refresh-token grant needs only the access token.
		if ((code != null && refresh == null) || access == null) {
			return null;
		}
		return Pair.create(refresh, access);
	}

}
