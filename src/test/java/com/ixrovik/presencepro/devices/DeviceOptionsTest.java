/*
 * Seeds a thermostat and a Celsius temperature-unit user property, then opens the thermostat's
 * options through its device page. Checks that the options show the unit, and that choosing
 * Fahrenheit updates the screen and writes the value back to the account's user properties. The
 * server's lists are read and written only under the server's lock.
 */
package com.ixrovik.presencepro.devices;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceOptionActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** A device's options read the user's temperature unit (201, then 200) before its parameters (170), and write it back (203). */
public class DeviceOptionsTest extends DevicesTestBase {

	@Test
	public void temperatureUnitFromUserPropertyAndChanged() throws Exception {
		// The model reading `TH-1` later shows that the options screen has loaded the device's
		// parameters.
		addDevice("THERMO-1", 10037, "Hall thermostat", true, "model", "TH-1");
		synchronized (server) {
			// `new JSONObject(true)` makes fastjson keep the keys in insertion order.
			account().list("userProperties").add(new JSONObject(true).fluentPut("name", "ppc.api.user-temperature").fluentPut("value", "C"));
		}
		PresenceActivity main = openDevicesTab();
		row(main, "THERMO-1").performClick();
		PPDeviceWebViewActivity page = next(main, PPDeviceWebViewActivity.class);
		page.findViewById(R.id.btnoption).performClick();
		PPDeviceOptionActivity options = next(page, PPDeviceOptionActivity.class);
		waitFor(() -> "TH-1".equals(text(options, R.id.tv_model_value)));
		assertEquals(View.VISIBLE, options.findViewById(R.id.layout_temp_degree).getVisibility());
		assertEquals(options.getString(R.string.celsius), text(options, R.id.tv_degree_value));

		options.findViewById(R.id.layout_temp_degree).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// `performItemClick` with a null view selects by position alone.
		choice.getListView().performItemClick(null, 0, 0); // Fahrenheit
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> options.getString(R.string.fahrenheit).equals(text(options, R.id.tv_degree_value)));
		synchronized (server) {
			// Scans the account's properties and expects the temperature entry to hold `F`.
			for (Object p : account.list("userProperties")) {
				JSONObject property = (JSONObject) p;
				if (property.getString("name").equals("ppc.api.user-temperature")) assertEquals("F", property.getString("value"));
			}
		}
	}
}
