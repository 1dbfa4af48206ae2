/*
 * Shows one gateway's details (title, connection state, id, model, firmware) and lets the user
 * rename it, delete it, open its FAQ or add devices under it. The launching intent's extras fill
 * the static fields. A device-parameter request then fills model and firmware when its success
 * callback arrives. Requests go through the shared device manager, and their results reach
 * onRequestSuccess and onRequestFailure while the response handler is registered, which is between
 * onResume and onPause. saveDeviceName, the back button and the update-response branch share the
 * exitAfterUpdate flag, which decides whether a successful rename also closes the screen.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.List;

public class PPPresenceGatewayInformationActivity extends Activity implements ResponseListener
{
	/**
	 * Static so the anonymous listeners can reach this screen. It keeps pointing at the most
	 * recently created instance until another one replaces it or that instance is destroyed.
	 */
	public static Context activityContext = null;
	private static final String TAG = PPPresenceGatewayInformationActivity.class.getSimpleName();

	/**
	 * Shared singleton that both sends the requests and holds the parameter list read on success.
	 */
	private final PPDeviceManager deviceController = PPDeviceManager.getInstance();

	/**
	 * Response handler
	 */
	private final ResponseHandler handler = new ResponseHandler(this);

	private String deviceId = null;
	private String deviceType = null;
	private String title = null;
	/**
	 * Stays null until the user types, because the text watcher is attached after the field is
	 * first filled. The back button relies on this to skip saving when nothing was edited.
	 */
	private String editedName = null;

	private TextView connectionStatusView = null;
    private TextView titleView = null;
    private TextView modelView = null;
    private TextView deviceIdView = null;
    private TextView firmwareView = null;
	private EditText deviceNameEdit = null;
	private Button addDevicesButton = null;
    private Button deleteDeviceButton = null;
    private Button backButton = null;
    private RelativeLayout deviceNameLayout = null;
	private RelativeLayout faqLayout = null;
    private RelativeLayout deviceIdLayout = null;
    private RelativeLayout modelLayout = null;
    private RelativeLayout firmwareLayout = null;
    private RelativeLayout nameCancelLayout = null;
    /**
     * Gateway Connection Status
     */
    private boolean isConnected = false;

    /**
	 * Name 변경 이후 exit 확인
	 */
	private boolean exitAfterUpdate = false;

	private final PresenceManager loadingIndicator = PresenceManager.getInstance();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ppsmart_plug_gateway_detail);
		activityContext = this;
		loadingIndicator.registerActivity(this);
		this.initViews();
	}

	private void initViews()
	{
        connectionStatusView = (TextView)findViewById(R.id.tv_device_connection);
        titleView = (TextView)findViewById(R.id.tv_title);
        deviceIdView = (TextView)findViewById(R.id.tv_deviceid_value);
        modelView = (TextView)findViewById(R.id.tv_model_value);
        firmwareView = (TextView)findViewById(R.id.tv_firmware_value);
		deviceNameEdit = (EditText)findViewById(R.id.et_device_name);
        addDevicesButton = (Button) findViewById(R.id.btn_add_devices);
        deleteDeviceButton = (Button) findViewById(R.id.btn_delete_device);
        addDevicesButton.setOnClickListener(clickListener);
        deleteDeviceButton.setOnClickListener(clickListener);
        backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
        deviceNameLayout = (RelativeLayout)findViewById(R.id.layout_devicename_edit);
        faqLayout = (RelativeLayout)findViewById(R.id.layout_product_faq);
        faqLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
        faqLayout.setOnClickListener(clickListener);
        TextView iconFAQ = (TextView)findViewById(R.id.icon_faq);
		iconFAQ.setTypeface(PPApp.iconTypeface);
        iconFAQ.setText("\uea23");
        deviceIdLayout = (RelativeLayout)findViewById(R.id.layout_deviceid_edit);
        modelLayout = (RelativeLayout)findViewById(R.id.layout_device_model);
        firmwareLayout = (RelativeLayout)findViewById(R.id.layout_firmware);
        firmwareLayout.setVisibility(View.VISIBLE);
        nameCancelLayout = (RelativeLayout)findViewById(R.id.layout_name_cancel);
        nameCancelLayout.setOnClickListener(clickListener);

		deviceNameLayout.setBackgroundResource(R.drawable.bg_round);
		// The cast requires the name row to sit in a LinearLayout. The margins of 10 are raw
		// pixels.
		LinearLayout.LayoutParams editNameParam = (LinearLayout.LayoutParams) deviceNameLayout.getLayoutParams();
		editNameParam.topMargin = 10;
		editNameParam.bottomMargin = 10;
		deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
        modelLayout.setBackgroundResource(R.drawable.bg_rect);
        firmwareLayout.setBackgroundResource(R.drawable.bg_round_bottom);

        // Without extras, deviceId stays null and is passed as is to the firmware lookup below and
        // to the request in onResume.
        if(getIntent().getExtras() != null)
		{
			deviceId = getIntent().getStringExtra("deviceId");
			title = getIntent().getStringExtra("title");
            isConnected = getIntent().getBooleanExtra("connection", false);
			deviceType = getIntent().getStringExtra("deviceType");

            if(title != null)
			{
				titleView.setText(title);
			}

            if(isConnected)
			{
				connectionStatusView.setText(getString(R.string.gateway_connection));
			}
			else
			{
				connectionStatusView.setText(getString(R.string.gateway_disconnection));
			}

			// Model and firmware arrive later in onRequestSuccess under request code 170. onResume
			// sends the same request again.
			deviceController.requestDeviceParameters(TAG, deviceId); // Get Model and Firmware
			// This runs before the text watcher is added, so it changes neither editedName nor the
			// clear button.
			deviceNameEdit.setText(title);
            deviceIdView.setText(deviceId);
		}
        // Shows the stored firmware at once. The 170 response overwrites it if it carries a
        // "firmware" entry.
        firmwareView.setText(PPApp.dataStore.getDeviceFirmware(deviceId));

		deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Saving from Done leaves exitAfterUpdate false, so the screen stays open.
				// Returning false leaves the action unconsumed, so the keyboard's default handling
				// still runs.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					saveDeviceName(false);
				}
				return false;
			}
		});

		deviceNameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Keeps the clear button in step with the field: it is shown for any non-empty
				// text, spaces included, and hidden when the field is empty.
				editedName = deviceNameEdit.getText().toString();

				if(editedName != null)
				{
					if(!editedName.equals(""))
					{
						nameCancelLayout.setVisibility(View.VISIBLE);
					} else
					{
						nameCancelLayout.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
	}

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			int id = v.getId();
			switch(id)
			{
				case R.id.btn_add_devices:
                    Intent it = new Intent(PPPresenceGatewayInformationActivity.this, PPAddDeviceActivity.class);
                    it.putExtra("deviceId", deviceId);
                                            it.putExtra("deviceType", deviceType);
                    it.putExtra("deviceTypeDependency", true);
                    startActivity(it);
					break;
				case R.id.btn_back:
				{
					hideKeyboard(deviceNameEdit);
					// Saves only when a typed name is non-empty and differs from the title. For
					// example, with title "Hall", typing "Hall" just finishes. Typing "Hall 2"
					// shows the progress dialog and sends the update, and the screen closes on its
					// success response.
					if(TextUtils.isEmpty(editedName) == false && !editedName.equals(title))
					{
						CommonDialogs.showProgressDialog(PPPresenceGatewayInformationActivity.this, false);
						saveDeviceName(true);
					} else
					{
						// With no change to save, the screen closes after a 300 ms delay posted on
						// the response handler.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								finish();
							}
						}, 300);
					}
				}
				break;
				case R.id.layout_name_cancel:
					// The watcher also sets editedName to "", so a later back press will not save.
					deviceNameEdit.setText("");
					nameCancelLayout.setVisibility(View.GONE);
					break;
				case R.id.btn_delete_device:
					showDeleteDialog(title);
					break;

				case R.id.layout_product_faq:
					Intent itFaq = new Intent(PPPresenceGatewayInformationActivity.this, PPDeviceFaqActivity.class);
					// Passes the device type, not the id, under the DEVICEID key, with PRODUCT_FAQ
					// set.
					itFaq.putExtra("DEVICEID", deviceType);
					itFaq.putExtra("PRODUCT_FAQ", true);
					startActivity(itFaq);
					break;
			}
		}
	};

	DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Both dialog buttons share this listener. Only the positive one removes the device,
			// and its success (code 155) finishes the screen. The negative one just lets the
			// dialog close.
			if(DialogInterface.BUTTON_POSITIVE == which)
			{
				deviceController.requestDeviceRemove(TAG, deviceId);
				CommonDialogs.showProgressDialog(PPPresenceGatewayInformationActivity.this, false);
			}
		}
	};

	/**
	 * @see com.ixrovik.virtuoso.listener.ResponseListener#onRequestSuccess(int, int, int,
	 *      java.lang.Object, java.lang.String)
	 */
	@Override
	public void onRequestSuccess(int requestCode, int statusCode, int returnCode, Object result, String tag)
	{
		// Any response hides a showing progress dialog first, whether it came from a rename, a
		// delete or the parameter fetch.
		if(CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		switch(requestCode)
		{
			case 170: // REQ_GET_CURRENT_MEASUREMENTS
				deviceController.getDeviceParameters();
				List<PPDeviceParameterModel> deviceParamsModel = deviceController.getDeviceParameters();
				// Finds this device's entry in the manager's list and copies its "model" and
				// "firmware" values into the views. Other parameter names are ignored. For
				// example, entries model=X and firmware=1.2 set both views, while a list without
				// this deviceId leaves them unchanged.
				for(PPDeviceParameterModel currentParamModel : deviceParamsModel)
				{
					AppLogger.logDebug(TAG, "currentParamModel Device id = " + currentParamModel.getDeviceId());
					if(currentParamModel.getDeviceId().equals(deviceId))
					{
						for(int i = 0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++)
						{
							AppLogger.logDebug(TAG, "getDeviceParametersInfoModel Name = " + currentParamModel.getDeviceParametersInfoModel().get(i).getName());
							if(currentParamModel.getDeviceParametersInfoModel().get(i).getName().equals("model"))
							{
                                modelView.setText(currentParamModel.getDeviceParametersInfoModel().get(i).getValue());
							} else if(currentParamModel.getDeviceParametersInfoModel().get(i).getName().equals("firmware"))
							{
                                firmwareView.setText(currentParamModel.getDeviceParametersInfoModel().get(i).getValue());
							}
						}
					}
				}
				AppLogger.logDebug(TAG, "REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
				break;
			case 155: // REQ_DELETE_DEVICE
				finish();
				AppLogger.logDebug(TAG, "REQ_DELETE_DEVICE SUCCESS");
				break;
			case 154: // REQ_PUT_UPDATE_DEVICE
				AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
				// Only the back-button save sets this flag, so a save from the Done key keeps the
				// screen open.
				if(exitAfterUpdate)
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							finish();
						}
					}, 300);
				}
				break;
		}
	}

	/**
	 * @see com.ixrovik.virtuoso.listener.ResponseListener#onRequestFailure(int, int, int,
	 *      java.lang.Object, java.lang.String)
	 */
	@Override
	public void onRequestFailure(int requestCode, int statusCode, int returnCode, Object result, String tag)
	{
		if(CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		Message msg = handler.obtainMessage(requestCode, statusCode, returnCode, result);
		switch(requestCode)
		{
			case 170: // REQ_GET_CURRENT_MEASUREMENTS
				AppLogger.logError(TAG, "REQ_GET_CURRENT_MEASUREMENTS FAILURE");
				break;
			case 155: // REQ_DELETE_DEVICE
				AppLogger.logError(TAG, "REQ_DELETE_DEVICE FAILURE");
				break;
			case 154: // REQ_PUT_UPDATE_DEVICE
				// A failed rename leaves the screen open. Clearing the flag means only a new
				// back-button save can arm it again.
				exitAfterUpdate = false;
				AppLogger.logError(TAG, "REQ_PUT_UPDATE_DEVICE FAILURE");
				break;
		}
		msg.recycle();
	}

	private void saveDeviceName(boolean exitAfterUpdateName)
	{
		// Reads the field directly and records whether a success response should close the screen.
		editedName = deviceNameEdit.getText().toString();
		exitAfterUpdate = exitAfterUpdateName;
		AppLogger.logDebug("PPDeviceNameEditActivity", "DeviceName = " + editedName);
		JSONObject jsonObjDesc = new JSONObject();
		try
		{
			jsonObjDesc.put("desc", editedName);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}

		// The request is sent whatever the text is, empty or blank included. Its success arrives
		// as code 154.
		deviceController.requestDeviceSettings(TAG, deviceId, jsonObjDesc); // name Update Event Response

		// Only spaces and newlines are stripped for this check. So "  " leaves the title
		// unchanged, while a tab alone still counts as a name.
		if(!editedName.replace(" ", "").replace("\n", "").equals(""))
		{
			titleView.setText(editedName);
			// Also publishes the new name through the web view activity's static title field.
			PPDeviceWebViewActivity.currentTitle = editedName;
			AppLogger.logDebug("PPDeviceNameEditActivity", "m_sDesc=" + editedName);
		}
	}

	private void showDeleteDialog(String sTitle)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(PPPresenceGatewayInformationActivity.this, R.style.AlertDialogTheme);
		// The message is the gateway text, the title and the paired-sensor text, joined by single
		// spaces. A null title appears as "null".
		builder.setMessage(getResources().getString(R.string.delete_gateway_message) + " " + sTitle + " " + getString(R.string.paired_sensor_delete));
		builder.setPositiveButton(R.string.confirm, deleteConfirmListener);
		builder.setNegativeButton(R.string.cancel, deleteConfirmListener);

		AlertDialog addContactAlertDialog = builder.create();
		addContactAlertDialog.show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registering before the request lets its response reach this screen. It pairs with
		// unregisterHandler in onPause.
		deviceController.registerHandler(handler, TAG);
		deviceController.requestDeviceParameters(TAG, deviceId); // Get Model and Firmware
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		deviceController.unregisterHandler(TAG);
	}

	@Override
	protected void onDestroy()
	{
		// Clears the static reference only if a newer instance has not already replaced it.
		if(activityContext == this)
		{
			activityContext = null;
		}
		super.onDestroy();
	}

	private void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the given view's window token and passes no flags.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
