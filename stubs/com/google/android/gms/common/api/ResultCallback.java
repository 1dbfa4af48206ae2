// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.common.api;

/** Told the result of a PendingResult. */
public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
