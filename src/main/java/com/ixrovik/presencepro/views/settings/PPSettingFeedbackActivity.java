/*
 * Shows a problem-report or feature-request web page in a WebView, chosen by the "action" extra.
 * Opening the screen registers one ResponseHandler with UserSession and MonitorService under TAG
 * and asks MonitorService for software subscriptions. When that succeeds, onRequestSuccess calls
 * loginByKey, and when that succeeds too, loadFeedbackPage builds the page URL and loads it. A
 * session error in either request sends the user to sign in and closes this screen. The chrome and
 * view clients drive the progress bar and the shared progress dialog while pages load, and back
 * steps through WebView history before closing.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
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
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.MonitorService;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;

/* Used to display feedback in a webview*/
public class PPSettingFeedbackActivity extends Activity implements ResponseListener {

	/**
	 * Key under which the handler is registered and unregistered, and the tag passed with each
	 * request and log line.
	 */
	private static final String TAG = PPSettingFeedbackActivity.class.getSimpleName();
	private Context context;
	private WebView webView;
	private Button backButton;
	private FeedbackWebViewClient webViewClient=null;
	private ProgressBar progressBar;
	private PPLoginByKeyModel loginKeyModel = null;
	/**
	 * Reused for every server URL; loadFeedbackPage clears it before each build.
	 */
	private StringBuilder urlBuilder = null;
	private String feedbackUrl = null;
	private ArrayList<PPServicePlanModel> servicePlans;
	private TextView titleView;
	/**
	 * True only when the action extra is exactly "feature"; it picks both the title text and the
	 * page path.
	 */
	private boolean featureRequest = false;
	
