/*
 * Drives the videos tab's row actions against the in-process server and checks both the server's
 * record and what the tab shows. One test views, stars and deletes a clip. After each step it
 * waits until the server's copy of the record reflects the click, then reopens the tab so the
 * row's marks and the space line are read back from a fresh load. The other test removes the file
 * on the server after the tab has loaded, so starring it fails and the error dialog appears.
 */
package com.ixrovik.presencepro.videos;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PresenceActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A file is viewed, starred and deleted from its row; the server keeps each change and the list shows it. */
public class VideoFileActionsTest extends VideosTestBase {

	@Test
	public void viewStarAndDelete() throws Exception {
		// Newer files come first in the carousel, so clip (1 hour old) is row 0 and older (2 hours
		// old) is row 1. The 3 MB and 1 MB payloads add up to the 4 MB checked below.
		JSONObject clip = addFile("1", "video_a.mp4", 1, new byte[3 * 1024 * 1024]);
		JSONObject older = addFile("1", "video_b.mp4", 2, new byte[1024 * 1024]);
		String id = clip.getString("id");
		PresenceActivity main = openVideosTab();

		// playing the new clip marks it viewed; its star marks it a favourite
		row(main, 0).findViewById(R.id.rl_video_screen).performClick();
		// stored returns a fresh copy of the server record each time the lambda runs, so the wait
		// ends only once the viewed flag has reached the server.
		waitFor(() -> stored(id).getBooleanValue("isViewed"));
		row(main, 0).findViewById(R.id.cb_video_fav).performClick();
		waitFor(() -> stored(id).getBooleanValue("isFavourite"));

		// Reloading the tab shows the marks come back from the server's list rather than from the
		// row's own state.
		reopenVideosTab(main);
		View row = row(main, 0);
		assertTrue(((CheckBox) row.findViewById(R.id.cb_video_fav)).isChecked());
		assertEquals(View.GONE, row.findViewById(R.id.iv_video_new).getVisibility());
		// Only the played clip loses its new badge; the unviewed older clip in row 1 keeps it.
		assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.iv_video_new).getVisibility());
		// 3 MB plus 1 MB against the 1 GB quota that resetStatics restores after each test.
		assertEquals("4 MB of 1 GB used", spaceUsed(main));

		// a favourite is deleted only once confirmed
		chooseOption(row(main, 0), "Delete");
		// Choosing Delete alone leaves the record on the server until the dialog is confirmed.
		assertEquals(id, stored(id).getString("id"));
		Dialog confirm = ShadowDialog.getLatestDialog();
		((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The adapter dropping from two items to one marks the end of the delete.
		waitFor(() -> adapter(main).getItemCount() == 1);
		assertNull(stored(id));
		// Only the 1 MB older file is still counted.
		assertEquals("1 MB of 1 GB used", spaceUsed(main));

		reopenVideosTab(main);
		assertEquals(1, adapter(main).getItemCount());
		// After a fresh load the remaining item is the older file, so the delete was kept by the
		// server.
		assertEquals(older.getString("id"), adapter(main).items.get(0).sId);
	}

	@Test
	public void starringAFileGoneFromTheServerShowsTheError() throws Exception {
		JSONObject clip = addFile("1", "video_a.mp4", 1, new byte[1024]);
		PresenceActivity main = openVideosTab();
		// The tab already holds the row, but every request for this file now fails on the server.
		deleteOnServer(clip);

		row(main, 0).findViewById(R.id.cb_video_fav).performClick();

		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// A failed star shows the same message as a clip that cannot be played.
		assertEquals("The video could not be played.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// The item's favourite flag stays false after the failure.
		assertFalse(adapter(main).items.get(0).isFavourite);
	}

	private static String spaceUsed(PresenceActivity main) {
		// Runs pending main-thread work so the label holds its latest text before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) main.findViewById(R.id.tv_video_space_used)).getText().toString();
	}
}
