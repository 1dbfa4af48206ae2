/*
 * Shows one web page in an in-app WebView, taking the address and the title text from the
 * launching Intent's "URL" and "TITLE" extras. onCreate sets up the title bar, back-key handling,
 * settings and a WebPageClient before it loads the page. WebPageClient shows a progress dialog
 * when each page starts, hides it when the page finishes, and keeps followed links inside this
 * WebView. onConfigurationChanged changes the title bar height for the new orientation.
 */
package com.ixrovik.presencepro.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.virtuoso.VirtuosoUtils;

public class PPCommonWebViewActivity extends Activity {
	// UI member
	private TextView titleView = null;
	private WebView webView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

		// This must run before setContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_webview);
		
		Intent i = getIntent();
		// Both extras are read without a check, so a missing "URL" or "TITLE" extra gives null
		// here.
		String url = i.getStringExtra("URL");
		String title = i.getStringExtra("TITLE");
		
		this.titleView = (TextView)findViewById(R.id.tv_common_title);
		this.titleView.setText(title);

		this.webView = (WebView)findViewById(R.id.webview);
		// Use own web client not system default web browser
		this.webView.setWebViewClient(new WebPageClient());
		this.webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				
				// The back key moves back through the WebView's own history. Once there is no
				// history left, false lets the key go on to the Activity's default back handling,
				// which closes the screen.
				if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
					webView.goBack();
					handled = true;
				}
				
				return handled;
			}
		});
		
		// WebView settings
		WebSettings set = this.webView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(true);

		// Don't let the WebView save passwords on older platforms
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			set.setSavePassword(false);
		
		this.webView.setBackgroundColor(Color.rgb(231, 238, 241));
		// JavaScript is turned on above, so these three named interfaces are taken off the WebView
		// before any page loads.
		this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
		this.webView.removeJavascriptInterface("accessibility");
		this.webView.removeJavascriptInterface("accessibilityTraversal");
		this.webView.loadUrl(url);
	}
	
	/**
	 * Takes a View argument, as a click handler does. It closes the screen at once, without going
	 * back through the web history.
	 */
	public void onCommonWebViewBackClicked(View v) {
		this.finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    
		RelativeLayout m_rlTitleBar = (RelativeLayout)findViewById(R.id.rl_common_titlebar);
		LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams)m_rlTitleBar.getLayoutParams();
		
		// Landscape sets a 52dp bar and portrait a 54dp bar, each converted to pixels by
		// VirtuosoUtils.dpToPx. Any other orientation value leaves the height as it was.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleCtr.height = VirtuosoUtils.dpToPx(this, 52.0); 
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleCtr.height = VirtuosoUtils.dpToPx(this, 54.0); 
		}
	}
	
    final class WebPageClient extends WebViewClient {

        @SuppressLint("NewApi")
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
        	// This runs on every navigation, including links that shouldOverrideUrlLoading loads,
        	// so the dialog comes back for each new page.
        	CommonDialogs.showProgressDialog(PPCommonWebViewActivity.this, false);
        }

        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	CommonDialogs.hideProgressDialog();
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Every requested link is loaded in this same view. Returning true tells the WebView
        	// the app has handled the load, so no outside browser opens.
        	view.loadUrl(url);
        	
            return true;
        }
    }
}
