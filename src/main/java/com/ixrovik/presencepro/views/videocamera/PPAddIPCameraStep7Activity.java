/*
 * Lets the user name the newly added device and sends that name to the server as a device settings
 * update. The device id comes from the launching Intent, and the text watcher keeps deviceName in
 * step with the input field. Either the keyboard's Done action or the Done button passes the name
 * to updateDeviceName. The response handler is registered only between onResume and onPause. A
 * successful update triggers a presence refresh, and a failure is only logged.
 */
package com.ixrovik.presencepro.views.videocamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.request.ResponseHandler;
import com.ixrovik.virtuoso.listener.ResponseListener;

public class PPAddIPCameraStep7Activity extends Activity implements ResponseListener {
	private static final String TAG = PPAddIPCameraStep7Activity.class.getSimpleName();

	private Context context;
	private final PresenceManager presenceManager = PresenceManager.getInstance();
	private final PPDeviceManager virtuosoService = PPDeviceManager.getInstance();
	private final ResponseHandler responseHandler = new ResponseHandler(this);

	private EditText nameInput;
	private ImageView nameCancelIcon;
	private RelativeLayout nameCancelLayout;

	private Button backButton;
	private Button doneButton;
	private TextView infoIcon;
	private TextView titleText;

	/**
	 * Last text seen in the input; it stays null until the field first changes, so tapping Done
	 * before typing sends a null description.
	 */
	private String deviceName;
	private String deviceId;

	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_add_ipcamera_step7);
		context = this;
		presenceManager.registerActivity(this);
		initViews();
	}

	@Override protected void onResume() {
		super.onResume();
		virtuosoService.registerHandler(responseHandler, TAG);
	}

	@Override protected void onPause() {
		super.onPause();
		virtuosoService.unregisterHandler(TAG);
	}

	// /////////////////////////////////////////////////////////////////
	// //////////////////// ----------- Helpers -----------------------
	// /////////////////////////////////////////////////////////////////

	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setOnClickListener(clickListener);

		infoIcon = (TextView) findViewById(R.id.tv_info_Icon);
		infoIcon.setTypeface(PPApp.iconTypeface);
		infoIcon.setText("\uEA34"); //info
		infoIcon.setOnClickListener(clickListener);

		titleText = (TextView) findViewById(R.id.tv_title);

		nameInput = (EditText) findViewById(R.id.et_enter_name);
		nameCancelIcon = (ImageView) findViewById(R.id.iv_name_cancel);
		nameCancelIcon.setOnClickListener(clickListener);

		nameCancelLayout = (RelativeLayout) findViewById(R.id.rl_name_cancel);
		// Larger tap target around the clear icon; both ids share one branch in the click
		// listener.
		nameCancelLayout.setClickable(true);
		nameCancelLayout.setOnClickListener(clickListener);

		deviceId = getIntent().getStringExtra("DEVICEID");

		nameInput = (EditText) findViewById(R.id.et_enter_name);
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the Done action updates the title and sends the name; returning false
					// leaves the event unconsumed, so the default handling of the action still
					// runs.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						deviceName = nameInput.getText().toString();
						titleText.setText(deviceName);
						updateDeviceName(deviceName);
						AppLogger.logDebug(TAG, "DeviceName = " +deviceName);
					}
					return false;
				}
		});

		nameInput.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the field instead of s; the clear icon is shown for any non-empty text and
				// hidden when the field is empty.
				deviceName = nameInput.getText().toString();
				if (deviceName != null) {
					if (!deviceName.equals("")) {
						nameCancelIcon.setVisibility(View.VISIBLE);
					} else {
						nameCancelIcon.setVisibility(View.GONE);
					}
				}
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
	}

	// /////////////////////////////////////////////////////////////////
	// ///////////// ----------- Click Listeners -----------------------
	// /////////////////////////////////////////////////////////////////
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_done:
				// Sends whatever deviceName holds now; unlike the keyboard Done path, this does
				// not update the title text.
				updateDeviceName(deviceName);
				break;
			case R.id.tv_info_Icon:
				Intent i = new Intent(context,PPSettingFaqActivity.class);
				startActivity(i);
				break;
			case R.id.rl_name_cancel:
			case R.id.iv_name_cancel:
				// Clearing the text also fires the text watcher, which sets deviceName to an empty
				// string. The keyboard is then requested so a new name can be typed straight away.
				nameInput.setText("");
				nameCancelIcon.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(nameInput, 0);
				break;
			default:
				break;
			}
		}
	};

	// /////////////////////////////////////////////////////////////////
	// ///////////// ----------- Responses -----------------------------
	// /////////////////////////////////////////////////////////////////
	@Override public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch(reqid) {
		// A successful rename triggers presenceManager.refresh(); other request ids fall through
		// and are ignored.
		case 154:
			presenceManager.refresh();
			AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
			break;
		}
	}

	@Override public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		switch(reqid) {
		case 154:
			AppLogger.logError(TAG, "REQ_PUT_UPDATE_DEVICE FAILURE");
			break;
		}
	}


	/*
	 * Updating the device Name
	 */
	private void updateDeviceName(String description) {
		// The body holds a single key, desc; if put throws, the exception is only printed and the
		// request below is still sent.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("desc", description);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reply comes back through the handler registered under the same TAG, so it is only
		// handled here while the activity is resumed.
		virtuosoService.requestDeviceSettings(TAG, deviceId, jsonObj);
	}


}
