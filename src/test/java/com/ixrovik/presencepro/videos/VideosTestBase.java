package com.ixrovik.presencepro.videos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.adapter.VideoListAdapter;
import com.ixrovik.presencepro.remotecontrol.VideoPicFragment;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.widget.media.PPMediaView;
import com.ixrovik.server.CloudServer;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.FileEndpoints;
import com.jupiter.myplace.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the videos tab's tests: an account with a camera and its files, the tab and its carousel. */
public abstract class VideosTestBase extends AppTestBase {
	protected static final String EMAIL = "ann@example.com", PASSWORD = "secret";
	protected static final String CAMERA = "cam-1";
	protected static final long HOUR = 3600L * 1000;

	protected CloudServer.Account account;
	protected ActivityController<PresenceActivity> mainScreen;

	/** What a new process starts with: the quota, no player running, no file asked for from elsewhere. */
	@After
	public void resetStatics() {
		FileEndpoints.totalFileSpace = 1024L * 1024 * 1024;
		PPMediaView.currentState = 0;
		PPMediaView.targetState = 0;
		VideoPicFragment.openFromRemote = false;
	}

	/** The signed-in user's account with its place and a camera named "Porch". */
	protected CloudServer.Account account() {
		if (account == null) {
			account = server.getAccount(server.createAccount(EMAIL, PASSWORD, "Ann", "Lee"));
			server.addLocation(account, "Home");
			synchronized (server) {
				DeviceEndpoints.addDevice(account, CAMERA, 23, "Porch", true);
			}
		}
		return account;
	}

	/** A clip ("1") or picture ("2") the camera uploaded hoursAgo hours ago, with a thumbnail. */
	protected JSONObject addFile(String type, String name, double hoursAgo, byte[] data) {
		long created = (System.currentTimeMillis() - (long) (hoursAgo * HOUR)) / 1000 * 1000;
		synchronized (server) {
			return FileEndpoints.addFile(account(), CAMERA, type, name, created, png(8, 6), data);
		}
	}

	/** Sets a mark ("isViewed", "isFavourite") of the file on the stand-in, as another phone of the user would. */
	protected void mark(JSONObject file, String name) {
		synchronized (server) {
			FileEndpoints.findFile(account, file.getString("id")).put(name, true);
		}
	}

	/** The file is gone from the stand-in, as when another phone of the user deleted it. */
	protected void deleteOnServer(JSONObject file) {
		synchronized (server) {
			account.list("files").remove(FileEndpoints.findFile(account, file.getString("id")));
			account.<JSONObject>list("fileData").removeIf(data -> file.getString("id").equals(data.getString("fileId")));
		}
	}

	/** The stand-in's record of the file (a copy), or null when it holds none. */
	protected JSONObject stored(String fileId) {
		synchronized (server) {
			JSONObject file = FileEndpoints.findFile(account, fileId);
			return file == null ? null : (JSONObject) file.clone();
		}
	}

	protected static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * What startSignedIn does, keeping the main screen's controller (mainScreen) so that a test can
	 * take it through the pause and resume another screen on top of it causes.
	 */
	protected PresenceActivity startMain() throws Exception {
		account();
		PPApp.dataStore.setUserName(EMAIL);
		PPApp.dataStore.setPassword(PASSWORD);
		PPApp.dataStore.setLoggedIn(true);
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Activity intro = Robolectric.buildActivity(PPIntroActivity.class, launch).setup().get();
		waitFor(intro::isFinishing);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(PresenceActivity.class.getName(), next.getComponent().getClassName());
		mainScreen = Robolectric.buildActivity(PresenceActivity.class, next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return mainScreen.get();
	}

	/** Starts the app signed in and opens the videos tab; returns once the carousel has its adapter and the tab's answers are in. */
	protected PresenceActivity openVideosTab() throws Exception {
		PresenceActivity main = startMain();
		main.findViewById(R.id.tab_videos).performClick();
		waitFor(() -> carousel(main) != null && carousel(main).getAdapter() != null);
		settle();
		loaded(main);
		return main;
	}

	/** Lets the screen run its delayed work (the carousel's first nudges) as a user would before touching it. */
	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The player the tab put in the row's video frame, or null. */
	protected static PPMediaView player(View row) {
		ViewGroup frame = row.findViewById(R.id.rl_video_view);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof PPMediaView) return (PPMediaView) frame.getChildAt(i);
		}
		return null;
	}

	/** What the system does once a shown video view has its surface: the view opens its video. */
	protected static void showSurface(PPMediaView view) {
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The URL the app plays or saves the file from. */
	protected String fileUrl(Activity main, JSONObject file) {
		return server.getUrl() + "/espapi/cloud/json/files/" + adapter(main).tempKey + "/" + file.getString("id");
	}

	/** Opens the row's options (save, delete, cancel) and picks the one with the label. */
	protected static void chooseOption(View row, String label) {
		row.findViewById(R.id.btn_video_option).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog options = ShadowDialog.getLatestDialog();
		ListView list = options.findViewById(R.id.list_view);
		frame();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (label.equals(text(list.getChildAt(i), R.id.tv_device))) {
				list.getChildAt(i).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no option " + label);
	}

	/** Switches to the dashboard and back: the videos tab loads its list again. */
	protected static void reopenVideosTab(Activity main) throws Exception {
		loaded(main); // answers under way (a page asked by scrolling to the last row) reach the tab that asked them
		main.findViewById(R.id.tab_remote).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.tab_videos).performClick();
		waitFor(() -> carousel(main).getAdapter() != null && adapter(main).items != null);
		settle();
		loaded(main); // the list asked again is in
	}

	public static RecyclerView carousel(Activity main) {
		return main.findViewById(R.id.list);
	}

	public static VideoListAdapter adapter(Activity main) {
		return (VideoListAdapter) carousel(main).getAdapter();
	}

	/** The laid-out carousel row of the adapter position, scrolled to first. */
	public static View row(Activity main, int position) {
		carousel(main).scrollToPosition(position);
		frame();
		RecyclerView.ViewHolder holder = carousel(main).findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Lets the window lay out what changed (a few frames go by). */
	protected static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
