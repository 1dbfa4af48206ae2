package com.ixrovik.presencepro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.views.PPDynamicUrlSettingActivity;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.server.CloudServer;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Five taps on the welcome screen reveal the server row; the server screen probes and stores a URL. */
public class ServerChoiceTest extends AppTestBase {

	@Test
	public void fiveTapsRevealServerRowAndChosenServerIsStored() throws Exception {
		PPApp.setServerUrl("https://production-server.example", this);
		Activity welcome = Robolectric.buildActivity(PPRegisterOrSigninActivity.class).setup().get();
		View serverRow = welcome.findViewById(R.id.rl_url_setting);
		assertEquals(View.INVISIBLE, serverRow.getVisibility());
		for (int i = 0; i < 5; i++) {
			long t = SystemClock.uptimeMillis();
			// Each down and up pair has the same time and position, so each counts as one tap; the
			// fifth tap makes the row visible.
			welcome.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			welcome.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		assertEquals(View.VISIBLE, serverRow.getVisibility());
		serverRow.performClick();
		Intent open = shadowOf(welcome).getNextStartedActivity();
		assertEquals(PPDynamicUrlSettingActivity.class.getName(), open.getComponent().getClassName());

		final Activity screen = Robolectric.buildActivity(PPDynamicUrlSettingActivity.class, open).setup().get();
		final ListView servers = (ListView) screen.findViewById(R.id.lv_servers);
		waitFor(() -> servers.getAdapter() != null);
		// The first row is built straight from the adapter, so no list layout pass is needed.
		View first = servers.getAdapter().getView(0, null, servers);
		assertEquals("127.0.0.1", ((TextView) first.findViewById(R.id.tv_server)).getText().toString());

		EditText url = (EditText) screen.findViewById(R.id.et_url);
		url.setText("http://127.0.0.1:1");
		screen.findViewById(R.id.btn_save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.err_msg_server_response),
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		// The refused address was not stored.
		assertEquals(server.getUrl(), PPApp.getServerUrl());
		refused.dismiss();

		// Port 0 lets the system pick a free port, and the finally block stops this second server
		// even when an assertion fails.
		CloudServer other = CloudServer.start(0);
		try {
			url.setText(other.getUrl());
			screen.findViewById(R.id.btn_save).performClick();
			waitFor(() -> screen.isFinishing());
			assertEquals(other.getUrl(), PPApp.getServerUrl());
			// A successful save sets both the current URL and the saved one.
			assertEquals(other.getUrl(), PPApp.dataStore.getSavedServerUrl());
		} finally {
			other.stop();
		}
	}
}
