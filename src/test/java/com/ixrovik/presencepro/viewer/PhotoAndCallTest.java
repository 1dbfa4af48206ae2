package com.ixrovik.presencepro.viewer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13 job 3: a photo or a clip of the stream is asked of the camera; the call toggle opens the phone's audio. */
public class PhotoAndCallTest extends ViewerTestBase {

	@Test
	public void photoClipAndVideoCall() throws Exception {
		PPLocalViewerActivity viewer = openPlayingViewer();

		viewer.takePhotoButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(viewer.getString(R.string.picture), text(viewer, R.id.tv_information));

		viewer.streamRecordingToggle.performClick();
		viewer.takePhotoButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(viewer.getString(R.string.status_switch_recording_on), text(viewer, R.id.tv_information));
		viewer.takePhotoButton.performClick(); // stopped before its 10 s are up
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(viewer.getString(R.string.status_switch_recording_off), text(viewer, R.id.tv_information));

		AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
		viewer.findViewById(R.id.tb_video_call).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((android.widget.ToggleButton) viewer.findViewById(R.id.tb_video_call)).isChecked());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertTrue(audio.isSpeakerphoneOn());
		viewer.findViewById(R.id.tb_video_call).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertFalse(audio.isSpeakerphoneOn());
	}
}
