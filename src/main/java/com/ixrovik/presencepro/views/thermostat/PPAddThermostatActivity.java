/*
 * Shows how to put a thermostat into pairing mode and then hands off to the general device-adding
 * flow for the given gateway. gatewayId and storeUrl are read once in onCreate. They are then used
 * by the click handlers that the layout names.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.devices.PPDeviceAddStartActivity;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;

/**
 * Adding a thermostat (type 10037) through the gateway GatewayId: how to put the thermostat into
 * pairing mode, then the pairing screen lets it join the gateway. StoreURL, when given, is where
 * one can be bought.
 */
public class PPAddThermostatActivity extends Activity {

	private final PresenceManager presenceManager = PresenceManager.getInstance();
	private String gatewayId = null;
	private String storeUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_thermostat);

		gatewayId = getIntent().getStringExtra("GatewayId");
		storeUrl = getIntent().getStringExtra("StoreURL");
		Button buyButton = (Button) findViewById(R.id.btn_buy);
		// The buy button is hidden when there is no store address or it is empty, so that button
		// only reaches onBuyClicked with an address.
		buyButton.setVisibility(storeUrl == null || storeUrl.isEmpty() ? View.GONE : View.VISIBLE);
		presenceManager.registerActivity(this);
	}

	public void onCancelClicked(View v) {
		// Cancel sets no result and only closes this screen.
		finish();
	}

	public void onBuyClicked(View v) {
		Intent intent = new Intent(this, PPMarketWebViewActivity.class);
		intent.putExtra("URL", storeUrl);
		startActivity(intent);
	}

	public void onNextClicked(View v) {
		Intent intent = new Intent(this, PPDeviceAddStartActivity.class);
		// The gateway's id goes in as DeviceID, together with type 10037 and the thermostat's
		// name, so the pairing screen adds the thermostat through that gateway. This screen stays
		// open underneath.
		intent.putExtra("DeviceID", gatewayId);
		intent.putExtra("DeviceType", 10037);
		intent.putExtra("DeviceName", getString(R.string.device_name_thermostat));
		startActivity(intent);
	}
}
