/*
 * Runs the sign-in screen: it checks the typed email and password, then drives a chain of requests
 * through the user, device, connection and settings managers until it opens the main presence
 * screen or the terms-of-use screen. Each manager reports back through one handler built on this
 * activity, and onRequestSuccess moves to the next step by request id. For a typical new user the
 * order is login, country info, user info, an optional default location add, device registration,
 * the terms-of-service system property, and the terms-of-service list. The handler is registered
 * in onResume and unregistered in onPause, keyed by TAG. Shared state lives in PPApp.dataStore.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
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
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.presencepro.views.geofencing.PPBotGeofencingService;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.ConnectionManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SignIn Screen
 */
public class PPSignInActivity extends Activity implements ResponseListener{

    /**
     * Serves as the log tag, as the key that registers and unregisters the handler with each
     * manager, and as the tag passed with every request.
     */
    private static final String TAG = PPSignInActivity.class.getSimpleName();

    private EditText emailField = null;
    private EditText passwordField = null;

    private PPUserModel userModel = null;
    private Button welcomeButton = null;
    private Button forgotPasswordButton = null;
    private Button signInButton = null;
    private Button developerButton = null;
    /**
     * Filled in by the click and editor listeners; it can still be null when the email was only
     * prefilled in onCreate and never edited or submitted.
     */
    private String email = null;
    private String password = null;

    private RelativeLayout emailLayout = null;
    private RelativeLayout passwordLayout = null;
    private RelativeLayout emailCancelLayout = null;
    private LinearLayout backgroundLayout;

    private PPUserInfoModel userInfo = null;
    private List<PPConnectionSettingsModel> connectionSettingsList = null;

    /**
     * Static, so every instance of the activity shares it; onCreate resets it to an empty list and
     * the terms result (135) replaces it.
     */
    private static List<PPTermsOfServiceModel> termsOfServiceList = null;

    private int counter = 0;

    /**
     * Set true in the 135 branch only if a returned terms entry matches the stored terms property;
     * it decides between the main screen and the terms screen.
     */
    private boolean termsAccepted = false;

    private PPDeviceRegistrationInfoModel deviceRegistrationInfo = null;

    /**
     * Built with this activity as its listener and registered with all four managers in onResume;
     * onRequestFailure also takes Message objects from it.
     */
    private com.ixrovik.virtuoso.request.ResponseHandler handler = new com.ixrovik.virtuoso.request.ResponseHandler(this);

    /**
     * These stay null until onResume fills them from the managers' shared instances, so any code
     * that calls them must run after the first resume.
     */
    private PPDeviceManager deviceService = null;
    private UserSession userService = null;
    private ConnectionManager connectionService = null;
    private SettingsManager termsService = null;

    ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();

