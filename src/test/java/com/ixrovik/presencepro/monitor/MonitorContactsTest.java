/*
 * Drives the call-tree and self-monitoring contact screens through Robolectric, then checks the
 * server-side JSON those screens wrote. Each test signs in with an account, seeds server data, and
 * opens a screen from the monitoring hub or from the starter kit. It moves between screens with
 * next, back and loaded, and waits on a screen finishing or on a started activity where a screen's
 * work completes later. Phone contacts are seeded through PhoneContacts and chosen by
 * pickFirstPhoneContact, which passes the picker's result back to the calling screen itself.
 */
package com.ixrovik.presencepro.monitor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.views.devices.kit.PPDeviceStartKitActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorCallTreeActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorContactActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorContactAddActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorLocationActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorPlaceContactActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorWelcomeActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call tree's call-center contacts, and the self-monitored contacts picked from the phone. */
public class MonitorContactsTest extends MonitorTestBase {

	/**
	 * Edits Cy's phone, adds Di Roe, then deletes Di, checking after each step that the call
	 * center's contacts array changed in that order.
	 */
	@Test
	public void callTreeContactsEditedAddedAndDeleted() throws Exception {
		account("Avantguard.FPL");
		callCenterContact("Cy", "Moe", "15550100002");
		PPMonitorSettingActivity hub = monitorSettings();
		hub.findViewById(R.id.rv_calltree_layout).performClick();
		PPMonitorCallTreeActivity tree = loaded(next(hub, PPMonitorCallTreeActivity.class));
		LinearLayout rows = tree.findViewById(R.id.ll_contacts);
		// With one contact the row layout holds two children, and Cy Moe's row is the one at index
		// 1.
		assertEquals(2, rows.getChildCount());
		assertTrue(String.join(" ", texts(rows.getChildAt(1))).contains("Cy Moe"));

		rows.getChildAt(1).performClick();
		PPMonitorContactActivity contact = next(tree, PPMonitorContactActivity.class);
		assertEquals("Cy", ((EditText) contact.findViewById(R.id.et_first_name)).getText().toString());
		((EditText) contact.findViewById(R.id.et_phone_number)).setText("5550100003");
		click(contact, "Continue");
		waitFor(() -> contact.isFinishing());
		// The edited ten-digit number is stored with a leading 1, so 5550100003 becomes
		// 15550100003.
		assertEquals("15550100003", contacts().getJSONObject(0).getString("phone"));

		// Returns to the tree and waits for it to reload, so the rows reflect the edit before Add
		// is tapped.
		back(tree);
		loaded(tree);
		click(tree, "Add");
		PPMonitorContactActivity added = next(tree, PPMonitorContactActivity.class);
		((EditText) added.findViewById(R.id.et_first_name)).setText("Di");
		((EditText) added.findViewById(R.id.et_last_name)).setText("Roe");
		((EditText) added.findViewById(R.id.et_phone_number)).setText("(555) 010-0004");
		click(added, "Continue");
		waitFor(() -> added.isFinishing());
		assertEquals(2, contacts().size());
		// Punctuation is dropped and a 1 is prepended, so (555) 010-0004 is stored as 15550100004,
		// appended after Cy.
		assertEquals("15550100004", contacts().getJSONObject(1).getString("phone"));

		back(tree);
		loaded(tree);
		// The added contact's row is the third child, so opening and deleting it must leave only
		// Cy.
		assertEquals(3, rows.getChildCount());
		rows.getChildAt(2).performClick();
		PPMonitorContactActivity third = next(tree, PPMonitorContactActivity.class);
		click(third, third.getString(R.string.delete));
		waitFor(() -> third.isFinishing());
		assertEquals(1, contacts().size());
		assertEquals("Cy", contacts().getJSONObject(0).getString("firstName"));
	}

