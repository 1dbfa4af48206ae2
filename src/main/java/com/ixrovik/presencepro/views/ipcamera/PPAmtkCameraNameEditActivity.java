/*
 * Lets the user edit an IP camera's name and returns it to the calling activity. cameraName starts
 * from the "cameraName" extra and is kept in step with the text box by a TextWatcher, so Done
 * always returns what the box holds, with result code 5. Cancel finishes without setting a result.
 */
package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.device.PPDeviceManager;

/**
 * 사용자가 IP 카메라 이름을 수정할 수 있는 class
 */
public class PPAmtkCameraNameEditActivity extends Activity {
	private static final String TAG = PPAmtkCameraNameEditActivity.class.getSimpleName();

	private Button cancelButton = null;
	private Button doneButton = null;
	private EditText nameEditText = null;
	private RelativeLayout clearNameLayout = null;
	private RelativeLayout nameEditLayout = null;
	private String cameraName = null;
	private ImageView clearNameIcon = null;
	private TextView iconView = null;
	private TextView titleView = null;
    /**
     * Used only to look up the icon glyph for device type 7002.
     */
    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ipcamera_name_edit);
        // If the extra is absent, cameraName stays null until the user types, and Done would then
        // return null.
        cameraName = getIntent().getStringExtra("cameraName");
        titleView = (TextView)findViewById(R.id.tv_title);
        titleView.setText(cameraName);
        // Initialize the UI components.
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(buttonClickListener);
		doneButton = (Button)findViewById(R.id.btn_done);
		doneButton.setOnClickListener(buttonClickListener);
		nameEditText =  (EditText)findViewById(R.id.et_device_name);
		clearNameLayout = (RelativeLayout)findViewById(R.id.layout_name_cancel);
		clearNameLayout.setOnClickListener(buttonClickListener);
		clearNameIcon = (ImageView)findViewById(R.id.iv_name_cancel);
        nameEditLayout = (RelativeLayout)findViewById(R.id.layout_devicename_edit);
        // Gives the name field its rounded background, set in code rather than in the layout.
        nameEditLayout.setBackgroundResource(R.drawable.bg_round_light_rect);
        nameEditText.setText(cameraName);
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Also stores the name on the keyboard's Done action. Returning false lets the
				// system still carry out its default handling of that action.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					cameraName = nameEditText.getText().toString();
					AppLogger.logDebug(TAG, "CameraName = " + cameraName);
				}
				return false;
			}
		});
        nameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-reads the box on every change, so cameraName always matches the text. The
				// clear icon shows only while the text is non-empty.
				cameraName = nameEditText.getText().toString();
				if(cameraName != null) {
					if(!cameraName.equals(""))
						clearNameIcon.setVisibility(View.VISIBLE);
					else
						clearNameIcon.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        iconView = (TextView) findViewById(R.id.iv_device_icon);
        // Uses the same icon typeface and device type 7002 as the add-camera screen.
        Typeface NOTO_SANS = PPApp.iconTypeface;
        iconView.setTypeface(NOTO_SANS);
        String icon = deviceManager.getIconUnicodeForType(7002);
        iconView.setText(icon);
	}

    /**
     * This listener is used for when button click event occurs.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)  {
            Intent intent = null;
            switch(v.getId()) {
                // Handle cancel button.
                case R.id.btn_cancel:
                    // Finishes with no result set, so the caller's request 4 branch, which waits
                    // for code 5, does nothing.
                    finish();
                    break;
                // Handle done button.
                case R.id.btn_done:
                    intent = new Intent();
                    intent.putExtra("cameraName", cameraName);
                    // Result code 5 is the code the add-camera screen expects for request 4 before
                    // it registers the camera.
                    setResult(5, intent);
                    finish();
                    break;
                case R.id.layout_name_cancel:
                	// Clearing the text fires onTextChanged, which empties cameraName and hides
                	// the clear icon.
                	nameEditText.setText("");
                	break;
                // Unknown Button result.
                default:
                    AppLogger.logError(TAG, "ERROR ON BUTTON RESULT!");
                    break;
            }
        }
    };
}
