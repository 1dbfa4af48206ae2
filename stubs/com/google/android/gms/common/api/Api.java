// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.common.api;

/** A named service a GoogleApiClient is built with. */
public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
