/*
 * Drives the add-device flow for sensors that join through a gateway, using the test server. Each
 * test builds an account with gateway GW1, signs in to the devices tab and opens the pairing
 * screen. The join helper then makes a device appear on the gateway and returns the naming screen.
 * Checks cover both sides: on the app, screen text and started activities; on the server, device
 * fields and gateway parameters such as permitJoining.
 */
package com.ixrovik.presencepro.adddevice;

import android.os.Looper;
import android.widget.TextView;

import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceAddStartActivity;
import com.ixrovik.presencepro.views.devices.PPDevicePlaceNameEditActivity;
import com.ixrovik.presencepro.views.devices.PPScenariosActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A sensor joins through the place's gateway while the add screen lets devices join. */
public class SensorPairingTest extends AddDeviceTestBase {

	/**
	 * This is the full path. The row is opened as Door/Window Sensor, but the intro title uses
	 * Entry Sensor. The typed name must reach the server's desc field by the time the scenarios
	 * screen starts.
	 */
	@Test
	public void sensorJoinsIsNamedAndShownInDeviceList() throws Exception {
		createAccount(false);
		addGateway("GW1");
		signInToDevices();
		final PPDeviceAddStartActivity pairing = openPairing("Door/Window Sensor");
		assertEquals("Add an Entry Sensor", ((TextView) pairing.findViewById(R.id.tv_intro_title)).getText().toString());

		PPDevicePlaceNameEditActivity name = join(pairing, "GW1", 10014, "S1", "Door/Window Sensor");
		assertEquals("false", parameter("GW1", "permitJoining")); // the pairing screen went away

		((TextView) name.findViewById(R.id.et_device_name)).setText("Front door");
		name.findViewById(R.id.btn_next).performClick();
		waitForStart(name);
		next(name, PPScenariosActivity.class);
		assertEquals("Front door", deviceField("S1", "desc"));

		// back on the list: a new device shows under its kind's name and is marked seen; then under its own
		comeBack(main);
		waitUntilShown("Entry Sensor");
		// The list first shows the kind's name while newDevice is still true on the server. Only
		// after the device is marked seen does the row switch to the user's name, so these three
		// waits must stay in this order.
		idleUntil(() -> "false".equals(deviceField("S1", "newDevice")));
		waitUntilShown("Front door");
	}

	@Test
	public void gatewayGoneBeforePairingLeavesScreenWaiting() throws Exception {
		createAccount(false);
		addGateway("GW1");
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		// The gateway is removed under the server's lock after the add list has loaded. The app
		// therefore still shows the row and opens pairing when it is tapped.
		synchronized (server) {
			account.list("devices").clear(); // removed from another phone meanwhile
		}
		addRow(add, "Motion Sensor").performClick();
		final PPDeviceAddStartActivity pairing = next(add, PPDeviceAddStartActivity.class);

		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // permitJoining goes out, and fails
		// A real sleep lets the failed reply reach the app off the main looper before simulated
		// time moves on again.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS); // no device-list poll follows
		assertEquals("Add a Motion Sensor", ((TextView) pairing.findViewById(R.id.tv_intro_title)).getText().toString());
		assertNull(shadowOf(pairing).peekNextStartedActivity());
	}

	/**
	 * With the devices package instrumented, the join window runs out in looper time, so idleUntil
	 * reaches the error without real waiting. Tapping the retry line must restore the intro title
	 * and let a later join succeed.
	 */
	@Test
	@Config(instrumentedPackages = "com.ixrovik.presencepro.views.devices") // its wall clock is the looper's
	public void noSensorWithinJoinWindowShowsErrorAndRetries() throws Exception {
		createAccount(false);
		addGateway("GW1");
		signInToDevices();
		final PPDeviceAddStartActivity pairing = openPairing("Door/Window Sensor");
		final TextView title = (TextView) pairing.findViewById(R.id.tv_intro_title);

		idleUntil(() -> title.getText().toString().equals(pairing.getString(R.string.place_device_connection_error)));
		assertEquals(pairing.getString(R.string.place_device_bottom_remind_pull_retry),
				((TextView) pairing.findViewById(R.id.tv_device_remind)).getText().toString());

		pairing.findViewById(R.id.tv_device_remind).performClick();
		assertEquals("Add an Entry Sensor", title.getText().toString());
		join(pairing, "GW1", 10014, "S1", "Door/Window Sensor");
	}
}
