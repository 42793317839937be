package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torrofen.UEH;
import com.torrofen.printhand.premium.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FragmentBoxAuth extends FragmentDetails {
	
	private static final String URL_GET_TICKET = "https://api.box.com/1.0/rest?action=get_ticket&api_key=YOUR_BOX_API_KEY";
	private static final String GET_AUTH_TOKEN_OK = "get_auth_token_ok";
	private static final String URL_AUTH = "https://m.box.net/api/1.0/auth/";
	private static final String URL_GET_AUTH_TOKEN = "https://www.box.com/api/1.0/rest?action=get_auth_token&api_key=YOUR_BOX_API_KEY&ticket=";
	private static final String URL_REDIRECT = "http://app.example/redirect";
	
	View root;
	private WebView webView;
	private ActivityBase mActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, the fragment shows no UI. webView then stays null, and the loadUrl in
		// auth() would fail.
		if (container == null) {
			return null;
		}
		root = inflater.inflate(R.layout.fragment_box_auth, null);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(params);
		final ProgressBar bar = (ProgressBar) root.findViewById(R.id.progress_bar);
		
		webView = (WebView)root.findViewById(R.id.web_view_box);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress){
                // Shows the bar again when a new load starts after an earlier one finished and hid
                // it.
                if(newProgress < 100 && bar.getVisibility() == ProgressBar.GONE){
                    bar.setVisibility(ProgressBar.VISIBLE);
                }
                bar.setProgress(newProgress);
                if(newProgress == 100){
                    bar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches any URL containing the redirect address, including query parameters.
                // Everything after the first "=" following "auth_token=" is taken as the token, so
                // any later parameters stay in it. For example, "...redirect?auth_token=abc&x=1"
                // stores "abc&x=1". A redirect without "auth_token=" (access denied, an error) is
                // not taken and loads as any other URL.
                if (url.contains(URL_REDIRECT) && url.contains("auth_token=")) {
					String temp = url.substring(url.indexOf("auth_token="));
					String authToken = temp.substring(temp.indexOf("=") + 1);
					
					SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("BoxAuthToken", authToken);
					edit.commit();
					
					// Phones host details in details_content and tablets in details. The
					// replacement is made only when a fragment already occupies that container.
					int idDetails = R.id.details_content;
					if (isTablet()) {
						idDetails = R.id.details;
					}
					Fragment details = getFragmentManager().findFragmentById(idDetails);
					if (details != null) {
				        Fragment newDetails = new FragmentDetailsBox();
				        newDetails.setArguments(getArguments());
				        // Execute a transaction, replacing any existing fragment
				        // with this one inside the frame.
				        FragmentTransaction ft = getFragmentManager().beginTransaction();
				        ft.replace(idDetails, newDetails);
				        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				        ft.commit();
					}
					// Drops the field reference once the token is stored. A later auth() callback
					// that calls webView.loadUrl would then throw a NullPointerException.
					webView = null;
					// The redirect itself is not loaded: over plain HTTP it would carry the token
					// on to the redirect host.
					return true;
                }
                // Returning false lets the WebView load any other URL itself.
                return false;
            }
        });
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setJavaScriptEnabled(true);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityBase) getActivity();
		auth();
	}
	
	/**
	 * Runs on the worker thread started by auth(). Returns the body only for HTTP 200, otherwise
	 * null. Client and server errors post a message to the UI thread. Network and protocol
	 * exceptions set the network error, which stopProcessing shows, and the caller sees null.
	 */
	private String getRequest(String url) {
		// Create a new HttpClient
		HttpClient httpclient = new DefaultHttpClient();
		String responseString = null;
		
		try {
			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(new HttpGet(url));
			final StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The whole body is buffered in memory. toString() decodes it with the platform
				// default charset.
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
			} else {
				// Close the connection.
				response.getEntity().getContent().close();
				if (statusLine.getStatusCode() >= 400 && statusLine.getStatusCode() <= 499) {
					mActivity.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							mActivity.last_error = mActivity.getResources().getString(R.string.error_http) + ": " + statusLine.getReasonPhrase();
							mActivity.displayLastError(null);
						}
					});
				} else if (statusLine.getStatusCode() >= 500 && statusLine.getStatusCode() <= 599) {
					mActivity.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							mActivity.last_error = mActivity.getResources().getString(R.string.error_box) + ": " + statusLine.getReasonPhrase();
							mActivity.displayLastError(null);
						}
					});
				}
			}
		} catch (ClientProtocolException e) {
			mActivity.last_error = mActivity.getResources().getString(R.string.error_authorization_network);
		} catch (IOException e) {
			mActivity.last_error = mActivity.getResources().getString(R.string.error_authorization_network);
		} catch (Exception e) {
			UEH.reportThrowable(e);
			e.printStackTrace();
		}
		return responseString;
	}
	
	/**
	 * Must run after mActivity is set in onActivityCreated. Both HTTP requests block, so they run
	 * on a new thread that is not tied to the fragment's lifecycle.
	 */
	private void auth() {
		mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
		Thread t = new Thread() {
			public void run() {
				String ticket = null;
				String responseString = getRequest(URL_GET_TICKET);
				if (responseString != null) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource is = new InputSource();
						is.setCharacterStream(new StringReader(responseString));
						Document resultDoc = db.parse(is);
						// Depends on the response having no leading whitespace or comment nodes:
						// the status is read as the text of the root's first child element.
						Node responseNode = resultDoc.getFirstChild();
						Node firstChild = responseNode.getFirstChild();
						try {
							String statusMessage = firstChild.getFirstChild().getNodeValue();
							if (statusMessage != null && statusMessage.equals("get_ticket_ok")) {
								// The ticket is taken from the root's last child, again relying on
								// element order.
								ticket = responseNode.getLastChild().getFirstChild().getNodeValue();
							}
						} catch (Exception e) {
							UEH.reportThrowable(e);
							e.printStackTrace();
						}
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (ticket != null) {
					responseString = getRequest(URL_GET_AUTH_TOKEN+ticket);
					if (responseString != null) {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						try {
							DocumentBuilder db = factory.newDocumentBuilder();
							InputSource is = new InputSource();
							is.setCharacterStream(new StringReader(responseString));
							Document resultDoc = db.parse(is);
							Node responseNode = resultDoc.getFirstChild();
							String statusMessage = responseNode.getFirstChild().getFirstChild().getNodeValue();
							if (statusMessage != null && statusMessage.equals(GET_AUTH_TOKEN_OK)) {
								// Takes the second child of the response element as the token
								// node, relying on the server's element order. Whitespace text
								// nodes between elements would shift this index.
								Node authTokenNode = responseNode.getChildNodes().item(1);
								if (authTokenNode.getFirstChild().getNodeValue() != null) {
									String authToken = authTokenNode.getFirstChild().getNodeValue();
									
									SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
									SharedPreferences.Editor edit = prefs.edit();
									edit.putString("BoxAuthToken", authToken);
									edit.commit();
									
									// The transaction runs on the UI thread.
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												// As on the redirect path, phones host details in
												// details_content and tablets in details.
												int idDetails = isTablet() ? R.id.details : R.id.details_content;
												if (getFragmentManager().findFragmentById(idDetails) != null) {
											        Fragment newDetails = new FragmentDetailsBox();
											        newDetails.setArguments(getArguments());
													// Execute a transaction, replacing any existing fragment
											        // with this one inside the frame.
											        FragmentTransaction ft = getFragmentManager().beginTransaction();
											        ft.replace(idDetails, newDetails);
											        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
											        ft.commit();
										        }
											} catch (Exception e) {
												UEH.reportThrowable(e);
												e.printStackTrace();
											}
										}
									});
								} else {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mActivity.last_error = mActivity.getResources().getString(R.string.error_authorization_network);
											mActivity.displayLastError(null);
										}
									});
								}
							} else {
								// Not authorized yet: let the user log in through the web page
								final String finalTicket = ticket;
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										webView.loadUrl(URL_AUTH + finalTicket);
									}
								});
							}
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							UEH.reportThrowable(e);
							e.printStackTrace();
						}
					}
				} else {
					// This runs off the UI thread, where the fragment may be detached already, so the
					// text comes from the held activity. The error is shown later by stopProcessing on
					// the UI thread. The same message is used when the ticket request returned
					// nothing and when the ticket could not be parsed.
					mActivity.last_error = mActivity.getResources().getString(R.string.error_authorization_network);
				}
				
				// Always reached, so the status dialog opened in auth() is closed on every path,
				// successful or not.
				stopProcessing();
			}
		};
		t.start();
	}
	
	/**
	 * The error check and dialog both run on the UI thread. The outer catch covers runOnUiThread
	 * itself.
	 */
	private void stopProcessing() {		
		try {
			mActivity.runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					try {
						mActivity.stopStatusDialog();
						if (mActivity.last_error != null) {
							mActivity.displayLastError(null);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
					}
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
		}
	}

}
