package com.ixrovik.presencepro.adddevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.remotecontrol.PPDevicesFragment;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceAddStartActivity;
import com.ixrovik.presencepro.views.devices.PPDevicePlaceNameEditActivity;
import com.ixrovik.server.CloudServer;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.NewDevices;
import com.jupiter.myplace.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the add-device flows: signing in, opening the add list and following screens. */
public abstract class AddDeviceTestBase extends AppTestBase {
	protected static final String EMAIL = "ann@example.com";
	/** A loopback network of this run's own for the devices the phone finds on its Wi-Fi, so that two runs at once find only their own. */
	protected static final String LOCAL_NETWORK = "127." + (2 + ProcessHandle.current().pid() % 250) + ".0.";
	protected CloudServer.Account account;
	protected PresenceActivity main;

	/** The signed-in user's account on the stand-in, with the MyPlace service when asked. */
	protected CloudServer.Account createAccount(boolean myPlace) {
		server.addLocation(server.getAccount(server.createAccount(EMAIL, "secret", "Ann", "Lee")), "Home");
		account = server.findAccount(EMAIL);
		if (myPlace) account.services.put("MyPlace", 1);
		return account;
	}

	/** A connected gateway of the place, as the stand-in holds it. */
	protected void addGateway(String id) {
		synchronized (server) {
			DeviceEndpoints.addDevice(account, id, 10031, "Gateway", true);
		}
	}

