package com.ixrovik.presencepro;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A stored session signs in again on start and opens the main screen on its dashboard. */
public class MainScreenTest extends AppTestBase {

	@Test
	public void storedSessionOpensDashboard() throws Exception {
		PresenceActivity main = startSignedIn("ann@example.com", "secret");
		assertEquals(0, PresenceActivity.currentFragmentPosition);
		assertNotNull(main.getFragmentManager().findFragmentById(com.jupiter.myplace.R.id.fl_presence_content));
	}
}
