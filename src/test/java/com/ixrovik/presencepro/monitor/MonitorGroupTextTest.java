/*
 * Adds, edits and removes SMS subscribers on the group-text screen, checking the server's
 * smsSubscribers list after each save. The seeding and the assertions show that category 0 puts a
 * recipient under all alerts and category 1 under emergency alerts. After each change the screen
 * is brought back and reloaded before its two row layouts are read again, because they are
 * refilled on reload.
 */
package com.ixrovik.presencepro.monitor;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.views.monitor.PPMonitorGroupTextActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorRecipientActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.jupiter.myplace.R;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The group texts: recipients of all alerts and of emergency alerts. */
public class MonitorGroupTextTest extends MonitorTestBase {

	@Test
	public void recipientsAddedEditedAndRemovedInBothCategories() throws Exception {
		account("MyPlace");
		// Bob starts in category 0, so his row is the first one under all alerts.
		subscriber("Bob", "Ray", "15550100001", 0);
		PPMonitorSettingActivity hub = monitorSettings();
		hub.findViewById(R.id.rv_sms_layout).performClick();
		PPMonitorGroupTextActivity groupText = loaded(next(hub, PPMonitorGroupTextActivity.class));
		LinearLayout all = groupText.findViewById(R.id.ll_all_alerts);
		LinearLayout emergency = groupText.findViewById(R.id.ll_emergency_alerts);
		assertTrue(String.join(" ", texts(all.getChildAt(0))).contains("Bob Ray"));

		click(groupText, "Add to emergency alerts");
		PPMonitorRecipientActivity added = next(groupText, PPMonitorRecipientActivity.class);
		fill(added, "Di", "Roe", "555 010 0004");
		click(added, added.getString(R.string.button_save));
		waitFor(() -> added.isFinishing());
		// The spaced digits 555 010 0004 are stored as 15550100004, with category 1 first in the
		// categories array.
		assertEquals(1, subscriber("15550100004").getJSONArray("categories").getIntValue(0));

		back(groupText);
		loaded(groupText);
		assertTrue(String.join(" ", texts(emergency.getChildAt(0))).contains("Di Roe"));
		all.getChildAt(0).performClick();
		PPMonitorRecipientActivity edited = next(groupText, PPMonitorRecipientActivity.class);
		((EditText) edited.findViewById(R.id.et_first_name)).setText("Bobby");
		// Ticking emergency moves Bob to category 1, which empties the all-alerts layout after the
		// reload.
		edited.findViewById(R.id.cb_emergency).performClick();
		click(edited, edited.getString(R.string.button_save));
		waitFor(() -> edited.isFinishing());
		assertEquals("Bobby", subscriber("15550100001").getString("firstName"));
		assertEquals(1, subscriber("15550100001").getJSONArray("categories").getIntValue(0));

		back(groupText);
		loaded(groupText);
		assertEquals(0, all.getChildCount());
		assertEquals(4, emergency.getChildCount()); // two rows, each with its divider
		emergency.getChildAt(0).performClick();
		PPMonitorRecipientActivity removed = next(groupText, PPMonitorRecipientActivity.class);
		// Deleting the first emergency row leaves one row with its divider and a single
		// subscriber.
		click(removed, removed.getString(R.string.delete));
		waitFor(() -> removed.isFinishing());
		back(groupText);
		loaded(groupText);
		assertEquals(2, emergency.getChildCount());
		assertEquals(1, account.list("smsSubscribers").size());
	}

	private static void fill(PPMonitorRecipientActivity screen, String first, String last, String phone) {
		((EditText) screen.findViewById(R.id.et_first_name)).setText(first);
		((EditText) screen.findViewById(R.id.et_last_name)).setText(last);
		((EditText) screen.findViewById(R.id.et_phone_number)).setText(phone);
	}

	/**
	 * Finds a subscriber by stored phone under the server's lock, and fails the test with that
	 * phone in the message when none matches.
	 */
	private JSONObject subscriber(String phone) {
		synchronized (server) {
			for (Object each : account.list("smsSubscribers")) {
				if (phone.equals(((JSONObject) each).getString("phone"))) return (JSONObject) each;
			}
		}
		throw new AssertionError("no subscriber " + phone);
	}
}
