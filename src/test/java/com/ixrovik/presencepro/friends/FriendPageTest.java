/*
 * Tests a friend's page after Ann invites Bob by search. It covers choosing devices to share with
 * him, blocking and later unblocking him from the blocked list, deleting the friendship, and
 * blocking after Bob has already ended it. Screens are driven through ActivityControllers built by
 * the friends base helpers. Results are checked on the account lists, on FriendEndpoints' share
 * records and on FriendsManager's cached state. Every confirmation goes through the local
 * `confirm`, which idles the main looper after the click.
 */
package com.ixrovik.presencepro.friends;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.WheelProgressDialog;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendInfoSharingActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsAddContactsActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsBlockedActivity;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.FriendEndpoints;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A friend's page: sharing my devices with the friend, blocking and unblocking, deleting. */
public class FriendPageTest extends FriendsTestBase {

	/** Presses the latest dialog's positive button; the dialog hands the click on through the main looper. */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Without idling, the dialog's posted click handler would not yet have run when the test
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenDevicesAreSharedWithFriend() throws Exception {
		// Kitchen is seeded with id a2, the id the share record is later expected to hold.
		createAnn("Ann", "Lee", "a1", "Front door", "a2", "Kitchen");
		ActivityController<PPFriendInfoActivity> page = inviteBySearch(openAddFriends(startSignedIn(ANN, PASSWORD)), BOB);
		ListView devices = friendPageDevices(page.get(), "Front door", "Kitchen");
		assertEquals(BOB, ((TextView) page.get().findViewById(R.id.tv_friend_email)).getText().toString());

		page.get().findViewById(R.id.btn_edit).performClick();
		page.get().findViewById(R.id.btn_next).performClick();
		// Pressing next with no device chosen shows the select-device message instead of moving
		// on.
		assertEquals(page.get().getString(R.string.friends_select_device),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		rowWithText(devices, R.id.tv_device_name, "Kitchen").performClick();
		page.get().findViewById(R.id.btn_next).performClick();

		// `follow` builds the screen the page started, here the summary of the chosen devices.
		final ActivityController<PPFriendInfoSharingActivity> sharing = follow(page, PPFriendInfoSharingActivity.class);
		ListView chosen = (ListView) sharing.get().findViewById(R.id.lv_sharing_devices);
		assertEquals(1, chosen.getAdapter().getCount());
		assertEquals("Kitchen", ((TextView) row(chosen, 0)).getText().toString());
		sharing.get().findViewById(R.id.btn_share).performClick();
		waitFor(() -> sharing.get().isFinishing());
		// Only Kitchen's id is shared with Bob; Front door was not chosen.
		assertEquals(Collections.singleton("a2"), FriendEndpoints.sharedDeviceIds(ann, bob));

		// Going back resumes the page, and its list is expected to mark Kitchen as shared once it
		// reloads.
		back(page);
		waitFor(() -> rowWithText(devices, R.id.tv_device_name, "Kitchen").findViewById(R.id.tv_device_shared).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, rowWithText(devices, R.id.tv_device_name, "Front door").findViewById(R.id.tv_device_shared).getVisibility());
	}

	@Test
	public void blockStopsSharingAndUnblockRestoresFriendsDevices() throws Exception {
		createAnn("Ann", "Lee", "a1", "Front door");
		// Bob gets a device of his own, so that unblocking can be checked to restore his share to
		// Ann.
		DeviceEndpoints.addDevice(bob, "b1", 10014, "Garage", true);
		ActivityController<PPFriendsAddContactsActivity> add = openAddFriends(startSignedIn(ANN, PASSWORD));
		ActivityController<PPFriendInfoActivity> page = inviteBySearch(add, BOB);
		loaded(page.get()); // no list asked before the share comes back after it
		// Shares are made in both directions on the server after the page loaded; pausing and
		// resuming the page makes it ask again.
		synchronized (server) {
			FriendEndpoints.share(ann, bob, "a1");
			FriendEndpoints.share(bob, ann, "b1");
		}
		page.pause().resume();
		// Bob's one shared device must reach the selected friend's cached state before blocking.
		waitPolling(() -> FriendsManager.getInstance().getSelectedFriend().m_OwnDevices != null
				&& FriendsManager.getInstance().getSelectedFriend().m_OwnDevices.size() == 1);

		page.get().findViewById(R.id.btn_block_friend).performClick();
		confirm();
		// Blocking finishes the page and removes Ann's share to Bob; the next assertion checks
		// that Bob's share to Ann went too.
		waitFor(() -> page.get().isFinishing() && FriendEndpoints.sharedDeviceIds(ann, bob).isEmpty());
		assertTrue(FriendEndpoints.sharedDeviceIds(bob, ann).isEmpty());

		// The friend page is paused and stopped before going back, so the add-friends screen
		// returns to the front.
		page.pause().stop();
		back(add);
		clickHeader(add, R.id.btn_blocked_friends);
		final ActivityController<PPFriendsBlockedActivity> blocked = follow(add, PPFriendsBlockedActivity.class);
		ListView list = (ListView) blocked.get().findViewById(R.id.lv_blocked_friends);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("Bob Ray", ((TextView) row.findViewById(R.id.tv_friend_name)).getText().toString());
		row.performClick();
		confirm();
		waitFor(() -> blocked.get().isFinishing());
		// Unblocking restores Bob's share of b1 to Ann and empties FriendsManager's blocked list.
		assertEquals(Collections.singleton("b1"), FriendEndpoints.sharedDeviceIds(bob, ann));
		assertTrue(FriendsManager.getInstance().getBlockedFriends().isEmpty());
	}

	@Test
	public void deleteEndsFriendship() throws Exception {
		createAnn("Ann", "Lee");
		final ActivityController<PPFriendInfoActivity> page = inviteBySearch(openAddFriends(startSignedIn(ANN, PASSWORD)), BOB);
		loaded(page.get()); // no friend list asked before the delete lands after it
		page.get().findViewById(R.id.btn_delete_friend).performClick();
		confirm();
		waitFor(() -> page.get().isFinishing());
		// Deleting removes the friendship from both accounts and from the app's cached friends.
		assertTrue(ann.list("friends").isEmpty());
		assertTrue(bob.list("friends").isEmpty());
		assertTrue(FriendsManager.getInstance().getCachedFriends().isEmpty());
	}

	@Test
	public void blockOfEndedFriendshipLeavesPageOpen() throws Exception {
		createAnn("Ann", "Lee");
		final ActivityController<PPFriendInfoActivity> page = inviteBySearch(openAddFriends(startSignedIn(ANN, PASSWORD)), BOB);
		friendPageDevices(page.get());
		synchronized (server) {
			// Bob ends the friendship on the server only, so the app still shows him as a friend.
			FriendEndpoints.unfriend(bob, ann);
		}
		page.get().findViewById(R.id.btn_block_friend).performClick();
		confirm();
		// The dialog shown after confirming is the wheel progress dialog; its closing marks the
		// end of the block request.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof WheelProgressDialog);
		waitFor(() -> !progress.isShowing());
		// The block fails on the ended friendship, so the page stays open and the cached friends
		// still count one.
		assertFalse(page.get().isFinishing());
		assertEquals(1, FriendsManager.getInstance().getFriends().size());
	}
}
