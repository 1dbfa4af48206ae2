/*
 * Saves a file through the row's options dialog and checks the outcome in Robolectric's external
 * storage. The toast must name the path, the bytes must match what the server holds, and the
 * dialog must be closed. The second test removes the file from the server first and expects no
 * toast and no file.
 */
package com.ixrovik.presencepro.videos;

import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PresenceActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** A file is saved from its row's options into the app's folder on the phone, under the server's name for it. */
public class VideoSaveTest extends VideosTestBase {

	@Test
	public void savesTheClipUnderItsName() throws Exception {
		byte[] bytes = new byte[200 * 1024];
		// Seed 7 fills the 200 KB with the same pseudo-random bytes on every run, so the
		// comparison catches any altered or missing byte.
		new Random(7).nextBytes(bytes);
		addFile("1", "Presence_video_porch.mp4", 1, bytes);
		PresenceActivity main = openVideosTab();

		chooseOption(row(main, 0), "Save video");

		// The expected name replaces the "Presence" prefix with "MyPlace" inside the MyPlace
		// folder.
		File saved = new File(Environment.getExternalStorageDirectory(), "MyPlace/MyPlace_video_porch.mp4");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Video saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFileGoneFromTheServerIsNotSaved() throws Exception {
		JSONObject clip = addFile("1", "video_gone.mp4", 1, new byte[1024]);
		PresenceActivity main = openVideosTab();
		deleteOnServer(clip);

		chooseOption(row(main, 0), "Save video");

		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// No toast at all means nothing was reported as saved.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "MyPlace/video_gone.mp4").exists());
	}
}
