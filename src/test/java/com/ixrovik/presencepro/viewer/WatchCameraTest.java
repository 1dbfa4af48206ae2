/*
 * Tests the viewer of this app's own camera screen: the calls it makes to open the stream, its
 * idle prompt and continue button, and what it does when the camera drops off and comes back. The
 * counters are hooked after startCamera and before the viewer opens, so only the viewer's calls
 * are counted. The camera's status text, which shows its viewer count, shows when the viewer joins
 * or leaves the relay.
 */
package com.ixrovik.presencepro.viewer;

import android.os.Looper;
import android.view.View;

import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer asks for the streaming host and session, joins the relay and plays the camera's video. */
public class WatchCameraTest extends ViewerTestBase {

	@Test
	public void watchesPhoneCameraUntilIdleThenContinues() throws Exception {
		// Shortens the countdown to one second, so the idle prompt comes soon after playing
		// starts.
		server.systemProperties.put("android-free-countdown_timer_total_seconds", "1");
		startCamera();
		AtomicInteger host = countCalls(102), streaming = countCalls(104), session = countCalls(601);
		PPLocalViewerActivity viewer = openPlayingViewer();
		assertEquals(streamOf(viewer), played);
		// The host may be asked more than once, but opening the stream asks exactly once for
		// streaming and for a session.
		assertTrue(host.get() >= 1 && streaming.get() == 1 && session.get() == 1);
		waitFor(() -> text(camera, R.id.local_camera_status).equals(camera.getString(R.string.local_camera_viewers, 1)));

		// after the idle time the viewer asks to go on; 30 s later it leaves the relay
		View go = viewer.findViewById(R.id.btn_continue_watching);
		waitFor(() -> go.getVisibility() == View.VISIBLE);
		assertEquals(viewer.getString(R.string.text_state_viewer_idle), text(viewer, R.id.tv_playProgress));
		// 31 s takes the viewer past the 30 s after the prompt, at which it leaves the relay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitFor(() -> text(camera, R.id.local_camera_status).equals(camera.getString(R.string.local_camera_viewers, 0)));

		// Cleared so the next wait only passes on a fresh open of the stream.
		played = null;
		go.performClick();
		// Continuing asks for a second session rather than reusing the first.
		waitFor(() -> played != null && session.get() == 2);
		waitFor(() -> text(camera, R.id.local_camera_status).equals(camera.getString(R.string.local_camera_viewers, 1)));
	}

	@Test
	public void cameraDroppingOffShowsOfflineAndItsReturnRestartsApp() throws Exception {
		PPLocalViewerActivity viewer = openPlayingViewer();

		android.content.Intent cameraIntent = camera.getIntent();
		// Destroying the camera screen drops its socket, as the camera phone going away would.
		cameraScreen.pause().stop().destroy(); // the camera phone's socket drops
		waitFor(() -> viewer.disconnectionLayout.getVisibility() == View.VISIBLE);
		assertEquals(viewer.getString(R.string.state_offline), text(viewer, R.id.tv_playProgress));

		// the camera comes back: the app starts again from its launcher
		cameraScreen = Robolectric.buildActivity(PPLocalCameraActivity.class, cameraIntent).setup();
		waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		assertEquals(PPIntroActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
