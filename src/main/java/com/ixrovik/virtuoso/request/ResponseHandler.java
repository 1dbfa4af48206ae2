/*
 * Receives Messages on behalf of a ResponseListener and turns them into callbacks. An arg1 of 1
 * means success; any other arg1 means failure, unless arg2 is 2, which instead triggers a one-time
 * session reset and restart. Messages are processed only while PPApp.isInitialized is false and an
 * owner is present. The tag comes from the "TAG" entry of the message data, or stays null, which
 * BaseRequestManager treats as a broadcast.
 */
package com.ixrovik.virtuoso.request;

import android.os.Message;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.util.LogUtil;
import com.ixrovik.virtuoso.util.PreferenceStore;
import com.ixrovik.virtuoso.util.WeakHandler;

public class ResponseHandler extends WeakHandler<ResponseListener> {
	//-------------------------------------------------------------------------
    //                              Constants
    //-------------------------------------------------------------------------
	private static final String TAG = ResponseHandler.class.getSimpleName();
    
    //-------------------------------------------------------------------------
    //                              Constructor
    //-------------------------------------------------------------------------
    public ResponseHandler(ResponseListener owner)
	{
		super(owner);
	}
    
	@Override
	public void handleMessage(Message msg)
	{
		String sTag = null;
		ResponseListener owner = getOwner();
		if(owner != null)
		{
			try
			{	
				if(!PPApp.isInitialized)
				{
					// peekData avoids creating an empty Bundle when the message carries none.
					if(msg.peekData()!=null) {
						sTag = msg.getData().getString("TAG");
						LogUtil.debug(TAG, "TAG DATA:"+sTag);
					}
					switch (msg.arg1)
					{
						case 1:
							owner.onRequestSuccess(msg.what, msg.arg1, msg.arg2, msg.obj, sTag);
							LogUtil.debug(TAG, "RES_SUCCESS!");
							break;

						default:
							if(msg.arg2 == 2)
							{
								LogUtil.debug(TAG, "BAD KEY RESTART: "+msg.toString());
								// Posted rather than called, so the reset runs after this message
								// finishes, on the same handler.
								post(new Runnable(){
									@Override
									public void run() {
										handleBadKey();
									}
								});
							}
							else
							{
								owner.onRequestFailure(msg.what, msg.arg1, msg.arg2, msg.obj, sTag);
								LogUtil.error(TAG, "FAIL ON SERVER CALL!");
							}
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Exceptions thrown by listener callbacks end here and are logged, so they never
				// leave handleMessage.
				e.printStackTrace();
				AppLogger.logError(TAG, e.getLocalizedMessage());
			}
		}
	}
	
	//a rejected key clears the stored session and restarts the app once
	private synchronized void handleBadKey()
	{
		if(!PPApp.isInitialized)
		{
			// Setting the flag first makes further bad-key posts do nothing, and handleMessage
			// also stops passing messages on once it is true.
			PPApp.isInitialized = true;
			PreferenceStore prefs = AppConfig.getInstance().getPrefs();
			prefs.setLoggedIn(false);
			prefs.setApiKey(null);
			prefs.setAutoLogin(false);
			prefs.setSessionActive(false);
			
			PPApp.restartApp("badkey");
		}
	}
}