	/**
	 * Follows first-run setup from the starter kit's Set up later, through welcome and location,
	 * to the first place contact. It picks Eve from the phone and checks that she becomes the
	 * first SMS subscriber.
	 */
	@Test
	public void selfMonitoredContactPickedFromPhone() throws Exception {
		account("MyPlace");
		// Seeds a complete home address, with the state and country ids that the address test gets
		// for New York, so the location screen has an address to continue with.
		home.addrStreet1 = "12 Main St";
		home.addrCity = "Albany";
		home.zip = "12207";
		home.stateId = 2;
		home.countryId = 1;
		PhoneContacts.install();
		PhoneContacts.add("Eve", "Lee", "(555) 010-0005", "eve@example.com");
		PhoneContacts.add("Tom", "Fox", "5550100006", "tom@example.com");
		PPDeviceStartKitActivity kit = starterKit();
		click(kit, "Set up later");
		PPMonitorWelcomeActivity welcome = next(kit, PPMonitorWelcomeActivity.class);
		click(welcome, "Continue");
		// Continue may start the next screen later, so the test polls for a started activity
		// before next takes it.
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		PPMonitorLocationActivity location = loaded(next(welcome, PPMonitorLocationActivity.class));
		click(location, "Continue");
		waitFor(() -> shadowOf(location).peekNextStartedActivity() != null);
		PPMonitorPlaceContactActivity first = next(location, PPMonitorPlaceContactActivity.class);

		pickFirstPhoneContact(first);
		assertEquals("Eve", ((EditText) first.findViewById(R.id.et_first_name)).getText().toString());

		click(first, "Continue");
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		// The first contact's Continue opens the same screen again for the contact at index 1,
		// which is the second slot.
		Intent second = shadowOf(first).getNextStartedActivity();
		assertEquals(PPMonitorPlaceContactActivity.class.getName(), second.getComponent().getClassName());
		assertEquals(1, second.getIntExtra("PLACE_KEY_INDEX_CONTACT", -1));
		JSONObject subscriber = (JSONObject) account.list("smsSubscribers").get(0);
		// The picked number (555) 010-0005 is saved as 15550100005, together with Eve's last name.
		assertEquals("15550100005", subscriber.getString("phone"));
		assertEquals("Lee", subscriber.getString("lastName"));
		assertEquals("7", property("user-proSecurity.OOBEMarker"));
	}

	/**
	 * Picks Eve from the phone on the call-tree add screen and checks that she is appended after
	 * Cy as the second contact, with her number normalised.
	 */
	@Test
	public void callTreeContactPickedFromPhone() throws Exception {
		account("Avantguard.FPL");
		callCenterContact("Cy", "Moe", "15550100002");
		PhoneContacts.install();
		PhoneContacts.add("Eve", "Lee", "5550100005", "eve@example.com");
		PPMonitorSettingActivity hub = monitorSettings();
		hub.findViewById(R.id.rv_calltree_layout).performClick();
		PPMonitorCallTreeActivity tree = loaded(next(hub, PPMonitorCallTreeActivity.class));
		click(tree, "Add");
		PPMonitorContactActivity added = next(tree, PPMonitorContactActivity.class);
		pickFirstPhoneContact(added);
		assertEquals("Lee", ((EditText) added.findViewById(R.id.et_last_name)).getText().toString());

		click(added, "Continue");
		waitFor(() -> added.isFinishing());
		assertEquals(2, contacts().size());
		assertEquals("Eve", contacts().getJSONObject(1).getString("firstName"));
		assertEquals("15550100005", contacts().getJSONObject(1).getString("phone"));
	}

	/** Taps Choose contact on the screen, picks the phone's first contact (Eve Lee) and returns to the screen. */
	private void pickFirstPhoneContact(Activity screen) {
		click(screen, "Choose contact");
		PPMonitorContactAddActivity pick = next(screen, PPMonitorContactAddActivity.class);
		ListView list = pick.findViewById(R.id.lv_contacts);
		// Robolectric doesn't lay out ListView rows by itself, so populateItems creates them and
		// getChildAt(0) then returns a row.
		shadowOf(list).populateItems();
		// The row's texts end with the email, so splitting at " eve@" keeps only the name.
		assertEquals("Eve Lee", String.join(" ", texts(list.getChildAt(0))).split(" eve@")[0]);
		list.getChildAt(0).performClick();
		pick.findViewById(R.id.btn_confirm).performClick();
		// Robolectric doesn't route one activity's result to another, so the picker's result code
		// and intent are delivered to the screen against the request it started.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// Brings the calling screen back to the front so the test can keep working on it.
		back(screen);
	}

	/**
	 * Reads the call center's contacts under the server's lock, the same lock the other
	 * server-reading helpers in these tests take.
	 */
	private JSONArray contacts() {
		synchronized (server) {
			return callCenter().getJSONArray("contacts");
		}
	}
}
