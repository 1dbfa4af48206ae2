/*
 * Drives one pairing run through to the end. A gateway is added and a sensor joins through it. The
 * name typed on the naming screen then heads the goal list as a question. A goal row is tapped and
 * confirmed, and the install screen opened for result shows that goal. The server's device record
 * is checked for the goal id and the cleared new-device flag. Closing the install screen also
 * finishes the goal screen.
 */
package com.ixrovik.presencepro.adddevice;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.views.devices.PPDeviceAddStartActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceHowToInstallActivity;
import com.ixrovik.presencepro.views.devices.PPDevicePlaceNameEditActivity;
import com.ixrovik.presencepro.views.devices.PPScenariosActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What a new device is for: its goal is chosen from the stand-in's goals, stored and explained. */
public class DeviceGoalTest extends AddDeviceTestBase {

	@Test
	public void chosenGoalIsStoredAndItsInstallationShown() throws Exception {
		createAccount(false);
		addGateway("GW1");
		signInToDevices();
		PPDeviceAddStartActivity pairing = openPairing("Leak Detector");
		// join hands back the naming screen once the sensor has joined through GW1; the text set
		// next replaces the name the screen filled in.
		PPDevicePlaceNameEditActivity name = join(pairing, "GW1", 10017, "L1", "Leak Detector");
		((TextView) name.findViewById(R.id.et_device_name)).setText("Basement leak");
		name.findViewById(R.id.btn_next).performClick();
		// The click only requests the next screen; waitForStart lets that start complete before
		// next() looks it up.
		waitForStart(name);
		final PPScenariosActivity goals = next(name, PPScenariosActivity.class);
		assertEquals("Basement leak?", ((TextView) goals.findViewById(R.id.tv_device_name)).getText().toString());

		final ListView list = (ListView) goals.findViewById(R.id.lv_scenario);
		// The adapter count includes header and footer views, so the wait ends only when exactly
		// two goal rows are loaded on top of them.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + list.getHeaderViewsCount() + list.getFooterViewsCount());
		ListAdapter adapter = list.getAdapter();
		// Adapter positions begin with the headers, so the second goal row sits at header count
		// plus one (position 1 with no headers).
		int waterHeater = list.getHeaderViewsCount() + 1;
		assertEquals("Water heater", ((TextView) adapter.getView(waterHeater, null, list).findViewById(R.id.tv_scenario)).getText().toString());
		adapter.getView(waterHeater, null, list).performClick();
		goals.findViewById(R.id.btnnext).performClick();
		waitForStart(goals);

		PPDeviceHowToInstallActivity install = nextForResult(goals, PPDeviceHowToInstallActivity.class, 3115);
		assertEquals("12", deviceField("L1", "goalId"));
		assertEquals("false", deviceField("L1", "newDevice"));
		assertEquals("Water heater", ((TextView) install.findViewById(R.id.tv_goal)).getText().toString());
		assertTrue(((TextView) install.findViewById(R.id.tv_installation)).getText().toString().contains("next to the water heater"));
		install.findViewById(R.id.btn_done).performClick();
		returnResult(install, goals);
		assertTrue(goals.isFinishing());
	}
}
