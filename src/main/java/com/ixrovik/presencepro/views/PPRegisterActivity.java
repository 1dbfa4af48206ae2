/*
 * Runs the sign-up screen: it checks the typed email and password, then drives a chain of cloud
 * requests whose replies arrive in onRequestSuccess and onRequestFailure, where each reply id
 * picks the next request. A submit asks for an operation token and logs in with it after the
 * token's delay. Later replies move through the terms property, signing or checking the terms,
 * login, countries, user info, an optional home location and device registration, and end by
 * opening PresenceActivity or the terms screen. The email and password are kept in fields because
 * later replies store and reuse them. Handlers are registered with the four service singletons in
 * onResume and removed in onPause, both keyed by TAG. Separate listeners scroll the form to the
 * focused field and hide the keyboard when the user scrolls.
 */
package com.ixrovik.presencepro.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.views.settings.PPSettingPrivacyPolicyActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.ConnectionManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.PPOperationTokenModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPRegisterActivity extends Activity implements ResponseListener {
	private final static String TAG = PPRegisterActivity.class.getSimpleName();
	/**
	 * Matches any run of at least eight characters other than line terminators, so "abc12345"
	 * passes and "abc1234" fails; the content is not checked, which is why isBlank is tested
	 * afterwards.
	 */
	private Pattern passwordPattern = Pattern.compile("^.{8,}$");// at least 8 characters
	private EditText emailEdit = null, passwordEdit = null;
	/**
	 * Copied from the edit fields at submit time and reused by later replies (token login, retry
	 * login, stored credentials), so they must be set before requestOperationToken is called.
	 */
	private String password = null, email = null;
	private String operationToken = null;
	
	private PPOperationTokenModel operationTokenModel = null;
	private Button welcomeButton = null, registerButton = null;
	private Button developerButton = null;
	
	private LinearLayout backgroundLayout = null;
	private RelativeLayout emailLayout = null, passwordLayout = null, emailCancelLayout = null;
	private LinearLayout tabLineOneLayout = null, tabLineTwoLayout = null;

	// PresncePro Cloud Server //
	private List<PPConnectionSettingsModel> connectionSettings = null;
	/**
	 * Handed to each service in onResume under TAG, and used in onRequestFailure to build the
	 * Message passed to error dialogs.
	 */
	private ResponseHandler handler = new ResponseHandler(this);
	private UserSession userService = UserSession.getInstance();
	private ConnectionManager deviceService = ConnectionManager.getInstance();
	private PPDeviceManager registrationService = PPDeviceManager.getInstance();
	private SettingsManager termsService = SettingsManager.getInstance();
	private Context activityContext;

	// KEYBOARD //
	private ScrollView scrollView;
	private View editLayout;
	/**
	 * Runs the delayed token login posted when the operation token arrives; it is bound to the
	 * thread that creates the activity.
	 */
	private Handler delayHandler = new Handler();
	/**
	 * True while a scroll was started by a focus change, so onScrollChanged does not hide the
	 * keyboard for it; a drag (ACTION_MOVE) sets it back to false.
	 */
	private boolean suppressScroll = false;
	/**
	 * Stays true until the first delayed email scroll runs, so the layout listener does not clear
	 * the focus that setupListeners requests before the keyboard has opened.
	 */
	private boolean firstFocusPending = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		activityContext = this;

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		editLayout = findViewById(R.id.ll_edit);

		emailLayout = (RelativeLayout) findViewById(R.id.layout_register_email);
		emailLayout.setBackgroundResource(R.drawable.bg_round_top_white_editor);
		passwordLayout = (RelativeLayout) findViewById(R.id.layout_register_pw);
		passwordLayout.setBackgroundResource(R.drawable.bg_round_bottom_white_editor);

		emailEdit = (EditText) findViewById(R.id.et_register_email);
		emailEdit.setHint(R.string.edit_email);
		passwordEdit = (EditText) findViewById(R.id.et_register_pw);
		PasswordTransformationMethod PassWtm = new PasswordTransformationMethod();
		passwordEdit.setTransformationMethod (PassWtm);
		
		passwordEdit.setHint(R.string.edit_password);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		welcomeButton = (Button) findViewById(R.id.btnwelcome);
		welcomeButton.setOnClickListener(clickListener);

		registerButton = (Button) findViewById(R.id.btnregister);
		registerButton.setOnClickListener(clickListener);

		backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
		developerButton = (Button) findViewById(R.id.btndeveloper);
		developerButton.setOnClickListener(clickListener);
		
		tabLineOneLayout = (LinearLayout)findViewById(R.id.ll_tv_tabline_one);
		tabLineOneLayout.setOnClickListener(clickListener);
		
		tabLineTwoLayout = (LinearLayout)findViewById(R.id.ll_tv_tabline_two);
		tabLineTwoLayout.setOnClickListener(clickListener);

		connectionSettings = new ArrayList<PPConnectionSettingsModel>();

		// In developer mode the background changes and the developer button takes the welcome
		// button's place; both buttons just call onBackPressed.
		if (PPApp.dataStore.isDeveloperMode()) {
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
			welcomeButton.setVisibility(View.GONE);
			developerButton.setVisibility(View.VISIBLE);
		}
		// email cancel layout 
		emailCancelLayout = (RelativeLayout)findViewById(R.id.layout_email_cancel);
		emailCancelLayout.setOnClickListener(clickListener);
		passwordEdit.setOnTouchListener(passwordTouchListener);
		
		// Keyboard done key //
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Repeats the register button's checks in the same order (empty email, format,
				// length, blank, network) so pressing done submits the form; a change to one path
				// needs the same change in the other.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					email = emailEdit.getText().toString();
					password = passwordEdit.getText().toString();
					if ( email.isEmpty() ) {
						showAlert(R.string.need_email_message, R.string.need_email_title);
					} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { // wrong email format
						showMessage(getString(R.string.wrong_email_id));
						emailEdit.requestFocus();
					} else {
						 Matcher m = passwordPattern.matcher(password);
						if (!m.matches()) {
							showMessage(getString(R.string.need_pw));
						} else if ( isBlank(password) ) {
							showOkayAlert(R.string.user_account_data_error, R.string.title_error);
						} else if ( VirtuosoUtils.isNetworkAvailable() != true ) {
							CommonDialogs.showErrorDialog(PPRegisterActivity.this, 4);
						}else {
							
							// Starts the chain; the token reply arrives as request 297. The button
							// stays disabled until onRequestFailure or the sign-TOS reply (134)
							// re-enables it.
							userService.requestOperationToken(TAG, "1");		
							registerButton.setEnabled(false);
							CommonDialogs.showProgressDialog(activityContext, true);
						}
					}
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});
		
		emailEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String userName = emailEdit.getText().toString();
				if(userName != null){
					// An empty field hides the clear button and any text shows it; the clear click
					// also hides it after emptying the field.
					if(userName.equals("")){
						emailCancelLayout.setVisibility(View.GONE);
					}else{
						emailCancelLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		setupListeners();
		
		// make device id
		String sDeviceId = VirtuosoUtils.getDeviceUuid(this) + "::" + PPApp.dataStore.getUserId();
		deviceService.requestHostInformation(TAG, sDeviceId, null);
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(PPApp.dataStore.getServerUrl());
		// Fixed path and query for the terms page; appendUrlParameters then adds more parameters
		// to the same builder before PPApp.appSettings loads the result.
		urlBuilder.append("/settings/terms.html?header=false&version=4.0.0&deviceOs=Android");
		VirtuosoUtils.appendUrlParameters(urlBuilder);
		PPApp.appSettings.loadUrl(urlBuilder.toString());
	}



	/**
	 * KEYBOARD Touch Interaction Listeners
	 */
	private void setupListeners() {
		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					// The 500 ms delay lets the keyboard open and the layout resize before
					// scrolling; the target is the field's top inside the form plus the form's top
					// inside the scroll content.
					scrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// suppressScroll is set before smoothScrollTo so the scroll events it
							// causes don't hide the keyboard; clearing firstFocusPending here arms
							// the layout listener.
							suppressScroll = true;
							firstFocusPending = false;
							int top = editLayout.getTop() + emailEdit.getTop();
							scrollView.smoothScrollTo(0, top);
						}
					}, 500);
				}
			}
		});
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					scrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Unlike the email case this leaves firstFocusPending alone; only the
							// email scroll arms the focus clearing.
							suppressScroll = true;
							int top = editLayout.getTop() + passwordEdit.getTop();
							scrollView.smoothScrollTo(0, top);
						}
					}, 500);
				}
			}
		});

		// Clear the edittext focus when the keyboard is not open.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				scrollView.getWindowVisibleDisplayFrame(r);
				int screenHeight = scrollView.getRootView().getHeight();
				// Keyboard height is taken as the part of the root view below the visible frame,
				// and at most 15 percent counts as closed: root 2000 px with frame bottom 1900
				// gives 100 ≤ 300, closed; frame bottom 1200 gives 800, open.
				int keypadHeight = screenHeight - r.bottom;
				if (keypadHeight <= screenHeight * 0.15) {
					// Skipped before the first email scroll so the initial focus survives the
					// layouts that happen before the keyboard appears.
					if (!firstFocusPending) {
						emailEdit.clearFocus();
						passwordEdit.clearFocus();
					}
				}
			}
		});

		// If user scrolls manually turn off scrollTo in focus changed
		// listener
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a drag turns hiding back on; a plain tap leaves suppressScroll as it was,
				// and returning false lets the scroll view still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					suppressScroll = false;
				}
				return false;
			}
		});

		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// Hide the keyboard if user scrolls after edit focus
				// scrollTo completes.
				if (suppressScroll == false) {
					hideKeyboard();
				}
			}
		});
		
		// Focusing the email field triggers the first delayed scroll, which clears
		// firstFocusPending.
		emailEdit.requestFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every service gets the same handler under TAG; onPause removes them by the same key.
		userService.registerHandler(handler, TAG);
		deviceService.registerHandler(handler, TAG);
		registrationService.registerHandler(handler, TAG);
		termsService.registerHandler(handler, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		userService.unregisterHandler(TAG);
		deviceService.unregisterHandler(TAG);
		registrationService.unregisterHandler(TAG);
		termsService.unregisterHandler(TAG);
	}
	
	/**
	 * Makes the register button visible when the password field is touched; returning false lets
	 * the field still take the touch for focus and cursor.
	 */
	View.OnTouchListener passwordTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(passwordEdit.getText().toString() != null){
				registerButton.setVisibility(View.VISIBLE);
			}
			return false;
		}
	};


	View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// Welcome and developer buttons both leave through onBackPressed, the two tab lines
			// open the terms or privacy screen with extra "Reg" set to "true", and the clear
			// layout empties the email field.
			switch (v.getId()) {
			case R.id.btnwelcome:
				onBackPressed();
				break;

			case R.id.btnregister:
				email = emailEdit.getText().toString();
				password = passwordEdit.getText().toString();
				// EMPTY email //
				if (TextUtils.isEmpty(email) ) {
					showAlert(R.string.need_email_message, R.string.need_email_title);
				// Wrong email format //. check if the string matches the Email pattern//
				} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { // wrong email format
					showMessage(getString(R.string.wrong_email_id));
					emailEdit.requestFocus();
				} else if (!passwordPattern.matcher(password).matches()) {
					showMessage(getString(R.string.need_pw));
				} else {
					// password blank ////////////////////////////////
					if ( isBlank(password) ) {
						showOkayAlert(R.string.user_account_data_error, R.string.title_error);
					// NETWORK NOT AVAILABLE
					} else if ( VirtuosoUtils.isNetworkAvailable() != true ) {
						CommonDialogs.showErrorDialog(PPRegisterActivity.this, 4);
					// REGISTER WILL START /////////////////////////
					} else {
						// As on the done key, the token reply (297) continues the flow while the
						// button stays disabled.
						userService.requestOperationToken(TAG, "1");						
						registerButton.setEnabled(false);
						CommonDialogs.showProgressDialog(activityContext, true);
					}
				}
				break;

			case R.id.btndeveloper:
				onBackPressed();
				break;
				
			case R.id.ll_tv_tabline_one:
				Intent intent1 = new Intent(PPRegisterActivity.this, PPSettingTermsOfUseActivity.class);
				intent1.putExtra("Reg", "true");
				startActivity(intent1);
				
				break;
				
			case R.id.ll_tv_tabline_two:
				Intent intent2 = new Intent(PPRegisterActivity.this, PPSettingPrivacyPolicyActivity.class);
				intent2.putExtra("Reg", "true");
				startActivity(intent2);
				
				break;
				
			case R.id.layout_email_cancel:
				emailEdit.setText("");
				emailCancelLayout.setVisibility(View.GONE);
				emailEdit.requestFocus();
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// RESULT_FIRST_USER lets the caller tell a user exit from the RESULT_CANCELED set before
		// the terms or main screen opens.
		setResult(Activity.RESULT_FIRST_USER);
		finish();
	}

	private void showAlert(int messageId, int titleId) {
		DialogHelper.showTitledMessageDialog(PPRegisterActivity.this, titleId, messageId, null);
	}
	
	private void showMessage(String sMessage) {		
		// The dismiss button's listener does nothing of its own.
		DialogHelper.createTextDialog(this, R.string.dismiss, sMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
	}
	
	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Each case handles one reply and usually sends the next request, so the ids form the
		// steps of the flow; ids not listed are ignored.
		switch (reqid) {
		case 102: // host information
			connectionSettings = deviceService.getConnectionSettings();
			
			// Get DeviceIO Host Info //
			for (int idx = 0; idx < connectionSettings.size(); idx++) {
				for (int j = 0; j < connectionSettings.get(idx).getServerInformation().size(); j++) {
					if ( ((PPServerInformationModel) connectionSettings.get(idx).getServerInformation().get(j)).getType().equals("deviceio")) {
						String sHostName = null;
						String sSSL = null;
						// Check SSL or not //
						if (((PPServerInformationModel) connectionSettings.get(idx).getServerInformation().get(j)).getSsl().equalsIgnoreCase("true")) {
							sSSL = "true";
							sHostName = "https://" + ((PPServerInformationModel) connectionSettings.get(idx).getServerInformation().get(j)).getHost();
						} else {
							sSSL = "false";
							sHostName = "http://" + ((PPServerInformationModel) connectionSettings.get(idx).getServerInformation().get(j)).getHost();
						}
						// Port number //
						String sPortNum = ((PPServerInformationModel) connectionSettings.get(idx).getServerInformation().get(j)).getPort();
						// Set updated info //
						PPApp.dataStore.setDeviceIoHost(sHostName);
						PPApp.dataStore.setDeviceIoPort(sPortNum);
						PPApp.dataStore.setDeviceIoSsl(sSSL);
						AppLogger.logDebug(TAG, "device io,  sHostName = " + sHostName);
						AppLogger.logDebug(TAG, "device io,  sPortNum = " + sPortNum);
						AppLogger.logDebug(TAG, "device io,  sSSL = " + sSSL);

					}
				}
			}
			AppLogger.logDebug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
			break;
			
		case 297: // operation token
			operationToken = fetchOperationToken();
			long delay = 0;
			// validFrom is used as milliseconds for postDelayed: "1500" delays the login by 1.5 s,
			// and an empty or null value logs in at once.
			String validFrom = userService.getOperationToken().getValidFrom(); 
			if(! TextUtils.isEmpty(validFrom)){
				delay = Long.valueOf(validFrom);
			}
			
			delayHandler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			    	// Uses the email and password captured at submit time and the token fetched
			    	// above.
			    	userService.loginWithToken(TAG, email, password, operationToken, null);
			    }
			}, delay);
			
			AppLogger.logDebug(TAG, "REQ_GET_OPERATION_TOKEN RES_SUCCESS");
			break;
		case 200: // system or user property
			// A session marked logged in fetches the stored terms signatures (checked in case
			// 135); otherwise the terms are signed (case 134).
			if (PPApp.dataStore.isLoggedIn()) {
				userService.requestTermsOfService(TAG);
			} else {
				userService.acceptTermsOfService(TAG);
			}
			AppLogger.logDebug(TAG, "REQ_GET_SYSTEM_OR_USER_PROPERTY SUCCESS");
			break;
		case 120: // new user and location
			
			// Credentials and the new-user flag are stored before asking for the current terms
			// version.
			PPApp.dataStore.setUserName(email);
			PPApp.dataStore.setPassword(password);
			PPApp.dataStore.setNewUser(true);
			AppLogger.logDebug(TAG, "REQ_POST_NEW_USER_AND_LOCATION RES_SUCCESS");
			
			// Get TOS Version info //
			termsService.requestSystemProperty(TAG, "myplace-tos");
			
			break;
		case 110: // user login
			String userName = PPApp.dataStore.getUserName();
			// Flags a user change when no name was stored or it differs from the typed email, e.g.
			// stored "a@x" and typed "b@x"; this code sets the flag but never clears it.
			if (TextUtils.isEmpty(userName) || !userName.equals(email)) {
				PPApp.dataStore.setUserChanged(true);
			} 
			PPApp.dataStore.setNewUser(false);
			PPApp.dataStore.setUserName(email);
			PPApp.dataStore.setLoggedIn(true);
			PPApp.dataStore.setLoggedOut(false);
			PPApp.dataStore.setPassword(password);
			// Login continues with countries (139), then user info (121).
			userService.requestCountries(TAG);
			break;
		case 121: // user info
			PPUserInfoModel userInfoModel = userService.getUserInfo();
			// Check if user has any location before we add one
			if(userInfoModel.iLocationCount == 0){
				AppLogger.logDebug(TAG, "REQ_USER_INFO RES_SUCCESS NO LOCATION INFO, ADD USER LOCATION!");
				addHomeLocation();
			}else{
				AppLogger.logDebug(TAG, "REQ_USER_INFO RES_SUCCESS");
				navigateAfterLogin();
			}
			break;
			
		case 125: // add user location
			AppLogger.logDebug(TAG, "REQ_POST_ADD_USER_LOCATION RES_SUCCESS");
			// The location was added, so continue as for a user that already had one.
			navigateAfterLogin();
			break;
			
		case 150: // device registration
			PPDeviceRegistrationInfoModel deviceRegisterInfo = registrationService.getRegistrationInfo();
			AppLogger.logDebug(TAG, "UserName = " + PPApp.dataStore.getUserName() + " UUID = "+ VirtuosoUtils.getDeviceUuid(this));
			AppLogger.logDebug(TAG, "UserID = " + PPApp.dataStore.getUserId() + " UUID = "+ VirtuosoUtils.getDeviceUuid(this));
			AppLogger.logDebug(TAG, "ESP Auth Token received");
			// Token
			PPApp.dataStore.setEspToken(deviceRegisterInfo.sAuthToken);
			// Append UUID and DevceID for device registration //
			PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), VirtuosoUtils.getDeviceUuid(this) + "::" + PPApp.dataStore.getUserId());
			PPApp.dataStore.setDeviceRegistered(true);
			AppLogger.logDebug(TAG, "DEVICE REGISTERATION SUCCESS");
			
			// Get TOS Version info //
			termsService.requestSystemProperty(TAG, "myplace-tos");
			break;

		// TERMS OF SERVICE
		case 135:
			boolean isTermsOfService = false;
			List<PPTermsOfServiceModel> termsOfModleArrayList = userService.getTermsOfService();
			
			AppLogger.logDebug(TAG, "REQ_GET_TOS_SIGNATURE RES_SUCCESS RES_SUCCESS");

			// Any signature whose version equals the stored "myplace-tos" property marks the terms
			// accepted; the stored value is reread on each pass.
			for (PPTermsOfServiceModel tosModel : termsOfModleArrayList) {
				String sTermsOfService = PPApp.dataStore.getSystemPropertyValue("myplace-tos");
				if (tosModel.sTos.equals(sTermsOfService)) {
					isTermsOfService = true;
				}
			}
			// Both branches finish this screen after setting RESULT_CANCELED, opening either the
			// main screen with services started or the terms screen.
			CommonDialogs.hideProgressDialog();
			setResult(Activity.RESULT_CANCELED);
			if (isTermsOfService) {
				PPApp.startServices();
				Intent i = new Intent(PPRegisterActivity.this, PresenceActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent intSetting = new Intent(PPRegisterActivity.this, PPSettingTermsOfUseActivity.class);
				intSetting.putExtra("terms_of_service", true);
				startActivity(intSetting);
				finish();
			}
			break;

		case 139: // country info
			AppLogger.logDebug(TAG, "REQ_GET_COUNTRY_INFO RES_SUCCESS");
			// The logged-in flag is set again before user info is requested.
			PPApp.dataStore.setLoggedIn(true);
			userService.requestUserInfo(TAG, null, null);
			break;

		case 134: // sign TOS
			// The sign reply ends the flow here: button re-enabled, progress hidden if shown, and
			// the terms screen opened with both extras set.
			registerButton.setEnabled(true);
			if (CommonDialogs.isProgressShowing()) {
				CommonDialogs.hideProgressDialog();
			}
			setResult(Activity.RESULT_CANCELED);
			Intent intSetting = new Intent(PPRegisterActivity.this, PPSettingTermsOfUseActivity.class);
			intSetting.putExtra("terms_of_service", true);
			intSetting.putExtra("PPC_REGISTER_JUMPTO_TERMS", true);
			startActivity(intSetting);
			finish();
			break;
		}

	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// Built from the reply values so error dialogs can read them, and recycled at the end once
		// they have used it.
		Message msg = handler.obtainMessage(reqid, arg1, arg2, result);
		// Every failure hides progress and re-enables the button before the per-request handling,
		// so the retries below show the dialog again themselves.
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		registerButton.setEnabled(true);
		switch (reqid) {
			case 297: // operation token
				AppLogger.logError(TAG, "REQ_GET_OPERATION_TOKEN ERROR");
				break;
			case 120: // new user and location
				AppLogger.logError(TAG, "REQ_REGISTER ERROR");
				// arg2 20 retries with a plain login and 33 asks for a new token; -2, -5 and -7
				// show the same dialog as a missing network; any other code is only logged.
				if (arg2 == 20) {
					CommonDialogs.showProgressDialog(PPRegisterActivity.this, false);
					userService.login(TAG, email, password, "-1");
				} else if (arg2 == 33) {
					CommonDialogs.showProgressDialog(PPRegisterActivity.this, true);
					userService.requestOperationToken(TAG, "1");
				} else if (arg2 == -2
						|| arg2 == -5
						|| arg2 == -7) {
					CommonDialogs.showErrorDialog(PPRegisterActivity.this, 4);
				}
				break;

			case 200: // system or user property
				AppLogger.logDebug(TAG, "REQ_GET_SYSTEM_OR_USER_PROPERTY ERROR");
				CommonDialogs.showErrorMessage(PPRegisterActivity.this, msg);
				break;
			case 110: // user login
				CommonDialogs.showErrorDialog(PPRegisterActivity.this, 20);
				break;
			case 134: // sign TOS
				AppLogger.logDebug(TAG, "REQ_PUT_SIGN_TOS ERROR");
				CommonDialogs.showErrorMessage(PPRegisterActivity.this , msg);
				break;

			case 102: // cloud settings
				AppLogger.logDebug(TAG, "REQ_GET_CLOUD_SETTINGS ERROR");
				break;
		}
		msg.recycle();
	}
	
	/**
	 * Reads the token model held by the service after reply 297 and keeps it in
	 * operationTokenModel.
	 */
	private String fetchOperationToken() {
		String operationToken = null;
		operationTokenModel = userService.getOperationToken();
		operationToken = operationTokenModel.getToken();
		return operationToken;
	}
	
	/**
	 * Builds a location named "home"; the catch only logs, and the request is sent even then.
	 */
	private void addHomeLocation() {
		JSONObject jsoLocation = new JSONObject();
		try {
			jsoLocation.put("name", "home");
		} catch (Exception e) {
			AppLogger.logError(TAG, "Error updating location: " + e);
		}
		UserSession.getInstance().requestLocationAdd(jsoLocation);
	}
	
	private void navigateAfterLogin() {
		// An unregistered device is registered with the camera name saved under "ppc.cameraName::"
		// plus its UUID, or with the device model if none is saved; a registered device goes
		// straight to PresenceActivity.
		if (!PPApp.dataStore.isDeviceRegistered()) {
			if(PPApp.dataStore.getString("ppc.cameraName::" + VirtuosoUtils.getDeviceUuid(this), null) != null){
				String sLocalCameraName = PPApp.dataStore.getString("ppc.cameraName::" + VirtuosoUtils.getDeviceUuid(this), null);
				registrationService.requestQrDeviceCreate(TAG, "23", "N", sLocalCameraName);

			}else{
				registrationService.requestQrDeviceCreate(TAG, "23", "N",  VirtuosoUtils.getDeviceModel());
			}
		} else {
			CommonDialogs.hideProgressDialog();
			Intent i = new Intent(PPRegisterActivity.this, PresenceActivity.class);
			startActivity(i);
			finish();
		}
	   
	}
	
	/**
	 * True only for a non-null string that is empty after trimming; null gives false, "   " gives
	 * true and "a b" false.
	 */
	public boolean isBlank(String sCheck) {
		if ( sCheck != null && sCheck.trim().isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	private void showOkayAlert(int messageId, int titleId) {
		DialogHelper.showPositiveTitledDialog(PPRegisterActivity.this, R.string.alert_common_okay, messageId, titleId);
	}
	
	/**
	 * Hide Keyboard
	 */
	private void hideKeyboard() {
		// Hides the keyboard for the focused view's window; with nothing focused it does nothing.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
