/*
 * Checks two routes into the videos tab that land on a particular clip. One is tapping a thumbnail
 * on the dashboard's recent strip; the other is a pushed alert whose info carries a fileId. Both
 * end the same way: wait for the carousel adapter and its items, let the delayed scrolling run
 * with settle, then ask centred which adapter position sits under the centre indicator. The push
 * route first runs the registration service until the server holds a token, then pushes. It builds
 * the alert activity from the intent the push started, and then the main activity from the intent
 * the alert started.
 */
package com.ixrovik.presencepro.videos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.gcm.PPRegistrationIntentService;
import com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity;
import com.ixrovik.server.PushEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A clip picked on the dashboard's recent strip, or named by a pushed alert, opens the videos tab on that clip. */
public class VideoOpenFromElsewhereTest extends VideosTestBase {

	@Test
	public void aClipOnTheDashboardOpensInTheVideosTab() throws Exception {
		// Three clips 3, 2 and 1 hours old, so second is the middle one by age.
		addFile("1", "video_1.mp4", 3, new byte[1024]);
		JSONObject second = addFile("1", "video_2.mp4", 2, new byte[1024]);
		addFile("1", "video_3.mp4", 1, new byte[1024]);
		PresenceActivity main = startMain();
		TextView rightTime = main.findViewById(R.id.tv_timestamp_port_right);
		// The right-hand timestamp gets its text only once the dashboard's strip has loaded.
		waitFor(() -> rightTime.getText().length() > 0);

		// The final assertion shows that this thumbnail is bound to second.
		main.findViewById(R.id.iv_video_right_port).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Position 2 is the videos tab, as the test expects.
		assertEquals(2, PresenceActivity.currentFragmentPosition);
		waitFor(() -> carousel(main) != null && carousel(main).getAdapter() != null && adapter(main).items != null);
		// Delayed carousel scrolling must finish before child positions are measured.
		settle();
		assertEquals(second.getString("id"), adapter(main).items.get(centred(main)).sId);
	}

	@Test
	public void aNotificationOfAClipOpensItInTheVideosTab() throws Exception {
		JSONObject older = addFile("1", "video_1.mp4", 2, new byte[1024]);
		addFile("1", "video_2.mp4", 1, new byte[1024]);
		startMain();
		Intent registration;
		// Other services started during startup come first in the queue; the loop discards them
		// until the registration service's intent turns up.
		do {
			registration = shadowOf(context()).getNextStartedService();
		} while (!registration.getComponent().getClassName().equals(PPRegistrationIntentService.class.getName()));
		runPushRegistration(registration);
		// push only reaches registered tokens, so the test waits until one is stored.
		waitFor(() -> !PushEndpoints.tokens(server, account).isEmpty());

		Map<String, String> push = new HashMap<String, String>();
		push.put("displayText", "Motion on the porch");
		push.put("type", "7");
		// The fileId names the older clip, not the newest one the tab would show first.
		push.put("info", "{\"fileId\":\"" + older.getString("id") + "\"}");
		// Expects 1 from push, matching the single token registered above.
		assertEquals(1, PushEndpoints.push(server, context(), account, push));
		shadowOf(Looper.getMainLooper()).idle();
		Intent alertIntent = shadowOf(context()).getNextStartedActivity();
		assertEquals(PPGCMAlertActivity.class.getName(), alertIntent.getComponent().getClassName());
		ActivityController<PPGCMAlertActivity> alert = Robolectric.buildActivity(PPGCMAlertActivity.class, alertIntent).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Motion on the porch", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The negative button is the one that starts the main screen on the clip, read back next
		// from the alert activity.
		dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent open = shadowOf(alert.get()).getNextStartedActivity();
		alert.pause().stop().destroy();
		// dialog is a static field on the alert activity; clearing it keeps the finished alert's
		// dialog from carrying over.
		PPGCMAlertActivity.dialog = null;
		PresenceActivity videos = Robolectric.buildActivity(PresenceActivity.class, open).setup().get();
		assertEquals(2, PresenceActivity.currentFragmentPosition);
		waitFor(() -> carousel(videos) != null && carousel(videos).getAdapter() != null && adapter(videos).items != null);
		settle();
		assertEquals(older.getString("id"), adapter(videos).items.get(centred(videos)).sId);
	}

	/** The carousel position under the centre indicator. */
	private static int centred(Activity main) {
		View indicator = main.findViewById(R.id.centerIndicator);
		// Horizontal midpoint of the indicator: left 500 and right 540 give a pivot of 520.
		int pivot = (indicator.getLeft() + indicator.getRight()) / 2;
		RecyclerView list = carousel(main);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			// The half-open range assigns a pivot lying on the edge two children share to the
			// right-hand child only.
			if (child.getLeft() <= pivot && pivot < child.getRight()) return list.getChildAdapterPosition(child);
		}
		// -1 when no laid-out child covers the pivot.
		return -1;
	}
}
