/*
 * Handles the screen shown when kit setup is skipped. Try again and back only close it. Setting up
 * later first resumes the monitor setup at its saved step, but only for a user with one of the two
 * services. It then closes every activity registered with PresenceManager, and this one as well.
 */
package com.ixrovik.presencepro.views.devices.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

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

public class PPAddKitSkipActivity extends Activity {
	//Lable Name For Debug
	private static final String TAG = PPAddKitSkipActivity.class.getSimpleName();
	
	//인스턴스 변수 선언
	private final PresenceManager presenceManager = PresenceManager.getInstance();
	
	//Declare Object Variable
	private Context context = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_kit_skip);
		context = this;
	}
	
	public void onTryAgainClicked(View view) {
		finish();
	}
	
	public void onKitSetupLaterClicked(View view) {
		// Without either service, no setup screen is started, and the user simply leaves the flow.
		if (UserSession.getInstance().hasFplService() || UserSession.getInstance().hasMyPlaceService()) {
			navigateToSetupStep();
		}
		
		// Runs after startActivity, so the resumed setup screen is already queued when the
		// registered screens close.
		presenceManager.finishAllActivities();
		finish();
	}
	
	public void onBackClicked(View view) {
		finish();
	}

    // Resumes the monitor setup at the step where it was left
    private void navigateToSetupStep() {
        // Uses the step saved in prefs. Steps 3, 4 and 6 all open the verbal password screen.
        // Every listed step except 0 passes PLACE_KEY_IS_SETUP as true. Step 2 starts the contacts
        // at index 0, and step 7 passes input code 1. Step 0 and any unlisted value, such as 5 or
        // a negative number, get no extras, and unlisted values open the settings screen.
        int step = AppConfig.getInstance().getPrefs().getSetupStep();

        Intent intent = new Intent();

        switch(step) {
        case 0: {
            intent.setClass(this, PPMonitorWelcomeActivity.class);
            break;
        }
        case 1: {
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            intent.setClass(this, PPMonitorLocationActivity.class);
            break;
        }
        case 2: {
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            intent.putExtra("PLACE_KEY_INDEX_CONTACT", 0);
            intent.setClass(this, PPMonitorContactActivity.class);
            break;
        }
        case 3: {
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            intent.setClass(this, PPMonitorVerbalPwdActivity.class);
            break;
        }
        case 7: {
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            intent.putExtra("PLACE_KEY_INPUT_CODE", 1);
            intent.setClass(this, PPMonitorInputCodeActivity.class);
            break;
        }
        case 4: {
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            intent.setClass(this, PPMonitorVerbalPwdActivity.class);
            break;
        }
        case 6: {
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            intent.setClass(this, PPMonitorVerbalPwdActivity.class);
            break;
        }
        default: {
            intent.setClass(this, PPMonitorSettingActivity.class);
            break;
        }
        }
        startActivity(intent);
    }

}
