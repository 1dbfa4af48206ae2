// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry points of the location services. */
public class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final SettingsApi SettingsApi = new SettingsApi();

	private LocationServices() {
	}
}
