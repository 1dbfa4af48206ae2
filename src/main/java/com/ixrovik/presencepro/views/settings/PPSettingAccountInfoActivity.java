/*
 * Implements the account settings screen, where the user edits email, names, phone, password, time
 * format, time zone and anonymous messaging. initViews binds the views and asks UserSession for
 * the user's info. Service results come back through onRequestSuccess and onRequestFailure,
 * switched on request id, and these chain further requests: user info leads to the "user-time"
 * property, which leads to software subscriptions. Edits pass through validateAndSave to
 * submitUpdate, and the update-success branch commits them locally. The mirrored string fields,
 * changingPassword and saveAfterCheck are shared across these paths, and the handler registration
 * keyed by TAG follows onResume and onPause.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.rules.PPRuleTimeZoneActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.MonitorService;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Serves as its own ResponseListener. responseHandler is built around this instance and registered
 * with the three services under TAG, so their results reach the two callback methods below.
 */
public class PPSettingAccountInfoActivity extends Activity implements ResponseListener {
    private static final String TAG = PPSettingAccountInfoActivity.class.getSimpleName();
    private PPUserInfoModel userInfoModel;
    private LinearLayout backgroundLayout;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    /**
     * Accepts any text of eight or more characters with no line terminator. "abcdefgh" matches;
     * "abc1234", with seven characters, does not.
     */
    private Pattern passwordPattern = Pattern.compile("^.{8,}$");
    private RelativeLayout mailLayout = null;
    private RelativeLayout firstNameLayout = null;
    private RelativeLayout lastNameLayout = null;
    private RelativeLayout passwordLayout = null;
    private RelativeLayout newPasswordLayout = null;
    private RelativeLayout oldPasswordLayout = null;
    private RelativeLayout againPasswordLayout = null;
    private RelativeLayout emailCancelLayout = null;
    private RelativeLayout firstNameCancelLayout = null;
    private RelativeLayout lastNameCancelLayout = null;
    private RelativeLayout phoneCancelLayout = null;
    private RelativeLayout timezoneLayout = null;
    private RelativeLayout timeFormatLayout = null;
    private RelativeLayout messagingLayout = null;
    private LinearLayout newPasswordGroup = null;
    private EditText emailEdit = null;
    private EditText firstNameEdit = null;
    private EditText lastNameEdit = null;
    private EditText phoneEdit = null;
    private EditText oldPasswordEdit = null;
    private EditText newPasswordEdit = null;
    private EditText againPasswordEdit = null;
    private TextView timeFormatText = null;
    private TextView timezoneText = null;
    private TextView messagingStatusText = null;
    private Button cancelButton = null;
    private Button saveButton = null;
    private ToggleButton anonymousToggle = null;
    private ToggleButton anonymousDialogToggle = null;
    private TextView emailIcon = null;
    private TextView firstNameIcon = null;
    private TextView lastNameIcon = null;
    private TextView phoneIcon = null;
    private TextView timezoneIcon = null;
    private TextView timeFormatIcon = null;
    private TextView passwordIcon = null;
    private ImageView emailCancelIcon = null;
    private ImageView firstNameCancelIcon = null;
    private ImageView lastNameCancelIcon = null;
    private ImageView phoneCancelIcon = null;
    /**
     * Holds values copied from the edit fields. validateAndSave and hasChanges re-read the fields
     * before using them, so between those calls these may lag behind the screen.
     */
    private String password = null;
    private String oldPassword = null;
    private String newPassword = null;
    private String email = null;
    private String firstName = null;
    private String lastName = null;
    private String phoneNumber = null;
    private String timezoneId = null;
    /**
     * Stays null until one of the anonymous toggles is clicked, and submitUpdate sends it as it
     * stands.
     */
    private String anonymousValue = null;
    private PPUserModel userModel = null;
    /**
     * Set when the password row is tapped and cleared only in the update-success branch. While
     * set, validateAndSave runs the password checks, and cancel or back always goes through the
     * save prompt.
     */
    private boolean changingPassword = false;
    /**
     * The three services are process-wide singletons from getInstance. This screen attaches to
     * them with the same TAG in register and unregister calls.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    private final UserSession userService = UserSession.getInstance();
    private final SettingsManager propertyService = SettingsManager.getInstance();
    private final MonitorService locationService = MonitorService.getInstance();
    /**
     * Set only by the confirm-save dialog. In the update-success branch it makes the activity
     * finish when no new password was entered.
     */
    private boolean saveAfterCheck = false;
    /**
     * 0 means 12-hour and 1 means 24-hour, matching the item order in showTimeFormatDialog and the
     * values set by updateTimeFormat.
     */
    private int timeFormatIndex = 0;
    /**
     * Assigned in onCreate and used to build dialogs and intents from inside anonymous listeners.
     */
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if this call
        // comes after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_account_info);
        context = this;

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches from all three services while the screen is not in the foreground. onResume
        // re-attaches, so results that arrive while another activity is on top are not delivered
        // here.
        userService.unregisterHandler(TAG);
        propertyService.unregisterHandler(TAG);
        locationService.unregisterHandler(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        userService.registerHandler(responseHandler, TAG);
        propertyService.registerHandler(responseHandler, TAG);
        locationService.registerHandler(responseHandler, TAG);
    }

