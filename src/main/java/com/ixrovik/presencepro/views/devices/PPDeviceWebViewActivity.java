/*
 * Shows a device's web page in a WebView after a login request succeeds. initViews reads the
 * intent extras, sets up the WebView and calls loginByKey; when request 111 succeeds,
 * loadDeviceUrl builds the URL from the extras and the data store and loads it.
 * DeviceWebViewClient keeps its own list of visited URLs, which the back key and back button walk,
 * and it shows or hides the option and back buttons by device type and URL. The option button
 * opens PPDeviceOptionActivity for result; what comes back can change the title, log in again or
 * finish. A static WebView reference and the pendingReload flag let other code clear the cache or
 * ask for a reload on restart.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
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
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class PPDeviceWebViewActivity extends Activity  implements
		SwipeRefreshLayout.OnRefreshListener , ResponseListener
{
    /**
     * Used as the key for registering the response handler and as the tag passed to loginByKey.
     */
    private final static String TAG = PPDeviceWebViewActivity.class.getSimpleName();
    private SwipeRefreshLayout refreshLayout;
    private PPLoginByKeyModel loginKeyModel = null;
    private Button extraButton = null;
    private Button optionButton = null;
    private Button backButton = null;
    private ProgressBar progressBar;
    /**
     * Static so clearWebViewCache can reach it; onDestroy nulls it only when it still points at
     * this activity's own view.
     */
    private static WebView webView = null;
    private String baseUrl = null;
    private StringBuilder urlBuilder = null;
    private String title = null;
    private TextView titleView = null;
    private String deviceId = null;
    private String deviceType = null;
    private String locationId = null;
    private String product = null;
    private String products = null;
    private String orgId = null;
    /**
     * Loaded URLs, oldest first; goBack reloads the second-to-last entry.
     */
    private List<String> historyUrls;
    /**
     * True for the 2000 ms after a swipe refresh, so onPageStarted skips the progress dialog.
     */
    private boolean refreshing = false;
    /**
     * Set by goBack so the next onPageFinished does not append the URL it returns to; reset after
     * every finished page.
     */
    private boolean goingBack = false;
    /**
     * Read in onRestart; cleared only after a reload was actually done, so it stays set while
     * offline.
     */
    public static boolean pendingReload = false;
    public static String currentTitle = null;
    private Bundle extras;
    private int goalId;
    private int sdkVersion;
    private final PPDeviceManager deviceService = PPDeviceManager.getInstance();
    private final UserSession requestManager = UserSession.getInstance();
    private final ResponseHandler responseHandler = new ResponseHandler(this);

    private PPDeviceInfoModel deviceInfo = null;

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with registerHandler in onResume under the same TAG.
        requestManager.unregisterHandler(TAG);
    }

    @Override
    protected void onDestroy()
    {
    	// Comparing before nulling matters: if a newer instance has already replaced the static
    	// reference, that newer view is left in place.
    	WebView ownView = (WebView)findViewById(R.id.device_webView);
    	if (ownView != null && webView == ownView)
    	{
    		webView = null;
    	}
    	if (ownView != null)
    	{
    		ownView.destroy();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onResume()
    {
		super.onResume();
		requestManager.registerHandler(responseHandler,TAG);
    }
    
    @Override
	protected void onRestart() 
    {
		super.onRestart();

		// The client and settings are applied again before any reload on return to this screen.
		webView.setWebViewClient(new DeviceWebViewClient());
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		if(title != null)
		{
			titleView.setText(title.toString());	
			currentTitle = title;
		}
		
		// With no network the reload is skipped and pendingReload stays true for the next restart.
		if(VirtuosoUtils.isNetworkAvailable())
		{
			if (pendingReload)
			{
				webView.reload();
				pendingReload = false;
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, or the call throws.
		this.getWindow().requestFeature (Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_webview);
		
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.sr_webview_layout);
		// The static reference is assigned before initViews, which configures it.
		webView = (WebView)findViewById(R.id.device_webView);
		refreshLayout.setOnRefreshListener(this);
		
		historyUrls = new ArrayList<String>();
		
		initViews();
    }

	@Override
	public void onRefresh() {
		// The spinner is cleared after a fixed 2000 ms rather than when the page finishes;
		// refreshing stays true for that window.
		refreshLayout.setRefreshing(true);
		webView.reload();
		refreshing = true;
		
		webView.postDelayed(new Runnable() 
		{
			@Override
			public void run()
			{ 
				refreshLayout.setRefreshing(false);
				refreshing = false;
			}
		}, 2000);
		
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
        // The title bar becomes 52 dp tall in landscape and 54 dp in portrait; any other
        // orientation leaves the height unchanged.
        RelativeLayout m_rlTitleBar = (RelativeLayout)findViewById(R.id.rl_deviceweb_titlebar);
        LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {
        	titleCtr.height = VirtuosoUtils.dpToPx(this, 52.0);
        } 
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
        {
        	titleCtr.height = VirtuosoUtils.dpToPx(this, 54.0);
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// goBack handles the key; it finishes the activity itself when no history is left.
			goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	WebChromeClient chromeClient = new WebChromeClient(){
		
		// Confirms at once so no dialog is shown; returning true tells the WebView the alert was
		// handled. Only a message of exactly "Error" blanks the page and clears the cache and
		// history.
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			AppLogger.logDebug(TAG, "onJsAlert url=  " + url);
			AppLogger.logDebug(TAG, "onJsAlert message=  " + message);
			AppLogger.logDebug(TAG, "onJsAlert result=  " + result);
			result.confirm();
			
			if(message!=null && message.equals("Error"))
			{	
				webView.loadUrl("about:blank");
				webView.clearCache(true);
				webView.clearHistory();

				AppLogger.logDebug(TAG, "Error!!!!!!!!!!!!");
				
			}

			return true;
		}
		
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) 
	    {
	        AppLogger.logDebug(TAG, "onJsConfirm =  " + message);
	        return super.onJsConfirm(view, url, message, result);
	    }

		@Override 
	    public void onProgressChanged(WebView view, int newProgress) 
		{
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);
			AppLogger.logDebug(TAG, "newProgress = " + newProgress);
	     }
	   
	};
	
	@SuppressLint({ "SetJavaScriptEnabled", "ResourceAsColor", "NewApi" })
	public void initViews()
	{
		urlBuilder = new StringBuilder();
		sdkVersion = Build.VERSION.SDK_INT;
		
		// Shows the error dialog but setup goes on anyway.
		if(!VirtuosoUtils.isNetworkAvailable())
        	CommonDialogs.showErrorDialog(this, 4);
		
		optionButton = (Button)findViewById(R.id.btnoption);
		optionButton.setOnClickListener(navClickListener);
		backButton = (Button)findViewById(R.id.btnback);
		backButton.setOnClickListener(navClickListener);

		progressBar = (ProgressBar)findViewById(R.id.pro);
		
		extras = getIntent().getExtras();
		// The extras and the "deviceType" string must be present, because equals is called on
		// deviceType directly.
		title = extras.getString("deviceTitle");
		deviceType = extras.getString("deviceType");
		
		// Hidden up front for this type; onPageFinished also keeps it hidden for the same type.
		if(deviceType.equals("99999"))
		{
			optionButton.setVisibility(View.INVISIBLE);
		}
		
		titleView = (TextView)findViewById(R.id.tv_title);
		if(title!=null)
		{
			titleView.setText(title.toString());
		}
		
	    webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(new DeviceWebViewClient());
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// On API 16 and above, pages loaded from file URLs can't read other files or other
		// origins.
		if (Build.VERSION.SDK_INT >= 16) 
		{
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		webView.setBackgroundColor(Color.rgb(231, 238, 241));
		
		loginKeyModel =  new PPLoginByKeyModel();
		
		baseUrl = extras.getString("baseUrl");
		deviceId = extras.getString("deviceId");
		// Read again from the same key, so the value is unchanged.
		deviceType = extras.getString("deviceType");
		locationId = extras.getString("locationId");
		products = extras.getString("products");
		goalId = extras.getInt("goalId");
		
    	// deviceInfo is used only by the last fallback branch of loadDeviceUrl.
    	deviceInfo = deviceService.getDeviceById(deviceId);
    	
    	// Registered here as well as in onResume, so the loginByKey response can arrive even
    	// before onResume runs; success for 111 leads to loadDeviceUrl.
    	requestManager.registerHandler(responseHandler,TAG);
    	requestManager.loginByKey(TAG, "1", null,null); 
    }


	/**
	 * With history [A, B, C] (size 3), this loads B (index 1) and removes C, leaving [A, B];
	 * goingBack stops B being added again. With 0 or 1 entries it finishes the activity.
	 */
	private void goBack()
	{
		int size = historyUrls.size();
		
		if (size > 1)
		{
			goingBack = true;
			int index = size - 2;
			String result = historyUrls.get(index);
			webView.loadUrl(result);
			historyUrls.remove(size - 1);
		}
		else
		{
			finish();
		}
	}
	
	View.OnClickListener navClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.btnback:
				{
					// When offline, back closes the screen instead of loading an earlier URL.
					if(!VirtuosoUtils.isNetworkAvailable())
						finish();
					else
					{
						goBack();
					}
				}
				break;
				
				case R.id.btnoption:
				{
					// Each extra is added only when set; a goalId of 0 counts as absent. Request
					// code 256 is matched in onActivityResult.
					Intent intent = new Intent(PPDeviceWebViewActivity.this, PPDeviceOptionActivity.class);
					if(deviceId != null)
						intent.putExtra("DEVICEID", deviceId);
					if(title != null)
						intent.putExtra("TITLE", title);
					if(deviceType != null)
						intent.putExtra("DEVICETYPE", deviceType);
					if(goalId != 0)
						intent.putExtra("GOALID", goalId);
					startActivityForResult(intent, 256);
				}
				break;
			}
		}
	};

	//=====================================
	//  REQUEST RESPONSE HANDLER
	//===================================
	
    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result,
            String tag) 
    {
        // Only request id 111 is handled, by building and loading the device URL; other ids are
        // ignored.
        switch (reqid)
        {
            case 111:
                loadDeviceUrl();
                AppLogger.logDebug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
                break;
        }
    }
    
    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result,
            String tag)
    {
        Message msg;
        msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);
        
        switch (reqid)
        {
            case 111:
            {
                AppLogger.logDebug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
                break;
            }
        }
        
        msg.recycle();
    }
	
	
	final class DeviceWebViewClient extends WebViewClient
	{
		@Override
	    public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm)
	    {
	        super.onReceivedHttpAuthRequest(view, handler, host, realm);
	    }

		@Override
	    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) 
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			AppLogger.logDebug(TAG, "errorCode =  " + errorCode + ", description = " + description);
			AppLogger.logDebug(TAG, "failingUrl =  " + failingUrl);
			
			// -1 and -2 are WebViewClient.ERROR_UNKNOWN and ERROR_HOST_LOOKUP; for these the page
			// is blanked. Every error then goes to handleNetworkError and closes the progress
			// dialog.
			if(errorCode == -1 || errorCode == -2)
			{
				hideErrorPage(view);
				AppLogger.logDebug(TAG, "errorCode = " + errorCode);
			}

	    	VirtuosoUtils.handleNetworkError(PPDeviceWebViewActivity.this);

	    	CommonDialogs.hideProgressDialog();
		}
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	    	super.onPageStarted(view, url, favicon);
	    	
	    	// A swipe refresh shows its own spinner, so the modal dialog is skipped while
	    	// refreshing.
	    	if (!refreshing)
	    	{
	    		CommonDialogs.showProgressDialog(PPDeviceWebViewActivity.this,false);
	    	}
	    	
	    	progressBar.setVisibility(View.VISIBLE);
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) 
	    {
	        super.onPageFinished(view, url);
	        
	        //========history handling==========
	        CommonDialogs.hideProgressDialog();
	        // The history is trimmed first. The URL is added only if it is not already listed, is
	        // not a back navigation and did not match a fragment. Example: [X, Y#a, Z] and a load
	        // of Q#a trims to [X, Y#a], and Q#a is not added.
	        boolean firstDetect = trimHistoryAfter(url);
	        if(!isUrlInHistory(url))
	        {
	        	if(!goingBack && !firstDetect)
	        		historyUrls.add(url); 
	        }
	        goingBack = false;
	        
	        progressBar.setVisibility(View.INVISIBLE);
	        
	    	// Made transparent after the first load, replacing the grey set in initViews.
	    	webView.setBackgroundColor(0x00000000);

	        if(VirtuosoUtils.isNetworkAvailable() && url != null && deviceType != null)
	        {

	        	// For the listed types, a URL containing "history" or "now" hides the option
	        	// button and shows back; other URLs show option. For "99999", option stays hidden
	        	// and back is shown for "html" URLs. Other types show option for URLs without
	        	// "html". No branch hides back, so visibility carries over from earlier pages.
	        	if (deviceType.equals("2012") || deviceType.equals("2013") || deviceType.equals("1005") || deviceType.equals("1003") || deviceType.equals("1002") || deviceType.equals("1001") || deviceType.equals("1000") || deviceType.equals("1100") || deviceType.equals("15"))
	        	{
	        		if(url.contains("history") || url.contains("now"))
	        		{
	        			optionButton.setVisibility(View.INVISIBLE);
	        			backButton.setVisibility(View.VISIBLE);
	        		}
	        		else
	        		{
	        			optionButton.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else if(deviceType.equals("99999"))
	        	{
	        		if(url.contains("html"))
	        			backButton.setVisibility(View.VISIBLE);
	        		
	        		optionButton.setVisibility(View.INVISIBLE);
	        	}
	        	else
	        	{
	        		if(!url.contains("html"))
	        		{
		       			optionButton.setVisibility(View.VISIBLE);
	        		}
	        	}
	        }
	    }
	    
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	    	AppLogger.logDebug(TAG, "url = " + url);
	    	 // Every navigation is loaded in this same WebView; returning true stops the default
	    	 // handling, and each load goes through onPageStarted and onPageFinished.
	    	 view.loadUrl(url);
	    	 return true;
	    }
	    
	    private boolean isUrlInHistory(String url)
	    {
	    	boolean result = false;
	    	
	    	for(String tUrl : historyUrls)
	    	{
	    		if(tUrl.equals(url))
	    		{
	    			result = true;
	    			break;
	    		}
	    	}
	    	
	    	return result;
	    }
	    
	    /* Drops the history entries after the first one that contains the passed url's "#" fragment. Returns true if such an entry was found. */
	    private boolean trimHistoryAfter(String url)
	    {
	    	boolean result = false;
	    	// endUrl starts at the last '#', so it includes the '#'. A URL without '#' returns
	    	// false and leaves the history unchanged. Matching uses contains, and the first
	    	// matching entry wins.
	    	int lastIndex = url.lastIndexOf("#");
	    	int index = -1;
	    	
	    	if(lastIndex != -1)
	    	{
		    	String endUrl = url.substring(lastIndex, url.length());
		    	for(int i=0;i != historyUrls.size(); i++)
		    	{
		    		String tUrl = historyUrls.get(i);
		    		if(tUrl.contains(endUrl))
		    		{
		    			index = i;
		    			break;
		    		}
		    	}
		    	
		    	if(index != -1)
		    	{
		    		int size = historyUrls.size();
		    		// Keeps entries up to and including the match: size 4 with a match at index 1
		    		// removes 2 entries.
		    		int deleteCount = size - (index+1);
		    		while(deleteCount != 0)
		    		{
		    			historyUrls.remove(historyUrls.size()-1);
		    			deleteCount--;
		    		}
		    		result = true;
		    	}
	    	}
	    	
	    	return result;
	    }
	    
	}
	
	private void hideErrorPage(WebView view)
	{
		// Loads an empty page in place of the WebView's default error page.
		String customErrorPageHtml = "<html></html>"; 
		view.loadData(customErrorPageHtml,"text/html", null);
		AppLogger.logDebug(TAG, "hideErrorPage ========  ");
	}

	private void loadDeviceUrl()
	{
		// Builds one of three URL shapes. For "99999" it is an enterprise URL with product and
		// orgId read here. For "15" on SDK above 15 with product UI off, baseUrl is followed
		// directly by deviceType. Otherwise, with product UI on, it uses /products/dev/ for "4" or
		// /products/<type>/; with product UI off it uses the device detail URL.
		urlBuilder.setLength(0);

		if(deviceType.equals("99999"))
		{
		    product = extras.getString("product");
		    orgId = extras.getString("orgId");
		    
		    urlBuilder.setLength(0);
    		urlBuilder.append(baseUrl);
    		urlBuilder.append("/enterprise/");
    		urlBuilder.append(product);
    		urlBuilder.append("/index.html?tempKey=");
    		// The temp key is read when this runs, which is after the login request has succeeded.
    		urlBuilder.append(PPApp.dataStore.getTempKey());
    		urlBuilder.append("&locationId=");
    		urlBuilder.append(locationId);
    		urlBuilder.append("&orgId=");
    		urlBuilder.append(orgId);
    		urlBuilder.append("&version=4&deviceOs=Android&header=false&footer=false");
    		AppLogger.logDebug(TAG, "UI SCREEN URL = " + urlBuilder.toString());
		}
		else if(deviceType.equals("15") && sdkVersion>15 && !PPApp.dataStore.isProductUiEnabled())
		{
			urlBuilder.append(baseUrl);
			urlBuilder.append(deviceType);
			urlBuilder.append("/index.html?tempKey=");
			urlBuilder.append(PPApp.dataStore.getTempKey());
			urlBuilder.append("&locationId=");
			urlBuilder.append(locationId);
			urlBuilder.append("&id=");
			urlBuilder.append(deviceId);
			urlBuilder.append("&appName=myplace");
			urlBuilder.append("&header=false&footer=false");
			VirtuosoUtils.appendUrlParameters(urlBuilder);
			
			AppLogger.logDebug(TAG, "WIFI_SMART_PLUG URL = " + urlBuilder.toString());
		}
		else 
		{
			if(PPApp.dataStore.isProductUiEnabled())
			{
				if(deviceType.equals("4"))
				{
					urlBuilder.append(baseUrl);
					urlBuilder.append("/products/dev/?tempKey=");
					urlBuilder.append(PPApp.dataStore.getTempKey());
					urlBuilder.append("&locationId=");
					urlBuilder.append(locationId);
					urlBuilder.append("&id=");
					urlBuilder.append(deviceId);
					urlBuilder.append("&header=false&footer=false&baseUrl=");
					urlBuilder.append(baseUrl);
				}
				else
				{
					urlBuilder.append(baseUrl);
					urlBuilder.append("/products/");
					// Example with product UI on, deviceType 7:
					// B/products/7/?tempKey=K&locationId=L&id=D&header=false&footer=false&baseUrl=B,
					// then appendUrlParameters adds more.
					urlBuilder.append(deviceType);
					urlBuilder.append("/?tempKey=");
					urlBuilder.append(PPApp.dataStore.getTempKey());
					urlBuilder.append("&locationId=");
					urlBuilder.append(locationId);
					urlBuilder.append("&id=");
					urlBuilder.append(deviceId);
					urlBuilder.append("&header=false&footer=false&baseUrl=");
					urlBuilder.append(baseUrl);
				}
				
				VirtuosoUtils.appendUrlParameters(urlBuilder);
			}
			else
			{
				// With no device info only the appended parameters go into the URL.
				if(deviceInfo != null)
			    	urlBuilder.append(deviceInfo.getDeviceDetailURL());
			    
			    VirtuosoUtils.appendUrlParameters(urlBuilder);

			    AppLogger.logDebug(TAG, "URL = " + urlBuilder.toString());
			}
		}

		webView.loadUrl(urlBuilder.toString());
		AppLogger.logDebug(TAG, "Appended URL = " + urlBuilder.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		// RESULT_OK with 256 replaces the title when the returned one is non-empty. RESULT_OK for
		// any other request, and any result other than 2, logs in again, which reloads the URL
		// through request 111. Result 2 closes this screen.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 256)
			{
				String title = intent.getStringExtra("TITLE");
				if(!TextUtils.isEmpty(title))
				{
					this.title = title;
					titleView.setText(this.title);
				}
			}
			else
			{
				requestManager.loginByKey(TAG, null, null,null);
			}
		}
		else if (resultCode == 2)
		{
			finish();
		}
		else
		{
			requestManager.loginByKey(TAG, null, null,null);
		}
	}

	/**
	 * Returns false when no WebView is currently registered; otherwise clears its history and
	 * cache and returns true.
	 */
	public static boolean clearWebViewCache()
	{
		boolean result = true;
		
		if(webView != null)
		{
			webView.clearHistory();
			webView.clearCache(true);
		}
		else
			result = false;

		return result;
	}
}
