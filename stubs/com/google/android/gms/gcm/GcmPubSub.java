// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/** Topic subscriptions of a push token; pushes are delivered to the token, so nothing is kept. */
public class GcmPubSub {
	private GcmPubSub() {
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub();
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		if (registrationToken == null || registrationToken.isEmpty()) {
			throw new IOException("INVALID_PARAMETERS");
		}
		if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]+")) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
	}
}
