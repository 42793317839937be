// Stand-in for the Evernote SDK sign-in screen. There is no user to type a password: the screen
// approves at once. It opens the Evernote authorize page (at the address that ServiceHost points at
// this machine) with the app's consumer key, takes the code of the redirect and trades it at the
// token endpoint for the session's token. RESULT_OK when signed in, RESULT_CANCELED otherwise.
package com.evernote.client.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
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

public class EvernoteOAuthActivity extends Activity {
	private static final String CALLBACK = "en-oauth://callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Evernote");
		setContentView(text);
		final EvernoteSession session = EvernoteSession.getOpenSession();
		if (session == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String token = signIn(session.consumerKey, session.consumerSecret);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (token != null) {
							session.signedIn(token);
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

	static String signIn(String consumerKey, String consumerSecret) {
		try {
			String page = ServiceHost.resolve("https://www.evernote.com/OAuth.action?client_id="
					+ URLEncoder.encode(consumerKey == null ? "" : consumerKey, "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(CALLBACK, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
			connection.setInstanceFollowRedirects(false);
			String location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
			connection.disconnect();
			String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
			if (code == null) {
				return null;
			}
			String form = "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
					+ "&client_id=" + URLEncoder.encode(consumerKey, "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(consumerSecret == null ? "" : consumerSecret, "UTF-8");
			connection = (HttpURLConnection) new URL(ServiceHost.resolve("https://www.evernote.com/oauth")).openConnection();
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
