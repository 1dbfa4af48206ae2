// Stand-in for Google Play services (absent here): only the members the app calls.
// Locations are what Android's LocationManager reports for its GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Last known location and location updates, read from Android's LocationManager. */
public class FusedLocationProviderApi {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Map<Object, android.location.LocationListener> registered = new HashMap<Object, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	/** The newest last known location of an enabled provider, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = manager(client);
		Location best = null;
		for (String provider : PROVIDERS) {
			if (!isEnabled(lm, provider)) {
				continue;
			}
			try {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				return null;
			}
		}
		return best;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		// Updates for a LocationListener always arrive on the main looper in this stub, whereas
		// Play services calls back on the calling thread, which must be a prepared looper thread.
		register(client, request, listener, Looper.getMainLooper(), new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		});
	}

	/** The callback hears each location, and of unavailability when no provider is on. */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationCallback callback, Looper looper) {
		final LocationManager lm = manager(client);
		if (looper == null) {
			looper = (Looper.myLooper() != null) ? Looper.myLooper() : Looper.getMainLooper();
		}
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(location));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
				if (!anyEnabled(lm)) {
					callback.onLocationAvailability(new LocationAvailability(false));
				}
			}
		};
		register(client, request, callback, looper, forward);
		if (!anyEnabled(lm)) {
			new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					if (registered.containsKey(callback)) {
						callback.onLocationAvailability(new LocationAvailability(false));
					}
				}
			});
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		unregister(client, listener);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
		unregister(client, callback);
	}

	private synchronized void register(GoogleApiClient client, LocationRequest request, Object key, Looper looper, android.location.LocationListener forward) {
		LocationManager lm = manager(client);
		unregister(client, key);
		registered.put(key, forward);
		for (String provider : PROVIDERS) {
			if (lm.getAllProviders().contains(provider)) {
				try {
					// Only the request's interval reaches LocationManager, with no minimum
					// distance; the fastest interval and priority are ignored here, while Play
					// services' fused provider uses both to pace updates and choose its sources.
					lm.requestLocationUpdates(provider, request.interval, 0f, forward, looper);
				} catch (SecurityException e) {
					// without the location permission nothing is reported
				}
			}
		}
	}

	private synchronized void unregister(GoogleApiClient client, Object key) {
		android.location.LocationListener forward = registered.remove(key);
		if (forward != null) {
			manager(client).removeUpdates(forward);
		}
	}

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	static boolean isEnabled(LocationManager lm, String provider) {
		try {
			return lm.isProviderEnabled(provider);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean anyEnabled(LocationManager lm) {
		for (String provider : PROVIDERS) {
			if (isEnabled(lm, provider)) {
				return true;
			}
		}
		return false;
	}
}
