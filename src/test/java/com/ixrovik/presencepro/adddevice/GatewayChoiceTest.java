/*
 * Checks how tapping a sensor row in the add list is routed by the account's gateways. With none,
 * a purchase screen opens carrying the store URL and the device type. Once a gateway is
 * registered, that gateway's screen opens instead. A gateway already holding 32 sensors draws an
 * error dialog and nothing starts. With a second gateway added, a chooser lists both, and the
 * picked one is passed on to pairing.
 */
package com.ixrovik.presencepro.adddevice;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;

import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceAddStartActivity;
import com.ixrovik.presencepro.views.devices.PPGateWayScreenActivity;
import com.ixrovik.presencepro.views.store.PPPurchaseActivity;
import com.ixrovik.server.DeviceEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Which gateway a sensor from the add list joins through, and what happens when none can take it. */
public class GatewayChoiceTest extends AddDeviceTestBase {

	/** Back from the add list to the devices tab, and the add list again. */
	private PPAddDeviceActivity reopenAddList(PPAddDeviceActivity add) throws Exception {
		// Finishing and leaving the add list, then resuming main, puts the devices tab back in
		// front so openAddList starts a fresh add list after server changes.
		add.finish();
		leave(add);
		comeBack(main);
		return openAddList();
	}

	@Test
	public void withoutGatewayOffersOneAndOfflineGatewayOpensItsScreen() throws Exception {
		createAccount(false);
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "Motion Sensor").performClick();
		PPPurchaseActivity purchase = next(add, PPPurchaseActivity.class);
		assertEquals(server.getUrl() + "/products/", purchase.getIntent().getStringExtra("GwStoreURL"));
		assertEquals(10016, purchase.getIntent().getIntExtra("deviceType", 0));

		synchronized (server) {
			// The gateway is added straight on the server under its lock, so the app only sees it
			// once the add list is opened again.
			DeviceEndpoints.addDevice(account, "GW1", 10031, "Gateway", false);
		}
		// comeBackTo resumes the add list that was left for the purchase screen; reopenAddList
		// then finishes it and opens a new one.
		add = reopenAddList(comeBackTo(PPAddDeviceActivity.class));
		addRow(add, "Motion Sensor").performClick();
		Intent gateway = shadowOf(add).getNextStartedActivity();
		assertEquals(PPGateWayScreenActivity.class.getName(), gateway.getComponent().getClassName());
		assertEquals("GW1", gateway.getStringExtra("DeviceID"));
	}

	@Test
	public void fullGatewayIsRefusedAndOfSeveralOneIsChosen() throws Exception {
		createAccount(false);
		addGateway("GW1");
		synchronized (server) {
			// Thirty-two sensors, each pointed at GW1 through proxyId, make GW1 the full gateway
			// the next sensor is refused by.
			for (int i = 0; i < 32; i++) DeviceEndpoints.addDevice(account, "S" + i, 10014, "Door " + i, true).put("proxyId", "GW1");
		}
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "Door/Window Sensor").performClick();
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(add.getString(R.string.out_of_gateway_error), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		// No started activity shows that the refusal stops the flow at the dialog.
		assertNull(shadowOf(add).getNextStartedActivity());
		refused.dismiss();

		addGateway("GW2");
		synchronized (server) {
			DeviceEndpoints.findDevice(account, "GW2").put("desc", "Upstairs gateway");
		}
		add = reopenAddList(add);
		addRow(add, "Door/Window Sensor").performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView gateways = choice.getListView();
		assertEquals(2, gateways.getAdapter().getCount());
		// The chooser's order is not relied on: the row is found by its label, taking position 1
		// whenever row 0 is not it.
		int upstairs = "Upstairs gateway".equals(gateways.getAdapter().getItem(0).toString()) ? 0 : 1;
		assertEquals("Upstairs gateway", gateways.getAdapter().getItem(upstairs).toString());
		// performItemClick goes through the list's item listener as a tap would, with the row
		// index used as both position and id.
		gateways.performItemClick(gateways.getAdapter().getView(upstairs, null, gateways), upstairs, upstairs);
		PPDeviceAddStartActivity pairing = next(add, PPDeviceAddStartActivity.class);
		assertEquals("GW2", pairing.getIntent().getStringExtra("DeviceID"));
	}
}
