/*
 * Collects a name for a newly joined device and saves it before the device's use is chosen.
 * onNextClicked trims the typed name, keeps it in deviceName and sends it as the desc setting
 * through request 154. onRequestSuccess then opens PPScenariosActivity with the device id, the
 * type as a string and that name. The reply handler is registered only between onResume and
 * onPause.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.request.ResponseHandler;

/**
 * Names a device that has just joined (DEVICEID, DEVICETYPE, TITLE, isOOBE): the name is saved as
 * the device's description (154), then PPScenariosActivity asks what the device is used for.
 */
public class PPDevicePlaceNameEditActivity extends Activity implements ResponseListener {
	private static final String TAG = PPDevicePlaceNameEditActivity.class.getSimpleName();

	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
	private final PresenceManager presenceManager = PresenceManager.getInstance();
	private final ResponseHandler handler = new ResponseHandler(this);

	private EditText nameEdit = null;
	private TextView titleText = null;

	private String deviceId = null;
	private int deviceType = 0;
	private String title = null;
	private boolean isOobe = false;
	private String deviceName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_place_name_edit);

		deviceId = getIntent().getStringExtra("DEVICEID");
		// Read as an int, 0 when the extra is absent, but forwarded to the next screen as its
		// decimal string, so 10031 goes on as "10031".
		deviceType = getIntent().getIntExtra("DEVICETYPE", 0);
		title = getIntent().getStringExtra("TITLE");
		isOobe = getIntent().getBooleanExtra("isOOBE", false);

		titleText = (TextView) findViewById(R.id.tv_title);
		titleText.setText(title);
		nameEdit = (EditText) findViewById(R.id.et_device_name);
		// The field starts with the given title, so tapping next without editing keeps it as the
		// name.
		nameEdit.setText(title);

		presenceManager.registerActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.registerHandler(handler, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		deviceManager.unregisterHandler(TAG);
	}

	public void onCancelClicked(View v) {
		finish();
	}

	public void onNextClicked(View v) {
		// Stored in a field because the success callback, not this method, passes the name on as
		// TITLE.
		deviceName = nameEdit.getText().toString().trim();
		// An empty or whitespace-only name sends no request and only shows a prompt.
		if (deviceName.isEmpty()) {
			DialogHelper.showMessageTextDialog(this, R.string.alert_common_okay, getString(R.string.input_device_name));
			return;
		}
		JSONObject settings = new JSONObject();
		settings.put("desc", deviceName);
		CommonDialogs.showProgressDialog(this, false);
		deviceManager.requestDeviceSettings(TAG, deviceId, settings);
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// The dialog is hidden for any reply, whatever its request id.
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		if (reqid == 154) {
			AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
			Intent intent = new Intent(this, PPScenariosActivity.class);
			intent.putExtra("DEVICEID", deviceId);
			intent.putExtra("DEVICETYPE", String.valueOf(deviceType));
			intent.putExtra("TITLE", deviceName);
			intent.putExtra("isOOBE", isOobe);
			// This screen is not finished, so backing out of the scenarios screen returns here
			// with the name still typed.
			startActivity(intent);
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		if (reqid == 154) {
			AppLogger.logError(TAG, "REQ_PUT_UPDATE_DEVICE FAILURE");
			// After a failure the user stays here with the typed name and can tap next again to
			// resend.
			DialogHelper.showMessageResDialog(this, R.string.alert_common_okay, R.string.communication_error);
		}
	}
}
