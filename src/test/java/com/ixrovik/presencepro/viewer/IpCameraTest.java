/*
 * Tests that the device list opens a viewer for each of two LAN cameras on the account, that the
 * player opens each camera's videostream.cgi address, and that a right swipe pans the camera. The
 * test starts two local cameras, registers them as devices, then links each device id to its
 * camera's port. A media-info provider turns each address the player opens into a label in a
 * one-element array, and the waits poll that label. The after-hook stops whichever cameras were
 * started.
 */
package com.ixrovik.presencepro.viewer;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAmtkIPCameraViewerActivity;
import com.ixrovik.presencepro.views.ipcamera.PPIPCameraViewerActivity;
import com.ixrovik.server.CloudServer;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.LanCamera;
import com.ixrovik.server.ViewerEndpoints;
import com.jupiter.myplace.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** IP cameras of the list show their stream from the stand-in, and a swipe moves the camera. */
public class IpCameraTest extends ViewerTestBase {
	/**
	 * Kept in fields so the after-hook can stop them; either stays null when the test fails before
	 * starting it.
	 */
	private LanCamera foscam, amtk;

	@After
	public void stopCameras() {
		if (foscam != null) foscam.stop();
		if (amtk != null) amtk.stop();
	}

	@Test
	public void ipCamerasStreamAndPtzMoves() throws Exception {
		CloudServer.Account account = server.getAccount(server.createAccount(EMAIL, PASSWORD, "Ann", "Lee"));
		server.addLocation(account, "Home");
		// Port 0 lets the camera take any free port, so the stream URLs below are built from
		// getPort() and not from a fixed number.
		foscam = LanCamera.start("127.0.0.1", 0, "FI9821").withPtz();
		amtk = LanCamera.start("127.0.0.1", 0, "AM-1").withPtz();
		// Device records are changed under the server's lock, the same lock storedCamera reads
		// them under.
		synchronized (server) {
			DeviceEndpoints.addDevice(account, "IPCAM-1", 7001, "Yard", true);
			DeviceEndpoints.addDevice(account, "AMTK-1", 7002, "Hall", true);
		}
		ViewerEndpoints.connectIpCamera(server, "IPCAM-1", "127.0.0.1", foscam.getPort(), "admin", "");
		ViewerEndpoints.connectIpCamera(server, "AMTK-1", "127.0.0.1", amtk.getPort(), "admin", "");
		// A one-element array, because the lambda can only capture an effectively final local but
		// may still write into its element.
		final String[] played = new String[1];
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played[0] = source.equals(DataSource.toDataSource("http://127.0.0.1:" + foscam.getPort() + "/videostream.cgi")) ? "foscam"
					: source.equals(DataSource.toDataSource("http://127.0.0.1:" + amtk.getPort() + "/videostream.cgi")) ? "amtk" : "other";
			// A ten-minute duration (600000 ms) with no preparation delay, so the shadow player
			// prepares at once for any address.
			return new ShadowMediaPlayer.MediaInfo(600000, 0);
		});
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		main.findViewById(R.id.tab_devices).performClick();
		waitFor(() -> row(main, "IPCAM-1") != null && row(main, "AMTK-1") != null);

		row(main, "IPCAM-1").performClick();
		// Stops short of visible(), unlike setup(), so the back button is pressed while the stream
		// is still starting.
		ActivityController<PPIPCameraViewerActivity> left = Robolectric.buildActivity(PPIPCameraViewerActivity.class, started(main, PPIPCameraViewerActivity.class))
				.create().start().postCreate(null).resume();
		left.get().findViewById(R.id.layout_camera_back).performClick(); // at once, before the stream shows
		// Leaving this early must still clear both the viewer-running and streaming flags.
		assertFalse(PPApp.dataStore.isViewerRunning() || PPApp.dataStore.isStreamingActive());
		left.pause().stop().destroy();

		row(main, "IPCAM-1").performClick();
		ActivityController<PPIPCameraViewerActivity> ip = Robolectric.buildActivity(PPIPCameraViewerActivity.class, started(main, PPIPCameraViewerActivity.class)).setup();
		waitFor(() -> "foscam".equals(played[0]));
		// The progress layout hides once the stream plays, so the swipe only comes after that.
		waitFor(() -> ip.get().findViewById(R.id.lay_playProgress).getVisibility() != View.VISIBLE);
		swipeRight(ip.get());
		waitFor(() -> foscam.getPan() > 0);
		// Advancing the main looper by 1.1 s lets the timed stop fire, after which the camera's
		// last command reads "sr".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the move stops
		waitFor(() -> "sr".equals(foscam.getLastMove()));
		ip.get().findViewById(R.id.btn_camera_option).performClick();
		ip.pause().stop().destroy();

		row(main, "AMTK-1").performClick();
		ActivityController<PPAmtkIPCameraViewerActivity> am = Robolectric.buildActivity(PPAmtkIPCameraViewerActivity.class, started(main, PPAmtkIPCameraViewerActivity.class)).setup();
		waitFor(() -> "amtk".equals(played[0]));
		am.get().optionButton.performClick();
		waitFor(() -> am.get().optionsLayout.getVisibility() == View.VISIBLE);
		am.pause().stop().destroy();
	}

	/**
	 * One right swipe from x 400 to 800 with a 10 px downward drift, sent as down, move and up 20
	 * ms apart with a shared down time.
	 */
	private static void swipeRight(android.app.Activity screen) {
		long t = SystemClock.uptimeMillis();
		screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		screen.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 600, 305, 0));
		screen.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 800, 310, 0));
	}
}
