// Stand-in for the Microsoft Live SDK REST client: GETs on the Live Connect API ("v5.0/" + path)
// with the session's token, sent to the address set by app.common.net.ServiceHost. Async calls run
// on a worker thread and answer on the main thread. The certificate stream is not needed.
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.net.ServiceHost;

public class LiveConnectClient {
	private final LiveConnectSession session;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LiveConnectClient(LiveConnectSession session, InputStream certificate) {
		this.session = session;
	}

	private HttpURLConnection open(String path) throws LiveOperationException {
		if (session == null || session.getAccessToken() == null) {
			throw new LiveOperationException("Not signed in");
		}
		try {
			String url = ServiceHost.resolve("https://apis.live.net/v5.0/" + (path.startsWith("/") ? path.substring(1) : path));
			url += (url.contains("?") ? "&" : "?") + "access_token=" + URLEncoder.encode(session.getAccessToken(), "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != 200) {
				String message = connection.getResponseCode() + " " + connection.getResponseMessage();
				connection.disconnect();
				throw new LiveOperationException(message);
			}
			return connection;
		} catch (IOException e) {
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	public LiveOperation get(String path) throws LiveOperationException {
		HttpURLConnection connection = open(path);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new LiveOperation(path, new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)));
		} catch (IOException | JSONException e) {
			throw new LiveOperationException(e.getMessage(), e);
		} finally {
			connection.disconnect();
		}
	}

	public void getAsync(final String path, final LiveOperationListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final LiveOperation operation = get(path);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(operation);
						}
					});
				} catch (final LiveOperationException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(e, new LiveOperation(path, null));
						}
					});
				}
			}
		}).start();
	}

	public void downloadAsync(final String path, final File file, final LiveDownloadOperationListener listener) {
		final LiveDownloadOperation operation = new LiveDownloadOperation(path, file);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = open(path);
					try {
						final int total = connection.getContentLength();
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(file);
						byte[] buffer = new byte[8192];
						int done = 0;
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							done += n;
							final int remaining = total > 0 ? total - done : 0;
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onDownloadProgress(total, remaining, operation);
								}
							});
						}
						out.close();
						in.close();
					} finally {
						connection.disconnect();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDownloadCompleted(operation);
						}
					});
				} catch (final LiveOperationException | IOException e) {
					final LiveOperationException error = e instanceof LiveOperationException ? (LiveOperationException) e : new LiveOperationException(e.getMessage(), e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDownloadFailed(error, operation);
						}
					});
				}
			}
		}).start();
	}
}
