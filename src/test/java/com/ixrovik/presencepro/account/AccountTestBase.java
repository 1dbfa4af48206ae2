package com.ixrovik.presencepro.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.server.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Ways through the account screens as the user goes: from the launcher, screen to screen. */
abstract class AccountTestBase extends AppTestBase {

	/** Starts the app from its launcher with nobody signed in and returns the welcome screen. */
	protected Activity startSignedOut() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		final Activity intro = Robolectric.buildActivity(PPIntroActivity.class, launch).setup().get();
		waitFor(() -> intro.isFinishing());
		return next(intro, PPRegisterOrSigninActivity.class);
	}

	/** Builds the screen the activity started last, checking it is of the class. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the activity finished and builds the screen it started. */
	protected static <T extends Activity> T nextAfterFinish(final Activity from, Class<T> type) throws Exception {
		waitFor(() -> from.isFinishing());
		return next(from, type);
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** The message of the dialog on screen, waiting for one with a message to show. */
	protected static String dialogMessage() throws Exception {
		waitFor(() -> message() != null);
		return message().getText().toString();
	}

	private static TextView message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
	}

	/** Dismisses the dialog on screen. */
	protected static void dismissDialog() {
		ShadowDialog.getLatestDialog().dismiss();
	}

	protected CloudServer.Account account(String email) {
		return server.findAccount(email);
	}
}
