/*
 * Places the app-wide settings web view inside this screen. When opened from registration, it also
 * runs a chain of account setup requests before the user accepts the terms. Requests go out
 * through the UserSession and PPDeviceManager singletons, and results come back by request id into
 * onRequestSuccess, where each success issues the next request. onRequestFailure only records that
 * sign-in will be needed and closes the progress dialog. The agree button sends the acceptance
 * request, whose success calls goToNextScreen, which picks sign-in or the main screen from that
 * recorded flag.
 */
package com.ixrovik.presencepro.views.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.PPSignInActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

/**
 * Shows the terms of use in the shared web view held by PPApp.appSettings. With the
 * terms_of_service extra it offers an agree button. With PPC_REGISTER_JUMPTO_TERMS it first logs
 * in with the stored credentials and runs the setup requests whose results arrive in onRequestSuccess
 * and onRequestFailure.
 */
public class PPSettingTermsOfUseActivity extends Activity implements ResponseListener {
	/**
	 * Used both as the log tag and as the key under which the handler is registered and each
	 * request is tagged, so it must stay the same in onResume, onPause and every request call.
	 */
	private static final String logTag = PPSettingTermsOfUseActivity.class.getSimpleName();

	/**
	 * Read from the terms_of_service extra; when true, the agree button replaces the settings
	 * button.
	 */
	private boolean termsOfService = false;
	/**
	 * Read from the PPC_REGISTER_JUMPTO_TERMS extra; when true, initView starts the login chain.
	 */
	private boolean jumpToTerms = false;
	/**
	 * Set by any failed setup request in onRequestFailure. It decides whether accepting the terms leads to
	 * sign-in or to the main screen.
	 */
	private boolean signInRequired = false;

	private Button settingsButton = null;

	private LinearLayout backgroundLayout = null;

	private LinearLayout webContainer = null;
	
	private Button agreeButton = null;

	/**
	 * Replaced by the session's user info when the user-info request succeeds; the instance made
	 * in initView only keeps it non-null before then.
	 */
	private PPUserInfoModel userInfo = null;

