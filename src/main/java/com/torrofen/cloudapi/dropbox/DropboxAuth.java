package com.torrofen.cloudapi.dropbox;

import android.content.Context;
import android.util.Pair;

import com.torrofen.cloudapi.CloudManager;
import com.torrofen.cloudapi.http.Connection;
import com.torrofen.cloudapi.http.ConnectionFactory;
import com.torrofen.cloudapi.oauth.OAuthProvider;

import org.json.JSONObject;

import app.common.net.ServiceHost;

/**
 * OAuth provider for Dropbox (code flow with offline access, so a refresh token is issued).
 */
public class DropboxAuth extends OAuthProvider {

    private String authUrl;

    public DropboxAuth(Context context, ConnectionFactory httpFactory, CloudManager config) {
        super(context, httpFactory, config);
        // Built once from the client id. token_access_type=offline is what makes Dropbox issue a
        // refresh token.
        authUrl = ServiceHost.resolve(String.format("https://www.dropbox.com/oauth2/authorize?response_type=code&token_access_type=offline&client_id=%1$s&redirect_uri=https://localhost", config.getClientId()));
    }

    @Override
    public String getAuthUrl() {
        return authUrl;
    }

    @Override
    public Pair<String, String> exchangeCode(String code) {
        return requestTokens(code, null);
    }

    public Pair<String, String> refreshToken(String refreshToken) {
        return requestTokens(null, refreshToken);
    }

    /**
     * A refresh answer carries no new refresh token: the one sent is kept. Returns null on any
     * failure.
     */
    private Pair<String, String> requestTokens(String code, String refreshToken) {
        String access = null;
        String refresh = null;
        Connection connection = httpFactory.createConnection();
        try {
            connection.setTimeout(30000);
            if (code != null) {
                connection.addFormField("code", code);
                // Must equal the redirect_uri of the authorize URL, or the code exchange is
                // refused.
                connection.addFormField("redirect_uri", "https://localhost");
                connection.addFormField("grant_type", "authorization_code");
            } else {
                connection.addFormField("refresh_token", refreshToken);
                connection.addFormField("grant_type", "refresh_token");
            }
            connection.addFormField("client_id", config.getClientId());
            connection.addFormField("client_secret", config.getClientSecret());
            connection.post(ServiceHost.resolve("https://api.dropboxapi.com/oauth2/token"));
            connection.execute();
            JSONObject data = new JSONObject(connection.getResponseBody());
            access = data.getString("access_token");
            // A refresh answer without refresh_token keeps the token sent; a code exchange has no
            // fallback, so a missing one there makes the result null.
            refresh = data.optString("refresh_token", refreshToken);
        } catch (Exception e) {
            // Any failure, such as a non-JSON body or no access_token, leaves access null and
            // yields null.
            e.printStackTrace();
        } finally {
            // Released on every path, success or failure.
            connection.release();
        }
        if (access != null && refresh != null) {
            return Pair.create(access, refresh);
        }
        return null;
    }
}