	/**
	 * Signs in (the account made first when missing) as AppTestBase.startSignedIn does, and shows
	 * the devices tab. Screens here go through their lifecycle as on a phone: one that another
	 * covers is paused and stopped, one that finished is destroyed (so the intro's 30 s restart
	 * timer is gone when a test runs the clock on).
	 */
	protected PresenceActivity signInToDevices() throws Exception {
		signIn();
		main.findViewById(R.id.tab_devices).performClick();
		waitFor(() -> main.findViewById(R.id.btnadd) != null && ((ListView) main.findViewById(R.id.lv_device)).getAdapter() != null
				&& !PPDevicesFragment.isRefreshing);
		// the tab's chained requests (201, 203, 165 again) come back before the test goes on: two
		// device lists answered at once are parsed into one another (reported to the lead)
		long settled = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < settled) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return main;
	}

	/** Signs in as signInToDevices does and stays on the dashboard. */
	protected PresenceActivity signIn() throws Exception {
		if (account == null) createAccount(false);
		PPApp.dataStore.setUserName(EMAIL);
		PPApp.dataStore.setPassword("secret");
		PPApp.dataStore.setLoggedIn(true);
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		final PPIntroActivity intro = start(PPIntroActivity.class, launch);
		waitFor(() -> intro.isFinishing());
		main = next(intro, PresenceActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Starts the screen for the intent, keeping its controller. */
	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The screen goes to the background, or away when it finished. */
	protected void leave(Activity activity) {
		ActivityController<?> controller = controllers.get(activity);
		if (controller == null) return;
		if (!stopped.contains(activity)) {
			controller.pause().stop();
			stopped.add(activity);
		}
		if (activity.isFinishing()) {
			controller.destroy();
			controllers.remove(activity);
		}
	}

	/** The screen comes to the front again, as when the user goes back to it. */
	protected void comeBack(Activity activity) {
		if (stopped.remove(activity)) controllers.get(activity).restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen of the class in the background comes to the front again. */
	protected <T extends Activity> T comeBackTo(Class<T> cls) {
		for (Activity activity : new ArrayList<Activity>(stopped)) {
			if (cls.isInstance(activity) && !activity.isFinishing()) {
				comeBack(activity);
				return cls.cast(activity);
			}
		}
		fail("no " + cls.getSimpleName() + " in the background");
		return null;
	}

	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();
	private final Set<Activity> stopped = new HashSet<Activity>();

	/** Clicks the devices tab's add button and opens the add list once its types are in. */
	protected PPAddDeviceActivity openAddList() throws Exception {
		main.findViewById(R.id.btnadd).performClick();
		final PPAddDeviceActivity add = next(main, PPAddDeviceActivity.class);
		final ListView list = (ListView) add.findViewById(R.id.lv_add_device);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return add;
	}

	/** The code with its checksum: the sum of the characters up to the last dash, in hex. */
	protected static String withChecksum(String seedAndProduct) {
		int sum = 0;
		for (char c : seedAndProduct.toCharArray()) sum += c;
		return seedAndProduct + String.format("%02x", sum);
	}

	/**
	 * The camera shows the code: one preview frame (NV21) whose brightness plane holds it goes to
	 * the scanner's camera (its own field: Robolectric hands out no opened camera).
	 */
	protected void showCode(PPCameraScanActivity scan, String text) throws Exception {
		java.lang.reflect.Field field = PPCameraScanActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** The networks Android's Wi-Fi scan reports, the phone being on the first. */
	protected void wifiFinds(String... ssids) {
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		ScanResult[] results = new ScanResult[ssids.length];
		for (int i = 0; i < ssids.length; i++) {
			results[i] = new ScanResult();
			results[i].SSID = ssids[i];
			results[i].capabilities = "[WPA2-PSK-CCMP][ESS]";
		}
		shadowOf(wifi).setScanResults(Arrays.asList(results));
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setSSID("\"" + ssids[0] + "\"");
		shadowOf(wifi).setConnectionInfo(connection);
	}

	/** Clicks the screen's button that shows the text. */
	protected void click(Activity activity, String text) {
		View button = findButton(activity.getWindow().getDecorView(), text);
		assertNotNull("no button " + text, button);
		button.performClick();
	}

	private static View findButton(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The add list's row whose text is the name; a row is a separator or a type. */
	protected View addRow(PPAddDeviceActivity add, String name) {
		ListView list = (ListView) add.findViewById(R.id.lv_add_device);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.tv_device_name);
			if (text != null && name.equals(text.getText().toString())) return row;
		}
		fail("no row " + name);
		return null;
	}

	/** Builds the activity the screen started last, which must be of the class; the screen leaves. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		shadowOf(from).getNextStartedActivityForResult(); // Robolectric lists each start twice
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		leave(from);
		return start(cls, intent);
	}

	/** As next, for a screen started for a result; its request code must be the one given. */
	protected <T extends Activity> T nextForResult(Activity from, Class<T> cls, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), started);
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		leave(from);
		return start(cls, started.intent);
	}

	/** The finished screen's result goes back to the one that started it, which comes back. */
	protected void returnResult(Activity finished, Activity caller) {
		assertTrue(finished.isFinishing());
		leave(finished);
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		comeBack(caller);
	}

	/**
	 * Runs the main looper a second of its clock at a time, giving the app's workers a moment of
	 * real time between seconds, until the condition holds (at most two minutes of its clock).
	 */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int second = 0; second < 120; second++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		}
		fail("timed out");
	}

	/** Runs the main looper until the condition holds, for at most the real time given. */
	protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Waits until the screen starts another one. */
	protected void waitForStart(final Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
	}

	/** Opens the pairing screen from the add list's row of the type. */
	protected PPDeviceAddStartActivity openPairing(String type) throws Exception {
		PPAddDeviceActivity add = openAddList();
		addRow(add, type).performClick();
		return next(add, PPDeviceAddStartActivity.class);
	}

	/** The device joins the gateway once the pairing screen lets devices join; the naming screen opens. */
	protected PPDevicePlaceNameEditActivity join(final PPDeviceAddStartActivity pairing, final String gateway, int type, String deviceId,
			String desc) throws Exception {
		idleUntil(() -> "true".equals(parameter(gateway, "permitJoining")));
		NewDevices.join(server, gateway, type, deviceId, desc);
		idleUntil(() -> shadowOf(pairing).peekNextStartedActivity() != null);
		return next(pairing, PPDevicePlaceNameEditActivity.class);
	}

	/** The descriptions the devices tab shows now. */
	protected List<String> shownDevices() {
		PPDevicesFragment tab = (PPDevicesFragment) main.getFragmentManager().findFragmentById(R.id.fl_presence_content);
		ListView list = (ListView) tab.getView().findViewById(R.id.lv_device);
		List<String> shown = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
			TextView location = (TextView) adapter.getView(i, null, list).findViewById(R.id.tv_location);
			if (location != null) shown.add(location.getText().toString());
		}
		return shown;
	}

	/** Runs the clock until the devices tab (which refreshes every 10 s) shows the description. */
	protected void waitUntilShown(final String description) throws Exception {
		idleUntil(() -> shownDevices().contains(description));
	}

	/** A parameter of a device on the stand-in, read under its lock. */
	protected String parameter(String deviceId, String name) {
		synchronized (server) {
			JSONObject device = DeviceEndpoints.findDevice(account, deviceId);
			JSONArray parameters = device.getJSONArray("parameters");
			for (int i = 0; i < parameters.size(); i++) {
				if (name.equals(parameters.getJSONObject(i).getString("name"))) return parameters.getJSONObject(i).getString("value");
			}
			return null;
		}
	}

	/** The id of the device the stand-in holds under the description (null when none). */
	protected String deviceNamed(String description) {
		synchronized (server) {
			for (Object device : account.list("devices")) {
				if (description.equals(((JSONObject) device).getString("desc"))) return ((JSONObject) device).getString("id");
			}
			return null;
		}
	}

	/** A field of a device on the stand-in (null when there is no such device). */
	protected String deviceField(String deviceId, String field) {
		synchronized (server) {
			JSONObject device = DeviceEndpoints.findDevice(account, deviceId);
			return device == null ? null : device.getString(field);
		}
	}
}
