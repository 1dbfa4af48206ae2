/*
 * Checks that a thermostat joins through the same gateway pairing screen as sensors, after its own
 * instruction screen. That screen receives the gateway id and hides the buy button.
 */
package com.ixrovik.presencepro.adddevice;

import android.view.View;

import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceAddStartActivity;
import com.ixrovik.presencepro.views.devices.PPDevicePlaceNameEditActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostatActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A thermostat is put into pairing mode and joins the place's gateway. */
public class ThermostatTest extends AddDeviceTestBase {

	@Test
	public void thermostatJoinsThroughGateway() throws Exception {
		createAccount(false);
		addGateway("GW1");
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "Thermostat").performClick();
		PPAddThermostatActivity thermostat = next(add, PPAddThermostatActivity.class);
		// The add list passes the place's gateway GW1 to the thermostat screen as GatewayId.
		assertEquals("GW1", thermostat.getIntent().getStringExtra("GatewayId"));
		assertEquals(View.GONE, thermostat.findViewById(R.id.btn_buy).getVisibility()); // no store for it

		thermostat.findViewById(R.id.btn_next).performClick();
		PPDeviceAddStartActivity pairing = next(thermostat, PPDeviceAddStartActivity.class);
		PPDevicePlaceNameEditActivity name = join(pairing, "GW1", 10037, "T1", "Thermostat");
		// The naming screen gets the joined device's id and type 10037 from intent extras. The 0
		// default makes a missing type extra fail the check.
		assertEquals("T1", name.getIntent().getStringExtra("DEVICEID"));
		assertEquals(10037, name.getIntent().getIntExtra("DEVICETYPE", 0));
		// On the server, the thermostat is recorded with the gateway it joined through as its
		// proxy.
		assertEquals("GW1", deviceField("T1", "proxyId"));
	}
}
