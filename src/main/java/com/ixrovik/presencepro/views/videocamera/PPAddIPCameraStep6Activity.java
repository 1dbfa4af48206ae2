/*
 * Middle wizard screen: Back closes it, the info icon opens the FAQ, and Next opens step seven
 * with the device id this screen was started with. It makes no network calls and keeps no other
 * state.
 */
package com.ixrovik.presencepro.views.videocamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;

public class PPAddIPCameraStep6Activity extends Activity {
	private static final String TAG = PPAddIPCameraStep6Activity.class.getSimpleName();
	private final PresenceManager presenceManager = PresenceManager.getInstance();
	private Context context;
	private Button backButton;
	private Button nextButton;
	private TextView infoIcon;
	private String deviceId;

	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_add_ipcamera_step6);
		context = this;
		presenceManager.registerActivity(this);
		initViews();
	}

	// /////////////////////////////////////////////////////////////////
	// //////////////////// ----------- Helpers -----------------------
	// /////////////////////////////////////////////////////////////////

	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
		infoIcon = (TextView) findViewById(R.id.tv_info_Icon);
		infoIcon.setTypeface(PPApp.iconTypeface);
		infoIcon.setText("\uEA34"); //info
		infoIcon.setOnClickListener(clickListener);
		// Step five's device-found branch supplies this extra, but its try-again button does not,
		// so this can be null; the value is passed on unchanged either way.
		deviceId = getIntent().getStringExtra("DEVICEID");
	}

	// /////////////////////////////////////////////////////////////////
	// ///////////// ----------- Click Listeners -----------------------
	// /////////////////////////////////////////////////////////////////
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_next:
				Intent it = new Intent(context, PPAddIPCameraStep7Activity.class);
				// Forwards the id under the same DEVICEID key that step seven reads.
				it.putExtra("DEVICEID", deviceId);
				startActivity(it);
				break;
			case R.id.tv_info_Icon:
				Intent i = new Intent(context,PPSettingFaqActivity.class);
				startActivity(i);
				break;
			default:
				break;
			}
		}
	};

}
