/*
 * Gets an activation key for the camera and the security type of the chosen network before step 5.
 * onResume registers a response handler under the class name and requests device activation for
 * deviceType; a success callback for request 159 stores the key. initViews reads the extras,
 * switches Wi-Fi on, registers a scan receiver and starts a scan; a scan entry whose SSID equals
 * the chosen one sets securityType. Next passes SSID, PASSWORD, TEMPKEY and SECURITYTYPE to step
 * 5, and the device handler is registered on resume and removed on pause.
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
import android.widget.Button;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.request.ResponseHandler;
import com.ixrovik.virtuoso.device.UserSession;

import java.util.List;

public class PPAddIPCameraStep4Activity extends Activity implements ResponseListener {

    private static final String className = PPAddIPCameraStep4Activity.class.getSimpleName();

    private Context context;
    private final PresenceManager manager = PresenceManager.getInstance();

    /**
     * Wraps this activity as the listener; registered with deviceApi under className so the
     * activation callbacks reach it.
     */
    private final ResponseHandler responseListener = new ResponseHandler(this);
    private final UserSession locationApi = UserSession.getInstance();
    private final PPDeviceManager deviceApi = PPDeviceManager.getInstance();

    /********************************************************
     * UI Element Definitions
     ********************************************************/
    private Button backButton, nextButton;
    private TextView infoIcon;

    /**
     * activationKey stays null until a success callback arrives, and securityType stays null until
     * a scan result with the same SSID is seen.
     */
    private String ssid, password, activationKey, securityType, deviceType;
    private boolean otherNetwork;
    private WifiManager wifiManager;
    private List<ScanResult> scanResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_ipcamera_step4);

        context = this;
        manager.registerActivity(this);

        // init UI element
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered before the request is sent, so the response has a handler to reach.
        deviceApi.registerHandler(responseListener, className);
        // Sent on every resume, so returning to this screen fetches a new key that overwrites the
        // old one.
        deviceApi.requestDeviceActivate(className, deviceType);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, under the same className tag.
        deviceApi.unregisterHandler(className);
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered in initViews during onCreate, so it stays active until here
        // and is removed before the superclass runs.
        context.unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);

        infoIcon = (TextView) findViewById(R.id.tv_info_Icon);
        infoIcon.setTypeface(PPApp.iconTypeface);
        // Info glyph of the icon font
        infoIcon.setText("\uea34");
        infoIcon.setOnClickListener(clickListener);

        otherNetwork = getIntent().getBooleanExtra("OTHER", false);
        deviceType = getIntent().getStringExtra("DEVICETYPE");
        ssid = getIntent().getStringExtra("SSID");
        password = getIntent().getStringExtra("PASSWORD");

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi must be on before the scan started a few lines below.
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered once per creation, matching the single unregister in onDestroy.
        context.registerReceiver(wifiReceiver, intentFilter);
        wifiManager.startScan();
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                scanResults = wifiManager.getScanResults();
                for(ScanResult curWifi : scanResults) {
                    // Exact match against the name from the earlier steps; a null ssid never
                    // matches, and if several entries share the name the last sets securityType.
                    if(ssid != null && ssid.equals(curWifi.SSID)) {
                        securityType = curWifi.capabilities;

                        AppLogger.logDebug(className, "SCANNED WIFI SSID = " + curWifi.SSID);
                        AppLogger.logDebug(className, "SCANNED WIFI Security Type = " + curWifi.capabilities);
                    }
                }
            }
            else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Relayed under an app-level action that this receiver does not listen for.
                PPAddIPCameraStep4Activity.this.context.sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
            }
        }
    };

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
                    // Values not yet filled in by the activation request or the scan are sent as
                    // null; DEVICETYPE and OTHER are not passed to step 5.
                    Intent addDeviceIntent = new Intent(context, PPAddIPCameraStep5Activity.class);
                    addDeviceIntent.putExtra("SSID", ssid);
                    addDeviceIntent.putExtra("PASSWORD", password);
                    addDeviceIntent.putExtra("TEMPKEY", activationKey);
                    addDeviceIntent.putExtra("SECURITYTYPE", securityType);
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
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        // Only request id 159 is handled; other ids reaching this listener are ignored.
        switch (reqid) {
            // Device activation info request
            case 159:
                // The key is read from deviceApi's stored activation result rather than from the
                // result argument.
                activationKey = deviceApi.getDeviceActivate().getActivationKey();

                AppLogger.logDebug(className, "REQ_GET_DEVICE_ACTIVATION_INFO_AT_LOCATION SUCCESS");
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // A failure is only logged, so activationKey keeps its earlier value, which is null if no
        // request has succeeded.
        switch (reqid) {
            // Device activation info request
            case 159:
                AppLogger.logError(className, "REQ_GET_DEVICE_ACTIVATION_INFO_AT_LOCATION FAILURE");
                break;
        }
    }
}