	private final UserSession userSession = UserSession.getInstance();
	private final MonitorService monitorService = MonitorService.getInstance();
	/**
	 * Built around this activity as its ResponseListener; the same instance is registered with
	 * both singletons, so results of both requests arrive at onRequestSuccess and
	 * onRequestFailure.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_feedback);
		context = this;
		// Any action other than "feature", or no action key, gives a problem report.
		String action = getIntent().getExtras().getString("action", "problem");
		if(action.equals("feature")){
			featureRequest = true;
		}
		// Must run after setContentView, since initViews looks up views in this layout and reads
		// featureRequest.
		initViews();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The handlers registered in initViews stay registered while the screen is paused, so the
		// request chain can finish; they are removed only when the screen is destroyed.
		userSession.unregisterHandler(TAG);
		monitorService.unregisterHandler(TAG);
		super.onDestroy();
	}

	/*
	 * Change the  height  of titlebar RelativeLayout when screen orientation changed
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Only the stored height in the title bar's layout params changes; an orientation that is
		// neither landscape nor portrait keeps the old height.
		RelativeLayout m_rlTitleBar = (RelativeLayout) findViewById(R.id.rl_setting_feedback_titlebar);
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

	@Override
	public void onBackPressed() {
		// Back first pops WebView history, so a user three links deep presses back three times
		// before the screen closes.
		if(webView.canGoBack()) {
			webView.goBack();
		}else {
			finish();
		}		
	}

	public void initViews() {
		urlBuilder = new StringBuilder();
		loginKeyModel = new PPLoginByKeyModel();
		servicePlans = new ArrayList<PPServicePlanModel>();

		//title
		titleView = (TextView) findViewById(R.id.tv_title);
		if(featureRequest){
			titleView.setText(R.string.settings_request_feature);
		}else{
			titleView.setText(R.string.settings_report_problem);
		}
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(backClickListener);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebChromeClient(this.chromeClient);
		// Followed links stay inside this WebView; see FeedbackWebViewClient.
		webView.setWebViewClient(new FeedbackWebViewClient());
		
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setBackgroundColor(Color.rgb(231, 238, 241));
		// With no cache, each visit fetches the page from the server again.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setSavePassword(false);
		}
		// Drops these named JavaScript interfaces so page scripts cannot call them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		// set the progress bar to the activity page
		progressBar = (ProgressBar) findViewById(R.id.pro);
		
		
		// Registration comes before the first request so that its result reaches this screen.
		userSession.registerHandler(handler, TAG);
		monitorService.registerHandler(handler, TAG);
		// Offline, no request is sent, and nothing here retries, so the page stays empty until the
		// screen is opened again.
		if (!VirtuosoUtils.isNetworkAvailable()) {
			CommonDialogs.showErrorDialog(this, 4);
		} else {
			this.monitorService.requestSoftwareSubscriptions(TAG);
			}
		
	}

	View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same rule as onBackPressed, applied only to clicks on btn_back.
			if(v.getId() == R.id.btn_back) {
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					finish();
				}
				
			}
		}
	};
	
	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		if (CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		
		// The chain runs 238 (subscriptions) first, then 111 (login key); the page is loaded only
		// after 111 succeeds.
		switch(reqid){
		case 111: // login key request
			loadFeedbackPage();
			AppLogger.logDebug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
			break;
			
		case 238: // software subscriptions request
			// The three null arguments go straight to loginByKey; its success comes back here as
			// request 111.
			this.userSession.loginByKey(TAG, null, null, null);
			AppLogger.logDebug(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		Message msg = handler.obtainMessage(reqid, arg1, arg2, result);

		if (CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		
		switch(reqid){
		case 111: // login key request
			// session error: sign in again
			if(arg2 == 2){
															
				String errorMsg = VirtuosoUtils.getErrorMessage(arg2);
				Toast.makeText(PPApp.appContext, errorMsg,Toast.LENGTH_LONG).show();	
				
				Intent i = new Intent(PPApp.appContext,PPRegisterOrSigninActivity.class);
				startActivity(i);	
				// Finishing here means back from the sign-in screen does not return to this page.
				finish();
			}
			AppLogger.logError(TAG, "REQ_GET_LOGIN_KEY FAILURE");						
			break;
		case 238: // software subscriptions request
			// session error: sign in again
			if(arg2 == 2){
															
				String errorMsg = VirtuosoUtils.getErrorMessage(arg2);
				Toast.makeText(PPApp.appContext, errorMsg,Toast.LENGTH_LONG).show();	
				
				Intent i = new Intent(PPApp.appContext,PPRegisterOrSigninActivity.class);
				startActivity(i);	
				finish();
			}
			AppLogger.logError(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");						
			break;
		default:
			break;
		}
		msg.recycle();
	}
	WebChromeClient chromeClient = new WebChromeClient(){
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			AppLogger.logDebug(TAG, "newProgress = " + newProgress);
			progressBar.setProgress(newProgress);
			// Hides the shared dialog early: progress 5 leaves it up, 11 hides it, well before the
			// page has finished.
			if(newProgress > 10)
				CommonDialogs.hideProgressDialog();

		}


	};
	private void loadFeedbackPage(){
		// The network is checked again because it can drop between the request and this call.
		// Offline, a bundled page is loaded with the API key, app, OS and model as query
		// parameters, and the error dialog is shown as well.
		if (!VirtuosoUtils.isNetworkAvailable()) {
			 feedbackUrl = "file:///android_asset/html/feedback/index.html?" + "userKey=" + PPApp.dataStore.getApiKey()
					+ "&appId=" + "presence-" + VirtuosoUtils.getAppVersion()
					+ "&deviceOs=" + VirtuosoUtils.getDeviceOs((String) null)
					+ "&deviceModel=" + VirtuosoUtils.getDeviceModel()
					+ "&header=false&footer=false&appName=myplace&appVersion="+VirtuosoUtils.getAppVersion();
			 // the query carries the user's key, so only the part before it is logged
			 AppLogger.logDebug("PPSettingFeedbackActivity","feedback page File= " + feedbackUrl.split("\\?")[0]);
						
						CommonDialogs.showErrorDialog(context, 4);
			 webView.loadUrl(feedbackUrl);
			
				}else{
					// Clears any earlier URL so a second success does not append onto the first.
					urlBuilder.setLength(0);
					 
					urlBuilder.append(PPApp.dataStore.getServerUrl());

			if (featureRequest) {
				urlBuilder.append("/settings/feature.html");
			} else {
				urlBuilder.append("/settings/problem.html");
			}
					urlBuilder.append("?tempKey=");
					urlBuilder.append(PPApp.dataStore.getTempKey());
					urlBuilder.append("&appName=");
					urlBuilder.append(AppConfig.getInstance().getBundleId());
			// Fixed parameters: no header, Android as the OS and a fixed version value.
			urlBuilder.append("&header=false&deviceOs=Android&version=4.0.0");
					urlBuilder.append("&deviceModel=");
					urlBuilder.append(VirtuosoUtils.getDeviceModel());
					// Further parameters are appended to the same builder before it is turned into
					// the URL.
					VirtuosoUtils.appendUrlParameters(urlBuilder);
					webView.loadUrl(urlBuilder.toString());
				}
			}
	// error page
		private void loadErrorPage(WebView view) {
			StringBuilder enError = new StringBuilder();
			enError.append("<html></html>");
			
			// Replaces whatever was shown with an empty HTML document.
			view.loadData(enError.toString(), "text/html", null);
		}
		final class FeedbackWebViewClient extends WebViewClient {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView, and returning true stops the system
				// from handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)  {
				// The base implementation cancels the load; the page is then replaced by the empty
				// error page and the dialog is hidden.
				super.onReceivedSslError(view, handler, error);
				AppLogger.logDebug(TAG, "onReceivedSslError___" + error);
				CommonDialogs.hideProgressDialog();
				loadErrorPage(view);
			}
			
			@Override
			@SuppressLint("NewApi")
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
				// the query carries the user's key, so only the part before it is logged
				AppLogger.logDebug(TAG, "feedback page URL========== " + (url != null ? url.split("\\?")[0] : url));
				
			};
			@SuppressLint("NewApi")
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides both indicators; onProgressChanged may already have hidden the dialog.
				super.onPageFinished(view, url);
				
				CommonDialogs.hideProgressDialog();
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
