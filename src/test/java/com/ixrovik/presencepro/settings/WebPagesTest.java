/*
 * Opens each web page reachable from Settings and checks the URL its WebView was given, fetching
 * that URL from the test server to confirm the right heading. waitForPage polls loaded, which
 * reads the last URL Robolectric recorded, until it starts with the expected path, then fetches
 * it. Offline tests clear the active network in the shadow ConnectivityManager and expect the
 * communication error dialog; for feedback they also expect the bundled asset page. The terms
 * tests cover the page kept from an interactive sign-in and the one shown after startSignedIn.
 */
package com.ixrovik.presencepro.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.PPCommonWebViewActivity;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.PPSignInActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAboutActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.presencepro.views.settings.PPSettingPrivacyPolicyActivity;
import com.ixrovik.presencepro.views.settings.PPSettingRateThisAppActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.server.CloudServer.Account;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings' web pages: FAQ, feedback (the bundled page when the network goes), terms of use, privacy policy, about and rate this app. */
public class WebPagesTest extends SettingsTestBase {

	/**
	 * Returns null until the web view has been given a URL, which the offline tests rely on.
	 */
	private static String loaded(Activity screen, int webViewId) {
		return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
	}

	/** Waits for the screen's web view to load a page of the stand-in under the path; checks the stand-in serves it with the title. */
	private String waitForPage(Activity screen, int webViewId, String path, String title) throws Exception {
		// Polls because pages load after asynchronous calls. It returns the URL so the caller can
		// inspect its query.
		String prefix = server.getUrl() + path;
		waitFor(() -> loaded(screen, webViewId) != null && loaded(screen, webViewId).startsWith(prefix));
		String url = loaded(screen, webViewId);
		String page = fetch(url);
		assertTrue(page, page.startsWith("200 ") && page.contains("<h1>" + title + "</h1>"));
		return url;
	}

	@Test
	public void faqAndFeedbackPagesLoadWithTheUsersTempKey() throws Exception {
		PresenceActivity main = openSettingsTab("ann@example.com", "secret");
		Account account = server.findAccount("ann@example.com");

		PPSettingFaqActivity faq = open(main, R.id.layout_setting_faq, PPSettingFaqActivity.class);
		// The FAQ URL carries the temp key the app stored in PPApp.dataStore. The "&" after it
		// shows more parameters follow, and the server maps that key to this account.
		String url = waitForPage(faq, R.id.webview, "/settings/faq.html?tempKey=", "FAQ");
		String tempKey = PPApp.dataStore.getTempKey();
		assertTrue(url, url.contains("tempKey=" + tempKey + "&"));
		assertEquals(account, server.keys.get(tempKey));

		PPSettingFeedbackActivity feature = open(main, R.id.layout_setting_feature, PPSettingFeedbackActivity.class);
		// Feature and problem share PPSettingFeedbackActivity; the title and page path follow the
		// action extra of the row clicked.
		assertEquals(feature.getString(R.string.settings_request_feature), ((TextView) feature.findViewById(R.id.tv_title)).getText().toString());
		waitForPage(feature, R.id.webview, "/settings/feature.html?tempKey=", "Request a feature");

		PPSettingFeedbackActivity problem = open(main, R.id.layout_setting_problem, PPSettingFeedbackActivity.class);
		waitForPage(problem, R.id.webview, "/settings/problem.html?tempKey=", "Report a problem");
	}

