/*
 * Covers the dryer lint alert setup, whose Wi-Fi step lists the scanned networks plus one extra
 * row. A pending-setup flag in the data store is set when the first step moves on and cleared when
 * a network is picked. A fresh launch with the flag still set goes straight back to the Wi-Fi
 * step. Picking the sensor's own network lets step 4 verify a device the server already knows.
 * With the current network kept instead, the unknown sensor ends up registered as type 130 and no
 * Okay is offered.
 */
package com.ixrovik.presencepro.adddevice;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep1Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertWifiStep1Activity;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertWifiStep4Activity;
import com.ixrovik.server.DeviceEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Wi-Fi lint alert: its network is picked from what the phone's Wi-Fi scan finds, then verified. */
public class LintAlertTest extends AddDeviceTestBase {
	/**
	 * Serves both as a scanned network name and as the device id: step 4 receives the picked SSID
	 * as its deviceId.
	 */
	private static final String SENSOR = "LintAlert-0A1B";

	/** From the add list's lint alert row through its first step to the Wi-Fi list, scanned. */
	private PPAddLintAlertWifiStep1Activity openWifiStep() throws Exception {
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "Dryer Lint Alert").performClick();
		PPAddLintAlertStep1Activity step1 = next(add, PPAddLintAlertStep1Activity.class);
		step1.findViewById(R.id.btn_next).performClick();
		// The flag is asserted right after Next so that pick can later show it cleared.
		assertTrue(PPApp.dataStore.isLintAlertSetupPending());
		PPAddLintAlertWifiStep1Activity wifiStep = next(step1, PPAddLintAlertWifiStep1Activity.class);
		// The scan broadcast plus an idle main looper fills the Wi-Fi list before callers read it.
		context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return wifiStep;
	}

	/** Taps the network's row in the Wi-Fi list (none: the one checked stays) and Next. */
	private PPAddLintAlertWifiStep4Activity pick(PPAddLintAlertWifiStep1Activity wifiStep, String ssid) {
		ListView list = (ListView) wifiStep.findViewById(R.id.lv_wifi);
		ListAdapter adapter = list.getAdapter();
		// Each row is built, and only the one whose SSID label matches has its rl_connected_ssid
		// area tapped; with ssid null nothing is tapped and the preselected network stays.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (ssid != null && ssid.equals(((TextView) row.findViewById(R.id.tv_ssid)).getText().toString())) {
				row.findViewById(R.id.rl_connected_ssid).performClick();
			}
		}
		wifiStep.findViewById(R.id.btn_next).performClick();
		// Picking clears the pending flag, so a relaunch after this point no longer returns to the
		// Wi-Fi step.
		assertFalse(PPApp.dataStore.isLintAlertSetupPending());
		return next(wifiStep, PPAddLintAlertWifiStep4Activity.class);
	}

	@Test
	public void sensorNetworkIsPickedAndSensorVerified() throws Exception {
		createAccount(false);
		synchronized (server) {
			// Registered before the app opens, so step 4 finds a known device to verify.
			DeviceEndpoints.addDevice(account, SENSOR, 130, "Dryer Lint Alert", true); // on the place's Wi-Fi already
		}
		wifiFinds("Home", SENSOR, "Neighbour");
		PPAddLintAlertWifiStep1Activity wifiStep = openWifiStep();
		ListView list = (ListView) wifiStep.findViewById(R.id.lv_wifi);
		// Three scanned networks plus the extra row make four.
		assertEquals(4, list.getAdapter().getCount()); // and the "other" row

		final PPAddLintAlertWifiStep4Activity step4 = pick(wifiStep, SENSOR);
		assertEquals(SENSOR, step4.getIntent().getStringExtra("deviceId"));
		// Okay becoming visible marks the end of verification; the verified text is checked after
		// it.
		waitFor(() -> step4.findViewById(R.id.btn_okay).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, step4.findViewById(R.id.tv_device_verified).getVisibility());
		step4.findViewById(R.id.btn_okay).performClick();
		assertTrue(step4.isFinishing());
		// One tap on Okay closes both step 4 and the Wi-Fi step beneath it.
		assertTrue(wifiStep.isFinishing());
	}

	@Test
	public void sensorUnknownToServerIsRegisteredAsLintAlert() throws Exception {
		createAccount(false);
		wifiFinds(SENSOR, "Home");
		PPAddLintAlertWifiStep1Activity wifiStep = openWifiStep();
		// null taps no row, so the network checked by default is used, and the server has no
		// device for SENSOR yet.
		final PPAddLintAlertWifiStep4Activity step4 = pick(wifiStep, null); // the network the phone is on
		// deviceField gives null until the server holds the device, so this waits for the
		// registration.
		waitFor(() -> deviceField(SENSOR, "type") != null); // 8 s after the first check
		assertEquals("130", deviceField(SENSOR, "type"));
		// After registration alone, Okay is expected to stay GONE.
		assertEquals(View.GONE, step4.findViewById(R.id.btn_okay).getVisibility());
	}

	@Test
	public void appRestartedDuringSetupReturnsToWifiStep() throws Exception {
		createAccount(false);
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "Dryer Lint Alert").performClick();
		PPAddLintAlertStep1Activity step1 = next(add, PPAddLintAlertStep1Activity.class);
		step1.findViewById(R.id.btn_next).performClick();
		// Both the started intent and its for-result record are consumed here, so neither is left
		// over when the relaunch below is checked.
		assertEquals(PPAddLintAlertWifiStep1Activity.class.getName(), shadowOf(step1).getNextStartedActivity().getComponent().getClassName());
		shadowOf(step1).getNextStartedActivityForResult();

		// the app starts again (as when the phone's network change restarts it)
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		// Starting the intro screen with the package's launch intent mimics a cold start; the
		// pending flag is still set, so the intro is expected to open the Wi-Fi step.
		PPIntroActivity intro = start(PPIntroActivity.class, launch);
		waitForStart(intro);
		next(intro, PPAddLintAlertWifiStep1Activity.class);
	}
}
