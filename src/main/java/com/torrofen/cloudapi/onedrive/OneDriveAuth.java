/*
 * Talks to the OneDrive login service: builds the authorization page URL once, and posts a form to
 * the token endpoint to trade either an authorization code or a refresh token for a fresh access
 * and refresh token pair. Both exchangeCode and refreshToken go through requestToken, which
 * returns null on any failure instead of throwing.
 */
package com.torrofen.cloudapi.onedrive;

import android.content.Context;
import android.util.Pair;

import com.torrofen.cloudapi.CloudManager;
import com.torrofen.cloudapi.http.Connection;
import com.torrofen.cloudapi.http.ConnectionFactory;
import com.torrofen.cloudapi.oauth.OAuthProvider;

import org.json.JSONObject;

import app.common.net.ServiceHost;

public class OneDriveAuth extends OAuthProvider {

    private String authUrl;
    
    public OneDriveAuth(Context context, ConnectionFactory httpFactory, CloudManager config) {
        super(context, httpFactory, config);
        // In the format string "%%" yields a literal "%", so the redirect URI stays
        // percent-encoded; the scope argument is substituted as given, already holding "%20". The
        // result passes through ServiceHost.resolve before being stored.
        authUrl = ServiceHost.resolve(String.format("https://login.live.com/oauth20_authorize.srf?client_id=%1$s&scope=%2$s&response_type=code&redirect_uri=https%%3A%%2F%%2Flogin.live.com%%2Foauth20_desktop.srf", config.getClientId(), "wl.offline_access%20onedrive.readonly"));
    }

    @Override
    public String getAuthUrl() {
        return authUrl;
    }

    @Override
    public Pair<String, String> exchangeCode(String code) {
        return requestToken(code, null);
    }
    
    /**
     * Returns (access token, new refresh token) or null; OneDriveCloud stores both on success.
     */
    public Pair<String, String> refreshToken(String refreshToken) {
        return requestToken(null, refreshToken);
    }

    // uses the authorization code when given, otherwise the refresh token
    private Pair<String, String> requestToken(String code, String refreshToken) {
        String accessToken = null;
        String newRefreshToken = null;
        Connection con = httpFactory.createConnection();
        try {
            // 30000 ms, a 30 second timeout.
            con.setTimeout(30000);
            con.addHeader("Content-Type", "application/x-www-form-urlencoded");
            con.addFormField("client_id", config.getClientId());
            con.addFormField("redirect_uri", "https://login.live.com/oauth20_desktop.srf");
            con.addFormField("client_secret", config.getClientSecret());
            if (code != null) {
                con.addFormField("code", code);
                con.addFormField("grant_type", "authorization_code");
            } else {
                con.addFormField("refresh_token", refreshToken);
                con.addFormField("grant_type", "refresh_token");
            }
            con.post(ServiceHost.resolve("https://login.live.com/oauth20_token.srf"));
            con.execute();
            String response = con.getResponseBody();
            JSONObject json = new JSONObject(response);
            // getString throws JSONException when either key is missing, which the catch below
            // turns into a null result; a pair is returned only when both tokens were read.
            accessToken = json.getString("access_token");
            newRefreshToken = json.getString("refresh_token");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.release();
            }
        }
        if (accessToken != null && newRefreshToken != null) {
            return Pair.create(accessToken, newRefreshToken);
        }
        return null;
    }

}