	@Test
	public void feedbackShowsTheBundledPageWhenTheNetworkGoes() throws Exception {
		PresenceActivity main = openSettingsTab("ann@example.com", "secret");
		PPSettingFeedbackActivity problem;
		synchronized (server) { // the stand-in answers the plans (238) once the network is gone
			// The screen is opened and the network removed inside one locked block, so the server
			// cannot answer in between and the screen's request meets the offline state.
			problem = open(main, R.id.layout_setting_problem, PPSettingFeedbackActivity.class);
			ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		// Offline, the feedback screen loads the bundled asset page with its parameters in the
		// query, including appName=myplace, and also shows the communication error.
		String asset = "file:///android_asset/html/feedback/index.html?";
		waitFor(() -> loaded(problem, R.id.webview) != null && loaded(problem, R.id.webview).startsWith(asset));
		assertTrue(loaded(problem, R.id.webview).contains("&appName=myplace&"));
		waitForMessage(problem.getString(R.string.communication_error));
		// Reading the asset directly checks that the bundled page exists with the Feedback title;
		// readAllBytes needs Java 9 or later.
		InputStream page = context().getAssets().open("html/feedback/index.html");
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<title>Feedback</title>"));
	}

	@Test
	public void offlinePagesShowTheCommunicationErrorAndLoadNothing() throws Exception {
		PresenceActivity main = openSettingsTab("ann@example.com", "secret");
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed before any screen opens, so each screen is offline from its
		// start.
		shadowOf(cm).setActiveNetworkInfo(null);

		PPSettingPrivacyPolicyActivity privacy = open(main, R.id.layout_setting_policy, PPSettingPrivacyPolicyActivity.class);
		waitForMessage(privacy.getString(R.string.communication_error));
		assertEquals(null, loaded(privacy, R.id.webview));

		PPSettingFeedbackActivity feature = open(main, R.id.layout_setting_feature, PPSettingFeedbackActivity.class);
		waitForMessage(feature.getString(R.string.communication_error));
		// Idles the main looper so any load posted after the dialog has run before checking that
		// nothing was loaded.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, loaded(feature, R.id.webview));
	}

	@Test
	public void termsPageLoadedAtSignInShowsInTheSettings() throws Exception {
		Account account = server.getAccount(server.createAccount("ann@example.com", "secret", "Ann", "Lee"));
		server.addLocation(account, "Home");
		// The account already holds a signature for the myplace-tos terms before the app is
		// launched.
		account.signatures.put("myplace-tos", server.findTerms("myplace-tos").signatureId);
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		// Starts from the package's launch intent. The intro screen finishes itself and starts the
		// welcome screen, which next reads.
		Activity intro = Robolectric.buildActivity(PPIntroActivity.class, launch).setup().get();
		waitFor(() -> intro.isFinishing());
		Activity welcome = next(intro, PPRegisterOrSigninActivity.class);
		PPSignInActivity signIn = open(welcome, R.id.btn_sign_in, PPSignInActivity.class);
		((EditText) signIn.findViewById(R.id.et_sign_email)).setText("ann@example.com");
		((EditText) signIn.findViewById(R.id.et_sign_pw)).setText("secret");
		signIn.findViewById(R.id.btnsignin).performClick();
		// Sign-in finishes its activity after the server accepts the credentials, and only then is
		// PresenceActivity queued.
		waitFor(() -> signIn.isFinishing());
		final PresenceActivity main = next(signIn, PresenceActivity.class);
		main.findViewById(R.id.tab_settings).performClick();
		waitFor(() -> main.findViewById(R.id.layout_setting_termsuse) != null);

		PPSettingTermsOfUseActivity terms = open(main, R.id.layout_setting_termsuse, PPSettingTermsOfUseActivity.class);
		LinearLayout container = (LinearLayout) terms.findViewById(R.id.ll_webview);
		// The terms screen adds its web view to ll_webview at run time as a single child.
		assertEquals(1, container.getChildCount());
		String url = shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.getUrl() + "/settings/terms.html?"));
		String page = fetch(url);
		assertTrue(page, page.startsWith("200 ") && page.contains("<h1>Terms of use</h1>"));
	}

	@Test
	public void termsPageShowsTheHeldTermsAfterAStoredSessionStart() throws Exception {
		PresenceActivity main = openSettingsTab("ann@example.com", "secret");
		PPSettingTermsOfUseActivity terms = open(main, R.id.layout_setting_termsuse, PPSettingTermsOfUseActivity.class);
		WebView page = (WebView) ((LinearLayout) terms.findViewById(R.id.ll_webview)).getChildAt(0);
		// The web view may receive its URL after the screen is built, so the URL is polled.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.getUrl() + "/settings/terms.html?"));
		String held = fetch(url);
		// The page must show the title of the held myplace-tos terms as an h2.
		assertTrue(held, held.startsWith("200 ") && held.contains("<h2>" + server.findTerms("myplace-tos").title + "</h2>"));
	}

	@Test
	public void privacyAboutAndRatePagesLoad() throws Exception {
		PresenceActivity main = openSettingsTab("ann@example.com", "secret");

		PPSettingPrivacyPolicyActivity privacy = open(main, R.id.layout_setting_policy, PPSettingPrivacyPolicyActivity.class);
		waitForPage(privacy, R.id.webview, "/settings/privacy.html?", "Privacy policy");

		PPSettingAboutActivity about = open(main, R.id.layout_setting_about, PPSettingAboutActivity.class);
		// The expected version line is formatted from the app version, so it tracks whatever
		// version the build carries.
		assertEquals(about.getString(R.string.about_version, com.ixrovik.virtuoso.VirtuosoUtils.getAppVersion()),
				((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
		PPCommonWebViewActivity aboutPage = open(about, R.id.layout_about_page, PPCommonWebViewActivity.class);
		assertEquals(about.getString(R.string.about_title), ((TextView) aboutPage.findViewById(R.id.tv_common_title)).getText().toString());
		waitForPage(aboutPage, R.id.webview, "/settings/about.html?", "About");

		PPSettingRateThisAppActivity rate = open(about, R.id.layout_about_rate, PPSettingRateThisAppActivity.class);
		// Rate this app points at the server's /store/apps/ path.
		waitForPage(rate, R.id.webview, "/store/apps/", "Rate this app");
	}
}
