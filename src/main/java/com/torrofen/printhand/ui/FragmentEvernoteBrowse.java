/*
 * Shows a note's HTML in a WebView and lets the user print it or open the links inside it.
 * onCreateView builds the view, remembers the temp folder path, wires the print button and sets up
 * a link handler and zoom settings. onActivityCreated then loads the HTML passed in the arguments.
 * Printing zooms the page all the way out and counts the steps in zoomOutCount, and onResume zooms
 * back in by that many steps. A link that starts with the temp folder path opens a preview screen
 * inside the app; any other link goes to an outside app.
 */
package com.torrofen.printhand.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.AdvancedSettingsManager;
import com.torrofen.printhand.ui.phone.ActivityDetails;

public class FragmentEvernoteBrowse extends Fragment {
	
	/**
	 * Absolute path of the temp folder. Any link URL that starts with this prefix is treated as a
	 * local attachment and not as an outside link.
	 */
	private String filePath;//value of this field is assigned in onCreateView() method

	//web view for displaying note content
	private WebView wv;

	private View root;
	
	/**
	 * Number of zoomOut steps taken before the last capture, so that onResume can undo exactly
	 * that many.
	 */
	private int zoomOutCount = 0;
	
	ActivityBase activity;
	
	/**
	 * The three values go into the argument Bundle, so they are read back through getArguments and
	 * kept when the fragment is recreated.
	 */
	public static FragmentEvernoteBrowse newInstance(String type, String evernoteName, String evernoteContent) {
		FragmentEvernoteBrowse f = new FragmentEvernoteBrowse();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("evernote_name", evernoteName);
		args.putString("evernote_content", evernoteContent);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nowhere to attach the view, so none is built. The later
		// callbacks that use wv depend on this view existing.
		if (container == null) {
			return null;
		}
		filePath = PrintHand.getTempDir(false).getAbsolutePath();
		root = inflater.inflate(R.layout.fragment_email_conversation, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity = (ActivityBase) getActivity();
		wv = (WebView) root.findViewById(R.id.web_view);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		View buttonPrint = root.findViewById(R.id.button_print);
		buttonPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zooming out until zoomOut returns false fits as much of the page as possible
				// into the captured Picture. Every step is counted so the user's zoom can be
				// restored later.
				while (wv.zoomOut()) {
					zoomOutCount++;
				}
				// A null Picture, or one with zero width or height, means nothing was drawn yet,
				// so the error dialog is shown instead of the preview.
				Picture webViewPicture = wv.capturePicture();
				if (webViewPicture != null && webViewPicture.getWidth() != 0 && webViewPicture.getHeight() != 0) {
					try {
						// The Picture is passed through a static setter rather than the Intent,
						// and it has to be set before the activity starts.
						ActivityPreviewWebPages.setPicture(webViewPicture);
						Intent intent = new Intent();
						intent.setClass(getActivity(), ActivityPreviewWebPages.class);
						intent.putExtra("type", getArguments().getString("type"));
						intent.putExtra("path", getArguments().getString("evernote_name"));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					activity.showErrorDialog(R.string.error_cant_load_webpage);
				}
			}
		});
        // This handler returns true for every URL, so the WebView itself never navigates. Each
        // click becomes an Intent instead.
        wv.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links under the temp folder carry their MIME type and file name as the query
                // parameters content_type and file_name. The MIME prefix picks the preview screen.
                // For example, "<temp>/a.png?content_type=image/png&file_name=a.png" opens
                // ActivityPreviewImages with path "<temp>/a.png".
                if (url.startsWith(filePath)) {
                	Uri uri = Uri.parse(url);
                	String ct = uri.getQueryParameter("content_type");
                	String fileName = uri.getQueryParameter("file_name");
                	
                	Intent i = new Intent();

					if (ct.startsWith("image/")) {
						i.setClass(activity, ActivityPreviewImages.class);
					} else if (ct.startsWith("text/html")) {
						i.setClass(activity, ActivityDetails.class);
					} else if (AdvancedSettingsManager.useNativePDFRendering() && ct.startsWith("application/pdf")) {
						i.setClass(activity, ActivityPreviewFilesPDF.class);
					} else {
						i.setClass(activity, ActivityPreviewFiles.class);
					}
					
					i.putExtra("type", "evernote");
					// The path sent is everything before the first '?', so these URLs are expected
					// to carry a query.
					i.putExtra("path", url.substring(0, url.indexOf("?")));
					i.putExtra("doc_title", fileName);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(i);
		    	} else {
                   Intent i = new Intent(Intent.ACTION_VIEW);
                   i.addCategory(Intent.CATEGORY_BROWSABLE);
                   i.setData(Uri.parse(url));
                   // If no app can handle the link, the exception is only logged and the click
                   // does nothing.
                   try {
                       startActivity(i);
                   } catch (ActivityNotFoundException e) {
                       e.printStackTrace();
                   }
		    	}
			    return(true);
			}
        });
		
		wv.setHorizontalScrollBarEnabled(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		wv.getSettings().setBlockNetworkImage(false);
		wv.getSettings().setLoadsImagesAutomatically(true);
		wv.getSettings().setSupportMultipleWindows(false);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setLoadWithOverviewMode(false);
		// A wide viewport with overview mode off lays the page out at its own width, and the user
		// can zoom with the built-in controls.
		wv.getSettings().setUseWideViewPort(true);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The note body is loaded as an HTML string in UTF-8, with no base URL.
		wv.loadDataWithBaseURL(null, getArguments().getString("evernote_content"), "text/html", "UTF-8", null);
	}

	@Override
	public void onResume () {
		super.onResume();
		// Zooming in stops early if zoomIn fails, and the counter keeps whatever steps are left
		// over.
		while (zoomOutCount > 0 && wv.zoomIn()) {
			zoomOutCount--;
		}
	}
}
