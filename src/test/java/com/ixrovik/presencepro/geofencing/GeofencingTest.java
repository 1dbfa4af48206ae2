package com.ixrovik.presencepro.geofencing;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.presencepro.views.geofencing.PPBotGeofencingService;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.server.CloudServer;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.virtuoso.device.UserSession;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home location screen and geofencing: leaving and coming back change the place's mode. */
public class GeofencingTest extends AppTestBase {
	private static final String EMAIL = "ann@example.com", PASSWORD = "secret";

	/** Ann's account with one place; its point, when given, is the home point the app restores. */
	private Account seed(Double latitude, Double longitude) {
		Account ann = server.getAccount(server.createAccount(EMAIL, PASSWORD, "Ann", "Lee"));
		CloudServer.Location home = server.addLocation(ann, "Home");
		home.latitude = latitude;
		home.longitude = longitude;
		return ann;
	}

	private static LocationManager locationManager() {
		return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Android reports the phone at the point (GPS on), 10 s after the last report; the app may read the location. */
	private static void reportLocation(double latitude, double longitude) {
		reportLocation(latitude, longitude, 10f);
	}

	private static void reportLocation(double latitude, double longitude, float accuracy) {
		shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the geofencing service asks for a fix each 10 s
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the dashboard's mode row and taps it; returns the modes screen it opens. */
	private static Activity openModes(PresenceActivity main) throws Exception {
		waitFor(() -> ((TextView) main.findViewById(R.id.tv_mode_title)).getText().toString().equals("Home mode"));
		main.findViewById(R.id.rl_remote_mode).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PPModesActivity.class.getName(), next.getComponent().getClassName());
		Activity modes = Robolectric.buildActivity(PPModesActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return modes;
	}

	/** The map on the home location screen, once the screen has it. */
	private static GoogleMap map(FragmentActivity screen) throws Exception {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null);
		return map[0];
	}

	/** Opens the home location screen from the modes screen's geofencing row, with the location consent given. */
	private static ShadowActivity.IntentForResult chooseHomeFromModes(Activity modes) {
		modes.findViewById(R.id.rl_geofencing).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // let the app use the location
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(modes).getNextStartedActivityForResult();
		assertEquals(PPGeofencingActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(257, request.requestCode);
		return request;
	}

	private static PPGeofencingActivity openHomeScreen(Intent intent) {
		PPGeofencingActivity screen = Robolectric.buildActivity(PPGeofencingActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog help = ShadowDialog.getLatestDialog();
		help.findViewById(R.id.btn_okay).performClick(); // the first visit's help
		return screen;
	}

	private static double[] point(CloudServer server, Account ann) {
		synchronized (server) {
			CloudServer.Location home = ann.locations.get(0);
			return home.latitude == null ? null : new double[] { home.latitude, home.longitude };
		}
	}

	/** A button of the app's dialog shown last; its listener runs on the main looper. */
	private static void clickLatest(int button) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String at(LatLng point) {
		return "(" + point.latitude + "," + point.longitude + ")";
	}

	/** The geofencing service, once startGeofencing ran it. */
	private ServiceController<PPGeofencingService> fence;

	/** Services the app started and the test has not run yet, in order. */
	private final List<Intent> startedServices = new ArrayList<Intent>();

	/** The next service of the class the app started, as the system would hand it over. */
	private Intent started(Class<? extends Service> type) {
		for (Intent intent; (intent = shadowOf(context()).getNextStartedService()) != null; ) startedServices.add(intent);
		for (Intent intent : startedServices) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				startedServices.remove(intent);
				return intent;
			}
		}
		return null;
	}

	/** What the app told the place's apps (904), as "address data". */
	private List<String> deviceData(Account ann) {
		synchronized (server) {
			List<String> sent = new ArrayList<String>();
			for (Object each : ann.list("appDeviceData")) sent.add(((JSONObject) each).getString("address"));
			return sent;
		}
	}

	private String mode(Account ann) {
		synchronized (server) {
			return ann.locations.get(0).event;
		}
	}

	/**
	 * Signs in with the home point stored on the server, turns geofencing on with the settings
	 * tab's toggle (consenting to the location use) and runs the geofencing service it starts;
	 * the bot service's opt-in has reached the stand-in. Returns the bot service.
	 */
	private ServiceController<PPBotGeofencingService> startGeofencing(Account ann, PresenceActivity main) throws Exception {
		String userId = PPApp.dataStore.getUserId();
		waitFor(() -> PPApp.dataStore.getLatitude(userId) == 37.0); // restored from the user's place
		main.findViewById(R.id.tab_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.tb_geofencing_toggle_on_off).performClick();
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertTrue(PPApp.dataStore.isGeofencingEnabled(userId));

		ServiceController<PPBotGeofencingService> bot = Robolectric.buildService(PPBotGeofencingService.class, started(PPBotGeofencingService.class)).create().startCommand(0, 1);
		fence = Robolectric.buildService(PPGeofencingService.class, started(PPGeofencingService.class)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle(); // connected: location updates on
		return bot;
	}

	/** Hands each bot service start the geofencing service made to the running bot service. */
	private void runBot(ServiceController<PPBotGeofencingService> bot) {
		for (Intent intent; (intent = started(PPBotGeofencingService.class)) != null; ) bot.withIntent(intent).startCommand(0, 2);
	}

	private List<String> modeChanges(Account ann) {
		synchronized (server) {
			return new ArrayList<String>(ann.<String>list("modeChanges"));
		}
	}

	@Test
	public void homeLocationChosenOnTheMapIsSavedAndTurnsGeofencingOn() throws Exception {
		Account ann = seed(null, null);
		reportLocation(37.0, -122.0);
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity modes = openModes(main);
		ShadowActivity.IntentForResult request = chooseHomeFromModes(modes);
		assertTrue(request.intent.getBooleanExtra("PPA_IS_INIT_HOME_LOCATION", false));

		PPGeofencingActivity screen = openHomeScreen(request.intent);
		GoogleMap map = map(screen);
		assertEquals("(37.0,-122.0)", at(map.getCameraPosition().target));
		CircleOptions home = map.getCircles().get(0);
		assertEquals("(37.0,-122.0)", at(home.getCenter()));
		assertEquals(200.0, home.getRadius(), 0.0);

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.001, -122.002), 15)); // the user drags the map
		screen.findViewById(R.id.btn_save).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(37.001, point(server, ann)[0], 1e-9);
		assertEquals(-122.002, point(server, ann)[1], 1e-9);
		String userId = PPApp.dataStore.getUserId();
		assertEquals(37.001, PPApp.dataStore.getLatitude(userId), 1e-9);

