/*
 * A full-screen four-digit keypad that lets the user create a numeric or duress code by entering
 * it twice. Each tap goes to onKeyPressed, which edits the shared inputCode buffer and redraws the
 * four progress circles. At four digits it hands off to onCodeEntered, where step and firstCode
 * record whether this is the first entry or the confirming one. A matching pair is written through
 * SettingsManager, and the replies come back to onRequestSuccess or onRequestFailure through the
 * ResponseHandler, which is registered in onResume and removed in onPause. In the setup flow, a
 * second property update moves the setup marker on before the settings screen opens.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.appaccess.KeypadSoundManager;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPMonitorInputCodeActivity extends Activity implements ResponseListener {
    private static final String TAG = PPMonitorInputCodeActivity.class.getSimpleName();
    @BindView(R.id.circle_1)
    TextView m_tvCircle1;
    @BindView(R.id.circle_2)
    TextView m_tvCircle2;
    @BindView(R.id.circle_3)
    TextView m_tvCircle3;
    @BindView(R.id.circle_4)
    TextView m_tvCircle4;
    @BindView(R.id.keypad_1)
    View m_tvKeypad1;
    @BindView(R.id.keypad_2)
    View m_tvKeypad2;
    @BindView(R.id.keypad_3)
    View m_tvKeypad3;
    @BindView(R.id.keypad_4)
    View m_tvKeypad4;
    @BindView(R.id.keypad_5)
    View m_tvKeypad5;
    @BindView(R.id.keypad_6)
    View m_tvKeypad6;
    @BindView(R.id.keypad_7)
    View m_tvKeypad7;
    @BindView(R.id.keypad_8)
    View m_tvKeypad8;
    @BindView(R.id.keypad_9)
    View m_tvKeypad9;
    @BindView(R.id.tv_keypad_clear)
    TextView m_tvKeypadClear;
    @BindView(R.id.keypad_0)
    View m_tvKeypad0;
    @BindView(R.id.tv_keypad_back)
    TextView m_tvKeypadBack;
    @BindView(R.id.keypad_back)
    View m_keypadBack;
    @BindView(R.id.keypad_clear)
    View m_keypadClear;
    @BindView(R.id.tv_input_code_title)
    TextView m_tvTitle;
    @BindView(R.id.tv_input_code_tip)
    TextView m_tvTip;
    private StringBuilder inputCode;
    // 1 = numeric code, otherwise duress code
    private int codeType = 1;
    // 0 = first entry, 1 = repeated entry for confirmation
    private int step = 0;
    /**
     * Holds the step-0 entry that the confirming entry must equal; it is overwritten whenever a
     * first entry reaches four digits, even one that is then rejected.
     */
    private String firstCode = null;
    /**
     * Read from the launching intent. When true, the activity registers with PresenceManager and
     * goNext opens the settings screen instead of only closing.
     */
    private boolean isSetup = false;
    /**
     * Set by saveCode so that onRequestSuccess can tell the reply to the code update (reqid 203)
     * from the later reply to the setup-marker update, which arrives with the same reqid.
     */
    private boolean isSaving = false;
    private SettingsManager settingsManager = SettingsManager.getInstance();
    private PresenceManager presenceManager = PresenceManager.getInstance();
    /**
     * Passes SettingsManager replies to this activity's onRequestSuccess and onRequestFailure; it
     * is registered under TAG in onResume and unregistered in onPause.
     */
    private ResponseHandler responseHandler = new ResponseHandler(this);
    /**
     * Maps each keypad view id to a character: digits map to themselves, '<' means backspace and
     * 'X' means clear; any other id is ignored.
     */
    private View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.keypad_0:
                    onKeyPressed(Character.valueOf('0'));
                    break;
                case R.id.keypad_1:
                    onKeyPressed(Character.valueOf('1'));
                    break;
                case R.id.keypad_2:
                    onKeyPressed(Character.valueOf('2'));
                    break;
                case R.id.keypad_3:
                    onKeyPressed(Character.valueOf('3'));
                    break;
                case R.id.keypad_4:
                    onKeyPressed(Character.valueOf('4'));
                    break;
                case R.id.keypad_5:
                    onKeyPressed(Character.valueOf('5'));
                    break;
                case R.id.keypad_6:
                    onKeyPressed(Character.valueOf('6'));
                    break;
                case R.id.keypad_7:
                    onKeyPressed(Character.valueOf('7'));
                    break;
                case R.id.keypad_8:
                    onKeyPressed(Character.valueOf('8'));
                    break;
                case R.id.keypad_9:
                    onKeyPressed(Character.valueOf('9'));
                    break;
                case R.id.keypad_back:
                    onKeyPressed(Character.valueOf('<'));
                    break;
                case R.id.keypad_clear:
                    onKeyPressed(Character.valueOf('X'));
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_monitor_keypad_code);
        // Binding must come after setContentView so the layout's views exist to be looked up, and
        // before initViews, which uses them.
        ButterKnife.bind(this);
        Intent intent = this.getIntent();
        this.isSetup = intent.getBooleanExtra("PLACE_KEY_IS_SETUP", false);
        // When the extras are missing, the defaults give a non-setup flow that enters a numeric
        // code (type 1).
        this.codeType = intent.getIntExtra("PLACE_KEY_INPUT_CODE", 1);
        if (this.isSetup) {
            // Registering here lets goNext close this activity together with the rest of the setup
            // flow through finishAllActivities.
            this.presenceManager.registerActivity(this);
        }
        this.initViews();
        // checkDifferentFromOtherCode reads these user properties. The progress dialog opened next
        // stays up until a success with reqid 201 or any failure hides it.
        this.settingsManager.requestUserProperties(TAG);
        this.showProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterHandler in onPause, using the same TAG key.
        this.settingsManager.registerHandler(this.responseHandler, PPMonitorInputCodeActivity.TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.settingsManager.unregisterHandler(PPMonitorInputCodeActivity.TAG);
    }

    private void initViews() {
        // The back and clear labels show glyphs from the app's icon font rather than plain text.
        this.m_tvKeypadBack.setTypeface(PPApp.iconTypeface);
        this.m_tvKeypadBack.setText("\uea0b");
        this.m_tvKeypadClear.setTypeface(PPApp.iconTypeface);
        this.m_tvKeypadClear.setText("\uea35");
        // Any codeType other than 1 is treated as the duress code, for the title and the tip
        // alike.
        this.m_tvTitle.setText(this.codeType == 1 ? R.string.place_monitor_numeric_code : R.string.place_monitor_duress_code);
        this.m_tvTip.setText(this.codeType == 1 ? R.string.place_monitor_numericcode_create_tip : R.string.place_monitor_duresscode_create_tip);
        // The buffer is created only once, so calling initViews again would keep any digits
        // already entered.
        if (this.inputCode == null) {
            this.inputCode = new StringBuilder();
        }

        this.m_tvKeypad0.setOnClickListener(this.keypadClickListener);
        this.m_tvKeypad1.setOnClickListener(this.keypadClickListener);
        this.m_tvKeypad2.setOnClickListener(this.keypadClickListener);
        this.m_tvKeypad3.setOnClickListener(this.keypadClickListener);
        this.m_tvKeypad4.setOnClickListener(this.keypadClickListener);
        this.m_tvKeypad5.setOnClickListener(this.keypadClickListener);
        this.m_tvKeypad6.setOnClickListener(this.keypadClickListener);
        this.m_tvKeypad7.setOnClickListener(this.keypadClickListener);
        this.m_tvKeypad8.setOnClickListener(this.keypadClickListener);
        this.m_tvKeypad9.setOnClickListener(this.keypadClickListener);
        // The back and clear listeners go on the container views, not on their icon labels.
        this.m_keypadBack.setOnClickListener(this.keypadClickListener);
        this.m_keypadClear.setOnClickListener(this.keypadClickListener);
    }

    /**
     * Closes the screen without saving anything; any digits typed so far are discarded.
     */
    public void onMonitorInputCodeBackClicked(View v) {
        this.finish();
    }

    private void onKeyPressed(Character key) {
        KeypadSoundManager.getInstance().playNow("voices/key_click.mp3");
        switch (key.charValue()) {
            case '<':
                int length = this.inputCode.length();
                // Backspace on an empty buffer does nothing.
                if (length > 0) {
                    this.inputCode.setLength(length - 1);
                }
                break;
            case 'X':
                this.inputCode.setLength(0);
                break;
            default:
                // Digits are ignored once four are held, which caps the buffer at four characters.
                if (this.inputCode.length() != 4) {
                    this.inputCode.append(key);
                }
                break;
        }

        this.updateCircles();
        // Runs after every key. A digit that fills the fourth position leads here, for example the
        // '4' that completes 1234.
        if (this.inputCode.length() == 4) {
            this.onCodeEntered();
        }

    }

    /**
     * Fills one circle per entered digit and leaves the rest outlined; for example, length 2 fills
     * circles 1 and 2 and outlines 3 and 4. Other lengths would leave the circles unchanged, but
     * the cap in onKeyPressed keeps the length between 0 and 4.
     */
    private void updateCircles() {
        int length = this.inputCode.length();
        switch (length) {
            case 0:
                this.m_tvCircle1.setBackgroundResource(R.drawable.bg_black_outline_circle);
                this.m_tvCircle2.setBackgroundResource(R.drawable.bg_black_outline_circle);
                this.m_tvCircle3.setBackgroundResource(R.drawable.bg_black_outline_circle);
                this.m_tvCircle4.setBackgroundResource(R.drawable.bg_black_outline_circle);
                break;
            case 1:
                this.m_tvCircle1.setBackgroundResource(R.drawable.bg_black_circle);
                this.m_tvCircle2.setBackgroundResource(R.drawable.bg_black_outline_circle);
                this.m_tvCircle3.setBackgroundResource(R.drawable.bg_black_outline_circle);
                this.m_tvCircle4.setBackgroundResource(R.drawable.bg_black_outline_circle);
                break;
            case 2:
                this.m_tvCircle1.setBackgroundResource(R.drawable.bg_black_circle);
                this.m_tvCircle2.setBackgroundResource(R.drawable.bg_black_circle);
                this.m_tvCircle3.setBackgroundResource(R.drawable.bg_black_outline_circle);
                this.m_tvCircle4.setBackgroundResource(R.drawable.bg_black_outline_circle);
                break;
            case 3:
                this.m_tvCircle1.setBackgroundResource(R.drawable.bg_black_circle);
                this.m_tvCircle2.setBackgroundResource(R.drawable.bg_black_circle);
                this.m_tvCircle3.setBackgroundResource(R.drawable.bg_black_circle);
                this.m_tvCircle4.setBackgroundResource(R.drawable.bg_black_outline_circle);
                break;
            case 4:
                this.m_tvCircle1.setBackgroundResource(R.drawable.bg_black_circle);
                this.m_tvCircle2.setBackgroundResource(R.drawable.bg_black_circle);
                this.m_tvCircle3.setBackgroundResource(R.drawable.bg_black_circle);
                this.m_tvCircle4.setBackgroundResource(R.drawable.bg_black_circle);
                break;
        }

    }

    /**
     * Step 0 stores the entry and, if it differs from the other code type, asks for a repeat. Step
     * 1 saves when the repeat matches and otherwise goes back to step 0. For example, 1234 then
     * 1234 saves 1234, while 1234 then 1243 shows the mismatch toast and asks for a new first
     * entry.
     */
    private void onCodeEntered() {
        if (this.step == 0) {
            this.firstCode = this.inputCode.toString();
            if (this.checkDifferentFromOtherCode()) {
                ++this.step;
                if (this.codeType == 1) {
                    this.m_tvTip.setText(R.string.place_monitor_repeat_numeric);
                } else {
                    this.m_tvTip.setText(R.string.place_monitor_repeat_duress);
                }
            }

            // The buffer is cleared even when the entry was rejected, so the user redoes the same
            // step with empty circles.
            this.inputCode.setLength(0);
            this.updateCircles();
        } else {
            String s = this.inputCode.toString();
            if (s.equals(this.firstCode)) {
                // The buffer is not cleared here, so it still holds the confirmed code when
                // saveCode sends it.
                this.saveCode();
            } else {
                this.step = 0;
                this.inputCode.setLength(0);
                this.updateCircles();
                this.m_tvTip.setText(this.codeType == 1 ? R.string.place_monitor_numericcode_create_tip : R.string.place_monitor_duresscode_create_tip);
                Toast.makeText(this, R.string.place_monitor_input_code_match_tip, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Reads the stored code of the opposite type and rejects the entry if the two are equal,
     * showing a toast and keeping step at 0. A missing stored code (null) never equals the entry,
     * so it counts as different.
     */
    private boolean checkDifferentFromOtherCode() {
        String otherCode = null;
        if (this.codeType == 1) {
            otherCode = this.settingsManager.getUserProperty("ppc.api.duressCode");
        } else {
            otherCode = this.settingsManager.getUserProperty("ppc.api.numericCode");
        }

        boolean result;
        if (this.isSameAsCurrent(otherCode)) {
            Toast.makeText(this, this.codeType == 1 ? R.string.place_monitor_numericcode_different_tip : R.string.place_monitor_duresscode_different_tip, Toast.LENGTH_SHORT).show();
            this.step = 0;
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Sends the confirmed code under the property name for its type. Setting isSaving makes the
     * reply start the completion sequence in onRequestSuccess.
     */
    private void saveCode() {
        this.isSaving = true;
        this.settingsManager.updateUserProperty(TAG, this.codeType == 1 ? "numericCode" : "duressCode", this.inputCode.toString());
        this.showProgressDialog();
    }

    private boolean isSameAsCurrent(String otherCode) {
        String currentCode = this.inputCode.toString();
        return currentCode.equals(otherCode);
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        // reqid 201 only closes the dialog opened in onCreate, reqid 203 drives the save sequence,
        // and other ids are ignored.
        if (reqid == 201) {
            this.hideProgressDialog();
        } else if (reqid == 203) {
            // With isSaving set, this is the reply to the code update. At setup step 7 or lower,
            // isSaving is cleared and the marker update is sent, so its own 203 reply lands in the
            // else branch below. For example, setup step 5 produces two replies, while step 9
            // produces one that goes straight to goNext.
            if (this.isSaving) {
                // After saving the code, advance the OOBE marker to 8 if it is not there yet
                if (AppConfig.getInstance().getPrefs().getSetupStep() <= 7) {
                    this.isSaving = false;
                    this.settingsManager.updateUserProperty(TAG, "user-proSecurity.OOBEMarker", String.valueOf(8));
                } else {
                    this.hideProgressDialog();
                    this.goNext();
                }
            } else {
                // Any reqid 203 reply that arrives while isSaving is false records setup step 8
                // locally and leaves the screen.
                this.hideProgressDialog();
                AppConfig.getInstance().getPrefs().setSetupStep(8);
                this.goNext();
            }
        }

    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // Only the dialog is removed. Step and the buffer stay as they were, and isSaving stays
        // set if the save request failed.
        this.hideProgressDialog();
    }

    /**
     * In the setup flow, the settings screen is started first, and then finishAllActivities closes
     * the activities registered with PresenceManager, including this one.
     */
    private void goNext() {
        if (this.isSetup) {
            Intent intent = new Intent();
            intent.setClass(this, PPMonitorSettingActivity.class);
            this.startActivity(intent);
            PresenceManager.getInstance().finishAllActivities();
        } else {
            this.finish();
        }

    }

    /**
     * Closes any dialog already showing before opening a new one, so a second call replaces the
     * dialog instead of adding another.
     */
    private void showProgressDialog() {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        CommonDialogs.showProgressDialog(this, false);
    }

    /**
     * Does nothing when no dialog is showing.
     */
    private void hideProgressDialog() {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

    }
}
