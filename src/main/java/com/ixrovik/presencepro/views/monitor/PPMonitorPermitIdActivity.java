/*
 * Lets the user view and change the permit ID kept on the call-center record from
 * CallCenterManager. onCreate fills the field with the stored ID. Continue, or confirming the save
 * prompt on back, goes through submitPermitId, which sends {"permit": value} with updateCallCenter
 * and shows a progress dialog. Any success reply closes the screen, while a failure only hides the
 * dialog. The response handler is registered with both managers under logTag only between onResume
 * and onPause.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.CallCenterManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPMonitorPermitIdActivity extends Activity implements View.OnClickListener, ResponseListener {
    private final static String logTag = PPMonitorPermitIdActivity.class.getSimpleName();

    private EditText permitIdInput;
    private View cancelLayout;

    private CallCenterManager placeManager = CallCenterManager.getInstance();
    private SettingsManager settingsManager = SettingsManager.getInstance();
    /**
     * Built around this activity as its listener; this is the object passed to both managers in
     * onResume.
     */
    private ResponseHandler requestListener = new ResponseHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_monitor_permit_id);

        permitIdInput = findViewById(R.id.et_permit_id);
        cancelLayout = findViewById(R.id.layout_permit_cancel);

        cancelLayout.setOnClickListener(this);

        String permitID = placeManager.getCallCenter().getPermitId();
        if (!TextUtils.isEmpty(permitID)) {
            permitIdInput.setText(permitID);
            // Puts the cursor after the filled-in text so typing appends to it; a stored ID of 7
            // characters leaves the cursor at index 7.
            permitIdInput.setSelection(permitID.length());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        placeManager.registerHandler(requestListener, logTag);
        settingsManager.registerHandler(requestListener, logTag);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters by the same logTag used in onResume, so the two calls must keep using one
        // tag.
        placeManager.unregisterHandler(logTag);
        settingsManager.unregisterHandler(logTag);
    }


    @Override
    public void onBackPressed() {
        // Prompts only when the field is non-empty and differs from the stored ID; an emptied or
        // unchanged field closes the screen with nothing sent.
        if (hasPermitInput() && isPermitIdChanged()) {
            showSaveChangesDialog();
        } else {
            this.finish();
        }
    }


    public void onMonitorPermitBackClicked(View view) {
        onBackPressed();
    }


    public void onMonitorPermitContinueClicked(View view) {
        submitPermitId();
    }


    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String target) {
        hideLoading();

        // Closes for any success reply, whatever its request id.
        finish();
    }


    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String target) {
        // The screen stays open with the typed value, so Continue can be pressed again.
        hideLoading();
    }


    @Override
    public void onClick(View v) {
        // Only the cancel layout is bound to this listener, so every click here clears the field.
        permitIdInput.setText(null);
    }


    private void showSaveChangesDialog() {
        DialogHelper.showConfirmDialog(this, R.string.place_monitor_save_change, new DialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Confirming runs the same checks as Continue, so an unchanged value just closes
                // and a new one is sent.
                submitPermitId();
            }
            @Override
            public void onCancel() {
                PPMonitorPermitIdActivity.this.finish();
            }
        });
    }


    private boolean isPermitIdChanged() {
        // Starts as changed so that when no ID is stored, any input counts as new: stored empty
        // and input A12 gives true, while stored A12 and input A12 gives false.
        boolean isDifferent = true;
        String oldPassword = placeManager.getCallCenter().getPermitId();

        if (!TextUtils.isEmpty(oldPassword)) {
            String pwd = permitIdInput.getText().toString();
            if (pwd.equals(oldPassword)) { isDifferent = false; }
        }

        return isDifferent;
    }


    private boolean hasPermitInput() {
        String pwd = permitIdInput.getText().toString();
        return !TextUtils.isEmpty(pwd);
    }


    private void submitPermitId() {
        // Three outcomes: empty input shows a toast and stays, unchanged input closes, and a new
        // value is sent.
        if (hasPermitInput()) {
            if (isPermitIdChanged()) {
                final String code = permitIdInput.getText().toString();

                JSONObject verbalPwdObj = new JSONObject();
                verbalPwdObj.put("permit", code);

                placeManager.updateCallCenter(logTag, verbalPwdObj);
                // The dialog stays up until onRequestSuccess or onRequestFailure calls
                // hideLoading.
                showLoading();

            } else {
                this.finish();
            }

        } else {
            Toast.makeText(this, R.string.place_monitor_valid_permit_id, Toast.LENGTH_SHORT).show();
        }
    }


    private void showLoading() {
        // Hides any dialog already showing first, so repeated calls leave a single progress
        // dialog.
        if (CommonDialogs.isProgressShowing()) { CommonDialogs.hideProgressDialog(); }
        CommonDialogs.showProgressDialog(this, false);
    }

    private void hideLoading() {
        if (CommonDialogs.isProgressShowing()) { CommonDialogs.hideProgressDialog(); }
    }


}
