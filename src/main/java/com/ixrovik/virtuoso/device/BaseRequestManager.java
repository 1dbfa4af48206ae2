/*
 * Base for request managers. initialize builds a RequestSender wired to a ResponseHandler for the
 * given listener, plus a tag-keyed map of Android Handlers, and dispatchResult turns each response
 * into a Message for those Handlers. Subclasses call initialize in their constructor, and UI code
 * registers a Handler under the same tag it passes to request methods. release cancels and shuts
 * down the sender and drops the map.
 */
package com.ixrovik.virtuoso.device;

import android.content.Context;
import android.os.Handler;

import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.network.RequestSender;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.HashMap;

public abstract class BaseRequestManager 
{		
	//-------------------------------------------------------------------------
	// 							Variables
	//-------------------------------------------------------------------------	
	protected RequestSender	dispatcher = null;
	protected HashMap<String, Handler> handlers = null;
	protected Context context = null;	
	
	//-------------------------------------------------------------------------
	// 							Lifecycle
	//-------------------------------------------------------------------------
	
	//initialize object
	protected void initialize(ResponseListener listener)
	{
		dispatcher = new RequestSender(new ResponseHandler(listener));
		handlers = new HashMap<String,Handler>(2);
		// Requires AppConfig.getInstance(Context) to have run earlier; otherwise getInstance
		// returns null and this line throws.
		context = AppConfig.getInstance().getContext();
	}
	
	//release object
	protected void release()
	{
		dispatcher.cancelRequests();
		dispatcher.shutdown();
		dispatcher = null;
		handlers.clear();
		handlers = null;
	}
	
	//-------------------------------------------------------------------------
	// 							Public Methods
	//-------------------------------------------------------------------------	
	
	//register to receive handler
	public void registerHandler(Handler handlerToRegister, String tag)
	{
		// A second Handler registered under the same tag replaces the first.
		if(handlers!=null)
			handlers.put(tag, handlerToRegister);
	}
	
	//unregister handler from list
	public void unregisterHandler(String tag)
	{
		if(handlers!=null)
			handlers.remove(tag);
	}
	
	//-------------------------------------------------------------------------
	// 							Protected Methods
	//-------------------------------------------------------------------------	
	
	/**
	 * Sends a new message with the result to the handler registered under the tag,
	 * or to every registered handler when the tag is null.
	 */
	protected void dispatchResult(int reqid, int arg1, int arg2, Object result, String tag)
	{
		Handler h = null;		
		if(tag==null)
		{
			// A null tag broadcasts: each registered Handler gets its own Message, because a
			// Message can be sent to only one target.
			for(Handler listener : handlers.values())
				listener.obtainMessage(reqid, arg1, arg2, result).sendToTarget();
		}
		else
		{
			h = handlers.get(tag);
			// A tag with no registered Handler drops the result silently.
			if(h!=null)
				h.obtainMessage(reqid, arg1, arg2, result).sendToTarget();
		}
	}	
}
