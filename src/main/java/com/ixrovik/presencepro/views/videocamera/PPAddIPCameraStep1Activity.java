/*
 * First screen of the IP camera add flow, showing back, next and info controls on a title-less
 * layout. It reads the DEVICETYPE extra from the launching intent and hands it to step 2 when next
 * is tapped, while the info icon opens the FAQ screen and back closes this screen. One listener
 * serves all three controls and tells them apart by view id.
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

public class PPAddIPCameraStep1Activity extends Activity {

	private static final String className = PPAddIPCameraStep1Activity.class.getSimpleName();

	private Context context;
	/**
	 * Shared instance that this activity registers itself with in onCreate; the same is done by
	 * every later step.
	 */
	private final PresenceManager manager = PresenceManager.getInstance();

	/********************************************************
	 * UI Element Definitions
	 ********************************************************/
	private Button backButton, nextButton;
	private TextView infoIcon;

	private String deviceType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, because Android rejects a window
		// feature request once content has been added.
		setContentView(R.layout.activity_add_ipcamera_step1);

		// Kept so the anonymous click listener can build intents without referring to the outer
		// class.
		context = this;
		manager.registerActivity(this);

		// init UI element
		initViews();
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

		// Read once and only passed on unchanged to step 2; getString yields null if the bundle
		// has no such key.
		deviceType = getIntent().getExtras().getString("DEVICETYPE");
	}

	/********************************************************
	 * OnClickListener
	 ********************************************************/
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ids not matched by any case fall through and are ignored.
			switch (v.getId()) {
				case R.id.btn_back:
					finish();
					break;

				case R.id.btn_next:
					// This screen is not finished, so backing out of step 2 returns here.
					Intent addDeviceIntent = new Intent(context, PPAddIPCameraStep2Activity.class);
					addDeviceIntent.putExtra("DEVICETYPE", deviceType);
					startActivity(addDeviceIntent);
					break;

				case R.id.tv_info_Icon:
					Intent faqIntent = new Intent(context, PPSettingFaqActivity.class);
					startActivity(faqIntent);
					break;
			}
		}
	};
}
