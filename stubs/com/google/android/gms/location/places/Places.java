// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/** The places services a client may be built with; the app uses none of their calls. */
public class Places {
	public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
	public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");

	private Places() {
	}
}
