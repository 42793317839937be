/*
 * Obtains an OAuth access token from Google's token endpoint by posting form-encoded parameters
 * and reading the JSON reply. getAccessToken takes the refresh-token branch of requestToken and
 * keeps only the access token. requestToken returns null when the request or parsing throws, or
 * when a required token is missing.
 */
package com.torrofen.printservice.util;

import android.util.Pair;

import org.json.JSONObject;

import app.common.net.HttpRequest;
import app.common.net.ServiceHost;

public class GoogleOAuthTokens {

	public static String getAccessToken(String refreshToken) {
		// A null code makes requestToken send a refresh_token grant.
		Pair<String, String> pair = requestToken(null, refreshToken);
		if (pair != null) {
			// For a refresh grant, first is null and second holds the access token.
			return pair.second;
		}
		return null;
	}

	private static Pair<String, String> requestToken(String code, String refreshToken) {
		String responseRefreshToken = null;
		String accessToken = null;
		HttpRequest httpRequest = null;
		try {
			httpRequest = new HttpRequest(null);
			httpRequest.setTimeout(30000);

			httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
			// A non-null code selects the authorization_code grant, which must also return a
			// refresh token.
			if (code != null) {
				httpRequest.addParam("code", code);
				httpRequest.addParam("redirect_uri", "http://localhost");
				httpRequest.addParam("grant_type", "authorization_code");
			} else {
				httpRequest.addParam("refresh_token", refreshToken);
				httpRequest.addParam("grant_type", "refresh_token");
			}
			httpRequest.addParam("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
			httpRequest.addParam("client_secret", "YOUR_CLIENT_SECRET");

			httpRequest.post(ServiceHost.resolve("https://accounts.google.com/o/oauth2/token"));
			httpRequest.fetchResponse();

			JSONObject responseJson = new JSONObject(httpRequest.getResponseBody());
			httpRequest.disconnect();
			// getString throws if the field is absent, so the catch block returns null.
			accessToken = responseJson.getString("access_token");

			if (code != null) {
				responseRefreshToken = responseJson.getString("refresh_token");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, so the connection is also closed when parsing throws before the
			// earlier disconnect.
			if (httpRequest != null) {
				httpRequest.disconnect();
			}
		}

		// A refresh request returns no new refresh token, so only an access token is required then
		if ((code == null || responseRefreshToken != null) && accessToken != null) {
			return Pair.create(responseRefreshToken, accessToken);
		}
		return null;
	}

}
