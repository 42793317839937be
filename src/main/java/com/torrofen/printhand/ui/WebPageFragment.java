/*
 * Hosts a browsing pane that loads pages typed into a URL field, passed in through fragment
 * arguments from send or view intents, or picked from bookmarks, and hands a captured picture of
 * the rendered page to a preview activity for printing. onCreateView wires every view, listener
 * and WebView setting, then acts on the "intentAction" argument. Later calls to loadEnteredUrl and
 * the print button listener depend on the fields it sets. Printing zooms the page fully out and
 * counts the steps in zoomSteps, which onResume spends zooming back in. A location prompt from a
 * page is parked in two fields until onRequestPermissionsResult answers it.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.BookmarkDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * Expects fragment arguments to be set, since onCreateView reads getArguments() before checking it
 * for null.
 */
public class WebPageFragment extends DetailsFragment {

	private EditText urlField;
	private Button goButton;
	private WebView webView;

	/**
	 * The inflated layout; updatePrintButtons looks its buttons up here, so it must be set before
	 * that method runs.
	 */
	View rootView;

	/**
	 * Holds the text-file reader thread while it runs; the thread sets it back to null in its
	 * finally block.
	 */
	Thread loadThread;

	/**
	 * Set from isTablet() in onCreateView; when true, orientation changes leave the print buttons
	 * alone.
	 */
	boolean isLargeScreen;

	/**
	 * Number of zoomOut calls made before a capture; onResume zooms in until this reaches zero or
	 * zoomIn fails.
	 */
	private int zoomSteps = 0;
	/**
	 * Cast from getActivity() in onCreateView and null until then; the load and print paths call
	 * through it.
	 */
	private ActivityBase activity;

	public WebPageFragment() {
	}

