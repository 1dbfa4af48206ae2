/*
 * Checks that each way into the store shows a product page served by the test server. Each path
 * starts from a signed-in PresenceActivity and clicks through tabs or screens using open and next
 * from SettingsTestBase. It then hands the web view to assertStorePage, which reads the URL
 * Robolectric recorded and fetches it over HTTP to confirm a 200 answer carrying the Store
 * heading. The row helper finds an add-device list row by its displayed name.
 */
package com.ixrovik.presencepro.settings;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.remotecontrol.StoreFragment;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;
import com.ixrovik.presencepro.views.store.PPPurchaseActivity;
import com.ixrovik.presencepro.views.store.PPStoreActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The store: the Store tab, the devices tab's store button, and the purchase screen's rows, each on the stand-in's pages. */
public class StoreTest extends SettingsTestBase {

	/**
	 * Robolectric's WebView records URLs without loading them, so the URL is fetched directly.
	 * fetch returns the status, a space, then the body (for example "200 <html>..."), which is why
	 * the check tests the "200 " prefix.
	 */
	private void assertStorePage(View webView) throws Exception {
		String url = shadowOf((WebView) webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.getUrl() + "/products/"));
		String page = fetch(url);
		assertTrue(page, page.startsWith("200 ") && page.contains("<h1>Store</h1>"));
	}

	@Test
	public void storeTabAndDevicesStoreButtonShowTheStore() throws Exception {
		final PresenceActivity main = startSignedIn("ann@example.com", "secret");
		main.findViewById(R.id.tab_store).performClick();
		// The fragment swap happens asynchronously, so the test waits for both StoreFragment and
		// its web view before reading the URL.
		waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fl_presence_content) instanceof StoreFragment
				&& main.findViewById(R.id.wb_store_webview) != null);
		assertStorePage(main.findViewById(R.id.wb_store_webview));

		main.findViewById(R.id.tab_devices).performClick();
		// The devices tab shows iv_nodevice_store for an account with no devices, and the test
		// waits for it to be inflated before clicking.
		waitFor(() -> main.findViewById(R.id.iv_nodevice_store) != null);
		PPStoreActivity store = open(main, R.id.iv_nodevice_store, PPStoreActivity.class);
		assertStorePage(store.findViewById(R.id.wb_store_webview));
	}

	@Test
	public void purchaseScreenGatewayRowOpensTheStoreAndSensorRowWithoutPageStays() throws Exception {
		final PresenceActivity main = startSignedIn("ann@example.com", "secret");
		main.findViewById(R.id.tab_devices).performClick();
		waitFor(() -> main.findViewById(R.id.btnadd) != null);
		PPAddDeviceActivity add = open(main, R.id.btnadd, PPAddDeviceActivity.class);
		final ListView list = (ListView) add.findViewById(R.id.lv_add_device);
		// The add-device list fills asynchronously, so rows are searched only once the adapter
		// holds at least one.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		row(list, "Motion Sensor").performClick();

		PPPurchaseActivity purchase = next(add, PPPurchaseActivity.class);
		assertEquals("Motion Sensor", ((TextView) purchase.findViewById(R.id.tv_sensor_device)).getText().toString());
		// For the motion sensor the arrow is hidden and clicking the sensor row starts nothing,
		// which assertNull confirms by finding no queued intent.
		assertEquals(View.GONE, purchase.findViewById(R.id.img_arrow).getVisibility());
		purchase.findViewById(R.id.layout_purchase_sensor).performClick();
		assertNull(shadowOf(purchase).getNextStartedActivity());

		PPMarketWebViewActivity market = open(purchase, R.id.layout_purchase_gateway, PPMarketWebViewActivity.class);
		assertStorePage(market.findViewById(R.id.webview));
		// btnstore closes the market screen, so isFinishing is true once finish has been called.
		market.findViewById(R.id.btnstore).performClick();
		assertTrue(market.isFinishing());
	}

	/**
	 * Builds every row view from the adapter rather than reading the ListView's children, so rows
	 * not laid out on screen are found too. fail throws, so the final return null is never reached
	 * and exists only because Java requires a return.
	 */
	private static View row(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.tv_device_name);
			if (text != null && name.equals(text.getText().toString())) return row;
		}
		fail("no row " + name);
		return null;
	}
}
