/*
 * Tests the screen showing what a friend shares with Ann, reached from her page of Bob that
 * friendSharingGarage prepares. Bob's two devices and three files are put on the server before Ann
 * signs in and befriends him by search. Bob then shares only b1 after the page has loaded, and a
 * pause and resume makes the page fetch again. The tests poll FriendsManager's selected friend and
 * change server data while holding the server's lock.
 */
package com.ixrovik.presencepro.friends;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.adapter.FriendFileAdapter;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendSharingWithMeActivity;
import com.ixrovik.presencepro.widget.media.MediaPlayerView;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.FileEndpoints;
import com.ixrovik.server.FriendEndpoints;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a friend shares with me: the friend's devices, muting one, and the friend's videos of them. */
public class SharingWithMeTest extends FriendsTestBase {

	/** Ann's page of Bob, who shares his garage camera with her; the page has loaded the friend's devices. */
	private ActivityController<PPFriendInfoActivity> friendSharingGarage() throws Exception {
		createAnn("Ann", "Lee");
		// Both devices are Bob's, and only b1 is shared below, so Porch and its file must not
		// reach Ann's screens.
		DeviceEndpoints.addDevice(bob, "b1", 23, "Garage", true);
		DeviceEndpoints.addDevice(bob, "b2", 23, "Porch", true);
		// Creation times 1000 and 3000 are Garage's files, and 2000 is Porch's, which lets the
		// ordering and filtering be read off the times.
		FileEndpoints.addFile(bob, "b1", "1", 1000L);
		FileEndpoints.addFile(bob, "b2", "1", 2000L);
		FileEndpoints.addFile(bob, "b1", "2", 3000L);
		// The page comes from the search invitation, which first makes Bob Ann's friend.
		ActivityController<PPFriendInfoActivity> page = inviteBySearch(openAddFriends(startSignedIn(ANN, PASSWORD)), BOB);
		loaded(page.get()); // no list asked before the share comes back after it
		synchronized (server) {
			FriendEndpoints.share(bob, ann, "b1");
		}
		// Pausing and resuming makes the page ask again for the friend's devices, now including
		// the share.
		page.pause().resume();
		// Polls with the clock running until exactly one friend device is known and the page's
		// list has an adapter.
		waitPolling(() -> FriendsManager.getInstance().getSelectedFriend().m_FriendDevices != null
				&& FriendsManager.getInstance().getSelectedFriend().m_FriendDevices.size() == 1
				&& ((ListView) page.get().findViewById(R.id.lv_share_devices_info)).getAdapter() != null); // after the page's device list (151)
		return page;
	}

	@Test
	public void friendsDevicesAndVideosAreShownAndOneIsMuted() throws Exception {
		ActivityController<PPFriendInfoActivity> page = friendSharingGarage();
		// The shared-with-me button on the page's first device row opens the sharing screen.
		row((ListView) page.get().findViewById(R.id.lv_share_devices_info), 0).findViewById(R.id.btn_shared_with_me).performClick();
		final PPFriendSharingWithMeActivity sharing = follow(page, PPFriendSharingWithMeActivity.class).get();
		assertEquals(BOB, ((TextView) sharing.findViewById(R.id.tv_friend_email)).getText().toString());

		final RecyclerView videos = (RecyclerView) sharing.findViewById(R.id.list);
		waitFor(() -> videos.getAdapter() instanceof FriendFileAdapter && ((FriendFileAdapter) videos.getAdapter()).fileList != null);
		FriendFileAdapter files = (FriendFileAdapter) videos.getAdapter();
		// Two files are listed, newest first: Garage's at 3000 then 1000. Porch's file at 2000 is
		// left out since Porch is not shared.
		assertEquals(2, files.getItemCount());
		assertEquals(3000L, files.fileList.get(0).creationTime);
		assertEquals(1000L, files.fileList.get(1).creationTime);
		// Each file carries the device it came from, so the newest is labeled Garage.
		assertEquals("Garage", files.fileList.get(0).deviceInfoList.get(0).sDescription);
		assertEquals(View.GONE, sharing.findViewById(R.id.tv_nothing_shared).getVisibility());

		ListView devices = (ListView) loaded(sharing).findViewById(R.id.lv_share_devices_sharing); // the rows the user taps are the ones kept
		View garage = rowWithText(devices, R.id.tv_device_name, "Garage");
		// Tapping the mute box flags the screen as changed. Done then saves, and the screen
		// finishes only after the answer, so polling runs the clock.
		garage.findViewById(R.id.cb_device_mute).performClick();
		assertTrue(sharing.hasChanges);
		sharing.findViewById(R.id.btn_done).performClick();
		waitPolling(sharing::isFinishing);
		// After the save returns, the selected friend's first device is muted, and it is still b1.
		waitPolling(() -> FriendsManager.getInstance().getSelectedFriend().m_FriendDevices.get(0).isMute());
		assertEquals("b1", FriendsManager.getInstance().getSelectedFriend().m_FriendDevices.get(0).getDeviceID());
	}

	@Test
	public void aClipOfAnotherFormatThatCannotBeOpenedStopsWithTheError() throws Exception {
		ActivityController<PPFriendInfoActivity> page = friendSharingGarage();
		synchronized (server) {
			// Every one of Bob's files is renamed to clip_ plus its id with a .3gp ending, so each
			// is handled as that format.
			for (JSONObject file : bob.<JSONObject>list("files")) file.put("name", "clip_" + file.getString("id") + ".3gp");
		}
		row((ListView) page.get().findViewById(R.id.lv_share_devices_info), 0).findViewById(R.id.btn_shared_with_me).performClick();
		PPFriendSharingWithMeActivity sharing = follow(page, PPFriendSharingWithMeActivity.class).get();
		RecyclerView videos = (RecyclerView) sharing.findViewById(R.id.list);
		waitFor(() -> videos.getAdapter() instanceof FriendFileAdapter && ((FriendFileAdapter) videos.getAdapter()).fileList != null);
		// Idling lets the RecyclerView lay out and bind its rows before a view holder is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		View row = videos.findViewHolderForAdapterPosition(1).itemView; // the garage's video (the newer file is a picture)
		// Tapping the video area puts a MediaPlayerView into the row's frame, and waitFor polls
		// until it is there.
		row.findViewById(R.id.rl_video_screen).performClick();
		FrameLayout frame = row.findViewById(R.id.rl_video_view);
		waitFor(() -> frame.getChildCount() > 0);
		MediaPlayerView player = (MediaPlayerView) frame.getChildAt(0);

		// the surface is shown, and the player cannot open a clip that nothing is known of
		player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		// Once the surface is reported and the looper runs, the player that cannot open the clip
		// hides itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, player.getVisibility());
	}
}
