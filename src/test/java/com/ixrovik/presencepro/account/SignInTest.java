/*
 * Checks sign-in from the welcome screen. A successful sign-in to an account with signed terms and
 * no place creates a first place, stores its id, registers the phone and opens the main screen.
 * Empty fields and a wrong password each bring up the screen's own error and leave the user signed
 * out.
 */
package com.ixrovik.presencepro.account;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.PPSignInActivity;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Signing in from the welcome screen. */
public class SignInTest extends AccountTestBase {

	@Test
	public void signInAddsFirstLocationRegistersPhoneAndOpensMainScreen() throws Exception {
		// Bob has signed the current terms but has no place, so the sign-in path has to create the
		// place itself.
		Account bob = server.getAccount(server.createAccount("bob@example.com", "secret12", "Bob", "Ray"));
		bob.signatures.put("myplace-tos", server.findTerms("myplace-tos").signatureId);

		Activity welcome = startSignedOut();
		click(welcome, R.id.btn_sign_in);
		PPSignInActivity signIn = next(welcome, PPSignInActivity.class);
		type(signIn, R.id.et_sign_email, "bob@example.com");
		type(signIn, R.id.et_sign_pw, "secret12");
		click(signIn, R.id.btnsignin);
		loaded(nextAfterFinish(signIn, PresenceActivity.class)); // the main screen's user info brings the place

		assertEquals(1, bob.locations.size());
		// The stored location id is the string form of the place id on the server.
		assertEquals(String.valueOf(bob.locations.get(0).id), PPApp.dataStore.getLocationId());
		JSONObject phone = (JSONObject) bob.list("devices").get(0);
		// The device id is built from the sign-in screen's device UUID, "::" and Bob's account id.
		assertEquals(VirtuosoUtils.getDeviceUuid(signIn) + "::" + bob.id, phone.getString("id"));
		assertEquals(23, phone.getIntValue("type"));
		assertTrue(PPApp.dataStore.isLoggedIn());
		assertSame(bob, server.keys.get(PPApp.dataStore.getApiKey()));
	}

	@Test
	public void emptyFieldsAndWrongPasswordShowTheScreensErrors() throws Exception {
		server.createAccount("bob@example.com", "secret12", "Bob", "Ray");
		Activity welcome = startSignedOut();
		click(welcome, R.id.btn_sign_in);
		PPSignInActivity signIn = next(welcome, PPSignInActivity.class);

		// The empty-email check comes first; the password check is reached only after an email is
		// filled in.
		type(signIn, R.id.et_sign_email, "");
		click(signIn, R.id.btnsignin);
		assertEquals(signIn.getString(R.string.sign_in_empty_email), dialogMessage());
		dismissDialog();

		type(signIn, R.id.et_sign_email, "bob@example.com");
		type(signIn, R.id.et_sign_pw, "");
		click(signIn, R.id.btnsignin);
		assertEquals(signIn.getString(R.string.sign_in_empty_pw), dialogMessage());
		dismissDialog();
		assertTrue(server.keys.isEmpty());

		type(signIn, R.id.et_sign_pw, "wrong-password");
		click(signIn, R.id.btnsignin);
		// A refused password shows the failure message but keeps the sign-in screen open with no
		// key issued.
		assertEquals(signIn.getString(R.string.sign_in_fail), dialogMessage());
		assertTrue(server.keys.isEmpty());
		assertFalse(signIn.isFinishing());
		assertFalse(PPApp.dataStore.isLoggedIn());
	}
}
