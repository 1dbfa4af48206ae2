/*
 * Finds an IP camera reachable at the network's public address, gets access to it and registers it
 * with the server as device type 7002. CameraController reports each step as a message to
 * CameraHandler, which moves the flow on. A public IP (what 0) starts a port scan. Each miss (2)
 * scans the next port in 50 to 100, a hit (1) checks authorization, and an authorization result (3
 * to 5) shows the found-camera screen. The buttons open the password or name-edit screen, and
 * onActivityResult passes their results to CameraController or to registerCamera. The server's
 * reply arrives through onRequestSuccess or onRequestFailure, whose listener is registered with
 * PPDeviceManager only between onResume and onPause.
 */
package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 내 주변의 IP Camera를 검색하는 instance
 */
public class PPAddAmtkIPCameraActivity extends Activity implements ResponseListener {
	private static final String TAG = PPAddAmtkIPCameraActivity.class.getSimpleName();
    /**
     * Created and started in onCreate, and stopped in onDestroy or by Cancel. Every handler case
     * that scans or checks authorization goes through it.
     */
    private CameraController cameraController = null;
    /**
     * Built at field initialisation with this activity, so messages from the camera controller run
     * on the main thread and can touch the views.
     */
    private final CameraHandler uiHandler = new CameraHandler(this);

    // User interface variables.
    private Button cancelButton = null;
    private Button settingsButton = null;
    private Button okayButton = null;
    // camera properties
    private String publicIp = null;
    private TextView iconView = null;
    private TextView titleView = null;
    /**
     * The found camera's port as text, taken from arg1 of message 1.
     */
    private String port = null;
    /**
     * Filled from the password screen's result and later sent as ipc.admin and ipc.adminPassword
     * in registerCamera.
     */
    private String adminUser = null;
    /**
     * First set from the camera's Brand.ProdNbr entry, then replaced by the name-edit result
     * before registration.
     */
    private String cameraName = null;
    private String adminPassword = null;
    private String deviceTypeCode = null;
    private String propertiesJson = null;
    private String title = null;

    private ProgressBar searchProgress = null;
    private RelativeLayout connectWifiLayout = null;
    private RelativeLayout searchCameraLayout = null;
    private RelativeLayout foundCameraLayout = null;
    private Context context = null;

    /**
     * Next port to probe, kept within 50 to 100 by message 2; scanning begins here at 50.
     */
    private int searchPort = 50;
    /**
     * Position of the search progress bar; it counts 0 to 99 and then wraps to 0.
     */
    private int progressCounter = 0;
    /**
     * The message code (3, 4 or 5) of the last authorization result, or 0 before one arrives. The
     * buttons only check whether it equals 3.
     */
    private int authType = 0;

	/**
	 * Wraps this activity as the listener for server replies; it is registered in onResume under
	 * TAG.
	 */
	private final ResponseHandler serverListener = new ResponseHandler(this);
	private PPDeviceManager deviceManager = PPDeviceManager.getInstance();

    /**
     * This static class is used to handle callback messages from IP Camera.
     */
    private static class CameraHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a finished activity in memory; if the
         * activity is gone, the message is ignored.
         */
        private final WeakReference<PPAddAmtkIPCameraActivity> activityRef;

