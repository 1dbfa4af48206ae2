/*
 * Checks the signed-out start. The launcher intent names PPIntroActivity, and the intro finishes
 * by itself and starts the welcome screen. The welcome screen shows its sign-in button and
 * register link. No session is stored because AppTestBase saves only server settings and clears
 * the singletons after each test.
 */
package com.ixrovik.presencepro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the splash, which goes on to the welcome screen when nobody is signed in. */
public class StartTest extends AppTestBase {

	@Test
	public void launcherOpensWelcomeWithoutSession() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		assertEquals(PPIntroActivity.class.getName(), launch.getComponent().getClassName());

		final Activity intro = Robolectric.buildActivity(PPIntroActivity.class, launch).setup().get();
		// The intro finishes on its own while waitFor runs the main looper, and waitFor fails
		// after 30 seconds if it never does.
		waitFor(() -> intro.isFinishing());
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(PPRegisterOrSigninActivity.class.getName(), next.getComponent().getClassName());

		Activity welcome = Robolectric.buildActivity(PPRegisterOrSigninActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.btn_sign_in).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.tv_register).getVisibility());
	}
}
