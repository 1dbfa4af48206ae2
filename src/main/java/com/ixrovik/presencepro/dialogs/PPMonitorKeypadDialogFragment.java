/*
 * Shows a full-screen dialog that unlocks only on a correct four-digit code or the account
 * password. When attached, it registers one response handler with the session and settings
 * singletons and requests user properties; a successful reply stores the numeric and duress codes
 * locally. Every tap goes through one click listener: digit keys build pinInput through
 * handleKeyPress, which redraws four indicator circles and checks the code once four digits are
 * in. Success stamps the unlock time, calls the Resettable listener and dismisses; failure plays a
 * sound, shakes, vibrates, clears the input and from the third miss on shows a progress dialog for
 * a growing delay. setMode and enableModeKeypad only change the layout if called before
 * onCreateDialog reads their flags.
 */
package com.ixrovik.presencepro.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.util.PreferenceStore;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.List;

public class PPMonitorKeypadDialogFragment extends DialogFragment implements ResponseListener {

	public static final String TAG = PPMonitorKeypadDialogFragment.class.getSimpleName();

	private Context context;

	@BindView(R.id.et_password) TextView m_etPassword;

	@BindView(R.id.tv_keypad_back) TextView m_KeypadBackIcon;
	@BindView(R.id.tv_keypad_clear) TextView m_KeypadClearIcon;
	@BindView(R.id.tv_keypad_toggle) TextView m_tvKeypadToggle;
	@BindView(R.id.tv_sound_toggle) TextView m_tvSoundToggle;

	@BindView(R.id.layout_keypad) RelativeLayout m_KeypadLayout;
	@BindView(R.id.layout_code) View m_KeypadLayoutCode;
	@BindView(R.id.layout_password) View m_KeypadLayoutPassword;

	@BindView(R.id.circle_1) TextView m_tvCircle1;
	@BindView(R.id.circle_2) TextView m_tvCircle2;
	@BindView(R.id.circle_3) TextView m_tvCircle3;
	@BindView(R.id.circle_4) TextView m_tvCircle4;

	@BindView(R.id.tv_email) TextView m_tvEmail;
	@BindView(R.id.tv_okay) TextView m_tvOkay;
	@BindView(R.id.tv_title) TextView m_tvTitle;
	@BindView(R.id.tv_back) TextView m_tvBack;

	@BindView(R.id.keypad_1) View m_tvKeypad1;
	@BindView(R.id.keypad_2) View m_tvKeypad2;
	@BindView(R.id.keypad_3) View m_tvKeypad3;
	@BindView(R.id.keypad_4) View m_tvKeypad4;
	@BindView(R.id.keypad_5) View m_tvKeypad5;
	@BindView(R.id.keypad_6) View m_tvKeypad6;
	@BindView(R.id.keypad_7) View m_tvKeypad7;
	@BindView(R.id.keypad_8) View m_tvKeypad8;
	@BindView(R.id.keypad_9) View m_tvKeypad9;
	@BindView(R.id.keypad_clear) View m_tvKeypadClear;
	@BindView(R.id.keypad_0) View m_tvKeypad0;
	@BindView(R.id.keypad_back) View m_tvKeypadBack;

	private Resettable listener;

	/**
	 * One handler receives callbacks from both singletons; registerCallbacks and
	 * unregisterCallbacks pair it with them under TAG.
	 */
	private final UserSession securityModeManager = UserSession.getInstance();
	private final SettingsManager apiConfig = SettingsManager.getInstance();
	private final ResponseHandler apiResponseHandler = new ResponseHandler(this);

	private KeypadSoundManager soundPlayer = KeypadSoundManager.getInstance();

	/**
	 * Digits typed so far, at most four; created on first registration and kept across later ones.
	 */
	private StringBuilder pinInput;
	private Dialog dialog = null;

	private int mode = 0;
	/**
	 * When true, onCreateDialog applies updateKeypadVisibility; set by enableModeKeypad or by
	 * setMode with an accepted value.
	 */
	private boolean modeLocked = false;
	private boolean duressTriggered = false;
	private boolean soundMuted = false;
	/**
	 * True shows the digit keypad, false the password field; flipped by toggleKeypadMode.
	 */
	private boolean showCodeLayout = true;

	/**
	 * Counts misses for onFailedAttempt; nothing in this class lowers it, so delays keep growing
	 * while the fragment lives.
	 */
	private int failedAttempts = 0;

