/*
 * Lets the user rename a device that has just been registered and reports success to the caller.
 * onDoneClicked checks the trimmed name and sends it as the desc setting (154). A successful reply
 * sets result 3114 and closes the screen, while a failed one shows an error and keeps the screen
 * open for another try. The reply handler is registered from onCreate to onDestroy, so the
 * registration also covers the time the screen is paused.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.request.ResponseHandler;

/**
 * Names a device the app has just registered (deviceId, description): the name is saved as the
 * device's description (154) and the caller gets result 3114.
 */
public class PPNameRegisteredDeviceActivity extends Activity implements ResponseListener {
	private static final String TAG = PPNameRegisteredDeviceActivity.class.getSimpleName();

	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
	private final ResponseHandler handler = new ResponseHandler(this);

	private EditText nameEdit = null;
	private String deviceId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_name_registered_device);

		deviceId = getIntent().getStringExtra("deviceId");
		nameEdit = (EditText) findViewById(R.id.et_device_name);
		// The current description is the starting text, and a null extra leaves the field empty.
		nameEdit.setText(getIntent().getStringExtra("description"));
		deviceManager.registerHandler(handler, TAG);
	}

	@Override
	protected void onDestroy() {
		deviceManager.unregisterHandler(TAG);
		// Hides a progress dialog still showing from a pending request before the screen goes
		// away.
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		super.onDestroy();
	}

	public void onCancelClicked(View v) {
		finish();
	}

	public void onDoneClicked(View v) {
		String name = nameEdit.getText().toString().trim();
		// Whitespace-only input is rejected here, since trim leaves it empty.
		if (name.isEmpty()) {
			DialogHelper.showMessageTextDialog(this, R.string.alert_common_okay, getString(R.string.input_device_name));
			return;
		}
		JSONObject settings = new JSONObject();
		settings.put("desc", name);
		CommonDialogs.showProgressDialog(this, false);
		deviceManager.requestDeviceSettings(TAG, deviceId, settings);
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		if (reqid == 154) {
			AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
			// Cancel finishes without setResult, so the caller then sees the default canceled
			// result; only a saved name yields 3114.
			setResult(3114);
			finish();
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		if (reqid == 154) {
			AppLogger.logError(TAG, "REQ_PUT_UPDATE_DEVICE FAILURE");
			DialogHelper.showMessageResDialog(this, R.string.alert_common_okay, R.string.communication_error);
		}
	}
}
