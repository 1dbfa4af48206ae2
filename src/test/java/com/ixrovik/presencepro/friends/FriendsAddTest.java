/*
 * Drives the add-friends screens under Robolectric. Each test signs Ann in, reaches the contacts
 * screen through openAddFriends, then acts on what that screen starts or returns. Screens started
 * for a result are built by hand from the recorded intent. Their result code and intent are handed
 * back with receiveResult, because Robolectric does not deliver activity results by itself.
 * Effects are checked on the ann and bob accounts, and waitFor covers steps that end only after a
 * server answer.
 */
package com.ixrovik.presencepro.friends;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsAddContactsActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsAddEmailActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsAddSearchActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsBlockedActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsFirstTimeActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding friends: the name asked first, the phone's contacts, an address typed by hand, search by email. */
public class FriendsAddTest extends FriendsTestBase {

	@Test
	public void firstTimeAsksForNameAndSavesIt() throws Exception {
		// Null names leave the account without a first and last name, the case in which the add
		// screen starts the first-time name screen.
		createAnn(null, null);
		ActivityController<PPFriendsAddContactsActivity> add = openAddFriends(startSignedIn(ANN, PASSWORD));
		// The name screen must be started for a result by the add screen itself, not by an earlier
		// screen.
		ShadowActivity.IntentForResult asked = shadowOf(add.get()).getNextStartedActivityForResult();
		assertEquals(PPFriendsFirstTimeActivity.class.getName(), asked.intent.getComponent().getClassName());
		final Activity first = Robolectric.buildActivity(PPFriendsFirstTimeActivity.class, asked.intent).setup().get();

		// Next with both fields empty shows its message in the static CommonDialogs.gcmDialog and
		// keeps the screen open.
		first.findViewById(R.id.btn_next).performClick();
		assertEquals("Please enter your first and last name.",
				((TextView) CommonDialogs.gcmDialog.findViewById(R.id.tv_message)).getText().toString());
		assertFalse(first.isFinishing());

		((EditText) first.findViewById(R.id.et_first_name)).setText("Ann");
		((EditText) first.findViewById(R.id.et_last_name)).setText("Lee");
		first.findViewById(R.id.btn_next).performClick();
		// With a name typed, the screen finishes only after the server has stored it, so waitFor
		// polls before the account fields are read.
		waitFor(() -> first.isFinishing());
		assertEquals("Ann", ann.firstName);
		assertEquals("Lee", ann.lastName);

		// Handing back the name screen's result must leave the add screen open, so adding can go
		// on.
		shadowOf(add.get()).receiveResult(asked.intent, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
		assertFalse(add.get().isFinishing());
	}

	@Test
	public void contactsAreInvitedByEmailOrOfferedTheSms() throws Exception {
		createAnn("Ann", "Lee");
		// Bob's contact carries his account's email, while Carl has none. The assertions below
		// show one friend made and one SMS to Carl's number.
		PhoneContacts.add("1", "Bob", "Ray", "555-1000", BOB);
		PhoneContacts.add("2", "Carl", "Moe", "555-2000", null);
		final Activity add = openAddFriends(startSignedIn(ANN, PASSWORD)).get();
		ListView contacts = (ListView) add.findViewById(R.id.lv_contacts);
		// Done stays hidden while no contact is selected and appears after a row is tapped.
		assertEquals(View.GONE, add.findViewById(R.id.btn_done).getVisibility());

		rowWithText(contacts, R.id.tv_contact_name, "Bob Ray").performClick();
		rowWithText(contacts, R.id.tv_contact_name, "Carl Moe").performClick();
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_done).getVisibility());
		add.findViewById(R.id.btn_done).performClick();
		waitFor(() -> add.isFinishing());

