/*
 * Full-screen WebView for an ad landing page whose URL comes from the "url" intent extra; without
 * one the activity finishes straight away. WebView callbacks drive the UI: page start shows the
 * loading overlay and progress, the progress callback hides both at 100, and page finish sets a
 * shortened title and may schedule a zoom reset. Back, both the button and the hardware key, walks
 * the WebView history before leaving the page.
 */
package com.lordavia.ad.adtuia;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AdWebActivity extends FragmentActivity {

    private WebView webView;
    private View loadingView;
    private View retryView;
    private TextView titleView;
    private ProgressBar progressBar;

    private String url;

    private Handler handler = new Handler();
    /**
     * Undoes any view scaling once a page has settled; it runs on the main thread through handler.
     */
    private Runnable resetScaleTask = new Runnable() {
        @Override
        public void run() {
            webView.setScaleX(1);
            webView.setScaleY(1);
        }
    };

    private void scheduleScaleReset() {
        // Removing first debounces the reset: several page finishes within 500 ms lead to a single
        // reset.
        handler.removeCallbacks(resetScaleTask);
        handler.postDelayed(resetScaleTask, 500);
    }

    private void updateProgress(int newProgress) {
        // At 100 both the bar and the overlay are hidden; any lower value makes the bar visible
        // again and updates it.
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE)
                progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }
    }

    private void onPageLoaded(WebView view, String url) {
        loadingView.setVisibility(View.GONE);

        String title = view.getTitle();
        if (!TextUtils.isEmpty(title)) {
            // Titles of 9 or more characters are cut to 7 characters plus "...". For example, a
            // 12-character title is shown as its first 7 characters followed by the dots.
            if (title.length() >= 9)
                titleView.setText(title.substring(0, 7) + "...");
            else
                titleView.setText(title);
        }

        // The initial URL always gets the scale reset. Other pages get it only if their host ends
        // with a fixed suffix, and pages with no host are skipped.
        if (!url.equals(this.url)) {
            Uri src = Uri.parse(url);
            if (TextUtils.isEmpty(src.getHost()) || !src.getHost().endsWith("tuiapple.com")) {
                return;
            }
        }
        scheduleScaleReset();
    }

    /**
     * Called at every page start, including redirects, so the bar restarts from 0 each time.
     */
    private void showLoading() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void loadPage() {
        retryView.setVisibility(View.GONE);
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuia_web);

        titleView = findViewById(R.id.tv_title);
        progressBar = findViewById(R.id.progressBar1);
        loadingView = findViewById(R.id.view_loading);
        retryView = findViewById(R.id.view_retry);

        webView = findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled, and the cache is bypassed, so every load fetches
        // fresh content.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        // 自适应屏幕
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d("AdWebActivity", "newProgress" + newProgress);
                updateProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoaded(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links open in this same WebView. For any other scheme, returning
                // false lets the WebView handle the URL itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        // url must be set before loadPage. An empty or missing extra ends the activity.
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                loadPage();
                return;
            }
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only while there is history; otherwise the activity handles it as
        // usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
