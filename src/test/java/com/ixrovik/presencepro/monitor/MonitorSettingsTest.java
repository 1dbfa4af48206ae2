/*
 * Checks the monitoring hub against seeded server data, its Save button, and the place address
 * screen. Tests seed some of: address, subscribers, a call-center contact, codes, a security app
 * and devices, then open the hub and read each row's text. Save raises an alert whose negative
 * button is clicked to go on. The hub then either finishes with setup step 9 recorded or shows an
 * alert naming what is missing. The address tests fill the location screen, pick a state through
 * pickState, and check either the stored home fields or the toast for a bad zip.
 */
package com.ixrovik.presencepro.monitor;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.monitor.PPMonitorLocationActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.presencepro.views.security.PPStateSelectActivity;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.MonitorEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The monitoring settings hub and the place address. */
public class MonitorSettingsTest extends MonitorTestBase {

	@Test
	public void hubFillsRowsFromServerAndSaveFinishesSetup() throws Exception {
		account("Avantguard.FPL");
		home.addrStreet1 = "12 Main St";
		home.addrStreet2 = "Apt 4";
		subscriber("Bob", "Ray", "15550100001", 0);
		callCenterContact("Cy", "Moe", "15550100002");
		callCenter().fluentPut("codeword", "bluebird").fluentPut("permit", "P-77");
		userProperty("numericCode", "1234");
		MonitorEndpoints.addAppInstance(server, account, MonitorEndpoints.SECURITY_BUNDLE);
		DeviceEndpoints.addDevice(account, "door-1", 10014, "Front door", true);

		PPMonitorSettingActivity hub = monitorSettings();
		assertTrue(row(hub, R.id.rv_location_layout).contains("12 Main St, Apt 4"));
		// The SMS row ends with the subscriber count, which is one here.
		assertTrue(row(hub, R.id.rv_sms_layout).endsWith("1"));
		assertTrue(row(hub, R.id.rv_calltree_layout).endsWith("2"));
		// The numeric and verbal codes show as asterisks rather than their values.
		assertTrue(row(hub, R.id.rv_numberic_code).contains("****"));
		assertTrue(row(hub, R.id.rv_verbal_pwd).contains("******"));
		assertTrue(row(hub, R.id.rv_permit_id).contains("P-77"));
		assertTrue(row(hub, R.id.rv_config_permission).contains("Front door"));
		assertEquals(View.VISIBLE, hub.findViewById(R.id.rv_questions).getVisibility());
		assertEquals(View.GONE, hub.findViewById(R.id.iv_codes).getVisibility());

		click(hub, hub.getString(R.string.button_save));
		// Save first shows an alert, and its negative button is the one that lets saving go on.
		AlertDialog addLines = (AlertDialog) ShadowDialog.getLatestDialog();
		addLines.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> hub.isFinishing());
		// Finishing records step 9 both in the local data store and in the user's OOBEMarker
		// property.
		assertEquals(9, PPApp.dataStore.getSetupStep());
		assertEquals("9", property("user-proSecurity.OOBEMarker"));
	}

	@Test
	public void saveTurnsOnASecurityAppNotYetActive() throws Exception {
		account("Avantguard.FPL");
		// The security app is seeded with status 0, and Save is expected to set it to 1.
		JSONObject app = MonitorEndpoints.addAppInstance(server, account, MonitorEndpoints.SECURITY_BUNDLE).fluentPut("status", 0);
		DeviceEndpoints.addDevice(account, "door-1", 10014, "Front door", true);
		DeviceEndpoints.addDevice(account, "leak-1", 10017, "Basement leak", true);
		PPMonitorSettingActivity hub = monitorSettings();
		click(hub, hub.getString(R.string.button_save));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> {
			synchronized (server) {
				// The status is read under the server's lock because the save may still be
				// running.
				return app.getIntValue("status") == 1;
			}
		});
	}

	@Test
	public void saveWithSetupIncompleteNamesWhatIsMissing() throws Exception {
		account("Avantguard.FPL");
		home.addrStreet1 = "12 Main St";
		// Only an address and a subscriber are seeded, with no call-center contact.
		subscriber("Bob", "Ray", "15550100001", 0);
		PPMonitorSettingActivity hub = monitorSettings();
		click(hub, hub.getString(R.string.button_save));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waits for a showing alert whose message is the contact alert string, which names the
		// missing call-center contact.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& hub.getString(R.string.place_monitor_setting_contact_alert).equals(
						((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
		assertTrue(!hub.isFinishing());
		// The hub stays open and the setup step is not set to 9.
		assertTrue(PPApp.dataStore.getSetupStep() != 9);
	}

	@Test
	public void addressSavedAndShownAgain() throws Exception {
		account("Avantguard.FPL");
		PPMonitorSettingActivity hub = monitorSettings();
		// With no address stored, the row shows the not-set text.
		assertTrue(row(hub, R.id.rv_location_layout).contains(hub.getString(R.string.place_monitor_not_set)));
		hub.findViewById(R.id.rv_location_layout).performClick();
		PPMonitorLocationActivity location = loaded(next(hub, PPMonitorLocationActivity.class));
		fill(location, "12 Main St", "Apt 4", "Albany", "12207");
		pickState(location, "New York");
		click(location, "Continue");
		waitFor(() -> location.isFinishing());
		assertEquals("12 Main St", home.addrStreet1);
		assertEquals("12207", home.zip);
		// New York is stored as state id 2 and country id 1, with the US/Eastern time zone.
		assertEquals(2, home.stateId);
		assertEquals(1, home.countryId);
		assertEquals("US/Eastern", home.timezoneId);

		back(hub);
		loaded(hub);
		// Street and unit are joined with a comma on the hub row.
		assertTrue(row(hub, R.id.rv_location_layout).contains("12 Main St, Apt 4"));
		hub.findViewById(R.id.rv_location_layout).performClick();
		PPMonitorLocationActivity again = loaded(next(hub, PPMonitorLocationActivity.class));
		assertEquals("12 Main St", text(again, R.id.et_street_address));
		assertEquals("Albany", text(again, R.id.et_city));
		// The chosen state is shown in tv_country_result.
		assertEquals("New York", text(again, R.id.tv_country_result));
		assertEquals("12207", text(again, R.id.et_zip));
	}

	@Test
	public void badZipGetsTheScreensMessage() throws Exception {
		account("Avantguard.FPL");
		PPMonitorSettingActivity hub = monitorSettings();
		hub.findViewById(R.id.rv_location_layout).performClick();
		PPMonitorLocationActivity location = loaded(next(hub, PPMonitorLocationActivity.class));
		// A four-digit zip, 1220, gets the screen's toast, nothing is stored, and the screen stays
		// open.
		fill(location, "12 Main St", "", "Albany", "1220");
		pickState(location, "New York");
		click(location, "Continue");
		waitFor(() -> ShadowToast.showedToast("Please provide a valid zip code"));
		assertNull(home.addrStreet1);
		assertTrue(!location.isFinishing());
	}

	private static void fill(PPMonitorLocationActivity location, String street, String unit, String city, String zip) {
		((EditText) location.findViewById(R.id.et_street_address)).setText(street);
		((EditText) location.findViewById(R.id.et_unit_no)).setText(unit);
		((EditText) location.findViewById(R.id.et_city)).setText(city);
		((EditText) location.findViewById(R.id.et_zip)).setText(zip);
	}

	/** Opens the state screen from the location screen, picks the state and saves it back. */
	private void pickState(PPMonitorLocationActivity location, String state) throws Exception {
		location.findViewById(R.id.tv_country_result).performClick();
		PPStateSelectActivity select = next(location, PPStateSelectActivity.class);
		// The state spinner may be filled later, so the test waits until the spinner has an
		// adapter.
		waitFor(() -> select.findViewById(R.id.sp_select_state) != null
				&& ((Spinner) select.findViewById(R.id.sp_select_state)).getAdapter() != null);
		Spinner spinner = select.findViewById(R.id.sp_select_state);
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Selects each item equal to the state name, and with unique names that is a single
			// item.
			if (state.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
		}
		// Lets the main looper run pending work after the selection before Save reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		select.findViewById(R.id.btn_save).performClick();
		assertTrue(select.isFinishing());
		// Passes the state screen's result back to the location screen, because Robolectric
		// doesn't deliver results between activities.
		shadowOf(location).receiveResult(shadowOf(location).getNextStartedActivityForResult().intent,
				shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		back(location);
	}

	/**
	 * Returns the text of a TextView found by id on the given screen.
	 */
	private static String text(android.app.Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}
}