    /**
     * Binds every view, sets up the password fields, icon glyphs and listeners, then shows a
     * progress dialog and requests the user info. That response fills the fields through
     * populateUserInfo.
     */
    public void initViews() {
        // One masking instance is shared by the old, new and repeat password fields so their
        // characters are hidden.
        PasswordTransformationMethod PassWtm = new PasswordTransformationMethod();
        mailLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_mail);
        emailEdit = (EditText) findViewById(R.id.et_account_email);
        // Prefills the email from the stored user name before server data arrives. The selection
        // call puts the cursor after the last character.
        emailEdit.setText(PPApp.dataStore.getUserName());
        emailEdit.setSelection(emailEdit.length());
        firstNameLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_firstname);
        firstNameEdit = (EditText) findViewById(R.id.et_account_firstname);
        lastNameLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_lastname);
        lastNameEdit = (EditText) findViewById(R.id.et_account_lastname);
        phoneEdit = (EditText) findViewById(R.id.et_account_phonenumber);
        timeFormatLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_timeformat);
        timeFormatLayout.setBackgroundResource(R.drawable.list_bg_bottom);
        timezoneLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_timezone);
        timezoneLayout.setBackgroundResource(R.drawable.list_bg_top);
        messagingStatusText = (TextView) findViewById(R.id.tv_messaging_status);
        timeFormatText = (TextView) findViewById(R.id.tv_account_timeformat);
        timezoneText = (TextView) findViewById(R.id.tv_account_timezone);
        passwordLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_pw);
        passwordLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);
        oldPasswordLayout = (RelativeLayout) findViewById(R.id.layout_old_pw);
        oldPasswordEdit = (EditText) findViewById(R.id.et_old_pw);
        oldPasswordEdit.setHint(R.string.account_old_pw);
        oldPasswordEdit.setTransformationMethod(PassWtm);
        oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordLayout = (RelativeLayout) findViewById(R.id.layout_new_pw);
        newPasswordEdit = (EditText) findViewById(R.id.et_new_pw);
        newPasswordEdit.setHint(R.string.account_new_pw);
        newPasswordEdit.setTransformationMethod(PassWtm);
        newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        againPasswordLayout = (RelativeLayout) findViewById(R.id.layout_again_pw);
        againPasswordEdit = (EditText) findViewById(R.id.et_again_pw);
        againPasswordEdit.setHint(R.string.account_again_pw);
        againPasswordEdit.setTransformationMethod(PassWtm);
        againPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        emailCancelLayout = (RelativeLayout) findViewById(R.id.layout_email_cancel);
        emailCancelIcon = (ImageView) findViewById(R.id.iv_email_cancel);
        firstNameCancelLayout = (RelativeLayout) findViewById(R.id.layout_firstname_cancel);
        lastNameCancelLayout = (RelativeLayout) findViewById(R.id.layout_lastname_cancel);
        phoneCancelLayout = (RelativeLayout) findViewById(R.id.layout_phonenumber_cancel);
        messagingLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_messaging);
        messagingLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);
        firstNameCancelIcon = (ImageView) findViewById(R.id.iv_firstname_cancel);
        lastNameCancelIcon = (ImageView) findViewById(R.id.iv_lastname_cancel);
        phoneCancelIcon = (ImageView) findViewById(R.id.iv_phonenumber_cancel);
        emailIcon = (TextView) findViewById(R.id.iv_email);
        emailIcon.setTypeface(PPApp.iconTypeface);
        // Each icon TextView draws one glyph from the app's icon typeface, so the text must be set
        // after the typeface.
        emailIcon.setText("\uea3d");
        firstNameIcon = (TextView) findViewById(R.id.iv_firstname);
        firstNameIcon.setTypeface(PPApp.iconTypeface);
        firstNameIcon.setText("\uea04");
        lastNameIcon = (TextView) findViewById(R.id.iv_lastname);
        lastNameIcon.setTypeface(PPApp.iconTypeface);
        lastNameIcon.setText("\uea04");
        phoneIcon = (TextView) findViewById(R.id.iv_phonenumber);
        phoneIcon.setTypeface(PPApp.iconTypeface);
        phoneIcon.setText("\uea47");
        timezoneIcon = (TextView) findViewById(R.id.iv_timezone);
        timezoneIcon.setTypeface(PPApp.iconTypeface);
        timezoneIcon.setText("\uea64");
        timeFormatIcon = (TextView) findViewById(R.id.iv_timeformat);
        timeFormatIcon.setTypeface(PPApp.iconTypeface);
        timeFormatIcon.setText("\uea61");
        passwordIcon = (TextView) findViewById(R.id.iv_pw);
        passwordIcon.setTypeface(PPApp.iconTypeface);
        passwordIcon.setText("\uea44");
        anonymousToggle = (ToggleButton) findViewById(R.id.tb_anonymous_messaging);
        cancelButton = (Button) findViewById(R.id.btncancel);
        cancelButton.setOnClickListener(clickListener);
        firstNameCancelLayout.setOnClickListener(clickListener);
        lastNameCancelLayout.setOnClickListener(clickListener);
        phoneCancelLayout.setOnClickListener(clickListener);
        messagingLayout.setOnClickListener(clickListener);
        timezoneLayout.setOnClickListener(clickListener);
        timeFormatLayout.setOnClickListener(clickListener);
        saveButton = (Button) findViewById(R.id.btnsave);
        emailCancelLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        passwordLayout.setOnClickListener(clickListener);
        anonymousToggle.setOnClickListener(clickListener);
        // Only the password row shows at first. Tapping it swaps in newPasswordGroup, and the
        // update-success branch swaps them back.
        passwordLayout.setVisibility(View.VISIBLE);
        newPasswordGroup = (LinearLayout) findViewById(R.id.layout_new_pasword);
        userInfoModel = new PPUserInfoModel();
        userModel = new PPUserModel();

        // Captures the field's text when the keyboard's Next action fires. Returning false leaves
        // the event unconsumed, so the default focus move still happens.
        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    firstNameEdit.setSelection(firstNameEdit.length());
                    email = emailEdit.getText().toString();
                    AppLogger.logDebug(TAG, "UserMail = " + email);
                }
                return false;
            }
        });
        // Updates email on every edit and shows the clear icon only while the field is non-empty.
        // getText().toString() does not return null here, so the inner check always runs.
        emailEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                email = emailEdit.getText().toString();
                if (email != null) {
                    if (email.equals(""))
                        emailCancelIcon.setVisibility(View.GONE);
                    else
                        emailCancelIcon.setVisibility(View.VISIBLE);
                }
                AppLogger.logDebug(TAG, "Count = " + count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // The name and phone listeners follow the same Next-action pattern as the email field.
        firstNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    firstName = firstNameEdit.getText().toString();
                    AppLogger.logDebug(TAG, "FirstName = " + firstName);
                }
                return false;
            }
        });
        lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    lastName = lastNameEdit.getText().toString();
                    AppLogger.logDebug(TAG, "LastName = " + lastName);
                }
                return false;
            }
        });
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    phoneNumber = phoneEdit.getText().toString();
                    AppLogger.logDebug(TAG, "Phone number = " + phoneNumber);
                }
                return false;
            }
        });

        // Unlike the repeat field, the old and new password listeners store text on any editor
        // action. validateAndSave re-reads all three fields anyway.
        oldPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                oldPassword = oldPasswordEdit.getText().toString();
                return false;
            }
        });

        newPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                newPassword = newPasswordEdit.getText().toString();
                return false;
            }
        });

        againPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Stores the repeat field only on the Done action. This is the value later
                    // used as the password to send.
                    password = againPasswordEdit.getText().toString();
                }
                return false;
            }
        });

        // The first name, last name and phone watchers mirror the email watcher: they track the
        // text and hide the clear icon when the field is empty.
        firstNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                firstName = firstNameEdit.getText().toString();
                if (firstName != null) {
                    if (firstName.equals(""))
                        firstNameCancelIcon.setVisibility(View.GONE);
                    else
                        firstNameCancelIcon.setVisibility(View.VISIBLE);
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
        lastNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastName = lastNameEdit.getText().toString();
                if (lastName != null) {
                    if (lastName.equals(""))
                        lastNameCancelIcon.setVisibility(View.GONE);
                    else
                        lastNameCancelIcon.setVisibility(View.VISIBLE);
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
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneNumber = phoneEdit.getText().toString();
                if (phoneNumber != null) {
                    if (phoneNumber.equals(""))
                        phoneCancelIcon.setVisibility(View.GONE);
                    else
                        phoneCancelIcon.setVisibility(View.VISIBLE);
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
        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
        // Developer mode only changes the screen background colour.
        if (PPApp.dataStore.isDeveloperMode())
            backgroundLayout.setBackgroundResource(R.color.developer_mode);

        userService.registerHandler(responseHandler, TAG);
        propertyService.registerHandler(responseHandler, TAG);
        locationService.registerHandler(responseHandler, TAG);

        // Any progress dialog still showing is hidden before a new one is shown. submitUpdate
        // repeats this pattern.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        CommonDialogs.showProgressDialog(this, false);
        // Starts the load chain. The user-info success branch populates the fields and requests
        // "user-time", and the property branch then sets the time format and requests software
        // subscriptions.
        userService.requestUserInfo(TAG, null, null);
    }

    /**
     * Handles every clickable view on the screen, plus the toggle inflated inside the anonymous
     * dialog, by comparing view identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            if (v == passwordLayout) {
                // Hides the password row and shows the three password fields. It then focuses the
                // old password and asks for the soft keyboard, and sets changingPassword so the
                // next save runs the password checks.
                passwordLayout.setVisibility(View.GONE);
                newPasswordGroup.setVisibility(View.VISIBLE);
                oldPasswordEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(oldPasswordEdit, 0);
                changingPassword = true;
            } else if (v == cancelButton) {
                // Cancel behaves like the back button: it closes at once only when nothing was
                // edited and no password change was started.
                if (!changingPassword && !hasChanges())
                    finish();
                else
                    confirmSaveChanges();

            } else if (v == saveButton) {
                validateAndSave();
            } else if (v == emailCancelLayout) {
                // setText("") also fires the email watcher, which updates email and hides the
                // icon. The lines after it repeat that and then ask for the keyboard on the email
                // field.
                emailEdit.setText("");
                email = emailEdit.getText().toString();
                AppLogger.logDebug(TAG, "UserMail = " + email);

                emailCancelIcon.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailEdit, 0);
            } else if (v == firstNameCancelLayout) {
                // Clearing the name or phone fields also fires their watchers, so the mirrored
                // string fields become empty too.
                firstNameEdit.setText("");
                firstNameCancelIcon.setVisibility(View.GONE);
            } else if (v == lastNameCancelLayout) {
                lastNameEdit.setText("");
                lastNameCancelIcon.setVisibility(View.GONE);
            } else if (v == phoneCancelLayout) {
                phoneEdit.setText("");
                phoneCancelIcon.setVisibility(View.GONE);
            } else if (v == timeFormatLayout) {
                showTimeFormatDialog();
            } else if (v == timezoneLayout) {
                // Opens the time zone picker with the current zone id. onActivityResult acts on
                // the picker's result code, 2124, and does not look at this request code.
                Intent it = new Intent(context, PPRuleTimeZoneActivity.class);
                it.putExtra("setting_timezone", true);
                it.putExtra("timezoneId", userService.getUserInfo().stimezoneId);
                startActivityForResult(it, 1111);
            } else if (v == anonymousToggle) {
                // Either state stores "true" or "false" and runs a full validateAndSave. An empty
                // name, phone or email blocks the anonymous change with an alert, and an open
                // password edit subjects it to the password checks.
                if (anonymousToggle.isChecked()) {
                    anonymousValue = "true";
                    validateAndSave();
                } else {
                    anonymousValue = "false";
                    validateAndSave();
                }
            } else if (v == messagingLayout) {
                // The dialog's own toggle is wired to this same listener, so its clicks come back
                // to the anonymousDialogToggle branch below.
                showAnonymousDialog();
            } else if (v == anonymousDialogToggle) {
                if (anonymousDialogToggle.isChecked()) {
                    anonymousValue = "true";
                    validateAndSave();
                } else {
                    anonymousValue = "false";
                    validateAndSave();
                }
            }
        }
    };

    /**
     * Has an empty body and serves as the anonymous dialog's cancel button. AlertDialog closes
     * itself when one of its buttons is pressed.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Handles the back button pressed event
     */
    @Override
    public void onBackPressed() {
        // Leaves without a prompt only when no password edit was started and hasChanges finds the
        // four text fields equal to the cached user info.
        if (!changingPassword && !hasChanges()) {
            finish();
        } else {
            confirmSaveChanges();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on result code 2124 and reads the chosen zone from the "TIMEZONE" extra. The
        // handler is registered again here because onActivityResult runs before onResume, while
        // this screen is still detached from onPause.
        if (resultCode == 2124) {
            timezoneId = TimeZone.getDefault().getID();
            timezoneId = data.getStringExtra("TIMEZONE");
            AppLogger.logDebug(TAG, "Timezone ID = " + timezoneId);
            userService.registerHandler(responseHandler, TAG);
            // Sends the location update. Its success branch re-requests the user info so the new
            // zone reaches the cached info and the label.
            updateTimezone();
        }
    }

    /**
     * Validates in a fixed order and shows the first failure only. The order is first name, last
     * name, phone and email, then, if a password change is open: old password present, old
     * password matching the stored one, new and repeat present, new at least eight characters, new
     * equal to repeat. For example, a correct old password with new "secret12" and repeat
     * "secret13" stops at the repeat-mismatch error.
     */
    private void validateAndSave() {
        email = emailEdit.getText().toString();
        firstName = firstNameEdit.getText().toString();
        lastName = lastNameEdit.getText().toString();
        phoneNumber = phoneEdit.getText().toString();

        // invalid if first name, last name, phone number or email is empty
        if (TextUtils.isEmpty(firstName)) {
            showAlert(getString(R.string.empty_first_name), getString(R.string.title_error));
        } else if (TextUtils.isEmpty(lastName)) {
            showAlert(getString(R.string.empty_last_name), getString(R.string.title_error));
        } else if (TextUtils.isEmpty(phoneNumber)) {
            showAlert(getString(R.string.empty_phone_number), getString(R.string.title_error));
        } else if (email.replace(" ", "").replace("\n", "").equals("")) {
            saveAfterCheck = false;
            showAlert(getString(R.string.empty_email), getString(R.string.title_error));
        } else {
            // The repeat field supplies the password to send even when no password change is open,
            // and submitUpdate passes it unchanged.
            password = againPasswordEdit.getText().toString();
            AppLogger.logDebug(TAG, "FirstName = " + firstName);
            AppLogger.logDebug(TAG, "LastName = " + lastName);
            // Logs only a mask or an empty string, never the password text.
            AppLogger.logDebug(TAG, "Password = " + (password.isEmpty() ? "" : "******"));
            AppLogger.logDebug(TAG, "before = " + PPApp.dataStore.getUserName());

            oldPassword = oldPasswordEdit.getText().toString();
            newPassword = newPasswordEdit.getText().toString();

            if (!changingPassword) {
                submitUpdate();
            } else if (TextUtils.isEmpty(oldPassword)) {
                saveAfterCheck = false;
                showError(getString(R.string.provide_current_password));
            } else if (!oldPassword.equals(PPApp.dataStore.getPassword())) {
                saveAfterCheck = false;
                showAlert(getString(R.string.password_not_correct), getString(R.string.title_error));
            } else if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(password)) {
                saveAfterCheck = false;
                showAlert(getString(R.string.user_account_data_error),
                        getString(R.string.title_error));
            } else if (!passwordPattern.matcher(newPassword).matches()) {
                saveAfterCheck = false;
                showError(getString(R.string.pw_empty_message));
            } else if (!newPassword.equals(password)) {
                saveAfterCheck = false;
                showError(getString(R.string.pw_repeat_wrong_message));
            } else {
                submitUpdate();
            }
        }
    }

    /**
     * Builds the update body from the mirrored fields: the email goes under both "username" and
     * "email", and anonymous may still be null. The same password is also passed to updateUser
     * alongside the stored user id.
     */
    private void submitUpdate() {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        CommonDialogs.showProgressDialog(this, false);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("username", email);
        jsonObj.put("password", password);
        jsonObj.put("firstName", firstName);
        jsonObj.put("lastName", lastName);
        jsonObj.put("email", email);
        jsonObj.put("phone", phoneNumber);
        jsonObj.put("anonymous", anonymousValue);
        userService.updateUser(TAG, PPApp.dataStore.getUserId(), password,
                jsonObj);
    }

    /**
     * Copies the saved values into the data store and the cached user info, storing an empty
     * string when a name is empty. The stored password and its changed flag are updated only when
     * a non-empty password was sent.
     */
    private void onUpdateSuccess() {
        AppLogger.logDebug(TAG, "REQ_UPDATE_USER_INFO SUCCESS");
        AppLogger.logDebug(TAG, "after = " + PPApp.dataStore.getUserName());
        if (!email.isEmpty()) {
            PPApp.dataStore.setUserName(email);
        }
        if (!firstName.isEmpty()) {
            PPApp.dataStore.setFirstName(firstName);
            userService.getUserInfo().sUserFirstName = firstName;
            AppLogger.logDebug(TAG, "updated FirstName = " + firstName);
        } else {
            PPApp.dataStore.setFirstName(firstName);
            userService.getUserInfo().sUserFirstName = "";
        }
        if (!lastName.isEmpty()) {
            PPApp.dataStore.setLastName(lastName);
            userService.getUserInfo().sUserLastName = lastName;
            AppLogger.logDebug(TAG, "updated LastName = " + lastName);
        } else {
            PPApp.dataStore.setLastName(lastName);
            userService.getUserInfo().sUserLastName = "";
        }
        if (!password.isEmpty()) {
            PPApp.dataStore.setPassword(password);
            PPApp.dataStore.setPasswordChanged(true);
        }
        AppLogger.logDebug(TAG, "UserEmail =" + PPApp.dataStore.getUserName());
        AppLogger.logDebug(TAG, "UserPwd =" + (TextUtils.isEmpty(PPApp.dataStore.getPassword()) ? "" : "******"));
    }

    /**
     * Writes the current email and password to the data store, marks the account as updated and
     * clears the password-changed flag.
     */
    private void saveLocalUserInfo() {
        PPApp.dataStore.setUserName(email);
        PPApp.dataStore.setAccountUpdated(true);
        PPApp.dataStore.setPasswordChanged(false);
        PPApp.dataStore.setPassword(password);
    }

    /**
     * Handles successful API responses
     */
    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

        // Packs the arguments into a Message from responseHandler. Only the property branch reads
        // msg.obj, and the message is recycled after the switch.
        Message msg = this.responseHandler.obtainMessage(reqid, arg1, arg2, result);

        switch (reqid) {
            case 110:
                saveLocalUserInfo();
                AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_USER_INFO SUCCESS");
                break;
            case 121:
                // The user info has arrived. The fields are filled from it first, then the time
                // format property is requested.
                populateUserInfo();
                propertyService.requestSystemProperty(TAG, "user-time");
                AppLogger.logDebug(TAG, "REQ_GET_USER_INFO SUCCESS");
                break;
            case 122:
                // Hides the progress dialog and any open anonymous dialog, refreshes the user info
                // and commits the saved values locally. It then closes the password section and
                // clears its three fields.
                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.cancel();
                }
                userService.requestUserInfo(TAG, null, null);
                onUpdateSuccess();
                changingPassword = false;
                oldPasswordEdit.setText("");
                newPasswordEdit.setText("");
                againPasswordEdit.setText("");
                newPasswordGroup.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                hideKeyboard();
                // With a new password it logs in again using the email and new password, passing
                // "-1" as given, and then shows the updated alert. Without one it finishes when
                // the save came from the confirm prompt, and otherwise shows the alert.
                if (email != null && password != null && !password.isEmpty()) {
                    userService.login(TAG, email, password, "-1");
                } else if (saveAfterCheck) {
                    finish();
                    return;
                }
                showAlert(getString(R.string.update_message), getString(R.string.updated));

                AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_USER_INFO SUCCESS");
                break;
            case 126:
                userService.requestUserInfo(TAG, null, null);
                AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            case 200:
                // The result is taken as the time format string. A null result is allowed, since
                // updateTimeFormat treats it as 12-hour.
                String format = (String) msg.obj;
                updateTimeFormat(format);
                locationService.requestSoftwareSubscriptions(TAG);
                break;
            case 203:
                // Re-reads "user-time" after a property update, for example a time format save, so
                // the property branch refreshes the label and stored value.
                propertyService.requestSystemProperty(TAG, "user-time");
                AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
                break;
            case 238:
                // Hides the progress dialog and then falls through to default.
                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }
            default:
                break;
        }
        msg.recycle();
    }

    /**
     * Handles failed API responses
     */
    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // Failures are logged by request id. Only the two branches below change the UI.
        Message msg = this.responseHandler.obtainMessage(reqid, arg1, arg2, result);
        switch (reqid) {
            case 110:
                AppLogger.logError(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE");
                break;
            case 121:
                // An arg2 of 2 shows the message from getErrorMessage and sends the user to the
                // register or sign-in screen, closing this one.
                if (arg2 == 2) {
                    String errorMsg = VirtuosoUtils.getErrorMessage(arg2);
                    Toast.makeText(PPApp.appContext, errorMsg, Toast.LENGTH_LONG).show();
                    Intent i = new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class);
                    startActivity(i);
                    finish();
                }
                AppLogger.logError(TAG, "REQ_GET_USER_INFO FAILURE");
                break;
            case 122:
                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }
                // For the update failure, 2 goes to the sign-in screen without a message. 20 shows
                // the result's text in an error dialog, but only when a result is present.
                if (arg2 == 2) {
                    Intent i = new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class);
                    startActivity(i);
                    finish();
                } else if (arg2 == 20) {
                    if (result != null) {
                        String sMessage = result.toString();
                        showError(sMessage);
                    }
                }
                AppLogger.logError(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE");
                break;
            case 126:
                AppLogger.logError(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            case 201:
                AppLogger.logError(TAG, "REQ_GET_USER_PROPERTIES FAILURE");
                break;
            case 203:
                AppLogger.logError(TAG, "REQ_PUT_UPDATE_USER_PROPERTY FAILURE");
            default:
                break;
        }
        msg.recycle();
    }

    /**
     * For each text field, a null or empty server value only hides its clear icon and leaves any
     * prefilled text, such as the stored email. A real value goes through setText, which fires the
     * watcher and shows the icon. The phone icon uses INVISIBLE, so it keeps its space in the
     * layout.
     */
    private void populateUserInfo() {
        if (userService.getUserInfo().sUserInfoName == null
                || userService.getUserInfo().sUserInfoName.equals(""))
            emailCancelIcon.setVisibility(View.GONE);
        else
            emailEdit.setText(userService.getUserInfo().sUserInfoName);

        if (userService.getUserInfo().sUserFirstName == null
                || userService.getUserInfo().sUserFirstName.equals(""))
            firstNameCancelIcon.setVisibility(View.GONE);
        else
            firstNameEdit.setText(userService.getUserInfo().sUserFirstName);

        if (userService.getUserInfo().sUserLastName == null
                || userService.getUserInfo().sUserLastName.equals(""))
            lastNameCancelIcon.setVisibility(View.GONE);
        else
            lastNameEdit.setText(userService.getUserInfo().sUserLastName);

        if (userService.getUserInfo().sPhoneNumber == null
                || userService.getUserInfo().sPhoneNumber.equals(""))
            phoneCancelIcon.setVisibility(View.INVISIBLE);
        else
            phoneEdit.setText(userService.getUserInfo().sPhoneNumber);

        if (userService.getUserInfo().stimezoneId != null) {
            timezoneText.setText(userService.getUserInfo().stimezoneId);
        }

        // setChecked does not fire the toggle's OnClickListener, so loading the flag here does not
        // trigger a save.
        if (userService.getUserInfo().bAnonymous) {
            anonymousToggle.setChecked(true);
            messagingStatusText.setText(context.getResources().getString(R.string.anonymous_messaging_anonymous));
        } else {
            anonymousToggle.setChecked(false);
            messagingStatusText.setText(context.getResources().getString(R.string.anonymous_messaging_public));
        }
    }

    private void showAnonymousDialog() {
        // Builds a new dialog on each call and keeps it in alertDialog so the update-success
        // branch can cancel it.
        alertBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        View viewDialog = LayoutInflater.from(context).inflate(R.layout.layout_anonymous_messaging_dialog, null);
        anonymousDialogToggle = (ToggleButton) viewDialog.findViewById(R.id.tb_anonymous_setting);
        anonymousDialogToggle.setOnClickListener(clickListener);
        // Starts the dialog toggle from the cached flag rather than from the screen's toggle.
        if (userService.getUserInfo().bAnonymous)
            anonymousDialogToggle.setChecked(true);
        else
            anonymousDialogToggle.setChecked(false);

        alertBuilder.setView(viewDialog);
        alertBuilder.setNegativeButton(android.R.string.cancel, dialogClickListener);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Only "24" selects 24-hour with index 1. Null or any other value, such as "12" or "", selects
     * 12-hour with index 0, and the choice is stored per user id.
     */
    private void updateTimeFormat(String format) {
        if (format == null) {
            timeFormatText.setText(R.string.twelve_hour);
            timeFormatIndex = 0;
            PPApp.dataStore.setTimeFormat(PPApp.dataStore.getUserId(), "12");
        } else if (format.equals("24")) {
            timeFormatText.setText(R.string.twenty_four_hour);
            timeFormatIndex = 1;
            PPApp.dataStore.setTimeFormat(PPApp.dataStore.getUserId(), "24");
        } else {
            timeFormatText.setText(R.string.twelve_hour);
            timeFormatIndex = 0;
            PPApp.dataStore.setTimeFormat(PPApp.dataStore.getUserId(), "12");
        }
    }

    private void showTimeFormatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        String item1 = getString(R.string.twelve_hour);
        String item2 = getString(R.string.twenty_four_hour);
        builder.setTitle(R.string.select_time_format);
        String[] items = {item1, item2};
        // A tapped item is written to timeFormatIndex at once, before Save is pressed.
        builder.setSingleChoiceItems(items, timeFormatIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                timeFormatIndex = whichButton;
                AppLogger.logDebug(TAG, "whichButton = " + timeFormatIndex);
            }
        })
                // Set the action buttons
                .setPositiveButton(R.string.button_save,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppLogger.logDebug(TAG, "ok whichButton = " + timeFormatIndex);
                                // Save sends the "user-time" property and stores the same value
                                // locally. The property-update success branch then re-reads it,
                                // which refreshes the label.
                                if (timeFormatIndex == 0) {

                                    propertyService.updateUserProperty(TAG, "user-time", "12");
                                    PPApp.dataStore.setTimeFormat(PPApp.dataStore.getUserId(), "12");
                                } else if (timeFormatIndex == 1) {

                                    propertyService.updateUserProperty(TAG, "user-time", "24");
                                    PPApp.dataStore.setTimeFormat(PPApp.dataStore.getUserId(), "24");
                                }
                            }
                        })

                .setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        builder.show();
    }

    private void updateTimezone() {
        // Produces a body of the form {"timezone":{"id":timezoneId}} for requestLocationUpdate.
        JSONObject locationJSON = new JSONObject();
        JSONObject locationTimezoneJSON = new JSONObject();

        try {
            locationTimezoneJSON.put("id", timezoneId);

            locationJSON.put("timezone", locationTimezoneJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        userService.requestLocationUpdate(locationJSON);
    }

    private void showError(String sMessage) {

        // Shows the message in DialogHelper's text dialog with a dismiss button.
        DialogHelper.showMessageTextDialog(this, R.string.dismiss, sMessage);
    }

    private void showAlert(String sMessage, String stitle) {

        // Takes the message first, but passes the title first to DialogHelper.
        DialogHelper.showAlertDialog(this, stitle, sMessage);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Adjusts the title bar height in its existing layout params: 52 dp in landscape and 54 dp
        // in portrait, converted to pixels by dpToPx.
        RelativeLayout m_rlTitleBar = (RelativeLayout) findViewById(R.id.rl_setting_account_titlebar);
        LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();
        PasswordTransformationMethod PassWtm = new PasswordTransformationMethod();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleCtr.height = VirtuosoUtils.dpToPx(this, 52.0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleCtr.height = VirtuosoUtils.dpToPx(this, 54.0);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the focused view. HIDE_NOT_ALWAYS hides the keyboard unless it
        // was shown with the forced flag.
        inputManager.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Compares only the four text fields with the cached user info; password, time zone and time
     * format are not checked here. It also refreshes the mirrored strings as a side effect.
     */
    private boolean hasChanges() {
        email = emailEdit.getText().toString();
        firstName = firstNameEdit.getText().toString();
        lastName = lastNameEdit.getText().toString();
        phoneNumber = phoneEdit.getText().toString();

        boolean isEmailChanged = isFieldChanged(userService.getUserInfo().sUserInfoName, email);
        boolean isFirstNameChanged = isFieldChanged(userService.getUserInfo().sUserFirstName, firstName);
        boolean isLastNameChanged = isFieldChanged(userService.getUserInfo().sUserLastName, lastName);
        boolean isPhoneChanged = isFieldChanged(userService.getUserInfo().sPhoneNumber, phoneNumber);

        boolean hasChanges = isEmailChanged || isFirstNameChanged
                || isLastNameChanged
                || isPhoneChanged;

        if (hasChanges) {

            return true;
        }

        return false;
    }

    private boolean isFieldChanged(String userInfo, String newUserInfo) {
        boolean fieldChanged = false;
        // True when exactly one side is null, or when both are non-null and unequal, compared
        // case-sensitively. null and "" count as changed, "Ann" and "ann" count as changed, and
        // null and null do not. Because edit text is never null, a null server value against an
        // empty field still counts as a change.
        if ((userInfo == null && newUserInfo != null) || (userInfo != null && newUserInfo == null)
                || (userInfo != null && newUserInfo != null && !userInfo
                .equals(newUserInfo))) {
            fieldChanged = true;
        }
        return fieldChanged;
    }

    /**
     * Confirming sets saveAfterCheck and runs validation, so a successful save without a new
     * password closes the screen, while a validation error keeps it open. Declining closes the
     * screen without saving.
     */
    private void confirmSaveChanges() {


        DialogHelper.showConfirmDialog(this, R.string.place_monitor_save_change, new DialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                saveAfterCheck = true;
                validateAndSave();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }
}
