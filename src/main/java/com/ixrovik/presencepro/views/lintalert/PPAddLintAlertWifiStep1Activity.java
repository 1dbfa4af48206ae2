/*
 * Lets the user pick the lint alert's Wi-Fi network from a fresh scan and passes the picked SSID
 * on to step 4. Scanning starts in onResume with a receiver registered for scan results, and each
 * results broadcast rebuilds the list. onPause removes the receiver, so scans finishing while the
 * screen is away do not touch the list. The adapter reports a tapped network through onText, which
 * is the only place selectedSsid is set.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapter.WifiSsidListAdapter;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.interfaces.TextCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of a Wi-Fi lint alert's setup: the Wi-Fi networks in reach are listed with
 * WifiSsidListAdapter, the one the phone is on checked first. The sensor's own network, named after
 * the sensor, is picked, and Next goes on to step 4 with it as the deviceId. Cancel leaves the setup.
 */
public class PPAddLintAlertWifiStep1Activity extends Activity implements TextCallback {

	private final PresenceManager presenceManager = PresenceManager.getInstance();
	private WifiManager wifiManager = null;
	private ListView wifiListView = null;
	private Button nextButton = null;
	private String selectedSsid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_lint_alert_wifi_step1);
		presenceManager.registerActivity(this);

		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		wifiListView = (ListView) findViewById(R.id.lv_wifi);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next does nothing until a network has been picked.
				if (selectedSsid == null || selectedSsid.isEmpty()) {
					return;
				}
				// The pending flag set by the previous step is cleared once this step is passed,
				// so a restart no longer brings the app back here.
				PPApp.dataStore.setLintAlertSetupPending(false);
				Intent intent = new Intent(PPAddLintAlertWifiStep1Activity.this, PPAddLintAlertWifiStep4Activity.class);
				intent.putExtra("deviceId", selectedSsid);
				startActivity(intent);
			}
		});

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			// Scanning needs Wi-Fi, so it is switched on if the user had it off.
			wifiManager.setWifiEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(wifiReceiver);
	}

	@Override
	public void onText(String ssid) {
		selectedSsid = ssid;
	}

	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			List<String> networks = new ArrayList<String>();
			for (ScanResult result : wifiManager.getScanResults()) {
				// Hidden networks with an empty SSID are left out, and an SSID seen from several
				// access points is listed once.
				if (result.SSID != null && !result.SSID.isEmpty() && !networks.contains(result.SSID)) {
					networks.add(result.SSID);
				}
			}
			// the adapter's last row is the "other" entry
			networks.add(getString(R.string.select_wifi_other));
			String connectedSsid = wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getSSID() == null ? ""
					: wifiManager.getConnectionInfo().getSSID().replace("\"", "");
			// The adapter gets this activity as its TextCallback, and "130" is the lint alert
			// type.
			wifiListView.setAdapter(new WifiSsidListAdapter(PPAddLintAlertWifiStep1Activity.this, "130", connectedSsid, networks,
					PPAddLintAlertWifiStep1Activity.this));
		}
	};
}
