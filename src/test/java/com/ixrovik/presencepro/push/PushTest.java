/*
 * Checks the app's push handling against the server AppTestBase supplies: registering and removing
 * the push token, pushes that arrive while a screen is shown or after the user left, the
 * notification history kept in the local database, and firmware-upgrade pushes. Most tests sign
 * Ann in, hand the registration service the main screen started its intent, and then have the
 * server push key-value data that the main looper delivers. Helpers read what the app started,
 * posted or stored through Robolectric's shadows. closeAlerts() resets the alert screen's statics
 * after each test, because a push that arrives while an alert is open is handled differently.
 */
package com.ixrovik.presencepro.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.iid.InstanceID;
import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.gcm.PPRegistrationIntentService;
import com.ixrovik.presencepro.remotecontrol.VideoPicFragment;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity;
import com.ixrovik.presencepro.views.notifications.PPGCMUpgradeActivity;
import com.ixrovik.presencepro.views.notifications.PPNotificationConfirmListActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFirmwareJobsActivity;
import com.ixrovik.server.CloudServer;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.PushEndpoints;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.jupiter.myplace.R;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, pushed messages (alert, system notification, firmware upgrade) and the notification history. */
public class PushTest extends AppTestBase {
	private static final String EMAIL = "ann@example.com", PASSWORD = "secret";

	/**
	 * Runs after every test: these statics outlive the activities, and a leftover alert dialog
	 * would make the next test's push look like it arrived during an open alert, which turns it
	 * into a notification.
	 */
	@After
	public void closeAlerts() {
		// the alert screen keeps its dialog and its open screens in statics
		PPGCMAlertActivity.dialog = null;
		// The field is private, so it is cleared by reflection.
		ReflectionHelpers.setStaticField(PPGCMAlertActivity.class, "activities", null);
		// Reset like the alert statics, so a video opened from one test's push does not carry into
		// the next.
		VideoPicFragment.openFromRemote = false;
	}

