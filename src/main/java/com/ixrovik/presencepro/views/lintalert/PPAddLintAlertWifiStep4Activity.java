/*
 * Checks that the device set up earlier in this flow now shows as connected, and retries until it
 * does. onCreate reads the device ID from the intent, asks the device manager for the device list
 * and shows a progress dialog. Responses arrive in onRequestSuccess through the handler that
 * onResume registers and onPause removes. When a list arrives, the device is looked up by ID. If
 * it is connected, the success views are shown; if not, an 8-second timer requests device setup
 * info again. Leaving by either button or Back cancels the timer and finishes every activity
 * registered with the presence manager.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PPAddLintAlertWifiStep4Activity extends Activity implements ResponseListener {

    /**
     * Besides logging, this tag is the key under which the handler is registered and the tag
     * passed with each device-manager request.
     */
    private static final String logTag = PPAddLintAlertWifiStep4Activity.class.getSimpleName();
    private Button cancelButton = null;
    private Button okayButton = null;
    private TextView verifyDoneText = null;
    private TextView verifyText = null;
    private TextView deviceVerifiedText = null;
    private TextView step4InstructionText = null;
    private String deviceId = null;
    private Context context = null;
    /**
     * Set to true by isDeviceConnected whenever a matching ID is in the list, and never reset, so
     * it picks which retry branch runs in onRequestSuccess.
     */
    private boolean deviceFound = false;
    private Timer registerTimer = null;
    private TimerTask registerTimerTask = null;
    /**
     * Counts timer firings since the last onResume; it only decides whether the progress dialog
     * reappears, and at 3 or more it does not.
     */
    private int retryCount = 0;
    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
    private final PresenceManager presenceManager = PresenceManager.getInstance();
    private final ResponseHandler handler = new ResponseHandler(this);

    /**
     * Both buttons end the flow the same way: every activity registered with the presence manager
     * is finished and any pending retry is cancelled.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == cancelButton || v == okayButton) {
                presenceManager.finishAllActivities();
                stopRegisterTimer();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_lint_alert_wifi_step4);

        context = this;
        // Registering lets finishAllActivities close this screen along with the rest of the flow.
        presenceManager.registerActivity(this);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(clickListener);

        okayButton = (Button) findViewById(R.id.btn_okay);
        okayButton.setOnClickListener(clickListener);

        verifyText = (TextView) findViewById(R.id.tv_verify);
        verifyDoneText = (TextView) findViewById(R.id.tv_verify_done);
        deviceVerifiedText = (TextView) findViewById(R.id.tv_device_verified);
        step4InstructionText = (TextView) findViewById(R.id.tv_step4_instruction);

        // Without extras, deviceId stays null and the list lookup compares entries against null.
        if (getIntent().getExtras() != null) {
            deviceId = getIntent().getStringExtra("deviceId");
        }

        //request device
        AppLogger.logDebug(logTag, "Attempting to verify device...");
        // The result is handled in onRequestSuccess through the handler that onResume registers.
        deviceManager.requestDevices(logTag);
        CommonDialogs.showProgressDialog(context, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with unregisterHandler in onPause under the same tag; resetting the count gives
        // each return to the screen three more dialog-backed retries.
        deviceManager.registerHandler(handler, logTag);
        retryCount = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.unregisterHandler(logTag);
    }

    @Override
    protected void onDestroy() {
        stopRegisterTimer();
        super.onDestroy();
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        // Every response closes the spinner first; the branches below reopen it only when another
        // attempt follows.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        switch (reqid) {
            // The success the log calls register-device asks for the list again, so the device is
            // checked once more.
            case 150:
                AppLogger.logDebug(logTag, "REQ_POST_REGISTER_DEVICE SUCCESS");
                deviceManager.requestDevices(logTag);
                if (retryCount < 3) {
                    CommonDialogs.showProgressDialog(context, true);
                }
                break;

            case 151:
                // This call also sets deviceFound, so the else-if below sees the result of this
                // same scan.
                if (isDeviceConnected(deviceId)) {
                    AppLogger.logDebug(logTag, "Verification successful! End of Lint alert OOBE");
                    deviceVerifiedText.setVisibility(View.VISIBLE);
                    verifyDoneText.setVisibility(View.VISIBLE);
                    okayButton.setVisibility(View.VISIBLE);

                    verifyText.setVisibility(View.GONE);
                    step4InstructionText.setVisibility(View.GONE);

                }  else if (deviceFound == false) {
                    AppLogger.logDebug(logTag, "Device not found!");
                    stopRegisterTimer();
                    // Stopping first leaves only one timer pending; each failed check schedules a
                    // fresh 8-second attempt whatever the count.
                    startRegisterTimer();
                    if (retryCount < 3) {
                        CommonDialogs.showProgressDialog(context, true);
                    } else {
                        if (CommonDialogs.isProgressShowing()) {
                            CommonDialogs.hideProgressDialog();
                        }
                    }
                } else {
                    // Reached when an earlier scan found the device but the check above returned
                    // false; the list is scanned again.
                    if (isDeviceConnected(deviceId) == false) {
                        AppLogger.logDebug(logTag, "Device not connected!");
                        stopRegisterTimer();
                        startRegisterTimer();
                        if (retryCount < 3) {
                            CommonDialogs.showProgressDialog(context, true);
                        } else {
                            if (CommonDialogs.isProgressShowing()) {
                                CommonDialogs.hideProgressDialog();
                            }
                        }
                    }
                }
                AppLogger.logDebug(logTag, "REQ_GET_DEVICE_LIST SUCCESS");
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        Message msg = handler.obtainMessage(reqid, arg1, arg2, result);
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        switch (reqid) {
            case 150:
                AppLogger.logError(logTag, "REQ_POST_REGISTER_DEVICE FAILURE");
                break;
            case 151:
                AppLogger.logError(logTag, "REQ_GET_DEVICE_LIST FAILURE");
                break;
            default:
                break;
        }
        msg.recycle();
    }

    /**
     * The task runs once, 8000 ms later, on the Timer's own background thread, so the count
     * increment and setup request happen off the main thread. A cancelled Timer cannot be reused,
     * hence a new one each call.
     */
    private void startRegisterTimer() {
        registerTimer = new Timer();
        registerTimerTask = new TimerTask() {
            @Override
            public void run() {
                AppLogger.logDebug(logTag, "Try register again");
                retryCount++;
                deviceManager.requestDeviceSetupInfo(logTag, deviceId, "130");
            }
        };
        registerTimer.schedule(registerTimerTask, 8000);
    }

    /**
     * With nothing scheduled, both null checks skip and only the log runs, so callers need not
     * check state first.
     */
    private void stopRegisterTimer() {
        if (registerTimer != null) {
            registerTimer.cancel();
            registerTimer = null;
        }

        if (registerTimerTask != null) {
            registerTimerTask.cancel();
            registerTimerTask = null;
        }
        AppLogger.logDebug(logTag, "Stop device register timer");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopRegisterTimer();
        presenceManager.finishAllActivities();
    }

    /**
     * Returns true at the first entry whose ID matches and whose bConnected is set. A matching
     * entry that is not connected does not stop the scan, so a later connected duplicate still
     * counts. An empty list or no match gives false.
     */
    private boolean isDeviceConnected(String deviceId) {
        boolean isConnected = true;
        List<PPDeviceInfoModel> deviceList = deviceManager.getDevices();

        for (PPDeviceInfoModel currentInfoModel : deviceList) {
            if (currentInfoModel.sDeviceId.equals(deviceId)) {
                deviceFound = true;
                if (currentInfoModel.bConnected) {
                    return isConnected;
                }
            }
        }
        isConnected = false;

        return isConnected;
    }
}