		shadowOf(modes).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(((ToggleButton) modes.findViewById(R.id.tb_geofencing_toggle_on_off)).isChecked());
		assertEquals("Geofencing is on", ((TextView) modes.findViewById(R.id.tv_geofencing_label)).getText().toString());
		assertTrue(PPApp.dataStore.isGeofencingEnabled(userId));
		assertTrue(started(PPGeofencingService.class) != null);
	}

	@Test
	public void leavingHomeTurnsAwayAndComingBackTurnsHome() throws Exception {
		Account ann = seed(37.0, -122.0);
		reportLocation(37.0, -122.0);
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		ServiceController<PPBotGeofencingService> bot = startGeofencing(ann, main);
		waitFor(() -> deviceData(ann).contains("geofencing_optin"));
		main.getMessageHandler().sendEmptyMessage(0); // back on the dashboard

		reportLocation(37.0005, -122.0); // at home
		reportLocation(37.02, -122.0); // 2 km away
		loaded(main); // no refresh asked before the change answers after it
		runBot(bot);
		waitFor(() -> "AWAY".equals(mode(ann)));
		assertEquals("geofencing_exit", deviceData(ann).get(deviceData(ann).size() - 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the dashboard's refresh
		waitFor(() -> ((TextView) main.findViewById(R.id.tv_mode_title)).getText().toString().equals("Away mode"));

		reportLocation(37.0003, -122.0001); // back home
		runBot(bot);
		waitFor(() -> "HOME".equals(mode(ann)));
		assertEquals("geofencing_enter", deviceData(ann).get(deviceData(ann).size() - 1));
	}

	@Test
	public void withoutTheGeofencingAppTheModeIsChangedDirectly() throws Exception {
		Account ann = seed(37.0, -122.0);
		server.register(903, false, c -> CloudServer.fail(CloudServer.BAD_REQUEST, "no such app")); // the app can't be added
		reportLocation(37.0, -122.0);
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		ServiceController<PPBotGeofencingService> bot = startGeofencing(ann, main);

		reportLocation(37.0005, -122.0);
		reportLocation(37.02, -122.0);
		loaded(main);
		runBot(bot);
		waitFor(() -> modeChanges(ann).equals(Arrays.asList("AWAY")));
		waitFor(() -> "AWAY".equals(UserSession.getInstance().getCurrentMode()));

		reportLocation(37.0003, -122.0001);
		runBot(bot);
		waitFor(() -> modeChanges(ann).equals(Arrays.asList("AWAY", "HOME")));
		assertEquals("HOME", mode(ann));
		assertEquals(Collections.emptyList(), deviceData(ann));
	}

	@Test
	public void startingAwayInaccurateFixesAndShortWalksSendNothing() throws Exception {
		Account ann = seed(37.0, -122.0);
		reportLocation(37.02, -122.0);
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		ServiceController<PPBotGeofencingService> bot = startGeofencing(ann, main);
		waitFor(() -> deviceData(ann).contains("geofencing_optin"));

		reportLocation(37.02, -122.0); // the first fix is away: nothing to tell yet
		reportLocation(37.0036, -122.0); // 400 m from home: inside the 500 m radius, the mode is home already
		reportLocation(37.02, -122.0, 500f); // far, but only to 500 m
		reportLocation(37.0, -122.0);
		assertNull(started(PPBotGeofencingService.class));
		assertEquals("HOME", mode(ann));
		assertEquals(Arrays.asList("geofencing_optin"), deviceData(ann));
	}

	@Test
	public void screenOffPausesGeofencingAndScreenOnResumesIt() throws Exception {
		Account ann = seed(37.0, -122.0);
		reportLocation(37.0, -122.0);
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		ServiceController<PPBotGeofencingService> bot = startGeofencing(ann, main);
		reportLocation(37.0005, -122.0); // at home

		context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		fence.withIntent(started(PPGeofencingService.class)).startCommand(0, 2);
		assertTrue(shadowOf(fence.get()).getLastForegroundNotification() != null);
		reportLocation(37.02, -122.0); // left while the screen is off
		assertNull(started(PPBotGeofencingService.class));

		context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		fence.withIntent(started(PPGeofencingService.class)).startCommand(0, 3);
		assertTrue(shadowOf(fence.get()).isForegroundStopped());
		reportLocation(37.02, -122.0);
		runBot(bot);
		waitFor(() -> "AWAY".equals(mode(ann)));
	}

	@Test
	public void withoutALocationTheScreenAsksToTurnLocationOnThenShowsTheFix() throws Exception {
		seed(null, null);
		shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		PPGeofencingActivity screen = openHomeScreen(chooseHomeFromModes(openModes(main)).intent);
		GoogleMap map = map(screen);

		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(257, settings.requestCode);
		assertTrue(map.getCircles().isEmpty());

		reportLocation(37.0, -122.0); // the user turned the location on
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("(37.0,-122.0)", at(map.getCameraPosition().target));
		assertEquals(1, map.getCircles().size());
	}

	@Test
	public void savingNeedsAMovedPointAndTheServersConsent() throws Exception {
		Account ann = seed(null, null);
		reportLocation(37.0, -122.0);
		server.register(126, false, c -> CloudServer.fail(CloudServer.BAD_REQUEST, "try later"));
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		PPGeofencingActivity screen = openHomeScreen(chooseHomeFromModes(openModes(main)).intent);
		GoogleMap map = map(screen);
		List<Integer> answers = new ArrayList<Integer>(); // 126's answers reach every listener of the session
		UserSession.getInstance().registerHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 126) answers.add(msg.arg1);
			}
		}, "GeofencingTest");

		screen.findViewById(R.id.btn_save).performClick(); // the point Android reports, unchanged
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.01, -122.0), 15)); // 1.1 km north
		screen.findViewById(R.id.btn_save).performClick();
		waitFor(() -> !answers.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(0), answers); // one request, refused
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.btn_cancel).performClick();
		clickLatest(DialogInterface.BUTTON_NEGATIVE); // discard the change
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals(1, answers.size());
		assertNull(point(server, ann));
	}
}
