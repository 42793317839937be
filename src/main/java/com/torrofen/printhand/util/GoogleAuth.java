/*
 * Runs a Google OAuth sign-in through AppAuth and turns its results into tokens. startSignIn
 * launches the authorization intent from a fragment under request code 11011; the host passes its
 * onActivityResult data to handleSignInResult, which exchanges the code for access and refresh
 * tokens and reports them through AuthCallback. refreshAccessToken later trades a stored refresh
 * token for a new access token synchronously. Each call builds its own AuthorizationService and
 * endpoint configuration, while the package name and client id are picked once per build variant
 * when the class loads.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.connectivity.ConnectionBuilder;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

public class GoogleAuth {

    /**
     * Used as the scheme of the redirect URI built in startSignIn, e.g.
     * com.example.printhand:/oauth for the default build.
     */
    private static final String packageName = CampaignUtils.isPartnerOneBuild() ? "com.example.partnerone.premium" :
            CampaignUtils.isPartnerTwoBuild() ? "com.example.partnertwo.premium" : "com.example.printhand";

    private static final String clientId = CampaignUtils.isPartnerOneBuild() ? "PARTNER_ONE_CLIENT_ID.apps.googleusercontent.com" :
            CampaignUtils.isPartnerTwoBuild() ? "PARTNER_TWO_CLIENT_ID.apps.googleusercontent.com" : "DEFAULT_CLIENT_ID.apps.googleusercontent.com";

    // Built at each use, so that the endpoints follow ServiceHost's base as it stands then.
    private static AuthorizationServiceConfiguration serviceConfig() {
        return new AuthorizationServiceConfiguration(
                Uri.parse(app.common.net.ServiceHost.resolve("https://accounts.google.com/o/oauth2/v2/auth")),
                Uri.parse(app.common.net.ServiceHost.resolve("https://www.googleapis.com/oauth2/v4/token")));
    }

    /**
     * AppAuth opens only https connections by default; ServiceHost sends the endpoints to this
     * machine, so plain http is let through for the loopback address alone.
     */
    private static AuthorizationService authService(Context context) {
        return new AuthorizationService(context, new AppAuthConfiguration.Builder().setConnectionBuilder(new ConnectionBuilder() {
            @Override
            public HttpURLConnection openConnection(Uri uri) throws IOException {
                // getByName may do a DNS lookup for non-https hosts, and an unresolvable host
                // throws UnknownHostException from here.
                if (!"https".equals(uri.getScheme()) && !InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                    throw new IllegalArgumentException("only https connections are permitted");
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                // Connecting waits up to 15 s and reading up to 10 s; redirects are not followed,
                // so a 3xx reaches AppAuth as the response itself.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(10000);
                conn.setInstanceFollowRedirects(false);
                return conn;
            }
        }).build());
    }

    public static void startSignIn(Fragment fragment, String loginHint) {
        // Asks for the authorization code flow ("code"); the code is exchanged for tokens later in
        // handleSignInResult.
        AuthorizationRequest.Builder builder =
                new AuthorizationRequest.Builder(
                        serviceConfig(),
                        clientId,
                        "code",
                        Uri.parse(packageName + ":/oauth"));
        builder.setLoginHint(loginHint);
        AuthorizationRequest authRequest = builder.build();
        fragment.startActivityForResult(authService(fragment.getActivity()).getAuthorizationRequestIntent(authRequest), 11011);
    }

    public static boolean handleSignInResult(int requestCode, Intent data, ActivityBase activityBase, AuthCallback callback) {
        // Returns false for other request codes, missing data, or an intent carrying no
        // authorization response, such as a cancelled sign-in, leaving those to the caller.
        if (requestCode == 11011 && data != null) {
            AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
            if (response != null) {
                activityBase.showProgressMessage(activityBase.getResources().getString(R.string.label_processing));
                // The exchange is asynchronous: true is returned at once, the callback fires
                // later, and on failure it gets null while the exception is dropped.
                authService(activityBase).performTokenRequest(response.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException exception) {
                        if (tokenResponse != null) {
                            // The pair is built from the access and refresh tokens of the response, in that
                            // order.
                            callback.onResult(Pair.create(tokenResponse.accessToken, tokenResponse.refreshToken));
                        } else {
                            callback.onResult(null);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    // Blocks the calling thread until the token request completes
    public static String refreshAccessToken(String refreshToken, Context context) {
        AuthorizationService authService = authService(context);
        TokenRequest.Builder tokenRequestBuilder = new TokenRequest.Builder(serviceConfig(), clientId);
        tokenRequestBuilder.setRefreshToken(refreshToken);
        // Only the access token is read back, so a rotated refresh token in the response is not
        // kept.
        tokenRequestBuilder.setGrantType("refresh_token");
        // The latch and one-slot array carry the result from the callback to this thread; the
        // callback must run on a different thread than the caller, or await never returns.
        CountDownLatch latch = new CountDownLatch(1);
        final String[] s = new String[1];
        s[0] = null;
        authService.performTokenRequest(tokenRequestBuilder.build(), new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException exception) {
                if (tokenResponse != null) {
                    s[0] = tokenResponse.accessToken;
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return s[0];
    }

    public interface AuthCallback {
        void onResult(Pair<String, String> result);
    }
}
