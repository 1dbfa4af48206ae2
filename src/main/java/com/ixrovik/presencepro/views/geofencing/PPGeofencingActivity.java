/*
 * Lets the user choose a point on a map and store it, locally and on the server, as this user's
 * latitude and longitude. onCreate wires the buttons and builds a GoogleApiClient. Once the client
 * connects, the map loads, and onMapReady makes the map center the selected point. It then centers
 * the camera on the device location, which also becomes the saved baseline. fetchCurrentLocation
 * is re-entered after a permission grant, a settings check or a settings dialog. Save and back
 * compare the selected point against the baseline, and a success reply for the update closes the
 * screen.
 */
package com.ixrovik.presencepro.views.geofencing;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPGeofencingActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, ResponseListener
{
	private static final String TAG = PPGeofencingActivity.class.getSimpleName();

	// Controls
	private Button saveButton = null;
	private Button cancelButton = null;
	private Button refreshButton = null;

	// APis
	private final LatLng defaultLocation = new LatLng(-33.8523341, 151.2106085);         // By default, set the location to Sydney, Australia
	private GoogleMap googleMap = null;
	private GoogleApiClient googleApiClient = null;
	private LocationRequest locationRequest = null;
	/**
	 * Device location used to center the map; null until getLastLocation or a one-shot update
	 * supplies one. When it is set, the refresh button reuses it instead of fetching again.
	 */
	private Location currentLocation = null;
	private final UserSession sessionManager = UserSession.getInstance();
	private final ResponseHandler messageHandler = new ResponseHandler(this);
	/**
	 * fetchCurrentLocation reads the location only while this is true.
	 */
	private boolean hasLocationPermission = false;
	private Context context = null;

	// Help
	private Dialog helpDialog = null;

	// Local variables
	private double savedLatitude = 0.0d;
	/**
	 * With savedLatitude, the baseline set from the device location in
	 * moveCameraToCurrentLocation; both stay 0.0 if no location is found. saveLocation and
	 * onBackPressed compare the selected point against it.
	 */
	private double savedLongitude = 0.0d;
	/**
	 * With selectedLongitude, the map center recorded each time the camera goes idle; this is the
	 * point that gets stored and sent.
	 */
	private double selectedLatitude = 0.0d;
	private double selectedLongitude = 0.0d;
	/**
	 * Keeps a refresh tap from restarting the spin while one is running; cleared when the
	 * animation ends or is cancelled.
	 */
	private boolean isRotating = false;

	// Handler for messages
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs after the delayed empty message posted in onActivityResult; the message content
			// is ignored.
			fetchCurrentLocation();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		setContentView(R.layout.layout_geofencing_activity);

		// init base resources
		initViews();

		// Build Client
		buildApiClient();
	}

	public void initViews()
	{
		saveButton = (Button) findViewById(R.id.btn_save);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		refreshButton = (Button)findViewById(R.id.btn_refresh_map);
		saveButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		refreshButton.setOnClickListener(clickListener);

		// Display Overlay
		boolean shouldShow = PPApp.dataStore.shouldShowGeofencingHelp();
		// The overlay appears on each creation until the Okay button clears the flag in
		// clickListener.
		if (shouldShow == true)
		{
			showHelpOverlay();
		}

		// Set text
		TextView tv = (TextView)findViewById(R.id.tv_geofencing_main);
		tv.setText(String.format(context.getString(R.string.geofencing_third), context.getString(R.string.app_name)));
	}

	// Site APIs clients
	// Build api.
	private void buildApiClient()
	{
		// enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
		// unresolved connection failures to onConnectionFailed, so no separate failure listener is
		// added.
		googleApiClient = new GoogleApiClient.Builder(this)
			.enableAutoManage(this, this)
			.addConnectionCallbacks(this)
			.addApi(LocationServices.API)
			.addApi(Places.GEO_DATA_API)
			.addApi(Places.PLACE_DETECTION_API)
			.build();
		// A successful connection calls onConnected, which starts loading the map; the location
		// calls below all need this client connected.
		googleApiClient.connect();

		// Create the LocationRequest object
		createLocationRequest();
	}

	// Dialogs
	// Display help overlay
	private void showHelpOverlay()
	{
		// A full-screen translucent dialog, so the help text lies over the map.
		helpDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		helpDialog.setContentView(R.layout.help_overlay_geofencing);

		// View content
		RelativeLayout layout = (RelativeLayout)helpDialog.findViewById(R.id.rl_geofencing_overlayLayout);
		TextView tvHelpOverLay = (TextView)helpDialog.findViewById(R.id.tv_geofencing_help_text);
		tvHelpOverLay.setText(String.format(context.getString(R.string.geofencing_helpoverlay), context.getString(R.string.app_name)));

		// Controls
		Button btnOkay = (Button)helpDialog.findViewById(R.id.btn_okay);

		// Listeners
		layout.setOnClickListener(clickListener);
		btnOkay.setOnClickListener(clickListener);

		helpDialog.show();
	}

	// Update location
	private void saveLocation()
	{
		// Exact comparison, so any camera movement after centering counts as a change; unlike
		// onBackPressed there is no 100 m threshold. The screen is not closed here; it closes when
		// the server reports success.
		if (selectedLatitude == savedLatitude && selectedLongitude == savedLongitude)
		{
			return;		// If no changes return.
		}
		// Both coordinates are written under the current user id before the request goes out, so
		// the local copy changes even if the request later fails.
		PPApp.dataStore.setLatitude(PPApp.dataStore.getUserId(), selectedLatitude);
		PPApp.dataStore.setLongitude(PPApp.dataStore.getUserId(), selectedLongitude);
		sendLocationUpdate();
	}

	// See if any changes made.
	@Override
	public void onBackPressed()
	{
		// Check if any changes made.
		double distance = SphericalUtil.computeDistanceBetween(new LatLng(selectedLatitude, selectedLongitude), new LatLng(savedLatitude, savedLongitude));
		// Only a move of more than 100 m prompts. For example, if no device location was found,
		// saved stays at 0,0 while the camera idles at the default Sydney point about 15,000 km
		// away, so back always asks; a 60 m nudge from a real location exits without saving.
		if (distance > 100.0d)
		{
			new AlertDialog.Builder(context, R.style.AlertDialogTheme)
				.setMessage(String.format(context.getString(R.string.rules_edit_dialog_msg)))
				.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// saveLocation does not close the screen; that happens only in
						// onRequestSuccess.
						PPGeofencingActivity.this.saveLocation();
					}
				})
				.setNegativeButton(R.string.button_discard, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Leaves without writing anything to the data store.
						PPGeofencingActivity.this.finish();
					}
				})
				.setIcon(R.drawable.icon_location_black)
				.show();
		}
		else
		{
			finish();
		}
	}

	// Click Listener
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_save:
					saveLocation();
					break;
				case R.id.btn_cancel:
					// Cancel goes through the same change check as the back key.
					PPGeofencingActivity.this.onBackPressed();
					break;
				case R.id.btn_refresh_map:
					// Start animation
					startRefreshRotation();
					// A cached location only recenters the camera; the baseline and circle are not
					// updated, though the move still fires the idle listener and resets the
					// selected point.
					if (currentLocation != null) {
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15));
					} else {
						fetchCurrentLocation();
					}
					break;
				case R.id.btn_okay:
					// disable overlay
					helpDialog.dismiss();
					// Clearing the flag stops showHelpOverlay from running on later visits.
					PPApp.dataStore.setShowGeofencingHelp(false);
					break;
			}
		}
	};

	// Sending update
	private void sendLocationUpdate()
	{
		JSONObject jsoLocation = new JSONObject();

		try
		{
			// The body carries only the selected point, as longitude and latitude.
			jsoLocation.put("longitude", selectedLongitude);
			jsoLocation.put("latitude", selectedLatitude);
		}
		catch (Exception e)
		{
			AppLogger.logError(TAG, "Error updating location: " + e);
		}

		// Uses a fresh getInstance rather than sessionManager; the log text in onRequestSuccess
		// and onRequestFailure names id 126 as this update.
		UserSession.getInstance().requestLocationUpdate(jsoLocation);
	}


	// Liife cycle and listeners
	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with unregisterHandler in onPause under the same TAG key, so messageHandler is
		// registered only between resume and pause.
		sessionManager.registerHandler(messageHandler, TAG);
	}

	// Stop receiving network events
	@Override
	protected void onPause()
	{
		super.onPause();
		sessionManager.unregisterHandler(TAG);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		AppLogger.logDebug(TAG, "Play services connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		AppLogger.logDebug(TAG, "Play services connection suspended");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saved only once the map exists, since getCameraPosition needs it.
		if (googleMap != null)
		{
			outState.putParcelable("camera_position", googleMap.getCameraPosition());
			outState.putParcelable("location", currentLocation);
		}
		super.onSaveInstanceState(outState);
	}

	// Interface methods
	@Override
	public void onConnected(Bundle connectionHint)
	{
		// The map is requested only after the client connects because onMapReady immediately calls
		// fetchCurrentLocation, which uses the client.
		final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
			.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops any pending delayed refresh so fetchCurrentLocation cannot run on a destroyed
		// activity.
		refreshHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		// save state
		googleMap = map;
		// This listener also fires after programmatic moveCamera calls, so centering on the device
		// location sets selected equal to saved unless the user then pans.
		googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
		{
			@Override
			public void onCameraIdle()
			{
				CameraPosition position = googleMap.getCameraPosition();
				selectedLatitude = position.target.latitude;
				selectedLongitude = position.target.longitude;
			}
		});
		// Get last known recent location.
		fetchCurrentLocation();
	}

	// Methods
	// Fetch current location with map api
	private void fetchCurrentLocation()
	{
		// If permission given for location.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			// if yes.
			hasLocationPermission = true;
		}
		else
		{
			// Request code 1 is the one onRequestPermissionsResult handles. This call returns at
			// once, and if the flag is still false the method does nothing more until the grant
			// arrives.
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}

		if (hasLocationPermission == true)
		{

			// Fetch last known location.
			currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

			// If its null try
			if (currentLocation == null)
			{
				// Request for updates.
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationCallback()
				{
					// Updates are removed on the first result, making the request a one-shot
					// fetch.
					@Override
					public void onLocationResult(LocationResult locationResult)
					{
						LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
						currentLocation = locationResult.getLastLocation();
						moveCameraToCurrentLocation();
					}

					@Override
					public void onLocationAvailability(LocationAvailability locationAvailability)
					{
						// When the provider reports no location, updates stop and the location
						// settings check takes over.
						boolean isAvail = locationAvailability.isLocationAvailable();
						if (isAvail == false)
						{
							LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
							// request for location settings API
							requestLocationSettings();
						}
					}
				}, null);
			}
			else
			{
				moveCameraToCurrentLocation();
			}
		}
	}

	// Enable the settings
	private void requestLocationSettings()
	{
		// Checks settings against the same 1 s high-accuracy request, so the resolution enables
		// what the fetch needs.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

		// Asks Play services to show the enable dialog without its option to never ask again.
		builder.setAlwaysShow(true);

		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

		// Final results
		result.setResultCallback(new ResultCallback<LocationSettingsResult>()
		{
			@Override
			public void onResult(LocationSettingsResult result)
			{
				final Status status = result.getStatus();
				result.getLocationSettingsStates();
				switch (status.getStatusCode())
				{
					// Settings already satisfy the request, so the fetch is simply retried.
					case LocationSettingsStatusCodes.SUCCESS: {
						fetchCurrentLocation();
					} break;

					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

						try
						{
							// Request code 257 is matched in onActivityResult. If the dialog
							// cannot be started, nothing else happens and the camera stays where
							// it is.
							status.startResolutionForResult(PPGeofencingActivity.this, 257);
						}
						catch (IntentSender.SendIntentException sendException)
						{}

						break;
					default:
						break;
				}
			}
		});
	}

	// Update current camera position to current location.
	private void moveCameraToCurrentLocation()
	{
		if (currentLocation != null)
		{
		    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15));
			// The device location becomes the baseline that saveLocation and onBackPressed compare
			// against.
			savedLatitude = currentLocation.getLatitude();
			savedLongitude = currentLocation.getLongitude();

			// Draw a radius
			CircleOptions drawGeofence = new CircleOptions()
				.center(new LatLng(savedLatitude, savedLongitude))
				.strokeWidth(0.0f)
				.radius(200d)
				.fillColor(Color.argb(85, 132, 219, 19));
			// Each call adds a new circle without removing earlier ones; a fill alpha of 85 out of
			// 255 is about one third opacity.
			googleMap.addCircle(drawGeofence);
		}
		else
		{
			AppLogger.logDebug(TAG, "Current location is null. Using defaults.");
			// Saved coordinates keep their values (0.0 on first load), so the next idle sets
			// selected to this default and the back check sees a large change.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 15));
		}
	}

	// Location permission result.
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Any other request code leaves the flag false. A grant fetches the location at once.
		hasLocationPermission = false;
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
				    // Set before the call, since fetchCurrentLocation only proceeds when this flag
				    // is true.
				    hasLocationPermission = true;
				    fetchCurrentLocation();
				}
			}
		}
	}

	protected void createLocationRequest()
	{
		locationRequest = new LocationRequest();
		// Both intervals are 1 s, but the updates are removed after the first result, so only the
		// first fix is used.
		locationRequest.setInterval(1000L);
		locationRequest.setFastestInterval(1000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	// On result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check the request code matches the code we sent in with the intent
		switch (requestCode)
		{
			case 257:
			{
				switch (resultCode)
				{
					case RESULT_OK:
					{
						// Turning settings on leads to a fetch 2000 ms later through
						// refreshHandler; a declined dialog leaves the camera where it is.
						refreshHandler.sendEmptyMessageDelayed(0, 2000);
					}
					break;
					default:
						break;
				}
				break;
			}
		}
	}

	// Result Listener
	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object respObj, String reqVal)
	{
		switch(reqid)
		{
			case 126:
				AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
				// RESULT_OK tells the caller the location was updated; success for both 126 and
				// 127 closes the screen.
				setResult(RESULT_OK);
				finish();
				break;
			case 127:
				AppLogger.logDebug(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
				CommonDialogs.hideProgressDialog();
				finish();
				break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object respObj, String reqVal)
	{
		Message msg = messageHandler.obtainMessage(reqid, arg1, arg2, respObj);
		switch(reqid)
		{
			// Failure only logs, so after a failed save the screen stays open with the new values
			// already written locally.
			case 126:
				AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_LOCATION FAILURE");
				break;
			case 127:
				CommonDialogs.hideProgressDialog();
				AppLogger.logError(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
				break;
		}
		msg.recycle();
	}

	// Animation
	// Start rotation
	private void startRefreshRotation()
	{
		if (isRotating == false)
		{
			isRotating = true;
			ViewPropertyAnimator propertyAnimator = refreshButton.animate()
				.setDuration(2500)
				.rotation(2 * 360)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{

					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						isRotating = false;
						// rotation() animates to an absolute 720 degrees, so resetting to 0 lets
						// the next tap spin again; without it the next animation would run from
						// 720 to 720 and show no movement.
						refreshButton.setRotation(0);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
						isRotating = false;
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{

					}
				});
			propertyAnimator.start();
		}
	}
}
