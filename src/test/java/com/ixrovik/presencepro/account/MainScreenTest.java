/*
 * Checks what the app does on start when a session is stored, and what its dashboard shows. Each
 * test fills the test server's accounts first, then starts the app through the base class's
 * helpers or a built intro screen. It then polls with waitFor until the asynchronous loads settle,
 * and asserts on both the server's records and the screens. The tab helpers read whichever
 * fragment fills the content frame, so a test can follow tab switches.
 */
package com.ixrovik.presencepro.account;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.gcm.PPRegistrationIntentService;
import com.ixrovik.presencepro.remotecontrol.PPDevicesFragment;
import com.ixrovik.presencepro.remotecontrol.RemoteControlFragment;
import com.ixrovik.presencepro.remotecontrol.VideoPicFragment;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.PushEndpoints;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.device.ConnectionManager;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, reached by signing in again on start, and its dashboard. */
public class MainScreenTest extends AccountTestBase {

	@Test
	public void storedSessionSignsInAgainRegistersPushAndOpensDashboard() throws Exception {
		// Signing in at start must leave the server holding both the stored API key and the
		// temporary key for the same account object.
		PresenceActivity main = startSignedIn("ann@example.com", "secret");
		Account ann = account("ann@example.com");

		assertSame(ann, server.keys.get(PPApp.dataStore.getApiKey()));
		assertSame(ann, server.keys.get(PPApp.dataStore.getTempKey()));
		// The phone's device id joins the device UUID and the account id with "::", so UUID "u1"
		// and account 5 give "u1::5".
		JSONObject phone = DeviceEndpoints.findDevice(ann, VirtuosoUtils.getDeviceUuid(main) + "::" + ann.id);
		assertEquals(23, phone.getIntValue("type"));
		assertTrue(PPApp.dataStore.isDeviceRegistered());
		// The host name is only set some time after start returns, so the test polls before
		// comparing.
		waitFor(() -> ConnectionManager.getInstance().getHostName() != null);
		assertEquals("http://127.0.0.1", ConnectionManager.getInstance().getHostName());
		assertEquals(0, PresenceActivity.currentFragmentPosition);
		assertTrue(tab(main) instanceof RemoteControlFragment);

		// getNextStartedService takes the first service the main screen started, which must be the
		// push registration service.
		Intent push = shadowOf(main).getNextStartedService();
		assertEquals(PPRegistrationIntentService.class.getName(), push.getComponent().getClassName());
		runPushRegistration(push);
		// After the service runs, the server must hold exactly one token for the account, and it
		// must equal the one the app stored.
		waitFor(() -> PPApp.dataStore.isPushRegistered());
		assertEquals(Collections.singletonList(PPApp.dataStore.getPushToken()), PushEndpoints.tokens(server, ann));
	}

