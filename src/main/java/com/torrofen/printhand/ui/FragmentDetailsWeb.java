/*
 * Shows a web page or shared text in a WebView, with an address field, a Go button, a bookmarks
 * dialog and a print button. onCreateView wires the views and web clients, then reads the fragment
 * arguments ("intentAction", "intentData", "intentType") to decide what to load: a URL, a file, a
 * content URI read on a background thread, or plain text wrapped in an HTML pre block. The print
 * click zooms the page fully out, captures it as a Picture and starts ActivityPreviewWebPages with
 * it. zoomOutCount links the print click and onResume, which zooms back in by the same number of
 * steps.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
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

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentBookmarks;
import com.torrofen.printhand.util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class FragmentDetailsWeb extends FragmentDetails {

	View root;
	boolean isTablet;

	private Button buttonGo;
	private WebView webView;
	private EditText enterUri;
	private ActivityBase mActivity;

	/**
	 * Background thread that reads a text/plain content URI; it sets itself back to null in its
	 * finally block, so it is non-null only while a read is in progress.
	 */
	Thread lt;
	
	/**
	 * Number of successful zoomOut steps taken by the print click; onResume spends it on zoomIn
	 * steps.
	 */
	private int zoomOutCount = 0;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no container there is nothing to attach to, so no view is built and none of the
		// fields below are set.
		if (container == null) return null;

		mActivity = (ActivityBase) getActivity();
		
        root = inflater.inflate(R.layout.fragment_web, null);
        
        // The layout is inflated without a parent, so it gets no layout params from one; it is
        // made to fill its parent explicitly.
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        isTablet = isTablet();
		// Needs root and isTablet assigned first, because it looks up and hides the print buttons
		// inside root.
		initButtonPrint(getResources().getConfiguration().orientation);
		
		setButtonGo((Button) root.findViewById(R.id.button_go));
		setEnterUri((EditText) root.findViewById(R.id.enter_url));
		// The fields must be set before the listeners below are attached, since they read webView
		// and the address field.
		setWebView((WebView) root.findViewById(R.id.web_view));
		
		((EditText) getEnterUri()).setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					webView.clearFocus();
					webView.onWindowFocusChanged(true);
				}
			}
		});
		
		final ProgressBar bar = (ProgressBar) root.findViewById(R.id.progress_bar);
		final TextView text_web_caption = (TextView) root.findViewById(R.id.text_web_caption);
		final TextView text_web_loading = (TextView) root.findViewById(R.id.text_web_loading);
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is shown on the first progress value below 100 while it is hidden, and
				// hidden again at exactly 100; for example 10 shows it with "10%", and 100 writes
				// "100%" and then hides it.
				if (newProgress < 100 && bar.getVisibility() == ProgressBar.GONE) {
					bar.setVisibility(ProgressBar.VISIBLE);
					text_web_loading.setVisibility(TextView.VISIBLE);
				}
				bar.setProgress(newProgress);
				text_web_loading.setText(newProgress+"%");
				if (newProgress == 100) {
					bar.setVisibility(ProgressBar.GONE);
					text_web_loading.setVisibility(TextView.GONE);
				}
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				text_web_caption.setText(title);
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			// Every link is loaded in this same WebView; returning true tells the WebView the URL
			// has been handled here.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,String host,String realm) {
				// Only stored credentials are used and no prompt is shown: if the handler says not
				// to reuse them, none are stored for this host and realm, or the array does not
				// hold exactly two entries, the request is cancelled.
				String username = null;
				String password = null;
				boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();
				if (reuseHttpAuthUsernamePassword) {
					String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
					if(credentials != null && credentials.length == 2) {
						username = credentials[0];
						password = credentials[1];
					}
				}

				if(username != null && password != null) {
					handler.proceed(username,password);
				} else {
					handler.cancel();
				}
			}
			
			// The dialog cannot be dismissed, so the user must choose Continue, which proceeds, or
			// Cancel, which cancels the load.
			public void onReceivedSslError(WebView view,final SslErrorHandler handler,SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dialog_trust_server_title).setMessage(R.string.dialog_trust_all).setCancelable(false).setIcon(R.drawable.ic_dialog_alert).setPositiveButton(R.string.button_continue, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				}).setNegativeButton(R.string.button_cancel, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
        
	    webView.setHorizontalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(false);
		// Wide viewport with overview mode off lays a page out at its viewport width without first
		// zooming out to fit the screen.
		webView.getSettings().setUseWideViewPort(true);
		
		// getArguments() is dereferenced here, so the fragment must be created with an arguments
		// bundle.
		final String intentAction = getArguments().getString("intentAction");
		if (intentAction != null && intentAction.equals("ACTION_SEND")) {
			Object dat;
			if (getArguments() != null) {
				dat = getArguments().get("android.intent.extra.TEXT");
			} else {
				dat = null;
			}
			// The EXTRA_TEXT extra wins over "intentData"; if both are null, nothing is loaded.
			String data = dat != null? dat.toString() : getArguments().getString("intentData");
			if (data != null) {
				String type = getArguments().getString("intentType");
				getEnterUri().setText(data);
				// Plain text is dispatched on its prefix: http and https load as URLs, file loads
				// directly (rewritten to a content URL below FROYO), and anything else is shown as
				// literal text.
				if ("text/plain".equals(type)) {
					if (data.startsWith("http:")||data.startsWith("https:")) {
						getWebView().loadUrl(data);
					} else if (data.startsWith("file:")) {
						int sdkVersion = Build.VERSION.SDK_INT;
						if (sdkVersion < Build.VERSION_CODES.FROYO) {
							data = "content://com.android.htmlfileprovider"+android.net.Uri.parse(data).getEncodedPath();
						}
						getWebView().loadUrl(data);
					} else {
						// The text goes into a pre block with < and > replaced by entities so that
						// tags show as text; for example "a<b" becomes "a&lt;b". The viewport meta
						// tag fixes the layout width at 650.
						getWebView().loadDataWithBaseURL(null, "<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><pre style=\"font-size:12pt; white-space:pre-wrap\">"+data.replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;")+"</pre></body></html>", "text/html", "UTF-8", null);
					}
				} else if ("text/html".equals(type) && (data.startsWith("content:") || data.startsWith("http:") || data.startsWith("https:"))) {
					getWebView().loadUrl(data);
				} else {
					getWebView().loadDataWithBaseURL(null, data, type, "UTF-8", null);
				}
			}
		}
		
		if (intentAction != null && intentAction.equals("ACTION_VIEW")) {
			// The type from the arguments takes precedence over the type the content resolver
			// reports for the URI.
			Uri uri = getArguments().getString("intentData") != null? android.net.Uri.parse(getArguments().getString("intentData")) : null;
			String atype = getArguments().getString("intentType");
			if (uri != null) {
				String btype = mActivity.getContentResolver().getType(uri);
				final String type = atype != null? atype : btype;
				getWebView().getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				getEnterUri().setText(uri.getEncodedPath());
				// Reading a content URI can block, so it runs on its own thread and only the
				// finished page is handed to the UI thread.
				if ("text/plain".equals(type)) {
					final Uri fileUri = uri;
					lt = new Thread() {
						@Override
						public void run() {
							try {
								sleep(500);
								ParcelFileDescriptor fd = mActivity.getContentResolver().openFileDescriptor(fileUri, "r");
								FileInputStream fis = new FileInputStream(fd.getFileDescriptor());
								// available() gives what can be read now, not the length: a pipe may give 0
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								byte[] buf = new byte[8192];
								// Reads in 8 KB chunks until end of stream, so the whole content
								// is held in memory and then decoded as UTF-8.
								for (int n; (n = fis.read(buf)) != -1; ) {
									bytes.write(buf, 0, n);
								}
								fis.close();
								final String page = "<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><pre style=\"font-size:12pt; white-space:pre-wrap\">"+bytes.toString("UTF-8").replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;")+"</pre></body></html>";
								// the WebView takes its calls on the UI thread only
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										getWebView().loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
									}
								});
							} catch (Exception ex) {
								ex.printStackTrace();
								PrintHand.reports.reportThrowable(ex);
							} finally {
								lt = null;
							}
						};
					};
					lt.start();
				} else if ("file".equals(uri.getScheme())) {
					String s;
					int sdkVersion = Build.VERSION.SDK_INT;
					if (sdkVersion < Build.VERSION_CODES.FROYO) {
						// Below FROYO the file path goes through the content URL with the MIME
						// type appended as the query.
						s = "content://com.android.htmlfileprovider"+uri.getEncodedPath()+"?"+type;
					} else {
						s = uri.toString();
					}
					getWebView().loadUrl(s);
				} else {
					final String ur = uri.toString();
					// For the host "gmail-ls", images are not loaded automatically; content that
					// is not HTML has "BEST" replaced by "SIMPLE" and is polled for a status
					// before it is loaded.
					if ("gmail-ls".equals(uri.getHost())) {
						getWebView().getSettings().setLoadsImagesAutomatically(false);
						if (!"text/html".equals(type)) {
							Thread thr = new Thread() {
								@Override
								public void run() {
									final String duri = ur.replace("BEST", "SIMPLE");
									Cursor c = mActivity.getContentResolver().query(Uri.parse(duri+"/download"), new String [] { "status" }, null, null, null);
									int st = 0;
									if (c != null) {
										int i = 0;
										// The cursor is re-queried at most 1000 times, one second
										// apart, while the status column reads 192; the loop ends
										// on any other value or on a failed requery. The page is
										// loaded only if the last value read is 200; a null cursor
										// leaves the status at 0, so nothing loads.
										while (i < 1000) {
											c.moveToFirst();
											st = c.getInt(0);
											if (st == 192) {
												try { sleep(1000); } catch (Exception ex) {};
												if (c != null && !c.requery()) break;
												i++;
											} else break;
										}
										c.close();
									}
									if (st == 200) {
										mActivity.runOnUiThread(new Runnable() {
											public void run() {
												getWebView().loadUrl(duri);
											}
										});
									}
								}
							};
							thr.start();
						} else {
							getWebView().loadUrl(ur);
						}
					} else {
						getWebView().loadUrl(ur);
					}
				}
			}
		}
	
		getButtonGo().setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				text_web_caption.setText(R.string.label_loading_wait);
				goUrl();
			}
		});
		
		getEnterUri().setOnKeyListener(new OnKeyListener() {
             public boolean onKey(View v, int keyCode, KeyEvent event) {
                 // Enter is consumed on both key down and key up so it never reaches the field,
                 // but the page loads only on key up, so one press loads once.
                 if (keyCode == KeyEvent.KEYCODE_ENTER) {
                     // Load the url when the "enter" key is released
                	 if (event.getAction() == KeyEvent.ACTION_UP) {
                		 goUrl();
                     }
                     return true;
                 }
                 return false;
             }
        });
		
		View buttonBookmarks = root.findViewById(R.id.button_bookmarks);
		// The button is hidden when UIUtils.isMarshmallow() returns true; its click listener is
		// attached either way.
		if (UIUtils.isMarshmallow()) {
			buttonBookmarks.setVisibility(View.GONE);
		}
		buttonBookmarks.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBookmarksDialog();
			}
		});
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		while (zoomOutCount > 0 && getWebView().zoomIn()) zoomOutCount--;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On tablets the same print button is used in every orientation, so only phones re-pick
		// it.
		if (!isTablet) initButtonPrint(newConfig.orientation);
	}
	
	/**
	 * Shows button_print on tablets or in landscape and button_print_2 otherwise, hides the other
	 * one and attaches the print handler to the shown button; it can run again on each orientation
	 * change.
	 */
	private void initButtonPrint(int orientation) {
		View buttonPrint;
		boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isTablet || landscape) {
			buttonPrint = root.findViewById(R.id.button_print);
			root.findViewById(R.id.button_print_2).setVisibility(View.GONE);
		} else {
			buttonPrint = root.findViewById(R.id.button_print_2);
			root.findViewById(R.id.button_print).setVisibility(View.GONE);
		}
		buttonPrint.setVisibility(View.VISIBLE);
		buttonPrint.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// zoom out as far as possible before capturing; onResume zooms back in
				while (webView.zoomOut()) zoomOutCount++;

				// A null picture or one with zero width or height gets the error dialog and no
				// preview.
				Picture picture = getWebView().capturePicture();
				String filePath = getWebView().getUrl();
				if (picture == null || picture.getWidth() == 0 || picture.getHeight() == 0) {
					mActivity.showErrorDialog(R.string.error_cant_load_webpage);
				} else {
					try {
						mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
						// The picture is handed over through a static setter, not through the
						// intent, and must be set before the activity starts.
						ActivityPreviewWebPages.setPicture(picture);
						Intent intent = new Intent();
						intent.setClass(mActivity, ActivityPreviewWebPages.class);
						intent.putExtra("type", getShownType());
						intent.putExtra("path", filePath);
						// When the arguments carry "return", the flag is forwarded and this
						// activity is finished before the preview starts.
						if (getArguments().containsKey("return")) {
							intent.putExtra("return", getArguments().getBoolean("return"));
							mActivity.finish();
						}
						mActivity.stopStatusDialog();
						startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}
	
	private void showBookmarksDialog() {
		// The dialog gets this fragment's id from getId().
		DialogFragmentBookmarks dialog = DialogFragmentBookmarks.newInstance(getId());
		dialog.show(getFragmentManager(), "dialog");
	}
	
	/**
	 * Loads a chosen address the same way as one typed into the field and confirmed with Go.
	 */
	public void doPositiveBookmarkDialogClick(String url) {
		getEnterUri().setText(url);
		goUrl();
	}

	private void goUrl() {
		String url = getEnterUri().getText().toString();
		if (url.length() > 0 && url.indexOf("://") < 0) {
			url = "http://"+url;
		}
		if (url.length() > 0) {
			getWebView().loadUrl(url);
		}
		try {
			// Hides the soft keyboard from whichever view holds focus; any exception here is only
			// printed.
			View cfv = getView().findFocus();
			if (cfv != null) {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			    if (imm != null) imm.hideSoftInputFromWindow(cfv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setButtonGo(Button buttonGo) {
		this.buttonGo = buttonGo;
	}

	public Button getButtonGo() {
		return buttonGo;
	}

	public void setEnterUri(EditText enterUri) {
		this.enterUri = enterUri;
	}

	public EditText getEnterUri() {
		return enterUri;
	}
}
