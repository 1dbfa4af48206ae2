// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.location;

/** The provider states a settings check saw; the app reads nothing from it. */
public final class LocationSettingsStates {
	LocationSettingsStates() {
	}
}
