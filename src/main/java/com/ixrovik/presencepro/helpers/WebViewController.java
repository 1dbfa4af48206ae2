/*
 * Owns one WebView that can be moved between layouts and wraps its loading. loadUrl starts a load
 * only when none is in progress, and the WebViewClient clears that flag when a page finishes, then
 * reports the event to the listener. Links stay inside the view, except mailto links, which open
 * an email app.
 */
package com.ixrovik.presencepro.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrovik.presencepro.PPApp;

public class WebViewController {

    private WebViewCallback listener;

    private WebView webView;

    /**
     * True from loadUrl until onPageFinished; while it is set, further loadUrl calls are dropped.
     */
    private boolean pageLoading;

    private WebViewClient client = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {

            super.onPageFinished(webView, url);

            pageLoading = false;
            if(listener != null){
                listener.onPageLoaded();
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
            super.onReceivedSslError(webView, handler, sslError);

            if(listener != null)
                listener.onSslError(webView);
        }

        // Returning true stops the WebView from loading the link itself; the code loads it
        // explicitly instead, and any url containing "mailto:" is sent out as an ACTION_SENDTO
        // intent.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url != null){
                if (url.contains("mailto:")) {
                    // handle open in your app here (user pushed email link)
                    Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
                    // The flag is needed because the intent is started from the application
                    // context rather than from an activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PPApp.appContext.startActivity(i);
                } else {
                    //handle loading inside of your app here
                    webView.loadUrl(url);
                }
            }

            return true;
        }
    };

    public WebViewController(Context context){
        webView     = new WebView(context);
        pageLoading = false;

        configureSettings();
    }

    public void loadUrl(String url){
        if(!pageLoading){
            pageLoading = true;
            webView.loadUrl(url);
        }
    }

    public boolean canGoBack(){
        return webView.canGoBack();
    }

    public void goBack(){
        webView.goBack();
    }

    public void attachTo(ViewGroup viewGroup, ViewGroup.LayoutParams layoutParams){
        // A View can have only one parent, so it is removed from any earlier one first.
        detach();
        viewGroup.addView(webView, layoutParams);
    }

    public void detach(){
        // Clearing listener means a detached view reports no more page or SSL events; the WebView
        // itself is kept, stopped and scrolled to the top, ready for the next attachTo.
        listener = null;
        if(webView.getParent() != null){
            webView.stopLoading();
            webView.scrollTo(0, 0);
            ViewGroup lastParent = (ViewGroup) webView.getParent();
            lastParent.removeView(webView);
        }
    }

    private void configureSettings() {
        WebSettings settings = webView.getSettings();

        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            settings.setSavePassword(false);

        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setBackgroundColor(Color.rgb(231, 238, 241));

        webView.setWebViewClient(client);
    }

    public interface WebViewCallback{
        public void onPageLoaded();
        public void onSslError(WebView view);
    }
}
