package com.ixrovik.presencepro.viewer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.videos.VideosTestBase;
import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A photo or a clip of the stream is asked of the camera, whose clip reaches the stand-in; the call toggle opens the phone's audio. */
public class PhotoAndCallTest extends ViewerTestBase {

	@Test
	public void photoClipAndVideoCall() throws Exception {
		PPLocalViewerActivity viewer = openPlayingViewer();

		viewer.takePhotoButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(viewer.getString(R.string.picture), text(viewer, R.id.tv_information));

		feed(camera, frame(16, 0, 0)); // the camera's preview, which gives the clip's thumbnail
		viewer.streamRecordingToggle.performClick();
		viewer.takePhotoButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(viewer.getString(R.string.status_switch_recording_on), text(viewer, R.id.tv_information));
		Object recording = field(camera, "controller");
		waitFor(() -> field(recording, "recorder") != null); // the camera records the clip
		byte[] clip = {7, 8, 9}; // Robolectric's MediaRecorder writes nothing
		java.nio.file.Files.write(((java.io.File) field(recording, "videoFile")).toPath(), clip);
		PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), cameraDeviceId); // the camera's phone uploads
		Thread.sleep(1100); // the clip lasts a second
		viewer.takePhotoButton.performClick(); // stopped before its 10 s are up
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(viewer.getString(R.string.status_switch_recording_off), text(viewer, R.id.tv_information));
		JSONObject file = waitForCompleteFile();
		assertEquals(cameraDeviceId, file.getJSONArray("deviceInfoList").getJSONObject(0).getString("deviceId"));
		assertArrayEquals(clip, fileData(file.getString("id")));
		assertTrue(file.getIntValue("duration") >= 1);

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

	/** The photo the viewer asks for reaches the stand-in as a picture, which the videos tab shows as one. */
	@Test
	public void photoArrivesAsPictureInVideosTab() throws Exception {
		PPLocalViewerActivity viewer = openPlayingViewer();
		PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), cameraDeviceId); // the camera's phone uploads
		viewer.takePhotoButton.performClick();
		JSONObject picture = waitForCompleteFile();
		assertEquals("2", picture.getString("type"));
		assertEquals(cameraDeviceId, picture.getJSONArray("deviceInfoList").getJSONObject(0).getString("deviceId"));

		main.findViewById(R.id.tab_videos).performClick();
		waitFor(() -> VideosTestBase.carousel(main) != null && VideosTestBase.adapter(main) != null && VideosTestBase.adapter(main).items != null);
		assertEquals(picture.getString("id"), VideosTestBase.adapter(main).items.get(0).sId);
		assertEquals(viewer.getString(R.string.picture), VideosTestBase.text(VideosTestBase.row(main, 0), R.id.tv_video_pic_tag));
	}
}
