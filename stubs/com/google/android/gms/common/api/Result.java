// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.common.api;

/** The outcome of a call, carrying its status. */
public interface Result {
	Status getStatus();
}
