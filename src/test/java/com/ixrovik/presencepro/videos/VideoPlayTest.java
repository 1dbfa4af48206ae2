/*
 * Plays clips through Robolectric's ShadowMediaPlayer. Each URL gets a duration from addMediaInfo
 * before its row is tapped, and a row's player opens only once showSurface reports its surface as
 * available. Time moves only by idling the main looper for set spans, so a position read after a
 * hand-off is checked against a window a few hundred ms wide. Full screen and the video settings
 * are separate activities built from the intent the main screen started. mainScreen is paused and
 * stopped before each one and restarted after its result is delivered, as the system would do. The
 * last three tests cover a non-mp4 clip, a picture and an unreadable clip.
 */
package com.ixrovik.presencepro.videos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.adapter.VideoListAdapter;
import com.ixrovik.presencepro.views.videos.PPVideoFullScreenActivity;
import com.ixrovik.presencepro.views.videos.PPVideoSettingsActivity;
import com.ixrovik.presencepro.widget.media.MediaControls;
import com.ixrovik.presencepro.widget.media.MediaPlayerView;
import com.ixrovik.presencepro.widget.media.PPMediaView;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A clip plays in its row with controls, goes full screen and comes back where it was; at its end
 * the next clip plays unless auto-replay is off; a picture opens as an image.
 */
public class VideoPlayTest extends VideosTestBase {

