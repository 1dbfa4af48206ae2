/*
 * Opens the store page given by the URL extra in this screen's web view and keeps every link the
 * page follows inside it. A progress dialog shown before loading is closed when progress passes 10
 * or when the page finishes, whichever comes first, while the inline progress bar tracks the load.
 * The inner chrome client places full-screen web content, such as video, in a black container on
 * the window's decor view. It shares customView, customViewCallback and the saved orientation with
 * the activity, whose back-key handling uses the callback to leave that mode before stepping back
 * through history or closing.
 */
package com.ixrovik.presencepro.views.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.VirtuosoUtils;

import java.lang.reflect.InvocationTargetException;

public class PPMarketWebViewActivity extends Activity {

	private WebView webView = null;
	private ProgressBar progressBar  = null;
	private Button storeButton = null;
	
	private String url = null;

	private FrameLayout fallbackView;
	
	/**
	 * Set while web content is shown full screen; a non-null value makes onShowCustomView refuse a
	 * second view.
	 */
	private View customView;

	/**
	 * The requested orientation read when full-screen content opens and requested again when it
	 * closes.
	 */
	private int originalOrientation;

	private PPMarketChromeClient.VideoContainer customViewContainer;

	/**
	 * Set in onShowCustomView and cleared in onHideCustomView; onKeyDown uses it to tell
	 * full-screen mode apart from normal browsing.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;

	protected void onResume() {
		super.onResume();
		// The web view is resumed here and paused in onPause, so its pause state follows the
		// activity.
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}
	@Override
	protected void onStop() {
		super.onStop();

	}

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.market_webview);

		setupWebView();

		// Hardware acceleration is requested for the window on API 11 and later, after the content
		// is set.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}        
	}
	
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Same height rule as PPSettingTermsOfUseActivity: 52 dp in landscape, 54 dp in portrait,
		// and any other orientation is left unchanged.
		RelativeLayout m_rlTitleBar = (RelativeLayout)findViewById(R.id.rl_marketweb_titlebar);
		LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams)m_rlTitleBar.getLayoutParams();

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleCtr.height = VirtuosoUtils.dpToPx(this, 52.0);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleCtr.height = VirtuosoUtils.dpToPx(this, 54.0);
		}
	}
		
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void setupWebView() {

		// Without a network an error dialog is shown, but setup and loading still go ahead.
		if (!VirtuosoUtils.isNetworkAvailable()) {
			CommonDialogs.showErrorDialog(this, 4);
		}

		Intent intent = getIntent();


		storeButton = (Button) findViewById(R.id.btnstore);
		storeButton.setOnClickListener(clickListener);

		webView = (WebView) findViewById(R.id.webview);
		// Every link is routed through PPMarketWebViewClient, which loads it in this view.
		webView.setWebViewClient(new PPMarketWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setSupportMultipleWindows(false);
		webView.setWebChromeClient(new PPMarketChromeClient(this));
		// LOAD_NO_CACHE makes each load come from the network rather than the cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);	
		
		// Password saving is switched off only on API 18 and lower.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setSavePassword(false);
		}
		 
		// The green background shows while loading; onPageFinished makes it transparent.
		webView.setBackgroundColor(Color.rgb(126, 195, 100));
		
		// Removes these three named JavaScript interfaces from the page's reach.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");

		progressBar = (ProgressBar)findViewById(R.id.pro);

		url = intent.getStringExtra("URL");

		// Shown before the load starts; the chrome client or onPageFinished closes it.
		CommonDialogs.showProgressDialog(PPMarketWebViewActivity.this, false);

		if (url != null) {
			webView.loadUrl(url);
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnstore) {
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopAudio(); 
	}

	@Override
	protected void onPause(){
		super.onPause();
		if (webView != null) {
			try {
				// WebView.onPause is invoked by reflection; any lookup or call failure is printed,
				// and the activity pauses anyway.
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
			} catch (ClassNotFoundException cnfe)
			{
				cnfe.printStackTrace();
			} catch (NoSuchMethodException nsme)
			{
				nsme.printStackTrace();
			} catch (InvocationTargetException ite)
			{
				ite.printStackTrace();
			} catch (IllegalAccessException iae)
			{
				iae.printStackTrace();
			}
		}
	}

	public void stopAudio()
	{
		MediaPlayer player = new MediaPlayer();
		if ( player.isPlaying() ) 
		{
			player.stop();
		}
		player.release();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	AppLogger.logDebug("PPMarketWebViewActivity", "onKeyDown");
            // In full-screen mode, back first tells the web content that the custom view is
            // hidden.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                AppLogger.logDebug("PPMarketWebViewActivity", "onKeyDown onCustomViewHidden");
            }
            
            stopAudio();
            
            // History is walked only when no full-screen callback is recorded; otherwise, or when
            // there is no history, the activity finishes.
            if (webView.canGoBack() && customViewCallback == null) {
            	webView.goBack();
            	AppLogger.logDebug("PPMarketWebViewActivity", "onKeyDown goBack");
                return true;
            }
            
            AppLogger.logDebug("PPMarketWebViewActivity", "onKeyDown finish");
            finish();
        }
        // After finish, the key still goes on to the default handling.
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Replaces a failed page with an empty document.
	 */
	private void loadBlankPage(WebView view) {
		String customErrorPageHtml = "<html></html>";
		view.loadData(customErrorPageHtml ,"text/html", null);
	}

