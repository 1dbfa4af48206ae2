/*
 * First screen of the monitoring setup: it sets its title and tip according to whether the session
 * has the FPL service, then either continues setup at PPMonitorLocationActivity or defers it to
 * PPMonitorSettingActivity. Either choice may first write an OOBEMarker user property through
 * SettingsManager. The laterSelected flag, set at click time, tells onRequestSuccess which way to
 * go once that request finishes. The activity registers itself with PresenceManager and
 * unregisters only on the Later paths.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPMonitorWelcomeActivity extends Activity implements ResponseListener {
    private static final String className = PPMonitorWelcomeActivity.class.getSimpleName();

    private TextView titleView, setupTipView;
    private SettingsManager settingsManager = SettingsManager.getInstance();
    private ResponseHandler responseListener = new ResponseHandler(this);
    private boolean laterSelected = false;
    /**
     * Taken from the Need_Skip_Setup extra, defaulting to true when it is absent; it decides
     * whether Later writes a marker to the server or only resets the local step.
     */
    private boolean needSkipSetup = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_monitor_welcome);

        needSkipSetup = getIntent().getBooleanExtra("Need_Skip_Setup", true);

        titleView = (TextView) findViewById(R.id.tv_welcome_title);
        setupTipView = (TextView) findViewById(R.id.tv_setup_tip);
        if (UserSession.getInstance().hasFplService()) {
            titleView.setText(R.string.place_professional_monitoring);
            setupTipView.setText(R.string.place_monitor_welcome_setup);
        } else {
            titleView.setText(R.string.place_self_monitoring);
            setupTipView.setText(R.string.place_monitor_welcome_self_setup);
        }

        PresenceManager.getInstance().registerActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        settingsManager.registerHandler(responseListener, className);
    }

    @Override
    protected void onPause() {
        super.onPause();
        settingsManager.unregisterHandler(className);
    }

    public void onMonitorWelcomeBackClicked(View view) {
        finish();
    }

    public void onMonitorWelcomeContinueClicked(View view) {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        CommonDialogs.showProgressDialog(this, false);

        laterSelected = false;
        int step = AppConfig.getInstance().getPrefs().getSetupStep();
        // Only a stored step of 0 writes marker 1 and waits for the response; any other step skips
        // the request and opens the location screen directly.
        if (step == 0) {
            settingsManager.updateUserProperty(className, "user-proSecurity.OOBEMarker", String.valueOf(1));
        } else {
            CommonDialogs.hideProgressDialog();
            Intent intentLocation = new Intent(this, PPMonitorLocationActivity.class);
            intentLocation.putExtra("PLACE_KEY_IS_SETUP", true);
            startActivity(intentLocation);
        }
    }

    public void onMonitorWelcomeLaterClicked(View view) {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        CommonDialogs.showProgressDialog(this, false);

        laterSelected = true;
        // With needSkipSetup, marker 8 is written first and navigation happens in
        // onRequestSuccess; otherwise the local step becomes 0 and the settings screen opens at
        // once.
        if (needSkipSetup) {
            settingsManager.updateUserProperty(className, "user-proSecurity.OOBEMarker", String.valueOf(8));
        } else {
            CommonDialogs.hideProgressDialog();
            AppConfig.getInstance().getPrefs().setSetupStep(0);
            Intent intentLocation = new Intent(this, PPMonitorSettingActivity.class);
            startActivity(intentLocation);
            PresenceManager.getInstance().unregister(this);
            finish();
        }
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object obj, String className) {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        if (laterSelected) {
            AppConfig.getInstance().getPrefs().setSetupStep(8);
            Intent intentLocation = new Intent(this, PPMonitorSettingActivity.class);
            startActivity(intentLocation);
            PresenceManager.getInstance().unregister(this);
            finish();
        } else {
            AppConfig.getInstance().getPrefs().setSetupStep(1);
            final Intent intent = new Intent(this, PPMonitorLocationActivity.class);
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object obj, String className) {
        // A failure only removes the progress dialog, so the user stays on this screen and can
        // press a button again.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
    }
}
