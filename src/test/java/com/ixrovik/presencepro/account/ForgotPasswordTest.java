package com.ixrovik.presencepro.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.views.PPForgotPWActivity;
import com.ixrovik.presencepro.views.PPSignInActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Asking for a password reset from the sign-in screen. */
public class ForgotPasswordTest extends AccountTestBase {

	private PPForgotPWActivity openForgotPassword(String email) throws Exception {
		Activity welcome = startSignedOut();
		click(welcome, R.id.btn_sign_in);
		PPSignInActivity signIn = next(welcome, PPSignInActivity.class);
		type(signIn, R.id.et_sign_email, email);
		click(signIn, R.id.btnforgotpw);
		// The forgot-password screen is opened from sign-in after the email is typed there, and
		// the first test expects that address in the recorded reset.
		return next(signIn, PPForgotPWActivity.class);
	}

	@Test
	public void resetRequestReachesTheAccountAndTheScreenConfirms() throws Exception {
		server.createAccount("bob@example.com", "secret12", "Bob", "Ray");
		PPForgotPWActivity forgot = openForgotPassword("bob@example.com");
		click(forgot, R.id.btnrequest);

		assertEquals(forgot.getString(R.string.email_message), dialogMessage());
		JSONObject reset = server.passwordResets.get(0);
		assertEquals("bob@example.com", reset.getString("username"));
		assertEquals("p", reset.getString("forward"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> forgot.isFinishing());
	}

	@Test
	public void badAddressGetsTheScreensErrorAndUnknownOneTheServers() throws Exception {
		PPForgotPWActivity forgot = openForgotPassword("not-an-address");
		click(forgot, R.id.btnrequest);
		// This error is the screen's own string, shown before any reset is recorded.
		assertEquals(forgot.getString(R.string.wrong_email_id), dialogMessage());
		dismissDialog();

		type(forgot, R.id.et_email, "nobody@example.com");
		click(forgot, R.id.btnrequest);
		assertTrue(dialogMessage().contains("unknown user"));
		assertTrue(server.passwordResets.isEmpty());
		assertFalse(forgot.isFinishing());
	}
}
