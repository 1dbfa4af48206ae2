// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.location;

import android.location.Location;

/** Told each location Android's LocationManager reports. */
public interface LocationListener {
	void onLocationChanged(Location location);
}
