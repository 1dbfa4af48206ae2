/*
 * Turns on the identity lock from the settings tab, then opens the monitoring row and checks that
 * the keypad gates it. Three wrong codes start a timed lockout, shown as a progress dialog. The
 * right code opens the hub and records the unlock time, and a second open soon afterwards skips
 * the keypad.
 */
package com.ixrovik.presencepro.monitor;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;

import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The identity lock in front of the monitoring settings. */
public class MonitorIdentityLockTest extends MonitorTestBase {

	@Test
	public void rightCodeOpensMonitoringAndWrongCodesLockTheKeypad() throws Exception {
		account("MyPlace");
		userProperty("numericCode", "1234"); // no duress code
		PPApp.dataStore.setSetupStep(9); // the monitoring setup was finished (the hub's Save leaves 9)
		settingsTab();
		main.findViewById(R.id.layout_setting_identity).performClick();
		assertTrue(PPApp.dataStore.isIdentityLockEnabled());

		main.findViewById(R.id.layout_setting_monitor).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With the lock on, tapping the row shows the keypad instead of starting the hub.
		assertNull(shadowOf(main).peekNextStartedActivity());
		DialogFragment keypad = (DialogFragment) main.getFragmentManager().findFragmentByTag("PPMonitorKeypadDialogFragment");
		View pad = keypad.getDialog().getWindow().getDecorView();
		assertEquals(View.VISIBLE, pad.findViewById(R.id.layout_code).getVisibility());
		waitFor(() -> "1234".equals(PPApp.dataStore.getNumericCode())); // the codes arrived
		loaded(main); // no answer under way hides the lockout's progress dialog

		press(pad, "1111");
		press(pad, "2222");
		assertFalse(CommonDialogs.isProgressShowing());
		press(pad, "3333");
		// The first two wrong codes leave the keypad usable, and the third one starts the lockout.
		assertTrue(CommonDialogs.isProgressShowing()); // locked for 5 s
		// The progress dialog still shows after 4.5 s and is gone after 5.1 s in total, which
		// brackets the five-second lock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertTrue(CommonDialogs.isProgressShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(CommonDialogs.isProgressShowing());
		assertNull(shadowOf(main).peekNextStartedActivity());
		// Wrong codes leave the last unlock time at 0.
		assertEquals(0, PPApp.dataStore.getLastUnlockTime());

		press(pad, "1234");
		next(main, PPMonitorSettingActivity.class);
		assertFalse(keypad.getDialog() != null && keypad.getDialog().isShowing());
		// The right code stamps the unlock time with the current clock, so it is less than a
		// minute old.
		assertTrue(System.currentTimeMillis() - PPApp.dataStore.getLastUnlockTime() < 60000);

		main.findViewById(R.id.layout_setting_monitor).performClick(); // within five minutes: no keypad
		next(main, PPMonitorSettingActivity.class);
	}
}
