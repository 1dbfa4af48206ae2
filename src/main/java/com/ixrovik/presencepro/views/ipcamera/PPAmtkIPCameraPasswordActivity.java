package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.DialogHelper;

/**
 * Asks for the IP camera's administrator. With currentAuthType 3 the camera has no administrator
 * yet and the one entered is created (result 3); otherwise the existing one signs in (result 6).
 * Both results carry userName and password.
 */
public class PPAmtkIPCameraPasswordActivity extends Activity {

	private EditText userNameEdit = null;
	private EditText passwordEdit = null;
	private int authType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_amtk_ipcamera_password);

		authType = getIntent().getIntExtra("currentAuthType", 0);
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(authType == 3 ? R.string.ipcamera_new_admin_title : R.string.ipcamera_admin_login_title);
		userNameEdit = (EditText) findViewById(R.id.et_user_name);
		passwordEdit = (EditText) findViewById(R.id.et_password);
	}

	public void onCancelClicked(View v) {
		finish();
	}

	public void onDoneClicked(View v) {
		String userName = userNameEdit.getText().toString().trim();
		if (userName.isEmpty()) {
			DialogHelper.showMessageResDialog(this, R.string.alert_common_okay, R.string.ipcamera_user_name_needed);
			return;
		}
		Intent data = new Intent();
		data.putExtra("userName", userName);
		data.putExtra("password", passwordEdit.getText().toString());
		setResult(authType == 3 ? 3 : 6, data);
		finish();
	}
}
