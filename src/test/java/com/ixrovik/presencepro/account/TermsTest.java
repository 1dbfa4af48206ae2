/*
 * Checks that terms the account has not signed appear after sign-in. The screen loads the server's
 * terms page and shows the Agree button. Agreeing records the published version for the account
 * and opens the main screen.
 */
package com.ixrovik.presencepro.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.PPSignInActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.server.CloudServer.Account;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms of service a user has not yet signed come up on sign-in; Agree signs them. */
public class TermsTest extends AccountTestBase {

	@Test
	public void unsignedTermsAreShownAndAgreeSignsThemAndGoesOn() throws Exception {
		Account ann = server.getAccount(server.createAccount("ann@example.com", "secret12", "Ann", "Lee"));
		server.addLocation(ann, "Home");
		// Publishing a new version of the terms leaves Ann unsigned, even though she has a place.
		String version = server.publishTerms("myplace-tos", "Terms of Service 2", "Use this service for your own places and devices.").signatureId;

		Activity welcome = startSignedOut();
		click(welcome, R.id.btn_sign_in);
		PPSignInActivity signIn = next(welcome, PPSignInActivity.class);
		type(signIn, R.id.et_sign_email, "ann@example.com");
		type(signIn, R.id.et_sign_pw, "secret12");
		click(signIn, R.id.btnsignin);
		PPSettingTermsOfUseActivity terms = nextAfterFinish(signIn, PPSettingTermsOfUseActivity.class);

		WebView page = (WebView) ((ViewGroup) terms.findViewById(R.id.ll_webview)).getChildAt(0);
		// The web view's first child must have loaded the server's terms page, whatever query
		// follows.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.getUrl() + "/settings/terms.html?"));
		assertEquals(View.VISIBLE, terms.findViewById(R.id.btnagree).getVisibility());
		// Nothing is signed until Agree is clicked.
		assertTrue(ann.signatures.isEmpty());

		click(terms, R.id.btnagree);
		nextAfterFinish(terms, PresenceActivity.class);
		// The signature saved is the id of the version just published.
		assertEquals(version, ann.signatures.get("myplace-tos"));
	}
}
