/*
 * Watches a gateway's connection state and offers the add-devices step once it is online. onCreate
 * shows the cached state from isDeviceConnected, and onResume registers the handler and loads the
 * device list. Each reply to 151 reads the gateway's bConnected from the refreshed list. While the
 * gateway is offline, or when a load fails, pollTask is posted on the same handler to load again
 * after POLL_INTERVAL. These loads form a chain with one request at a time, which ends when a
 * reply shows the gateway connected or when onPause removes the pending task.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

/**
 * The screen of a registered gateway (extras DeviceID and DeviceType, 10031 by default) while it
 * comes online: it reloads the device list (151) every few seconds until the gateway reports
 * connected, then offers to add devices through it.
 */
public class PPGateWayScreenActivity extends Activity implements ResponseListener {

	private static final String TAG = PPGateWayScreenActivity.class.getSimpleName();
	/** How long to wait between two device-list loads while the gateway is offline. */
	private static final long POLL_INTERVAL = 5000L;

	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
	private final ResponseHandler handler = new ResponseHandler(this);

	private String deviceId = null;
	/**
	 * Also the fallback when the DeviceType extra is absent; it picks the icon and is passed on to
	 * PPAddDeviceActivity.
	 */
	private int deviceType = 10031;

	private TextView statusView = null;
	private TextView instructionsView = null;
	private Button addDevicesButton = null;

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			deviceManager.requestDevices(TAG);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gateway_screen);

		deviceId = getIntent().getStringExtra("DeviceID");
		deviceType = getIntent().getIntExtra("DeviceType", 10031);

		TextView iconView = (TextView) findViewById(R.id.tv_gateway_icon);
		iconView.setTypeface(PPApp.iconTypeface);
		iconView.setText(deviceManager.getIconUnicodeForType(deviceType));
		((TextView) findViewById(R.id.tv_deviceid_value)).setText(deviceId);
		statusView = (TextView) findViewById(R.id.tv_gateway_status);
		instructionsView = (TextView) findViewById(R.id.tv_instructions);

		addDevicesButton = (Button) findViewById(R.id.btn_add_devices);
		addDevicesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The type is sent as a string and deviceTypeDependency as true, and this screen
				// then finishes, so going back from adding devices skips it.
				Intent it = new Intent(PPGateWayScreenActivity.this, PPAddDeviceActivity.class);
				it.putExtra("deviceId", deviceId);
				it.putExtra("deviceType", Integer.toString(deviceType));
				it.putExtra("deviceTypeDependency", true);
				startActivity(it);
				finish();
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Shows the manager's current state before the first list reply arrives.
		showConnected(deviceManager.isDeviceConnected(deviceId));
	}

	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.registerHandler(handler, TAG);
		deviceManager.requestDevices(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the pending load first means no queued poll can send a request once the handler
		// is unregistered.
		handler.removeCallbacks(pollTask);
		deviceManager.unregisterHandler(TAG);
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 151) {
			PPDeviceInfoModel gateway = deviceManager.getDeviceById(deviceId);
			// A gateway missing from the list counts as offline, so polling goes on until it
			// appears and reports connected.
			boolean connected = gateway != null && gateway.bConnected;
			showConnected(connected);
			if (!connected) {
				// For example, an offline reply posts the next load for 5 s later, while a
				// connected reply posts nothing and so ends the chain.
				handler.postDelayed(pollTask, POLL_INTERVAL);
			}
			AppLogger.logDebug(TAG, "REQ_GET_DEVICE_LIST SUCCESS, gateway connected = " + connected);
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 151) {
			// A failed load is retried on the same interval, whatever the last known state.
			handler.postDelayed(pollTask, POLL_INTERVAL);
			AppLogger.logError(TAG, "REQ_GET_DEVICE_LIST FAILURE");
		}
	}

	private void showConnected(boolean connected) {
		statusView.setText(connected ? R.string.gateway_connected : R.string.gateway_waiting);
		instructionsView.setVisibility(connected ? View.GONE : View.VISIBLE);
		// The three views always switch together: the instructions show only while waiting, and
		// the add button shows only once the gateway is connected.
		addDevicesButton.setVisibility(connected ? View.VISIBLE : View.GONE);
	}
}
