package com.torrofen.cloudapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrofen.cloudapi.box.BoxAuthorizer;
import com.torrofen.cloudapi.dropbox.DropboxAuth;
import com.torrofen.cloudapi.http.ConnectionFactory;
import com.torrofen.cloudapi.http.DefaultConnectionFactory;
import com.torrofen.cloudapi.oauth.OAuthProvider;
import com.torrofen.cloudapi.onedrive.OneDriveAuth;

/**
 * The OAuth sign-in page of a service in a WebView. When the page redirects with a "code"
 * parameter, the code is exchanged for tokens, which are returned as "access_token" and
 * "refresh_token" with RESULT_OK. An "error" parameter, a failed exchange or a service without a
 * web sign-in gives RESULT_CANCELED. Extras: "service" (the CloudApi key), "credentials" (a
 * CloudManager) and "transport_provider" (a ConnectionFactory, optional).
 */
public class AuthActivity extends Activity {

    private OAuthProvider provider;
    private boolean exchanging = false;

    /**
     * Static and package-private so it can be called outside the activity lifecycle. Adobe and
     * unknown keys give null, which makes onCreate cancel.
     */
    static OAuthProvider createProvider(Activity activity, String service, CloudManager credentials, ConnectionFactory factory) {
        if (service == null || credentials == null) {
            return null;
        }
        switch (service) {
            case CloudApi.BOX:
                return new BoxAuthorizer(activity, factory, credentials);
            case CloudApi.ONEDRIVE:
                return new OneDriveAuth(activity, factory, credentials);
            case CloudApi.DROPBOX:
                return new DropboxAuth(activity, factory, credentials);
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Parcelable transport = intent.getParcelableExtra("transport_provider");
        // Any extra that is not a ConnectionFactory, including a missing one, falls back to the
        // default transport.
        ConnectionFactory factory = transport instanceof ConnectionFactory ? (ConnectionFactory) transport : new DefaultConnectionFactory();
        // A missing credentials extra gives null, so createProvider returns null and the activity
        // cancels.
        CloudManager credentials = intent.getParcelableExtra("credentials");
        provider = createProvider(this, intent.getStringExtra("service"), credentials, factory);
        if (provider == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Called for navigations the page starts, not for the loadUrl below. Returning
                // true keeps the WebView from loading that url.
                return handleRedirect(url);
            }
        });
        webView.loadUrl(provider.getAuthUrl());
    }

    /**
     * True when the url ended the sign-in (and the page must not be loaded).
     */
    boolean handleRedirect(String url) {
        Uri uri = Uri.parse(url);
        // getQueryParameter throws on opaque URIs such as mailto:, so those are left to the
        // WebView.
        if (uri.isOpaque()) {
            return false;
        }
        final String code = uri.getQueryParameter("code");
        if (code != null) {
            // Several redirects can carry the code. Only the first starts an exchange; later ones
            // are only blocked from loading.
            if (!exchanging) {
                exchanging = true;
                // The exchange does network I/O, so it runs off the UI thread. Its result comes
                // back through runOnUiThread before the activity is touched.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A null pair is reported as RESULT_CANCELED by finishWith.
                        final Pair<String, String> tokens = provider.exchangeCode(code);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishWith(tokens);
                            }
                        });
                    }
                }).start();
            }
            return true;
        }
        // Checked after code, so a url carrying both parameters starts an exchange.
        if (uri.getQueryParameter("error") != null) {
            finishWith(null);
            return true;
        }
        // Any other url loads normally, including the sign-in pages themselves.
        return false;
    }

    void finishWith(Pair<String, String> tokens) {
        if (tokens != null) {
            Intent data = new Intent();
            data.putExtra("access_token", tokens.first);
            data.putExtra("refresh_token", tokens.second);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        // setResult comes before finish, so the caller's onActivityResult receives this result.
        finish();
    }
}
