/*
 * Base for sign-in providers: subclasses supply the authorization page URL and turn an
 * authorization code into a pair of strings, while the shared code wipes the WebView cookies tied
 * to that page. clearCookies reads the cookies stored for the auth URL and for its host with a
 * leading dot under both schemes. It overwrites each one by name through clearCookie, which relies
 * on parseCookieNames to pull the names out of the cookie header.
 */
package com.torrofen.cloudapi.oauth;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torrofen.cloudapi.CloudManager;
import com.torrofen.cloudapi.http.ConnectionFactory;

import java.util.Vector;

public abstract class OAuthProvider {

    protected CloudManager config;
    protected Context context;
    protected ConnectionFactory httpFactory;

    public OAuthProvider(Context context, ConnectionFactory httpFactory, CloudManager config) {
        this.context = context;
        this.httpFactory = httpFactory;
        this.config = config;
    }
    
    abstract public String getAuthUrl();
    
    abstract public Pair<String, String> exchangeCode(String code);
    
    /**
     * Returns the names from a header like "a=1; b=2" as [a, b]; pieces are trimmed, pieces
     * without "=" are skipped, and null comes back for empty input or when no name is found, so
     * callers must test for null.
     */
    private Vector<String> parseCookieNames(String cookie) {
        if (TextUtils.isEmpty(cookie)) {
            return null;
        }
        String[] cookies = cookie.split(";");
        for (int i = 0, n = cookies.length; i < n; i++) {
            cookies[i] = cookies[i].trim();
        }
        Vector<String> names = new Vector<String>();
        for (int i = 0, n = cookies.length; i < n; i++) {
            if (!TextUtils.isEmpty(cookies[i]) && cookies[i].contains("=")) {
                String[] nameValue = cookies[i].split("=");
                names.add(nameValue[0]);
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        return names;
    }
    
    public void clearCookies() {
        String authUrl = getAuthUrl();
        String domain = Uri.parse(authUrl).getHost();
        CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
        clearCookie(authUrl, cookieManager, syncManager);
        clearCookie("http://." + domain, cookieManager, syncManager);
        clearCookie("https://." + domain, cookieManager, syncManager);
    }
    
    private void clearCookie(String url, CookieManager cookieManager, CookieSyncManager syncManager) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Vector<String> names = parseCookieNames(cookieManager.getCookie(url));
        if (names != null && !names.isEmpty()) {
            // overwrite each cookie's value to invalidate it
            for (int i = 0, n = names.size(); i < n; i++) {
                cookieManager.setCookie(url, names.get(i) + "=-1");
            }
            // Sync runs only when at least one cookie was rewritten.
            syncManager.sync();
        }
    }

}