	/** The next service the app started of the class, as the system would hand it over. */
	static Intent nextStartedService(Class<? extends Service> type) {
		Intent intent;
		// Drains the queue of started services, dropping those of other classes before the match;
		// those dropped intents are gone for later calls.
		while ((intent = shadowOf(context()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) return intent;
		}
		// Reached when the queue ran empty without a match, which leaves the queue empty as well.
		throw new AssertionError("not started: " + type.getSimpleName());
	}

	/** The next screen the app started, of the class. */
	static Intent nextStartedActivity(Class<? extends Activity> type) {
		// Consumes the next started activity, whatever its class.
		Intent intent = shadowOf(context()).getNextStartedActivity();
		// Comparing class names lets a null intent fail as "expected X but was null" instead of a
		// NullPointerException.
		assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** Signs in and runs the push registration the main screen starts, until the stand-in confirmed it. */
	private PresenceActivity startRegistered() throws Exception {
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		// Robolectric does not run started services, so the registration service's intent is taken
		// from the queue and run by hand.
		Intent registration = nextStartedService(PPRegistrationIntentService.class);
		runPushRegistration(registration);
		// The confirmation comes back asynchronously; the flag in PPApp.dataStore is the sign that
		// it arrived.
		waitFor(() -> PPApp.dataStore.isPushRegistered());
		return main;
	}

	/** The user leaves the app: every screen still shown stops, as with the home button. */
	private static void leaveApp() {
		List<Activity> shown = new ArrayList<Activity>();
		// Only screens in these three stages are still visible; ones already stopped or only
		// created need nothing.
		for (Stage stage : new Stage[] { Stage.RESUMED, Stage.PAUSED, Stage.STARTED }) {
			shown.addAll(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage));
		}
		for (Activity activity : shown) {
			// Only a resumed screen is paused first, because a paused or started one has already
			// passed that step.
			if (ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) == Stage.RESUMED) {
				ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
			}
			// Activity's hidden performStop takes a boolean and a reason string, so the reflective
			// call passes both.
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performStop",
					ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "home"));
		}
		// Once every shown screen has stopped, the app must count itself as in the background; the
		// background tests rely on this to get notifications instead of screens.
		assertFalse(PPApp.getInstance(context()).isForeground());
	}

	/** The stand-in pushes the message to Ann's phones; the app gets it on its main looper. */
	private void push(String... keysAndValues) {
		Map<String, String> data = new HashMap<String, String>();
		// Arguments are read as key, value pairs; a trailing key without a value is dropped, so
		// ("type", "1", "info") yields only type=1.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
		// The server's push call must return 1 for Ann's account; the app handles the message on
		// the main looper, so idling it afterwards lets that handling finish before any assertion.
		assertEquals(1, PushEndpoints.push(server, context(), server.findAccount(EMAIL), data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Notification> notifications() {
		// Lists the notifications currently posted, as the shadow NotificationManager records
		// them.
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification notification) {
		// String.valueOf turns a missing text into "null", so a comparison fails with a readable
		// message.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The screen the notification opens when tapped. */
	private static Intent tap(Notification notification) {
		// A content PendingIntent can carry a stack of intents; the last one is the screen shown
		// on top when the notification is tapped.
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		return stack[stack.length - 1];
	}

	/**
	 * The cast assumes the support-library AlertDialog; idling after the click runs whatever the
	 * button's handler posted.
	 */
	private static void click(android.app.Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String token() throws Exception {
		// The same InstanceID token with the "GCM" scope, compared with what the server and
		// PPApp.dataStore hold.
		return InstanceID.getInstance(context()).getToken(null, "GCM", null);
	}

	@Test
	public void registrationSendsTokenAndSignOutRemovesIt() throws Exception {
		PresenceActivity main = startRegistered();
		Account ann = server.findAccount(EMAIL);
		// After registration the server holds exactly one token for Ann, this phone's.
		assertEquals(Collections.singletonList(token()), PushEndpoints.tokens(server, ann));
		assertEquals(token(), PPApp.dataStore.getPushToken());

		main.findViewById(R.id.tab_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.layout_setting_signout).performClick();
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // "this device", the first choice
		// Removing the token is asynchronous, so the test waits for the server's list to empty
		// before checking the local flag.
		waitFor(() -> PushEndpoints.tokens(server, ann).isEmpty());
		assertFalse(PPApp.dataStore.isPushRegistered());
		assertTrue(main.isFinishing());
		assertEquals(PPRegisterOrSigninActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void foregroundVideoPushShowsAlertWhoseViewOpensTheVideo() throws Exception {
		startRegistered();
		// A shown app gets this push as the alert screen with the message, not as a notification.
		push("displayText", "Motion at the front door", "type", "7", "info", "{\"fileId\":\"42\"}");

		// Robolectric does not run started activities itself, so the alert screen is built from
		// the intent the push started.
		PPGCMAlertActivity alert = Robolectric.buildActivity(PPGCMAlertActivity.class, nextStartedActivity(PPGCMAlertActivity.class)).setup().get();
		assertTrue(PPGCMAlertActivity.isAlertShowing());
		assertEquals("Motion at the front door", ((TextView) PPGCMAlertActivity.dialog.findViewById(android.R.id.message)).getText().toString());
		// While the alert shows, nothing goes to the status bar.
		assertTrue(notifications().isEmpty());

		click(PPGCMAlertActivity.dialog, DialogInterface.BUTTON_NEGATIVE); // View
		assertTrue(alert.isFinishing());
		// View finishes the alert and reopens the main screen with the videos position and the
		// fileId from the push's info as mediaID.
		Intent videos = nextStartedActivity(PresenceActivity.class);
		assertEquals(2, videos.getIntExtra("position", 0));
		assertEquals("42", videos.getStringExtra("mediaID"));
		PresenceActivity shown = Robolectric.buildActivity(PresenceActivity.class, videos).setup().get();
		// currentFragmentPosition is static, so it shows which tab the rebuilt main screen chose.
		assertEquals(2, PresenceActivity.currentFragmentPosition);
		assertTrue(shown.getFragmentManager().findFragmentById(R.id.fl_presence_content) instanceof VideoPicFragment);
	}

	@Test
	public void backgroundPushesBecomeNotificationsKeptInTheHistory() throws Exception {
		startRegistered();
		// The app must be in the background before the pushes, so they become notifications.
		leaveApp();
		push("displayText", "Back door opened", "type", "1");
		// The wait below lets the clock pass into the next second, so the two pushes arrive in
		// different seconds and their newest-first order in the history does not rest on a tie.
		String first = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		waitFor(() -> !first.equals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())));
		push("displayText", "Garage opened", "type", "1");

		assertEquals(1, notifications().size()); // one notification, showing the latest
		assertEquals("Garage opened", text(notifications().get(0)));
		// Tapping the notification leads to the history screen.
		Intent history = tap(notifications().get(0));
		assertEquals(PPNotificationConfirmListActivity.class.getName(), history.getComponent().getClassName());

		Activity list = Robolectric.buildActivity(PPNotificationConfirmListActivity.class, history).setup().get();
		ListView rows = list.findViewById(R.id.list_notification);
		// Both pushes are kept in the history, though the status bar holds only one notification.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Garage opened", rowText(rows, 0)); // newest first
		assertEquals("Back door opened", rowText(rows, 1));

		// performItemClick passes position 1 and id 1, the older push, which opens its detail
		// dialog.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // show one
		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("Back door opened", ((TextView) shown.findViewById(R.id.tv_message)).getText().toString());
		click(shown, DialogInterface.BUTTON_POSITIVE); // and delete it
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Garage opened", rowText(rows, 0));

		list.findViewById(R.id.btn_clear).performClick(); // delete all
		assertEquals(View.GONE, rows.getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.tv_no_notifications).getVisibility());
		// Clearing the history also removes the posted notification.
		assertTrue(notifications().isEmpty());

		// A fresh history screen from the same intent also shows the empty state, so the deletion
		// reached the database and not only the adapter.
		Activity again = Robolectric.buildActivity(PPNotificationConfirmListActivity.class, history).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.tv_no_notifications).getVisibility());
	}

	@Test
	public void foregroundPushIsNotificationForType10AndWhileAnAlertShows() throws Exception {
		startRegistered();
		push("displayText", "Welcome home", "type", "10");
		// A type "10" push shows no screen even with the app in front; it only posts a
		// notification.
		assertNull(shadowOf(context()).getNextStartedActivity());
		assertEquals("Welcome home", text(notifications().get(0)));

		push("displayText", "Back door opened", "type", "1", "info", "{\"deviceId\":\"door-1\"}"); // info of a type with no screen of its own
		// Building the alert screen makes it count as open, which decides how the next push is
		// handled.
		Robolectric.buildActivity(PPGCMAlertActivity.class, nextStartedActivity(PPGCMAlertActivity.class)).setup();
		push("displayText", "Garage opened", "type", "1"); // the alert is still open
		assertNull(shadowOf(context()).getNextStartedActivity());
		assertEquals("Garage opened", text(notifications().get(0)));
		// Three pushes were sent, but the history table holds two rows.
		assertEquals(2, countHistory());
	}

	@Test
	public void refusedRegistrationLeavesPhoneUnregistered() throws Exception {
		// The call registered under 178 now answers BAD_REQUEST, so the registration is refused.
		server.register(178, false, c -> CloudServer.fail(CloudServer.BAD_REQUEST, "not now"));
		startSignedIn(EMAIL, PASSWORD);
		runPushRegistration(nextStartedService(PPRegistrationIntentService.class));
		// The live map of handlers that DeviceManager keeps; the service's entry leaves it once
		// its answer is handled.
		java.util.Map<?, ?> listeners = ReflectionHelpers.getField(com.ixrovik.virtuoso.device.DeviceManager.getInstance(), "handlers");
		// No flag changes on a refusal, so the handler entry leaving the map is the only sign that
		// the service has processed it.
		waitFor(() -> !listeners.containsKey("PPRegistrationIntentService")); // the service heard the refusal
		assertFalse(PPApp.dataStore.isPushRegistered());
		assertTrue(PushEndpoints.tokens(server, server.findAccount(EMAIL)).isEmpty());
	}

	@Test
	public void pushesAfterSignOutAreDroppedWhenTheTokenCouldNotBeRemoved() throws Exception {
		PresenceActivity main = startRegistered();
		// The handler runs from the server side, and the lambda needs a mutable holder; an
		// AtomicInteger serves both needs.
		java.util.concurrent.atomic.AtomicInteger removals = new java.util.concurrent.atomic.AtomicInteger();
		server.register(179, false, c -> {
			removals.incrementAndGet();
			return CloudServer.fail(CloudServer.BAD_REQUEST, "try later");
		});
		main.findViewById(R.id.tab_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.layout_setting_signout).performClick();
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Waits for exactly one removal attempt before the sign-out result is checked.
		waitFor(() -> removals.get() == 1);
		nextStartedActivity(PPRegisterOrSigninActivity.class);
		// The refused removal leaves this phone's token on the server.
		assertEquals(Collections.singletonList(token()), PushEndpoints.tokens(server, server.findAccount(EMAIL)));

		// The server still reaches the phone, but a signed-out app starts no screen, posts nothing
		// and stores no history.
		push("displayText", "Back door opened", "type", "1");
		assertNull(shadowOf(context()).getNextStartedActivity());
		assertTrue(notifications().isEmpty());
		assertEquals(0, countHistory());
	}

	/** Ann's gateway with a firmware update waiting, known to the app's device list. */
	private void seedGatewayWithFirmwareJob(boolean withJob) {
		// Unlike the other tests, this one creates Ann's account itself, so it must run before
		// startRegistered().
		Account ann = server.getAccount(server.createAccount(EMAIL, PASSWORD, "Ann", "Lee"));
		server.addLocation(ann, "Home");
		// Device and job are added under the server's lock, the same lock job() uses to read them.
		synchronized (server) {
			DeviceEndpoints.addDevice(ann, "gw-1", 10031, "Gateway", true);
			// With false the gateway exists but no job is waiting, the case
			// firmwarePushForUnknownDeviceOrWithoutJobClosesTheScreen needs.
			if (withJob) DeviceEndpoints.addFirmwareJob(ann, "gw-1", "1.0", "1.1");
		}
	}

	private JSONObject job() {
		synchronized (server) {
			// The copy is taken under the lock, so the assertions read a snapshot rather than the
			// server's live record.
			return (JSONObject) server.findAccount(EMAIL).<JSONObject>list("firmwareJobs").get(0).clone();
		}
	}

	@Test
	public void foregroundFirmwarePushAsksAndSchedulesTheUpgradeNow() throws Exception {
		seedGatewayWithFirmwareJob(true);
		startRegistered();
		// The push is sent only once the app's device list knows gw-1, so the upgrade screen can
		// find the gateway.
		waitFor(() -> PPDeviceManager.getInstance().getDeviceById("gw-1") != null);
		push("displayText", "New firmware for your Gateway", "type", "16", "info", "{\"deviceId\":\"gw-1\"}");

		// The upgrade screen asks first, in a dialog that shows the push text.
		Activity upgrade = Robolectric.buildActivity(PPGCMUpgradeActivity.class, nextStartedActivity(PPGCMUpgradeActivity.class)).setup().get();
		android.app.Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("New firmware for your Gateway", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// Taken just before the click, so the job's start time can be checked against it.
		long asked = System.currentTimeMillis();
		click(ask, DialogInterface.BUTTON_POSITIVE); // update now
		waitFor(() -> upgrade.isFinishing());
		// Confirming moves the server's job to status 2.
		assertEquals(2, job().getIntValue("status"));
		long start = job().getLongValue("startDate"); // this minute
		// Accepts any start within the 60000 ms up to the click: with asked = 1,000,030,000, a
		// start of 1,000,020,000 passes, and 1,000,031,000 or 999,970,000 fail.
		assertTrue(start + " vs " + asked, start <= asked && start > asked - 60000);
		// After scheduling, the app opens the firmware jobs screen.
		nextStartedActivity(PPSettingFirmwareJobsActivity.class);
	}

	@Test
	public void backgroundFirmwarePushNotificationSchedulesTheUpgradeWhenTapped() throws Exception {
		seedGatewayWithFirmwareJob(true);
		startRegistered();
		leaveApp();
		push("displayText", "New firmware for your Gateway", "type", "16", "info", "{\"deviceId\":\"gw-1\"}");
		Intent target = tap(notifications().get(0));
		// From the background, the notification leads straight to the upgrade screen.
		assertEquals(PPGCMUpgradeActivity.class.getName(), target.getComponent().getClassName());

		Activity upgrade = Robolectric.buildActivity(PPGCMUpgradeActivity.class, target).setup().get();
		// No dialog is answered here: the upgrade screen reached through the notification
		// schedules the job and finishes on its own.
		waitFor(() -> upgrade.isFinishing());
		assertEquals(2, job().getIntValue("status"));
		nextStartedActivity(PPSettingFirmwareJobsActivity.class);
	}

	@Test
	public void firmwarePushForUnknownDeviceOrWithoutJobClosesTheScreen() throws Exception {
		seedGatewayWithFirmwareJob(false);
		startRegistered();
		waitFor(() -> PPDeviceManager.getInstance().getDeviceById("gw-1") != null);

		push("displayText", "New firmware", "type", "16", "info", "{\"deviceId\":\"gw-9\"}"); // not Ann's
		// The dialog count before the screen opens, so the test can show that no dialog appears
		// for a device Ann doesn't have.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Activity unknown = Robolectric.buildActivity(PPGCMUpgradeActivity.class, nextStartedActivity(PPGCMUpgradeActivity.class)).setup().get();
		waitFor(() -> unknown.isFinishing());
		// The screen finished without asking anything.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		push("displayText", "New firmware", "type", "16", "info", "{\"deviceId\":\"gw-1\"}"); // no job on the server
		Activity refused = Robolectric.buildActivity(PPGCMUpgradeActivity.class, nextStartedActivity(PPGCMUpgradeActivity.class)).setup().get();
		// The user confirms, but with no job on the server the screen just finishes.
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> refused.isFinishing());
		// No firmware jobs screen follows a refused upgrade.
		assertNull(shadowOf(context()).getNextStartedActivity());
	}

	@Test
	public void bootCompletedReachesTheBootReceiver() throws Exception {
		startRegistered();
		// Robolectric delivers this broadcast to receivers declared in the manifest; the app's
		// boot receiver shows the "Power on" toast.
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Power on", ShadowToast.getTextOfLatestToast());
	}

	private static int countHistory() {
		// Counts the rows of the local notification table, the same store the history screen
		// reads.
		android.database.Cursor cursor = com.ixrovik.virtuoso.VirtuosoUtils.getLocalDatabase(context()).getDatabase().rawQuery("SELECT * FROM notification", null);
		try {
			return cursor.getCount();
		} finally {
			// The cursor is closed in finally, so it is released even when getCount throws.
			cursor.close();
		}
	}

	private static String rowText(ListView rows, int position) {
		// The row is drawn anew through getView without a recycled view, so it shows the adapter's
		// current data even if the list has not laid it out.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.tv_message)).getText().toString();
	}
}
