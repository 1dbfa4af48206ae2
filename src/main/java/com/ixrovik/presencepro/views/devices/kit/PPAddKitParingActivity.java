/*
 * Drives the pairing of a kit device through its gateway by polling the device list. On resume,
 * types 10031 and 31 show a gateway picture and wait, and any other type starts pairing at once.
 * Each device list answer (request 151) either starts pairing once the device named by deviceId
 * reports connected, opens PPAddKitDeviceInfoActivity when a new device has appeared, or schedules
 * another poll five seconds later; pairingStarted decides which of these checks applies. Pausing
 * cancels the pending poll, unregisters from the gateway manager and sends permitJoining false.
 */
package com.ixrovik.presencepro.views.devices.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPAddKitParingActivity extends Activity implements ResponseListener {
	private static final String TAG = PPAddKitParingActivity.class.getSimpleName();

	private Context context = null;

	private final PPDeviceManager gatewayManager = PPDeviceManager.getInstance();
	private final PresenceManager appManager = PresenceManager.getInstance();
	/**
	 * The response handler is also the Handler that delayed polls are posted to and removed from.
	 */
	private final ResponseHandler responseHandler = new ResponseHandler(this);

	/**
	 * Created once and then reused, so removeCallbacks always finds the same instance that was
	 * posted.
	 */
	private Runnable pairingTimeout = null;
	private Runnable retryRunnable = null;
	
	private Button buyButton = null;
	private ImageView deviceIcon = null;
	private TextView pairingTitleView = null;
	private TextView gatewayInstructionView = null;
	private TextView gatewayPairingInstructionView = null;
	
	private String deviceId = "";
	private String storeUrl = "";
	private String deviceName = "";
	private int deviceType = 0; 
	
	/**
	 * Set to true when pairing is first sent; from then on setPairingMode targets the gateway id
	 * and each poll looks for a new device.
	 */
	private boolean pairingStarted = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_kit_paring);
		context = this;
		initViews();
	}
	
	private void initViews() {
		buyButton = (Button)findViewById(R.id.btn_buy);
		deviceIcon = (ImageView)findViewById(R.id.iv_device_icon);
		pairingTitleView = (TextView)findViewById(R.id.title_paring_gateway);
		gatewayInstructionView = (TextView)findViewById(R.id.tv_instruction_gateway);
		gatewayPairingInstructionView = (TextView)findViewById(R.id.tv_instruction_gateway_paring);
		
		Intent intent = getIntent();
		// getExtras must not be null here; keys that are missing keep the field defaults.
		if(intent.getExtras().containsKey("DeviceID"))
			deviceId = intent.getStringExtra("DeviceID");	
		if(intent.getExtras().containsKey("DeviceType"))
			deviceType = intent.getIntExtra("DeviceType", 0);
		if(intent.getExtras().containsKey("StoreURL"))
			storeUrl = intent.getStringExtra("StoreURL");
		if(intent.getExtras().containsKey("DeviceName"))
			deviceName = intent.getStringExtra("DeviceName");
		
		appManager.registerActivity(this);
	}
	
	/**
	 * The skip screen opens on top; this screen is not finished.
	 */
	public void onCancelClicked(View v) {
		Intent i = new Intent(this, PPAddKitSkipActivity.class);
		startActivity(i);
		
		
	}
	
	public void onBuyClicked(View v) {
    	// A null or empty store URL makes the button do nothing.
    	if (storeUrl == null || storeUrl.isEmpty()) {
    		return;
    	}
		
		Intent intent = new Intent(context, PPMarketWebViewActivity.class);
		intent.putExtra("URL", storeUrl);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The handler is registered under TAG, the same key onPause unregisters.
		gatewayManager.registerHandler(responseHandler, TAG);
		// gateways show their own connect picture; any other device starts pairing right away
		if(deviceType == 10031) {
			deviceIcon.setBackgroundResource(R.drawable.gateway_onnect_lcgw);
		} else if(deviceType == 31) {
			deviceIcon.setBackgroundResource(R.drawable.gateway_connect);
		} else 
			sendPairingCommandToGateway();

		// When pairing was just sent, this call replaces the poll it already scheduled, so only
		// one poll is ever pending.
		scheduleTimeout();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		gatewayManager.unregisterHandler(TAG);
		responseHandler.removeCallbacks(pairingTimeout);
		responseHandler.removeCallbacks(retryRunnable);
		// Sends permitJoining false on every pause, whether or not pairing has started.
		setPairingMode(false);
		
		// After pairing, a resume takes the else branch: a type of 10031 becomes 0, so the gateway
		// picture is skipped and pairing is sent again.
		if(pairingStarted) {
			deviceType = 0;
		}
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

		switch (reqid) {
			//REQ_GET_DEVICES
			case 151: {
				// Before pairing, deviceId holds the id from the extras, and pairing starts only
				// once that device is connected.
				if (!pairingStarted) {
					if (gatewayManager.isDeviceConnected(deviceId)) {
						sendPairingCommandToGateway();	
					} else {
						scheduleTimeout();
					}
				} else {
					if(gatewayManager.hasNewDevice()) {
						// No poll is scheduled on this path, so polling stops until the next
						// resume.
						openDeviceInfo();
					} else {
						scheduleTimeout();	
					}
				}

		        AppLogger.logDebug(TAG, "=========== SUCCESS");
				break;
			}
			// A successful command only logs.
			case 171:						AppLogger.logDebug(TAG, "REQ_PUT_SEND_COMMAND"); break;
			default: break;
		}
	}
	
	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// A failed device list request schedules one more poll, so polling continues.
		switch (reqid) {
			case 151: {
		        AppLogger.logError(TAG, "=========== FAILURE");
				scheduleTimeout();
				break;
			}
			case 171: {
				AppLogger.logError(TAG, "REQ_PUT_SEND_COMMAND FAILURE");
				break;
			}
			default: break;
		}
	}

	private void sendPairingCommandToGateway() {
		// Set before setPairingMode so that call already sends to the gateway id.
		pairingStarted = true;
        AppLogger.logDebug(TAG, "sendPairingCommandToGateway!!!!!");
		setPairingMode(true);
		
		scheduleTimeout();
		
		buyButton.setVisibility(View.INVISIBLE);
		pairingTitleView.setText(getString(R.string.gateway_connected));
		deviceIcon.setBackgroundResource(R.drawable.touch_pull_tab);
		gatewayInstructionView.setText(getString(R.string.kit_gateway_connected));
		gatewayPairingInstructionView.setText(getString(R.string.kit_gateway_connected_instruction));
	}
	
	private void openDeviceInfo() {
		// Reached only after hasNewDevice returned true; the new device's values overwrite the
		// fields that are passed on.
		PPDeviceInfoModel sensorModel = gatewayManager.getNewDevice();
		deviceId = sensorModel.sDeviceId;
		deviceType = sensorModel.nDeviceType;
		deviceName = sensorModel.sDescription;
		Intent i = new Intent(context, PPAddKitDeviceInfoActivity.class);
		i.putExtra("DeviceID", deviceId);
		i.putExtra("DeviceType", deviceType);
		i.putExtra("DeviceName", deviceName);
		startActivity(i);		
	}

	// Asks for the device list again after five seconds.
	private void scheduleTimeout() {
		if(pairingTimeout == null) {
			pairingTimeout = new Runnable() {
				@Override
				public void run() {
					gatewayManager.requestDevices(TAG);
				}
			};
		}
		
		// Each call replaces any pending poll with one device list request after 5000 ms. The next
		// poll is scheduled only from the answer.
		responseHandler.removeCallbacks(pairingTimeout);
		responseHandler.postDelayed(pairingTimeout, 5000);
	}
	
	public void setPairingMode(boolean pair) {
		// The parameter value is sent as the text "true" or "false".
		String s = pair ? "true" : "false";
		AppLogger.logDebug(TAG, "REQ_PUT_DEVICE_PARAMETER: PAIRING SENT");

		// Once pairing has started, deviceId is overwritten with the gateway id so permitJoining
		// always goes to the gateway.
		if(pairingStarted)
			deviceId = gatewayManager.getGatewayId();
		
		gatewayManager.requestParameterUpdate(TAG, "permitJoining", s, deviceId);
	}
}
