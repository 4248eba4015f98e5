/*
 * Loads the page whose URL arrives in the arguments into a WebView with JavaScript and zoom
 * enabled. A progress bar tracks loading until it reports 100. Setup happens in onViewCreated, and
 * a nested WebChromeClient forwards load progress to updateProgress.
 */
package com.allevio.task.ui.screens;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.allevio.tasks.R;

/**
 * Common fragment for displaying a web page in a WebView
 */
public class WebViewFragment extends BaseFragment {

    private WebView webView;
    private ProgressBar progressBar;

    private void initWebView(View view) {
        // The arguments must be set by whoever creates the fragment, because getArguments is used
        // without a null check.
        String url = getArguments().getString("bundle_key_webview_url");

        progressBar = view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Passing true also clears the disk cache, so the page is fetched again rather than served
        // from an earlier visit.
        webView.clearCache(true);

        //add zoom control
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView webView, final
            SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(webView, handler, error);
            }
        });
        webView.loadUrl(url);
    }

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // The bar is hidden only at exactly 100. Nothing here makes it visible again, so later
        // page loads in the same view show no progress.
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_web_view, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWebView(view);
    }

    /**
     * An inner class so it can call updateProgress on the enclosing fragment.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    }
}
