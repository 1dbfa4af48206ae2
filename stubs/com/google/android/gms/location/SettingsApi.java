// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Checks the location settings: met when Android's GPS or network provider is on. */
public class SettingsApi {
	SettingsApi() {
	}

	public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
		LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		boolean gps = FusedLocationProviderApi.isEnabled(lm, LocationManager.GPS_PROVIDER);
		boolean network = FusedLocationProviderApi.isEnabled(lm, LocationManager.NETWORK_PROVIDER);
		Status status = new Status((gps || network) ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED);
		return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status, new LocationSettingsStates()));
	}
}
