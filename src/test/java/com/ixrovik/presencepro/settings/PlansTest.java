/*
 * Tests the plans screen reached from the Settings tab logo. For a free user it checks plan prices
 * and buttons, the purchase confirmation, the payment page it starts, and the security tab. For
 * subscribers it checks what is shown, including cancelling. Subscriptions are placed on the
 * server beforehand with SettingsEndpoints.subscribe. openPlans builds the screen from the intent
 * the Settings tab started and waits until its data is in; later screens are likewise built from
 * started intents, with results passed back through receiveResult.
 */
package com.ixrovik.presencepro.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.iap.PPIAPWebViewActivity;
import com.ixrovik.presencepro.views.iap.PPProSecurityIAPActivity;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.SettingsEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plans: the plans and the user's subscription (238), buying on the web payment page (unpaid here), cancelling (242). */
public class PlansTest extends SettingsTestBase {

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns a View visibility constant, which the tests compare with View.VISIBLE or View.GONE.
	 */
	private static int shown(android.app.Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	/** Opens the plans from the Settings tab's logo and waits until the plans (238) and the temp key (111) are in. */
	private PPProSecurityIAPActivity openPlans(PresenceActivity main, String userType) throws Exception {
		main.findViewById(R.id.layout_setting_logo).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The userType extra follows the account's plan: "Free User" without a subscription, or
		// the plan name, such as "Pro Video", with one.
		assertEquals(userType, intent.getStringExtra("userType"));
		PPProSecurityIAPActivity plans = Robolectric.buildActivity(PPProSecurityIAPActivity.class, intent).setup().get();
		// The screen's private subscriptionLoaded flag is read by reflection as part of the
		// readiness check below, alongside the temp key, two plans, no refresh spinner and no
		// progress dialog.
		java.lang.reflect.Field loaded = PPProSecurityIAPActivity.class.getDeclaredField("subscriptionLoaded");
		loaded.setAccessible(true);
		// the progress dialog is shared: another screen's answer may hide it before the plans' own (238)
		waitFor(() -> loaded.getBoolean(plans) && PPApp.dataStore.getTempKey() != null && plans().getServicePlans().size() == 2
				&& !((android.support.v4.widget.SwipeRefreshLayout) plans.findViewById(R.id.sr_pro_iap)).isRefreshing()
				&& !com.ixrovik.presencepro.CommonDialogs.isProgressShowing());
		return plans;
	}

	@Test
	public void buyingOpensThePaymentPageAndAnUnpaidUserStaysFree() throws Exception {
		PresenceActivity main = openSettingsTab("ann@example.com", "secret");
		final PPProSecurityIAPActivity plans = openPlans(main, "Free User");
		// These three prices come from the plans the server returns.
		assertEquals("$1.99", text(plans, R.id.tv_weekly));
		assertEquals("$4.99", text(plans, R.id.tv_monthly));
		assertEquals("$49.99", text(plans, R.id.tv_yearly));
		assertEquals(View.VISIBLE, shown(plans, R.id.rl_btn_group));
		assertEquals(View.GONE, shown(plans, R.id.btn_cancel_subscription));

		plans.findViewById(R.id.ll_monthly).performClick();
		AlertDialog confirm = waitForDialog();
		// The question joins two string resources and the chosen price, such as "... for $4.99?"
		// for the monthly pass.
		assertEquals(plans.getString(R.string.buy_pro_video) + " " + plans.getString(R.string.monthly_pass) + " for $4.99?",
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		// Started for a result, so the payment screen's result code can be passed back to the
		// plans screen.
		ShadowActivity.IntentForResult started = shadowOf(plans).getNextStartedActivityForResult();
		assertEquals(PPIAPWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
		// The monthly item sends plan id "1" with the PayPal plan id "PV-MONTH".
		assertEquals("1", started.intent.getStringExtra("planId"));
		assertEquals("PV-MONTH", started.intent.getStringExtra("paypalPlanId"));

		PPIAPWebViewActivity payment = Robolectric.buildActivity(PPIAPWebViewActivity.class, started.intent).setup().get();
		// The WebView shadow only records the URL without loading it, so the page is fetched
		// separately below.
		String url = shadowOf((WebView) payment.findViewById(R.id.webview)).getLastLoadedUrl();
		// the temp key may have been renewed since (111 of another screen): the page below shows it is Ann's
		assertTrue(url, url.startsWith(server.getUrl() + "/settings/purchase.html?tempKey="));
		// fetch gives the status line first; the page must name the plan, the price and the
		// account's email, and state that nothing was charged.
		String page = fetch(url);
		assertTrue(page, page.startsWith("200 ") && page.contains("Pro Video for $4.99 for ann@example.com") && page.contains("nothing was charged"));

		payment.onBackPressed();
		assertTrue(payment.isFinishing());
		// Backing out of the payment page sets result code 3117, and the same code is handed to
		// the plans screen.
		assertEquals(3117, shadowOf(payment).getResultCode());
		shadowOf(plans).receiveResult(started.intent, 3117, null);
		waitFor(() -> !com.ixrovik.presencepro.CommonDialogs.isProgressShowing());
		// State 0, the buy buttons still visible, no member-since line and no server subscription
		// together show that the user stayed free.
		assertEquals(0, plans().getSubscriptionState());
		assertEquals(View.VISIBLE, shown(plans, R.id.rl_btn_group));
		assertEquals(View.GONE, shown(plans, R.id.tv_member_since));
		assertTrue(server.findAccount("ann@example.com").list("subscriptions").isEmpty());
	}

	@Test
	public void securityTabBuysTheSecurityPlan() throws Exception {
		PresenceActivity main = openSettingsTab("ann@example.com", "secret");
		PPProSecurityIAPActivity plans = openPlans(main, "Free User");
		// The security tab swaps the visible button group and the heading text.
		plans.findViewById(R.id.fl_pro_security).performClick();
		assertEquals(View.VISIBLE, shown(plans, R.id.rl_btn_security));
		assertEquals(View.GONE, shown(plans, R.id.rl_btn_group));
		assertEquals(plans.getString(R.string.get_pro_security), text(plans, R.id.tv_get_video));

		plans.findViewById(R.id.ll_security).performClick();
		press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent started = shadowOf(plans).getNextStartedActivityForResult().intent;
		// The security item sends plan id "2" with the PayPal plan id "PS-MONTH".
		assertEquals("2", started.getStringExtra("planId"));
		assertEquals("PS-MONTH", started.getStringExtra("paypalPlanId"));
	}

	@Test
	public void appStoreSubscriberIsShownHowToCancelThere() throws Exception {
		Account account = server.getAccount(server.createAccount("ann@example.com", "secret", "Ann", "Lee"));
		server.addLocation(account, "Home");
		// With the last argument 1, the screen hides the cancel button and shows the notice. With
		// 0, as in the test below, it shows the cancel button instead.
		SettingsEndpoints.subscribe(server, account.id, "Pro Video", 1);
		PPProSecurityIAPActivity plans = openPlans(openSettingsTab("ann@example.com", "secret"), "Pro Video");
		assertEquals(View.GONE, shown(plans, R.id.btn_cancel_subscription));
		assertEquals(View.VISIBLE, shown(plans, R.id.tv_notice_iosuser));
		plans.findViewById(R.id.btn_how_to_cancel).performClick();
		Intent help = shadowOf(plans).getNextStartedActivity();
		// The how-to-cancel button opens the feedback screen with the action "problem".
		assertEquals(com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("problem", help.getStringExtra("action"));
	}

	@Test
	public void paidSubscriptionShowsTheMemberAndCancellingEndsIt() throws Exception {
		Account account = server.getAccount(server.createAccount("ann@example.com", "secret", "Ann", "Lee"));
		server.addLocation(account, "Home");
		int subscription = SettingsEndpoints.subscribe(server, account.id, "Pro Video", 0);
		PresenceActivity main = openSettingsTab("ann@example.com", "secret");
		// A subscriber's Settings tab already shows the pro icon and the feature-request text
		// before the plans are opened.
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_pro_user).getVisibility());
		assertEquals(main.getString(R.string.settings_pro_request_feature), text(main, R.id.txt_feature));

		final PPProSecurityIAPActivity plans = openPlans(main, "Pro Video");
		assertTrue(text(plans, R.id.tv_member_since).startsWith(plans.getString(R.string.member_since) + " "));
		assertEquals(View.VISIBLE, shown(plans, R.id.tv_glad_to_have));
		assertEquals(View.VISIBLE, shown(plans, R.id.btn_cancel_subscription));

		plans.findViewById(R.id.btn_cancel_subscription).performClick();
		press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming the cancellation finishes the screen with result 3202. The server then drops
		// both the subscription and the "ProVideo" service entry.
		waitFor(() -> plans.isFinishing());
		assertEquals(3202, shadowOf(plans).getResultCode());
		assertTrue(account.list("subscriptions").isEmpty());
		assertEquals(null, account.services.get("ProVideo"));
		assertTrue(subscription > 0);
	}
}
