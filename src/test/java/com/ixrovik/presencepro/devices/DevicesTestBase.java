package com.ixrovik.presencepro.devices;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.server.CloudServer;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.jupiter.myplace.R;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the devices tab's tests: a signed-in account with devices, the list's rows, the next screen. */
public abstract class DevicesTestBase extends AppTestBase {
	protected static final String EMAIL = "ann@example.com", PASSWORD = "secret";

	protected CloudServer.Account account;

	/** The signed-in user's account with its place, to seed devices into before the app starts. */
	protected CloudServer.Account account() {
		if (account == null) {
			account = server.getAccount(server.createAccount(EMAIL, PASSWORD, "Ann", "Lee"));
			server.addLocation(account, "Home");
		}
		return account;
	}

	protected JSONObject addDevice(String id, int type, String desc, boolean connected, String... readings) {
		synchronized (server) {
			JSONObject device = DeviceEndpoints.addDevice(account(), id, type, desc, connected);
			for (int i = 0; i + 1 < readings.length; i += 2) DeviceEndpoints.report(account, id, readings[i], readings[i + 1]);
			return device;
		}
	}

	/** Counts the calls of the request id that reach the stand-in (its endpoint still answers them). */
	protected java.util.concurrent.atomic.AtomicInteger countCalls(int reqid) {
		java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();
		CloudServer.Endpoint endpoint = server.endpoint(reqid);
		server.register(reqid, false, call -> {
			calls.incrementAndGet();
			return endpoint.answer(call);
		});
		return calls;
	}

	/** The positive button of the confirmation dialog shown last. */
	protected static void confirm() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The stand-in's record of the device, or null. */
	protected JSONObject stored(String id) {
		synchronized (server) {
			JSONObject device = DeviceEndpoints.findDevice(account, id);
			return device == null ? null : (JSONObject) device.clone();
		}
	}

	/** Starts the app signed in and opens the devices tab once its list has rows. */
	protected PresenceActivity openDevicesTab() throws Exception {
		account();
		final PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		main.findViewById(R.id.tab_devices).performClick();
		waitFor(() -> {
			ListView list = main.findViewById(R.id.lv_device);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
		});
		loaded(main); // no list asked now can answer after a later change
		layout(main);
		return main;
	}

	protected static ListView deviceList(Activity main) {
		return main.findViewById(R.id.lv_device);
	}

	/** The laid-out row of the device in the list, or null when it is not listed. */
	protected static View row(Activity main, String deviceId) {
		layout(main);
		ListView list = deviceList(main);
		for (int k = 0; k < list.getChildCount(); k++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + k);
			if (item instanceof PPDeviceInfoModel && deviceId.equals(((PPDeviceInfoModel) item).sDeviceId)) return list.getChildAt(k);
		}
		return null;
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The visible texts under the view, in order. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	protected static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
	}

	/** Builds the screen the activity started last, which must be of the class. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		layout(activity);
		return activity;
	}

	/** What a pull on the list does: the layout's refresh listener runs. */
	protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}
}
