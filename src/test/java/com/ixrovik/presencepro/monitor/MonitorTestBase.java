package com.ixrovik.presencepro.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.appaccess.KeypadSoundManager;
import com.ixrovik.presencepro.views.devices.kit.PPDeviceStartKitActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.server.CloudServer;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.jupiter.myplace.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the monitoring tests: an account with a monitoring service, the way to its screens. */
public abstract class MonitorTestBase extends AppTestBase {
	protected static final String EMAIL = "ann@example.com", PASSWORD = "secret";

	protected CloudServer.Account account;
	protected CloudServer.Location home;
	/** The main screen of the last sign-in. */
	protected PresenceActivity main;

	@Before
	public void clearState() throws Exception {
		CommonDialogs.hideProgressDialog();
		AddContactsState.getInstance().reset();
		// the keypad sounds' worker thread ends with the test before
		java.lang.reflect.Field sounds = KeypadSoundManager.class.getDeclaredField("instance");
		sounds.setAccessible(true);
		sounds.set(null, null);
		// the keypad sounds (short tones in assets/voices) play as 100 ms media
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** An account with one place and the named service ("Avantguard.FPL" professional, "MyPlace" self-monitored). */
	protected void account(String service) {
		account = server.getAccount(server.createAccount(EMAIL, PASSWORD, "Ann", "Lee"));
		home = server.addLocation(account, "Home");
		account.services.put(service, 1);
	}

	/** Signs in and opens Settings on the main screen. */
	protected PresenceActivity settingsTab() throws Exception {
		main = startSignedIn(EMAIL, PASSWORD);
		// the dashboard's first answers (user info, devices) close whatever progress dialog is up
		loaded(main);
		main.findViewById(R.id.tab_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Signs in, taps Settings and monitoring, and returns the monitoring settings once loaded. */
	protected PPMonitorSettingActivity monitorSettings() throws Exception {
		settingsTab();
		main.findViewById(R.id.layout_setting_monitor).performClick();
		return loaded(next(main, PPMonitorSettingActivity.class));
	}

	/**
	 * Signs in and taps the dashboard's starter-kit row, the one way into the monitoring setup.
	 * The row shows only while the place has no devices.
	 */
	protected PPDeviceStartKitActivity starterKit() throws Exception {
		main = startSignedIn(EMAIL, PASSWORD);
		waitFor(() -> !PPDeviceManager.getInstance().getDevices().isEmpty());
		View row = main.findViewById(R.id.rl_starter_kit);
		assertEquals(View.VISIBLE, row.getVisibility());
		row.performClick();
		return next(main, PPDeviceStartKitActivity.class);
	}

	private final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();

	/**
	 * Runs the screen the activity started last, from the intent it started it with; the screen
	 * it covers is paused, as Android pauses it.
	 */
	protected <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<?> covered = screens.get(from);
		if (covered != null && !from.isFinishing()) covered.pause();
		ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
		screens.put(started.get(), started);
		return started.get();
	}

	/** Returns to a paused screen: the finished screens above it go away and it resumes. */
	protected void back(Activity screen) {
		for (Map.Entry<Activity, ActivityController<?>> e : new ArrayList<>(screens.entrySet())) {
			if (e.getKey().isFinishing()) {
				e.getValue().pause().stop().destroy();
				screens.remove(e.getKey());
			}
		}
		screens.get(screen).resume();
	}

	/** The view under root whose text is the given one. */
	protected static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static final int[] KEYS = { R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4,
			R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9 };

	/** Types the digits on a keypad (a code screen or a keypad dialog). */
	protected static void press(View keypad, String digits) {
		for (char digit : digits.toCharArray()) keypad.findViewById(KEYS[digit - '0']).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity screen, String text) {
		View button = withText(screen.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " on " + screen.getClass().getSimpleName(), button);
		button.performClick();
	}

	/** All texts shown under root, in order. */
	protected static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root instanceof TextView && root.getVisibility() == View.VISIBLE) texts.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return texts;
	}

	/** What a row shows: its texts joined by " | ". */
	protected static String row(Activity screen, int id) {
		return String.join(" | ", texts(screen.findViewById(id)));
	}

	/** A subscriber of the group texts, as the stand-in keeps it. */
	protected void subscriber(String first, String last, String phone, int category) {
		account.list("smsSubscribers").add(new com.alibaba.fastjson.JSONObject(true).fluentPut("firstName", first).fluentPut("lastName", last)
				.fluentPut("phone", phone).fluentPut("status", 1).fluentPut("categories", new com.alibaba.fastjson.JSONArray().fluentAdd(category)));
	}

	/** The call center as the stand-in keeps it (read by 136, written by 137). */
	protected com.alibaba.fastjson.JSONObject callCenter() {
		if (account.list("callCenter").isEmpty()) {
			account.list("callCenter").add(new com.alibaba.fastjson.JSONObject(true).fluentPut("status", 1).fluentPut("alertStatus", 0)
					.fluentPut("codeword", null).fluentPut("permit", null).fluentPut("contacts", new com.alibaba.fastjson.JSONArray()));
		}
		return (com.alibaba.fastjson.JSONObject) account.list("callCenter").get(0);
	}

	protected void callCenterContact(String first, String last, String phone) {
		callCenter().getJSONArray("contacts").add(new com.alibaba.fastjson.JSONObject(true).fluentPut("firstName", first)
				.fluentPut("lastName", last).fluentPut("phone", phone));
	}

	/** A user property as the stand-in keeps it. */
	protected void userProperty(String name, String value) {
		account.list("userProperties").add(new com.alibaba.fastjson.JSONObject(true).fluentPut("name", "ppc.api." + name).fluentPut("value", value));
	}

	protected String property(String name) {
		synchronized (server) {
			for (Object each : account.list("userProperties")) {
				com.alibaba.fastjson.JSONObject property = (com.alibaba.fastjson.JSONObject) each;
				if (("ppc.api." + name).equals(property.getString("name"))) return property.getString("value");
			}
		}
		return null;
	}
}
