package com.ixrovik.presencepro.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.remotecontrol.SettingsFragment;
import com.ixrovik.virtuoso.device.MonitorService;
import com.jupiter.myplace.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the settings, store and plans tests: the settings tab, dialogs, screens opened from intents, pages. */
public abstract class SettingsTestBase extends AppTestBase {

	/** Signs in, opens the Settings tab and waits until its plans answer (238) has come. */
	protected PresenceActivity openSettingsTab(String email, String password) throws Exception {
		final PresenceActivity main = startSignedIn(email, password);
		main.findViewById(R.id.tab_settings).performClick();
		waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fl_presence_content) instanceof SettingsFragment
				&& main.findViewById(R.id.layout_setting_logo) != null
				&& main.findViewById(R.id.layout_setting_logo).getVisibility() == android.view.View.VISIBLE);
		return main;
	}

	/** Clicks the view and builds the screen the click started, after checking its class. */
	protected <T extends Activity> T open(Activity from, int viewId, Class<T> expected) throws Exception {
		from.findViewById(viewId).performClick();
		return next(from, expected);
	}

	/** Builds the screen the activity started last, after checking its class. */
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The dialog showing last (waits for one). */
	protected static AlertDialog waitForDialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for a dialog showing the text as its message. */
	protected static AlertDialog waitForMessage(String message) throws Exception {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (!(d instanceof AlertDialog) || !d.isShowing()) return false;
			TextView text = (TextView) d.findViewById(android.R.id.message);
			return text != null && message.equals(text.getText().toString());
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** What the stand-in serves at the URL: the status and the page. */
	protected static String fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return status + " " + out.toString("UTF-8");
	}

	protected static MonitorService plans() {
		return MonitorService.getInstance();
	}
}
