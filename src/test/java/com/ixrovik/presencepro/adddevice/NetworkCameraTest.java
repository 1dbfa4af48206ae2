package com.ixrovik.presencepro.adddevice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAddAmtkIPCameraActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAmtkCameraNameEditActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAmtkIPCameraPasswordActivity;
import com.ixrovik.server.LanCamera;
import com.jupiter.myplace.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A network camera on the LAN (the stand-in on a loopback address, which the LAN camera host setting
 * names) is found by the app's port search (50 to 100), given an admin, named and registered.
 */
public class NetworkCameraTest extends AddDeviceTestBase {
	private LanCamera camera;

	/** A camera on the first free port of the app's search range (binding one needs root). */
	private LanCamera startCamera() {
		for (int port = 60; port <= 100; port++) {
			try {
				return LanCamera.start(LOCAL_NETWORK + "1", port, "M1011");
			} catch (IllegalStateException taken) {
				// the next port
			}
		}
		throw new IllegalStateException("no free port from 60 to 100");
	}

	@After
	public void stopCamera() {
		if (camera != null) camera.stop();
	}

	/** The phone on Wi-Fi opens the add list's network camera row; the search finds the camera. */
	private PPAddAmtkIPCameraActivity findCamera() throws Exception {
		camera = startCamera();
		PPApp.dataStore.setLanCameraHost(LOCAL_NETWORK + "1");
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "Network Camera").performClick();
		final PPAddAmtkIPCameraActivity search = next(add, PPAddAmtkIPCameraActivity.class);
		assertEquals("Add an Network Camera", ((TextView) search.findViewById(R.id.tv_title)).getText().toString());
		waitFor(() -> search.findViewById(R.id.rl_found_ipcamera).getVisibility() == View.VISIBLE);
		return search;
	}

	/** The admin screen the search opened (for the request code) answers with the user and password. */
	private void answerAdmin(PPAddAmtkIPCameraActivity search, int requestCode, String user, String password) {
		PPAmtkIPCameraPasswordActivity admin = nextForResult(search, PPAmtkIPCameraPasswordActivity.class, requestCode);
		((TextView) admin.findViewById(R.id.et_user_name)).setText(user);
		((TextView) admin.findViewById(R.id.et_password)).setText(password);
		admin.findViewById(R.id.btn_done).performClick();
		returnResult(admin, search);
	}

	@Test
	public void openCameraGetsAdminIsNamedAndRegistered() throws Exception {
		final PPAddAmtkIPCameraActivity search = findCamera();
		search.findViewById(R.id.btn_okay).performClick(); // the camera has no admin of its own yet
		answerAdmin(search, 1, "boss", "s3cret");
		waitFor(() -> camera.getSignIns().contains("boss"));
		assertEquals("s3cret", camera.getAdmins().get("boss"));
		assertFalse(camera.getAdmins().containsKey("admin")); // no longer open to the default admin
		Thread.sleep(200); // the sign-in's answer reaches the screen
		shadowOf(Looper.getMainLooper()).idle();

		search.findViewById(R.id.btn_okay).performClick(); // signed in as the new admin now
		PPAmtkCameraNameEditActivity name = nextForResult(search, PPAmtkCameraNameEditActivity.class, 4);
		assertEquals("M1011", ((TextView) name.findViewById(R.id.et_device_name)).getText().toString());
		((TextView) name.findViewById(R.id.et_device_name)).setText("Garage");
		name.findViewById(R.id.btn_done).performClick();
		returnResult(name, search);
		waitFor(() -> search.isFinishing());
		assertEquals("7002", deviceField(deviceNamed("Garage"), "type"));
	}
}
