/*
 * Lets the user confirm or pick the Wi-Fi network the camera will join. onCreate switches Wi-Fi on
 * if needed and binds views. onResume registers a broadcast receiver, starts a scan and shows a
 * progress dialog. Each scan-results broadcast rebuilds the SSID list with an extra "other" row;
 * when a network name is known, the receiver shows it checked and hides the dialog. The list
 * adapter reports a pick through onText, which sets ssidChosen so later scans keep that choice,
 * and next passes the name to step 3 with OTHER set to false.
 */
package com.ixrovik.presencepro.views.videocamera;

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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapter.WifiSsidListAdapter;
import com.ixrovik.presencepro.interfaces.TextCallback;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;

import java.util.ArrayList;
import java.util.List;

public class PPAddIPCameraStep2Activity extends Activity implements TextCallback {

	private static final String className = PPAddIPCameraStep2Activity.class.getSimpleName();

	private Context context;
	private final PresenceManager manager = PresenceManager.getInstance();

	private WifiManager wifiManager;
	/**
	 * Replaced by each scan-results broadcast; only the receiver reads it.
	 */
	private List<ScanResult> scanResults;
	private BaseAdapter wifiAdapter;

	/********************************************************
	 * UI Element Definitions
	 ********************************************************/
	private Button backButton, nextButton;
	private TextView ssidText, infoIcon;
	private ImageView checkIcon;
	private LinearLayout connectedSsidLayout;
	private ListView wifiListView;
	private ScrollView wifiScrollView;

	/**
	 * connectedSsid holds either the current connection's name with quotes removed or the user's
	 * pick; connectedSecurityType is the capabilities string of the scan entry whose SSID equals
	 * it.
	 */
	private String connectedSsid, connectedSecurityType, deviceType;
	/**
	 * False until onText runs; once true, later scans no longer overwrite connectedSsid.
	 */
	private boolean ssidChosen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_ipcamera_step2);

		context = this;
		manager.registerActivity(this);

		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// Wi-Fi is switched on here, before onResume starts the scan that fills the list.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		// init UI element
		initViews();
	}

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				scanResults = wifiManager.getScanResults();
				List<String> wifiList = new ArrayList<String>();
				// WifiInfo.getSSID wraps a readable name in double quotes, so a connection
				// reported as "HomeNet" with quotes becomes HomeNet, which is the form
				// ScanResult.SSID uses.
				String connectedSSID = wifiManager.getConnectionInfo().getSSID();
				// Skipped after a pick so a later scan broadcast does not replace the chosen name
				// with the current connection.
				if (!ssidChosen) {
					connectedSsid = connectedSSID == null ? "" : connectedSSID.replace("\"", "");
				}

				for (ScanResult curWifi : scanResults) {
					AppLogger.logDebug(className, "SCANNED WIFI SSID = " + curWifi.SSID);
					AppLogger.logDebug(className, "SCANNED WIFI LEVEL = " + curWifi.level);
					AppLogger.logDebug(className, "SCANNED WIFI Security Type = " + curWifi.capabilities);

					// Empty names are left out of the list but are still compared below; a network
					// heard through several access points is added once per scan result.
					if (!curWifi.SSID.isEmpty()) {
						wifiList.add(curWifi.SSID);
					}

					// If several results share the name, the last one seen sets the security type.
					if (curWifi.SSID.equals(connectedSsid)) {
						connectedSecurityType = curWifi.capabilities;
					}
				}

				// Appended after the scan entries, so the list has at least this one row even when
				// the scan found nothing.
				wifiList.add(getString(R.string.select_wifi_other));
				// A new adapter is built on every broadcast, and this activity is passed as the
				// TextCallback so a row pick calls onText.
				wifiAdapter = new WifiSsidListAdapter(PPAddIPCameraStep2Activity.this.context, deviceType, connectedSsid, wifiList,
						PPAddIPCameraStep2Activity.this);
				wifiListView.setAdapter(wifiAdapter);
				wifiListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				// With no connection and no pick the name stays empty, the row shows unchecked and
				// the progress dialog stays up.
				if (connectedSsid == null || connectedSsid.isEmpty()) {
					checkIcon.setImageResource(R.drawable.btn_new_unchecked);
				} else {
					ssidText.setText(connectedSsid);
					checkIcon.setImageResource(R.drawable.btn_new_checked);

					// Hide SSID selection progress dialog
					if (CommonDialogs.isProgressShowing()) {
						CommonDialogs.hideProgressDialog();
					}

					AppLogger.logDebug(className, "CURRENT CONNECTED SSID = " + connectedSsid);
				}
			}
			else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// Network state changes are only relayed under an app-level action; this
				// receiver's filter does not include that action.
				PPAddIPCameraStep2Activity.this.context.sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so each resume/pause pair adds and removes
		// exactly one registration.
		IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(wifiReceiver, intentFilter);
		// Results come back asynchronously through the SCAN_RESULTS_AVAILABLE_ACTION branch of the
		// receiver.
		wifiManager.startScan();

		// Show SSID selection progress dialog
		CommonDialogs.showProgressDialog(context, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		context.unregisterReceiver(wifiReceiver);
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);

		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);

		connectedSsidLayout = (LinearLayout) findViewById(R.id.ll_connected_ssid);
		connectedSsidLayout.setOnClickListener(clickListener);

		infoIcon = (TextView) findViewById(R.id.tv_info_Icon);
		infoIcon.setTypeface(PPApp.iconTypeface);
		// Info glyph of the icon font
		infoIcon.setText("\uea34");
		infoIcon.setOnClickListener(clickListener);

		checkIcon = (ImageView) findViewById(R.id.iv_check_ssid);
		ssidText = (TextView) findViewById(R.id.tv_ssid);
		wifiListView = (ListView) findViewById(R.id.lv_wifi);
		wifiScrollView = (ScrollView) findViewById(R.id.sv_wifi);

		// Null if the extra is missing; it is passed on to the adapter and to step 3.
		deviceType = getIntent().getStringExtra("DEVICETYPE");
	}

	/********************************************************
	 * OnClickListener
	 ********************************************************/
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					finish();
					break;

				case R.id.btn_next:
					Intent addDeviceIntent = new Intent(context, PPAddIPCameraStep3Activity.class);
					// False tells step 3 the network name is already fixed, so only a password is
					// asked for.
					addDeviceIntent.putExtra("OTHER", false);
					// May be an empty string if the scan found no connection and the user picked
					// nothing.
					addDeviceIntent.putExtra("SSID", connectedSsid);
					addDeviceIntent.putExtra("DEVICETYPE", deviceType);
					startActivity(addDeviceIntent);
					break;

				case R.id.tv_info_Icon:
					Intent faqIntent = new Intent(context, PPSettingFaqActivity.class);
					startActivity(faqIntent);
					break;
			}
		}
	};

	@Override
	public void onText(String sSelecdedSSID) {
		// Called by the list adapter when a row is chosen; the new name is used by next and
		// survives later scans because of the flag.
		connectedSsid = sSelecdedSSID;
		ssidChosen = true;

		AppLogger.logDebug(className, "Selected SSID is = " + connectedSsid);
	}
}
