/*
 * Tests the account settings screen end to end under Robolectric against the base class's test
 * server, checking both the server's Account object and the app's data store after each change.
 * Each test builds a fresh account with account() and opens the screen from the Settings tab. It
 * then edits fields with type() and clicks views. Because replies arrive asynchronously, it waits
 * with waitFor, waitForMessage or waitForDialog before asserting. The server's objects are read
 * directly, and userProperty holds the server's monitor while it walks a list.
 */
package com.ixrovik.presencepro.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.rules.PPRuleTimeZoneActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAccountInfoActivity;
import com.ixrovik.server.CloudServer.Account;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account info: name, phone and password (122, then a sign-in with the new password), time format (203), time zone (126), anonymous messaging, bad entries. */
public class AccountInfoTest extends SettingsTestBase {

	/** Opens the account screen from the Settings tab and waits until the user info (121) and time format (200) are shown. */
	private PPSettingAccountInfoActivity openAccountInfo(Account account) throws Exception {
		// Signs in with the credentials stored on the account. open clicks the settings row and
		// builds the activity that click started.
		PresenceActivity main = openSettingsTab(account.email, account.password);
		final PPSettingAccountInfoActivity screen = open(main, R.id.layout_setting_account, PPSettingAccountInfoActivity.class);
		// Both values are waited for because they come from separate replies, as the method
		// comment notes; asserting after only one has arrived would race.
		waitFor(() -> account.firstName.equals(text(screen, R.id.et_account_firstname)) && !text(screen, R.id.tv_account_timeformat).isEmpty());
		return screen;
	}

	/**
	 * The password is always "secret", which the tests later type as the old password. The phone
	 * is set directly on the server object, and null is passed to trigger the empty-phone check.
	 */
	private Account account(String phone) {
		int id = server.createAccount("ann@example.com", "secret", "Ann", "Lee");
		Account account = server.getAccount(id);
		account.phone = phone;
		// One location is added; the time zone test reads locations.get(0), so this is the
		// location whose zone is changed.
		server.addLocation(account, "Home");
		return account;
	}

	/**
	 * The cast to TextView also covers EditText fields, so it reads both labels and inputs.
	 */
	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(android.app.Activity screen, int id, String text) {
		EditText field = (EditText) screen.findViewById(id);
		shadowOf(screen).setCurrentFocus(field); // the user typed in it: it has the focus
		field.setText(text);
	}

	@Test
	public void nameAndPhoneAndPasswordAreSavedAndTheAppSignsInAgain() throws Exception {
		Account account = account("555-0100");
		PPSettingAccountInfoActivity screen = openAccountInfo(account);
		assertEquals("555-0100", text(screen, R.id.et_account_phonenumber));
		// The API key is captured first. After the password change the app signs in again, and a
		// different key is how the test sees that sign-in finish.
		String oldKey = PPApp.dataStore.getApiKey();

		type(screen, R.id.et_account_firstname, "Anna");
		type(screen, R.id.et_account_phonenumber, "555-0199");
		// Clicking the password row comes before typing into the old, new and repeat password
		// fields.
		screen.findViewById(R.id.layout_accountinfo_pw).performClick();
		type(screen, R.id.et_old_pw, "secret");
		type(screen, R.id.et_new_pw, "longer-secret");
		type(screen, R.id.et_again_pw, "longer-secret");
		screen.findViewById(R.id.btnsave).performClick();

		waitForMessage(screen.getString(R.string.update_message));
		waitFor(() -> !oldKey.equals(PPApp.dataStore.getApiKey()));
		assertEquals("Anna", account.firstName);
		assertEquals("555-0199", account.phone);
		assertEquals("longer-secret", account.password);
		// The new key must map to this same account on the server, so the second sign-in used the
		// changed password.
		assertEquals(account, server.keys.get(PPApp.dataStore.getApiKey()));
		assertEquals("longer-secret", PPApp.dataStore.getPassword());
	}

	@Test
	public void timeFormatAndTimeZoneAreSaved() throws Exception {
		Account account = account("555-0100");
		final PPSettingAccountInfoActivity screen = openAccountInfo(account);
		assertEquals(screen.getString(R.string.twelve_hour), text(screen, R.id.tv_account_timeformat));

		screen.findViewById(R.id.layout_accountinfo_timeformat).performClick();
		AlertDialog formats = waitForDialog();
		// Item 1 is chosen. The wait below expects the 24-hour label, so that position is the
		// 24-hour entry, while the 12-hour label was shown at first.
		formats.getListView().performItemClick(null, 1, 1);
		press(formats, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> screen.getString(R.string.twenty_four_hour).equals(text(screen, R.id.tv_account_timeformat)));
		// The choice is stored twice: as the user property "24" on the server and in the local
		// store under the current user id.
		assertEquals("24", userProperty(account, "ppc.api.user-time"));
		assertEquals("24", PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()));

