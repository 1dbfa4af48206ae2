package com.ixrovik.presencepro.camera;

import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.devices.CameraPreview;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** This phone becomes a camera device of the place and shows its preview. */
public class UseAsCameraTest extends CameraTestBase {

	@Test
	public void registersThisPhoneAndShowsPreview() throws Exception {
		PPLocalCameraActivity camera = openStreamingCamera();

		JSONObject device = cameraDevice();
		assertEquals(23, device.getIntValue("type"));
		waitFor(() -> text(camera, R.id.local_camera_status).equals(camera.getString(R.string.local_camera_viewers, 0)));
		ViewGroup preview = camera.findViewById(R.id.local_camera_preview);
		assertTrue(preview.getChildAt(0) instanceof CameraPreview);
		// Robolectric's SurfaceView has no surface, so the preview view never starts the camera's own preview.
		assertFalse(org.robolectric.Shadows.shadowOf(hardware(camera)).isReleased());
		assertTrue(device.getJSONArray("parameters").toJSONString().contains("{\"name\":\"motionStatus\",\"value\":\"0\"}")); // its settings (500)
	}

	@Test
	public void noStreamingServerShowsFailure() throws Exception {
		synchronized (server) {
			server.servers.remove("streaming");
		}
		PPLocalCameraActivity camera = openCamera();
		waitFor(() -> text(camera, R.id.local_camera_status).equals(camera.getString(R.string.local_camera_streaming_failed, 29)));
		assertEquals(23, cameraDevice().getIntValue("type")); // registered all the same
	}
}
