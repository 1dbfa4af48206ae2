/*
 * Loads the product store in a web view, taking the address stored under storeUrl or a built-in
 * default, and keeps every followed link in the same view. The web view's key listener steps back
 * through page history. The screen closes through onBackClicked, or through the normal back key
 * once there is no history.
 */
package com.ixrovik.presencepro.views.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;

/**
 * Shows the product store through a webview interface.
 */
public class PPStoreActivity extends Activity {

	private WebView webView = null;
	
	private ProgressBar progressBar  = null;
	
	/**
	 * Read once in initWebView, so a change to the stored value takes effect the next time the
	 * screen is created.
	 */
	private String storeUrl = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_devices_store);

		initWebView();
	}
	
	/**
	 * Closes the store at once, whatever the page history.
	 */
	public void onBackClicked(View view) {
		finish();
	}

	
	/**
	 * Initializes WebView with the store URL and necessary settings/listeners to 
	 * handle progress updates and navigation.
	 */
	private void initWebView() {

		progressBar = (ProgressBar) findViewById(R.id.pb_webview_progress);
		webView = (WebView) findViewById(R.id.wb_store_webview);
		webView.setWebViewClient(new PPStoreWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setSupportMultipleWindows(false);
	    // Password saving is switched off only on API 18 and lower.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    	webView.getSettings().setSavePassword(false);
	    }
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The progress bar follows the load percentage reported by the chrome client.
				progressBar.setProgress(newProgress);
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Back is consumed only on its down event and only while there is history;
				// otherwise returning false lets the activity's default back handling run.
				if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
					navigateBack();
					return true;
				}

				return false;
			}
		});
		
		// Falls back to a fixed store address when no storeUrl value has been saved.
		storeUrl = PPApp.dataStore.getString("storeUrl", "https://store.example/products/?inline=true");
		// Removes these three named JavaScript interfaces before the first page loads.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		
		webView.loadUrl(storeUrl);
	}

	/**
	 * Navigates backwards through pages in WebView.
	 */
	private void navigateBack() {
		webView.goBack();
	}
	
	final class PPStoreWebViewClient extends WebViewClient {
        @SuppressLint("NewApi")
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

        }

        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            	
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	AppLogger.logDebug("PPStoreActivity", "url = " + url);
            view.loadUrl(url);
            return true;
        }
	}
}