	@Test
	public void playsInlineThenFullScreenAndBackAtThePosition() throws Exception {
		JSONObject clip = addFile("1", "video_porch.mp4", 1, new byte[2048]);
		PresenceActivity main = openVideosTab();
		String url = fileUrl(main, clip);
		// MediaInfo takes the duration and the preparation delay: 60 s long, ready at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

		// a new clip is marked viewed, then plays in its row
		View row = row(main, 0);
		row.findViewById(R.id.rl_video_screen).performClick();
		// The click first records the view on the server, and only then does the player appear in
		// the row.
		waitFor(() -> stored(clip.getString("id")).getBooleanValue("isViewed") && player(row) != null);
		PPMediaView inline = player(row);
		assertEquals(url, inline.getUri());
		showSurface(inline);
		waitFor(inline::isPlaying);
		// Three seconds of playback put the position near 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// a tap shows the controls; their full-screen button opens the full-screen player at the position
		tap(inline);
		MediaControls controls = controls(row);
		assertTrue(controls.isShowing());
		// Child 2 of the controls is the full-screen button, as the started intent checked below
		// shows.
		controls.getChildAt(2).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Request code 2 is what ties the full-screen result back to the main screen.
		assertEquals(2, started.requestCode);
		assertEquals(PPVideoFullScreenActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(url, started.intent.getStringExtra("URI"));
		int seek = started.intent.getIntExtra("SEEK", 0);
		// 3 s of idling plus the tap and layout frames give a position between 3000 and 3499 ms.
		assertTrue(seek >= 3000 && seek < 3500);
		// The main screen goes through pause and stop, as it would when the full-screen activity
		// covers it.
		mainScreen.pause().stop();

		PPVideoFullScreenActivity full = Robolectric.buildActivity(PPVideoFullScreenActivity.class, started.intent).setup().get();
		// The full-screen player is the first child of the content view's first child.
		PPMediaView big = (PPMediaView) ((ViewGroup) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		showSurface(big);
		waitFor(big::isPlaying);
		// a frame drawn meanwhile (a thumbnail coming in) moves the clock on by a few ms
		assertTrue(big.getCurrentPosition() >= seek && big.getCurrentPosition() < seek + 100);
		// Two more seconds of playback, so the back press below reports about seek + 2000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// back ends full screen with the position reached; the row plays on from there
		full.onBackPressed();
		assertTrue(full.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
		Intent result = shadowOf(full).getResultIntent();
		int reached = result.getIntExtra("SEEK", 0);
		// seek + 2000 ≤ reached < seek + 2500 covers the 2 s idle plus a few frames.
		assertTrue(reached >= seek + 2000 && reached < seek + 2500);
		assertTrue(result.getBooleanExtra("FULLSCREEN", false));
		// The result is delivered before the restart, so the row's new player resumes from
		// reached.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		mainScreen.restart().start().resume();
		PPMediaView again = player(row);
		showSurface(again);
		waitFor(again::isPlaying);
		// The inline player picks up within 100 ms of where full screen stopped.
		assertTrue(again.getCurrentPosition() >= reached && again.getCurrentPosition() < reached + 100);
	}

	@Test
	public void atItsEndAClipMovesOnToTheNextUnlessAutoReplayIsTurnedOff() throws Exception {
		// Both clips are marked viewed, so a tap plays at once with no server step first;
		// playOlderToItsEnd relies on this when it reads the player straight after the click.
		JSONObject older = addFile("1", "video_1.mp4", 2, new byte[1024]);
		JSONObject newer = addFile("1", "video_2.mp4", 1, new byte[1024]);
		mark(older, "isViewed");
		mark(newer, "isViewed");
		PresenceActivity main = openVideosTab();

		// replay is on at first: the newer clip plays next in its row
		playOlderToItsEnd(main, older);
		// Once the older clip in row 1 ends, a player for the newer clip appears in row 0.
		waitFor(() -> player(row(main, 0)) != null);
		assertEquals(fileUrl(main, newer), player(row(main, 0)).getUri());

		// the tab's Settings button opens the video settings, where replay is turned off
		VideoListAdapter shown = adapter(main);
		main.findViewById(R.id.btnedit).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		mainScreen.pause().stop();
		PPVideoSettingsActivity settings = Robolectric.buildActivity(PPVideoSettingsActivity.class, started.intent).setup().get();
		waitFor(() -> settings.findViewById(R.id.rl_auto_replay_video).getVisibility() == View.VISIBLE);
		// One click on the toggle turns auto-replay off.
		settings.findViewById(R.id.tb_user_auto_replay_on_off).performClick();
		settings.onBackPressed();
		// Only the settings screen's result code is passed back, with no data intent.
		shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
		mainScreen.restart().start().resume();
		waitFor(() -> adapter(main) != shown && adapter(main).items != null);
		settle();

		// now the clip starts again in its row and the newer one stays still
		PPMediaView player = playOlderToItsEnd(main, older);
		waitFor(player::isPlaying);
		// With 6 s idled on a 5 s clip, a position under 5000 ms means the clip started over.
		assertTrue(player.getCurrentPosition() < 5000);
		// The same player is still in row 1, and row 0 has none.
		assertTrue(player == player(row(main, 1)));
		assertEquals(null, player(row(main, 0)));
	}

	/** The user swipes to the older of two watched clips, taps it and watches it to its end. */
	private PPMediaView playOlderToItsEnd(Activity main, JSONObject older) throws Exception {
		// A 5 s clip, so the 6 s idle below runs it past its end by a second.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fileUrl(main, older)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		carousel(main).smoothScrollToPosition(1);
		// settle lets the smooth scroll finish so row 1 is laid out before it is read.
		settle();
		View row = row(main, 1);
		row.findViewById(R.id.rl_video_screen).performClick();
		PPMediaView player = player(row);
		assertEquals(fileUrl(main, older), player.getUri());
		showSurface(player);
		waitFor(player::isPlaying);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		return player;
	}

	@Test
	public void aClipNotNamedMp4PlaysInAPlayerThatStartsItself() throws Exception {
		JSONObject clip = addFile("1", "video_porch.3gp", 1, new byte[512]);
		mark(clip, "isViewed");
		PresenceActivity main = openVideosTab();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fileUrl(main, clip)), new ShadowMediaPlayer.MediaInfo(20000, 0));

		View row = row(main, 0);
		row.findViewById(R.id.rl_video_screen).performClick();
		PPMediaView player = player(row);
		// A .3gp name gets a MediaPlayerView rather than the player the mp4 clips use.
		assertTrue(player instanceof MediaPlayerView);
		showSurface(player);
		waitFor(player::isPlaying);
	}

	@Test
	public void aPictureOpensAsAnImage() throws Exception {
		// Type "2" makes this a picture; its 40 by 30 PNG differs from the 8 by 6 thumbnail
		// addFile attaches.
		JSONObject picture = addFile("2", "picture_porch.jpg", 1, png(40, 30));
		mark(picture, "isViewed");
		PresenceActivity main = openVideosTab();
		row(main, 0).findViewById(R.id.rl_video_screen).performClick();

		ImageView snapshot = main.findViewById(R.id.iv_snapshot);
		waitFor(() -> snapshot.getDrawable() instanceof BitmapDrawable);
		// A width of 40 shows the full picture was loaded, not the thumbnail.
		assertEquals(40, ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, snapshot.getVisibility());
		assertEquals(View.GONE, carousel(main).getVisibility());

		// Tapping the snapshot hides it and brings the carousel back.
		snapshot.performClick();
		assertEquals(View.GONE, snapshot.getVisibility());
		assertEquals(View.VISIBLE, carousel(main).getVisibility());
	}

	@Test
	public void aClipThatCannotBeOpenedShowsTheError() throws Exception {
		JSONObject clip = addFile("1", "video_broken.mp4", 1, new byte[16]);
		mark(clip, "isViewed");
		PresenceActivity main = openVideosTab();
		// addException makes opening this URL throw, so preparing the player fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(fileUrl(main, clip)), new IOException("unreadable"));

		View row = row(main, 0);
		row.findViewById(R.id.rl_video_screen).performClick();
		showSurface(player(row));

		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("The video could not be played.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// After the error the row's player is hidden.
		assertEquals(View.GONE, player(row).getVisibility());
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// A tap is a down and an up at the same point, sharing one down time, 50 ms apart.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static MediaControls controls(View row) {
		// Controls are found by type among the video frame's children; null when none is attached.
		ViewGroup frame = row.findViewById(R.id.rl_video_view);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof MediaControls) return (MediaControls) frame.getChildAt(i);
		}
		return null;
	}
}
