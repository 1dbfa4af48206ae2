/*
 * Opens the server's purchase page inside a WebView, with the stored temp key and the two plan ids
 * from the intent extras in its query. Links keep loading in the same WebView, and the progress
 * bar follows each page load. Back first walks the WebView's history, and only when no page is
 * left does the activity finish with result 3117.
 */
package com.ixrovik.presencepro.views.iap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.VirtuosoUtils;

/**
 * The server's web payment page for one plan price ("planId", "paypalPlanId" extras). Leaving it
 * returns 3117, so the plans screen asks the server again whether a subscription now exists.
 */
public class PPIAPWebViewActivity extends Activity {
	private static final String TAG = PPIAPWebViewActivity.class.getSimpleName();

	private WebView webView = null;
	private ProgressBar progressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_iap_webview);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.pro);

		webView = (WebView) findViewById(R.id.webview);
		// The payment page is loaded with scripts and DOM storage turned on.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Takes these named objects off what the page's scripts can call.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps every navigation in this WebView
				// instead of handing the URL to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				progressBar.setProgress(newProgress);
			}
		});

		// The temp key the plans screen fetched (111) lets the page act for the signed-in user.
		StringBuilder urlBuilder = new StringBuilder(PPApp.dataStore.getServerUrl());
		urlBuilder.append("/settings/purchase.html?tempKey=").append(PPApp.dataStore.getTempKey())
				.append("&planId=").append(getIntent().getStringExtra("planId"))
				.append("&paypalPlanId=").append(getIntent().getStringExtra("paypalPlanId"))
				.append("&header=false&deviceOs=Android");
		VirtuosoUtils.appendUrlParameters(urlBuilder);
		AppLogger.logDebug(TAG, "planId = " + getIntent().getStringExtra("planId"));
		webView.loadUrl(urlBuilder.toString());
	}

	@Override
	public void onBackPressed() {
		// Pages visited inside the payment flow are stepped back one per press before the screen
		// itself is left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			setResult(3117);
			finish();
		}
	}
}
