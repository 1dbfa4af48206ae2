/*
 * Lets the user enter the verbal password for the call center, prefilled from the current call
 * center data. Saving sends it as a codeword JSON field through CallCenterManager, and the
 * response arrives through the ResponseHandler registered in onResume. Depending on the stored
 * setup step, the activity may also update a user property through SettingsManager before it
 * either opens the input code screen or finishes. The saveRequested and isSetup flags decide that
 * last choice.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Intent;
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
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.device.CallCenterManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPMonitorVerbalPwdActivity extends Activity implements View.OnClickListener, ResponseListener {
    private static final String className = PPMonitorVerbalPwdActivity.class.getSimpleName();

    private CallCenterManager monitorManager = CallCenterManager.getInstance();
    private SettingsManager settingsManager = SettingsManager.getInstance();
    private PresenceManager setupManager = PresenceManager.getInstance();
    private ResponseHandler responseListener = new ResponseHandler(this);

    private EditText verbalPwdInput;
    private View cancelView;
    /**
     * Taken from the PLACE_KEY_IS_SETUP extra; when true the activity registers with
     * PresenceManager and, after a save from the continue button, moves on to
     * PPMonitorInputCodeActivity.
     */
    private boolean isSetup = false;
    /**
     * Set only when saving starts from the back-press dialog, so a successful save then finishes
     * instead of continuing setup; it is cleared on failure or on empty input.
     */
    private boolean saveRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        isSetup = getIntent().getBooleanExtra("PLACE_KEY_IS_SETUP", false);
        if (isSetup) {
            setupManager.registerActivity(this);
        }

        setContentView(R.layout.activity_monitor_verbal_password);

        verbalPwdInput = (EditText) findViewById(R.id.et_verbal_pwd);
        cancelView = findViewById(R.id.layout_verbalpwd_cancel);
        cancelView.setOnClickListener(this);

        final String codeWord = monitorManager.getCallCenter().getCodeWord();
        // The cursor is placed after the prefilled text so typing appends to it.
        if (!TextUtils.isEmpty(codeWord)) {
            verbalPwdInput.setText(codeWord);
            verbalPwdInput.setSelection(codeWord.length());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are registered only between onResume and onPause, under this class name, which
        // is also the key used to unregister them.
        monitorManager.registerHandler(responseListener, className);
        settingsManager.registerHandler(responseListener, className);
    }

    @Override
    protected void onPause() {
        super.onPause();
        monitorManager.unregisterHandler(className);
        settingsManager.unregisterHandler(className);
    }

    @Override
    public void onBackPressed() {
        // The dialog appears only if something is typed and it differs from the stored word;
        // otherwise the activity finishes directly.
        if (hasPasswordInput() && isPasswordChanged()) {
            DialogHelper.showConfirmDialog(this, R.string.place_monitor_verbal_password_save_tip, new DialogHelper.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // save verbal password
                    saveRequested = true;
                    saveVerbalPassword();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    public void onMonitorVPBackClicked(View view) {
        onBackPressed();
    }

    public void onMonitorVPContinueClicked(View view) {
        saveVerbalPassword();
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object obj, String tag) {
        // Case 137 hides nothing yet if the stored setup step is 6 or below: it sends a second
        // request writing 7 to the OOBEMarker property. With a higher step it hides progress and
        // navigates at once. Case 203 hides progress, stores step 7 locally and navigates. Other
        // ids are ignored.
        switch (reqid) {
            // update callcenter
            case 137:
                if (AppConfig.getInstance().getPrefs().getSetupStep() <= 6) {
                    settingsManager.updateUserProperty(className, "user-proSecurity.OOBEMarker", String.valueOf(7));
                } else {
                    hideProgress();
                    goToInputCode();
                }
                break;
            // update settings
            case 203:
                hideProgress();
                AppConfig.getInstance().getPrefs().setSetupStep(7);
                goToInputCode();
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object obj, String tag) {
        // Clearing saveRequested lets a later save from the continue button go on to the next
        // setup screen.
        saveRequested = false;
        hideProgress();
    }

    @Override
    public void onClick(View v) {
        // Only cancelView is registered with this listener, so any click that reaches it clears
        // the input.
        verbalPwdInput.setText(null);
    }

    private void goToInputCode() {
        // Example: opened during setup and saved with the continue button, it opens the input code
        // screen with PLACE_KEY_INPUT_CODE set to 1; saved from the back dialog, or opened outside
        // setup, it just finishes.
        if (!saveRequested && isSetup) {
            Intent intentCode = new Intent(this, PPMonitorInputCodeActivity.class);
            intentCode.putExtra("PLACE_KEY_INPUT_CODE", 1);
            intentCode.putExtra("PLACE_KEY_IS_SETUP", true);
            startActivity(intentCode);
        } else {
            finish();
        }
    }

    private void saveVerbalPassword() {
        // Empty input sends nothing and shows a tip; saveRequested is reset so a later
        // continue-save is not treated as a back-dialog save.
        if (hasPasswordInput()) {
            final String code = verbalPwdInput.getText().toString();
            JSONObject verbalPwdObj = new JSONObject();
            verbalPwdObj.put("codeword", code);
            monitorManager.updateCallCenter(className, verbalPwdObj);
            showProgress();
        } else {
            saveRequested = false;
            Toast.makeText(this, R.string.place_monitor_verbal_pwd_tip, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPasswordChanged() {
        // Starts true, so when no word is stored any input counts as a change. Example: stored
        // "blue" and input "blue" give false.
        boolean changed = true;

        final String oldPassword = monitorManager.getCallCenter().getCodeWord();
        if (!TextUtils.isEmpty(oldPassword)) {
            final String pwd = verbalPwdInput.getText().toString();
            changed = !pwd.equals(oldPassword);
        }

        return changed;
    }

    private boolean hasPasswordInput() {
        final String pwd = verbalPwdInput.getText().toString();
        return !TextUtils.isEmpty(pwd);
    }

    private void showProgress() {
        // Any dialog already showing is hidden first, so only one progress dialog is up at a time.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        CommonDialogs.showProgressDialog(this, false);
    }

    private void hideProgress() {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
    }
}
