/*
 * Opens the friends screen from the monitoring hub for an account that invited Bob before he had
 * an account. It checks that the list shows Bob by name between the title row and the continue
 * row. It also checks that continue closes the screen without opening another one.
 */
package com.ixrovik.presencepro.monitor;

import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.views.monitor.PPMonitorFriendsActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The monitoring hub's friends row. */
public class MonitorFriendsTest extends MonitorTestBase {

	@Test
	public void friendsRowListsFriendsAndContinueCloses() throws Exception {
		account("MyPlace");
		server.createAccount("bob@example.com", PASSWORD, "Bob", "Ray");
		account.list("invitations").add("bob@example.com"); // invited before Bob had an account
		PPMonitorSettingActivity hub = monitorSettings();
		assertTrue(row(hub, R.id.rv_friends).contains(hub.getString(R.string.place_monitor_friends)));

		hub.findViewById(R.id.rv_friends).performClick();
		PPMonitorFriendsActivity friends = loaded(next(hub, PPMonitorFriendsActivity.class));
		ListView list = friends.findViewById(R.id.lv_friends);
		// the add button, the title row, Bob, continue
		assertEquals(4, list.getAdapter().getCount());
		// Position 2 is Bob's row, and its tv_contact_email view carries his full name.
		assertEquals("Bob Ray", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_contact_email)).getText().toString());

		// Rows are bound straight from the adapter rather than laid out, so the continue button is
		// clicked on a freshly bound view for position 3.
		list.getAdapter().getView(3, null, list).findViewById(R.id.btn_permission_continue).performClick();
		waitFor(() -> friends.isFinishing());
		assertNull(shadowOf(friends).getNextStartedActivity());
	}
}