    /**
     * One listener serves every clickable view; it dispatches on the view id, and unknown ids are
     * only logged.
     */
    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            switch(v.getId()) {
                //  Return to the previous screen.
                case R.id.btnwelcome:
                    onBackPressed();
                    break;

                //  Return to the previous screen.
                case R.id.btndeveloper:
                    onBackPressed();
                    break;

                //  Log-in.
                case R.id.btnsignin:

                    String serverURL = PPApp.getServerUrl();

                    // Developer mode is switched on only when the current server URL equals one of
                    // two fixed values; this branch never switches it off.
                    if ( serverURL != null && (serverURL.equals("https://developer.product.example") || serverURL.equals("https://developer.company.example"))) {
                        PPApp.dataStore.setDeveloperMode(true);
                    }

                    // Cleared on every attempt so that an acceptance found in an earlier attempt
                    // cannot carry over to this one.
                    termsAccepted = false;

                    //  Get Email, Password Info.
                    email = emailField.getText().toString().trim();
                    password = passwordField.getText().toString();

                    //  Empty Email field.
                    if(email.isEmpty()) {
                        showErrorDialog(getString(R.string.sign_in_empty_email), getString(R.string.sign_in));

                    //  Empty Password field.
                    }else if(password.length() == 0) {
                        showErrorDialog(getString(R.string.sign_in_empty_pw), getString(R.string.pw_empty_title));

                    //  Network is not connected.
                    }else if(!VirtuosoUtils.isNetworkAvailable()) {
                        CommonDialogs.showErrorDialog(PPSignInActivity.this, 4);

                    }else{

                        // Two exact, case-sensitive email values repoint both the app's and the
                        // data store's server URL before login, so the request goes to that
                        // server.
                        if(email != null && (email.equals("china") || email.equals("chinademo"))) {
                            PPApp.setServerUrl("https://203.0.113.10", this);
                            PPApp.dataStore.setServerUrl("https://203.0.113.10");
                        }

                        // The progress dialog opened here stays up until a later success branch or
                        // a failure branch hides it.
                        userService.login(TAG, email, password, "-1");
                        CommonDialogs.showProgressDialog(PPSignInActivity.this, false);
                    }

                    break;

                 //  Forgot Password.
                case R.id.btnforgotpw:
                    // Uses the same result code 1 that onBackPressed returns, so the caller sees
                    // this the same way as leaving without signing in.
                    setResult(1);
                    Intent i = new Intent(PPSignInActivity.this, PPForgotPWActivity.class);
                    i.putExtra("email" , email);
                    AppLogger.logDebug(TAG, "email = " + email);
                    startActivity(i);
                    break;

                case R.id.layout_email_cancel:
                    // Clearing the text fires the text watcher, which also hides the clear button;
                    // email is re-read here so it stays empty right away.
                    emailField.setText("");
                    email = emailField.getText().toString();

                    emailCancelLayout.setVisibility(View.GONE);
                    emailField.requestFocus();

                    break;

                default:
                    AppLogger.logError(TAG, "ERROR ON SIGNIN BUTTON RESULT!");
                    break;
            }
        }
    };

    /**
     * When Activity is called
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Android framework requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signin);
        final ScrollView sv = (ScrollView)findViewById(R.id.sv_signin);
        // Runs after every layout pass and compares the visible window frame with the root height
        // to guess whether the soft keyboard is open.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                sv.getWindowVisibleDisplayFrame(r);
                int screenHeight = sv.getRootView().getHeight();

                // Example: for a root height of 2000 and a visible bottom of 1200, keypadHeight is
                // 800, which is above 600 (30%), so the form scrolls to y = 100. A bottom of 1950
                // gives 50, which means the keyboard is closed and the form scrolls back to 0.
                int keypadHeight = screenHeight - r.bottom;



                if (keypadHeight > screenHeight * 0.3) {
                    // keyboard is opened
                    sv.scrollTo(0, 100);



                }
                else {
                    // keyboard is closed
                    sv.scrollTo(0, 0);
                }
            }
        });

        emailField = (EditText)findViewById(R.id.et_sign_email);
        emailField.setHint(R.string.edit_email);

        emailLayout = (RelativeLayout) findViewById(R.id.layout_sign_email);
        emailLayout.setBackgroundResource(R.drawable.bg_round_top_white_editor);

        passwordLayout= (RelativeLayout) findViewById(R.id.layout_sign_pw);
        passwordLayout.setBackgroundResource(R.drawable.bg_round_bottom_white_editor);
        passwordField = (EditText)findViewById(R.id.et_sign_pw);
        passwordField.setHint(R.string.password_hint);
        // Masks the typed characters, and the input type keeps the keyboard in password mode.
        final PasswordTransformationMethod PassWtm = new PasswordTransformationMethod();
        passwordField.setTransformationMethod(PassWtm);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        emailCancelLayout = (RelativeLayout) findViewById(R.id.layout_email_cancel);
        emailCancelLayout.setOnClickListener(clickListener);

        // A saved user name prefills the email and moves focus to the password. The text watcher
        // is added later, so this prefill does not update the email field's value until the user
        // edits it or signs in.
        if(PPApp.dataStore.getUserName() != null) {
            emailField.setText(PPApp.dataStore.getUserName());
            passwordField.requestFocus();
            passwordField.setSelection(passwordField.length());
            emailCancelLayout.setVisibility(View.VISIBLE);

        }else{
            emailField.requestFocus();
            emailField.setHint(R.string.edit_email);
            emailField.setSelection(emailField.length());
            emailCancelLayout.setVisibility(View.GONE);
        }

        welcomeButton = (Button)findViewById(R.id.btnwelcome);
        welcomeButton.setOnClickListener(clickListener);

        developerButton = (Button)findViewById(R.id.btndeveloper);
        developerButton.setOnClickListener(clickListener);

        forgotPasswordButton = (Button)findViewById(R.id.btnforgotpw);
        forgotPasswordButton.setOnClickListener(clickListener);

        signInButton = (Button)findViewById(R.id.btnsignin);
        signInButton.setOnClickListener(clickListener);

        backgroundLayout = (LinearLayout)findViewById(R.id.ll_background);

        // In developer mode the background color changes and the developer button takes the place
        // of the welcome button; both buttons only go back.
        if(PPApp.dataStore.isDeveloperMode()){
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
            welcomeButton.setVisibility(View.GONE);
            developerButton.setVisibility(View.VISIBLE);
        }

        // Empty holders that the request results overwrite later.
        userInfo = new PPUserInfoModel();
        deviceRegistrationInfo = new PPDeviceRegistrationInfoModel();
        connectionSettingsList = new ArrayList<PPConnectionSettingsModel>();
        termsOfServiceList = new ArrayList<PPTermsOfServiceModel>();

        //  Store the email when the keypad next key is pressed.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Next action records the email. Returning false lets the editor carry
                // out its default action, such as moving focus.
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    email = emailField.getText().toString();
                }

                return false;
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps email in step with every edit, and shows the clear button only while the
                // field has text.
                email = emailField.getText().toString();

                //  Show the clear button only while there is text.
                if(email != null) {
                    if (email.equals("")) {
                        emailCancelLayout.setVisibility(View.GONE);
                    } else {
                        emailCancelLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        //  Store the password when a keypad action key is pressed.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Records the password on any editor action, not only Done; the sign-in click
                // reads the field again anyway.
                password = passwordField.getText().toString();

                return false;
            }
        });

        // Stops both geofencing services whenever this screen is created.
        stopService( new Intent(this, PPBotGeofencingService.class));
        stopService( new Intent(this, PPGeofencingService.class));

        // Builds the terms page URL from the stored server URL plus fixed query parameters, adds
        // the shared parameters from VirtuosoUtils, and hands it to the app settings object to
        // load.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(PPApp.dataStore.getServerUrl());
        urlBuilder.append("/settings/terms.html?header=false&version=4.0.0&deviceOs=Android");


        VirtuosoUtils.appendUrlParameters(urlBuilder);

        PPApp.appSettings.loadUrl(urlBuilder.toString());


    }

    @Override
    protected void onResume() {
        super.onResume();

        // The manager instances are fetched again on every resume, then the handler is registered
        // with each one under TAG.
        deviceService = PPDeviceManager.getInstance();
        userService = UserSession.getInstance();
        connectionService = ConnectionManager.getInstance();
        termsService = SettingsManager.getInstance();

        connectionService.registerHandler(handler, TAG);
        deviceService.registerHandler(handler, TAG);
        userService.registerHandler(handler, TAG);
        termsService.registerHandler(handler, TAG);

        // The device id is the device UUID and the stored user id joined by "::"; step 150 stores
        // the same format.
        String sDeviceId = VirtuosoUtils.getDeviceUuid(this)+ "::" + PPApp.dataStore.getUserId();

        // Host information comes back as request 102, which stores the device I/O endpoint; its
        // failure is only logged.
        connectionService.requestHostInformation(TAG, sDeviceId, null);
      }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides any progress dialog left open, because results that arrive after the handlers are
        // unregistered below cannot close it.
        if(CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        // Each register call in onResume has a matching unregister here, keyed by TAG.
        connectionService.unregisterHandler(TAG);
        deviceService.unregisterHandler(TAG);
        userService.unregisterHandler(TAG);
        termsService.unregisterHandler(TAG);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        String Username = PPApp.dataStore.getUserName();

        //  email is empty or sign-out success.
        if(!StringUtils.isEmpty(Username)){

        } else {
            // When the stored user name is empty, as after a sign-out, the email field is cleared
            // and focused; otherwise the field is left as it is.
            emailField.setText("");
            emailField.setHint(R.string.edit_email);
            emailField.requestFocus();
        }
    }


    @Override
    public void onBackPressed() {
        // Result code 1 marks leaving without signing in; the success paths set 0.
        setResult(1);
        finish();
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

        // Each case ends one request and starts the next. The login chain goes 110, 139, 121, then
        // 125 if needed, then continueSignIn, then 150, 200 and 135.
        switch(reqid) {
            // Request User Login result.
            case 110:
                AppLogger.logDebug(TAG, "REQ_LOGIN RES_SUCCESS");

                String userName = PPApp.dataStore.getUserName();

                // Flags a user change when no name was stored or the stored name differs from the
                // one just used to sign in.
                if (TextUtils.isEmpty(userName) || !userName.equals(email)) {
                    PPApp.dataStore.setUserChanged(true);
                }

                PPApp.dataStore.setUserName(email);
                PPApp.dataStore.setLoggedIn(true);
                PPApp.dataStore.setLoggedOut(false);

                // The password is saved only after the server accepts it.
                PPApp.dataStore.setPassword(password);

                // The country request runs next; its success (139) asks for user info.
                userService.requestCountries(TAG);


                break;

            // Request User Info result.
            case 121:
                userInfo = userService.getUserInfo();

                // A user with no locations first gets a default location added (125), and that
                // result then continues the sign-in.
                if (userInfo.iLocationCount == 0) {
                    AppLogger.logDebug(TAG, "REQ_USER_INFO RES_SUCCESS NO LOCATION INFO, ADD USER LOCATION!");
                    updateDefaultLocation();

                } else {
                    AppLogger.logDebug(TAG, "REQ_USER_INFO RES_SUCCESS");
                    continueSignIn();
                }

                break;

            case 125:
                AppLogger.logDebug(TAG, "REQ_POST_ADD_USER_LOCATION RES_SUCCESS");

                continueSignIn();

                break;

            case 135:

                // The terms entries are compared with the stored terms system property; any single
                // match counts as accepted, and an empty list means the terms screen opens.
                termsOfServiceList = userService.getTermsOfService();
                AppLogger.logDebug(TAG, "REQ_GET_TOS_SIGNATURE RES_SUCCESS RES_SUCCESS");

                for(PPTermsOfServiceModel tosModel : termsOfServiceList)
                {
                    String sTermsOfService = PPApp.dataStore.getSystemPropertyValue("myplace-tos");

                    if(tosModel.sTos.equals(sTermsOfService))
                    {
                        termsAccepted = true;
                    }
                }

                CommonDialogs.hideProgressDialog();
                // Result 0 tells the caller that sign-in finished; finish() takes this screen off
                // the stack in both branches.
                setResult(0);
                // If TOS is not agreed, Show TOS Screen.
                if(termsAccepted) {
                    //  Start Services.
                    PPApp.startServices();

                        // Services are started only on the accepted path; the terms screen gets a
                        // flag saying it was opened to ask for agreement.
                        Intent i = new Intent(this, PresenceActivity.class);
                        startActivity(i);
                        finish();

                }else
                {
                    Intent i = new Intent(this, PPSettingTermsOfUseActivity.class);
                    i.putExtra("terms_of_service", true);
                    startActivity(i);
                    finish();
                }

                break;

            case 139:
                AppLogger.logDebug(TAG, "REQ_GET_COUNTRY_INFO RES_SUCCESS");
                // Marks the user as logged in again before asking for user info (121).
                PPApp.dataStore.setLoggedIn(true);

                userService.requestUserInfo(TAG, null, null);
                break;

            // Request Device Registration result.
            case 150:
                // Saves the auth token and device id from the registration, then marks the device
                // registered, so later sign-ins skip registration in continueSignIn.
                deviceRegistrationInfo = deviceService.getRegistrationInfo();

                AppLogger.logDebug(TAG, "UserName = " + PPApp.dataStore.getUserName() + " UUID = " + VirtuosoUtils.getDeviceUuid(this));
                AppLogger.logDebug(TAG, "UserID = " + PPApp.dataStore.getUserId() + " UUID = " + VirtuosoUtils.getDeviceUuid(this));
                AppLogger.logDebug(TAG, "ESP Auth Token received");
                PPApp.dataStore.setEspToken(deviceRegistrationInfo.sAuthToken);

                PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), VirtuosoUtils.getDeviceUuid(this) + "::" + PPApp.dataStore.getUserId());

                PPApp.dataStore.setDeviceRegistered(true);
                AppLogger.logDebug(TAG, "DEVICE REGISTERATION SUCCESS");

                // Request the terms-of-service system property.
                termsService.requestSystemProperty(TAG, "myplace-tos");

                break;

            case 500:
                // Request 500 takes the same next step as a finished registration: it fetches the
                // terms system property.
                termsService.requestSystemProperty(TAG, "myplace-tos");

                break;

            case 200:

                AppLogger.logDebug(TAG, "REQ_GET_SYSTEM_PROPERTY_TOS RES_SUCCESS");

                // Once the system property has arrived (200), the terms-of-service list is
                // requested, and its result (135) makes the final choice.
                userService.requestTermsOfService(TAG);

                break;

            // Http - GET Request Cloud Setting result.
            case 102:
                // Scans every server entry of every connection setting. Each entry of type
                // "deviceio" overwrites the stored host, port and SSL flag, so the last match wins
                // and nothing is stored when none match.
                connectionSettingsList = connectionService.getConnectionSettings();

                for (int i = 0; i < connectionSettingsList.size(); i++) {
                    for(int j = 0; j < connectionSettingsList.get(i).getServerInformation().size(); j++){
                        if(connectionSettingsList.get(i).getServerInformation().get(j).getType().equals("deviceio")){

                            String sSSL, sHostName, sPortNum;

                            //  Use the scheme matching the server's SSL setting.
                            if(connectionSettingsList.get(i).getServerInformation().get(j).getSsl().equalsIgnoreCase("true")){
                                // The scheme follows the SSL flag, compared without regard to
                                // case: "TRUE" gives an https host and "true" is stored, while any
                                // other value gives http and "false" is stored.
                                sSSL = "true";
                                sHostName = "https://" + connectionSettingsList.get(i).getServerInformation().get(j).getHost();
                            }else{
                                sSSL = "false";
                                sHostName = "http://" + connectionSettingsList.get(i).getServerInformation().get(j).getHost();
                            }

                            sPortNum = connectionSettingsList.get(i).getServerInformation().get(j).getPort();

                            PPApp.dataStore.setDeviceIoHost(sHostName);
                            PPApp.dataStore.setDeviceIoPort(sPortNum);
                            PPApp.dataStore.setDeviceIoSsl(sSSL);

                            AppLogger.logDebug(TAG, "device io,  sHostName = " + sHostName);
                            AppLogger.logDebug(TAG, "device io,  sPortNum = " + sPortNum);
                            AppLogger.logDebug(TAG, "device io,  sSSL = " + sSSL);
                        }
                    }
                }

                AppLogger.logDebug(TAG, "REQ_GET_CLOUD_SETTINGS SUCCESS");

                break;
        }
    }


    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag){

        // The Message carries the request's arguments; arg2 holds the error code checked below,
        // and obj holds the server payload or the text that replaces it.
        Message msg = handler.obtainMessage(reqid, arg1, arg2, result);

        switch(reqid) {
            case 102:
                AppLogger.logDebug(TAG, "REQ_GET_HOST_INFORMATION ERROR");
                break;

            //  Log-in Error result.
            case 110:
                CommonDialogs.hideProgressDialog();

                if (msg.obj != null) {
                    AppLogger.logDebug(TAG, "REQ_LOGIN ERROR");
                    // Before the error is shown, code 12 is replaced with the sign-in failure
                    // text, and code 16 with the locked-account text.
                    if (msg.arg2 == 12)
                        msg.obj = getString(R.string.sign_in_fail);
                    else if (msg.arg2 == 16) {

                        // For code 16 the payload is parsed as JSON. Its lockTime is read as epoch
                        // milliseconds and formatted in the default time zone for the message.
                        JSONObject obj = JSONObject.parseObject(msg.obj.toString());
                        long lockTime = obj.getLongValue("lockTime");

                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");

                        Date dt = new Date(lockTime);
                        String sDateTime = sdf.format(dt);
                        msg.obj = getString(R.string.locked_account, sDateTime);
                    }

                    // The error is shown only when the payload is non-null; the progress dialog is
                    // hidden either way.
                    CommonDialogs.showErrorMessage(this, msg);
                }
                break;

            case 121:
                CommonDialogs.hideProgressDialog();
                // These three codes show the same dialog that the sign-in button shows when no
                // network is available; other codes only hide the progress dialog.
                if (msg.arg2 == -2
                        || msg.arg2 == -5
                        || msg.arg2 == -7) {
                    CommonDialogs.showErrorDialog(this, 4);
                }
                break;

            // These failures each end the chain, so they hide the progress dialog and show the
            // server message, and the user stays on this screen.
            case 135:
                AppLogger.logDebug(TAG, "REQ_GET_TOS_SIGNATURE ERROR");
                CommonDialogs.hideProgressDialog();
                CommonDialogs.showErrorMessage(this, msg);

                break;

            case 200:
                AppLogger.logDebug(TAG, "REQ_GET_SYSTEM_PROPERTY_TOS ERROR");
                CommonDialogs.hideProgressDialog();
                CommonDialogs.showErrorMessage(this, msg);
                break;

            // Device Register Error result.
            case 150:
                CommonDialogs.hideProgressDialog();
                CommonDialogs.showErrorMessage(this, msg);
                AppLogger.logDebug(TAG, "DEVICE REGISTERATION ERROR");
                break;

            case 500:
                AppLogger.logDebug(TAG, "DEVICE REGISTERATION DEFAULT PARAMETER ERROR");
                CommonDialogs.hideProgressDialog();
                CommonDialogs.showErrorMessage(this, msg);
                break;

            case 139:
                CommonDialogs.hideProgressDialog();
                AppLogger.logError(TAG, "REQ_GET_COUNTRY_INFO ERROR");

                if (msg.arg2 == -2
                        || msg.arg2 == -5
                        || msg.arg2 == -7) {
                    CommonDialogs.showErrorDialog(this, 4);
                }

                break;

        }
        // Returns the message to the handler's pool once every case is done with it.
        msg.recycle();
    }

    /* Private methods */

    private void continueSignIn() {
        // An unregistered device is registered through a QR device create call, whose result
        // arrives as 150. An already registered device goes straight to the main screen, skipping
        // the terms check.
        if(!PPApp.dataStore.isDeviceRegistered()) {
            // Uses a locally saved camera name for this device UUID if there is one; otherwise it
            // falls back to the device model.
            if(PPApp.dataStore.getString("ppc.cameraName" + "::" + VirtuosoUtils.getDeviceUuid(this), null) != null) {
                String sLocalCameraName = PPApp.dataStore.getString("ppc.cameraName" + "::" + VirtuosoUtils.getDeviceUuid(this), null);
                deviceService.requestQrDeviceCreate(TAG, "23", "N", sLocalCameraName);

            } else {
                deviceService.requestQrDeviceCreate(TAG, "23", "N", VirtuosoUtils.getDeviceModel());
            }

        } else {
            CommonDialogs.hideProgressDialog();
            setResult(0);
            Intent i = new Intent(this, PresenceActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Builds a location named "home" and adds it through the user session; its success (125)
     * resumes the sign-in.
     */
    private void updateDefaultLocation()
    {
        JSONObject jsoLocation = new JSONObject();
        try
        {
            jsoLocation.put("name", "home");
        }
        catch(Exception e)
        {
            AppLogger.logError(TAG, "Error updating location: "+e);
        }

        UserSession.getInstance().requestLocationAdd(jsoLocation);
    }

    /**
     * Shows an alert with the fixed error title and the given message; the stitle argument is not
     * passed on.
     */
    private void showErrorDialog(String sMessage, String stitle) {
        com.ixrovik.presencepro.helpers.DialogHelper.showAlertDialog(this, getString(R.string.title_error), sMessage);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
