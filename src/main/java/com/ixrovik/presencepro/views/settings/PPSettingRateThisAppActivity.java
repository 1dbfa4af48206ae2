/*
 * Opens the app's store listing in a WebView, using the URL stored under "rateAppUrl" or a
 * built-in store page when none is stored. RateWebViewClient shows the shared progress dialog when
 * each page starts, hides it when the page finishes, and keeps every followed link in the same
 * WebView.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;

public class PPSettingRateThisAppActivity extends Activity{

	private WebView webView;
	private RateWebViewClient webViewClient=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rate_app);
		initViews();
	}
	
	//screen orientation changed listener
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			
		}
		
	}
		
	public void initViews() {

		webViewClient = new RateWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(webViewClient);
		WebSettings set = webView.getSettings();
		// JavaScript and built-in zoom are turned on; DOM storage and cache mode keep their
		// defaults, unlike the feedback and privacy pages.
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setSavePassword(false);
		}
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		// The stored value is used when present; the default store page applies only when the key
		// is absent.
		String url = PPApp.dataStore.getString("rateAppUrl", "https://play.google.com/store/apps/details?id=com.ixrovik.presencepro");
	
		webView.loadUrl(url);
	}
	
	final class RateWebViewClient extends WebViewClient {
		
		@Override
		@SuppressLint("NewApi")
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown on every page start, including links followed within the WebView, and hidden
			// again in onPageFinished.
			CommonDialogs.showProgressDialog(PPSettingRateThisAppActivity.this, false);
		};
		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			CommonDialogs.hideProgressDialog();
		} 

		  @Override
         	public boolean shouldOverrideUrlLoading(WebView view, String url) {
              // Each link loads in this WebView, and returning true keeps the system from opening
              // it elsewhere.
              view.loadUrl(url);
             	return true;

         	}
		
	}
	
}
