// Stands in for the host's WebView (android.webkit.WebView and the browser engine behind it), which
// Robolectric's host only records URLs for: a Robolectric shadow, registered in robolectric.properties.
// loadUrl fetches the address (http/https, on loopback only, as this machine has no other network; other
// schemes through the ContentResolver), loadData / loadDataWithBaseURL take the HTML given. The app's
// clients are called as the host calls them: onPageStarted, the progress, the title, redirects offered to
// shouldOverrideUrlLoading, onReceivedError when the address can't be reached or is not valid,
// onPageFinished. No layout engine: the view and capturePicture() show the page's text, tags dropped, one
// line after another in a plain font on a white page of the view's width; zoom, scroll range and content
// height follow from that picture.
package com.torrofen.printhand.standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

	private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");

	@RealObject
	private WebView view;
	/** The page's text, one line of it a line. */
	private String text = "";
	/** Counts the loads: a load's callbacks stop once a later load has started, as the host stops it. */
	private volatile int loads;

	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		super.loadUrl(url, additionalHttpHeaders);
		load(url, null);
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		load(baseUrl != null ? baseUrl : "about:blank", data);
	}

	@Implementation
	protected void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
		load("data:" + mimeType + "," + data, "base64".equals(encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : Uri.decode(data));
	}

	/** Starts the page at once; the HTML given, or fetched on a thread, finishes it. */
	private void load(final String url, final String html) {
		final int load = ++loads;
		post(load, () -> {
			text = "";
			if (getWebViewClient() != null) {
				getWebViewClient().onPageStarted(view, url, null);
			}
			if (getWebChromeClient() != null) {
				getWebChromeClient().onProgressChanged(view, 10);
			}
		});
		if (html != null) {
			finish(load, url, html, null);
		} else {
			fetch(load, url, url);
		}
	}

	/**
	 * Fetches the address on a thread and finishes the page with it. A redirect is offered to the
	 * app's client first, as the host offers it, and followed unless the client takes it. This
	 * machine reaches loopback only: another host fails as a name that can't be looked up, unasked.
	 */
	private void fetch(final int load, final String url, final String address) {
		Thread fetch = new Thread(() -> {
			try {
				Uri uri = Uri.parse(address);
				InputStream in;
				if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
					if (uri.getHost() == null) {
						throw new MalformedURLException("no host in " + address);
					} else if (!uri.getHost().matches("localhost|127(\\.\\d+){3}|\\[?::1]?")) {
						throw new UnknownHostException(uri.getHost() + ": only loopback is reached from here");
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
					connection.setInstanceFollowRedirects(false);
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					String location = connection.getHeaderField("Location");
					if (connection.getResponseCode() / 100 == 3 && location != null) {
						final String next = new URL(new URL(address), location).toString();
						post(load, () -> {
							if (getWebViewClient() == null || !getWebViewClient().shouldOverrideUrlLoading(view, request(next, true))) {
								fetch(load, url, next);
							}
						});
						return;
					}
					in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
				} else if (uri.getScheme() != null && uri.getScheme().matches("file|content|android\\.resource")) {
					in = view.getContext().getContentResolver().openInputStream(uri);
				} else {
					throw new MalformedURLException("not a valid address: " + address);
				}
				// A status of 400 or more reaches here too: its body becomes the page and
				// onReceivedHttpError is never called, where the host's WebView calls it for such
				// a response.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (in != null) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
					in.close();
				}
				finish(load, url, new String(out.toByteArray(), StandardCharsets.UTF_8), null);
			} catch (Exception e) {
				finish(load, url, "", e);
			}
		}, "webview-load");
		fetch.setDaemon(true);
		fetch.start();
	}

	private void finish(int load, final String url, final String html, final Exception error) {
		post(load, () -> {
			WebViewClient client = getWebViewClient();
			WebChromeClient chrome = getWebChromeClient();
			if (error != null && client != null) {
				client.onReceivedError(view, request(url, false), error(error));
			}
			text = text(html);
			if (chrome != null) {
				Matcher title = TITLE.matcher(html);
				chrome.onReceivedTitle(view, title.find() ? text(title.group(1)) : url);
				chrome.onProgressChanged(view, 100);
			}
			if (client != null) {
				client.onPageFinished(view, url);
			}
			view.requestLayout();
			view.invalidate();
		});
	}

	private void post(final int load, final Runnable callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (load == loads) {
				callback.run();
			}
		});
	}

	/** The HTML's text: head, scripts and styles left out, block ends as line ends, tags dropped. */
	static String text(String html) {
		String text = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1\\s*>", "")
				.replaceAll("(?i)<br\\b[^>]*>|</?(p|div|h[1-6]|li|tr|pre|table|blockquote)\\b[^>]*>", "\n")
				.replaceAll("<[^>]*>", "")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		StringBuilder lines = new StringBuilder();
		for (String line : text.split("\n")) {
			if (!line.trim().isEmpty()) {
				lines.append(lines.length() > 0 ? "\n" : "").append(line.trim().replaceAll("\\s+", " "));
			}
		}
		return lines.toString();
	}

	private static WebResourceRequest request(final String url, final boolean redirect) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return redirect; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	private static WebResourceError error(final Exception e) {
		final int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
				: e instanceof ConnectException ? WebViewClient.ERROR_CONNECT
				: e instanceof SocketTimeoutException ? WebViewClient.ERROR_TIMEOUT
				: e instanceof FileNotFoundException ? WebViewClient.ERROR_FILE_NOT_FOUND
				: e instanceof MalformedURLException || e instanceof IllegalArgumentException ? WebViewClient.ERROR_BAD_URL
				: WebViewClient.ERROR_UNKNOWN;
		return new WebResourceError() {
			@Override public int getErrorCode() { return code; }
			@Override public CharSequence getDescription() { return String.valueOf(e.getMessage()); }
		};
	}

	private float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	/** 16 px text and 8 px margins, the host's defaults, at the screen's density. */
	private Paint paint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(16 * density());
		return paint;
	}

	/** The page's text in lines, each broken (at a space where it can) to fit the width. */
	private List<String> lines(Paint paint, int width) {
		List<String> lines = new ArrayList<String>();
		for (String line : text.isEmpty() ? new String[0] : text.split("\n")) {
			while (!line.isEmpty()) {
				int n = Math.max(1, paint.breakText(line, true, width - 16 * density(), null));
				int space = line.lastIndexOf(' ', n);
				n = n < line.length() && space > 0 ? space + 1 : n;
				lines.add(line.substring(0, n));
				line = line.substring(n);
			}
		}
		return lines;
	}

	private int height(Paint paint, List<String> lines) {
		return lines.isEmpty() ? 0 : (int) Math.ceil(lines.size() * paint.getFontSpacing() + 16 * density());
	}

	/** The lines one after another on a white page of the width (an empty picture for no text). */
	private Picture picture(int width) {
		Paint paint = paint();
		List<String> lines = lines(paint, width);
		Picture picture = new Picture();
		if (width > 0 && !lines.isEmpty()) {
			Canvas canvas = picture.beginRecording(width, height(paint, lines));
			canvas.drawColor(Color.WHITE);
			for (int i = 0; i < lines.size(); i++) {
				canvas.drawText(lines.get(i), 8 * density(), 8 * density() + i * paint.getFontSpacing() - paint.ascent(), paint);
			}
			picture.endRecording();
		}
		return picture;
	}

	@Implementation
	protected Picture capturePicture() {
		return picture(view.getWidth());
	}

	/** As the host's engine: the view takes the frame it is given, its content's height, and draws itself. */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.resolveSize(View.MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec);
		Paint paint = paint();
		view.new PrivateAccess().setMeasuredDimension(width, View.resolveSize(height(paint, lines(paint, width)), heightMeasureSpec));
		view.setWillNotDraw(false);
	}

	@Implementation
	protected void onDraw(Canvas canvas) {
		canvas.drawPicture(capturePicture());
	}

	/** The page is drawn at one scale: no zoom either way. */
	@Implementation
	protected boolean zoomIn() {
		// Always false, where the host's WebView zooms when it can and returns true when the scale
		// changed.
		return false;
	}

	@Implementation
	protected boolean zoomOut() {
		return false;
	}

	/** In CSS pixels, as the host counts it. */
	@Implementation
	protected int getContentHeight() {
		return Math.round(capturePicture().getHeight() / density());
	}

	@Implementation
	protected int computeVerticalScrollRange() {
		return capturePicture().getHeight();
	}
}
