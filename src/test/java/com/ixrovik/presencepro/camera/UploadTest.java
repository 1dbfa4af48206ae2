/*
 * Records a clip from detected motion and checks what reaches the server. That is a complete file
 * whose bytes equal the clip, its duration, a motion record pointing at it, and a thumbnail file
 * for each upload try. CameraEndpoints.failingChunks is a static count of chunk uploads to reject,
 * so it is reset after every test.
 */
package com.ixrovik.presencepro.camera;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.server.CameraEndpoints;
import com.jupiter.myplace.R;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** A finished clip and its thumbnail reach the stand-in in chunks, with the motion record. */
public class UploadTest extends CameraTestBase {

	@After
	public void chunksArriveAgain() {
		CameraEndpoints.failingChunks.set(0);
	}

	@Test
	public void clipUploadsInChunksWithMotionRecord() throws Exception {
		PPLocalCameraActivity camera = openStreamingCamera();
		armMotion(camera, "10", "0");
		// 300000 bytes split at 262144 (256 KiB) give a full first chunk and a second chunk of
		// 37856 bytes.
		byte[] clip = clip(300000); // two chunks of at most 256 KiB

		move(camera);
		assertEquals(camera.getString(R.string.local_camera_motion_recording), text(camera, R.id.local_camera_motion_status));
		finishClip(camera, clip);
		JSONObject file = waitForCompleteFile();
		assertArrayEquals(clip, fileData(file.getString("id")));
		// The 2 s clip length that armMotion set is stored as the file's duration.
		assertEquals("2", file.getString("duration"));
		synchronized (server) {
			JSONObject record = (JSONObject) account().list("motionRecords").get(0);
			assertEquals(file.getString("id"), record.getString("fileRef"));
			assertEquals("1", record.getString("mediaType")); // a video
		}
		waitFor(() -> text(camera, R.id.local_camera_motion_status).equals(camera.getString(R.string.local_camera_motion_armed)));
	}

	@Test
	public void failedChunkIsUploadedAgain() throws Exception {
		PPLocalCameraActivity camera = openStreamingCamera();
		armMotion(camera, "10", "0");
		byte[] clip = clip(1000);
		// After two rejections, the third try carries the 1000-byte clip, which fits in a single
		// chunk.
		CameraEndpoints.failingChunks.set(2); // the direct upload's chunk, then the queue's first try

		move(camera);
		finishClip(camera, clip);
		JSONObject file = waitForCompleteFile();
		assertArrayEquals(clip, fileData(file.getString("id")));
		synchronized (server) {
			assertEquals(3, account().list("files").size()); // a thumbnail (800) for each of the three tries
		}
	}

	private static byte[] clip(int size) {
		byte[] clip = new byte[size];
		// i * 31 cast to a byte gives bytes that vary along the clip, so assertArrayEquals checks
		// content as well as length.
		for (int i = 0; i < size; i++) clip[i] = (byte) (i * 31);
		return clip;
	}
}
