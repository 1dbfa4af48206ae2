/*
 * Drives the monitoring setup from the dashboard's starter kit for an account with the
 * "Avantguard.FPL" service, and checks both ways out of the welcome screen. The MonitorTestBase
 * helpers sign in, reach the starter kit and build each screen a click started. After each choice
 * the test checks the setup step kept in PPApp.dataStore and, after Continue, the user property
 * the server holds.
 */
package com.ixrovik.presencepro.monitor;

import android.content.Intent;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.devices.kit.PPDeviceStartKitActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorLocationActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorWelcomeActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The monitoring setup from the dashboard's starter kit: welcome, and the settings hub. */
public class MonitorSetupTest extends MonitorTestBase {

	@Test
	public void welcomeLaterOpensSettingsAndContinueStartsSetup() throws Exception {
		account("Avantguard.FPL");
		PPDeviceStartKitActivity kit = starterKit();
		click(kit, "Set up later");
		// peek leaves the intent queued, so next() below can still consume it; the saved copy is
		// used later to rebuild a welcome screen.
		Intent welcomeIntent = shadowOf(kit).peekNextStartedActivity();
		PPMonitorWelcomeActivity welcome = next(kit, PPMonitorWelcomeActivity.class);
		assertEquals(welcome.getString(R.string.place_professional_monitoring),
				((TextView) welcome.findViewById(R.id.tv_welcome_title)).getText().toString());

		click(welcome, "Later");
		next(welcome, PPMonitorSettingActivity.class);
		assertTrue(welcome.isFinishing());
		// Later opens the settings hub and finishes the welcome screen without moving the setup
		// step past 0.
		assertEquals(0, PPApp.dataStore.getSetupStep());

		// The first welcome screen finished on Later, so a fresh one is built from the same
		// starting intent to try Continue.
		welcome = Robolectric.buildActivity(PPMonitorWelcomeActivity.class, welcomeIntent).setup().get();
		click(welcome, "Continue");
		// Continue stores step 1 asynchronously, so the test polls for it before reading the next
		// started screen.
		waitFor(() -> PPApp.dataStore.getSetupStep() == 1);
		Intent location = shadowOf(welcome).getNextStartedActivity();
		assertEquals(PPMonitorLocationActivity.class.getName(), location.getComponent().getClassName());
		assertTrue(location.getBooleanExtra("PLACE_KEY_IS_SETUP", false));
		assertEquals("1", property("user-proSecurity.OOBEMarker"));
	}
}
