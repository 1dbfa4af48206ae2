package com.ixrovik.presencepro.views.geofencing;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.device.UserSession;

// Service to detect the current location, to notify to update home to AWAY and vice-versa
public class PPGeofencingService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
	// Constants
	private static final String TAG = PPGeofencingService.class.getSimpleName();

	// Location Services
	private GoogleApiClient googleApiClient = null;
	private LocationRequest locationRequest = null;

	// Notify user if off.
	private PPGeofencingScreenReceiver screenReceiver = null;

	// Local variables.
	private int locationState = 0;		// Vacant default, 1 away, 2 home
	private int awayCount = 0;
	private int homeCount = 0;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		locationState = 0;
		awayCount = 0;
		homeCount = 0;

		// Register for notifying the geofencing locations and prevent from running every time.
		registerScreenReceiver();
		// Finally build and intialize the client
		buildApiClient();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterScreenReceiver();
		stopLocationUpdates();
		googleApiClient.disconnect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// The default 4096 matches neither branch. A sticky restart delivers a null intent; in
			// both cases onCreate and onConnected still start updates.
			int action = intent.getIntExtra("EXTRA_LOCATION_STATE_NOTIFY", 4096);

			// check actions
			if (action == 4098)	// pause geofencing
			{
				// Start as foreground
				startForeground(4132, buildForegroundNotification());
				// No map services.
				stopLocationUpdates();
			}
			else if (action == 4097)	// start geofencing
			{
				// Leave the foreground state
				stopForeground(true);
				// Start the location services
				startLocationUpdates();
			}
		}

		// START_STICKY has Android recreate the service after it is killed, and onCreate resets
		// the home/away state to vacant.
		return START_STICKY;
	}

	// Location updates
	// Geofencing
	@Override
	public void onLocationChanged(Location location)
	{
		// This function is called continuously to detect the current location.
		if (location != null)
		{
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			AppLogger.logError(TAG, "Lat:" + latitude + "Lng:" + longitude);

			// if the accuracy is <=100m then proceed to check distances.
			if (location.getAccuracy() > 100.0f)
			{
				return; // Leave this.
			}

			// if default preference then return.
			boolean isDefaultLocations = PPApp.dataStore.isDefaultLocation(PPApp.dataStore.getUserId());
			if (isDefaultLocations == true)
			{
				return;
			}
			// determine the geofences only if geofencing is enabled.
			boolean isGeofencingEnabled = PPApp.dataStore.isGeofencingEnabled(PPApp.dataStore.getUserId());
			if (isGeofencingEnabled == true)
			{
				// Calculate the distances
				double distance = SphericalUtil.computeDistanceBetween(new LatLng(latitude, longitude), new LatLng(PPApp.dataStore.getLatitude(PPApp.dataStore.getUserId()), PPApp.dataStore.getLongitude(PPApp.dataStore.getUserId())));

				// Check the locations state away and home and trigger
				if (isAwayTransition(distance) == true)
				{
					startBotGeofencing();
				}
				else if (isHomeTransition(distance) == true)
				{
					stopBotGeofencing();
				}
			}
		}
		else
		{
			AppLogger.logError(TAG, "Error get locations: ");
		}
	}

	// Location Services
	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Start receiving location updates once connected.
		startLocationUpdates();
	}

	// Build api.
	private void buildApiClient()
	{
		googleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.addApi(Places.GEO_DATA_API)
			.addApi(Places.PLACE_DETECTION_API)
			.build();
		googleApiClient.connect();

		// Create the LocationRequest object
		createLocationRequest();
	}

	// Result for any error in play services
	@Override
	public void onConnectionSuspended(int cause)
	{
		AppLogger.logDebug(TAG, "Play services connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		AppLogger.logDebug(TAG, "Play services connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
	}

	// Create location request
	protected void createLocationRequest()
	{
		locationRequest = new LocationRequest();
		locationRequest.setInterval(10000L);
		locationRequest.setFastestInterval(3000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	  // Start Location updates.
	  protected void startLocationUpdates()
	  {
		  if (googleApiClient.isConnected())
		  {
			  LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
		  }
	  }

	// Stop user location updates
	private void stopLocationUpdates()
	{
		// This removes only this listener's updates. The client stays built, so
		// startLocationUpdates can resume.
		if (googleApiClient.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
		}
	}

	// Private methods
	// Check for transition
	private boolean isAwayTransition(double distance)
	{
		boolean shouldSend = false;

		// Away beyond 500 m
		boolean isAway = (distance > 500.0) ? true : false;
		if (isAway == true)
		{
			this.homeCount = 0;
		}

		// Update the global variable
		if (isAway == true && this.locationState != 1)
		{
			// Check for vacant
			if (this.locationState == 0)
			{
				// Go to away state
				this.locationState = 1;
			}
			else if (++this.awayCount >= 1)
			{
				this.locationState = 1;
				this.awayCount = 0;
				String currentMode = UserSession.getInstance().getCurrentMode();
				// A notice goes out only when the server mode disagrees with the new state.
				if (currentMode.equals("AWAY") == false)
				{
					shouldSend = true;
				}
			}
		}
		return shouldSend;
	}

	// Any transition to home or check support for home only devices
	private boolean isHomeTransition(double distance)
	{
		boolean shouldSend = false;

		// Home within 500 m
		boolean isHome = (distance <= 500.0) ? true : false;

		// Reset away count
		if (isHome == true)
		{
			this.awayCount = 0;
		}

		if (isHome == true && this.locationState != 2)
		{
			// If default state then go to Home
			if (this.locationState == 0)
			{
				this.locationState = 2;
			}
			else if (++this.homeCount >= 1)
			{
				// Reset home count
				this.homeCount = 0;
				this.locationState = 2;
				// If current state is AWAY notify to change the location at server.
				String currentMode = UserSession.getInstance().getCurrentMode();
				// Returning home notifies only when the mode is AWAY.
				if (currentMode.equals("AWAY") == true)
				{
					shouldSend = true;
				}
			}
		}

		return shouldSend;
	}

	// Notify the Bot Geofencing service of an away transition.
	private void startBotGeofencing()
	{
		Intent notifyBotGeofencing = new Intent(this, PPBotGeofencingService.class);
		// Away sends 4098 to PPBotGeofencingService.
		notifyBotGeofencing.putExtra("EXTRA_BOT_GEOFENCING_STATE_NOTIFY", 4098);
		startService(notifyBotGeofencing);
	}

	// Notify the Bot Geofencing service of a home transition.
	private void stopBotGeofencing()
	{
		Intent notifyBotGeofencing = new Intent(this, PPBotGeofencingService.class);
		// Home sends 4097 to PPBotGeofencingService.
		notifyBotGeofencing.putExtra("EXTRA_BOT_GEOFENCING_STATE_NOTIFY", 4097);
		startService(notifyBotGeofencing);
	}

	// Register broadcastreceiver for user screen on and off events
	private void registerScreenReceiver()
	{
		screenReceiver = new PPGeofencingScreenReceiver();

		// Register receiver to get notifications for screen on and off.
		IntentFilter screenStateFilter = new IntentFilter();
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenStateFilter);
	}

	// Unregister screen receiver
	private void unregisterScreenReceiver()
	{
		// onCreate always sets the receiver; the guard keeps a second unregister from reaching
		// unregisterReceiver with null.
		if (screenReceiver != null)
		{
			unregisterReceiver(screenReceiver);
		}
	}

	private Notification buildForegroundNotification()
	{
		NotificationCompat.Builder b=new NotificationCompat.Builder(this);

		// setOngoing keeps the user from swiping away the notification. Android needs a small icon
		// to post it.
		b.setOngoing(true)
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(R.drawable.app_logo);
		return(b.build());
	}
}