	/**
	 * Handed to both singletons in onResume; onRequestFailure also draws a Message from it.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	private final UserSession userController = UserSession.getInstance();
	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();

	protected void onResume() {
		super.onResume();

		// Registration under logTag is undone in onPause under the same tag, so the two calls must
		// stay paired.
		userController.registerHandler(handler, logTag);
		deviceManager.registerHandler(handler,logTag);
	}

	protected void onPause() {
		super.onPause();

		userController.unregisterHandler(logTag);
		deviceManager.unregisterHandler(logTag);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_terms_of_use);

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with attachTo in initView.
		PPApp.appSettings.detach();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the shared web view's history and closes the screen only when there is
		// none.
		if (PPApp.appSettings.canGoBack())
			PPApp.appSettings.goBack();
		else {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only the title bar height changes: 52 dp in landscape and 54 dp in portrait. Any other
		// orientation keeps the current height, and the params object is changed in place.
		RelativeLayout m_rlTitleBar = (RelativeLayout)findViewById(R.id.rl_setting_terms_titlebar);
		LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams)m_rlTitleBar.getLayoutParams();

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleCtr.height = VirtuosoUtils.dpToPx(this, 52.0);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleCtr.height = VirtuosoUtils.dpToPx(this, 54.0);
		}
	}

	public void initView() {
		Intent intent = getIntent();
		// Both flags default to false, so without extras the screen only shows the terms with the
		// settings button.
		termsOfService = intent.getBooleanExtra("terms_of_service", false);
		
		jumpToTerms = intent.getBooleanExtra("PPC_REGISTER_JUMPTO_TERMS", false);

		webContainer = (LinearLayout) findViewById(R.id.ll_webview);

		settingsButton = (Button) findViewById(R.id.btnsettings);
		settingsButton.setOnClickListener(clickListener);

		userInfo = new PPUserInfoModel();

		// The shared web view is moved into this container, filling it; onDestroy detaches it
		// again.
		PPApp.appSettings.attachTo(webContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		if (termsOfService) {
			agreeButton = (Button) findViewById(R.id.btnagree);
			agreeButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.INVISIBLE);
			agreeButton.setOnClickListener(clickListener);
		}
		
		backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
		// Developer mode swaps the background colour as a visible marker.
		if(PPApp.dataStore.isDeveloperMode()) {
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
		}
		
		// The progress dialog stays up while the chain runs. The login response requests the user
		// info. The user info response adds a location or requests countries. The countries
		// response requests device registration, and registration requests the gateway config.
		if (jumpToTerms) {
			CommonDialogs.showProgressDialog(PPSettingTermsOfUseActivity.this, true);
			// Logs in with the stored user name and password; the result arrives in the case that
			// logs REQ_GET_LOGIN_USERNAME.
			userController.login(logTag, PPApp.dataStore.getUserName(), PPApp.dataStore.getPassword(), "-1");
		}

	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			// The settings button acts like back: web history first, then finish.
			if (v.getId() == R.id.btnsettings) {
				if (PPApp.appSettings.canGoBack())
					PPApp.appSettings.goBack();
				else {
					finish();
				}
			}
			else if (v.getId() == R.id.btnregister){
				finish();
			}
			else if (v.getId() == R.id.btnagree){
				// On success, onRequestSuccess moves on through goToNextScreen.
				userController.acceptTermsOfService(logTag);
			}
		}
	};
	
	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Each case logs its request name. The chain runs login (110), user info (121), an
		// optional location add (125), countries (139) and device registration (150), and case 500
		// closes the progress dialog. Case 134 is the terms acceptance from the agree button.
		switch (reqid) {
		case 139:
			AppLogger.logDebug(logTag, "REQ_GET_COUNTRIES_STATES_TIME_ZONES RES_SUCCESS");
			// Once countries are loaded, the device is registered next; its result comes back as
			// case 150.
			deviceManager.requestQrDeviceCreate(logTag, "23", "N", VirtuosoUtils.getDeviceModel());
			break;
		case 110:
			AppLogger.logDebug(logTag, "REQ_GET_LOGIN_USERNAME SUCCESS");
			// The session is marked as logged in before the user's info is requested.
			PPApp.dataStore.setLoggedIn(true);
			PPApp.dataStore.setLoginRequired(false);		
			userController.requestUserInfo(logTag, null, null);
			break;

		case 121:	
			userInfo = userController.getUserInfo();

			// A user with no locations gets a "home" location first; its success (125) then
			// continues to the countries request, so both branches reach 139.
			if (userInfo.iLocationCount == 0)
				updateLocation();
			else {
				AppLogger.logDebug(logTag, "REQ_GET_USER_INFO SUCCESS = " + PPApp.dataStore.getUserId());
				userController.requestCountries(logTag);
			}
			break;

		case 125:	
			AppLogger.logDebug(logTag, "REQ_POST_ADD_USER_LOCATION SUCCESS");
			userController.requestCountries(logTag);
			break;
		case 134:
			// Acceptance succeeded; goToNextScreen starts the next activity and finishes this one
			// before the log line runs.
			goToNextScreen();		
			AppLogger.logDebug(logTag, "REQ_PUT_SIGN_TOS SUCCESS");
			break;

		case 150:	
			PPDeviceRegistrationInfoModel deviceRegisterInfo = deviceManager.getRegistrationInfo();
			AppLogger.logDebug(logTag, "ESP Auth Token received");
			AppLogger.logDebug(logTag, "REQ_POST_REGISTER_DEVICE SUCCESS");
			// Stores the registration's auth token and a per-user device id built from the device
			// UUID, "::" and the user id; for example, user 42 on device abc gives "abc::42".
			PPApp.dataStore.setEspToken(deviceRegisterInfo.sAuthToken);
			PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), VirtuosoUtils.getDeviceUuid(PPSettingTermsOfUseActivity.this) + "::" + PPApp.dataStore.getUserId());
			
			PPApp.dataStore.setEspToken(deviceRegisterInfo.sAuthToken);
			PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), VirtuosoUtils.getDeviceUuid(PPSettingTermsOfUseActivity.this) + "::" + PPApp.dataStore.getUserId());
			PPApp.dataStore.setDeviceRegistered(true);
			// The gateway config request reads the id and token back from the store, so the writes
			// above must come first.
			deviceManager.requestGatewayConfig(logTag, PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId()), PPApp.dataStore.getEspToken());
			break;

		case 500:
			AppLogger.logDebug(logTag, "REQ_SET_DEVICE_DEFAULT_PARAMETER SUCCESS");
			// Ends the chain started in initView by closing its progress dialog if it is still up.
			if(CommonDialogs.isProgressShowing())
				CommonDialogs.hideProgressDialog();
			break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		Message msg = handler.obtainMessage(reqid, arg1, arg2, result);

		// Any failure closes the progress dialog, so the chain stops at the first failed step.
		if(CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		
		// A failed login/setup request sends the user to sign in after the terms are accepted
		switch(reqid) {
		// A failed setup step makes goToNextScreen open sign-in instead of starting services and
		// the main screen.
		case 110:
		case 139:
		case 121:
		case 125:
		case 150:
		case 500:
			signInRequired = true;
			break;
		case 134:
			// A failed acceptance is only logged; the screen stays, and the user can press agree
			// again.
			AppLogger.logError(logTag, "REQ_PUT_SIGN_TOS FAILURE");
			break;
		}

		msg.recycle();
	}

	private void goToNextScreen() {
		Intent intent = null;
		// Services start only on the main-screen path; both paths finish this activity, so back
		// does not return to the terms.
		if (signInRequired)
			intent = new Intent(this, PPSignInActivity.class);
		else {
			PPApp.startServices();
			intent = new Intent(this, PresenceActivity.class);
		}
		startActivity(intent);
		finish();
	}

	private void updateLocation() {
		// Builds a location body holding only the name "home". The catch only logs, and the
		// request is sent either way.
		JSONObject jsoLocation = new JSONObject();
		try {
			jsoLocation.put("name", "home");
		}
		catch(Exception e) {
			AppLogger.logError(logTag,"Error updating location: " + e);
		}
		UserSession.getInstance().requestLocationAdd(jsoLocation);
	}

}
