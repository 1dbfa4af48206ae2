/*
 * Opens a viewer connected to the local camera screen and changes each setting in turn. After each
 * change it waits until the camera's PPDeviceCommand shows the new value. Flash is declared as a
 * system feature, and two cameras, back at id 0 and front at id 1, are registered with
 * ShadowCamera first, so the flash toggle and the camera switch have something to act on. The test
 * ends by checking the camera screen's labels and its motion detector fields, the camera's new
 * name on the server, and the switch to the front camera.
 */
package com.ixrovik.presencepro.viewer;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings changed on the viewer reach the camera screen through the relay, which applies them. */
public class CameraSettingsTest extends ViewerTestBase {

	@Test
	public void viewerChangesCameraSettings() throws Exception {
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		PPLocalViewerActivity viewer = openPlayingViewer();
		// Read once and polled throughout, so each wait sees the values the camera writes into
		// this same object.
		PPDeviceCommand applied = PPLocalCameraActivity.deviceCommand;

		viewer.cameraOptionButton.performClick();
		waitFor(() -> viewer.optionsLayout.getVisibility() == View.VISIBLE);
		// one change at a time, each applied by the camera before the next, as a user's taps come
		pickNext(viewer.motionCountdownLayout);    // 30 s -> 40 s
		// Waiting for each value before the next pick keeps the changes one at a time.
		waitFor(() -> applied.getMotionCountDownTime() == 40);
		pickNext(viewer.motionSensitivityLayout);  // 20 -> 30
		waitFor(() -> applied.getMotionSensitivity() == 30);
		pickNext(viewer.motionAlarmLayout);        // no beeps -> 1
		waitFor(() -> applied.getMotionActivatedAlarm() == 1);
		pickNext(viewer.maxRecordDurationLayout);  // 30 s -> 40 s
		waitFor(() -> applied.getMotionRecordSeconds() == 40);
		pickNext(viewer.speakerVolumeLayout);      // 0 -> 1
		waitFor(() -> applied.getSpeakerVolume() == 1);
		viewer.cameraFlashToggle.performClick();
		waitFor(() -> applied.getFlashOn() == 1);
		viewer.allowAudioToggle.performClick();
		// Each of these toggles starts on, so one click sets the value to 0.
		waitFor(() -> applied.getAudioStreaming() == 0);
		viewer.allowVideoToggle.performClick();
		waitFor(() -> applied.getVideoStreaming() == 0);
		type(viewer.privacyWarningEdit, "Smile, you are on camera");
		waitFor(() -> "Smile, you are on camera".equals(applied.getPrivacyWarningText()));
		type(viewer.cameraNameEdit, "Porch");
		waitFor(() -> "Porch".equals(applied.getCameraName()));
		viewer.recordMotionToggle.performClick();  // motion on: armed after the countdown
		waitFor(() -> applied.getMotionStatus() == 1);
		assertEquals("Porch", text(camera, R.id.local_camera_name));
		// The status line shows the 40 s countdown chosen above.
		assertEquals(camera.getString(R.string.local_camera_motion_countdown, 40), text(camera, R.id.local_camera_motion_status));
		assertEquals(9070, field(field(camera, "motionDetector"), "motionThreshold"));
		// maxRecordTime follows the 40 s record duration picked earlier.
		assertEquals(40, field(field(camera, "motionDetector"), "maxRecordTime"));
		waitFor(() -> "Porch".equals(storedCamera().getString("desc"))); // renamed on the stand-in (154)

		viewer.findViewById(R.id.lay_parent_btn_camera_switch).performClick();
		// The switch is done once the command records camera 0 and ShadowCamera last opened id 1,
		// the front camera registered above.
		waitFor(() -> applied.getSelectedCamera() == 0 && ShadowCamera.getLastOpenedCameraId() == 1);
	}
}
