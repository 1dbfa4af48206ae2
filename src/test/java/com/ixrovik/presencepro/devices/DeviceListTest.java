/*
 * Checks the devices tab's rows against devices seeded on the server: each row's name, glyph and
 * state, a pull-to-refresh that picks up a device added later, and switching in and out of edit
 * mode. Also checks that a pull while the server is stopped shows a timeout message and keeps the
 * rows. Rows are looked up by device id through the base class's `row`, which gives null for an
 * unlisted device.
 */
package com.ixrovik.presencepro.devices;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.remotecontrol.PPDevicesFragment;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The devices tab lists the place's devices (151/165) with their glyphs, names and states. */
public class DeviceListTest extends DevicesTestBase {

	@Test
	public void listsDevicesRefreshesAndSwitchesEditMode() throws Exception {
		// The door reading `true` is expected to show as the open-entry status.
		addDevice("DOOR-1", 10014, "Front door", true, "doorStatus", "true");
		// Seeded as disconnected, so its row shows a last-connected status rather than a reading,
		// and edit mode offers to delete it.
		addDevice("PLUG-1", 10035, "Lamp plug", false);
		PresenceActivity main = openDevicesTab();

		View door = row(main, "DOOR-1");
		assertEquals("Front door", text(door, R.id.tv_location));
		// The glyph is a character drawn as text, so the thumbnail view is read back through
		// `text` like any TextView.
		assertEquals(PPDeviceManager.getInstance().getIconUnicode("entry"), text(door, R.id.iv_cam_thumbnail));
		assertEquals(main.getString(R.string.status_entry_open), text(door, R.id.tv_sensor_status));
		View plug = row(main, "PLUG-1");
		assertEquals("Lamp plug", text(plug, R.id.tv_location));
		assertEquals(PPDeviceManager.getInstance().getIconUnicode("plug"), text(plug, R.id.iv_cam_thumbnail));
		assertTrue(text(plug, R.id.tv_status), text(plug, R.id.tv_status).startsWith("Last connected"));

		// a device that joined since: a pull on the list asks again (165) and shows it
		addDevice("LEAK-1", 10017, "Sink", true, "waterLeak", "false");
		// The list was loaded before this device existed, so it stays absent until the list is
		// asked again.
		assertNull(row(main, "LEAK-1"));
		SwipeRefreshLayout swipe = main.findViewById(R.id.sr_device_layout);
		pullToRefresh(swipe);
		// Waits for both the new row and the end of the refresh, so the spinner is not still
		// running when the row is checked.
		waitFor(() -> row(main, "LEAK-1") != null && !swipe.isRefreshing());
		assertEquals("Sink", text(row(main, "LEAK-1"), R.id.tv_location));

		// edit offers delete on the disconnected device only; done leaves edit mode
		main.findViewById(R.id.btnedit).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btndone).getVisibility());
		assertEquals(View.VISIBLE, row(main, "PLUG-1").findViewById(R.id.btn_delete).getVisibility());
		assertEquals(View.INVISIBLE, row(main, "DOOR-1").findViewById(R.id.btn_delete).getVisibility());
		main.findViewById(R.id.btndone).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnedit).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btndone).getVisibility());
		assertEquals(View.INVISIBLE, row(main, "PLUG-1").findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void pullWithServerUnreachableShowsTimeoutAndKeepsList() throws Exception {
		addDevice("DOOR-1", 10014, "Front door", true);
		PresenceActivity main = openDevicesTab();
		// Stopping the server after the list has loaded makes the next refresh request fail.
		server.stop();

		SwipeRefreshLayout swipe = main.findViewById(R.id.sr_device_layout);
		pullToRefresh(swipe);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.err_msg_device_timeout), ShadowToast.getTextOfLatestToast());
		// Both the layout's spinner and the fragment's static `isRefreshing` flag must be cleared
		// after the failure.
		assertFalse(swipe.isRefreshing());
		assertFalse(PPDevicesFragment.isRefreshing);
		assertEquals("Front door", text(row(main, "DOOR-1"), R.id.tv_location));
	}
}
