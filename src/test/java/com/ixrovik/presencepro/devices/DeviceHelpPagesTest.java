/*
 * Drives the device help and add-device screens end to end in Robolectric. Each test seeds devices
 * into the server's account, opens the devices tab, and clicks through rows and buttons. Each
 * following screen is built from the intent its parent started, by `next`. Assertions read the
 * laid-out views' texts, the WebView shadow's last loaded URL and the server's stored device
 * records. The two private helpers find a row by its text or by its model's device type id, and
 * they fail the test when none matches.
 */
package com.ixrovik.presencepro.devices;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceFaqActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceHowToInstallActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceLocalViewActivity;
import com.ixrovik.presencepro.views.devices.PPDevicesGuideWebViewActivity;
import com.ixrovik.presencepro.views.devices.PPGreenButtonListActivity;
import com.ixrovik.presencepro.views.devices.PPScenariosActivity;
import com.ixrovik.presencepro.views.devices.PPThirdpartyApplicationsWebViewActivity;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;
import com.jupiter.myplace.R;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device's help: FAQ (908), scenarios (275/154/276); adding: the guide page, third-party apps (280) and their authorization. */
public class DeviceHelpPagesTest extends DevicesTestBase {

	@Test
	public void faqAndScenarioFromLocalView() throws Exception {
		// The trailing pair is one reading, name `doorStatus` with value `false`, which the base
		// helper reports for the device after adding it.
		addDevice("DOOR-1", 10014, "Front door", true, "doorStatus", "false");
		PresenceActivity main = openDevicesTab();
		row(main, "DOOR-1").performClick();
		PPDeviceLocalViewActivity local = next(main, PPDeviceLocalViewActivity.class);
		// Waits until the scenario row is shown, so the later click on it lands on a visible row
		// of a loaded screen.
		waitFor(() -> local.findViewById(R.id.rl_scenario).getVisibility() == View.VISIBLE);

		// the FAQ heading is the type's name from the device types (260), which the devices tab asked for
		waitFor(() -> !com.ixrovik.virtuoso.device.PPDeviceManager.getInstance().getAddDeviceName(10014).isEmpty());
		local.findViewById(R.id.rl_faq).performClick();
		PPDeviceFaqActivity faq = next(local, PPDeviceFaqActivity.class);
		ListView questions = faq.findViewById(R.id.lv_faq);
		waitFor(() -> questions.getAdapter() != null);
		// A ListView creates its child rows only when it is measured and laid out, and both
		// `texts` and `getChildAt` read those children.
		layout(faq);
		// `texts` joins every visible non-empty TextView with " | ", so the result opens with the
		// separator and the heading comes before the first question; the collapsed answer adds
		// nothing yet.
		assertTrue(texts(questions), texts(questions).startsWith(" | Door/Window Sensor | How far apart may sensor and magnet be?"));
		assertFalse(texts(questions).contains("No more than 1 cm"));
		questions.getChildAt(1).performClick(); // the question opens its answer
		// Laid out again so the opened answer becomes a visible child that `texts` can collect.
		layout(faq);
		assertTrue(texts(questions), texts(questions).contains("No more than 1 cm when the door is closed."));

		// the scenario chosen is kept with the device (154) and its installation text follows (276)
		local.findViewById(R.id.rl_scenario).performClick();
		PPScenariosActivity scenarios = next(local, PPScenariosActivity.class);
		ListView goals = scenarios.findViewById(R.id.lv_scenario);
		// All five goals must be listed before searching, because `childWithText` only looks
		// through rows that are already laid out.
		waitFor(() -> goals.getAdapter() != null && goals.getAdapter().getCount() == 5);
		layout(scenarios);
		childWithText(goals, "Window").performClick();
		scenarios.findViewById(R.id.btnnext).performClick();
		// Peeks rather than takes the intent, so `next` below still finds it on the scenarios
		// screen.
		waitFor(() -> shadowOf(scenarios).peekNextStartedActivity() != null);
		// The server's copy of the device now holds `goalId` 2, the goal chosen as Window.
		assertEquals(2, stored("DOOR-1").getIntValue("goalId"));
		PPDeviceHowToInstallActivity howTo = next(scenarios, PPDeviceHowToInstallActivity.class);
		assertEquals("Window", text(howTo, R.id.tv_goal));
		assertTrue(text(howTo, R.id.tv_installation).startsWith("Stick the sensor on the window frame"));
	}

