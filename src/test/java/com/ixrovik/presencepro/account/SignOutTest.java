/*
 * Checks the two sign-out choices on the settings tab. Both paths share one helper, which signs
 * in, registers push, picks a dialog choice and confirms it. Choice 0 signs out this phone only:
 * its push token goes, but the account's key on the server stays. Choice 1 signs out every phone
 * and removes all of the account's keys. Either way the phone stores no API key and is no longer
 * logged in.
 */
package com.ixrovik.presencepro.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.remotecontrol.SettingsFragment;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.PushEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing out from the settings tab, of this phone or of every phone. */
public class SignOutTest extends AccountTestBase {

	/** Signs in with push registered, opens settings and picks the sign-out choice; returns the welcome screen. */
	private Activity signOut(int choice) throws Exception {
		PresenceActivity main = startSignedIn("ann@example.com", "secret");
		Intent push = shadowOf(main).getNextStartedService();
		runPushRegistration(push);
		waitFor(() -> PPApp.dataStore.isPushRegistered());
		// One push token must exist before signing out, so each test can show it being removed.
		assertEquals(1, PushEndpoints.tokens(server, account("ann@example.com")).size());

		click(main, R.id.tab_settings);
		waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fl_presence_content) instanceof SettingsFragment);
		click(main, R.id.layout_setting_signout);
		// The dialog is shown asynchronously, so the test waits until the latest dialog is a
		// showing AlertDialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The choice selects a row of the dialog's list by position; confirming then acts on that
		// row.
		dialog.getListView().performItemClick(null, choice, choice);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.isFinishing());
		Intent next = shadowOf(main).peekNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(PPIntroActivity.class.getName())) {
			// a request of the ended session came back refused (179 after 112): the app restarts
			return nextAfterFinish(next(main, PPIntroActivity.class), PPRegisterOrSigninActivity.class);
		}
		// Without the restart, the main screen goes straight to register-or-sign-in.
		return next(main, PPRegisterOrSigninActivity.class);
	}

	@Test
	public void signOutOfThisPhoneDropsPushRegistrationAndNextStartAsksForSignIn() throws Exception {
		signOut(0);
		Account ann = account("ann@example.com");
		// The token is removed asynchronously, so the test polls for it.
		waitFor(() -> PushEndpoints.tokens(server, ann).isEmpty());
		// Signing out of one phone leaves the account's server key in place for other phones.
		assertTrue(server.keys.containsValue(ann));
		assertFalse(PPApp.dataStore.isLoggedIn());
		assertNull(PPApp.dataStore.getApiKey());
		// With no token left, a push to the account is sent to zero devices.
		assertEquals(0, PushEndpoints.push(server, context(), ann, Collections.singletonMap("displayText", "Door opened")));

		// Starting again with no stored session must land on the signed-out welcome screen.
		startSignedOut();
	}

	@Test
	public void signOutOfEveryPhoneDropsAllTheAccountsKeys() throws Exception {
		signOut(1);
		Account ann = account("ann@example.com");
		// No key on the server maps to the account any more.
		assertFalse(server.keys.containsValue(ann));
		assertTrue(PushEndpoints.tokens(server, ann).isEmpty());
		assertFalse(PPApp.dataStore.isLoggedIn());
		assertNull(PPApp.dataStore.getApiKey());
	}
}
