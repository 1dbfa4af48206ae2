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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.PresenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of a Wi-Fi lint alert's setup: what to do before the sensor joins the network.
 * Cancel leaves the setup. The Wi-Fi networks in reach are listed; the sensor's own network,
 * named after the sensor, is picked, and Next goes on to step 4 with it as the deviceId.
 */
public class PPAddLintAlertWifiStep1Activity extends Activity {

	private final PresenceManager presenceManager = PresenceManager.getInstance();
	private WifiManager wifiManager = null;
	private ListView wifiListView = null;
	private Button nextButton = null;
	private final List<String> networks = new ArrayList<String>();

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
		wifiListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = wifiListView.getCheckedItemPosition();
				if (position == ListView.INVALID_POSITION) {
					return;
				}
				PPApp.dataStore.setLintAlertSetupPending(false);
				Intent intent = new Intent(PPAddLintAlertWifiStep1Activity.this, PPAddLintAlertWifiStep4Activity.class);
				intent.putExtra("deviceId", networks.get(position));
				startActivity(intent);
			}
		});

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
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

	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			networks.clear();
			for (ScanResult result : wifiManager.getScanResults()) {
				if (result.SSID != null && !result.SSID.isEmpty() && !networks.contains(result.SSID)) {
					networks.add(result.SSID);
				}
			}
			wifiListView.setAdapter(new ArrayAdapter<String>(PPAddLintAlertWifiStep1Activity.this,
					android.R.layout.simple_list_item_single_choice, networks));
		}
	};
}