	@Test
	public void addListGuideAndThirdPartyApps() throws Exception {
		// No readings are passed, so only the device record itself is seeded.
		addDevice("DOOR-1", 10014, "Front door", true);
		PresenceActivity main = openDevicesTab();
		main.findViewById(R.id.btnadd).performClick();
		PPAddDeviceActivity add = next(main, PPAddDeviceActivity.class);
		ListView types = add.findViewById(R.id.lv_add_device);
		waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() > 10);

		// the energy gateway's guide page (the code's own address; nothing loads it here)
		clickType(types, 1100);
		PPDevicesGuideWebViewActivity guide = next(add, PPDevicesGuideWebViewActivity.class);
		assertEquals("Energy Gateway", text(guide, R.id.tv_title));
		// Only the scheme is checked; the WebView shadow records the URL it was asked to load
		// without fetching it.
		assertTrue(shadowOf((WebView) guide.findViewById(R.id.wb_webview)).getLastLoadedUrl().startsWith("http"));

		// utility energy data: the third-party applications (280), one's authorization page
		clickType(types, 200);
		PPGreenButtonListActivity apps = next(add, PPGreenButtonListActivity.class);
		ListView appList = apps.findViewById(R.id.lv_apps);
		waitFor(() -> appList.getAdapter() != null);
		layout(apps);
		// Two rows appear in list order, each prefixed by the separator that `texts` adds.
		assertEquals(" | Utility energy data | Climate control cloud", texts(appList));
		// Position 1 is the second row, whose screen is expected below to be titled Climate
		// control cloud.
		appList.performItemClick(appList.getChildAt(1), 1, 0);
		PPThirdpartyApplicationsWebViewActivity auth = next(apps, PPThirdpartyApplicationsWebViewActivity.class);
		assertEquals("Climate control cloud", text(auth, R.id.tv_title));
		WebView web = auth.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The expected address is the server's base URL, the path for this application, and the
		// app's stored API key as a query parameter.
		assertEquals(server.getUrl() + "/auth/authorize/climate-cloud?API_KEY=" + PPApp.dataStore.getApiKey(), url);

		// the page the server ends on after the user allowed it closes the add screens
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection follows redirects by default, so after the response arrives `getURL`
		// gives the last page the server sent the request to.
		assertEquals(200, page.getResponseCode());
		String finalUrl = page.getURL().toString();
		// Hands that final URL to the page's own WebViewClient, as the WebView would report it on
		// finishing the load.
		shadowOf(web).getWebViewClient().onPageFinished(web, finalUrl);
		// Both the authorization screen and the add screen must be finishing; on failure the
		// message shows which URL was reported.
		assertTrue(finalUrl, auth.isFinishing() && add.isFinishing());
		// Reads the account under the same lock the base helpers hold whenever they touch the
		// server's data.
		synchronized (server) {
			assertEquals(1, account.list("authorizations").size());
		}
	}

	/**
	 * Matches a row only when the text is a whole segment, between separators or at the end: for
	 * "Window", a row " | Window frame" matches neither test. Only laid-out children are searched.
	 */
	private static View childWithText(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(" | " + text + " |") || texts(list.getChildAt(i)).endsWith(" | " + text)) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text + " in" + texts(list));
	}

	/** A tap on the type's row of the add list. */
	private static void clickType(ListView types, int typeId) {
		// Walks the adapter rather than the laid-out children, so a type far down the list is
		// still found; `getView` with no recycled view builds a fresh row for the item, and that
		// row is clicked directly.
		ListAdapter adapter = types.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every item is cast to PPAddDeviceModel, so an item of another class ends the search
			// with a ClassCastException.
			if (((PPAddDeviceModel) adapter.getItem(i)).getDeviceTypeId() == typeId) {
				adapter.getView(i, null, types).performClick();
				return;
			}
		}
		throw new AssertionError("no type " + typeId);
	}
}
