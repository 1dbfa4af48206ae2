/*
 * Shows which device has just joined, taking its id, numeric type and name from the extras set by
 * the pairing screen and picking a title and an instruction text by that type. Continue passes the
 * same three values on to PPAddKitSetupActivity under different keys and closes this screen.
 */
package com.ixrovik.presencepro.views.devices.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.PresenceManager;

public class PPAddKitDeviceInfoActivity extends Activity {

	public static final String TAG = PPAddKitDeviceInfoActivity.class.getSimpleName();

	private final PresenceManager appManager = PresenceManager.getInstance();
	
	private Context context = null;
	private TextView titleView = null;
	private TextView deviceTitleView = null;
	private TextView deviceInstructionView = null;
	
	private String deviceId = null;
	private int deviceType = 0;
	private String deviceName = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_kit_device_info);
		context = this;
		initViews();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		deviceTitleView = (TextView) findViewById(R.id.tv_device_title);
		deviceInstructionView = (TextView) findViewById(R.id.tv_device_instruction);
	
		Intent intent = getIntent();
		// getExtras must not be null here or the call throws; keys that are missing leave the
		// defaults of null, 0 and null.
		if(intent.getExtras().containsKey("DeviceID"))
			deviceId = intent.getStringExtra("DeviceID"); 
		if(intent.getExtras().containsKey("DeviceType"))
			deviceType = intent.getIntExtra("DeviceType", 0);
		if(intent.getExtras().containsKey("DeviceName"))
			deviceName = intent.getStringExtra("DeviceName");
		
		showDeviceInfo(deviceType, deviceName);
		
		appManager.registerActivity(this);
	}
	
	// Shows the title and instructions that belong to the connected device type.
	private void showDeviceInfo(int deviceType, String deviceName) {
		// Both texts start empty so a type with no match shows no instruction and an empty type
		// title.
		String sTitle = "";
		String sDeviceInstruction = "";
        switch (deviceType) {
            case 10014:
            	sTitle = getString(R.string.kit_deviceinfo_title_door_sensor);
            	sDeviceInstruction = getString(R.string.kit_deviceinfo_instruction_door_sensor);
                break;
            case 10019:
            	sTitle = getString(R.string.kit_deviceinfo_title_movement_sensor);
            	sDeviceInstruction = getString(R.string.kit_deviceinfo_instruction_movement_sensor);
                break;
            case 10038:
            	sTitle = getString(R.string.kit_deviceinfo_title_motion_detector);
            	sDeviceInstruction = getString(R.string.kit_deviceinfo_instruction_motion_detector);
                break;
            case 10034:
            	sTitle = getString(R.string.kit_deviceinfo_title_humidity_sensor);
            	sDeviceInstruction = getString(R.string.kit_deviceinfo_instruction_humidity_sensor);
                break;
            case 10033:
            	sTitle = getString(R.string.kit_deviceinfo_title_temperature_sensor);
            	sDeviceInstruction = getString(R.string.kit_deviceinfo_instruction_temperature_sensor);
                break;
            case 10017:
            	sTitle = getString(R.string.kit_deviceinfo_title_leak_detector);
            	sDeviceInstruction = getString(R.string.kit_deviceinfo_instruction_leak_detector);
                break;
            // The plug gets a title but no instruction, so its instruction view ends up empty.
            case 10035:
            	sTitle = getString(R.string.kit_deviceinfo_title_centralite_plug);
                break;
            // 9001, 10036, 10037 and any unlisted type leave both strings empty, so the device
            // line reads the kit_device_connected text followed by a single space.
            case 9001:
            	
                break;
            case 10036:
            	
                break;
            case 10037:
            	
                break;
            default:

                break;
        }

    	// The top title shows the device name, not the type title chosen above.
    	titleView.setText(deviceName);
    	deviceTitleView.setText(getString(R.string.kit_device_connected) + " " + sTitle);
    	deviceInstructionView.setText(sDeviceInstruction);

	}
	
	public void onBackClicked(View v) {
		finish();
	}
	
	public void onContinueClicked(View v) {
		Intent i = new Intent(context, PPAddKitSetupActivity.class);
		// The next screen reads lowercase keys, not the "DeviceID", "DeviceType" and "DeviceName"
		// keys this screen reads.
		i.putExtra("device_id", deviceId);
		i.putExtra("device_type", deviceType);
		i.putExtra("title", deviceName);
		startActivity(i);
		
		finish();
	}
}
