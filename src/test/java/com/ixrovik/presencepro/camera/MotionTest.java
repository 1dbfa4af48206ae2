/*
 * Feeds synthetic preview frames to an armed camera screen and checks whether recording starts.
 * The outcome depends on the sensitivity a viewer set through armMotion.
 */
package com.ixrovik.presencepro.camera;

import android.media.SoundPool;

import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Frames that differ past the sensitivity's threshold start a recording; the alarm sounds. */
public class MotionTest extends CameraTestBase {

	@Test
	public void motionPastThresholdRecordsAndSoundsAlarm() throws Exception {
		PPLocalCameraActivity camera = openStreamingCamera();
		// move changes a 60x60 square, which is 3600 pixels, above the 3090 needed at this
		// sensitivity, so it must start a recording.
		armMotion(camera, "10", "1"); // sensitivity 10: more than 3090 pixels; the alarm sounds once

		move(camera);
		// Recording shows up as a MediaRecorder held by the controller, writing to an .mp4 path.
		assertTrue(shadowOf((android.media.MediaRecorder) field(field(camera, "controller"), "recorder")).getOutputPath().endsWith(".mp4"));

		waitFor(() -> text(camera, R.id.local_camera_motion_status).equals(camera.getString(R.string.local_camera_motion_alarm)));
		// The alarm's SoundPool is reached through the screen's motionDetector and its alarm
		// field. The shadow is told the alarm sound has loaded before the test checks that it was
		// played.
		SoundPool sound = (SoundPool) field(field(field(camera, "motionDetector"), "alarm"), "soundPool");
		shadowOf(sound).notifyResourceLoaded(R.raw.alarm, true);
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.alarm));
	}

	@Test
	public void stillFramesAndSmallChangesBelowThresholdDoNotRecord() throws Exception {
		PPLocalCameraActivity camera = openStreamingCamera();
		armMotion(camera, "20", "0"); // sensitivity 20: more than 6080 pixels

		feed(camera, frame(16, 0, 0));
		feed(camera, frame(16, 0, 0));
		// Two identical frames change no pixels, and move's 3600 changed pixels stay under 6080.
		// So no recorder is created and the status stays armed.
		move(camera);
		assertNull(field(field(camera, "controller"), "recorder"));
		assertEquals(camera.getString(R.string.local_camera_motion_armed), text(camera, R.id.local_camera_motion_status));
	}
}