		// One friendship lands on both sides: Ann's and Bob's friends lists each hold one entry.
		assertEquals(1, ann.list("friends").size());
		assertEquals(1, bob.list("friends").size());
		// Carl's invitation is a SENDTO intent to his number, with a body of the prefix resource
		// followed by Ann's address. The null check after it proves no second SMS was started.
		Intent sms = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:555-2000", sms.getDataString());
		assertEquals(add.getString(R.string.friends_SMS_body_prefix) + ANN, sms.getStringExtra("sms_body"));
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void typedAddressJoinsInvitesAndMalformedOneIsRefused() throws Exception {
		createAnn("Ann", "Lee");
		ActivityController<PPFriendsAddContactsActivity> add = openAddFriends(startSignedIn(ANN, PASSWORD));
		// The manual-add button sits in the list's header row, reached through clickHeader.
		clickHeader(add, R.id.btn_manual_add);
		ShadowActivity.IntentForResult asked = shadowOf(add.get()).getNextStartedActivityForResult();
		// The request code is pinned as a literal, so the add screen and this test must agree on
		// it.
		assertEquals(257, asked.requestCode);
		Activity email = Robolectric.buildActivity(PPFriendsAddEmailActivity.class, asked.intent).setup().get();

		((EditText) email.findViewById(R.id.et_search)).setText("carl@example");
		viewWithText(email.getWindow().getDecorView(), "Add").performClick();
		// An address without a dot after the @ is refused with a toast, and the screen stays open.
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
		assertFalse(email.isFinishing());

		((EditText) email.findViewById(R.id.et_search)).setText(" carl@example.com ");
		// The spaces around this address are gone from the row checked below, so the screen trims
		// the text before returning it.
		viewWithText(email.getWindow().getDecorView(), "Add").performClick();
		// Unlike the name screen, this screen finishes at once without a server answer, so no
		// waitFor is needed.
		assertTrue(email.isFinishing());
		shadowOf(add.get()).receiveResult(asked.intent, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());

		ListView contacts = (ListView) add.get().findViewById(R.id.lv_contacts);
		// rowWithText throws when no row shows the address, so this call is itself the check that
		// the typed address joined the list.
		rowWithText(contacts, R.id.tv_contact_email, "carl@example.com");
		assertEquals(View.VISIBLE, add.get().findViewById(R.id.btn_done).getVisibility());
		add.get().findViewById(R.id.btn_done).performClick();
		waitFor(() -> add.get().isFinishing());
		// An address with no account becomes an invitation, stored as the plain string in Ann's
		// invitations.
		assertEquals("carl@example.com", ann.list("invitations").get(0));
	}

	@Test
	public void searchFindsUserAndInvites() throws Exception {
		createAnn("Ann", "Lee");
		ActivityController<PPFriendsAddContactsActivity> add = openAddFriends(startSignedIn(ANN, PASSWORD));
		clickHeader(add, R.id.btn_search_add);
		final Activity search = follow(add, PPFriendsAddSearchActivity.class).get();
		final EditText field = (EditText) search.findViewById(R.id.et_search);
		final View status = search.findViewById(R.id.tv_status);

		// Typing her own address is refused with a toast before the method returns, and no
		// prospect row is shown.
		field.setText(ANN);
		assertEquals("You cannot add yourself as a friend.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, search.findViewById(R.id.rl_prospect).getVisibility());

		// The status view follows each lookup: it shows for a known account and hides for an
		// unknown address. The prospect row stays visible in both cases.
		field.setText(BOB);
		waitFor(() -> status.getVisibility() == View.VISIBLE);
		field.setText("nobody@example.com");
		waitFor(() -> status.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, search.findViewById(R.id.rl_prospect).getVisibility());

		field.setText(BOB);
		waitFor(() -> status.getVisibility() == View.VISIBLE);
		assertEquals(BOB, ((TextView) search.findViewById(R.id.tv_email)).getText().toString());
		search.findViewById(R.id.cb_prospect).performClick();
		// The invites list holds one row besides the invitations, so its count minus one is the
		// single checked prospect.
		assertEquals(1, ((ListView) search.findViewById(R.id.lv_invites)).getAdapter().getCount() - 1);
		search.findViewById(R.id.btn_done).performClick();
		// Done starts the friend's page only after the server answers. peekNextStartedActivity
		// polls without consuming the intent, which getNextStartedActivity then takes.
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);

		Intent page = shadowOf(search).getNextStartedActivity();
		assertEquals(PPFriendInfoActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(BOB, page.getStringExtra("email"));
		// Bob has an account, so checking him makes a friend and leaves the invitations empty.
		assertEquals(1, ann.list("friends").size());
		assertTrue(ann.list("invitations").isEmpty());
	}

	@Test
	public void addScreenOpensSearchAndBlockedAndAsksNameOnlyWhenMissing() throws Exception {
		createAnn("Ann", "Lee");
		PresenceActivity main = startSignedIn(ANN, PASSWORD);
		ActivityController<PPFriendsAddContactsActivity> add = openAddFriends(main);
		// With the name already set, opening the add screen starts no other activity.
		assertNull(shadowOf(add.get()).getNextStartedActivity());

		clickHeader(add, R.id.btn_blocked_friends);
		ActivityController<PPFriendsBlockedActivity> blocked = follow(add, PPFriendsBlockedActivity.class);
		// A fresh account has no blocked friends, so the adapter is empty.
		assertEquals(0, ((ListView) blocked.get().findViewById(R.id.lv_blocked_friends)).getAdapter().getCount());
		blocked.get().findViewById(R.id.btn_back).performClick();
		assertTrue(blocked.get().isFinishing());

		// follow stopped the add screen when the blocked screen opened, so back restarts and
		// resumes it before the next header click.
		back(add);
		clickHeader(add, R.id.btn_search_add);
		follow(add, PPFriendsAddSearchActivity.class);
	}
}
