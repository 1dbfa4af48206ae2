/*
 * Collects the Wi-Fi credentials for the camera. The OTHER extra selects the mode: when false, the
 * network name comes from step 2, the name row is hidden and the texts switch to password wording;
 * when true, the user types both name and password. Text watchers copy both fields into
 * networkName and password on every change, and keyboard actions move the cursor or, for Done on
 * the password in fixed-name mode, start step 4. The next button and that Done action send the
 * same four extras onward.
 */
package com.ixrovik.presencepro.views.videocamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;

public class PPAddIPCameraStep3Activity extends Activity {

	private static final String className = PPAddIPCameraStep3Activity.class
			.getSimpleName();

	private Context context;

	private final PresenceManager manager = PresenceManager.getInstance();

	/********************************************************
	 * UI Element Definitions
	 ********************************************************/
	private Button backButton, nextButton;
	private RelativeLayout passwordLayout, nameLayout;
	private EditText passwordInput, nameInput;
	private TextView infoText, infoIcon, titleText;

	/**
	 * Latest values sent to step 4; in fixed-name mode they start from the intent extras and are
	 * then updated by typing.
	 */
	private String networkName, password, deviceType;
	private boolean otherNetwork;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_ipcamera_step3);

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

		passwordLayout = (RelativeLayout) findViewById(R.id.rl_network_password);
		nameLayout = (RelativeLayout) findViewById(R.id.rl_network_name);
		passwordInput = (EditText) findViewById(R.id.et_network_password);
		nameInput = (EditText) findViewById(R.id.et_network_name);
		infoText = (TextView) findViewById(R.id.tv_enter_network_info);
		infoIcon = (TextView) findViewById(R.id.tv_info_Icon);
		infoIcon.setTypeface(PPApp.iconTypeface);
		// Info glyph of the icon font
		infoIcon.setText("\uea34");
		infoIcon.setOnClickListener(clickListener);
		titleText = (TextView) findViewById(R.id.tv_title);

		// Defaults to false when absent, so a missing extra gives the fixed-name mode.
		otherNetwork = getIntent().getBooleanExtra("OTHER", false);
		deviceType = getIntent().getStringExtra("DEVICETYPE");
		if (!otherNetwork) {
			networkName = getIntent().getStringExtra("SSID");
			// Step 2 sends no PASSWORD extra, so when reached from there this is null until the
			// user types.
			password = getIntent().getStringExtra("PASSWORD");
			// GONE rather than INVISIBLE, so the hidden name row takes up no space.
			nameLayout.setVisibility(View.GONE);

			infoText.setText(R.string.enter_network_info_password_instruction);

			titleText.setText(R.string.enter_password_info_title);
		}

		nameInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Next on the name field puts the cursor at the end of the password text;
						// returning false leaves the keyboard's own next handling to run as well.
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							passwordInput
									.setSelection(passwordInput.length());
							networkName = nameInput.getText().toString();

							AppLogger.logDebug(className,
									"Network Name = " + networkName);
						}
						return false;
					}
				});

		nameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the field itself rather than the CharSequence argument; both hold the same
				// text at this point.
				networkName = nameInput.getText().toString();

				AppLogger.logDebug(className, "Count = " + count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		passwordInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Done on the password field records the password first, so step 4 gets
						// the final text.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							password = passwordInput.getText().toString();

							// With a typed network name, Done puts the cursor at the end of the
							// name field instead of moving on.
							if (otherNetwork) {
								nameInput.setSelection(nameInput.length());
							}
							else {
								// Fixed-name mode starts step 4 straight from the keyboard with
								// the same extras the next button sends.
								Intent addDeviceIntent = new Intent(context,
										PPAddIPCameraStep4Activity.class);
								addDeviceIntent.putExtra("SSID", networkName);
								addDeviceIntent.putExtra("PASSWORD", password);
								addDeviceIntent.putExtra("OTHER", otherNetwork);
								addDeviceIntent.putExtra("DEVICETYPE",
										deviceType);
								startActivity(addDeviceIntent);
							}

							AppLogger
									.logDebug(className,
											"Network Password entered");
						}
						// Not consuming the action lets the default Done handling run after the
						// code above.
						return false;
					}
				});

		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps password current, so the next button sends what is shown even if Done was
				// never pressed.
				password = passwordInput.getText().toString();

				AppLogger.logDebug(className, "Count = " + count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/********************************************************
	 * OnClickListener
	 ********************************************************/
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;

			// No check is made here; in typed-name mode networkName is still null if the user
			// typed no name.
			case R.id.btn_next:
				Intent addDeviceIntent = new Intent(context,
						PPAddIPCameraStep4Activity.class);
				addDeviceIntent.putExtra("SSID", networkName);
				addDeviceIntent.putExtra("PASSWORD", password);
				addDeviceIntent.putExtra("OTHER", otherNetwork);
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
