/*
 * Shows one policy web page in the fragment's WebView, with a progress bar visible while it loads.
 * Load errors are replaced by a small inline error page, and links the page navigates to are
 * handed to an external viewer instead of loading in place.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torrofen.printhand.premium.R;

public class GooglePoliciesFragment extends DetailsFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details_google_polices, container, false);
        final ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        WebView webView = (WebView)rootView.findViewById(R.id.web_view);

        webView.setWebViewClient(new WebViewClient() {
            // Replaces the failed page with generated HTML that shows the error description.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String data = "<html><body><b>Error:</b> " + description + "</body></html>";
                view.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browser);
                // Returning true tells the WebView not to load the URL itself, so links open only
                // through the ACTION_VIEW intent.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(newProgress<100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.loadUrl("http://policies.example/no-sms-n-call.php?app=sample");
        return rootView;
    }
}
