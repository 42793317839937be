// Stand-in for the Adobe ID sign-in screen of the Adobe Creative SDK. There is no user to type a
// password: the screen approves at once. It opens the Adobe IMS authorize page (at the address that
// ServiceHost points at this machine) with the app's client id and redirect URI, takes the code of
// the redirect and trades it at the IMS token endpoint for an access token, which AdobeUXAuthManager
// keeps. RESULT_OK when signed in, RESULT_CANCELED when the server refused.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.common.net.ServiceHost;

public class AdobeAuthSignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Adobe ID");
		setContentView(text);
		final Object context = AdobeCSDKFoundation.getApplicationContext();
		if (!(context instanceof IAdobeAuthClientCredentials)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String token = signIn((IAdobeAuthClientCredentials) context);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (token != null) {
							AdobeUXAuthManager.getSharedAuthManager().signedIn(token);
							setResult(RESULT_OK);
						} else {
							setResult(RESULT_CANCELED);
						}
						finish();
					}
				});
			}
		}).start();
	}

	static String signIn(IAdobeAuthClientCredentials credentials) {
		try {
			String redirect = credentials.getRedirectURI() != null ? credentials.getRedirectURI() : "https://localhost";
			StringBuilder scope = new StringBuilder("AdobeID,openid");
			if (credentials.getAdditionalScopesList() != null) {
				for (String s : credentials.getAdditionalScopesList()) {
					scope.append(',').append(s);
				}
			}
			String page = ServiceHost.resolve("https://ims-na1.adobelogin.com/ims/authorize/v1?response_type=code"
					+ "&client_id=" + URLEncoder.encode(credentials.getClientID() == null ? "" : credentials.getClientID(), "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")
					+ "&scope=" + URLEncoder.encode(scope.toString(), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
			connection.setInstanceFollowRedirects(false);
			String location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
			connection.disconnect();
			String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
			if (code == null) {
				return null;
			}
			String form = "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
					+ "&client_id=" + URLEncoder.encode(credentials.getClientID(), "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(credentials.getClientSecret() == null ? "" : credentials.getClientSecret(), "UTF-8");
			connection = (HttpURLConnection) new URL(ServiceHost.resolve("https://ims-na1.adobelogin.com/ims/token/v1")).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
			if (connection.getResponseCode() != 200) {
				connection.disconnect();
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			connection.disconnect();
			return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)).optString("access_token", null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
