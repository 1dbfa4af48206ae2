package com.ixrovik.presencepro.adddevice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPTedDeviceSetupActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The energy meter's setup searches the phone's Wi-Fi subnet for the meter, which a test must not
 * do (it would reach real hosts): only the screen for a phone off Wi-Fi runs here.
 */
public class EnergyMeterTest extends AddDeviceTestBase {

	@Test
	public void phoneOffWifiIsAskedToJoinTheMetersNetwork() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "Energy Meter").performClick();
		PPTedDeviceSetupActivity setup = next(add, PPTedDeviceSetupActivity.class);

		assertEquals(View.VISIBLE, setup.findViewById(R.id.tv_connect_wifi).getVisibility());
		assertEquals(View.VISIBLE, setup.findViewById(R.id.iv_icon_wifi).getVisibility());
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.tv_plug_gateway).getVisibility());
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.pro).getVisibility());
		setup.findViewById(R.id.btncancel).performClick();
		assertTrue(setup.isFinishing());
	}
}
