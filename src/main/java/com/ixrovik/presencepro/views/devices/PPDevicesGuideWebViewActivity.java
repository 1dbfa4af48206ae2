/*
 * Shows the web page named by the intent's "URL" extra, with "DeviceName" as the title. initViews
 * sets up the views and WebView and loads the URL. GuideWebViewClient and chromeClient drive the
 * progress bar and the refresh spinner. A fixed mailto URL opens an email chooser instead, and
 * returning to the screen reloads the original URL.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.AppLogger;

public class PPDevicesGuideWebViewActivity extends Activity 
{
	private Button backButton;
	private TextView titleView;
	private WebView webView;
	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;
	private StringBuilder urlBuilder;
	/**
	 * Limits the email chooser to one launch per activity instance.
	 */
	private boolean emailSent = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_devices_guide);
		initViews();
    }
	
	 @Override
	    protected void onRestart() 
	    {
	    	super.onRestart();
	    	// Reloads the starting URL, so any in-page navigation is dropped on return.
	    	webView.loadUrl(urlBuilder.toString());
	    }
	
	private void initViews()
	{
		urlBuilder = new StringBuilder();
		
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(backClickListener);
		titleView = (TextView)findViewById(R.id.tv_title);
		webView = (WebView) findViewById(R.id.wb_webview);
		progressBar = (ProgressBar)findViewById(R.id.pb_progress);

		webView.setWebViewClient(new GuideWebViewClient());
		webView.setWebChromeClient(chromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
		// setSavePassword is called only on API 18 and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			webView.getSettings().setSavePassword(false);//for WebView setSavePassword(boolean save) api was deprecated in API level 18
		}

		 // Without extras, no URL or title is set.
		 if (getIntent().getExtras() != null) 
		 {
			 urlBuilder.append(getIntent().getStringExtra("URL"));
			 String title = getIntent().getStringExtra("DeviceName");
			 titleView.setText(title);
		 }
		
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");

		webView.loadUrl(urlBuilder.toString());

		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.sr_webview_layout);
		// The spinner is cleared in onPageFinished, not here.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() 
			{
			    webView.reload();
			}});
	}
	
	
	
	@Override
	public void onBackPressed() 
	{
		finish();
	}

	View.OnClickListener backClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.btn_back:
					finish();
					break;
			}
			
		}
	};
	
	private class GuideWebViewClient extends WebViewClient
	{
		@Override
	    public void onPageFinished(WebView view, String url) 
	    {
	        super.onPageFinished(view, url);
	        progressBar.setVisibility(View.INVISIBLE);
	        refreshLayout.setRefreshing(false);
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	    	super.onPageStarted(view, url, favicon);
	       	progressBar.setVisibility(View.VISIBLE);
	       	
	       	// When a load starts for that exact mailto URL, the first time only, it opens a send
	       	// chooser with the support address filled in.
	       	if(url != null)
	       		if(url.equals("mailto:support@helpdesk.example") && !emailSent)
	       		{
	       			Intent email = new Intent(Intent.ACTION_SEND);
	       			email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
	       			email.setType("message/rfc822");
	       			startActivity(Intent.createChooser(email, getResources().getString(R.string.choose_email_client)));
	       			emailSent = true;
	       		}
	    }
	    
	    @Override
	    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
	    {
	    	super.onReceivedError(view, errorCode, description, failingUrl);
	    	
			// -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME; only that code replaces the error
			// page with an empty one. Other errors are just logged.
			if(errorCode == -10)
			{
				hideErrorPage(view);
			}
	    	
	    	AppLogger.logDebug("PPDevicesGuideWebViewActivity", "errorCode = " + errorCode);
			AppLogger.logDebug("PPDevicesGuideWebViewActivity", "failingUrl = " + failingUrl);
	    }
	}

	WebChromeClient chromeClient = new WebChromeClient()
	{
		
		  @Override 
	      public void onProgressChanged(WebView view, int newProgress) 
		  {
			  super.onProgressChanged(view, newProgress);
			  progressBar.setProgress(newProgress);
	       }
		
	};
	
	private void hideErrorPage(WebView view)
	{
		String customErrorPageHtml = "<html></html>"; 
		view.loadData(customErrorPageHtml,"text/html", null);
	}
}
