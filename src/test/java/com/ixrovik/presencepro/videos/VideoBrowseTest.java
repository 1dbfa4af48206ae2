/*
 * Checks the videos tab of PresenceActivity against files seeded on the test server through
 * VideosTestBase helpers. addFile places each file the given number of hours before now, mark sets
 * a flag on it, and openVideosTab signs in and opens the tab. The tests then read the list rows,
 * the day timeline and the storage bar. FileEndpoints.totalFileSpace is a static quota set before
 * the tab opens, so the usage figures are computed from it.
 */
package com.ixrovik.presencepro.videos;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.widget.timline.PPHorizontalListView;
import com.ixrovik.server.FileEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The videos tab lists the files the cameras uploaded, with their thumbnails, day timeline and storage use. */
public class VideoBrowseTest extends VideosTestBase {

	@Test
	public void showsFilesWithThumbnailsTimelineAndStorage() throws Exception {
		// 20 MB quota; the three files total 3 + 1 + 2 = 6 MB, giving "6 of 20 MB used" and 30
		// percent.
		FileEndpoints.totalFileSpace = 20L * 1024 * 1024;
		// today's files fall between midnight and now, whatever the hour
		SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd");
		String today = day.format(new Date());
		// Hours since local midnight, e.g. 9.5 at half past nine. Adding 12 always places the
		// first file before midnight, while half and a quarter of the value keep the other two
		// within today.
		double sinceMidnight = (System.currentTimeMillis() - day.parse(today).getTime()) / (double) HOUR;
		addFile("1", "video_yesterday.mp4", sinceMidnight + 12, new byte[3 * 1024 * 1024]);
		JSONObject picture = addFile("2", "picture_today.jpg", sinceMidnight / 2, new byte[1024 * 1024]);
		addFile("1", "video_today.mp4", sinceMidnight / 4, new byte[2 * 1024 * 1024]);
		// The picture is viewed and starred, so it shows a checked star and no new badge; the
		// clips stay unviewed and show as new.
		mark(picture, "isViewed");
		mark(picture, "isFavourite");
		PresenceActivity main = openVideosTab();
		waitFor(() -> adapter(main).items != null);

		// newest first: the clip, the picture, yesterday's clip
		assertEquals(3, adapter(main).getItemCount());
		View clip = row(main, 0);
		assertEquals("Porch", text(clip, R.id.tv_video_name));
		assertEquals(View.VISIBLE, clip.findViewById(R.id.iv_video_new).getVisibility());
		assertEquals(View.INVISIBLE, clip.findViewById(R.id.tv_video_pic_tag).getVisibility());
		// thumbnailWidth is -1 until a bitmap is set, so polling waits for the thumbnail to
		// arrive.
		waitFor(() -> thumbnailWidth(row(main, 0)) == 8);
		View pic = row(main, 1);
		assertEquals("Picture", text(pic, R.id.tv_video_pic_tag));
		assertTrue(((CheckBox) pic.findViewById(R.id.cb_video_fav)).isChecked());
		assertEquals(View.GONE, pic.findViewById(R.id.iv_video_new).getVisibility());
		waitFor(() -> thumbnailWidth(row(main, 1)) == 8);

		// the timeline, scrolled to today's files, shows today with its two files, one of them new
		PPHorizontalListView timeline = main.findViewById(R.id.timelineView);
		View todayView = null;
		for (int i = 0; i < timeline.getChildCount(); i++) {
			// Finds today's entry by matching its date label in the yyyy.MM.dd format used above.
			if (today.equals(text(timeline.getChildAt(i), R.id.tv_Date))) todayView = timeline.getChildAt(i);
		}
		// Today holds the clip and the picture, and only the clip is unviewed, hence "1 new".
		assertEquals("2 videos, 1 new", text(todayView, R.id.tv_videoSummary));

		// 6 MB of the 20 MB the account may use
		assertEquals("6 of 20 MB used", ((TextView) main.findViewById(R.id.tv_video_space_used)).getText().toString());
		// 6 of 20 MB is 6 / 20 = 30 percent.
		assertEquals(30, ((ProgressBar) main.findViewById(R.id.pb_video_usage)).getProgress());
	}

	@Test
	public void storageOverTheQuotaShowsTheBarFull() throws Exception {
		// 3 MB against a 2 MB quota: the text caps at the quota and the bar shows 100 rather than
		// 150.
		FileEndpoints.totalFileSpace = 2L * 1024 * 1024;
		addFile("1", "video_big.mp4", 1, new byte[3 * 1024 * 1024]);
		PresenceActivity main = openVideosTab();
		waitFor(() -> adapter(main).items != null);

		assertEquals("2 of 2 MB used", ((TextView) main.findViewById(R.id.tv_video_space_used)).getText().toString());
		assertEquals(100, ((ProgressBar) main.findViewById(R.id.pb_video_usage)).getProgress());
	}

	@Test
	public void withoutFilesOffersGettingStartedAndTheCamera() throws Exception {
		// With no files, the tab offers the phone camera in a dialog and shows a single getting
		// started row. The quota is 1 GB because this test leaves it unset.
		PresenceActivity main = openVideosTab();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Use this phone as a camera to record videos?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		View row = row(main, 0);
		assertEquals(1, adapter(main).getItemCount());
		assertEquals("Getting started", text(row, R.id.tv_video_name));
		assertEquals("Open the camera to record a video", text(row, R.id.tv_video_ago));
		assertEquals("0 MB of 1 GB used", ((TextView) main.findViewById(R.id.tv_video_space_used)).getText().toString());
		row.findViewById(R.id.rl_video_view).performClick();
		// Clicking the row starts an inline player whose URI is the server's getting-started clip.
		waitFor(() -> player(row) != null);
		assertEquals(server.getUrl() + "/media/getting-started.mp4", player(row).getUri());

		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's handler, which queues PPLocalCameraActivity with STATE 1.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.content.Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(PPLocalCameraActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(1, camera.getIntExtra("STATE", 0));
	}

	/**
	 * Returns -1 while no bitmap has been set, so it serves as a loaded flag as well as a width.
	 */
	private static int thumbnailWidth(View row) {
		Drawable image = ((ImageView) row.findViewById(R.id.iv_video)).getDrawable();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getWidth() : -1;
	}
}
