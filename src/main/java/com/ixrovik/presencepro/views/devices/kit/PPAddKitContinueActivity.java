/*
 * Offers, after a kit device has been added, a choice between pairing another device and
 * finishing. Continue starts the pairing screen with a "continue" flag, then finishes every
 * registered activity and this one. Finished closes all registered activities and, when the
 * session has either of two services, reopens place setup at the step saved in the preferences.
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
import com.ixrovik.presencepro.views.monitor.PPMonitorContactActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorInputCodeActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorLocationActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorVerbalPwdActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorWelcomeActivity;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.device.UserSession;

public class PPAddKitContinueActivity extends Activity {
	private static final String TAG = PPAddKitContinueActivity.class.getSimpleName();
	private final PresenceManager appManager = PresenceManager.getInstance();

	private Context context = null;
	private TextView titleView = null;
	private TextView noticeView = null;
	
	private String deviceName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_kit_contine);
		context = this;
		initViews();
	}
	
	private void initViews() {
		titleView = (TextView)findViewById(R.id.tv_title);
		noticeView = (TextView)findViewById(R.id.tv_device_addition_notice);

		// Without extras the title and notice keep the text from the layout.
		if(getIntent().getExtras() != null) {
			deviceName = getIntent().getExtras().getString("deviceName");

	        titleView.setText(deviceName);
	        // The device name is put into the placeholder of the kit_continue_added format string.
	        noticeView.setText(String.format(getString(R.string.kit_continue_added), deviceName));
		}
		
		appManager.registerActivity(this);
	}
	
	public void onContinueClicked(View v) {
		// The pairing screen is started before finishAllActivities runs, so the new screen is what
		// remains afterwards.
		Intent i = new Intent(context, PPAddKitParingActivity.class);
		i.putExtra("continue", true);
		startActivity(i);
		
		appManager.finishAllActivities();

		finish();
	}
	
	public void onFinishedClicked(View v) {
		appManager.finishAllActivities();
		
		// Without either service, the screen just closes after all registered activities are
		// finished and no setup screen opens.
		if(UserSession.getInstance().hasFplService() || UserSession.getInstance().hasMyPlaceService())
			navigateToSetupStep();
		
		finish();
	}
	
	public void onBackClicked(View v) {
		finish();
	}

	// Resumes the place setup at the step that was reached last.
	private void navigateToSetupStep() {
		int nStep = AppConfig.getInstance().getPrefs().getSetupStep();

		Intent intent = new Intent();

		// Steps map to screens: 0 welcome, 1 location, 2 first contact (index 0), 3, 4 and 6
		// verbal password, 7 input code with value 1; any other value, for example 5 or a negative
		// one, opens the settings screen.
		switch (nStep) {
			case 0:
				intent.setClass(this, PPMonitorWelcomeActivity.class);
				break;
			case 1:
				intent.putExtra("PLACE_KEY_IS_SETUP", true);
				intent.setClass(this, PPMonitorLocationActivity.class);
				break;
			case 2:
				intent.putExtra("PLACE_KEY_IS_SETUP", true);
				intent.putExtra("PLACE_KEY_INDEX_CONTACT", 0);
				intent.setClass(this, PPMonitorContactActivity.class);
				break;
			case 3:
			case 4:
			case 6:
				intent.putExtra("PLACE_KEY_IS_SETUP", true);
				intent.setClass(this, PPMonitorVerbalPwdActivity.class);
				break;
			case 7:
				intent.putExtra("PLACE_KEY_IS_SETUP", true);
				intent.putExtra("PLACE_KEY_INPUT_CODE", 1);
				intent.setClass(this, PPMonitorInputCodeActivity.class);
				break;
			default:
				intent.setClass(this, PPMonitorSettingActivity.class);
				break;
		}

		startActivity(intent);
	}
}
