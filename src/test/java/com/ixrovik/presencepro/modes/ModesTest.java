/*
 * Drives the app's mode-changing screens end to end against the in-process test server that the
 * base class provides. Each test seeds an account with one place, signs in, taps the dashboard's
 * mode row and checks the mode changes the server records. With a service, a mode goes through a
 * keypad dialog that takes a code or the account password, locks out after misses, adds silent and
 * duress suffixes and warns about open doors first. Without one, the plain modes screen changes
 * the mode at once and reports device sharing. Keypad sounds are captured by hooking Robolectric's
 * media data source and mapping each descriptor and offset back to the asset entry in the package
 * file.
 */
package com.ixrovik.presencepro.modes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.appaccess.KeypadSoundManager;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.presencepro.views.PPPlaceModesActivity;
import com.ixrovik.presencepro.views.rules.PPEditRulesInModeActivity;
import com.ixrovik.server.AccountEndpoints;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.FriendEndpoints;
import com.ixrovik.server.MonitorEndpoints;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.jupiter.myplace.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing the place's mode: the dashboard's mode row, the keypad, arm anyway, the plain modes screen and the keypad sounds. */
public class ModesTest extends AppTestBase {
	/**
	 * Used both to create the account and to sign in; the password test also types PASSWORD into
	 * the keypad's password field.
	 */
	private static final String EMAIL = "ann@example.com", PASSWORD = "secret";

	/** The asset sounds handed to a media player, in order. */
	private final List<String> sounds = new CopyOnWriteArrayList<String>();