	/**
	 * Load URL from the URL field.
	 */
	private void loadEnteredUrl() {
		String url = getUrlField().getText().toString();
		if (url.length() > 0 && url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		if (url.length() > 0) {
			getWebView().loadUrl(url);
		}

		// Failures while hiding the keyboard are only printed, so a load already started goes on.
		try {
			// Hide keyboard
			View focusedView = getView().findFocus();
			if (focusedView != null) {
				InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mgr != null) {
					mgr.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showBookmarks() {
		BookmarkDialogFragment.newInstance(getId()).show(getFragmentManager(), "dialog");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Undoes the zoom-out done for a capture: with zoomSteps at 3 and each zoomIn succeeding,
		// the loop runs three times to 0; if zoomIn returns false early, the rest is kept for the
		// next resume.
		while((zoomSteps > 0) && (getWebView().zoomIn())) {
			zoomSteps--;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Large screens use button_print in both orientations, so only phones need the buttons
		// swapped.
		if (!isLargeScreen) {
			updatePrintButtons(newConfig.orientation);
		}
	}

	public Button getGoButton() {
		return goButton;
	}

	public EditText getUrlField() {
		return urlField;
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Shows one of two print buttons and sets GONE on the other: button_print on tablets or in
	 * landscape, button_print_2 on a phone in portrait. It then attaches the capture-and-preview
	 * listener, which is set again on each phone rotation.
	 */
	private void updatePrintButtons(int orientation) {

		boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		View viewToShow = null;
		if (isLargeScreen || isLandscape) {
			// Landscape or tablet
			viewToShow = rootView.findViewById(R.id.button_print);
			rootView.findViewById(R.id.button_print_2).setVisibility(View.GONE);
		} else {
			// Phone, portrait
			viewToShow = rootView.findViewById(R.id.button_print_2);
			rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
		}
		viewToShow.setVisibility(View.VISIBLE);
		viewToShow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Zooms out as far as the WebView allows before capturePicture, counting each step
				// so onResume can restore the zoom.
				while (webView.zoomOut()) {
					zoomSteps++;
				}

				Picture pic = getWebView().capturePicture();
				String uri = getWebView().getUrl();
				
				// A null or zero-sized picture means nothing rendered, so an error is shown
				// instead of the preview.
				if (pic != null && pic.getWidth() != 0 && pic.getHeight() != 0) {
					try {
						activity.showProgressMessage(getResources().getString(
								R.string.label_processing));
						// The picture goes through a static setter rather than the intent; only
						// the type and page URL travel as extras.
						ActivityPreviewWebPages.setPicture(pic);
						Intent intent = new Intent();
						intent.setClass(activity,
								ActivityPreviewWebPages.class);
						intent.putExtra("type", getType2());
						intent.putExtra("path", uri);

						// When the arguments carry "return", the flag is forwarded and the hosting
						// activity finishes before the preview starts.
						if (getArguments().containsKey("return")) {
							intent.putExtra("return", getArguments().getBoolean("return"));
							activity.finish();
						}
						activity.dismissProgress();
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					activity.showErrorResource(R.string.error_cant_load_webpage);
				}
			}
		});
	}

	/**
	 * Puts the URL in the field first so it gets the same scheme rule as typed input.
	 */
	public void loadUrl2(String url) {
		getUrlField().setText(url);
		loadEnteredUrl();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			// Currently in a layout without a container, so no
			// reason to create our view.
			return null;
		}

		activity = (ActivityBase)getActivity();
		// Inflated without a parent, so the fill-parent layout params are set by hand.
		rootView = inflater.inflate(R.layout.fragment_web, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT)); 

		// Must be set before updatePrintButtons, which reads it to pick a button.
		isLargeScreen = isTablet();

		// Create link from the print buttons to the
		// printing function implementation.
		updatePrintButtons(getResources().getConfiguration().orientation);

		// These fields are set before any listener below that calls getUrlField or getWebView.
		setGoButton((Button) rootView.findViewById(R.id.button_go));
		setUrlField((EditText) rootView.findViewById(R.id.enter_url));
		setWebView((WebView) rootView.findViewById(R.id.web_view));

		getUrlField().setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					webView.clearFocus();
					webView.onWindowFocusChanged(true);
				}
			}
		});

		final ProgressBar progressBar = (ProgressBar) rootView
				.findViewById(R.id.progress_bar);
		final TextView captionText = (TextView) rootView
				.findViewById(R.id.text_web_caption);
		final TextView loadingText = (TextView) rootView
				.findViewById(R.id.text_web_loading);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView v, int newProgress) {
				// The bar and percentage reappear only when a load reports below 100 while they
				// are hidden; at 100 both hide again. For example, 30 shows "30%".
				if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
					loadingText.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
				loadingText.setText(newProgress + "%");
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				captionText.setText(title);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				Log.i("testest", origin);
				// Without coarse location permission, the origin and callback are stored and
				// permission is requested with code 4566, which onRequestPermissionsResult
				// answers. With it, the origin is allowed at once, and the final false means the
				// answer is not retained.
				if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingGeoOrigin = origin;
					pendingGeoCallback = callback;
					requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 4566);
				} else {
					callback.invoke(origin, true, false);
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens in this same WebView; returning true keeps the request from
				// being handled elsewhere.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					final HttpAuthHandler handler, final String host,
					final String realm) {
				String username = null;
				String password = null;
				// Saved credentials for the host and realm are used only when the handler allows
				// it; without a username and password the request is cancelled and no prompt
				// appears.
				if (handler.useHttpAuthUsernamePassword()) {
					String[] credentials = view.getHttpAuthUsernamePassword(
							host, realm);
					if (credentials != null && credentials.length == 2) {
						username = credentials[0];
						password = credentials[1];
					}
				}
				if (username != null && password != null) {
					handler.proceed(username, password);
				} else {
					handler.cancel();
				}
			}

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, final SslError error) {

				// The dialog cannot be dismissed without a button, so the handler is either
				// proceeded or cancelled by the user's choice.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dialog_trust_server_title)
						.setMessage(R.string.dialog_trust_all)
						.setCancelable(false).setIcon(R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.button_continue,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										handler.proceed();
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										handler.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		webView.setHorizontalScrollBarEnabled(true);
		
		// JavaScript, zoom controls and a wide viewport are on; overview mode is off, so pages are
		// not scaled down to fit the width on load.
		getWebView().getSettings().setJavaScriptEnabled(true);
		getWebView().getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		getWebView().getSettings().setBlockNetworkImage(false);
		getWebView().getSettings().setLoadsImagesAutomatically(true);
		getWebView().getSettings().setSupportMultipleWindows(false);
		getWebView().getSettings().setBuiltInZoomControls(true);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setLoadWithOverviewMode(false);
        getWebView().getSettings().setUseWideViewPort(true);
		
		// The arguments carry the launching intent's action, data and type under "intentAction",
		// "intentData" and "intentType", plus EXTRA_TEXT for sends.
		Bundle b = getArguments();
		String action = b.getString("intentAction");
		if (action != null) {
			if (action.equals("ACTION_SEND")) {
				Object extra = null;
				if (b != null) {
					extra = b.get(Intent.EXTRA_TEXT);
				}
				String data = null;
				// EXTRA_TEXT takes priority over "intentData" when both are present.
				if (extra != null) {
					data = extra.toString();
				} else {
					data = b.getString("intentData");
				}
				if (data != null) {
					String type = b.getString("intentType");
					getUrlField().setText(data);
					// Plain text that is an http, https or file URL is loaded as a page. Other
					// text has < and > escaped and is wrapped in a pre block with a 650-wide
					// viewport, so "a<b" reaches the page as "a&lt;b".
					if ("text/plain".equals(type)) {
						if (data.startsWith("http:") || data.startsWith("https:")) {
							getWebView().loadUrl(data);
						} else if (data.startsWith("file:")) {
							getWebView().loadUrl(data);
						} else {
							String text = "<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><pre style=\"font-size:12pt; white-space:pre-wrap\">"
									+ data.replaceAll("\\<", "&lt;").replaceAll(
											"\\>", "&gt;") + "</pre></body></html>";
							getWebView().loadDataWithBaseURL(null, text, "text/html",
									"UTF-8", null);
						}
					} else if ("text/html".equals(type) && (data.startsWith("content:") || data.startsWith("http:") || data.startsWith("https:"))) {						
						getWebView().loadUrl(data);
					} else {
						getWebView().loadDataWithBaseURL(null, data, type, "UTF-8", null);
					}
				}
			}
		}
		if (action != null) {
			if (action.equals("ACTION_VIEW")) {
				Uri data = null;
				if (b != null) {
					if (b.getString("intentData") != null) {
						data = Uri.parse((String)b.getString("intentData"));
					}
				}

				String type = b.getString("intentType");
				if (data != null) {

					// The resolver's MIME type is used only when the arguments gave none.
					String mime = activity.getContentResolver().getType(data);
					if (type == null) {
						type = mime;
					}

					getWebView().getSettings().setLayoutAlgorithm(
							WebSettings.LayoutAlgorithm.NORMAL);
					// The field shows only the encoded path, not the full URI.
					getUrlField().setText(data.getEncodedPath());
					
					if ("text/plain".equals(type)) {
						final Uri fileUri = data;
						
						loadThread = new Thread() {
							public void run() {
								try {
									sleep(500);

									ParcelFileDescriptor pfd = activity.getContentResolver()
											.openFileDescriptor(fileUri, "r");
									FileInputStream fis = new FileInputStream(pfd
											.getFileDescriptor());
									// available() gives what can be read now, not the length: a pipe may give 0
									ByteArrayOutputStream bytes = new ByteArrayOutputStream();
									byte[] buffer = new byte[8192];
									for (int n; (n = fis.read(buffer)) != -1; ) {
										bytes.write(buffer, 0, n);
									}
									fis.close();
									// Decoding happens only after the whole file is read, so a
									// multi-byte UTF-8 character split across two buffer reads
									// stays intact.
									String text = bytes.toString("UTF-8");
									final String page = "<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><pre style=\"font-size:12pt; white-space:pre-wrap\">"
											+ text.replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;") + "</pre></body></html>";
									// the WebView takes its calls on the UI thread only
									activity.runOnUiThread(new Runnable() {
										public void run() {
											getWebView().loadDataWithBaseURL(null, page, "text/html",
													"UTF-8", null);
										}
									});
								} catch (Exception e) {
									// Read failures are printed and reported, and no page is
									// loaded.
									e.printStackTrace();
									PrintHand.errorReporter.reportException(e);
								} finally { 
									// Cleared in finally, so the field is null once the thread
									// ends, whether it succeeded or failed.
									loadThread = null;
								}
							}
						};
						loadThread.start();

						
					} else if ("file".equals(data.getScheme())) {
						getWebView().loadUrl(data.toString());
					} else {
						final String uri = data.toString();
						// For this host, automatic image loading is turned off, and content not
						// typed as HTML is loaded only after a background poll of its download
						// status.
						if ("gmail-ls".equals(data.getHost())) {
							getWebView().getSettings().setLoadsImagesAutomatically(false);
							if (!"text/html".equals(type)) {
								Thread loadThread = new Thread() {
									public void run() {
										// "BEST" in the URI becomes "SIMPLE"; the status query
										// goes to that address plus "/download", and the page load
										// uses it without the suffix.
										final String extractedUrl = uri.replace("BEST", "SIMPLE");
										ContentResolver resolver = activity.getContentResolver();
										Uri ls = Uri.parse(extractedUrl + "/download");
										Cursor c = resolver.query(ls, new String[] {"status"}, null, null, null);
										int status = 0;
										if (c != null) {
											// Poll the download status while it is still running (192)
											for (int i = 0; i < 1000; i++) {
												c.moveToFirst();
												status = c.getInt(0);
												if (status != 192) {
													break;
												}
												try {
													Thread.sleep(1000);
												} catch (Exception e) {}
												if (!c.requery()) {
													break;
												}
											}
											c.close();
										}
										// Only a final status of 200 loads the page; a null cursor
										// leaves status at 0, so nothing loads.
										if (status == 200) {
											activity.runOnUiThread(new Runnable() {
												public void run() {
													getWebView().loadUrl(extractedUrl);
												}
											});
										}
									}
								};

								loadThread.start();
							} else {
								getWebView().loadUrl(uri);
							}
						} else {
							getWebView().loadUrl(uri);
						}
					}
				}
			}
		}

		getGoButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				captionText.setText(R.string.label_loading_wait);
				loadEnteredUrl();
			}
		});
		getUrlField().setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Load the URL when the "enter" key is released
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						loadEnteredUrl();
					}
					return true;
				}
				return false;
			}
		});

		View bookmarksButton = rootView.findViewById(R.id.button_bookmarks);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Bookmarks are hidden on API 23 and later
			bookmarksButton.setVisibility(View.GONE);
		}
		bookmarksButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showBookmarks();
			}
		});

		return rootView;
	}
	
	private String pendingGeoOrigin;
	private GeolocationPermissions.Callback pendingGeoCallback;


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Acts only on the location request code: the first result decides, and the stored
		// callback gets allow or deny without retaining it.
		if (requestCode == 4566) {
			boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
			Log.i("testest", allow + "");
		}
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public void setGoButton(Button goButton) {
		this.goButton = goButton;
	}

	public void setUrlField(EditText urlField) {
		this.urlField = urlField;
	}
}