	@Test
	public void dashboardShowsModeTotalsScreensAndSwitchesTabs() throws Exception {
		// The account starts with one place, one door device, one active rule, two files and one
		// invitation, so each dashboard count has a known value.
		Account ann = server.getAccount(server.createAccount("ann@example.com", "secret", "Ann", "Lee"));
		server.addLocation(ann, "Home");
		DeviceEndpoints.addDevice(ann, "door-1", 10014, "Front door", true);
		ann.list("rules").add(new JSONObject().fluentPut("id", 1).fluentPut("name", "Lights on").fluentPut("status", "ACTIVE"));
		ann.list("files").add(new JSONObject().fluentPut("id", "7").fluentPut("type", "1").fluentPut("name", "clip.mp4"));
		ann.list("files").add(new JSONObject().fluentPut("id", "8").fluentPut("type", "2").fluentPut("name", "shot.jpg"));
		server.createAccount("cat@example.com", "secret", "Cat", "Moe");
		ann.list("invitations").add("cat@example.com");

		PresenceActivity main = startSignedIn("ann@example.com", "secret");
		final ViewGroup screens = (ViewGroup) main.findViewById(R.id.ll_remote_screens);
		// Read after sign-in, so the list also holds the phone registered during start; with the
		// door that makes 2.
		final String deviceTotal = String.valueOf(ann.list("devices").size()); // the door and this phone
		// The counts, the screen rows and the friend list fill in separately, so all of them are
		// awaited together before any assertion.
		waitFor(() -> text(main, R.id.tv_cameras_count).equals(deviceTotal) && text(main, R.id.tv_videos_count).equals("2")
				&& text(main, R.id.tv_rules_count).equals("1") && screens.getChildCount() > 0
				&& FriendsManager.getInstance().getFriends().size() == 1);
		assertEquals("Home mode", text(main, R.id.tv_mode_title));
		// Row 0 of the screens container is the Services separator and row 1 is a screen labelled
		// Energy.
		assertEquals("Services", ((TextView) screens.getChildAt(0).findViewById(R.id.tv_separator_title)).getText().toString());
		assertEquals("Energy", ((TextView) screens.getChildAt(1).findViewById(R.id.tv_location)).getText().toString());
		assertEquals("cat@example.com", FriendsManager.getInstance().getFriends().get(0).getEmail());

		// Each dashboard card switches tabs: devices goes to position 1 and videos to position 2,
		// and message 0 on the handler goes back to the dashboard.
		main.findViewById(R.id.rl_remote_devices).performClick();
		waitFor(() -> tab(main) instanceof PPDevicesFragment);
		assertEquals(1, PresenceActivity.currentFragmentPosition);
		main.getMessageHandler().sendEmptyMessage(0);
		waitFor(() -> tab(main) instanceof RemoteControlFragment);
		main.findViewById(R.id.rl_remote_videos).performClick();
		waitFor(() -> tab(main) instanceof VideoPicFragment);
		assertEquals(2, PresenceActivity.currentFragmentPosition);
	}

	/**
	 * The fragment in the content frame, which is the tab on show.
	 */
	private static Fragment tab(PresenceActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.fl_presence_content);
	}

	/**
	 * Throws ClassCastException if the view with the id is not a TextView.
	 */
	private static String text(PresenceActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void storedSessionWithChangedPasswordRestartsIntoWelcome() throws Exception {
		// The server holds the password "changed" while the phone stores "secret", so signing in
		// again at start is refused.
		server.addLocation(server.getAccount(server.createAccount("ann@example.com", "changed", "Ann", "Lee")), "Home");
		PPApp.dataStore.setUserName("ann@example.com");
		PPApp.dataStore.setPassword("secret");
		PPApp.dataStore.setLoggedIn(true);
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		final Activity intro = Robolectric.buildActivity(PPIntroActivity.class, launch).setup().get();
		waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);

		// The intro first restarts into a second intro, and that one goes on to
		// register-or-sign-in. Afterwards no session is left on either side.
		Activity again = next(intro, PPIntroActivity.class);
		nextAfterFinish(again, PPRegisterOrSigninActivity.class);
		assertFalse(PPApp.dataStore.isLoggedIn());
		assertTrue(server.keys.isEmpty());
	}

	@Test
	public void videoLinkOpensMainScreenOnVideosTabWithTheMedia() throws Exception {
		server.addLocation(server.getAccount(server.createAccount("ann@example.com", "secret", "Ann", "Lee")), "Home");
		PPApp.dataStore.setUserName("ann@example.com");
		PPApp.dataStore.setPassword("secret");
		PPApp.dataStore.setLoggedIn(true);
		// The media id comes from the link's last path segment, "abc123". The userName query is
		// not checked here.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.siteone.example/media/abc123?userName=ann"));
		Activity intro = Robolectric.buildActivity(PPIntroActivity.class, link).setup().get();
		PresenceActivity main = nextAfterFinish(intro, PresenceActivity.class);

		assertEquals("abc123", main.getIntent().getStringExtra("mediaID"));
		// A media link opens the main screen on position 2, the videos tab, not on the dashboard.
		assertEquals(2, PresenceActivity.currentFragmentPosition);
		assertTrue(tab(main) instanceof VideoPicFragment);
	}
}