	@Before
	public void recordSounds() throws Exception {
		// each test is a fresh app: the sound manager's worker thread ends with the last test
		Field instance = KeypadSoundManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The shadow passes the descriptor and start offset of each opened asset; the returned
		// path-plus-offset string only has to be unique for each source.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String path = pathOf(fd);
			sounds.add(entryAt(path, offset));
			return path + offset;
		});
		// Every source reports a 100 ms duration and no preparation delay, so sounds finish as
		// soon as the shadow clock moves past them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void closeDialogs() {
		// The progress dialog is reached statically and can outlive the test's activities, so a
		// lockout left showing must not carry into the next test.
		CommonDialogs.hideProgressDialog();
	}

	/** Data offset to entry name of each package read so far (assets are stored there uncompressed). */
	private static final Map<String, Map<Long, String>> ENTRIES = new HashMap<String, Map<Long, String>>();

	/** The name of the entry whose data starts at the offset of the package; the path itself when it is no package. */
	private static synchronized String entryAt(String path, long offset) {
		// The whole file is scanned for ZIP local file headers: the signature PK 3 4, a fixed
		// 30-byte header, the name length in little-endian bytes 26 and 27, and the extra length
		// in bytes 28 and 29.
		if (!ENTRIES.containsKey(path)) {
			Map<Long, String> entries = new HashMap<Long, String>();
			try {
				byte[] zip = Files.readAllBytes(Paths.get(path));
				// i + 30 < length keeps the fixed header inside the array. If a name runs past the
				// end, the exception is caught and the entries found so far are kept.
				for (int i = 0; i + 30 < zip.length; i++) {
					if (zip[i] != 'P' || zip[i + 1] != 'K' || zip[i + 2] != 3 || zip[i + 3] != 4) continue;
					int nameLength = (zip[i + 26] & 0xff) | (zip[i + 27] & 0xff) << 8, extraLength = (zip[i + 28] & 0xff) | (zip[i + 29] & 0xff) << 8;
					// Data follows the name and extra field. For example, a header at 100 with a
					// 20-byte name and a 4-byte extra gives data at 154, and
					// "assets/voices/key_click.mp3" is stored as "voices/key_click.mp3".
					entries.put((long) (i + 30 + nameLength + extraLength), new String(zip, i + 30, nameLength, "UTF-8").replace("assets/", ""));
				}
			} catch (Exception e) {
				// not a package
			}
			// A file that could not be read still gets an empty map, so it is not read again and
			// every lookup falls back to the path.
			ENTRIES.put(path, entries);
		}
		String name = ENTRIES.get(path).get(offset);
		return name == null ? path : name;
	}

	private static String pathOf(FileDescriptor fd) {
		try {
			// Reads the descriptor's private int through reflection and resolves the Linux
			// /proc/self/fd link to the opened file. Where either step fails, the descriptor's own
			// string is used, and entryAt then records it unchanged.
			Field field = FileDescriptor.class.getDeclaredField("fd");
			field.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
		} catch (Exception e) {
			return String.valueOf(fd);
		}
	}

	/** Ann's account with one place, the given services and the keypad codes 1234 (numeric) and 9999 (duress). */
	private Account seed(String... services) {
		Account ann = server.getAccount(server.createAccount(EMAIL, PASSWORD, "Ann", "Lee"));
		server.addLocation(ann, "Home");
		// Any service makes the dashboard open the place modes screen with its keypad. seed() with
		// none leads to the plain modes screen.
		for (String service : services) ann.services.put(service, 1);
		// The codes are stored as user properties so the phone receives them. An ordered
		// JSONObject keeps name before value, and waitForCodes relies on the numeric 1234.
		ann.list("userProperties").add(new JSONObject(true).fluentPut("name", "ppc.api.numericCode").fluentPut("value", "1234"));
		ann.list("userProperties").add(new JSONObject(true).fluentPut("name", "ppc.api.duressCode").fluentPut("value", "9999"));
		return ann;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Signs in, waits for the dashboard's mode row to show the mode and taps it; returns the modes screen it opens. */
	private Activity openModes(PresenceActivity main, String shownMode) throws Exception {
		// Matches the title as, for example, "Home mode" for shownMode "Home".
		waitFor(() -> text(main, R.id.tv_mode_title).equals(shownMode + " mode"));
		loaded(main); // no user info asked before a mode change lands after it
		// The tap only records the intent. The screen is then built from the intent's own
		// component, so one helper can return either the place or the plain modes screen.
		main.findViewById(R.id.rl_remote_mode).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// A hidden framework method called by reflection, so the dashboard's pause logic runs as
		// it would under a real screen.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause"); // the dashboard goes behind the modes screen
		Activity modes = Robolectric.buildActivity(screen, next).setup().get();
		// Work the new screen posts while starting runs before the test taps anything.
		shadowOf(Looper.getMainLooper()).idle();
		return modes;
	}

	/** The modes screen closed: the dashboard comes back to the front. */
	private static void back(PresenceActivity main) {
		// Calls the hidden two-argument performResume with the reason "back"; the running platform
		// must provide that overload.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
				ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DialogFragment fragment(Activity activity, String tag) {
		// Null until a fragment with that tag has been added.
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	/** Taps a mode on the place modes screen and waits until its keypad shows the code pad. */
	private static Dialog pickMode(Activity modes, int modeId) throws Exception {
		modes.findViewById(modeId).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // arming modes look for open doors first
		// Each part guards the next: the fragment is added first, then its dialog is created, then
		// the code layout is shown.
		waitFor(() -> fragment(modes, "PPKeypadDialogFragment") != null && fragment(modes, "PPKeypadDialogFragment").getDialog() != null
				&& fragment(modes, "PPKeypadDialogFragment").getDialog().findViewById(R.id.layout_code).getVisibility() == View.VISIBLE);
		loaded(modes); // the user info that the screen and keypad ask on opening can't land after the mode change
		return fragment(modes, "PPKeypadDialogFragment").getDialog();
	}

	/**
	 * Indexed by digit, so '7' - '0' = 7 selects keypad_7.
	 */
	private static final int[] KEYS = { R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4,
			R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9 };

	private static void press(Dialog keypad, String digits) {
		// Only digits are allowed, because any other character would index outside KEYS.
		for (char digit : digits.toCharArray()) keypad.findViewById(KEYS[digit - '0']).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> modeChanges(Account account) {
		// Takes the server's lock, as the refused-change test does, and copies into a fresh array
		// so the result does not change after it is returned.
		synchronized (server) {
			return Arrays.asList(account.<String>list("modeChanges").toArray(new String[0]));
		}
	}

	/** The keypad's 201 answer has arrived once the codes are stored on the phone. */
	private static void waitForCodes() throws Exception {
		waitFor(() -> "1234".equals(com.ixrovik.presencepro.PPApp.dataStore.getNumericCode()));
	}

	@Test
	public void keypadCodeChangesModeFromDashboard() throws Exception {
		Account ann = seed("MyPlace");
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity modes = openModes(main, "Home");
		assertEquals(PPPlaceModesActivity.class, modes.getClass());

		// Away is an arming mode, so the keypad asks for a code to arm.
		Dialog keypad = pickMode(modes, R.id.rl_away);
		assertEquals("Enter your code to arm", ((TextView) keypad.findViewById(R.id.tv_modes_status)).getText().toString());
		waitForCodes();
		press(keypad, "1234");
		waitFor(() -> modes.isFinishing());

		// One plain entry: the numeric code with sound on adds no suffix.
		assertEquals(Collections.singletonList("AWAY"), modeChanges(ann));
		assertEquals("AWAY", ann.locations.get(0).event);
		// The dashboard resumes and refreshes its title from the new mode.
		back(main);
		waitFor(() -> text(main, R.id.tv_mode_title).equals("Away mode"));
	}

	@Test
	public void accountPasswordChangesModeInsteadOfCode() throws Exception {
		Account ann = seed("MyPlace");
		// Set before sign-in so the dashboard and the modes screen start from Away.
		ann.locations.get(0).event = "AWAY";
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity modes = openModes(main, "Away"); // the dashboard shows the place's mode from the start

		Dialog keypad = pickMode(modes, R.id.rl_home);
		// Switches the keypad from the code pad to the account password field.
		keypad.findViewById(R.id.tv_keypad_toggle).performClick();
		assertEquals(View.VISIBLE, keypad.findViewById(R.id.layout_password).getVisibility());
		((TextView) keypad.findViewById(R.id.et_password)).setText("wrong");
		// The wrong password is refused and sends nothing, so only the second attempt appears in
		// the recorded changes.
		keypad.findViewById(R.id.tv_okay).performClick();
		((TextView) keypad.findViewById(R.id.et_password)).setText(PASSWORD);
		keypad.findViewById(R.id.tv_okay).performClick();
		waitFor(() -> modes.isFinishing());

		assertEquals(Collections.singletonList("HOME"), modeChanges(ann));
		assertEquals("HOME", ann.locations.get(0).event);
	}

	@Test
	public void threeWrongCodesLockTheKeypad() throws Exception {
		Account ann = seed("MyPlace");
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity modes = openModes(main, "Home");
		Dialog keypad = pickMode(modes, R.id.rl_stay);
		waitForCodes();
		loaded(modes); // the screen's answers (238) hide the shared progress dialog: they come before the lockout shows it

		// Two misses leave the keypad unlocked; the third starts a lockout.
		press(keypad, "1111");
		press(keypad, "2222");
		assertFalse(CommonDialogs.isProgressShowing());
		press(keypad, "3333");
		// Still shown at 4.5 s and gone by 5.1 s, which bounds the lockout to 5 s.
		assertTrue(CommonDialogs.isProgressShowing()); // locked for 5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertTrue(CommonDialogs.isProgressShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(CommonDialogs.isProgressShowing());

		press(keypad, "4444");
		// The fourth miss locks for 7 s: still shown at 6.5 s and gone by 7.1 s.
		assertTrue(CommonDialogs.isProgressShowing()); // each further miss locks 2 s longer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
		assertTrue(CommonDialogs.isProgressShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(CommonDialogs.isProgressShowing());

		// Lockouts keep the keypad open and send no change, so the place stays at its seeded Home
		// mode.
		assertTrue(keypad.isShowing());
		assertTrue(modeChanges(ann).isEmpty());
		assertEquals("HOME", ann.locations.get(0).event);
	}

	@Test
	public void silentAndDuressCodesAddTheirSuffix() throws Exception {
		Account ann = seed("MyPlace");
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity first = openModes(main, "Home");
		// Toggled on this screen only, before the mode is picked.
		first.findViewById(R.id.tv_sound_toggle).performClick(); // silent
		Dialog keypad = pickMode(first, R.id.rl_away);
		waitForCodes();
		press(keypad, "9999"); // the duress code
		waitFor(() -> first.isFinishing());
		// The recorded change carries both suffixes while the place's event stays the plain mode.
		assertEquals(Collections.singletonList("AWAY.SILENT.DURESS"), modeChanges(ann));
		assertEquals("AWAY", ann.locations.get(0).event);
		back(main);
		waitFor(() -> text(main, R.id.tv_mode_title).equals("Away mode"));

		// The sound toggle is not touched on the second screen, and its change carries only the
		// duress suffix.
		Activity second = openModes(main, "Away");
		keypad = pickMode(second, R.id.rl_home);
		waitForCodes();
		press(keypad, "9999");
		waitFor(() -> second.isFinishing());
		assertEquals(Arrays.asList("AWAY.SILENT.DURESS", "HOME.DURESS"), modeChanges(ann));
		assertEquals("HOME", ann.locations.get(0).event);
	}

	@Test
	public void openDoorAsksToArmAnyway() throws Exception {
		Account ann = seed("MyPlace");
		// Reporting doorStatus as true makes the device count as open once the device list reaches
		// the phone.
		DeviceEndpoints.addDevice(ann, "door-1", 10014, "Front door", true);
		DeviceEndpoints.report(ann, "door-1", "doorStatus", "true");
		MonitorEndpoints.addAppInstance(server, ann, MonitorEndpoints.SECURITY_BUNDLE);
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity modes = openModes(main, "Home");
		// The open-door check can only warn once the devices have reached the phone.
		waitFor(() -> !PPDeviceManager.getInstance().getDevices().isEmpty());

		modes.findViewById(R.id.rl_away).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> fragment(modes, "PPArmAnywayDialogFragment") != null);
		Dialog armAnyway = fragment(modes, "PPArmAnywayDialogFragment").getDialog();
		assertEquals("'Front door' is open. Arm anyway?", ((TextView) armAnyway.findViewById(R.id.tv_message)).getText().toString());
		armAnyway.findViewById(R.id.tv_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fragment(modes, "PPKeypadDialogFragment")); // Cancel closes the keypad too
		assertTrue(modeChanges(ann).isEmpty());

		modes.findViewById(R.id.rl_away).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> fragment(modes, "PPArmAnywayDialogFragment") != null && fragment(modes, "PPArmAnywayDialogFragment").getDialog() != null);
		// Arm anyway goes on to the keypad, which still needs the code.
		fragment(modes, "PPArmAnywayDialogFragment").getDialog().findViewById(R.id.tv_arm).performClick();
		Dialog keypad = fragment(modes, "PPKeypadDialogFragment").getDialog();
		waitFor(() -> keypad.findViewById(R.id.layout_code).getVisibility() == View.VISIBLE);
		waitForCodes();
		press(keypad, "1234");
		waitFor(() -> modes.isFinishing());

		assertEquals(Collections.singletonList("AWAY"), modeChanges(ann));
	}

	@Test
	public void plainModesScreenChangesModeAndTellsWhatIsShared() throws Exception {
		// No services, so the dashboard opens the plain modes screen.
		Account ann = seed();
		Account bob = server.getAccount(server.createAccount("bob@example.com", "pw", "Bob", "Ray"));
		DeviceEndpoints.addDevice(ann, "cam-1", 23, "Porch camera", true);
		// Shares the camera with the friend only while the place is in Away or Vacation.
		AccountEndpoints.shareInModes(server, ann, "cam-1", bob, "AWAY", "VACATION");
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity modes = openModes(main, "Home");
		assertEquals(PPModesActivity.class, modes.getClass());
		assertEquals(View.GONE, modes.findViewById(R.id.rl_test).getVisibility()); // test mode needs the monitoring service

		modes.findViewById(R.id.btn_edit_rules).performClick();
		Intent rules = shadowOf(modes).getNextStartedActivity();
		assertEquals(PPEditRulesInModeActivity.class.getName(), rules.getComponent().getClassName());
		// The rules editor built from the recorded intent starts without finishing at once.
		assertFalse(Robolectric.buildActivity(PPEditRulesInModeActivity.class, rules).setup().get().isFinishing());

		// The plain screen sends the change with no keypad, and the server applies the sharing
		// before the notice appears.
		modes.findViewById(R.id.rl_away).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You are now sharing devices with 1 person\nOpen Friends to change what you share.",
				shadowOf(notice).getMessage().toString());
		assertEquals(Collections.singletonList("AWAY"), modeChanges(ann));
		assertTrue(FriendEndpoints.sharedDeviceIds(ann, bob).contains("cam-1"));

		// Confirming the notice closes the modes screen.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(modes.isFinishing());
	}

	@Test
	public void refusedModeChangeShowsErrorAndCloses() throws Exception {
		Account ann = seed("MyPlace");
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity modes = openModes(main, "Home");
		Dialog keypad = pickMode(modes, R.id.rl_away);
		waitForCodes();
		// Taken under the server's lock so its request handling never sees the list half changed.
		synchronized (server) {
			ann.locations.clear(); // the place was removed meanwhile
		}
		press(keypad, "1234");
		// The error uses the support library's AlertDialog, which sets it apart from the framework
		// dialogs the screen may show.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals("Unable to change the mode. Please try again.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// The screen waits for the error to be confirmed before closing, and the session keeps the
		// old mode.
		assertFalse(modes.isFinishing());
		((android.support.v7.app.AlertDialog) error).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(modes.isFinishing());
		assertEquals("HOME", UserSession.getInstance().getCurrentMode());
	}

	@Test
	public void leavingASharingModeNamesTheFriendWhoLostTheDevice() throws Exception {
		Account ann = seed();
		ann.locations.get(0).event = "AWAY";
		Account bob = server.getAccount(server.createAccount("bob@example.com", "pw", "Bob", "Ray"));
		DeviceEndpoints.addDevice(ann, "cam-1", 23, "Porch camera", true);
		// Shared only in Away, so leaving Away to Home takes the device back.
		AccountEndpoints.shareInModes(server, ann, "cam-1", bob, "AWAY");
		assertTrue(FriendEndpoints.sharedDeviceIds(ann, bob).contains("cam-1"));
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity modes = openModes(main, "Away");

		modes.findViewById(R.id.rl_home).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Compared exactly, including the leading newline and the double space before the friend's
		// name.
		assertEquals("\nYou stopped sharing devices with  Bob Ray\n\n\nOpen Friends to change what you share.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Collections.singletonList("HOME"), modeChanges(ann));
		assertTrue(FriendEndpoints.sharedDeviceIds(ann, bob).isEmpty());
	}

	@Test
	public void keypadClicksAndWrongCodeSoundAndVibrate() throws Exception {
		seed("MyPlace");
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		Activity modes = openModes(main, "Home");
		Dialog keypad = pickMode(modes, R.id.rl_away);
		waitForCodes();
		// Each digit plays one click.
		press(keypad, "12");
		waitFor(() -> sounds.size() == 2);
		assertEquals(Arrays.asList("voices/key_click.mp3", "voices/key_click.mp3"), sounds);

		// Brings the entry to four digits that are not a stored code, which plays the
		// incorrect-code voice, shakes the pad once and vibrates for 500 ms.
		press(keypad, "55");
		waitFor(() -> sounds.contains("voices/incorrectcode_en.mp3"));
		assertEquals(1, shadowOf((View) keypad.findViewById(R.id.layout_keypad)).getAnimations().size()); // the keypad shakes
		Vibrator vibrator = (Vibrator) modes.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void countdownBeepsThenSpeaksTheLastTenSeconds() throws Exception {
		// A one-element array lets the anonymous listener set a flag that the loop reads.
		final boolean[] finished = new boolean[1];
		// This local hides the recorded-sounds field, so the assertions read that field through
		// this.
		KeypadSoundManager sounds = KeypadSoundManager.getInstance();
		sounds.setListener(new KeypadSoundManager.SoundListener() {
			public void onAlarmStateChanged(boolean alarm) {
			}

			public void onCountdownFinished() {
				finished[0] = true;
			}
		});
		sounds.sendSoundEvent(12);
		// Up to 15 s of wall time: each pass moves the main clock 250 ms, then sleeps 20 ms of
		// real time so the sound thread can play what fell due.
		for (long end = System.currentTimeMillis() + 15000; !finished[0] && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(20); // the sound thread works through what fell due
		}
		assertTrue(finished[0]);
		assertEquals(Arrays.asList("voices/low_beep.mp3", "voices/low_beep.mp3", "voices/10seconds_en.mp3"), this.sounds.subList(0, 3));
		// 12 and 11 give two low beeps, 10 gives the voice, and 9 down to 1 give 9 × 4 = 36 short
		// beeps, so 2 + 1 + 36 = 39.
		assertEquals(39, this.sounds.size()); // then four short beeps a second from 9 to 1
		assertEquals(36, Collections.frequency(this.sounds, "voices/beep_07.mp3"));
	}
}
