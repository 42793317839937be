package com.torrofen.printservice;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Class to get OAuth2 tokens from Google OAuth server
 */

public class OAuth2 {

	/**
	 * Gets refresh and access tokens from Google OAuth server using authorization code
	 * 
	 * @param code authorization code
	 * @return pair of refresh and access tokens
	 */
	
	public static Pair<String, String> getAccessAndRefreshToken(String code) {
		Pair<String, String> result = getTokens(code, null);
		if (result == null) {
			return null;
		}
		return result;
	}
	
	/**
	 * Gets refresh token from Google OAuth server using authorization code
	 * 
	 * @param code authorization code
	 * @return refresh token
	 */
	
	public static String getRefreshToken(String code) {
		Pair<String, String> result = getTokens(code, null);
		if (result == null) {
			return null;
		}
		return result.first;
	}
	
	
	/**
	 * Gets access token from Google OAuth server using refresh token
	 * 
	 * @param refreshToken refresh token
	 * @return access token
	 */
	public static String getAccessToken(String refreshToken) {
		Pair<String, String> result = getTokens(null, refreshToken);
		if (result == null) {
			return null;
		}
		return result.second;
	}
	
	/**
	 * Exactly one of code or token is used: a non-null code wins and token is then ignored. Any
	 * network, HTTP or JSON failure returns null instead of throwing.
	 */
	private static Pair<String, String> getTokens(String code, String token) {
		try {
			// building post request
			HttpParams httpParameters = new BasicHttpParams();
		    // Both connect and read time out after 30000 ms, so one call can block for up to about
		    // a minute.
		    HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		    HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		    
		    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpPost rq = new HttpPost("https://accounts.google.com/o/oauth2/token");
			rq.setHeader("Content-Type", "application/x-www-form-urlencoded");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			// code is provided to get refresh token, while token is refresh token needed to get access token
			if (code != null) {
				nameValuePairs.add(new BasicNameValuePair("code", code));
				// The redirect URI sent here must match the one used when the authorization code
				// was issued, or the server rejects the exchange.
				nameValuePairs.add(new BasicNameValuePair("redirect_uri", "http://localhost"));
				nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
			} else {
				nameValuePairs.add(new BasicNameValuePair("refresh_token", token));
				nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
			}
			nameValuePairs.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com"));
			nameValuePairs.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));
			rq.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// getting response
			HttpResponse rs = httpClient.execute(rq);
			// A non-JSON error body makes this throw, which ends in the catch and a null result.
			JSONObject jsonResponse = new JSONObject(EntityUtils.toString(rs.getEntity()));
			// parsing response
			String accessToken = jsonResponse.getString("access_token");
			// refresh token is only read when an authorization code was used
			String refreshToken = null;
			// When refreshing, the refresh token in the pair stays null, so getAccessToken reads
			// only the second element.
			if (code != null) {
				refreshToken = jsonResponse.getString("refresh_token");
			}
				return Pair.create(refreshToken, accessToken);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
