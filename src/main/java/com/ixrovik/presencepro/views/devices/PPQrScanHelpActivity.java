/*
 * Shows help pages in a WebView. It loads the URL from the intent's "URL" extra, or the bundled
 * help page when none is given. A web client and a chrome client both drive a progress bar and the
 * shared progress dialog, and the Done button closes the screen. On orientation changes the layout
 * is rebuilt and the starting page is loaded again.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;

public class PPQrScanHelpActivity extends Activity
{
	private WebView webView;
	private Button doneButton;
	private ProgressBar progressBar;
	private HelpWebViewClient helpWebViewClient = null;
	private String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qrscan_help_page);
		url = getIntent().getStringExtra("URL");
		this.initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setContentView(R.layout.qrscan_help_page);
			initViews();
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setContentView(R.layout.qrscan_help_page);
			initViews();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initViews()
	{
		doneButton = (Button)findViewById(R.id.btndone);
		doneButton.setOnClickListener(doneClickListener);
		helpWebViewClient = new HelpWebViewClient();
		webView = (WebView)findViewById(R.id.webview);
		webView.setWebViewClient(new HelpWebViewClient());
		webView.setWebChromeClient(chromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.rgb(126, 195, 100));
		
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(true);
		// setSavePassword is applied only on API level 18 and below.
		if(Build.VERSION.SDK_INT <= 18)
		{
			set.setSavePassword(false);
		}

		// searchBoxJavaBridge 취약점 대응
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		// 접근성 취약점 대응
		webView.removeJavascriptInterface("accessibility"); // 자바스크립트 인터페이스로 연결되어 악의적인 코드가 실행가능한 취약점 대응
		webView.removeJavascriptInterface("accessibilityTraversal"); // 자바스크립트 인터페이스로 연결되어 악의적인 코드가 실행가능한 취약점 대응
		progressBar = (ProgressBar)findViewById(R.id.pro);

		// url is read once in onCreate, so a reload after rotation returns to the first page, not
		// the last one navigated to.
		if(url != null)
		{
			webView.loadUrl(url);
		} else
		{
			webView.loadUrl("file:///android_asset/html/zbar_help/zbar-help.html");
		}
	}

	final class HelpWebViewClient extends WebViewClient
	{
		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
			// The dialog is shown at each page start. It is hidden on page finish or once progress
			// passes 10 percent, whichever comes first.
			CommonDialogs.showProgressDialog(PPQrScanHelpActivity.this, false);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Flushes cookies from memory to storage after each page.
			CookieSyncManager.getInstance().sync();
            super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
			CommonDialogs.hideProgressDialog();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			AppLogger.logDebug("PPQrScanHelpActivity", "url = " + url);
			// Loading the link here and returning true keeps every navigation inside this WebView
			// instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}

	View.OnClickListener doneClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch(id)
			{
				case R.id.btndone:
					finish();
					break;
			}
		}
	};
	
	WebChromeClient chromeClient = new WebChromeClient()
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress);
			AppLogger.logDebug("PPQrScanHelpActivity", "newProgress = " + newProgress);
			progressBar.setProgress(newProgress);

			if (newProgress > 10) {
				CommonDialogs.hideProgressDialog();
			}
		}
	};

}
