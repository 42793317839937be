package com.torrofen.cloudapi.box;

import android.content.Context;
import android.util.Pair;

import com.torrofen.cloudapi.CloudManager;
import com.torrofen.cloudapi.http.Connection;
import com.torrofen.cloudapi.http.ConnectionFactory;
import com.torrofen.cloudapi.oauth.OAuthProvider;

import org.json.JSONObject;

import app.common.net.ServiceHost;

public class BoxAuthorizer extends OAuthProvider {

    /**
     * Authorization page URL, fixed at construction from the client id and passed through
     * ServiceHost.resolve; getAuthUrl returns it as is.
     */
    private String authUrl;

    public BoxAuthorizer(Context context, ConnectionFactory httpFactory, CloudManager config) {
        super(context, httpFactory, config);
        authUrl = ServiceHost.resolve(String.format("https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%1$s&redirect_uri=https://localhost", config.getClientId()));
    }

    /**
     * Sends one token request. A non-null code selects the authorization_code grant; otherwise
     * refreshToken is sent with the refresh_token grant. Any exception, including a JSON body
     * lacking either key, is printed and leaves the tokens null, so the caller gets null rather
     * than an exception.
     */
    private Pair<String, String> requestTokens(String code, String refreshToken) {
        String access = null;
        String refresh = null;
        Connection connection = httpFactory.createConnection();
        try {
            connection.setTimeout(30000);
            connection.addHeader("Content-Type", "application/x-www-form-urlencoded");
            if (code != null) {
                connection.addFormField("code", code);
                // Must match the redirect_uri placed in authUrl, or the code exchange does not
                // line up with the authorization request.
                connection.addFormField("redirect_uri", "https://localhost");
                connection.addFormField("grant_type", "authorization_code");
            } else {
                connection.addFormField("refresh_token", refreshToken);
                connection.addFormField("grant_type", "refresh_token");
            }
            connection.addFormField("client_id", config.getClientId());
            connection.addFormField("client_secret", config.getClientSecret());
            connection.post(ServiceHost.resolve("https://www.box.com/api/oauth2/token"));
            connection.execute();
            JSONObject data = new JSONObject(connection.getResponseBody());
            access = data.getString("access_token");
            refresh = data.getString("refresh_token");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.release();
            }
        }

        if (access != null && refresh != null) {
            return Pair.create(access, refresh);
        } else {
            return null;
        }
    }

    /**
     * Refresh path: calls requestTokens with no code and returns the new access and refresh
     * tokens, or null.
     */
    public Pair<String, String> parseCookieNames(String refreshToken) {
        return requestTokens(null, refreshToken);
    }
    @Override
    public String getAuthUrl() {
        return authUrl;
    }

    @Override
    public Pair<String, String> exchangeCode(String code) {
        return requestTokens(code, null);
    }
}
