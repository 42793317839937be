// Stand-in for the Facebook SDK sign-in screen. There is no user to type a password: the screen
// approves at once. It opens the Facebook OAuth dialog (at the address that ServiceHost points at
// this machine) with the app id of the preference "cloud_key_facebook", takes the code of the
// redirect and trades it for an access token, returned with RESULT_OK; a refusal returns an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.common.net.ServiceHost;

public class FacebookActivity extends Activity {
	public static final String EXTRA_SCOPE = "scope";
	static final String EXTRA_TOKEN = "access_token";
	static final String EXTRA_EXPIRES = "expires";
	static final String EXTRA_ERROR = "error";
	private static final String REDIRECT = "fbconnect://success";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Facebook");
		setContentView(text);
		final String appId = PreferenceManager.getDefaultSharedPreferences(this).getString("cloud_key_facebook", "");
		final String scope = getIntent().getStringExtra(EXTRA_SCOPE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject token = signIn(appId, scope);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent data = new Intent();
						if (token != null && token.optString("access_token", null) != null) {
							data.putExtra(EXTRA_TOKEN, token.optString("access_token"));
							long expiresIn = token.optLong("expires_in", 0);
							if (expiresIn > 0) {
								data.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + expiresIn * 1000);
							}
							setResult(RESULT_OK, data);
						} else {
							data.putExtra(EXTRA_ERROR, "Facebook sign-in was refused");
							setResult(RESULT_CANCELED, data);
						}
						finish();
					}
				});
			}
		}).start();
	}

	static JSONObject signIn(String appId, String scope) {
		try {
			String page = ServiceHost.resolve("https://www.facebook.com/dialog/oauth?client_id=" + URLEncoder.encode(appId, "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")
					+ "&scope=" + URLEncoder.encode(scope == null ? "" : scope, "UTF-8") + "&response_type=code");
			HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
			connection.setInstanceFollowRedirects(false);
			String location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
			connection.disconnect();
			String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
			if (code == null) {
				return null;
			}
			String form = "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
					+ "&client_id=" + URLEncoder.encode(appId, "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8");
			connection = (HttpURLConnection) new URL(ServiceHost.resolve("https://graph.facebook.com/oauth/access_token")).openConnection();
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
			return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
