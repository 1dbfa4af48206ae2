package com.ixrovik.presencepro;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.virtuoso.device.UserSession;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Requests reach the stand-in and come back as the Message shape the managers read. */
public class RequestSenderTest extends AppTestBase {
	private final List<Message> answers = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// After dispatch the looper recycles the message, so a copy is kept for the
			// assertions.
			answers.add(Message.obtain(msg));
		}
	};

	@Before
	public void account() {
		server.createAccount("ann@example.com", "secret", "Ann", "Lee");
		UserSession.getInstance().registerHandler(handler, "test");
	}

	@Test
	public void successStoresKeyAndUserId() throws Exception {
		UserSession.getInstance().login("test", "ann@example.com", "secret", null);
		waitFor(() -> !answers.isEmpty());
		Message answer = answers.get(0);
		assertEquals(110, answer.what);
		// In these tests arg1 is 1 on success and 0 on failure.
		assertEquals(1, answer.arg1);
		assertNotNull(PPApp.dataStore.getApiKey());
		assertNotNull(PPApp.dataStore.getUserId());
	}

	@Test
	public void wrongPasswordFailsWithServerCode() throws Exception {
		UserSession.getInstance().login("test", "ann@example.com", "wrong", null);
		waitFor(() -> !answers.isEmpty());
		assertEquals(0, answers.get(0).arg1);
		// On failure arg2 carries the number the server returned, here 12 for the wrong password.
		assertEquals(12, answers.get(0).arg2);
		assertNull(PPApp.dataStore.getApiKey());
	}

	@Test
	public void unknownKeyClearsSessionAndRestarts() throws Exception {
		PPApp.dataStore.setApiKey("no-such-key");
		PPApp.dataStore.setLoggedIn(true);
		UserSession.getInstance().requestUserInfo("test", null, null);
		// AppTestBase sets isInitialized back to false after each test, so it turning true here
		// comes from the restart this request causes.
		waitFor(() -> PPApp.isInitialized);
		assertNull(PPApp.dataStore.getApiKey());
		assertFalse(PPApp.dataStore.isLoggedIn());
		// The handler gets no answer; the session is dropped instead.
		assertEquals(0, answers.size());
		// The restart is started from the application context rather than from an activity, so it
		// is read from the application's shadow.
		Intent restart = shadowOf(context()).getNextStartedActivity();
		assertEquals(PPIntroActivity.class.getName(), restart.getComponent().getClassName());
	}
}
