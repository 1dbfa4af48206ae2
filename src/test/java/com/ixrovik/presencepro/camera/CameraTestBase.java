package com.ixrovik.presencepro.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.interfaces.CameraController;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.server.CloudServer;
import com.ixrovik.server.DeviceEndpoints;
import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the phone-as-camera tests share: opening the camera screen from the add list, feeding it frames. */
public abstract class CameraTestBase extends AppTestBase {
	protected static final String EMAIL = "ann@example.com", PASSWORD = "secret";

	protected PresenceActivity main;
	protected ActivityController<PPLocalCameraActivity> cameraScreen;

	@After
	public void closeCamera() {
		if (cameraScreen != null && !cameraScreen.get().isDestroyed()) cameraScreen.pause().stop().destroy();
	}

	/** The signed-in user's account on the stand-in. */
	protected CloudServer.Account account() {
		return server.findAccount(EMAIL);
	}

	/**
	 * Signs in (once), opens the devices tab's add list and taps the Android camera type: the
	 * camera screen starts from the intent the list started.
	 */
	protected PPLocalCameraActivity openCamera() throws Exception {
		if (main == null) main = startSignedIn(EMAIL, PASSWORD);
		PPAddDeviceActivity add = openAddList();
		addRow(add, 23).performClick();
		cameraScreen = Robolectric.buildActivity(PPLocalCameraActivity.class, started(add, PPLocalCameraActivity.class)).setup();
		return cameraScreen.get();
	}

	/** The devices tab's add button opens the list of device types, which the stand-in fills (260). */
	protected PPAddDeviceActivity openAddList() throws Exception {
		if (main.findViewById(R.id.btnadd) == null) main.findViewById(R.id.tab_devices).performClick();
		waitFor(() -> main.findViewById(R.id.btnadd) != null);
		main.findViewById(R.id.btnadd).performClick();
		PPAddDeviceActivity add = Robolectric.buildActivity(PPAddDeviceActivity.class, started(main, PPAddDeviceActivity.class)).setup().get();
		ListView list = add.findViewById(R.id.lv_add_device);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return add;
	}

	/** Opens the camera screen and waits until the relay has it as its device's camera. */
	protected PPLocalCameraActivity openStreamingCamera() throws Exception {
		PPLocalCameraActivity camera = openCamera();
		waitFor(() -> cameraDevice() != null && cameraDevice().getBooleanValue("connected"));
		return camera;
	}

	protected static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The add list's row of the device type. */
	protected static View addRow(PPAddDeviceActivity add, int type) {
		ListView list = add.findViewById(R.id.lv_add_device);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			PPAddDeviceModel item = (PPAddDeviceModel) adapter.getItem(i);
			if (!item.isSeparator() && item.getDeviceTypeId() == type) return adapter.getView(i, null, list);
		}
		fail("no add row for type " + type);
		return null;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** This phone's camera device id, as the camera screen stored it. */
	protected static String cameraId() {
		return PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId());
	}

	/** The stand-in's record of this phone's camera device. */
	protected JSONObject cameraDevice() {
		synchronized (server) {
			JSONObject device = DeviceEndpoints.findDevice(account(), cameraId());
			return device == null ? null : (JSONObject) device.clone();
		}
	}

	/** The value of the object's field (declared by its class or a superclass). */
	protected static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The camera the screen's controller opened. */
	protected static Camera hardware(PPLocalCameraActivity screen) throws Exception {
		return ((CameraController) field(screen, "controller")).getCamera();
	}

	/** One 320x240 NV21 preview frame, all one brightness (0..255), with a square of another from the left edge. */
	protected static byte[] frame(int brightness, int square, int squareBrightness) {
		byte[] nv21 = new byte[320 * 240 * 3 / 2];
		Arrays.fill(nv21, 0, 320 * 240, (byte) brightness);
		Arrays.fill(nv21, 320 * 240, nv21.length, (byte) 128);
		for (int y = 0; y < square; y++) Arrays.fill(nv21, y * 320, y * 320 + square, (byte) squareBrightness);
		return nv21;
	}

	/**
	 * Arms motion detection from a viewer (sensitivity 10, no countdown, clips of 2 s, the alarm
	 * setting given) and waits until the screen watches for motion.
	 */
	protected RelayViewer armMotion(PPLocalCameraActivity camera, String sensitivity, String alarm) throws Exception {
		RelayViewer viewer = RelayViewer.join(server, account(), cameraId());
		viewers.add(viewer);
		viewer.command("motionSensitivity", sensitivity, "motionCountDownTime", "0", "motionRecordSeconds", "2", "motionActivatedAlarm", alarm, "motionStatus", "1");
		waitFor(() -> text(camera, R.id.local_camera_motion_status).equals(camera.getString(R.string.local_camera_motion_armed)));
		return viewer;
	}

	private final java.util.List<RelayViewer> viewers = new java.util.ArrayList<RelayViewer>();

	@After
	public void closeViewers() throws Exception {
		for (RelayViewer viewer : viewers) viewer.closeBlocking();
	}

	/** Something moves in front of the camera: a still frame, then one with a 60x60 square changed (3600 pixels). */
	protected static void move(PPLocalCameraActivity camera) throws Exception {
		feed(camera, frame(16, 0, 0));
		feed(camera, frame(16, 60, 235));
	}

	/**
	 * Keeps the moving scene in front of the recording camera for the clip's 2 s: a frame after
	 * 1.5 s takes the thumbnail, one after 2.5 s ends the clip. Robolectric's MediaRecorder writes
	 * nothing, so the clip's bytes go to the recorder's output file before it stops.
	 */
	protected static void finishClip(PPLocalCameraActivity camera, byte[] clip) throws Exception {
		Thread.sleep(1600);
		feed(camera, frame(16, 60, 235));
		Thread.sleep(1000);
		Object controller = field(camera, "controller");
		java.nio.file.Files.write(((java.io.File) field(controller, "videoFile")).toPath(), clip);
		feed(camera, frame(16, 60, 235));
	}

	/** The camera delivers the frame as its preview callback does. */
	protected static void feed(PPLocalCameraActivity screen, byte[] nv21) throws Exception {
		shadowOf(hardware(screen)).invokePreviewCallback(nv21);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the stand-in holds a complete file (all chunks in) and gives it. */
	protected JSONObject waitForCompleteFile() throws Exception {
		final JSONObject[] found = new JSONObject[1];
		waitFor(() -> {
			synchronized (server) {
				for (Object f : account().list("files")) {
					if (!((JSONObject) f).getBooleanValue("isIncomplete")) found[0] = (JSONObject) ((JSONObject) f).clone();
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The bytes the stand-in holds for the file. */
	protected byte[] fileData(String fileId) {
		synchronized (server) {
			for (Object d : account().list("fileData")) {
				if (fileId.equals(((JSONObject) d).getString("fileId"))) return ((JSONObject) d).getBytes("data");
			}
		}
		return null;
	}
}