        public CameraHandler(PPAddAmtkIPCameraActivity activity) {
            activityRef = new WeakReference<PPAddAmtkIPCameraActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg)
        {
            PPAddAmtkIPCameraActivity wkRef = activityRef.get();
            if(wkRef != null) {
                switch(msg.what) {
        			// Fail to get authorization of the existing admin.
        			case -6:
        				AppLogger.logError(TAG, "GET_EXISTING_ADMIN_AUTHORIZATION_EXCEPTION");
        				break;
                	case -5:
                		AppLogger.logError(TAG, "GET_ADD_ADMIN_AUTHORIZATION_EXCEPTION");
                		break;
                	// Fail to Get authorization
                	case -3:
                		AppLogger.logError(TAG, "GET_USER_AUTHORIZATION_EXCEPTION");
                		break;
                    // Couldn't find public ip address.
                case -2:
                    AppLogger.logDebug(TAG, "EXCEPTION_GET_PUBLIC_IP");
                    Toast.makeText(wkRef.context, wkRef.getString(R.string.find_public_ip_error), Toast.LENGTH_SHORT).show();
                    break;
                    // Failed to get public ip address.
                case -1:
                    AppLogger.logDebug(TAG, "FAIL_GET_PUBLIC_IP");
                    Toast.makeText(wkRef.context, wkRef.getString(R.string.find_public_ip_error), Toast.LENGTH_SHORT).show();
                    break;
                    // Found the public ip address.
                case 0:
                    // A null obj keeps any earlier publicIp. The scan then starts at the current
                    // searchPort, which is 50 on the first run.
                    if(msg.obj != null) {
                        wkRef.publicIp = (String)msg.obj;
                        AppLogger.logDebug(TAG, "GET PUBLIC IP = " + wkRef.publicIp);
                    }
                    wkRef.cameraController.scanPort(wkRef.publicIp, wkRef.searchPort);
                    break;
                    // Found an IP Camera.
                case 1:
                    // arg1 carries the port where a camera answered; 0 leaves the previous port in
                    // place.
                    if(msg.arg1 != 0) {
                        wkRef.port = Integer.toString(msg.arg1);
                        AppLogger.logDebug(TAG, "GET PUBLIC IP = " + wkRef.publicIp);
                    }
                    AppLogger.logDebug(TAG, "FOUND_IPCAMERA");
                    // Probes /param.cgi on the found port as user "admin" to learn what access the
                    // camera grants.
                    wkRef.cameraController.checkAuthorization(wkRef.publicIp, "/param.cgi", wkRef.port , "admin", "");
                    break;
                    // Continue to search IP Camera.
                case 2:
                    // The bar moves one step per missed port and wraps after 99, so it keeps
                    // looping for as long as the scan runs.
                    if(wkRef.progressCounter < 100)
                        wkRef.searchProgress.setProgress(wkRef.progressCounter++);
                    else
                        wkRef.progressCounter = 0;
                    // Ports cycle without end. For example, a miss at 99 moves to 100 and scans
                    // it; the next miss finds 100, resets to 50 and scans 50. Each port from 50 to
                    // 100 is therefore tried in turn.
                    if(wkRef.searchPort < 100) {
                        wkRef.searchPort += 1;
                        AppLogger.logDebug(TAG, "Finding IP = " + wkRef.publicIp +"....Finding PORT = " + wkRef.searchPort);
                        AppLogger.logDebug(TAG, "CONTINUE_FIND_IPCAMERA MOVE TO NEXT PORT");
                        wkRef.cameraController.scanPort(wkRef.publicIp, wkRef.searchPort);
                    }
                    else if(wkRef.searchPort == 100) {
                        AppLogger.logDebug(TAG, "RESTART_FIND_IPCAMERA MOVE TO NEXT PORT");
                        wkRef.searchPort = 50;
                        wkRef.cameraController.scanPort(wkRef.publicIp, wkRef.searchPort);
                    }
                    break;
                    // Found an authorized user.
                case 3:
                case 4:
                case 5:
                    // All three codes lead to the found screen. Only the stored code decides later
                    // whether the user must create a new admin (3) or may go on.
                    wkRef.authType = msg.what;
                    if(msg.obj != null){
                        // obj is cast to a list of "key=value" text lines; the default name is the
                        // value of the first line containing Brand.ProdNbr.
                        List<String> userInfoList = (List<String>)msg.obj;
                        wkRef.cameraName = wkRef.findCameraName("Brand.ProdNbr", userInfoList);
                    }
                    // Swaps the search view for the found-camera view, which holds the OK and
                    // Settings buttons.
                    wkRef.foundCameraLayout.setVisibility(View.VISIBLE);
                    wkRef.searchCameraLayout.setVisibility(View.GONE);
                    AppLogger.logDebug(TAG, "GET_USER_AUTHORIZATION");
                    break;
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view to the main user interface and initialize
        // global resources.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_addamtk_ipcamera);
        context = this;
        // The screen title comes from the "title" extra; when it is absent the title view gets
        // null.
        title = getIntent().getStringExtra("title");
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(title);

        // Create the button listeners.
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(buttonClickListener);
        settingsButton = (Button) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(buttonClickListener);
        okayButton = (Button) findViewById(R.id.btn_okay);
        okayButton.setOnClickListener(buttonClickListener);
        connectWifiLayout = (RelativeLayout) findViewById(R.id.rl_connect_wifi);
        searchCameraLayout = (RelativeLayout)findViewById(R.id.rl_search_camera);
        foundCameraLayout = (RelativeLayout)findViewById(R.id.rl_found_ipcamera);
        // Configure the ProgressBars.
        searchProgress = (ProgressBar) findViewById(R.id.pb_search);
        searchProgress.setProgress(0);
        searchProgress.setMax(100);

        // Without Wi-Fi, the connect prompt replaces the search view.
        if  (!VirtuosoUtils.isWifiConnected(context)) {
            connectWifiLayout.setVisibility(View.VISIBLE);
            searchCameraLayout.setVisibility(View.GONE);
        }

        iconView = (TextView) findViewById(R.id.tv_device_name);
        iconView = (TextView) findViewById(R.id.iv_device_icon);
        iconView.setTypeface(PPApp.iconTypeface);
        // 7002 is the same device type code that registerCamera sends to the server.
        String icon = deviceManager.getIconUnicodeForType(7002);
        iconView.setText(icon);
        // Create the Camera object and start up its search capability.
        cameraController = new CameraController(uiHandler);
        cameraController.start();
    }

	@Override
	protected void onPause() {
		super.onPause();
        // Pairs with onResume, so server replies are only routed here while the activity is in the
        // foreground.
        deviceManager.unregisterHandler(TAG);
	}
	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.registerHandler(serverListener, TAG);
	}
	@Override
	protected void onDestroy() {
		// Stops the search before the activity is torn down.
		cameraController.stop();
		super.onDestroy();
	}
    /**
     * This listener is used for when button click event occurs.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)  {
            switch(v.getId()) {
                // Handle cancel button.
                case R.id.btn_cancel:
                    // Stops the running scan first so no further messages start new probes.
                    cameraController.stop();
                    finish();
                    break;
                // Handle okay button.
                case R.id.btn_okay:
                    // With authType 3, both OK and Settings open the password screen with request
                    // 1, which creates a new admin. Otherwise OK goes to name editing and Settings
                    // opens request 2, which uses an existing admin.
                    if(authType == 3)
                        startPasswordActivity(1);
                    else
                        startNameEdit();
                    break;
                // Handle settings button.
                case R.id.btn_settings:
                    if(authType == 3)
                        startPasswordActivity(1);
                    else
                        startPasswordActivity(2);
                    break;
                // Unknown Button result.
                default:
                    AppLogger.logError(TAG, "ERROR ON BUTTON RESULT!");
                    break;
            }
        }
    };

    /**
     * Passes the current authType to the password screen. Only codes 1 and 2 launch it; any other
     * code only logs.
     */
    private void startPasswordActivity(int requestCode) {
        // Call the set password activity.
        Intent i = new Intent(this, PPAmtkIPCameraPasswordActivity.class);
        i.putExtra("currentAuthType", authType);
        switch(requestCode) {
            case 1:
                startActivityForResult(i, 1);
                break;
            case 2:
                startActivityForResult(i, 2);
                break;
            default:
                AppLogger.logError(TAG, "ERROR ON BUTTON RESULT!");
                break;
        }
    }
    /**
     * This is used for when the result is returned from an activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is acted on only with its matching result code: 1 with 3, 2 with 6,
        // and 4 with 5. Other pairs are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        // Handle each request code activity.
        switch(requestCode) {
            case 1:
                // Asks the camera to add the entered user as admin through /pwdgrp.cgi on the
                // stored IP and port.
                if(resultCode == 3) {
                    if(data != null) {
                        adminUser = data.getStringExtra("userName");
                        adminPassword = data.getStringExtra("password");
                        cameraController.requestNewAdmin(publicIp, "/pwdgrp.cgi", port, adminUser, adminPassword);
                        AppLogger.logDebug(TAG, "Request new admin");
                    }
                }
                break;
            case 2:
                // Checks the entered existing-admin credentials against /param.cgi.
                if(resultCode == 6) {
                	if(data != null) {
                	adminUser = data.getStringExtra("userName");
                	adminPassword = data.getStringExtra("password");
                    cameraController.requestAuthorization(publicIp, "/param.cgi", port , adminUser , adminPassword);
                	AppLogger.logDebug(TAG, "Request authorization existing admin");
                	}
                }
                break;
            case 4:
                // With no data, the default camera name is kept, but the camera is still
                // registered.
                if(resultCode == 5) {
                    if(data != null) {
                        cameraName  = data.getStringExtra("cameraName");
                        AppLogger.logDebug(TAG, "Camera name = " + cameraName);
                    }
                    registerCamera();
                    // The dialog is hidden again when the reply for request 150 arrives.
                    CommonDialogs.showProgressDialog(context, false);
                }
                break;
            default:
                AppLogger.logError(TAG, "INVALID IPCAMERA_USER_NAME_PASSWORD_RESULT");
                break;
        }
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

        switch(reqid) {
        // 150 is the registration request; on success the dialog is hidden and the screen closes.
        case 150:
            if(CommonDialogs.isProgressShowing()) {
                CommonDialogs.hideProgressDialog();
            }
            AppLogger.logDebug(TAG, "REQ_POST_REGISTER_DEVICE SUCCESS result:" + result);
            finish();
            break;
        default:
            AppLogger.logError(TAG, "Unknown message in IPCamera server communications handler.");
            break;
        }
        
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        switch(reqid) {
        // On failure, result is cast to String and shown as a toast. The screen stays open, so the
        // user can press OK again.
        case 150:
            if(CommonDialogs.isProgressShowing()) {
                CommonDialogs.hideProgressDialog();
            }
            AppLogger.logError(TAG, "REQ_POST_REGISTER_DEVICE ERROR:" + result);
            String error = (String)result;
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            break;
        default:
            AppLogger.logError(TAG, "Unknown message in IPCamera server communications handler.");
            break;
        }
    }
    /**
     * Find the keyword is in the userInfo List and return the camera name.
     */
    private String findCameraName(String cameraModel, List<String> userInfo) {
        String s = "";
        for(String currentInfo:userInfo) {
            if(currentInfo.contains(cameraModel)) {
                int beginIndex = currentInfo.indexOf("=");
                int endIndex = currentInfo.length();
                s = currentInfo.substring(beginIndex + 1, endIndex);
                AppLogger.logDebug(TAG, "Default Camera Name = " + s);
                break;
            }
        }
        return s;
    }
    
    /**
     * Request 4 opens the name editor pre-filled with the current name; its result is handled in
     * onActivityResult.
     */
    private void startNameEdit() {
        Intent intent = new Intent(this, PPAmtkCameraNameEditActivity.class);
        intent.putExtra("cameraName", cameraName);
        startActivityForResult(intent, 4);
    }
    /**
     * Send the request to register the ip camera to the server.
     */
    private void registerCamera() {
        try {
            deviceTypeCode = "7002";
            JSONObject joProperties = new JSONObject();
            JSONArray jaProperties = new JSONArray();
            JSONObject joIPAddress = new JSONObject();
            joIPAddress.put("name", "ipc.ipAddress");
            joIPAddress.put("value", publicIp);
            JSONObject joPort = new JSONObject();
            joPort.put("name", "ipc.port");
            joPort.put("value", port);
            JSONObject joAdmin = new JSONObject();
            joAdmin.put("name", "ipc.admin");
            joAdmin.put("value", adminUser);
            JSONObject joPassword = new JSONObject();
            joPassword.put("name", "ipc.adminPassword");
            joPassword.put("value", adminPassword);
            jaProperties.add(joIPAddress);
            jaProperties.add(joPort);
            jaProperties.add(joAdmin);
            jaProperties.add(joPassword);
            joProperties.put("properties", jaProperties);
            propertiesJson = joProperties.toString();
        } catch(JSONException e) {
            e.printStackTrace();
            AppLogger.logError(TAG, e.getLocalizedMessage());
        }
        AppLogger.logDebug(TAG, "====== Camera properties information =====");
        AppLogger.logDebug(TAG, "Public IP = " + publicIp);
        AppLogger.logDebug(TAG, "Port = " +  port);
        AppLogger.logDebug(TAG, "User = " + adminUser);
        // The password is masked in the log, while the other fields are written out.
        AppLogger.logDebug(TAG, "Password = ****");
        AppLogger.logDebug(TAG, "==========================================");
        deviceManager.requestDeviceCreate(TAG, deviceTypeCode, cameraName, propertiesJson);
    }
}
