// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.common;

/** Why a client could not connect. */
public class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