	final class PPMarketWebViewClient extends WebViewClient {
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only a failed host lookup blanks the page; other error codes are left to the default
			// handling.
			if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
				loadBlankPage(view);
				AppLogger.logDebug("PPMarketWebViewActivity", "errorCode = " + errorCode);
			}
		}
		
        @SuppressLint("NewApi")
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

               // The progress bar appears at each page start and is hidden again in
               // onPageFinished.
               progressBar.setVisibility(View.VISIBLE);
        }

        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Closes the dialog from setupWebView in case progress never passed 10 first.
                CommonDialogs.hideProgressDialog();

                progressBar.setVisibility(View.INVISIBLE);
                webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	AppLogger.logDebug("PPMarketWebViewActivity", "url = " + url);
            view.loadUrl(url);
            return true;
        }
	}

	public final class PPMarketChromeClient extends WebChromeClient {

		private Activity hostActivity;

		public PPMarketChromeClient(Activity activity){
			hostActivity = activity;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			// Only one full-screen view is allowed at a time; a second request is closed at once
			// through its own callback.
			if ( customView != null ){
				callback.onCustomViewHidden();
				return;
			}

			originalOrientation = hostActivity.getRequestedOrientation();
			// The container goes on the window's decor view, so it covers the whole window, title
			// bar included.
			FrameLayout decor = (FrameLayout) hostActivity.getWindow().getDecorView();
			customViewContainer = new VideoContainer(hostActivity);
			customViewContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
			decor.addView(customViewContainer, ViewGroup.LayoutParams.MATCH_PARENT);

			customView = view;
			customViewCallback = callback;

			hostActivity.setRequestedOrientation(originalOrientation);
		}

		@Override
		public void onHideCustomView() {

			if ( customView == null )
				return;

			// setFullscreen(false) runs while customView is still set, so it resets the custom
			// view's system UI rather than using fallbackView.
			setFullscreen(false);
			FrameLayout decor = (FrameLayout) hostActivity.getWindow().getDecorView();
			decor.removeView(customViewContainer);
			customViewContainer = null;
			customView = null;
			// The callback is told the view is gone before it is cleared, and then the saved
			// orientation is requested again.
			customViewCallback.onCustomViewHidden();
			customViewCallback = null;

			hostActivity.setRequestedOrientation(originalOrientation);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			
			AppLogger.logDebug("PPSettingFeedbackActivity", "newProgress = " + newProgress);
			
			progressBar.setProgress(newProgress);
			
			// The blocking dialog closes once progress passes 10, for example at 11, without
			// waiting for onPageFinished.
			if (newProgress > 10)
				CommonDialogs.hideProgressDialog();
	    }
		
		/**
		 * Sets or clears FLAG_FULLSCREEN on a copy of the window attributes and writes them back;
		 * clearing also makes system UI visible on the custom view, or on fallbackView when there
		 * is none.
		 */
		private void setFullscreen(boolean enabled) {
			Window win = hostActivity.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;

			if ( enabled ) {
				winParams.flags |= bits;
			} else {
				winParams.flags &= ~bits;
				if ( customView != null ){
					customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				} else {
					fallbackView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}

			win.setAttributes(winParams);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}
		
		class VideoContainer extends FrameLayout{

			/**
			 * Records a press that started inside the container, so ACTION_UP becomes a click only
			 * after a matching ACTION_DOWN.
			 */
			boolean pressed = false;

			public VideoContainer(Context ctx){
				super(ctx);
				setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				super.onTouchEvent(event);

				boolean ret = false;

				switch ( event.getAction() ){
				case MotionEvent.ACTION_DOWN:
					pressed = true;
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
					if ( pressed ){
						pressed = false;
						performClick();
						ret = true;
					}
					break;
				}

				return ret;
			}

			@Override
			public boolean performClick() {
				// Returns true whether or not a click listener ran.
				super.performClick();
				return true;
			}
		}
	}
	
}
