/*
 * Shows a FAQ web page in a WebView. The page is loaded only after a login-by-key request
 * succeeds, because its URL carries the temporary key held in PPApp.dataStore. onCreate sets up
 * the views and sends that request, and a success callback for request 111 builds and loads the
 * URL. The extras choose between a device-specific FAQ, which also offers a More button, and the
 * general settings FAQ. FaqWebViewClient sends a few fixed external links to other apps, hands the
 * mail link to a mail app once, and loads everything else in place. When the user comes back from
 * the mail app, onResume reloads the FAQ page.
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
import android.os.Message;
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
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPSettingFaqActivity extends Activity implements ResponseListener{

	private final static String TAG = PPSettingFaqActivity.class.getSimpleName();

	private WebView webView;
	private Button backButton;
	private Button moreButton;
	private ProgressBar progressBar;
	private Bundle extras;
	/**
	 * Set when the mail link is handed off. Because that link can only be followed from a loaded
	 * page, urlBuilder is already built whenever this flag is true.
	 */
	private boolean emailSent = false;

	private FaqWebViewClient webViewClient = null;
	private TextView titleView = null;
	/**
	 * Kept as a field so onResume can reload the same URL after a mail handoff.
	 */
	private StringBuilder urlBuilder = null;

	private String deviceId = null;
	private boolean productFaq = false;

	private PPLoginByKeyModel loginModel = null;

	private final ResponseHandler apiHandler = new ResponseHandler(this);

	private final UserSession dataManager = UserSession.getInstance();

	@Override
	protected void onResume() {
		super.onResume();
		if (emailSent) {
			webView.loadUrl(urlBuilder.toString());
			emailSent = false;
		}
		AppLogger.logDebug(TAG, "onResume");
		dataManager.registerHandler(apiHandler, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		dataManager.unregisterHandler(TAG);
	}

	@Override
	public void onBackPressed() {
		// Hardware back and the on-screen back button both step through the WebView's history
		// first, and close the screen only when no earlier page remains.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_faq);
		initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The title bar's existing layout params are changed in place: 52dp in landscape and 54dp
		// in portrait. Any other orientation value leaves the height unchanged.
		RelativeLayout m_rlTitleBar = (RelativeLayout) findViewById(R.id.rl_setting_faq_titlebar);
		LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleCtr.height = VirtuosoUtils.dpToPx(this, 52.0);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleCtr.height = VirtuosoUtils.dpToPx(this, 54.0);
		}
	}

	public void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		moreButton = (Button) findViewById(R.id.btn_more);

		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);

		extras = getIntent().getExtras();

		// Without extras, deviceId stays null and productFaq stays false, so the general FAQ is
		// shown.
		if (extras != null) {
			deviceId = extras.getString("DEVICEID");
			productFaq = extras.getBoolean("PRODUCT_FAQ");
		}

		titleView = (TextView) findViewById(R.id.tv_faq_title);

		webViewClient = new FaqWebViewClient();

		webView = (WebView) findViewById(R.id.webview);

		webView.setWebViewClient(new FaqWebViewClient());

		webView.setWebChromeClient(chromeClient);

		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath()+"cache/";
		settings.setAppCachePath(cacheDirPath);
		settings.setAppCacheEnabled(true);

		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
			settings.setSavePassword(false);
		}
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");

		// This tint shows only until the first page finishes, when onPageFinished makes the
		// background transparent.
		webView.setBackgroundColor(Color.rgb(231, 238, 241));

		progressBar = (ProgressBar) findViewById(R.id.pro);

		// Registration happens here, before loginByKey, so the response to this first request can
		// reach onRequestSuccess. onResume registers again under the same tag.
		dataManager.registerHandler(apiHandler, TAG);
		loginModel = new PPLoginByKeyModel();
		dataManager.loginByKey(TAG,"1",null,null);
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
		case 111:
			loadFaqPage();
			AppLogger.logDebug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");

			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		Message msg = apiHandler.obtainMessage(reqid, arg1, arg2, result);

		switch (reqid) {
		case 111:
			AppLogger.logError(TAG, "REQ_GET_LOGIN_KEY FAILURE");
			break;
		default:
			break;
		}
		msg.recycle();
	}

	/**
	 * urlBuilder is replaced on every call. When the network is down it is left empty, error
	 * dialog 4 is shown and nothing is loaded.
	 */
	private void loadFaqPage() {
		urlBuilder = new StringBuilder();
		if (!VirtuosoUtils.isNetworkAvailable()) {
			CommonDialogs.showErrorDialog(this, 4);
		} else {
			if (productFaq) {

				moreButton.setVisibility(View.VISIBLE);

				// For a server URL S, key K, location L and device D, this builds
				// S/devices/device.html?tempKey=K&header=false&locationId=L&deviceType=D&content=faq,
				// followed by the version and OS parameters. VirtuosoUtils.appendUrlParameters
				// then extends the same builder before it is loaded.
				urlBuilder.append(
						PPApp.dataStore.getServerUrl()).append("/devices/device.html?tempKey=")
						.append(PPApp.dataStore.getTempKey())
						.append("&header=false&locationId=")
						.append(PPApp.dataStore.getLocationId())
						.append("&deviceType=")
						.append(deviceId).append("&content=faq");
				urlBuilder.append("&version=4&deviceOs=Android");
				VirtuosoUtils.appendUrlParameters(urlBuilder);

				webView.loadUrl(urlBuilder.toString());
				AppLogger.logDebug(TAG, "URL = " + withoutQuery(urlBuilder.toString()));

			}else{
				moreButton.setVisibility(View.INVISIBLE);

				// The general page omits the location and device parameters, and the More button
				// is hidden because this page has no further FAQ to open.
				urlBuilder.append(
						PPApp.dataStore.getServerUrl()).append("/settings/faq.html?tempKey=")
						.append(PPApp.dataStore.getTempKey()).append("&header=false");
				urlBuilder.append("&version=4&deviceOs=Android");
				VirtuosoUtils.appendUrlParameters(urlBuilder);
				webView.loadUrl(urlBuilder.toString());
				AppLogger.logDebug(TAG, "URL = " + withoutQuery(urlBuilder.toString()));

			}
		}
	}

	// Drops the query part so that the temporary login key does not end up in the log
	private static String withoutQuery(String url) {
		if (url == null) {
			return null;
		}
		// Only text before the first '?' is kept. For example, S/settings/faq.html?tempKey=K
		// becomes S/settings/faq.html, and a URL with no '?' is returned unchanged.
		int queryStart = url.indexOf('?');
		return queryStart < 0 ? url : url.substring(0, queryStart);
	}

	private void showErrorPage(WebView view) {
		String customErrorPageHtml = "<html></html>";
		// Replaces whatever the WebView was showing with an empty HTML document.
		view.loadData(customErrorPageHtml, "text/html", null);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.btn_back) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}else if(v.getId() == R.id.btn_more){
				// Opens a new instance of this activity over the current one, forcing PRODUCT_FAQ
				// to false so the general FAQ loads with the More button hidden.
				Intent itFaq = new Intent(PPSettingFaqActivity.this, PPSettingFaqActivity.class);
				itFaq.putExtra("DEVICEID", deviceId);
				itFaq.putExtra("PRODUCT_FAQ", false);
				startActivity(itFaq);
			}
		}
	};

	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			AppLogger.logDebug(TAG, "newProgress = " + newProgress);
			// newProgress runs from 0 to 100 and goes straight into the progress bar.
			progressBar.setProgress(newProgress);
		}
	};

	final class FaqWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
									   SslError error) {
			super.onReceivedSslError(view, handler, error);
			AppLogger.logDebug(TAG, "onReceivedSslError___" + error);
			// The progress dialog shown in onPageStarted is dismissed here, because an error page
			// replaces the page that was loading.
			CommonDialogs.hideProgressDialog();

			showErrorPage(view);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Every navigation, including reloads, shows both the modal progress dialog and the
			// inline bar; onPageFinished hides both.
			CommonDialogs.showProgressDialog(PPSettingFaqActivity.this, false);
			progressBar.setVisibility(View.VISIBLE);
			AppLogger.logDebug(TAG, "onPageStarted = " + withoutQuery(url));

		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			CommonDialogs.hideProgressDialog();
			progressBar.setVisibility(View.INVISIBLE);
			webView.setBackgroundColor(Color.TRANSPARENT);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AppLogger.logDebug("PPSettingFaqActivity", "url = " + withoutQuery(url));


			// Matching is by substring for the store prefix and by exact string for the other
			// addresses, so any variation such as https or a trailing path stays in the WebView.
			if (url.contains("http://www.product.example/store/") || url.equals("http://developer.company.example/") || url.equals("http://company.example/contact/") ||
					url.equals("http://fb.com/ExampleCompany") || url.equals("http://twitter.com/ExampleCompany") || url.equals(
					"http://m.youtube.com/#/user/ExampleProduct") || url.equals("http://company.example/contact/")) {
				// External pages open in another app
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			} else if (url.equals("mailto:community@product.example") && !emailSent) {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(i);
				// Setting the flag makes onResume reload the FAQ page when the user returns from
				// the mail app.
				emailSent = true;
			} else {
				// Everything else stays in this WebView
				view.loadUrl(url);
			}
			// Returning true for every URL means the WebView never navigates on its own. Pages
			// that should stay in place are loaded explicitly in the else branch.
			return true;
		}
	}
}
