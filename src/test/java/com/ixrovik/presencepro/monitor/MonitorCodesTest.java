/*
 * Tests the monitoring settings screens against the test server. The verbal password and permit id
 * go into the call-center record. The numeric and duress codes are entered twice and stored as
 * user properties. A newly saved numeric code then unlocks the place modes keypad. Account setup,
 * screen navigation, key presses and server reads come from the inherited base class.
 */
package com.ixrovik.presencepro.monitor;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrovik.presencepro.views.PPPlaceModesActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorInputCodeActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorPermitIdActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorVerbalPwdActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The verbal password, the permit id and the numeric and duress codes. */
public class MonitorCodesTest extends MonitorTestBase {

	@Test
	public void verbalPasswordAndPermitIdSavedToCallCenter() throws Exception {
		account("Avantguard.FPL");
		PPMonitorSettingActivity hub = monitorSettings();
		assertTrue(row(hub, R.id.rv_verbal_pwd).contains(hub.getString(R.string.place_monitor_not_set)));
		hub.findViewById(R.id.rv_verbal_pwd).performClick();
		PPMonitorVerbalPwdActivity verbal = next(hub, PPMonitorVerbalPwdActivity.class);
		((EditText) verbal.findViewById(R.id.et_verbal_pwd)).setText("bluebird");
		click(verbal, "Continue");
		waitFor(() -> verbal.isFinishing());
		// Read back from the server's call-center record, not from the screen.
		assertEquals("bluebird", callCenter().getString("codeword"));

		back(hub);
		loaded(hub);
		// After the hub reloads, the row shows a masked value, not the password.
		assertTrue(row(hub, R.id.rv_verbal_pwd).contains("******"));
		hub.findViewById(R.id.rv_permit_id).performClick();
		PPMonitorPermitIdActivity permit = next(hub, PPMonitorPermitIdActivity.class);
		((EditText) permit.findViewById(R.id.et_permit_id)).setText("P-77");
		click(permit, "Continue");
		waitFor(() -> permit.isFinishing());
		assertEquals("P-77", callCenter().getString("permit"));
		// Saving the permit id leaves the codeword that was saved earlier in place.
		assertEquals("bluebird", callCenter().getString("codeword"));

		back(hub);
		loaded(hub);
		assertTrue(row(hub, R.id.rv_permit_id).contains("P-77"));
	}

	@Test
	public void codesSavedAndModesKeypadAcceptsThem() throws Exception {
		account("MyPlace");
		PPMonitorSettingActivity hub = monitorSettings();
		hub.findViewById(R.id.rv_numberic_code).performClick();
		PPMonitorInputCodeActivity numeric = loaded(next(hub, PPMonitorInputCodeActivity.class));
		View pad = numeric.getWindow().getDecorView();
		press(pad, "1234");
		// A first complete entry moves the screen to its repeat step.
		assertEquals(numeric.getString(R.string.place_monitor_repeat_numeric), text(numeric, R.id.tv_input_code_tip));
		press(pad, "1234");
		waitFor(() -> numeric.isFinishing());
		assertEquals("1234", property("numericCode"));

		back(hub);
		loaded(hub);
		assertTrue(row(hub, R.id.rv_numberic_code).contains("****"));
		hub.findViewById(R.id.rv_duress_code).performClick();
		PPMonitorInputCodeActivity duress = loaded(next(hub, PPMonitorInputCodeActivity.class));
		// Eight presses are two entries of 9999, the first to create and the second to repeat, and
		// the code is saved as 9999.
		press(duress.getWindow().getDecorView(), "99999999");
		waitFor(() -> duress.isFinishing());
		assertEquals("9999", property("duressCode"));

		main.getMessageHandler().sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.rl_remote_mode).performClick();
		PPPlaceModesActivity modes = next(main, PPPlaceModesActivity.class);
		modes.findViewById(R.id.rl_away).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Also waits until the new numeric code reaches the phone's data store, so pressing 1234
		// is checked against the code saved here.
		waitFor(() -> keypad(modes) != null && keypad(modes).findViewById(R.id.layout_code).getVisibility() == View.VISIBLE
				&& "1234".equals(com.ixrovik.presencepro.PPApp.dataStore.getNumericCode()));
		press(keypad(modes), "1234");
		waitFor(() -> modes.isFinishing());
		assertEquals("AWAY", home.event);
	}

	@Test
	public void mismatchedOrSameCodesGetTheScreensMessage() throws Exception {
		account("MyPlace");
		userProperty("numericCode", "1234");
		PPMonitorSettingActivity hub = monitorSettings();
		hub.findViewById(R.id.rv_duress_code).performClick();
		PPMonitorInputCodeActivity duress = loaded(next(hub, PPMonitorInputCodeActivity.class));
		View pad = duress.getWindow().getDecorView();
		// A duress code equal to the stored numeric code is refused with a toast, and the screen
		// stays at its create step.
		press(pad, "1234");
		assertEquals(duress.getString(R.string.place_monitor_duresscode_different_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(duress.getString(R.string.place_monitor_duresscode_create_tip), text(duress, R.id.tv_input_code_tip));

		press(pad, "1111");
		// A repeat that doesn't match sends the screen back to its create step.
		press(pad, "2222");
		assertEquals(duress.getString(R.string.place_monitor_input_code_match_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(duress.getString(R.string.place_monitor_duresscode_create_tip), text(duress, R.id.tv_input_code_tip));
		// Coming after the reset, this entry is a new first entry, so the screen asks for a repeat
		// and nothing is saved.
		press(pad, "2222");
		assertEquals(duress.getString(R.string.place_monitor_repeat_duress), text(duress, R.id.tv_input_code_tip));
		assertFalse(duress.isFinishing());
		assertEquals(null, property("duressCode"));
	}

	private static View keypad(Activity modes) {
		DialogFragment keypad = (DialogFragment) modes.getFragmentManager().findFragmentByTag("PPKeypadDialogFragment");
		// Null while the fragment or its dialog is missing, so waitFor can poll it. Otherwise it
		// returns the dialog's decor view, where the base class's press can find the keys.
		return keypad == null || keypad.getDialog() == null ? null : keypad.getDialog().getWindow().getDecorView();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
