/*
 * Drives a full-screen keypad dialog that changes the security mode of a location after a 4-digit
 * PIN or the account password is confirmed. Attaching calls start(), which registers one
 * ResponseHandler with four singleton managers and begins polling user info and the device list;
 * server replies return through onRequestSuccess/onRequestFailure, which refresh the mode view and
 * reschedule the polls. Callers set the target mode, confirm-on-open and silent flags before the
 * dialog is created, and onCreateDialog then shows either the mode picker, the keypad, or a
 * delayed open-door check. Away and stay first look for connected door sensors reporting open and
 * may show an arm-anyway dialog. A correct entry sends a scene name built from the mode plus
 * optional .SILENT/.DURESS suffixes, and repeated failures impose growing lockouts.
 */
package com.ixrovik.presencepro.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.appaccess.KeypadSoundManager;
import com.ixrovik.presencepro.interfaces.Resettable;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.AppManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.util.PreferenceStore;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.appinfo.PPAppAccessesModel;
import com.ixrovik.virtuoso.models.appinfo.PPAppInstanceModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PPKeypadDialogFragment extends DialogFragment implements ResponseListener {
	/**
	 * Doubles as the key under which the handler is registered and unregistered with every manager
	 * and as the tag passed with each request.
	 */
	public static final String TAG = PPKeypadDialogFragment.class.getSimpleName();
	@BindView(R.id.tv_keypad_back) TextView m_KeypadBackIcon;
	@BindView(R.id.tv_keypad_clear) TextView m_KeypadClearIcon;
	@BindView(R.id.layout_keypad) RelativeLayout m_KeypadLayout;
	@BindView(R.id.layout_code) View m_KeypadLayoutCode;
	@BindView(R.id.layout_password) View m_KeypadLayoutPassword;
	@BindView(R.id.ll_modes) LinearLayout m_LayoutModes;
	@BindView(R.id.et_password) TextView m_etPassword;
	@BindView(R.id.iv_mode_away) ImageView m_ivAway;
	@BindView(R.id.iv_mode_home) ImageView m_ivHome;
	@BindView(R.id.iv_logo) ImageView m_ivLogo;
	@BindView(R.id.iv_mode_stay) ImageView m_ivStay;
	@BindView(R.id.iv_mode_test) ImageView m_ivTest;
	@BindView(R.id.tv_back) TextView m_tvBack;
	@BindView(R.id.circle_1) TextView m_tvCircle1;
	@BindView(R.id.circle_2) TextView m_tvCircle2;
	@BindView(R.id.circle_3) TextView m_tvCircle3;
	@BindView(R.id.circle_4) TextView m_tvCircle4;
	@BindView(R.id.tv_email) TextView m_tvEmail;
	@BindView(R.id.keypad_0) View m_tvKeypad0;
	@BindView(R.id.keypad_1) View m_tvKeypad1;
	@BindView(R.id.keypad_2) View m_tvKeypad2;
	@BindView(R.id.keypad_3) View m_tvKeypad3;
	@BindView(R.id.keypad_4) View m_tvKeypad4;
	@BindView(R.id.keypad_5) View m_tvKeypad5;
	@BindView(R.id.keypad_6) View m_tvKeypad6;
	@BindView(R.id.keypad_7) View m_tvKeypad7;
	@BindView(R.id.keypad_8) View m_tvKeypad8;
	@BindView(R.id.keypad_9) View m_tvKeypad9;
	@BindView(R.id.keypad_back) View m_tvKeypadBack;
	@BindView(R.id.keypad_clear) View m_tvKeypadClear;
	@BindView(R.id.tv_keypad_toggle) TextView m_tvKeypadToggle;
	@BindView(R.id.tv_modes_detail) TextView m_tvModeDetail;
	@BindView(R.id.tv_modes_status) TextView m_tvModeStatus;
	@BindView(R.id.tv_okay) TextView m_tvOkay;
	@BindView(R.id.tv_sound_toggle) TextView m_tvSoundToggle;

	/**
	 * Shared singletons; start() and stop() must register and unregister with each of them, so
	 * adding another manager here needs both places updated.
	 */
	private final UserSession securityManager = UserSession.getInstance();
	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
	private final AppManager appInstanceManager = AppManager.getInstance();
	private final SettingsManager settings = SettingsManager.getInstance();
	/**
	 * Routes every server reply back into onRequestSuccess/onRequestFailure and also serves as the
	 * main-thread queue for all delayed Runnables below.
	 */
	private final ResponseHandler requestHandler = new ResponseHandler(this);
	private KeypadSoundManager soundPlayer = KeypadSoundManager.getInstance();
	private Resettable resultListener;
	private Context context;
	private Dialog dialog = null;
	private PPArmAnywayDialogFragment armAnywayDialog = null;
	/**
	 * mode holds 0, 1, 4 or 5 from setMode or the mode buttons; sendArmRequest and
	 * updateStatusText also accept 2 and 3. failedAttempts only ever grows here.
	 */
	private int mode = 0, failedAttempts;
	/**
	 * modeSelected is set only when setMode gets a supported value, and it makes onCreateDialog
	 * skip the mode picker.
	 */
	private boolean modeSelected = false, confirmOnOpen = false;
	/**
	 * duress is raised by isPinCorrect when the duress code matched; silent adds the .SILENT
	 * suffix to the scene name.
	 */
	private boolean duress = false, silent = false;
	/**
	 * keypadVisible stops updateModeView from overwriting the icons and status text once code
	 * entry is showing.
	 */
	private boolean useCode = true, keypadVisible = false;
	/**
	 * Lazily created in start(), so it survives reattachment; holds at most four digits because
	 * handleKey ignores further digits.
	 */
	private StringBuilder enteredCode;
	private PPAppInstanceModel appInstance;

	@Override
	public void dismiss(){
		// Clearing dialog afterwards makes the delayed open-door check and the arm-anyway
		// callbacks see the keypad as gone; the child arm-anyway dialog is closed with it.
		super.dismiss();
		dialog = null;
		if (armAnywayDialog != null){
			armAnywayDialog.dismiss();
			armAnywayDialog = null;
		}
	}

	@TargetApi(23)
	@Override
	public final void onAttach(Context context){
		// The super call still invokes onAttach(Activity) on newer platforms, which is why that
		// overload skips start() from API 23 upward, so handlers register only once.
		super.onAttach(context);
		this.context = context;
		start();
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onAttach(Activity activity){
		super.onAttach(activity);
		//Deal with onAttach(Activity) deprecation
		if (Build.VERSION.SDK_INT < 23) {
			this.context = activity;
			start();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Lets the hosting activity react to the keypad closing without a separate listener being
		// set.
		final Activity activity = getActivity();
		if (activity instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
		}
	}

	private void start(){
		// All four registrations share one handler and TAG, so stop() can remove them by TAG
		// alone.
		securityManager.registerHandler(requestHandler, TAG);
		deviceManager.registerHandler(requestHandler, TAG);
		appInstanceManager.registerHandler(requestHandler, TAG);
		settings.registerHandler(requestHandler, TAG);
		// The user-properties reply stores the numeric and duress codes through saveCodes, giving
		// isPinCorrect a fallback later.
		settings.requestUserProperties(TAG);
		// These two posts start polling loops: each reply, success or failure, reschedules its
		// task, so they run until stop() removes the callbacks.
		requestHandler.post(refreshUserInfoTask);
		requestHandler.post(refreshDeviceListTask);
		if (enteredCode == null)
			enteredCode = new StringBuilder();
	}

	private void stop(){
		// A lockout or verification progress dialog left open would outlive the keypad, so it is
		// hidden before detaching.
		if (CommonDialogs.isProgressShowing()){
			CommonDialogs.hideProgressDialog();
		}
		requestHandler.removeCallbacks(refreshUserInfoTask);
		requestHandler.removeCallbacks(refreshDeviceListTask);
		securityManager.unregisterHandler(TAG);
		deviceManager.unregisterHandler(TAG);
		appInstanceManager.unregisterHandler(TAG);
		settings.unregisterHandler(TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Window size is set to match parent after setContentView so the keypad fills the screen;
		// ButterKnife binding must follow setContentView or every view field stays null.
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.keypad);
		final int width = LayoutParams.MATCH_PARENT;
		final int height = LayoutParams.MATCH_PARENT;
		dialog.getWindow().setLayout(width, height);
		ButterKnife.bind(this, dialog);
		// The icon font is applied before the glyph text so the private-use characters render as
		// icons.
		m_KeypadBackIcon.setTypeface(PPApp.iconTypeface);
		m_KeypadBackIcon.setText("\uea0b");
		m_KeypadClearIcon.setTypeface(PPApp.iconTypeface);
		m_KeypadClearIcon.setText("\uea35");
		m_tvKeypadToggle.setTypeface(PPApp.iconTypeface);
		m_tvKeypadToggle.setText("\uea82");
		m_tvSoundToggle.setTypeface(PPApp.iconTypeface);
		m_tvSoundToggle.setText("\uea85");
		m_tvBack.setTypeface(PPApp.iconTypeface);
		m_tvBack.setText("\uea5a");
		// One listener serves every button; onClick dispatches on the view id.
		m_tvKeypad0.setOnClickListener(keypadClickListener);
		m_tvKeypad1.setOnClickListener(keypadClickListener);
		m_tvKeypad2.setOnClickListener(keypadClickListener);
		m_tvKeypad3.setOnClickListener(keypadClickListener);
		m_tvKeypad4.setOnClickListener(keypadClickListener);
		m_tvKeypad5.setOnClickListener(keypadClickListener);
		m_tvKeypad6.setOnClickListener(keypadClickListener);
		m_tvKeypad7.setOnClickListener(keypadClickListener);
		m_tvKeypad8.setOnClickListener(keypadClickListener);
		m_tvKeypad9.setOnClickListener(keypadClickListener);
		m_tvKeypadBack.setOnClickListener(keypadClickListener);
		m_tvKeypadClear.setOnClickListener(keypadClickListener);
		m_tvKeypadToggle.setOnClickListener(keypadClickListener);
		m_tvSoundToggle.setOnClickListener(keypadClickListener);
		m_tvOkay.setOnClickListener(keypadClickListener);
		m_tvBack.setOnClickListener(keypadClickListener);
		m_ivTest.setOnClickListener(keypadClickListener);
		m_ivAway.setOnClickListener(keypadClickListener);
		m_ivHome.setOnClickListener(keypadClickListener);
		m_ivStay.setOnClickListener(keypadClickListener);
		m_tvEmail.setText(AppConfig.getInstance().getPrefs().getUserName());
		updateModeView();
		// silent is cleared first because toggleSound flips it; the net effect keeps silent true
		// while also switching the sound icon to match.
		if (silent){
			silent = false;
			toggleSound();
		}
		if (modeSelected){
			// With confirm-on-open and mode 1 or 4 (away or stay as setMode labels them), the mode
			// row is hidden and the open-door check runs after one second; otherwise the keypad
			// shows at once and the back button is hidden.
			if ((confirmOnOpen) && ((mode == 1) || (mode == 4))){
				requestHandler.postDelayed(checkOpenDoorsTask, 1000);
				m_LayoutModes.setVisibility(View.GONE);
			}
			else {
				m_tvBack.setVisibility(View.GONE);
				showKeypad();
			}
		}
		return dialog;
	}

	public void setResultListener(Resettable listener) {
		resultListener = listener;
	}

	public void setConfirmOnOpen(boolean confirm){
		confirmOnOpen = confirm;
	}

	public void setSilent(boolean silent){
		this.silent = silent;
	}

	/**
	 * Maps a free-text mode label to icon index 0 home, 1 stay, 2 away, 3 test by keywords checked
	 * in that priority: "Vacation Mode" gives 2, and a label holding both "test" and "away" gives
	 * 3. An unmatched label falls back to 0, and a null label would throw at toLowerCase.
	 */
	private int parseModeType(String mode){
		mode = mode.toLowerCase();
		int iMode = 0;
		if (mode.contains("test"))
			iMode = 3;
		else if (mode.contains("away") || mode.contains("vacation"))
			iMode = 2;
		else if (mode.contains("stay") || mode.contains("sleep"))
			iMode = 1;
		return iMode;
	};

	/**
	 * Icon indexes follow parseModeType, not the mode field numbering; indexes outside 0 to 3
	 * change nothing.
	 */
	private void setModeIcon(int mode, boolean ison){
		switch (mode){
		case 0:
			if (ison)
				m_ivHome.setImageResource(R.drawable.icon_home_on);
			else
				m_ivHome.setImageResource(R.drawable.icon_home_off);
			break;
		case 1:
			if (ison)
				m_ivStay.setImageResource(R.drawable.icon_stay_on);
			else
				m_ivStay.setImageResource(R.drawable.icon_stay_off);
			break;
		case 2:
			if (ison)
				m_ivAway.setImageResource(R.drawable.icon_away_on);
			else
				m_ivAway.setImageResource(R.drawable.icon_away_off);
			break;
		case 3:
			if (ison)
				m_ivTest.setImageResource(R.drawable.icon_test_on);
			else
				m_ivTest.setImageResource(R.drawable.icon_test_off);
			break;
		}
	};

	/**
	 * Called on creation and on each user-info success; the background always follows the current
	 * mode, while icons and status text change only while the mode picker is showing.
	 */
	private void updateModeView(){
		final String currentMode = securityManager.getModeLabel();
		final int iMode = parseModeType(currentMode);

		switch (iMode){
		case 1: //Stay/Sleep
			m_KeypadLayout.setBackgroundResource(R.drawable.bg_stay_gradient);
			if (!keypadVisible){
				setModeIcon(0, false);
				setModeIcon(1, true);
				setModeIcon(2, false);
				setModeIcon(3, false);
				m_tvModeStatus.setText(R.string.mode_status_perimeter_armed);
				m_tvModeDetail.setText(R.string.mode_details_perimeter_armed);
			}
			break;
		case 2: //Away/Vacation
			m_KeypadLayout.setBackgroundResource(R.drawable.bg_away_gradient);
			if (!keypadVisible){
				setModeIcon(0, false);
				setModeIcon(1, false);
				setModeIcon(2, true);
				setModeIcon(3, false);
				m_tvModeStatus.setText(R.string.mode_status_armed);
				m_tvModeDetail.setText(R.string.mode_details_armed);
			}
			break;
		case 3: //Test
			m_KeypadLayout.setBackgroundResource(R.drawable.bg_test_gradient);
			if (!keypadVisible){
				setModeIcon(0, false);
				setModeIcon(1, false);
				setModeIcon(2, false);
				setModeIcon(3, true);
				m_tvModeStatus.setText(R.string.mode_status_system_test);
				m_tvModeDetail.setText(R.string.mode_details_system_test);
			}
			break;
		default: //Home
			m_KeypadLayout.setBackgroundResource(R.drawable.bg_home_gradient);
			if (!keypadVisible){
				setModeIcon(0, true);
				setModeIcon(1, false);
				setModeIcon(2, false);
				setModeIcon(3, false);
				m_tvModeStatus.setText(R.string.mode_status_disarmed);
				m_tvModeDetail.setText(R.string.mode_details_disarmed);
			}
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// For a retained fragment the dismiss message is cleared so destroying the view during
		// recreation does not dismiss the dialog; in that case handlers stay registered, otherwise
		// stop() tears them down.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		else
			stop();
		super.onDestroyView();
	}

	/**
	 * Only non-empty values that differ from what is stored are written, so a null or empty server
	 * property never erases a saved code.
	 */
	public static void saveCodes(String numeric, String duress){
		final PreferenceStore prefs = AppConfig.getInstance().getPrefs();
		final String nc = prefs.getNumericCode();
		final String dc = prefs.getDuressCode();
		if ((numeric != null) && (!numeric.isEmpty()) && (!numeric.equals(nc))){
			prefs.setNumericCode(numeric);
		}
		if ((duress != null) && (!duress.isEmpty()) && (!duress.equals(dc))){
			prefs.setDuressCode(duress);
		}
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
		case 151:
			// Removing before posting keeps a single pending refresh even if replies arrive twice;
			// the device list repeats every 5 seconds and user info every 2.
			requestHandler.removeCallbacks(refreshDeviceListTask);
			requestHandler.postDelayed(refreshDeviceListTask, 5 * 1000);
			AppLogger.logDebug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
			break;

		case 121:
			updateModeView();
			requestHandler.removeCallbacks(refreshUserInfoTask);
			requestHandler.postDelayed(refreshUserInfoTask, 2 * 1000);
			AppLogger.logDebug(TAG, "REQ_USER_INFO SUCCESS");
			break;

		case 901:
			// findSecurityApp must run first so areOpenDevicesExcluded can look up each door's
			// access entry; when a non-excluded door is open that method shows the arm-anyway
			// dialog instead of the keypad.
			CommonDialogs.hideProgressDialog();
			findSecurityApp();
			final boolean isOpenedEntryExcluded = areOpenDevicesExcluded();
			if (isOpenedEntryExcluded){
				showKeypad();
			}
			// falls through

		case 201:
			// Reached directly and by fall-through from 901, so both replies refresh the locally
			// saved codes from the user properties.
			final String pc = settings.getUserProperty("ppc.api.numericCode");
			final String dc = settings.getUserProperty("ppc.api.duressCode");
			saveCodes(pc, dc);
			AppLogger.logDebug(TAG, "REQ_GET_USER_PROPERTIES SUCCESS");
			break;

		case 127:
			// The mode change succeeded, so the keypad closes itself.
			dismissDialog();
			AppLogger.logDebug(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
			break;

		default:
			AppLogger.logError(TAG, "Unhandled success result: " + reqid);
			break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
		case 151:
			requestHandler.removeCallbacks(refreshDeviceListTask);
			requestHandler.postDelayed(refreshDeviceListTask, 5 * 1000);
			AppLogger.logDebug(TAG, "REQ_GET_DEVICE_LIST FAILURE");
			break;
		
		case 121:
			requestHandler.removeCallbacks(refreshUserInfoTask);
			requestHandler.postDelayed(refreshUserInfoTask, 2 * 1000);
			AppLogger.logDebug(TAG, "REQ_USER_INFO FAILURE");
			break;

		case 901:
			// On failure the open-door exclusion check is skipped and code entry is offered
			// anyway.
			CommonDialogs.hideProgressDialog();
			showKeypad();
			// falls through
		
		case 201:
			AppLogger.logError(TAG, "REQ_GET_USER_PROPERTIES FAILURE");
			break;

		case 127:
			AppLogger.logDebug(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
			break;

		default:
			AppLogger.logError(TAG, "Failed on server call: " + reqid);
			break;
		}
	}

	/**
	 * Builds the scene name as the mode word plus suffixes in a fixed order: silent, duress and
	 * mode 1 give "AWAY.SILENT.DURESS"; duress alone with mode 5 gives "TEST.DURESS". Any mode
	 * outside 1 to 5, including 0, sends HOME.
	 */
	private void sendArmRequest(){
	    String sPostfix = "";
	    final String scenename;

	    if (silent)
	        sPostfix = ".SILENT";
	    if (duress){
	        sPostfix += ".DURESS";
        }

		switch (mode) {
		case 1: //Away
		case 2:
			scenename = "AWAY" + sPostfix;
			securityManager.requestModeChange(null, scenename);
			break;
		case 3: //Stay
		case 4:
            scenename = "STAY" + sPostfix;
			securityManager.requestModeChange(null, scenename);
			break;
		case 5: //Test
            scenename = "TEST" + sPostfix;
			securityManager.requestModeChange(null, scenename);
			break;
		default: //Home
            scenename = "HOME" + sPostfix;
			securityManager.requestModeChange(null, scenename);
			break;
		}
	}

	/**
	 * shakeOnError also clears the entered code, so the next digit starts a fresh entry.
	 */
	private void onWrongCode(){
		soundPlayer.playQueuedAsync("voices/incorrectcode_en.mp3");
		shakeOnError(m_KeypadLayout);
		onFailedAttempt();
	}

	/**
	 * Accepts the entry if it equals any code from getPinCodes, the numeric code or the duress
	 * code; each of the last two comes from user properties, or from saved prefs when the property
	 * is null or empty. A match equal to the duress code also sets duress so the request carries
	 * .DURESS.
	 */
	private boolean isPinCorrect(){
		final String tc = enteredCode.toString();
		String pc = settings.getUserProperty("ppc.api.numericCode");
		String dc = settings.getUserProperty("ppc.api.duressCode");
		final List<String> lstPins = settings.getPinCodes();
		final PreferenceStore prefs = AppConfig.getInstance().getPrefs();
		if ((pc == null) || (pc.isEmpty())){
			pc = prefs.getNumericCode();
		}
		if ((dc == null) || (dc.isEmpty())){
			dc = prefs.getDuressCode();
		}
		// These two codes are added to the list returned by getPinCodes, then the entry is
		// compared with every element in order.
		lstPins.add(pc);
		lstPins.add(dc);
		for (String sPin : lstPins){
			if (tc.equals(sPin)){
				if (tc.equals(dc)){
					duress = true;
				}
				return true;
			}
		}
		return false;
	}

	private void verifyPin(){
		// The progress dialog stays up after a correct PIN while the mode-change request is in
		// flight; on a wrong PIN it is hidden before the error feedback.
		CommonDialogs.showProgressDialog(context, false);
		boolean bCorrect = isPinCorrect();
		if (bCorrect){
			sendArmRequest();
			if (resultListener != null)
				resultListener.reset();
		}
		else {
			CommonDialogs.hideProgressDialog();
			onWrongCode();
		}
	}
	

	private void verifyPassword(){
		final PreferenceStore prefs = AppConfig.getInstance().getPrefs();
		final String sPass = m_etPassword.getText().toString();
		final String userPass = prefs.getPassword();
		// An empty entry, or no stored password at all, counts as a wrong attempt and feeds the
		// same lockout counter as PINs.
		if ((sPass == null) || (sPass.length() == 0)){
			onWrongCode();
		}
		else if ((userPass == null) || (userPass.length() == 0)){
			onWrongCode();
		}
		else if (userPass.equals(sPass)){
			sendArmRequest();
			if (resultListener != null)
				resultListener.reset();
		}
		else {
			onWrongCode();
		}
	}

	/**
	 * Fills the first n of the four circles for a code of length n; handleKey keeps the length
	 * between 0 and 4, so no other case arises.
	 */
	private void updatePinCircles(){
		final int iLength = enteredCode.length();
		switch (iLength){
		case 0:
			m_tvCircle1.setBackgroundResource(R.drawable.bg_white_outline_circle);
			m_tvCircle2.setBackgroundResource(R.drawable.bg_white_outline_circle);
			m_tvCircle3.setBackgroundResource(R.drawable.bg_white_outline_circle);
			m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
			break;
		case 1:
			m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
			m_tvCircle2.setBackgroundResource(R.drawable.bg_white_outline_circle);
			m_tvCircle3.setBackgroundResource(R.drawable.bg_white_outline_circle);
			m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
			break;
		case 2:
			m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
			m_tvCircle2.setBackgroundResource(R.drawable.bg_white_circle);
			m_tvCircle3.setBackgroundResource(R.drawable.bg_white_outline_circle);
			m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
			break;
		case 3:
			m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
			m_tvCircle2.setBackgroundResource(R.drawable.bg_white_circle);
			m_tvCircle3.setBackgroundResource(R.drawable.bg_white_circle);
			m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
			break;
		case 4:
			m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
			m_tvCircle2.setBackgroundResource(R.drawable.bg_white_circle);
			m_tvCircle3.setBackgroundResource(R.drawable.bg_white_circle);
			m_tvCircle4.setBackgroundResource(R.drawable.bg_white_circle);
			break;
		}
	}

	/**
	 * '<' deletes one digit, 'X' clears, anything else appends a digit unless four are already
	 * held. Reaching four digits immediately triggers verification, so the user never presses an
	 * enter key for PINs.
	 */
	private void handleKey(Character key){
		soundPlayer.playNow("voices/key_click.mp3");
		switch (key){
		case '<':
			final int iLength = enteredCode.length();
			if (iLength > 0)
				enteredCode.setLength(iLength - 1);
			break;
		case 'X':
			enteredCode.setLength(0);
			break;
		default:
			if (enteredCode.length() == 4) break;
			enteredCode.append(key);
			break;
		}
		updatePinCircles();
		if (enteredCode.length() == 4){
			verifyPin();
		}
	}

	private void checkOpenDoors(){
		// With no open door the keypad shows at once; otherwise app instances are requested under
		// a progress dialog and the reply decides between keypad and arm-anyway dialog.
		boolean bFoundOpen = hasOpenDoor();
		if (!bFoundOpen){
			showKeypad();
		}
		else {
			CommonDialogs.showProgressDialog(getActivity(), false);
			appInstanceManager.requestAppInstances(TAG);
		}
	}

	private void showKeypad(){
		// Set before updateStatusText so later polls no longer overwrite the status line with the
		// mode description.
		keypadVisible = true;
		m_LayoutModes.setVisibility(View.GONE);
		m_ivLogo.setVisibility(View.GONE);
		m_tvModeDetail.setVisibility(View.GONE);
		m_tvKeypadToggle.setVisibility(View.VISIBLE);
		m_tvSoundToggle.setVisibility(View.VISIBLE);
		// Shows whichever entry method useCode currently selects, so a toggle made earlier is
		// kept.
		if (useCode){
			m_KeypadLayoutPassword.setVisibility(View.GONE);
			m_KeypadLayoutCode.setVisibility(View.VISIBLE);
		}
		else {
			m_KeypadLayoutCode.setVisibility(View.GONE);
			m_KeypadLayoutPassword.setVisibility(View.VISIBLE);
		}
		updateStatusText();
	}

	/**
	 * Swaps between PIN pad and password field; leaving the password field hides the soft keyboard
	 * first so it does not stay over the keypad.
	 */
	private void toggleKeypadMode(){
		if (useCode){
			useCode = false;
			m_tvKeypadToggle.setText("\uea83");
			m_KeypadLayoutCode.setVisibility(View.GONE);
			m_KeypadLayoutPassword.setVisibility(View.VISIBLE);
		}
		else {
			hideKeyboard();
			useCode = true;
			m_tvKeypadToggle.setText("\uea82");
			m_KeypadLayoutCode.setVisibility(View.VISIBLE);
			m_KeypadLayoutPassword.setVisibility(View.GONE);
		}
		updateStatusText();
	}

	/**
	 * Only the flag and the icon change; the flag takes effect when sendArmRequest builds the
	 * scene name.
	 */
	private void toggleSound(){
		if (silent){
			silent = false;
			m_tvSoundToggle.setText("\uea85");
		}
		else {
			silent = true;
			m_tvSoundToggle.setText("\uea84");
		}
	}

	private void updateStatusText(){
		final String sType;
		// When the location is already in TEST, the generic prompt is used whatever mode was
		// picked; otherwise the prompt follows the mode field with the same grouping as
		// sendArmRequest.
		final String state = securityManager.getCurrentMode();
		if (useCode){
			sType = getString(R.string.general_code);
		}
		else {
			sType = getString(R.string.general_password);
		}
		if ("TEST".equals(state)){
			m_tvModeStatus.setText(getString(R.string.mode_keypad_default, sType));
		}
		else {
			switch (mode){
			case 1: //Away
			case 2:
				m_tvModeStatus.setText(getString(R.string.mode_keypad_arm, sType));
				break;
			case 3: //Perimeter Arm
			case 4:
				m_tvModeStatus.setText(getString(R.string.mode_keypad_perimeter_arm, sType));
				break;
			case 5: //Test
				m_tvModeStatus.setText(getString(R.string.mode_keypad_system_test, sType));
				break;
			default:
				m_tvModeStatus.setText(getString(R.string.mode_keypad_disarm, sType));
				break;
			}
		}
	};

	/**
	 * The first two failures only count; the third locks entry for 5 seconds and each later one
	 * adds 2 more, e.g. the fourth waits ((4 - 3) * 2 + 5) * 1000 = 7000 ms and the fifth 9000 ms.
	 * The lockout is the progress dialog until lockoutEndTask hides it.
	 */
	private void onFailedAttempt(){
		final int delay;
		failedAttempts++;

		switch (failedAttempts){
		case 0:
		case 1:
		case 2:
			break;
		case 3:
			CommonDialogs.showProgressDialog(context, false);
			requestHandler.postDelayed(lockoutEndTask, 5 * 1000);
			break;
		default:
			delay = (((failedAttempts - 3) * 2) + 5) * 1000;
			CommonDialogs.showProgressDialog(context, false);
			requestHandler.postDelayed(lockoutEndTask, delay);
			break;
		}
	}

	/**
	 * Looks only at connected devices of type 10014 and stops at the first whose doorStatus
	 * parameter is the string "true".
	 */
	private boolean hasOpenDoor(){
		boolean foundOpen = false;
		Iterator<PPDeviceInfoModel> iterator = PPDeviceManager.getInstance().getDevices().iterator();
		PPDeviceInfoModel currentDevice;
		while (iterator.hasNext()){
			currentDevice = iterator.next();
			if ((currentDevice.nDeviceType == 10014) && currentDevice.bConnected){
				Iterator<PPDeviceParameterInfoModel> parameters = currentDevice.getDeviceParameters().iterator();
				PPDeviceParameterInfoModel parameter;
				while (parameters.hasNext()){
					parameter = parameters.next();
					if (parameter.getName().equals("doorStatus") && parameter.getValue().equals("true")){
						foundOpen = true;
						break;
					}
				}
			}
			if (foundOpen) break;
		}
		return foundOpen;
	}

	/**
	 * Keeps the first instance whose bundle contains the given identifier, skipping null bundles;
	 * if none matches, appInstance keeps its previous value.
	 */
	private void findSecurityApp(){
		PPAppInstanceModel instanceModel;
		AppManager instanceManager = AppManager.getInstance();
		List<PPAppInstanceModel> instanceModels = instanceManager.getAppInstances();
		Iterator<PPAppInstanceModel> iterator = instanceModels.iterator();
		while (iterator.hasNext()){
			instanceModel = iterator.next();
			if (instanceModel.bundle == null) continue;
			if (instanceModel.bundle.contains("com.fplss.MyPlaceSecurity")){
				appInstance = instanceModel;
				break;
			}
		}
	}

	/**
	 * Returns null when no instance was found, it has no access list, or no entry matches the
	 * device id.
	 */
	private PPAppAccessesModel findAccess(String deviceId){
		if (appInstance != null){
			if (appInstance.models != null){
				Iterator<PPAppAccessesModel> iterator = appInstance.models.iterator();
				PPAppAccessesModel model;
				while (iterator.hasNext()){
					model = iterator.next();
					if (model.deviceId.equals(deviceId)){
						return model;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns false only when some open door has an access entry that is not excluded; open doors
	 * without any access entry are ignored. On false it also builds a readable list and opens the
	 * arm-anyway dialog, e.g. doors A, B and C give "'A', 'B' and 'C'".
	 */
	private boolean areOpenDevicesExcluded(){
		boolean hasExclude = true;
		PPAppAccessesModel accessesModel;
		PPDeviceInfoModel currentDevice;
		PPDeviceParameterInfoModel parameter;
		int j, openedDeviceCount;
		ArrayList<String> devices = new ArrayList<>();
		Iterator<PPDeviceInfoModel> iterator = PPDeviceManager.getInstance().getDevices().iterator();
		Iterator<PPDeviceParameterInfoModel> parameters;
		//Check for non-excluded, open doors
		while (iterator.hasNext()){
			currentDevice = iterator.next();
			if ((currentDevice.nDeviceType == 10014) && currentDevice.bConnected){
				parameters = currentDevice.getDeviceParameters().iterator();
				while (parameters.hasNext()){
					parameter = parameters.next();
					if (parameter.getName().equals("doorStatus") && parameter.getValue().equals("true")){
						accessesModel = findAccess(currentDevice.sDeviceId);
						if (accessesModel != null){
							if (!accessesModel.excluded) {
								devices.add(currentDevice.sDescription);
								hasExclude = false;
							}
						}
					}
				}
			}
		}
		if (!hasExclude){
			openedDeviceCount = devices.size();
			String devicename;
			StringBuilder builder = new StringBuilder();
			// The last name gets no separator, the one before it gets " and ", and all earlier
			// ones get a comma.
			for (j = 0; j != openedDeviceCount; ++j){
				builder.append(String.format("'%s'", devices.get(j)));
				if (j == (openedDeviceCount - 1)){

				}
				else if (j == (openedDeviceCount - 2)){
					builder.append(" and ");
				}
				else {
					builder.append(", ");
				}
			}
			devicename = builder.toString();
			showArmAnywayDialog(openedDeviceCount, devicename);
		}
		return hasExclude;
	}

	private void showArmAnywayDialog(int deviceCount, String devicename){
		// At most one arm-anyway dialog exists at a time; the field is cleared on either answer or
		// on a failed show so a later check can open a new one.
		if (armAnywayDialog == null){
			try {
				armAnywayDialog = new PPArmAnywayDialogFragment();
				armAnywayDialog.setRetainInstance(true);
				armAnywayDialog.setDeviceInfo(deviceCount, devicename);
				armAnywayDialog.setListener(new PPArmAnywayDialogFragment.ArmAnywayListener() {
					@Override
					public void onCancel(){
						armAnywayDialog = null;
						if ((dialog != null) && (confirmOnOpen)) {
							dialog.dismiss();
							dialog = null;
						}
					}
					@Override
					public void onArm(){
						// The keypad may have been dismissed while this dialog was up, so code
						// entry is shown only if it still exists.
						if (dialog != null){
							showKeypad();
						}
						armAnywayDialog = null;
					}
				});
				armAnywayDialog.show(getFragmentManager(), "PPArmAnywayDialogFragment");
			}
			catch(Exception e){
				armAnywayDialog = null;
				e.printStackTrace();
			}
		}
	}

	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the password field's window token because that field is the one that raises the
		// soft keyboard.
		inputManager.hideSoftInputFromWindow(m_etPassword.getWindowToken(), 0);
	}

	private void dismissDialog(){
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Shakes the given view, vibrates for 500 ms and clears the entered code through handleKey,
	 * which also plays a key click and resets the circles.
	 */
	public void shakeOnError(View v) {
		final Animation shake = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.shake);
		v.startAnimation(shake);
		final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500);
		handleKey('X');
	}

	private Runnable refreshUserInfoTask = new Runnable(){
		@Override
		public void run() {
			securityManager.requestUserInfo(TAG, null, null);
		}
	};

	private Runnable refreshDeviceListTask = new Runnable() {
		public void run() {
			deviceManager.requestDevices(TAG);
		}
	};

	private Runnable checkOpenDoorsTask = new Runnable(){
		@Override
		public void run(){
			// The check is posted with a delay, so it is skipped if the keypad was dismissed in
			// the meantime.
			if (dialog != null) {
				checkOpenDoors();
			}
		}
	};

	private Runnable lockoutEndTask = new Runnable() {
		public void run() {
			CommonDialogs.hideProgressDialog();
		}
	};

	/**
	 * Accepts 0, 1, 4 and 5 and marks the mode as chosen so onCreateDialog skips the picker; any
	 * other value resets to 0 without marking it, leaving the picker shown. Must be called before
	 * the dialog is created to have that effect.
	 */
	public void setMode(int mode){
		switch (mode){
		case 0: //Disarm
		case 1: //Away
		case 4: //Stay
		case 5: //Test
			this.mode = mode;
			modeSelected = true;
			break;
		default:
			this.mode = 0;
			break;
		}
	}

	View.OnClickListener keypadClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.keypad_0: 
				handleKey('0');
				break;
			case R.id.keypad_1: 
				handleKey('1');
				break;
			case R.id.keypad_2: 
				handleKey('2');
				break;
			case R.id.keypad_3: 
				handleKey('3');
				break;
			case R.id.keypad_4: 
				handleKey('4');
				break;
			case R.id.keypad_5: 
				handleKey('5');
				break;
			case R.id.keypad_6: 
				handleKey('6');
				break;
			case R.id.keypad_7: 
				handleKey('7');
				break;
			case R.id.keypad_8: 
				handleKey('8');
				break;
			case R.id.keypad_9: 
				handleKey('9');
				break;
			case R.id.keypad_back:
				handleKey('<');
				break;
			case R.id.keypad_clear:
				handleKey('X');
				break;
			// Home and test go straight to code entry, while away and stay first check for open
			// doors.
			case R.id.iv_mode_home:
				mode = 0;
				showKeypad();
				break;
			case R.id.iv_mode_away:
				mode = 1;
				checkOpenDoors();
				break;
			case R.id.iv_mode_stay:
				mode = 4;
				checkOpenDoors();
				break;
			case R.id.iv_mode_test:
				mode = 5;
				showKeypad();
				break;
			case R.id.tv_back:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case R.id.tv_keypad_toggle:
				toggleKeypadMode();
				break;
			case R.id.tv_sound_toggle:
				toggleSound();
				break;
			case R.id.tv_okay:
				verifyPassword();
				break;
			default:
				break;
			}
		}
	};
}