	/**
	 * Runs after the lockout delay and ends it by hiding the progress dialog shown in
	 * onFailedAttempt.
	 */
	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			CommonDialogs.hideProgressDialog();
		}
	};

	/**
	 * On API 23 and later the framework's onAttach(Context) also calls onAttach(Activity), so the
	 * overload below registers only below API 23 to avoid registering twice.
	 */
	@TargetApi(23)
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		registerCallbacks();
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		if (Build.VERSION.SDK_INT < 23) {
			context = activity;
			registerCallbacks();
		}
	}

	/**
	 * Locks the mode and starts on the password layout; onCreateDialog then hides the toggle, so
	 * the user cannot switch back to digits.
	 */
	public void enableModeKeypad() {
		modeLocked = true;
		showCodeLayout = false;
	}

	public void setUnlockListener(Resettable listener) {
		this.listener = listener;
	}

	/**
	 * Requests user properties at once; the reply arrives in onRequestSuccess, where the 201
	 * branch saves the codes.
	 */
	private void registerCallbacks() {
		securityModeManager.registerHandler(apiResponseHandler, TAG);
		apiConfig.registerHandler(apiResponseHandler, TAG);
		apiConfig.setLogTag(TAG);
		apiConfig.requestUserProperties(TAG);

		// The null check keeps a second registration from wiping digits already typed.
		if (pinInput == null) {
			pinInput = new StringBuilder();
		}
	}

	private void unregisterCallbacks() {
		securityModeManager.unregisterHandler(TAG);
		apiConfig.unregisterHandler(TAG);
	}

	/**
	 * Builds the window, binds views, sets icon glyphs and routes every button to
	 * keypadClickListener. Views exist only after ButterKnife.bind, so all view setup must follow
	 * it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.keypad_monitor_identity);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

		ButterKnife.bind(this, dialog);

		m_KeypadBackIcon.setTypeface(PPApp.iconTypeface);
		m_KeypadBackIcon.setText("\uea0b");

		m_KeypadClearIcon.setTypeface(PPApp.iconTypeface);
		m_KeypadClearIcon.setText("\uea35");

		m_tvKeypadToggle.setTypeface(PPApp.iconTypeface);
		m_tvKeypadToggle.setText("\uea82");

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

		// Shows the stored user name as the account the password belongs to.
		m_tvEmail.setText(AppConfig.getInstance().getPrefs().getUserName());

		updateBackground();

		if(modeLocked) {
			updateKeypadVisibility();
		}

		// Only reached after enableModeKeypad, because setMode leaves showCodeLayout true.
		if(!showCodeLayout && modeLocked) {
			m_tvKeypadToggle.setVisibility(View.GONE);
		}

		m_tvTitle.setVisibility(View.VISIBLE);
		m_tvBack.setVisibility(View.VISIBLE);

		return dialog;
	}

	/**
	 * Maps a mode label to a background index by substring, checking "test" first; for example
	 * "Away Test" gives 3, not 2, and an unmatched label gives 0. The label must not be null,
	 * since toLowerCase is called on it.
	 */
	private int classifyMode(String mode) {
		String lowerMode = mode.toLowerCase();
		int iMode;

		if ( lowerMode.contains("test") ) {
			iMode = 3;
		} else if ( lowerMode.contains("away") || lowerMode.contains("vacation") ) {
			iMode = 2;
		} else if ( lowerMode.contains("stay") || lowerMode.contains("sleep") ) {
			iMode = 1;
		} else {
			iMode = 0;
		}
		return iMode;
	}

	private void updateBackground() {
		String currentMode = UserSession.getInstance().getModeLabel();
		int iMode = classifyMode(currentMode);

		switch (iMode) {
			case 1: {
				m_KeypadLayout.setBackgroundResource(R.drawable.bg_stay_gradient);
				break;
			}
			case 2: {
				m_KeypadLayout.setBackgroundResource(R.drawable.bg_away_gradient);
				break;
			}
			case 3: {
				m_KeypadLayout.setBackgroundResource(R.drawable.bg_test_gradient);
				break;
			}
			default: {
				m_KeypadLayout.setBackgroundResource(R.drawable.bg_home_gradient);
			}
		}

	}


	/**
	 * With a retained instance, the dismiss message is cleared so destroying the view does not
	 * dismiss the dialog, and the handlers stay registered; otherwise the handlers are released
	 * here.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		} else {
			unregisterCallbacks();
		}

		super.onDestroyView();
	}


	/**
	 * Overwrites a stored code only with a non-empty value that differs from it; a null or empty
	 * value keeps the stored code, so a reply without codes never erases them.
	 */
	public static void savePinCodes(String numeric, String duress) {
		PreferenceStore prefs              = AppConfig.getInstance().getPrefs();
		String          numericCodeSaved = prefs.getNumericCode();
		String duressCodeSaved = prefs.getDuressCode();
		if ( numeric != null && !numeric.isEmpty() && !numeric.equals(numericCodeSaved)) {
				prefs.setNumericCode(numeric);
			}

			if ( duress != null && !duress.isEmpty() && !duress.equals(duressCodeSaved)) {
				prefs.setDuressCode(duress);
			}
		}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
			case 121: {
				break;
			}
			case 201: {
				// Requests user info, then reads both codes from the settings manager and saves
				// them as the offline fallback used by isPinCorrect.
				securityModeManager.requestUserInfo(TAG, null, null);
				String pc = apiConfig.getUserProperty("ppc.api.numericCode");
				String dc = apiConfig.getUserProperty("ppc.api.duressCode");
				Log.d("Morgan", "numeric and duress codes received");
				savePinCodes(pc, dc);
				AppLogger.logDebug(TAG, "REQ_GET_USER_PROPERTIES SUCCESS");
				break;
			}
			default: {
				AppLogger.logError(TAG, "Unhandled success result: " + reqid);
				break;
			}
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
			case 201:
				AppLogger.logError(TAG, "REQ_GET_USER_PROPERTIES FAILURE");
				break;
			default:
				AppLogger.logError(TAG, "Failed on server call: " + reqid);
				break;

		}
	}

	/**
	 * Records the unlock time before notifying the listener, so the listener can already see it,
	 * and then dismisses.
	 */
	private void unlockSuccess() {
		AppConfig.getInstance().getPrefs().setLastUnlockTime(System.currentTimeMillis());
		if (listener != null) {
			listener.reset();
		}
		dismissDialog();
	}

	/**
	 * Ends in shakeView, which clears the typed digits, and then counts the miss.
	 */
	private void unlockFailure() {
		if (!soundMuted) soundPlayer.playQueuedAsync("voices/incorrectcode_en.mp3");
		shakeView(m_KeypadLayout);
		onFailedAttempt();
	}

	/**
	 * Candidates are the settings manager's pin list plus the numeric and duress codes; each code
	 * comes from the server property, or from preferences when that is null or empty. The first
	 * match ends the loop, and a match equal to the duress code also sets duressTriggered. A null
	 * candidate never matches, because equals is called on the typed string.
	 */
	private boolean isPinCorrect() {
		boolean isCorrect = false;
		String tc = pinInput.toString(); // tc stands for "typed code"
		String pc = apiConfig.getUserProperty("ppc.api.numericCode");
		String dc = apiConfig.getUserProperty("ppc.api.duressCode");
		List<String> lstPins = apiConfig.getPinCodes();
		PreferenceStore	prefs = AppConfig.getInstance().getPrefs();

		if(pc == null || pc.isEmpty()){
			pc = prefs.getNumericCode();
		}

		if(dc == null || dc.isEmpty()){
			dc = prefs.getDuressCode();
		}

		// These are appended to the list object that getPinCodes returns.
		lstPins.add(pc);
		lstPins.add(dc);

		for (String sPin : lstPins) {
			if (tc.equals(sPin)) {
				isCorrect = true;
				if (tc.equals(dc)) duressTriggered = true;
					break;
			}
		}


		return isCorrect;
	}

	private void checkEnteredPin() {
		if (isPinCorrect()) {
			unlockSuccess();
		} else {
			unlockFailure();
		}
	}



	/**
	 * An empty typed password or an empty stored password counts as a failure, so two empty values
	 * never unlock.
	 */
	private void checkPassword() {
		String sPass, userPass;
		PreferenceStore prefs = AppConfig.getInstance().getPrefs();
		sPass = m_etPassword.getText().toString();
		userPass = prefs.getPassword();
		if (sPass == null || sPass.length() == 0) {
			unlockFailure();
			return;
		}
		if (userPass == null || userPass.length() == 0) {
			unlockFailure();
			return;
		}
		if (userPass.equals(sPass)) {
			unlockSuccess();
		} else {
			unlockFailure();
		}
	}

	/**
	 * Fills one circle per digit; for example, a length of 2 fills circles 1 and 2 and outlines 3
	 * and 4. Lengths above 4 cannot occur, because handleKeyPress stops appending at four.
	 */
	private void updateCircleIndicators() {
		int iLength = pinInput.length();
		switch (iLength) {
			case 0: {
				m_tvCircle1.setBackgroundResource(R.drawable.bg_white_outline_circle);
				m_tvCircle2.setBackgroundResource(R.drawable.bg_white_outline_circle);
				m_tvCircle3.setBackgroundResource(R.drawable.bg_white_outline_circle);
				m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
				break;
			}
			case 1: {
				m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
				m_tvCircle2.setBackgroundResource(R.drawable.bg_white_outline_circle);
				m_tvCircle3.setBackgroundResource(R.drawable.bg_white_outline_circle);
				m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
				break;
			}
			case 2: {
				m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
				m_tvCircle2.setBackgroundResource(R.drawable.bg_white_circle);
				m_tvCircle3.setBackgroundResource(R.drawable.bg_white_outline_circle);
				m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
				break;
			}
			case 3: {
				m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
				m_tvCircle2.setBackgroundResource(R.drawable.bg_white_circle);
				m_tvCircle3.setBackgroundResource(R.drawable.bg_white_circle);
				m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
				break;
			}
			case 4: {
				m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
				m_tvCircle2.setBackgroundResource(R.drawable.bg_white_circle);
				m_tvCircle3.setBackgroundResource(R.drawable.bg_white_circle);
				m_tvCircle4.setBackgroundResource(R.drawable.bg_white_circle);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 'X' clears, '<' drops one digit (ignored when empty), and any other key appends. The clicks
	 * sound plays before the change unless sound is muted.
	 */
	private void handleKeyPress(Character key) {
		if (!soundMuted) soundPlayer.playNow("voices/key_click.mp3");
		switch (key) {
			case 'X': { // clear
				pinInput.setLength(0);
				break;
			}
			case '<': { // backspace
				int iLength = pinInput.length();
				if (iLength > 0) {
					pinInput.setLength(iLength - 1);
				}
				break;
			}
			default: {
				// do nothing if pin is already 4 digits
				if (pinInput.length() != 4) {
					pinInput.append(key);
				}
				break;
			}
		}
		updateCircleIndicators();
		// On a failure, checkEnteredPin leads through unlockFailure and shakeView to
		// handleKeyPress('X'); that call sees length 0, so it returns without checking again.
		if (pinInput.length() == 4) {
			checkEnteredPin();
		}
	}

	/**
	 * Shows the layout toggle, hides the sound toggle and shows exactly one of the code and
	 * password layouts, chosen by showCodeLayout.
	 */
	private void updateKeypadVisibility() {
		m_tvKeypadToggle.setVisibility(View.VISIBLE);
		m_tvSoundToggle.setVisibility(View.GONE);

		if(showCodeLayout) {
			m_KeypadLayoutPassword.setVisibility(View.GONE);
			m_KeypadLayoutCode.setVisibility(View.VISIBLE);
		} else {
			m_KeypadLayoutCode.setVisibility(View.GONE);
			m_KeypadLayoutPassword.setVisibility(View.VISIBLE);
		}
	}

	private void toggleKeypadMode() {
		if(showCodeLayout) {
			showCodeLayout = false;
			m_tvKeypadToggle.setText("\uea83");
			m_KeypadLayoutCode.setVisibility(View.GONE);
			m_KeypadLayoutPassword.setVisibility(View.VISIBLE);
		} else {
			// The soft keyboard is hidden while the password field is still visible, before that
			// layout is hidden.
			hideKeyboard();
			showCodeLayout = true;
			m_tvKeypadToggle.setText("\uea82");
			m_KeypadLayoutCode.setVisibility(View.VISIBLE);
			m_KeypadLayoutPassword.setVisibility(View.GONE);
		}
	}

	/**
	 * The icon text follows the flag, and both handleKeyPress and unlockFailure check the flag
	 * before playing audio.
	 */
	private void toggleSound() {
		if (soundMuted) {
			soundMuted = false;
			m_tvSoundToggle.setText("\uea85");
		} else {
			soundMuted = true;
			m_tvSoundToggle.setText("\uea84");
		}
	}

	/**
	 * No delay for the first two misses. The third adds 5000 ms; from the fourth the delay is
	 * ((n-3)*2+5)*1000, so miss 4 gives 7000 ms and miss 5 gives 9000 ms. Each delay runs
	 * resetRunnable after it ends.
	 */
	private void onFailedAttempt() {
		failedAttempts++;
		switch (failedAttempts) {
			case 0:
			case 1:
			case 2: {
				break;
			}
			case 3: {
				CommonDialogs.showProgressDialog(context, false);
				apiResponseHandler.postDelayed(resetRunnable, 5000);
				break;
			}
			default: {
				int delay = ((failedAttempts - 3) * 2 + 5) * 1000;
				CommonDialogs.showProgressDialog(context, false);
				apiResponseHandler.postDelayed(resetRunnable, delay);
				break;
			}
		}
	}

	private void dismissDialog() {
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Besides the animation and a 500 ms vibration, this clears the typed digits through the same
	 * path as the clear key.
	 */
	public void shakeView(View v) {
		Animation shake = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.shake);
		v.startAnimation(shake);
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500);
		handleKeyPress('X');
	}


	/**
	 * Sets which security mode is being toggled.
	 */
	public void setMode(int mode) {
		// Accepts 0, 1, 4 and 5 and locks the mode; any other value becomes 0 and leaves
		// modeLocked unchanged.
		switch (mode) {
			case 0:
			case 1:
			case 4:
			case 5: {
				this.mode = mode;
				modeLocked = true;
				break;
			}
			default: {
				this.mode = 0;
				break;
			}
		}
	}

	 /**
	  * Maps each view id to its action; the digit, back and clear keys all pass through
	  * handleKeyPress.
	  */
	 View.OnClickListener keypadClickListener = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 int id = v.getId();
			 switch (id) {
				 case R.id.keypad_back: {
					 handleKeyPress('<');
					 break;
				 }
				 case R.id.keypad_clear: {
					 handleKeyPress('X');
					 break;
				 }
				 case R.id.keypad_0: {
					 handleKeyPress('0');
					 break;
				 }
				 case R.id.keypad_1: {
					 handleKeyPress('1');
					 break;
				 }
				 case R.id.keypad_2: {
					 handleKeyPress('2');
					 break;
				 }
				 case R.id.keypad_3: {
					 handleKeyPress('3');
					 break;
				 }
				 case R.id.keypad_4: {
					 handleKeyPress('4');
					 break;
				 }
				 case R.id.keypad_5: {
					 handleKeyPress('5');
					 break;
				 }
				 case R.id.keypad_6: {
					 handleKeyPress('6');
					 break;
				 }
				 case R.id.keypad_7: {
					 handleKeyPress('7');
					 break;
				 }
				 case R.id.keypad_8: {
					 handleKeyPress('8');
					 break;
				 }
				 case R.id.keypad_9: {
					 handleKeyPress('9');
					 break;
				 }
				 case R.id.tv_okay: {
					 checkPassword();
					 break;
				 }
				 // Setting the unlock time to 0 and dismissing without calling the listener leaves
				 // the app locked.
				 case R.id.tv_back: {
					 AppConfig.getInstance().getPrefs().setLastUnlockTime(0);
					 if (dialog != null) {
						 dialog.dismiss();
					 }
					 break;
				 }
				 // The mode cases set a value among those setMode accepts and then redraw the
				 // layouts.
				 case R.id.iv_mode_away: {
					 mode = 1;
					 updateKeypadVisibility();
					 break;
				 }
				 case R.id.iv_mode_stay: {
					 mode = 4;
					 updateKeypadVisibility();
					 break;
				 }
				 case R.id.iv_mode_test: {
					 mode = 5;
					 updateKeypadVisibility();
					 break;
				 }
				 case R.id.iv_mode_home: {
					 mode = 0;
					 updateKeypadVisibility();
					 break;
				 }
				 case R.id.tv_keypad_toggle: {
					 toggleKeypadMode();
					 break;
				 }
				 case R.id.tv_sound_toggle: {
					 toggleSound();
					 break;
				 }
			 }
		 }
	 };

	/**
	 * Needs an attached activity, because getActivity() supplies the input method service.
	 */
	private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(m_etPassword.getWindowToken(), 0);
    }

}
