package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.device.PPDeviceManager;

/**
 * How to install a device for the goal chosen on the scenarios screen: the installation text the
 * goal update (276) brought. Extras: goalId, deviceName, deviceType, goal, deviceID, isOOBE. Done
 * returns result 3115, which closes the scenarios screen too.
 */
public class PPDeviceHowToInstallActivity extends Activity {

	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_how_to_install);

		Bundle extras = getIntent().getExtras();
		String deviceName = extras == null ? null : extras.getString("deviceName");
		String goal = extras == null ? null : extras.getString("goal");
		boolean isOobe = extras != null && extras.getBoolean("isOOBE");

		((TextView) findViewById(R.id.tv_title)).setText(deviceName);
		((TextView) findViewById(R.id.tv_goal)).setText(goal);
		((TextView) findViewById(R.id.tv_installation)).setText(Html.fromHtml(deviceManager.getInstallation().getInstallationDetail()));

		Button doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setText(isOobe ? R.string.btn_next : R.string.done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(3115);
				finish();
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
