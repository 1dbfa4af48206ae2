/*
 * Opens a device's own screens from its row in the devices tab and checks them against data seeded
 * on the server. addDevice's trailing arguments are name and value pairs of device parameters. The
 * plug test toggles the outlet through the row switch, then opens the device's web page and
 * options; the sensor test opens the local view and its history. The private parameter helper
 * reads values back from the server's stored record.
 */
package com.ixrovik.presencepro.devices;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceLocalViewActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceLocalViewHistoryActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceOptionActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device's own screens from its row: its page and options (170, 200), its local view and history (173), its switch (171). */
public class DeviceDetailsTest extends DevicesTestBase {

	@Test
	public void plugPageOptionsAndSwitch() throws Exception {
		addDevice("PLUG-1", 10035, "Lamp plug", true, "outletStatus", "0", "model", "SP-2", "firmware", "1.4");
		PresenceActivity main = openDevicesTab();

		// the switch turns the plug on and off (171); the list follows what the plug reports
		ToggleButton toggle = row(main, "PLUG-1").findViewById(R.id.tb_on_off);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		toggle.performClick();
		// The change must land on the server before the list is expected to reflect it.
		waitFor(() -> "1".equals(parameter("PLUG-1", "outletStatus")));
		// Advances the main looper's clock by 10 s instead of waiting in real time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the list's silent update
		// The row and its switch are looked up again on every poll rather than reusing toggle.
		waitFor(() -> ((ToggleButton) row(main, "PLUG-1").findViewById(R.id.tb_on_off)).isChecked());
		row(main, "PLUG-1").findViewById(R.id.tb_on_off).performClick();
		waitFor(() -> "0".equals(parameter("PLUG-1", "outletStatus")));

		// the row opens the device's page from the list's detail URL
		row(main, "PLUG-1").performClick();
		PPDeviceWebViewActivity page = next(main, PPDeviceWebViewActivity.class);
		WebView web = page.findViewById(R.id.device_webView);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		// The URL is the server's detail page for this device, with more query parameters after
		// deviceId.
		assertTrue(url, url.startsWith(server.getUrl() + "/devices/detail.html?deviceId=PLUG-1&"));
		// Robolectric's WebView records the URL without loading it, so the page is fetched
		// directly to check that it shows the device's name and model.
		HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = get.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html, html.contains("Lamp plug") && html.contains("model: SP-2"));
		}

		// its options show the model and firmware (170) after the user's temperature unit (200, unset: Fahrenheit)
		page.findViewById(R.id.btnoption).performClick();
		PPDeviceOptionActivity options = next(page, PPDeviceOptionActivity.class);
		waitFor(() -> "SP-2".equals(text(options, R.id.tv_model_value)));
		assertEquals("1.4", text(options, R.id.tv_firmware_value));
		assertEquals("PLUG-1", text(options, R.id.tv_deviceid_value));
		// No unit is stored for the user, and in that case the options show Fahrenheit.
		assertEquals(options.getString(R.string.fahrenheit), text(options, R.id.tv_degree_value));
	}

	@Test
	public void sensorLocalViewAndHistory() throws Exception {
		// doorStatus is given twice, true then false. The later false is the current reading,
		// shown as closed, and both values become history rows.
		addDevice("DOOR-1", 10014, "Front door", true, "batteryLevel", "80", "doorStatus", "true", "doorStatus", "false");
		PresenceActivity main = openDevicesTab();

		row(main, "DOOR-1").performClick();
		PPDeviceLocalViewActivity local = next(main, PPDeviceLocalViewActivity.class);
		// The battery line is filled in only after the data arrives, so the reads below wait for
		// it.
		waitFor(() -> text(local, R.id.tv_battery_level).length() > 0);
		assertEquals("Front door", text(local, R.id.tv_title));
		assertEquals(local.getString(R.string.door_window_sensor_close), text(local, R.id.tv_status));
		assertTrue(text(local, R.id.tv_battery_level), text(local, R.id.tv_battery_level).contains("80%"));

		// the history lists today's door readings (173), newest first
		local.findViewById(R.id.rl_history).performClick();
		PPDeviceLocalViewHistoryActivity history = next(local, PPDeviceLocalViewHistoryActivity.class);
		ListView readings = history.findViewById(R.id.lv_history);
		waitFor(() -> readings.getAdapter() != null);
		assertEquals(2, readings.getAdapter().getCount());
		layout(history);
		String shown = texts(readings);
		// Requiring Closed at a non-negative index before Open also fails when Open is missing,
		// because indexOf then returns -1.
		assertTrue(shown, shown.indexOf("Closed") < shown.indexOf("Open") && shown.indexOf("Closed") >= 0);
	}

	private String parameter(String id, String name) {
		// The first pair with the name wins, so a parameter stored twice returns its first value.
		for (Object p : stored(id).getJSONArray("parameters")) {
			com.alibaba.fastjson.JSONObject pair = (com.alibaba.fastjson.JSONObject) p;
			if (name.equals(pair.getString("name"))) return pair.getString("value");
		}
		return null;
	}
}
