/*
 * Exercises PPVideoSettingsActivity against the test server. Each test builds an account with
 * account() and opens the screen through the Settings tab with openVideoSettings. It then acts on
 * rows, toggles and dialogs, and reads what the server saved under the server lock through
 * videoSubscription or fileIds. Server writes land asynchronously, so results are polled with
 * waitFor rather than asserted at once. Auto-replay is the one choice checked in PPApp.dataStore
 * instead of on the server.
 */
package com.ixrovik.presencepro.settings;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.videos.PPRecoverVideosActivity;
import com.ixrovik.presencepro.views.videos.PPVideoSettingsActivity;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.SettingsEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Video settings: notification choices (176/177), auto-delete (122), auto-replay, deleting unstarred videos (216), recovering videos (226, 215). */
public class VideoSettingsTest extends SettingsTestBase {

	/**
	 * Creates the user with one location, Home. Tests seed subscriptions or files on this account
	 * before openSettingsTab signs into it.
	 */
	private Account account() {
		Account account = server.getAccount(server.createAccount("ann@example.com", "secret", "Ann", "Lee"));
		server.addLocation(account, "Home");
		return account;
	}

	/** Opens the video settings from the Settings tab and waits until their rows are filled (121, 176, 238). */
	private PPVideoSettingsActivity openVideoSettings(Account account) throws Exception {
		// The mobile notification row becoming visible is the sign that the settings answers have
		// arrived and the rows hold server values.
		final PPVideoSettingsActivity screen = open(openSettingsTab(account.email, account.password), R.id.layout_setting_video, PPVideoSettingsActivity.class);
		waitFor(() -> screen.findViewById(R.id.rl_mobile_notification_video).getVisibility() == View.VISIBLE);
		return screen;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns a clone taken under the server lock, so the test reads a snapshot rather than the
	 * object the server may be changing. It returns null when no subscription has type 7, and
	 * callers dereference the result, so that subscription must exist before they poll.
	 */
	private JSONObject videoSubscription(Account account) {
		synchronized (server) {
			for (JSONObject sub : account.<JSONObject>list("notifications")) {
				if (sub.getIntValue("type") == 7) return (JSONObject) sub.clone();
			}
		}
		return null;
	}

	@Test
	public void notificationChoicesAreSaved() throws Exception {
		Account account = account();
		// Subscribing before sign-in makes the screen show the pro badge. The two labels then show
		// push on and email off.
		SettingsEndpoints.subscribe(server, account.id, "Pro Video", 0);
		final PPVideoSettingsActivity screen = openVideoSettings(account);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_pro_user).getVisibility());
		assertEquals(screen.getString(R.string.video_setting_email_notification_text), text(screen, R.id.tv_user_mobile_notification));
		assertEquals(screen.getString(R.string.video_setting_disable_text), text(screen, R.id.tv_user_email_notification));

		// Turning push off is saved on the server first (isPush becomes false) and only then shown
		// in the label.
		screen.findViewById(R.id.tb_user_mobile_notification_on_off).performClick();
		waitFor(() -> !videoSubscription(account).getBooleanValue("isPush"));
		waitFor(() -> screen.getString(R.string.video_setting_disable_text).equals(text(screen, R.id.tv_user_mobile_notification)));

