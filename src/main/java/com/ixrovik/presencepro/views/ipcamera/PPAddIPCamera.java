package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixrovik.presencepro.views.videocamera.PPAddIPCameraStep1Activity;

/**
 * Entry of the add list's IP camera (type 7001): opens the first step of the camera setup for that
 * type and closes.
 */
public class PPAddIPCamera extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, PPAddIPCameraStep1Activity.class);
		intent.putExtra("DEVICETYPE", "7001");
		startActivity(intent);
		finish();
	}
}
