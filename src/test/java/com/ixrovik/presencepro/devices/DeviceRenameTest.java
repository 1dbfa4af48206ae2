/*
 * Covers renaming a device three ways. Through its options screen, the result is handed back to
 * the device page and the list catches up on a later update. Through options after the server has
 * dropped the device, the screen stays open. Through the name screen, which is started directly
 * with its extras. Checks read the server's stored `desc`, and `countCalls` counts how many update
 * requests arrive.
 */
package com.ixrovik.presencepro.devices;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceNameEditActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceOptionActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Renaming a device (154): from its options the list takes the new name; an empty name sends nothing. */
public class DeviceRenameTest extends DevicesTestBase {

	@Test
	public void renameFromOptionsShowsInPageAndList() throws Exception {
		addDevice("PLUG-1", 10035, "Lamp plug", true, "outletStatus", "0");
		PresenceActivity main = openDevicesTab();
		row(main, "PLUG-1").performClick();
		PPDeviceWebViewActivity page = next(main, PPDeviceWebViewActivity.class);
		page.findViewById(R.id.btnoption).performClick();
		// The intent is taken by hand instead of through `next`, because it is needed again below
		// to return the options' result to the page.
		Intent toOptions = shadowOf(page).getNextStartedActivity();
		PPDeviceOptionActivity options = Robolectric.buildActivity(PPDeviceOptionActivity.class, toOptions).setup().get();

		((EditText) options.findViewById(R.id.et_device_name)).setText("Desk lamp");
		options.findViewById(R.id.btndone).performClick();
		waitFor(options::isFinishing);
		assertEquals("Desk lamp", stored("PLUG-1").getString("desc"));

		// the page takes the new title from the options' result; the list from its next update
		shadowOf(page).receiveResult(toOptions, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		assertEquals("Desk lamp", text(page, R.id.tv_title));
		// Ten simulated seconds on the main looper let delayed work posted there run before the
		// list row is checked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> "Desk lamp".equals(text(row(main, "PLUG-1"), R.id.tv_location)));
	}

	@Test
	public void renameOfRemovedDeviceKeepsOptionsOpen() throws Exception {
		addDevice("PLUG-1", 10035, "Lamp plug", true);
		PresenceActivity main = openDevicesTab();
		row(main, "PLUG-1").performClick();
		PPDeviceWebViewActivity page = next(main, PPDeviceWebViewActivity.class);
		page.findViewById(R.id.btnoption).performClick();
		PPDeviceOptionActivity options = next(page, PPDeviceOptionActivity.class);
		synchronized (server) {
			// The app still holds the device, but the server no longer does, so the rename request
			// reaches a server without it.
			account.list("devices").clear(); // removed meanwhile, from another phone
		}

		((EditText) options.findViewById(R.id.et_device_name)).setText("Desk lamp");
		options.findViewById(R.id.btndone).performClick();
		// The progress dialog closing marks the end of the request; the extra second lets any
		// posted work run before checking that the screen stays open.
		waitFor(() -> !com.ixrovik.presencepro.CommonDialogs.isProgressShowing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(options.isFinishing());
		// The title still shows the old name after the refused rename.
		assertEquals("Lamp plug", text(options, R.id.tv_title));
	}

	/** Nothing in the app starts the name screen; it is opened here with the extras it reads. */
	@Test
	public void nameScreenRefusesEmptyNameAndSavesName() throws Exception {
		addDevice("DOOR-1", 10014, "Front door", true);
		startSignedIn(EMAIL, PASSWORD);
		// Counting starts here, so only update requests sent from this point on are counted.
		AtomicInteger updates = countCalls(154);
		Intent intent = new Intent(context(), PPDeviceNameEditActivity.class)
				.putExtra("DEVICEID", "DOOR-1").putExtra("TITLE", "Front door").putExtra("DEVICETYPE", "10014");
		PPDeviceNameEditActivity edit = Robolectric.buildActivity(PPDeviceNameEditActivity.class, intent).setup().get();

		EditText name = edit.findViewById(R.id.et_device_name);
		// A name of only spaces is expected to count as empty: the screen shows the input-name
		// message and stays open.
		name.setText("  ");
		edit.findViewById(R.id.btn_back).performClick();
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.input_device_name), shadowOf(message).getMessage().toString());
		assertFalse(edit.isFinishing());
		// One idle second gives any request time to be sent before asserting that none was.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, updates.get());
		assertEquals("Front door", stored("DOOR-1").getString("desc"));

		name.setText("Back door");
		edit.findViewById(R.id.btn_back).performClick();
		waitFor(() -> "Back door".equals(stored("DOOR-1").getString("desc")));
		assertEquals(1, updates.get());
		// Saving from this screen also leaves the server's `newDevice` flag false.
		assertFalse(stored("DOOR-1").getBooleanValue("newDevice"));
	}
}
