/*
 * Registers a back and a front platform camera and opens the phone-as-camera screen until the
 * relay lists it. A viewer then joins over the relay and sends settings as commands. Each setting
 * must be applied on the screen, echoed back to the viewer, and stored in the device's parameters
 * on the server.
 */
package com.ixrovik.presencepro.camera;

import android.hardware.Camera;

import com.alibaba.fastjson.JSONArray;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The camera screen is on the relay, and applies and reports a viewer's commands. */
public class StreamTest extends CameraTestBase {

	@Test
	public void appliesAndReportsViewerCommands() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Id 0 is the back camera and id 1 the front, so the last-opened id shows which one the
		// screen is using.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		PPLocalCameraActivity camera = openStreamingCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		RelayViewer viewer = RelayViewer.join(server, account(), cameraId());
		waitFor(() -> viewer.reported("cameraName", "robolectric")); // the settings the camera published
		// One viewer has joined, so the status shows the viewers text with a count of 1.
		waitFor(() -> text(camera, R.id.local_camera_status).equals(camera.getString(R.string.local_camera_viewers, 1)));

		viewer.command("selectedCamera", "0", "motionStatus", "1", "motionSensitivity", "30", "cameraName", "Porch");
		waitFor(() -> viewer.reported("selectedCamera", "0") && viewer.reported("motionStatus", "1")
				&& viewer.reported("motionSensitivity", "30") && viewer.reported("cameraName", "Porch"));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front camera
		// Unlike armMotion, this command sends no motionCountDownTime, and the status shows the
		// countdown text with 30.
		assertEquals(camera.getString(R.string.local_camera_motion_countdown, 30), text(camera, R.id.local_camera_motion_status));
		// Sensitivity 30 gives a threshold of 9070 changed pixels, against 3090 at 10 and 6080 at
		// 20 in the motion tests.
		assertEquals(9070, field(field(camera, "motionDetector"), "motionThreshold"));
		assertEquals("Porch", text(camera, R.id.local_camera_name));
		// The server's copy follows the camera's own reports and may lag behind the screen, so
		// this waits instead of asserting at once.
		waitFor(() -> "Porch".equals(parameter("cameraName")) && "30".equals(parameter("motionSensitivity")));
		viewer.closeBlocking();
	}

	/** The device's setting as the stand-in keeps it from the camera's reports. */
	private String parameter(String name) {
		// cameraDevice hands back a copy taken under the server's lock, so the loop runs without
		// holding it. The first parameter with the name wins, and null means the camera never
		// reported that setting.
		JSONArray parameters = cameraDevice().getJSONArray("parameters");
		for (int i = 0; i < parameters.size(); i++) {
			if (name.equals(parameters.getJSONObject(i).getString("name"))) return parameters.getJSONObject(i).getString("value");
		}
		return null;
	}
}
