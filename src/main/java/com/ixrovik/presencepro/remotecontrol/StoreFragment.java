package com.ixrovik.presencepro.remotecontrol;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;

/**
 * Fragment that shows the store site in a WebView. The view is set up on every start, not on
 * create.
 */
public class StoreFragment extends Fragment
{
    private Context hostActivity = null;

    private WebView webView = null;
    private ProgressBar progressBar = null;
    private String url = null;

    private View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_store, container, false);
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
        
        // getView() is non-null only after onCreateView, and setupWebView depends on rootView
        // being set here.
        rootView = getView();
        
        hostActivity = getActivity();
        
        // This runs on every onStart, so returning to the fragment reconfigures the WebView and
        // reloads the store URL from the start.
        setupWebView();
    }

    /************************************************************************
    *
    * FUNCTION:     setupWebView
    *
    * DESCRIPTION:  Prepare the webView for loading the store site.  Also, call
    *               for the loading of the webView.
    *
    * PARAMETERS:   None
    *
    * RETURN:       None
    *
    ************************************************************************/
   private void setupWebView()
   {
       progressBar = (ProgressBar)rootView.findViewById(R.id.pb_webview_progress);

       webView = (WebView) rootView.findViewById(R.id.wb_store_webview);
       webView.setWebViewClient(new StoreWebViewClient());
       webView.getSettings().setJavaScriptEnabled(true);
       webView.getSettings().setSupportMultipleWindows(false);
       // Password saving was deprecated at API 18, so it is only switched off on versions up to
       // 18.
       if (Build.VERSION.SDK_INT <= 18)
       {
          webView.getSettings().setSavePassword(false);
       }

       webView.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int progress) 
          {
             super.onProgressChanged(view, progress);
             
             // WebChromeClient reports progress from 0 to 100, which matches the default
             // ProgressBar range.
             progressBar.setProgress(progress);
        }});

       // BACK BUTTON LISTENER
       webView.setOnKeyListener(new View.OnKeyListener(){
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event)
          {
             boolean result = false;
             // If the event was of "Back" button being pressed and webview has a link to go back to
             if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack())
             {
                goBack();
                result = true;
             }

             return result;
          }
       });

       // make the call that the webview is to load
       url = PPApp.dataStore.getString("storeUrl", "https://shop.example/products/?inline=true");

       // Removes the bridge objects some older WebView versions add on their own, so page
       // JavaScript (enabled above) cannot call them. This must happen before loadUrl.
       webView.removeJavascriptInterface("searchBoxJavaBridge_");
       webView.removeJavascriptInterface("accessibility");
       webView.removeJavascriptInterface("accessibilityTraversal");

       webView.loadUrl(url);
   }

   /************************************************************************
    *
    * FUNCTION:     goBack
    *
    * DESCRIPTION:  Go back to the previous page on the web browser.
    *
    * PARAMETERS:   None
    *
    * RETURN:       None
    *
    ************************************************************************/
   private void goBack()
   {
       webView.goBack();
   }
   
   /************************************************************************
   *
   * CLASS:        StoreWebViewClient
   *
   * DESCRIPTION:  WebViewClient for the store webView.  Logs every requested
   *               URL and loads it in the same webView.
   *
   ************************************************************************/
   final class StoreWebViewClient extends WebViewClient
   {
      @SuppressLint("NewApi")
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) 
      {
          // Calls the original method from this library
          super.onPageStarted(view, url, favicon);
      }

      @SuppressLint("NewApi")
      @Override
      public void onPageFinished(WebView view, String url)
      {
          // Calls the original method from this library
          super.onPageFinished(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) 
      {
          // Every navigation URL is logged before it is loaded.
          AppLogger.logDebug("PPStoreFragment", "url = " + url);

          view.loadUrl(url);

          return true;
      }
   }
}
