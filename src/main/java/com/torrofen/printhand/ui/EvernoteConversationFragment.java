/*
 * Shows HTML content passed in the fragment arguments in a WebView and lets the user print it or
 * follow its links. The print button zooms the page out as far as it goes, captures it as a
 * Picture, hands it to ActivityPreviewWebPages and starts that activity, and zoomCount records the
 * zoom-out steps so onResume can zoom back in by the same amount. Tapped links that start with the
 * cache directory path open a preview activity chosen by their content_type query parameter, and
 * all other links go to an ACTION_VIEW intent. newInstance sets the arguments, onCreateView builds
 * and configures the WebView, and onActivityCreated loads the content into it.
 */
package com.torrofen.printhand.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.common.StorageUtils;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PrintPrefs;
import com.torrofen.printhand.ui.phone.ActivityDetails;

public class EvernoteConversationFragment extends Fragment {
	private View rootView;
	private WebView webView;
	ActivityBase activity;
	private String cacheDirPath;
	
	/**
	 * Zoom-out steps taken by the last print; onResume consumes them.
	 */
	private int zoomCount = 0;
	
	@Override
	public void onResume() {
		super.onResume();
		
		// One zoomIn per recorded step, stopping early if zoomIn returns false and keeping the
		// rest for the next resume.
		while (zoomCount > 0) {
			if (webView.zoomIn()) {
				--zoomCount;
			} else {
				break;
			}
		}
	}

	/**
	 * "evernote_content" holds the HTML that is loaded, and "evernote_name" is passed on as the
	 * print path.
	 */
	public static EvernoteConversationFragment newInstance(String type, String path, String url) {
		EvernoteConversationFragment fragment = new EvernoteConversationFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("evernote_name", path);
		bundle.putString("evernote_content", url);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Relies on onCreateView having created webView; the HTML is loaded with no base URL as
		// UTF-8.
		webView.loadDataWithBaseURL(null, getArguments().getString("evernote_content"), "text/html", "UTF-8", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		// Used to tell links to local cached files from ordinary links.
		cacheDirPath = StorageUtils.getCacheDir(PrintHand.getContext(), false).getAbsolutePath();
		rootView = inflater.inflate(R.layout.fragment_email_conversation, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	    activity = (ActivityBase)getActivity();
	    
	    webView = (WebView)rootView.findViewById(R.id.web_view);
	    webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
	    
		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zooms out until the WebView refuses, counting steps; for example three steps
				// leave zoomCount at 3 for onResume to undo.
				while (webView.zoomOut()) {
				    zoomCount = zoomCount + 1;
				}
				Picture picture = webView.capturePicture();
				// Only a non-empty picture is previewed; otherwise an error is shown.
				if ((picture != null) && (picture.getWidth() != 0) && (picture.getHeight() != 0)) {
					try {
					    // The picture goes through a static setter because it is not put into the
					    // intent.
					    ActivityPreviewWebPages.setPicture(picture);
					    
						Intent intent = new Intent();
						intent.setClass(getActivity(), ActivityPreviewWebPages.class);
						intent.putExtra("type", getArguments().getString("type"));
						intent.putExtra("path", getArguments().getString("evernote_name"));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					activity.showErrorResource(R.string.error_cant_load_webpage);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            

	            // local file from the cache directory
	            if (url.startsWith(cacheDirPath)) {

	                Uri uri = Uri.parse(url);
	                String contentType = uri.getQueryParameter("content_type");
	                String fileName = uri.getQueryParameter("file_name");

	                Intent intent = new Intent();
	                // Images, then HTML, then PDF only when the custom render library is in use;
	                // anything else uses the generic file preview.
	                if (contentType.startsWith("image/")) {
	                    intent.setClass(activity, ActivityPreviewImages.class);
	                } else if (contentType.startsWith("text/html")) {
	                    intent.setClass(activity, ActivityDetails.class);
	                } else if (PrintPrefs.usesCustomRenderLib() && contentType.startsWith("application/pdf") ){
	                    intent.setClass(activity, ActivityPreviewFilesPDF.class);
	                } else {
	                    intent.setClass(activity, ActivityPreviewFiles.class);
	                }

	                intent.putExtra("type", "evernote");
	                // The query is stripped to get the file path; for example
	                // "<cache>/a.pdf?content_type=application/pdf&file_name=a.pdf" becomes
	                // "<cache>/a.pdf".
	                intent.putExtra("path", url.substring(0, url.indexOf("?")));
	                intent.putExtra("doc_title", fileName);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                startActivity(intent);

	            } else {
	                // link
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                intent.setData(Uri.parse(url));
	                try {
	                    startActivity(intent);
	                } catch (ActivityNotFoundException e) {
	                    e.printStackTrace();
	                }
	            }
	            // Returning true in both branches keeps the WebView from loading the URL itself.
	            return true;
	        }
	    });
		webView.setHorizontalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false);
		
		// Built-in zoom controls are needed for the zoomIn and zoomOut calls used around printing.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);
		
		return rootView;
	}
	
}
