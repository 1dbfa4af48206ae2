// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.location;

/** Status codes of a location settings check. */
public final class LocationSettingsStatusCodes {
	public static final int SUCCESS = 0;
	public static final int RESOLUTION_REQUIRED = 6;

	private LocationSettingsStatusCodes() {
	}
}
