/*
 * Two tests of the energy meter setup screen, steered by faking the active network through
 * Robolectric's connectivity shadow. On Wi-Fi, a meter started on the loopback network is found.
 * After Okay and a name, the server's account holds it under an id built from the meter's two
 * identifiers. On mobile data the screen shows the join-Wi-Fi prompt instead, and cancelling
 * closes it.
 */
package com.ixrovik.presencepro.adddevice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.devices.PPNameRegisteredDeviceActivity;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.EnergyMeter;

import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPTedDeviceSetupActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The energy meter's setup searches a Wi-Fi subnet for the meter: the scan address setting points
 * it at this machine's loopback network, where the meter stand-in answers.
 */
public class EnergyMeterTest extends AddDeviceTestBase {

	@Test
	public void meterOnTheWifiIsFoundRegisteredAndNamed() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking the active network as Wi-Fi and connected is what separates this test's search
		// path from the Wi-Fi prompt expected in the second test.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The meter is started before sign-in so it is already answering when setup searches; the
		// finally block stops it even when an assertion fails.
		EnergyMeter meter = EnergyMeter.start(LOCAL_NETWORK + "5", "10A2B3", "M4C5D6", "6.1.2");
		try {
			PPApp.dataStore.setEnergyMeterScanAddress(LOCAL_NETWORK + "1");
			signInToDevices();
			PPAddDeviceActivity add = openAddList();
			addRow(add, "Energy Meter").performClick();
			PPTedDeviceSetupActivity setup = next(add, PPTedDeviceSetupActivity.class);
			// Okay turning visible is the signal the test waits on before checking that the
			// success text is shown alongside it.
			waitFor(() -> setup.findViewById(R.id.btn_okay).getVisibility() == View.VISIBLE);
			assertEquals(View.VISIBLE, setup.findViewById(R.id.tv_ted_success).getVisibility());

			setup.findViewById(R.id.btn_okay).performClick();
			PPNameRegisteredDeviceActivity name = next(setup, PPNameRegisteredDeviceActivity.class);
			((EditText) name.findViewById(R.id.et_device_name)).setText("Main panel");
			name.findViewById(R.id.btn_done).performClick();
			waitFor(name::isFinishing);
			// Reading under the server's lock keeps this lookup from overlapping the server thread
			// that handled the registration.
			synchronized (server) {
				// The looked-up id joins the two identifiers the meter was started with, behind a
				// prefix; the type and desc show that registration and the typed name both reached
				// the server.
				JSONObject device = DeviceEndpoints.findDevice(account, "MTU10A2B3-M4C5D6");
				assertEquals(1002, device.getIntValue("type"));
				assertEquals("Main panel", device.getString("desc"));
			}
		} finally {
			meter.stop();
		}
	}

	@Test
	public void phoneOffWifiIsAskedToJoinTheMetersNetwork() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "Energy Meter").performClick();
		PPTedDeviceSetupActivity setup = next(add, PPTedDeviceSetupActivity.class);

		// With mobile data active, only the Wi-Fi text and icon show; tv_plug_gateway and pro are
		// checked as INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, setup.findViewById(R.id.tv_connect_wifi).getVisibility());
		assertEquals(View.VISIBLE, setup.findViewById(R.id.iv_icon_wifi).getVisibility());
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.tv_plug_gateway).getVisibility());
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.pro).getVisibility());
		setup.findViewById(R.id.btncancel).performClick();
		assertTrue(setup.isFinishing());
	}
}
