package com.torrofen.printhand.services;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.PrintHand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Fetches images from web addresses into the temp folder and decodes them sampled, for printing
 * and for the thumbnails of web albums. A certificate the system does not trust sets sslException
 * and gives no image, until the user has chosen to trust all servers (PrintHand.trustAll()).
 */
public class ImageLoader {

	/** Set when the last fetch failed on the server's certificate. */
	public volatile boolean sslException;

	/**
	 * Tied to the main looper, so images are set on the UI thread whichever thread fetched them.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The image at the address, sampled to about w x h; null when it cannot be fetched. */
	public Bitmap getFullBitmap(String url, int[] size, int w, int h) {
		File file = download(url);
		if (file == null) {
			return null;
		}
		try {
			return AppEnvironment.getSecondaryService().loadFile(file.getPath(), size, w, h);
		} finally {
			// The temp file is removed once decoding returns or throws.
			file.delete();
		}
	}

	public void displayThumbnail(String url, ImageView view) {
		display(url, view, ThumbnailLoader.thumbnailSize);
	}

	public void displayImage(String url, ImageView view) {
		// Before layout the view measures 0; then four times the thumbnail size is asked for.
		int side = Math.max(view.getWidth(), view.getHeight());
		display(url, view, side > 0 ? side : ThumbnailLoader.thumbnailSize * 4);
	}

	private void display(final String url, final ImageView view, final int side) {
		// The tag holds the latest address asked of this view. A slower, older fetch finds another
		// tag and is dropped.
		view.setTag(url);
		new Thread() {
			@Override
			public void run() {
				// Fetching and decoding stay off the main thread. A failed fetch leaves the view
				// as it was.
				final Bitmap bitmap = getFullBitmap(url, null, side, side);
				if (bitmap == null) {
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may show another address by now.
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}.start();
	}

	private File download(String address) {
		HttpURLConnection connection = null;
		File file = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			if (connection instanceof HttpsURLConnection && PrintHand.isTrustAll()) {
				trustAll((HttpsURLConnection) connection);
			}
			// 15 s to connect and 30 s per read, so a stalled server ends the fetch instead of
			// holding the thread.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("User-Agent", PrintHand.getUserAgent());
			InputStream in = connection.getInputStream();
			file = File.createTempFile("image", ".tmp", PrintHand.getTempDir());
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// Cleared on success, so the flag tells only about the latest fetch.
			sslException = false;
			return file;
		} catch (SSLException e) {
			sslException = true;
		} catch (Exception e) {
			// Other failures are only logged; the caller gets null.
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// A file created before the failure is removed, so no partial image is left in the temp
		// folder.
		if (file != null) {
			file.delete();
		}
		return null;
	}

	private static void trustAll(HttpsURLConnection connection) throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[]{new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}
}
