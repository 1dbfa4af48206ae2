/*
 * Deletes devices through the devices tab's edit mode and checks the result on the server and in
 * the list. A deleted device leaves the list once the list is fetched again. A device already gone
 * on the server gives a timeout toast, and the other device stays.
 */
package com.ixrovik.presencepro.devices;

import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.remotecontrol.PPDevicesFragment;
import com.ixrovik.server.DeviceEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Deleting a device from the list's edit mode (155). */
public class DeviceDeleteTest extends DevicesTestBase {

	@Test
	public void deletedDeviceLeavesList() throws Exception {
		addDevice("LEAK-1", 10017, "Sink", false);
		addDevice("DOOR-1", 10014, "Front door", true);
		PresenceActivity main = openDevicesTab();

		// Counting starts before the delete, so only list requests made after it are counted.
		AtomicInteger lists = countCalls(165);
		main.findViewById(R.id.btnedit).performClick();
		row(main, "LEAK-1").findViewById(R.id.btn_delete).performClick();
		confirm();
		waitFor(() -> stored("LEAK-1") == null);
		// isRefreshing must also be false, so the rows checked below come from the finished
		// refresh.
		waitFor(() -> lists.get() >= 1 && !PPDevicesFragment.isRefreshing); // the list asked again after the removal
		assertNull(row(main, "LEAK-1"));
		assertEquals("Front door", text(row(main, "DOOR-1"), R.id.tv_location));
	}

	@Test
	public void deviceGoneMeanwhileShowsFailure() throws Exception {
		addDevice("LEAK-1", 10017, "Sink", false);
		addDevice("DOOR-1", 10014, "Front door", true);
		PresenceActivity main = openDevicesTab();
		synchronized (server) {
			// The device is removed under the server's lock while the app's list still shows it,
			// so the delete request finds nothing.
			account.list("devices").remove(DeviceEndpoints.findDevice(account, "LEAK-1"));
		}

		main.findViewById(R.id.btnedit).performClick();
		row(main, "LEAK-1").findViewById(R.id.btn_delete).performClick();
		confirm();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.err_msg_device_timeout), ShadowToast.getTextOfLatestToast());
		// The failed delete leaves the other device on the server.
		assertNotNull(stored("DOOR-1"));
	}
}