		screen.findViewById(R.id.tb_user_email_notification_on_off).performClick();
		waitFor(() -> videoSubscription(account).getBooleanValue("isEmail"));
		screen.findViewById(R.id.rl_email_notification_video).performClick();
		AlertDialog periods = waitForDialog();
		// Picks position 5 of the period list, "2 hours", which is saved below as an emailPeriod
		// of 7200 seconds (2 × 3600).
		periods.getListView().performItemClick(null, 5, 5); // "2 hours"
		press(periods, DialogInterface.BUTTON_POSITIVE);
		// The expected label is built from the same format string and hours word the screen uses,
		// so it matches whatever language the resources use.
		String every2Hours = String.format(screen.getString(R.string.video_setting_text), "2 " + screen.getString(R.string.time_hours));
		waitFor(() -> every2Hours.equals(text(screen, R.id.tv_user_email_notification)));
		assertEquals(7200, videoSubscription(account).getIntValue("emailPeriod"));
		// Saving the email period rewrites the subscription, and isPush still being false shows
		// the earlier push choice was kept.
		assertFalse(videoSubscription(account).getBooleanValue("isPush"));
	}

	@Test
	public void autoDeleteIsSavedAndAutoReplayKeptOnThePhone() throws Exception {
		Account account = account();
		final PPVideoSettingsActivity screen = openVideoSettings(account);
		// Without a subscription, the free badge shows and the email toggle is hidden.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_free_user).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.tb_user_email_notification_on_off).getVisibility());
		assertEquals(screen.getString(R.string.video_setting_auto_delete_text_diable), text(screen, R.id.tv_user_auto_delete_video));

		screen.findViewById(R.id.tb_user_auto_delete_on_off).performClick();
		waitFor(() -> screen.getString(R.string.video_setting_auto_delete_text_enable).equals(text(screen, R.id.tv_user_auto_delete_video)));
		// Enabling auto-delete is stored on the account's fileUploadPolicy as "1".
		assertEquals("1", account.fileUploadPolicy);

		assertFalse(PPApp.dataStore.isAutoReplayDisabled());
		screen.findViewById(R.id.rl_auto_replay_video).performClick();
		// Confirming the auto-replay dialog without a change leaves the flag as it was; only the
		// toggle flips it.
		press(waitForDialog(), DialogInterface.BUTTON_POSITIVE); // saved as it stands
		assertFalse(PPApp.dataStore.isAutoReplayDisabled());
		screen.findViewById(R.id.tb_user_auto_replay_on_off).performClick();
		// The toggle writes the local data store at once, so no waiting is needed here.
		assertTrue(PPApp.dataStore.isAutoReplayDisabled());
		assertEquals(screen.getString(R.string.video_setting_auto_replay_text_disable), text(screen, R.id.tv_user_auto_replay_video));
	}

	@Test
	public void recoveredVideoSurvivesDeletingTheUnstarredOnes() throws Exception {
		Account account = account();
		// Seeds three files one, two and three days old (86400000 ms per day), and only starred is
		// created as a favourite.
		long now = System.currentTimeMillis();
		JSONObject old = SettingsEndpoints.addFile(server, account, "cam-1", "Front door", new Date(now - 3 * 86400000L), false);
		JSONObject starred = SettingsEndpoints.addFile(server, account, "cam-1", "Front door", new Date(now - 2 * 86400000L), true);
		JSONObject recent = SettingsEndpoints.addFile(server, account, "cam-2", "Garage", new Date(now - 86400000L), false);
		PPVideoSettingsActivity settings = openVideoSettings(account);

		final PPRecoverVideosActivity recover = open(settings, R.id.rl_recover_deleted_video, PPRecoverVideosActivity.class);
		final ListView list = (ListView) recover.findViewById(R.id.lv_recover_videos);
		// Two of the three files are listed. The first, titled Front door, is old, since clicking
		// it marks old as favourite.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Front door", ((TextView) first.findViewById(R.id.tv_file_title)).getText().toString());
		// Recovering a file stars it on the server and drops it from the list, leaving one entry.
		first.performClick();
		waitFor(() -> old.getBooleanValue("isFavourite"));
		assertEquals(1, list.getAdapter().getCount());

		settings.findViewById(R.id.btn_delete_unstarred_video).performClick();
		// The delete is confirmed in a dialog, the app then shows its notice, and the file list is
		// polled until two files remain.
		press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForMessage(settings.getString(R.string.video_setting_delete_time_notice_text));
		waitFor(() -> fileIds(account).size() == 2);
		List<String> expected = new ArrayList<String>();
		expected.add(old.getString("id"));
		expected.add(starred.getString("id"));
		// The recovered old file and the starred file both survive, in their original order, while
		// the unstarred recent file is deleted.
		assertEquals(expected, fileIds(account));
		assertFalse(fileIds(account).contains(recent.getString("id")));
	}

	/**
	 * Copies the ids under the server lock, so the list can be compared while the server keeps
	 * running.
	 */
	private List<String> fileIds(Account account) {
		List<String> ids = new ArrayList<String>();
		synchronized (server) {
			for (JSONObject file : account.<JSONObject>list("files")) ids.add(file.getString("id"));
		}
		return ids;
	}
}
