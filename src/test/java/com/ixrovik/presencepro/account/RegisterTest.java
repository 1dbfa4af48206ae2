/*
 * Checks registration from the welcome screen: a valid form creates the account, signs the terms
 * and registers the phone. An email that is already taken with a different password is rejected. A
 * badly formed address or a short password is rejected before anything reaches the server.
 */
package com.ixrovik.presencepro.account;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.PPRegisterActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.server.CloudServer.Account;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Registering a new account from the welcome screen. */
public class RegisterTest extends AccountTestBase {

	/**
	 * Every test here enters through the welcome screen's register link, and the welcome screen is
	 * left behind.
	 */
	private PPRegisterActivity openRegister() throws Exception {
		Activity welcome = startSignedOut();
		click(welcome, R.id.tv_register);
		return next(welcome, PPRegisterActivity.class);
	}

	@Test
	public void registerSignsTermsSignsInAddsLocationRegistersPhone() throws Exception {
		PPRegisterActivity register = openRegister();
		type(register, R.id.et_register_email, "new@example.com");
		type(register, R.id.et_register_pw, "password1");
		click(register, R.id.btnregister);
		// Registering leaves the register screen for the terms screen. The account already exists
		// and is already signed to the current terms at this point.
		PPSettingTermsOfUseActivity terms = nextAfterFinish(register, PPSettingTermsOfUseActivity.class);

		Account created = account("new@example.com");
		assertNotNull(created);
		assertEquals("password1", created.password);
		assertEquals(server.findTerms("myplace-tos").signatureId, created.signatures.get("myplace-tos"));
		// The phone registers some time after the terms screen opens, so the test waits before
		// checking the place and the device.
		waitFor(() -> PPApp.dataStore.isDeviceRegistered());
		assertEquals(1, created.locations.size());
		JSONObject phone = (JSONObject) created.list("devices").get(0);
		assertEquals(23, phone.getIntValue("type"));
		// No push token is sent until the user agrees and the main screen opens.
		assertTrue(server.tokens.isEmpty());

		click(terms, R.id.btnagree);
		nextAfterFinish(terms, PresenceActivity.class);
		assertTrue(PPApp.dataStore.isLoggedIn());
		assertSame(created, server.keys.get(PPApp.dataStore.getApiKey()));
	}

	@Test
	public void takenEmailSignsInToThatAccountOrSaysItIsTaken() throws Exception {
		Account taken = server.getAccount(server.createAccount("taken@example.com", "password1", "Tom", "Kay"));
		server.addLocation(taken, "Home");
		taken.signatures.put("myplace-tos", server.findTerms("myplace-tos").signatureId);
		PPRegisterActivity register = openRegister();

		type(register, R.id.et_register_email, "taken@example.com");
		type(register, R.id.et_register_pw, "otherpassword");
		click(register, R.id.btnregister);
		assertEquals(register.getString(R.string.err_msg_duplicate_user), dialogMessage());
		dismissDialog();
		// The wrong password for a taken email gets the duplicate message and issues no key.
		assertTrue(server.keys.isEmpty());

		type(register, R.id.et_register_pw, "password1");
		click(register, R.id.btnregister);
		nextAfterFinish(register, PresenceActivity.class);
		// Giving the right password signs in to the existing account, and no second account is
		// created.
		assertEquals(1, server.accounts.size());
		assertSame(taken, server.keys.get(PPApp.dataStore.getApiKey()));
	}

	@Test
	public void badAddressOrShortPasswordGetTheScreensMessageAndSendNothing() throws Exception {
		PPRegisterActivity register = openRegister();
		type(register, R.id.et_register_email, "not-an-address");
		type(register, R.id.et_register_pw, "password1");
		click(register, R.id.btnregister);
		assertEquals(register.getString(R.string.wrong_email_id), dialogMessage());
		dismissDialog();

		type(register, R.id.et_register_email, "new@example.com");
		type(register, R.id.et_register_pw, "short");
		// "short" has five characters, which the screen rejects with its password message. Neither
		// bad form sends a request.
		click(register, R.id.btnregister);
		assertEquals(register.getString(R.string.need_pw), dialogMessage());
		assertTrue(server.tokens.isEmpty());
		assertTrue(server.accounts.isEmpty());
	}
}
