package com.ixrovik.virtuoso.listener;

/**
 * Receives the results that ResponseHandler turns out of request messages.
 */
public interface ResponseListener {
	void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag);

	void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag);
}
