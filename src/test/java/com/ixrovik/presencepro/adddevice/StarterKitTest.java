/*
 * Walks the starter-kit path from the dashboard. The kit screen opens for result, and a scanned QR
 * code registers the kit's gateway on the server. Then the gateway coming online and a sensor
 * joining move the kit screens on to naming and a finish screen. openKit must run first, because
 * it creates and signs in the account. scanGateway then needs the kit screen that openKit
 * returned, and the NewDevices helpers change server state that idleUntil and waitFor wait for the
 * app to pick up.
 */
package com.ixrovik.presencepro.adddevice;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;
import com.ixrovik.presencepro.views.devices.kit.PPAddKitContinueActivity;
import com.ixrovik.presencepro.views.devices.kit.PPAddKitDeviceInfoActivity;
import com.ixrovik.presencepro.views.devices.kit.PPAddKitParingActivity;
import com.ixrovik.presencepro.views.devices.kit.PPAddKitSetupActivity;
import com.ixrovik.presencepro.views.devices.kit.PPAddKitSkipActivity;
import com.ixrovik.presencepro.views.devices.kit.PPDeviceStartKitActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorWelcomeActivity;
import com.ixrovik.server.NewDevices;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The starter kit from the dashboard: its gateway's QR code, the gateway online, a sensor joined. */
public class StarterKitTest extends AddDeviceTestBase {

	/**
	 * The account is created with true here, unlike the add-list tests. The kit screen is expected
	 * as an activity started for result with request code 257.
	 */
	private PPDeviceStartKitActivity openKit() throws Exception {
		createAccount(true);
		signIn();
		main.findViewById(R.id.rl_starter_kit).performClick();
		return nextForResult(main, PPDeviceStartKitActivity.class, 257);
	}

	/** Scans the kit's gateway code; the gateway is set up and the pairing screen opens. */
	private PPAddKitParingActivity scanGateway(final PPDeviceStartKitActivity kit, String code) throws Exception {
		click(kit, "Scan");
		// The scan screen is started some time after the tap, so the test waits for it before
		// taking it as the next for-result start.
		waitFor(() -> shadowOf(kit).peekNextStartedActivityForResult() != null);
		PPCameraScanActivity scan = nextForResult(kit, PPCameraScanActivity.class, 257);
		// The kit's code travels in the s query parameter of the URL the scan screen decodes.
		showCode(scan, "https://qr.example/?s=" + code);
		returnResult(scan, kit);
		waitForStart(kit);
		return next(kit, PPAddKitParingActivity.class);
	}

	@Test
	public void kitGatewayAndSensorAreAddedThenMonitoringWelcomes() throws Exception {
		final String gateway = withChecksum("LCGW00BB22-10031-");
		PPDeviceStartKitActivity kit = openKit();
		final PPAddKitParingActivity pairing = scanGateway(kit, gateway);
		// The server takes the type from the code itself: a code containing -10031- is stored with
		// type 10031.
		assertEquals("10031", deviceField(gateway, "type"));

		NewDevices.comeOnline(server, gateway);
		// permitJoining must become true on the gateway after it comes online; only then is the
		// sensor joined.
		idleUntil(() -> "true".equals(parameter(gateway, "permitJoining")));
		assertEquals(pairing.getString(R.string.gateway_connected), ((TextView) pairing.findViewById(R.id.title_paring_gateway)).getText().toString());
		NewDevices.join(server, gateway, 10014, "S9", "Door/Window Sensor");
		idleUntil(() -> shadowOf(pairing).peekNextStartedActivity() != null);

		PPAddKitDeviceInfoActivity info = next(pairing, PPAddKitDeviceInfoActivity.class);
		assertEquals(info.getString(R.string.kit_device_connected) + " " + info.getString(R.string.kit_deviceinfo_title_door_sensor),
				((TextView) info.findViewById(R.id.tv_device_title)).getText().toString());
		click(info, "Continue");
		final PPAddKitSetupActivity setup = next(info, PPAddKitSetupActivity.class);
		final ListView goals = (ListView) setup.findViewById(R.id.lv_scenario);
		waitFor(() -> goals.getAdapter() != null && goals.getAdapter().getCount() > 2);
		((TextView) setup.findViewById(R.id.et_device_name)).setText("Back door");
		click(setup, "Continue");
		waitForStart(setup);
		PPAddKitContinueActivity done = next(setup, PPAddKitContinueActivity.class);
		assertEquals("Back door", deviceField("S9", "desc"));
		// Unlike the add-list flow, newDevice is already false by the time the continue screen
		// shows.
		assertEquals("false", deviceField("S9", "newDevice"));

		click(done, "Finished");
		// Finished closes both the continue screen and the pairing screen behind it, and then
		// starts the monitoring welcome.
		assertTrue(done.isFinishing());
		assertTrue(pairing.isFinishing());
		next(done, PPMonitorWelcomeActivity.class);
	}

	/**
	 * Covers two exits. Cancel during pairing leads to the skip screen, and Set up later on a
	 * fresh kit screen goes straight to the welcome.
	 */
	@Test
	public void pairingSkippedOrKitLaterGoToMonitoringWelcome() throws Exception {
		PPDeviceStartKitActivity kit = openKit();
		PPAddKitParingActivity pairing = scanGateway(kit, withChecksum("LCGW00CC33-10031-"));
		click(pairing, "Cancel");
		PPAddKitSkipActivity skip = next(pairing, PPAddKitSkipActivity.class);
		click(skip, "Set up later");
		assertTrue(skip.isFinishing());
		assertTrue(pairing.isFinishing());
		next(skip, PPMonitorWelcomeActivity.class);

		comeBack(main);
		main.findViewById(R.id.rl_starter_kit).performClick();
		PPDeviceStartKitActivity again = nextForResult(main, PPDeviceStartKitActivity.class, 257);
		click(again, "Set up later");
		assertTrue(again.isFinishing());
		Intent welcome = shadowOf(again).getNextStartedActivity();
		assertEquals(PPMonitorWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// The default given is true, so this passes only if the kit screen put Need_Skip_Setup as
		// false explicitly.
		assertFalse(welcome.getBooleanExtra("Need_Skip_Setup", true));
	}
}
