package com.ixrovik.presencepro;

import android.app.Application;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixrovik.presencepro.gcm.PPRegistrationIntentService;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.virtuoso.device.BaseRequestManager;
import com.ixrovik.virtuoso.device.RuleManager;
import com.ixrovik.virtuoso.network.RequestSender;
import com.ixrovik.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server stand-in on this machine: the stored server
 * URL and the server-list, store and rate-this-app settings point at the stand-in before a screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected CloudServer server;

	@Before
	public void startServer() throws Exception {
		server = CloudServer.start(0);
		PPApp.loggingEnabled = true; // the emergency text is then read from the chosen server
		PPApp.dataStore.saveServerUrl(server.getUrl());
		PPApp.dataStore.setServerUrl(server.getUrl());
		context().getSharedPreferences("com.ixrovik.virtuoso:myplace", Context.MODE_PRIVATE).edit()
				.putString("serverListUrl", server.getUrl() + "/cloud/json/settings")
				.putString("storeUrl", server.getUrl() + "/products/?inline=true")
				.putString("rateAppUrl", server.getUrl() + "/store/apps/details?id=com.jupiter.myplace").commit();
	}

	/** The app's singletons live as long as the process; each test is a fresh start of the app. */
	private static final String[] SINGLETONS = {
			"com.ixrovik.virtuoso.device.UserSession",
			"com.ixrovik.virtuoso.device.PPDeviceManager", "com.ixrovik.virtuoso.device.AppManager",
			"com.ixrovik.virtuoso.device.CallCenterManager", "com.ixrovik.virtuoso.device.ConnectionManager",
			"com.ixrovik.virtuoso.device.SettingsManager", "com.ixrovik.virtuoso.device.DeviceManager",
			"com.ixrovik.virtuoso.device.DataUploader", "com.ixrovik.virtuoso.device.FriendsManager",
			"com.ixrovik.virtuoso.device.RuleManager", "com.ixrovik.virtuoso.device.MonitorService",
			"com.ixrovik.virtuoso.device.QuestionsManager", "com.ixrovik.virtuoso.device.ServiceManager",
			"com.ixrovik.virtuoso.device.CurrencyManager", "com.ixrovik.presencepro.helpers.PresenceManager", "com.ixrovik.presencepro.appaccess.KeypadSoundManager",
			"com.ixrovik.virtuoso.AppConfig" }; // last: the others' first use reads it

	@After
	public void stopServer() throws Exception {
		// as when the process ends: answers still under way reach no later test
		for (RequestSender sender : requestSenders()) sender.cancelRequests();
		server.stop();
		PPApp.isInitialized = false;
		RuleManager.needsRefresh = true;
		RuleManager.loadingInProgress = false;
		for (String name : SINGLETONS) {
			Field instance = Class.forName(name).getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** The request senders of the managers that have started. */
	protected static List<RequestSender> requestSenders() throws Exception {
		Field dispatcher = BaseRequestManager.class.getDeclaredField("dispatcher");
		dispatcher.setAccessible(true);
		List<RequestSender> senders = new ArrayList<RequestSender>();
		for (String name : SINGLETONS) {
			Field instance = Class.forName(name).getDeclaredField("instance");
			instance.setAccessible(true);
			Object single = instance.get(null);
			if (single instanceof BaseRequestManager && dispatcher.get(single) != null) senders.add((RequestSender) dispatcher.get(single));
		}
		return senders;
	}

	/**
	 * Starts the app from its launcher for a user who signed in before (the stored session a
	 * sign-in leaves): the intro's login chain ends on the main screen, which is returned.
	 */
	protected PresenceActivity startSignedIn(String email, String password) throws Exception {
		if (server.findAccount(email) == null) {
			server.addLocation(server.getAccount(server.createAccount(email, password, "Ann", "Lee")), "Home");
		}
		PPApp.dataStore.setUserName(email);
		PPApp.dataStore.setPassword(password);
		PPApp.dataStore.setLoggedIn(true);
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		ActivityController<PPIntroActivity> started = Robolectric.buildActivity(PPIntroActivity.class, launch).setup();
		final Activity intro = started.get();
		waitFor(() -> intro.isFinishing());
		started.pause().stop().destroy(); // as the phone does once the next screen covers it
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(PresenceActivity.class.getName(), next.getComponent().getClassName());
		PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The push registration service the test ran, held as the system holds a running service: its answer reaches it through a weak handler. */
	private Object pushRegistration;

	/** Runs the push registration the app started, as the system hands it over. */
	protected void runPushRegistration(Intent registration) {
		pushRegistration = Robolectric.buildIntentService(PPRegistrationIntentService.class, registration).create().handleIntent();
	}

	protected static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Waits until the screen's requests and the requests they lead to are all answered. */
	protected static <T extends Activity> T loaded(T screen) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = underWay() == 0 ? quiet + 1 : 0;
			assertTrue("requests still under way", System.currentTimeMillis() < end);
		}
		return screen;
	}

	/** The managers' requests not answered yet (RequestSender keeps them until their answer is queued). */
	private static int underWay() throws Exception {
		Field pending = RequestSender.class.getDeclaredField("pending");
		pending.setAccessible(true);
		int count = 0;
		for (RequestSender sender : requestSenders()) {
			synchronized (sender) {
				for (Object future : (List<?>) pending.get(sender)) {
					if (!((Future<?>) future).isDone()) count++;
				}
			}
		}
		return count;
	}

	/** Runs the main looper until the condition holds; the app's workers answer on it. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
