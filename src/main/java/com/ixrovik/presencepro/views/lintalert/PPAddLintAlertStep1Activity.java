package com.ixrovik.presencepro.views.lintalert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.PresenceManager;

/**
 * First step of adding a lint alert (type 130): getting the sensor ready. Next marks the setup as
 * pending, so that the app comes back to the Wi-Fi step if it restarts while the phone changes
 * networks, and opens that step.
 */
public class PPAddLintAlertStep1Activity extends Activity {

	private final PresenceManager presenceManager = PresenceManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_lint_alert_step1);
		presenceManager.registerActivity(this);
	}

	public void onCancelClicked(View v) {
		finish();
	}

	public void onNextClicked(View v) {
		PPApp.dataStore.setLintAlertSetupPending(true);
		startActivity(new Intent(this, PPAddLintAlertWifiStep1Activity.class));
	}
}
