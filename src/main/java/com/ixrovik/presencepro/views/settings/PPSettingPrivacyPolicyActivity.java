/*
 * Shows the server's privacy page in a WebView. The URL is built once in initViews from the stored
 * server URL plus fixed and appended parameters. Offline, an error dialog is shown instead of
 * loading, and onRestart loads the same URL again whenever the screen comes back after being
 * stopped. PrivacyWebViewClient keeps links inside the WebView, except one mailto link that opens
 * a mail app, and together with the chrome client it drives the progress bar and the shared
 * progress dialog. Back steps through WebView history before closing.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.VirtuosoUtils;

public class PPSettingPrivacyPolicyActivity extends Activity {

	private WebView webView;
	private Button backButton;
	private String regSource;
	private PrivacyWebViewClient webViewClient=null;
	private LinearLayout backgroundLayout;
	private ProgressBar progressBar;
	private boolean externalMailDisabled = false;
	/**
	 * Built once in initViews and reused by onRestart, which relies on it being set.
	 */
	private StringBuilder urlBuilder = null;
	
	@Override
	protected void onStart() {
		
		super.onStart();
		AppLogger.logDebug("PPSettingPrivacyPolicyActivity","onStart");
	}
	@Override
	protected void onStop() {
		super.onStop();
		AppLogger.logDebug("PPSettingPrivacyPolicyActivity","onStop");
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads from the start instead of keeping the page where it was; if creation was
		// offline, this is the next load attempt, and it runs without a network check.
		webView.loadUrl(urlBuilder.toString());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_privacy_policy);
		initViews();
	}
	/*
	 * Change  the  height  of titlebar RelativeLayout when screen orientation changed
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		RelativeLayout m_rlTitleBar = (RelativeLayout) findViewById(R.id.rl_setting_privacy_titlebar);
		LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams)m_rlTitleBar.getLayoutParams();
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			titleCtr.height = VirtuosoUtils.dpToPx(this, 52.0);    
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			titleCtr.height = VirtuosoUtils.dpToPx(this, 54.0);
		}
		
	}
	public void initViews() {
		
		regSource = getIntent().getStringExtra("Reg");
		backButton = (Button) findViewById(R.id.btnsettings);
		backButton.setOnClickListener(backClickListener);
		//set the layout id
		backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
		// Developer mode gets its own background colour.
		if(PPApp.dataStore.isDeveloperMode()){
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
		}
	
		 webViewClient = new PrivacyWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(webViewClient);
		webViewClient = new PrivacyWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new PrivacyWebViewClient());
		// The chrome client is what updates the progress bar and hides the dialog early.
		webView.setWebChromeClient(this.chromeClient);

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setBackgroundColor(Color.rgb(231, 238, 241));
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setSavePassword(false);
		}
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		// set progress bar in progress of loading the pages
		progressBar = (ProgressBar) findViewById(R.id.pro);
		
		urlBuilder = new StringBuilder();
		urlBuilder.append(PPApp.dataStore.getServerUrl());

		// The URL is "<server>/settings/privacy.html?header=false&version=4.0.0&deviceOs=Android",
		// plus whatever appendUrlParameters adds.
		urlBuilder.append("/settings/privacy.html?header=false&version=4.0.0&deviceOs=Android");
		VirtuosoUtils.appendUrlParameters(urlBuilder);
		// Offline, nothing is loaded now; onRestart tries again when the screen returns.
		if (!VirtuosoUtils.isNetworkAvailable()) {
			CommonDialogs.showErrorDialog(this, 4);
		} else {
			webView.loadUrl(urlBuilder.toString());
		}
		
	}
	
	@Override
	public void onBackPressed() {
		if(webView.canGoBack()) {
			webView.goBack();
		}else {
			finish();
		}		
	}
	View.OnClickListener backClickListener = new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {
	
			if(v.getId() == R.id.btnsettings) {

				if(webView.canGoBack()){
					webView.goBack();
				}else{
					finish();
				}
				
			}
		}
		
	};
	WebChromeClient chromeClient = new WebChromeClient(){
		
		@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				AppLogger.logDebug("PPSettingPrivacyPolicyActivity","newProgress = " + newProgress);
				progressBar.setProgress(newProgress);
	            // Progress 5 keeps the dialog up and 11 hides it, so it can close before
	            // onPageFinished.
	            if(newProgress > 10)
	            	CommonDialogs.hideProgressDialog();
			
			}
		};
	public final class PrivacyWebViewClient extends WebViewClient{
		
		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown on every page start, including links followed within the WebView.
			CommonDialogs.showProgressDialog(PPSettingPrivacyPolicyActivity.this, false);
			progressBar.setVisibility(View.VISIBLE);
			AppLogger.logDebug("PPSettingPrivacyPolicyActivity","onPageStarted url == " + url);
		}
		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
			CommonDialogs.hideProgressDialog();
			progressBar.setVisibility(View.INVISIBLE);
			// 웹뷰를 투명하게 해준다.
			webView.setBackgroundColor(0x00000000);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
// The only link sent to another app; it must match exactly, so the same address with a query part
// added is loaded in the WebView instead.
String u = "mailto:support@mail.example";
AppLogger.logDebug("PPSettingPrivacyPolicyActivity","shouldOverrideUrlLoading url = " + url);
if(url != null){
	if(url.equals(u) && !externalMailDisabled){
		// ACTION_SENDTO with a mailto URI lets the user choose a mail app to write to that
		// address.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		startActivity(i);
	}else{
		webView.loadUrl(url);
	}
}
// Returns true even for a null URL, so the WebView never loads a link by itself.
return true;

}

@Override
public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
	super.onReceivedSslError(view, handler, error);
	AppLogger.logDebug("PPSettingPrivacyPolicyActivity","onReceivedSslError___"+error);
	CommonDialogs.hideProgressDialog();
	// The base implementation cancels the load; the empty page then replaces what was shown.
	loadErrorPage(view);
}

	}

	// load error page
	private void loadErrorPage(WebView view) {
		StringBuilder enError = new StringBuilder();
		enError.append("<html></html>");
		// Loads an empty HTML document in place of the failed page.
		view.loadData(enError.toString(), "text/html", null);
	}
}
