/*
 * Opens the server's authorization page for the application id passed in the intent, with the
 * stored API key added as a query parameter, in a WebView that runs JavaScript and skips the
 * cache. PageClient and ProgressChromeClient share the progress bar and the shared progress
 * dialog: a page start shows both, and progress above 10 or a finished page hides the dialog. When
 * a finished page's URL carries both success markers, every activity registered with
 * PresenceManager is finished. The back button steps back through WebView history before it closes
 * the screen.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.PresenceManager;

public class PPThirdpartyApplicationsWebViewActivity extends Activity {
	private final PresenceManager appManager = PresenceManager.getInstance();

	private Bundle extras = null;
	private String title = null;
	private String id = null;
	private String url = null;

	private ProgressBar progressBar = null;
	private TextView titleView = null;
	private WebView webView = null;
	private Button backButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.third_party_application);
		setupWebView();

		// Registering lets a later finishAllActivities call close this screen along with the
		// others.
		appManager.registerActivity(this);
	}

	// Sets up the web view and opens the authorization page of the selected application.
	private void setupWebView() {
		backButton = (Button) findViewById(R.id.btnback);
		backButton.setOnClickListener(backClickListener);
		titleView = (TextView) findViewById(R.id.tv_title);

		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.getSettings().setCacheMode(
				android.webkit.WebSettings.LOAD_NO_CACHE);
		// setSavePassword is only called on API 18 and below.
		if (Build.VERSION.SDK_INT <= 18) {
			webView.getSettings().setSavePassword(false);
		}

		progressBar = (ProgressBar) findViewById(R.id.pro);
		webView.setBackgroundColor(Color.rgb(126, 195, 100));

		// remove to fix the security hole
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");

		// If the intent has no extras, getExtras returns null and the next line throws, so callers
		// must pass at least "id".
		extras = getIntent().getExtras();
		title = (String) extras.getString("title");
		id = (String) extras.getString("id");
		if (title != null) {
			titleView.setText(title);
		}

		// A missing id is concatenated as the text "null"; with id "42" the path becomes
		// "/auth/authorize/42?API_KEY=" followed by the key.
		url = PPApp.getServerUrl() + "/auth/authorize/" + id + "?API_KEY="
				+ PPApp.dataStore.getApiKey();

		webView.loadUrl(url);

	}

	View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The listener is shared by id, so only the btnback view reacts.
			if (v.getId() == R.id.btnback) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}

			}
		}
	};

	private class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
			// The green set during setup only shows while loading; after each page the background
			// turns fully transparent.
			webView.setBackgroundColor(0x00000000);

			// the server redirects to a success page once authorization is done
			if (null != url
					&& url.contains("resultCode=0")
					&& url.contains("Authorized+successfully")) {
				// Both substrings must appear, for example
				// "...?resultCode=0&msg=Authorized+successfully"; a URL with only one of them
				// leaves the screen open.
				appManager.finishAllActivities();
			}
			// Pairs with the dialog shown in onPageStarted, so one appears and closes for each
			// page load.
			CommonDialogs.hideProgressDialog();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
			CommonDialogs.showProgressDialog(
					PPThirdpartyApplicationsWebViewActivity.this, false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			return super.shouldOverrideUrlLoading(view, url);
		}

	}

	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);

			// Progress runs from 0 to 100; the dialog closes early once it passes 10 while the bar
			// keeps filling.
			if (newProgress > 10) {
				CommonDialogs.hideProgressDialog();
			}
		}
	}
}
