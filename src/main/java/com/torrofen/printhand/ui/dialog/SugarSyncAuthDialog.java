package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import app.common.net.ServiceHost;

/**
 * Signs in to SugarSync with the user's e-mail and password. The refresh token that the sign-in
 * gives is kept in the "CLOUD" preferences, and SugarSyncTokens turns it into the access token
 * that each request carries. The result goes to the handler: 1 signed in, 2 an error (arg1 a
 * string resource or 0, obj the text), 0 cancelled.
 */
public class SugarSyncAuthDialog extends DialogFragment {

	public static final int MESSAGE_CANCELLED = 0;
	public static final int MESSAGE_SIGNED_IN = 1;
	public static final int MESSAGE_ERROR = 2;

	private static final String APP_AUTHORIZATION_URL = "https://api.sugarsync.com/app-authorization";
	private static final String AUTHORIZATION_URL = "https://api.sugarsync.com/authorization";

	/** The application's SugarSync keys are not in the tree. */
	private static final String ACCESS_KEY_ID = "";
	private static final String PRIVATE_ACCESS_KEY = "";
	private static final String APPLICATION = "";

	private Handler handler;

	/**
	 * A plain field, so a fragment rebuilt by the system has none until this is called again, and
	 * results go nowhere meanwhile.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * With no handler the result is dropped. Messages are sent from the sign-in thread; the
	 * handler's looper decides where they run.
	 */
	private void send(int what, int arg1, Object obj) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels, e.g. 32 px at density 2.0; no bottom padding.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		form.setPadding(padding, padding, padding, 0);
		final EditText username = new EditText(context);
		username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		username.setHint("E-mail");
		form.addView(username);
		final EditText password = new EditText(context);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		form.addView(password);

		return new AlertDialog.Builder(context)
				.setTitle("SugarSync")
				.setView(form)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						signIn(context, username.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel() rather than dismiss() so onCancel runs and the handler gets
						// MESSAGE_CANCELLED.
						dialog.cancel();
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		send(MESSAGE_CANCELLED, 0, null);
	}

	private void signIn(Context activity, final String username, final String password) {
		if (activity instanceof ActivityBase) {
			((ActivityBase) activity).showProgressMessage(activity.getString(R.string.label_processing));
		}
		// The thread keeps only the application context, not the activity.
		final Context context = activity.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				try {
					// Username and password are escaped; the key fields go in as they stand.
					String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><appAuthorization>"
							+ "<username>" + xml(username) + "</username>"
							+ "<password>" + xml(password) + "</password>"
							+ "<application>" + APPLICATION + "</application>"
							+ "<accessKeyId>" + ACCESS_KEY_ID + "</accessKeyId>"
							+ "<privateAccessKey>" + PRIVATE_ACCESS_KEY + "</privateAccessKey>"
							+ "</appAuthorization>";
					HttpURLConnection con = post(APP_AUTHORIZATION_URL, body);
					int status = con.getResponseCode();
					// The refresh token comes back in the Location header, not in the body.
					String refreshToken = con.getHeaderField("Location");
					// Any status outside 200-299 or a missing Location ends with MESSAGE_ERROR
					// carrying the HTTP reason phrase.
					if (status < 200 || status > 299 || refreshToken == null) {
						send(MESSAGE_ERROR, R.string.error_http, con.getResponseMessage());
						return;
					}
					SharedPreferences.Editor editor = context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE).edit();
					editor.putString("SugarSyncRefreshToken", refreshToken);
					// Drops the old access token and expiration so getAccessToken cannot return a
					// token of an earlier sign-in and must exchange the new refresh token.
					editor.remove("SugarSyncAccessToken");
					editor.remove("SugarSyncExpiration");
					// commit() blocks until written, which is acceptable off the main thread.
					editor.commit();

					// Sign-in counts as done only once the new refresh token has been exchanged
					// for an access token.
					SugarSyncTokens tokens = new SugarSyncTokens(context);
					if (tokens.getAccessToken() != null) {
						send(MESSAGE_SIGNED_IN, 0, null);
					} else {
						send(MESSAGE_ERROR, tokens.errorRes, tokens.errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception is reported with arg1 0 and its message, which may be null.
					send(MESSAGE_ERROR, 0, e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Escapes element text; "&" goes first so the entities added after it are not escaped again,
	 * e.g. "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static HttpURLConnection post(String url, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(ServiceHost.resolve(url)).openConnection();
		// 30 s each to connect and to read; a stalled server ends in an exception, reported as an
		// error.
		con.setConnectTimeout(30 * 1000);
		con.setReadTimeout(30 * 1000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return con;
	}

	/**
	 * The access token for SugarSync requests. A stored one is used until it expires; then the
	 * stored refresh token buys a new one. A failure is left in hasError, errorRes and
	 * errorMessage, which the caller reads and clears.
	 */
	public static class SugarSyncTokens {

		public boolean hasError;
		public int errorRes;
		public String errorMessage;

		private final SharedPreferences prefs;

		public SugarSyncTokens(Context context) {
			prefs = context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		}

		public String getAccessToken() {
			String accessToken = prefs.getString("SugarSyncAccessToken", null);
			long expiration = prefs.getLong("SugarSyncExpiration", 0);
			// A stored token is reused only while its expiration (epoch milliseconds) lies ahead;
			// with none stored it reads 0, so a refresh always follows.
			if (accessToken != null && expiration > System.currentTimeMillis()) {
				return accessToken;
			}
			String refreshToken = prefs.getString("SugarSyncRefreshToken", null);
			// No refresh token means no sign-in has been done; reported as error_http with no
			// message.
			if (refreshToken == null) {
				hasError = true;
				errorRes = R.string.error_http;
				errorMessage = null;
				return null;
			}
			try {
				String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tokenAuthRequest>"
						+ "<accessKeyId>" + ACCESS_KEY_ID + "</accessKeyId>"
						+ "<privateAccessKey>" + PRIVATE_ACCESS_KEY + "</privateAccessKey>"
						+ "<refreshToken>" + xml(refreshToken) + "</refreshToken>"
						+ "</tokenAuthRequest>";
				HttpURLConnection con = post(AUTHORIZATION_URL, body);
				int status = con.getResponseCode();
				// As with sign-in, the access token arrives in the Location header.
				accessToken = con.getHeaderField("Location");
				if (status < 200 || status > 299 || accessToken == null) {
					hasError = true;
					errorRes = R.string.error_http;
					errorMessage = con.getResponseMessage();
					return null;
				}
				// Default lifetime of 60 * 60 * 1000 = 3,600,000 ms from now, kept when the body
				// has no readable expiration.
				expiration = System.currentTimeMillis() + 60 * 60 * 1000;
				try {
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
					NodeList nodes = doc.getElementsByTagName("expiration");
					if (nodes.getLength() > 0) {
						String text = nodes.item(0).getTextContent().trim();
						// XXX takes an offset such as -08:00 or Z; the pattern demands
						// milliseconds, so a value without them fails and the one-hour default
						// stays.
						Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(text);
						expiration = date.getTime();
					}
				} catch (Exception e) {
					// Without a readable expiration the token is kept for an hour.
				}
				// Token and expiration go in one commit, so a later read sees both or neither.
				prefs.edit().putString("SugarSyncAccessToken", accessToken).putLong("SugarSyncExpiration", expiration).commit();
				return accessToken;
			} catch (Exception e) {
				hasError = true;
				// errorRes 0 means no string resource; the exception text is the only detail.
				errorRes = 0;
				errorMessage = e.getMessage();
				return null;
			}
		}
	}
}
