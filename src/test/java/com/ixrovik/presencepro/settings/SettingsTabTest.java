/*
 * Drives the Settings tab of a signed-in PresenceActivity under Robolectric, using the
 * SettingsTestBase helpers to sign in, click rows, read started intents and answer dialogs. The
 * first test clicks each row in turn and checks the intent it starts. It then clears the overlay
 * flags in PPApp.dataStore and checks that confirming the reset dialog restores them. The second
 * test seeds the server account with a device and a firmware job before sign-in, so the app's
 * first fetch already sees the job.
 */
package com.ixrovik.presencepro.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.iap.PPProSecurityIAPActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAboutActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAccountInfoActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFirmwareJobsActivity;
import com.ixrovik.presencepro.views.settings.PPSettingPrivacyPolicyActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.presencepro.views.videos.PPVideoSettingsActivity;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.DeviceEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings tab: each row opens its screen; resetting the help overlays shows them all again; the firmware row shows with jobs. */
public class SettingsTabTest extends SettingsTestBase {

	@Test
	public void rowsOpenTheirScreensAndResetShowsOverlaysAgain() throws Exception {
		// openSettingsTab returns only once the plans row is visible, so the badge can be read at
		// once. A new account has no subscription, so the free badge shows, and with no firmware
		// jobs the firmware row stays GONE.
		PresenceActivity main = openSettingsTab("ann@example.com", "secret");
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_free_user).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_settings_firmware_jobs).getVisibility());

		// rows and screens are parallel arrays: row i must start screens[i], so a new row needs
		// its class at the same index. The feature and problem rows both open
		// PPSettingFeedbackActivity and differ only by the "action" extra checked below.
		int[] rows = { R.id.layout_setting_account, R.id.layout_setting_video, R.id.layout_setting_faq,
				R.id.layout_setting_feature, R.id.layout_setting_problem, R.id.layout_setting_about,
				R.id.layout_setting_termsuse, R.id.layout_setting_policy, R.id.layout_setting_logo };
		Class<?>[] screens = { PPSettingAccountInfoActivity.class, PPVideoSettingsActivity.class, PPSettingFaqActivity.class,
				PPSettingFeedbackActivity.class, PPSettingFeedbackActivity.class, PPSettingAboutActivity.class,
				PPSettingTermsOfUseActivity.class, PPSettingPrivacyPolicyActivity.class, PPProSecurityIAPActivity.class };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			// getNextStartedActivity removes the intent from the queue, so each click is checked
			// against its own intent. The screens themselves are never built.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (rows[i] == R.id.layout_setting_feature) assertEquals("feature", started.getStringExtra("action"));
			if (rows[i] == R.id.layout_setting_problem) assertEquals("problem", started.getStringExtra("action"));
			// The plans row passes the user type, and "Free User" matches the badge shown for this
			// account.
			if (rows[i] == R.id.layout_setting_logo) assertEquals("Free User", started.getStringExtra("userType"));
		}

		// Each flag is set to the opposite of what the reset should restore, so every later
		// assertion proves the reset changed it. The modes help flag is not set here, so its check
		// only shows it is true afterwards.
		PPApp.dataStore.setShowDashboardOverlay(false);
		PPApp.dataStore.setShowRulesOverlay(false);
		PPApp.dataStore.setOverlaysDismissed(true);
		main.findViewById(R.id.btn_reset).performClick();
		// The reset button only asks. The flags change after the positive button, and press idles
		// the main looper so its handler has run before the checks.
		press(waitForMessage(main.getString(R.string.oevrlay_message)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(PPApp.dataStore.shouldShowDashboardOverlay());
		assertTrue(PPApp.dataStore.shouldShowRulesOverlay());
		assertTrue(PPApp.dataStore.shouldShowModesHelpOverlay());
		assertFalse(PPApp.dataStore.isOverlaysDismissed());
	}

	@Test
	public void firmwareJobsRowShowsWhenADeviceHasNewFirmware() throws Exception {
		Account account = server.getAccount(server.createAccount("ann@example.com", "secret", "Ann", "Lee"));
		server.addLocation(account, "Home");
		// The device and job are added while holding the server lock, so server code that locks
		// the same object never reads the account half-changed.
		synchronized (server) {
			DeviceEndpoints.addDevice(account, "gw-1", 10031, "Gateway", true);
			DeviceEndpoints.addFirmwareJob(account, "gw-1", "1.0", "1.1");
		}
		final PresenceActivity main = openSettingsTab("ann@example.com", "secret");
		// The firmware row starts GONE and becomes visible only once the job list arrives, so it
		// is polled rather than checked once.
		waitFor(() -> main.findViewById(R.id.layout_settings_firmware_jobs).getVisibility() == View.VISIBLE);
		PPSettingFirmwareJobsActivity jobs = open(main, R.id.layout_settings_firmware_jobs, PPSettingFirmwareJobsActivity.class);
		// One job was seeded, so the list holds exactly one row.
		assertEquals(1, ((ListView) jobs.findViewById(R.id.lv_firmware_jobs)).getAdapter().getCount());
	}
}