		screen.findViewById(R.id.layout_accountinfo_timezone).performClick();
		// The zone picker is started as a separate activity. The test builds it from the same
		// intent, whose setting_timezone flag is checked first.
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertTrue(pick.getBooleanExtra("setting_timezone", false));
		PPRuleTimeZoneActivity zones = Robolectric.buildActivity(PPRuleTimeZoneActivity.class, pick).setup().get();
		ListView list = (ListView) zones.findViewById(R.id.lv_rule_timezones);
		// tokyo stays -1 if no entry contains "Tokyo". The loop keeps the last matching position.
		int tokyo = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().contains("Tokyo")) tokyo = i;
		}
		list.performItemClick(null, tokyo, tokyo);
		assertTrue(zones.isFinishing());
		// Robolectric does not deliver the result by itself, so the picker's result code and
		// intent are handed back to the screen by hand. That handoff leads to the zone being
		// saved.
		shadowOf(screen).receiveResult(pick, shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
		waitFor(() -> "Asia/Tokyo".equals(text(screen, R.id.tv_account_timezone)));
		assertEquals("Asia/Tokyo", account.locations.get(0).timezoneId);
	}

	/**
	 * Returns the value of the first user property with the given name, or null if there is none.
	 * It holds the server's monitor while iterating the account's list.
	 */
	private String userProperty(Account account, String name) {
		synchronized (server) {
			for (com.alibaba.fastjson.JSONObject p : account.<com.alibaba.fastjson.JSONObject>list("userProperties")) {
				if (name.equals(p.getString("name"))) return p.getString("value");
			}
		}
		return null;
	}

	@Test
	public void anonymousMessagingIsSaved() throws Exception {
		Account account = account("555-0100");
		final PPSettingAccountInfoActivity screen = openAccountInfo(account);
		assertEquals(screen.getString(R.string.anonymous_messaging_public), text(screen, R.id.tv_messaging_status));
		shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.et_account_firstname));

		screen.findViewById(R.id.tb_anonymous_messaging).performClick();
		waitFor(() -> screen.getString(R.string.anonymous_messaging_anonymous).equals(text(screen, R.id.tv_messaging_status)));
		assertTrue(account.anonymous);
	}

	@Test
	public void leavingWithChangesAsksWhetherToSaveThem() throws Exception {
		Account account = account("555-0100");
		PresenceActivity main = openSettingsTab(account.email, account.password);
		final PPSettingAccountInfoActivity screen = open(main, R.id.layout_setting_account, PPSettingAccountInfoActivity.class);
		// Waits on the last name instead of calling openAccountInfo so that main is kept for
		// reopening the screen below.
		waitFor(() -> "Lee".equals(text(screen, R.id.et_account_lastname)));
		type(screen, R.id.et_account_lastname, "Park");
		screen.findViewById(R.id.btncancel).performClick();
		// The positive button saves; the screen then finishes and the server holds "Park".
		press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> screen.isFinishing());
		assertEquals("Park", account.lastName);

		final PPSettingAccountInfoActivity again = open(main, R.id.layout_setting_account, PPSettingAccountInfoActivity.class);
		waitFor(() -> "Park".equals(text(again, R.id.et_account_lastname)));
		type(again, R.id.et_account_lastname, "Kim");
		// The back press raises the same question as cancel. The negative button discards the
		// edit, so the screen finishes at once and the server keeps "Park" instead of "Kim".
		again.onBackPressed();
		press(waitForDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.isFinishing());
		assertEquals("Park", account.lastName);
	}

	@Test
	public void badEntriesGetTheScreensMessageAndSendNothing() throws Exception {
		// A null phone makes the first save stop with the empty-phone message before anything else
		// is checked.
		Account account = account(null);
		PPSettingAccountInfoActivity screen = openAccountInfo(account);

		type(screen, R.id.et_account_firstname, "Anna");
		screen.findViewById(R.id.btnsave).performClick();
		press(waitForMessage(screen.getString(R.string.empty_phone_number)), DialogInterface.BUTTON_POSITIVE);

		type(screen, R.id.et_account_phonenumber, "555-0199");
		screen.findViewById(R.id.layout_accountinfo_pw).performClick();
		// Each row holds the old password, the new one, the repeat and the expected message. The
		// three rows are a wrong old password, the five-letter "short" as the new password, and a
		// repeat that differs.
		String[][] entries = {
				{ "wrong", "longer-secret", "longer-secret", screen.getString(R.string.password_not_correct) },
				{ "secret", "short", "short", screen.getString(R.string.pw_empty_message) },
				{ "secret", "longer-secret", "other-secret", screen.getString(R.string.pw_repeat_wrong_message) } };
		for (String[] entry : entries) {
			type(screen, R.id.et_old_pw, entry[0]);
			type(screen, R.id.et_new_pw, entry[1]);
			type(screen, R.id.et_again_pw, entry[2]);
			screen.findViewById(R.id.btnsave).performClick();
			// Pressing OK dismisses each message, so the next waitForMessage finds the new dialog
			// and not the old one.
			press(waitForMessage(entry[3]), DialogInterface.BUTTON_POSITIVE);
		}
		// None of the rejected saves reached the server, the screen stays open, and the stored
		// password is not the attempted new one.
		assertEquals("Ann", account.firstName);
		assertEquals(null, account.phone);
		assertEquals("secret", account.password);
		assertFalse(screen.isFinishing());
		assertNotEquals("longer-secret", PPApp.dataStore.getPassword());
	}
}
