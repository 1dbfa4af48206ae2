/*
 * Runs the splash screen: it picks the server URL, fetches an emergency notice file and waits for
 * the loader's reply on EmergencyHandler, which either shows the notice or continues through
 * goToNextScreen. For a logged-in user that continuation starts a chain of login, user-info and
 * device-registration requests. Their replies arrive through apiHandler at onRequestSuccess and
 * onRequestFailure, and each success issues the next request. The last reply opens
 * PresenceActivity, optionally with a media id from a view deep link. Both service handlers are
 * registered in onResume and removed in onPause, and onPause also cancels the 30-second restart
 * timeout.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.interfaces.ServiceListener;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.loader.TextFileLoader;
import com.ixrovik.presencepro.remotecontrol.VideoPicFragment;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertWifiStep1Activity;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.ConnectionManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPUserModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Intro Activity
 */
public class PPIntroActivity extends Activity implements ResponseListener {

    // Log
    private static final String logTag = PPIntroActivity.class
            .getSimpleName();

    // Global Variables
    private PPLoginByKeyModel loginByKeyModel = null;

    private PPUserModel userModel = null;
    /**
     * Created in onCreate and asked again in onRestart; its result comes back as a Message on
     * uiHandler, not as a return value.
     */
    private ServiceListener emergencyLoader = null;
    /**
     * Holds the last notice body so the handler can choose between the web view and the plain
     * dialog.
     */
    private String emergencyText = null;
    /**
     * Hidden until a notice containing "text/html" arrives; it is then made visible and the notice
     * is rendered in it.
     */
    private WebView emergencyWebView = null;
    private ImageView splashImage = null;

    // Handler & Control Variable
    private final ResponseHandler apiHandler = new ResponseHandler(this);

    /**
     * Serves two purposes: it receives the emergency loader's messages and it runs timeoutRunnable
     * after a login starts.
     */
    private final EmergencyHandler uiHandler = new EmergencyHandler(this);
    /**
     * Static, so it outlives this screen; set to true when request 111 succeeds, and this class
     * never sets it back to false.
     */
    public static boolean keySuccess = false;
    private final UserSession loginService = UserSession.getInstance();
    private final PPDeviceManager deviceService = PPDeviceManager.getInstance();

    private Context context = null;

    /**
     * Registers apiHandler with both service singletons under logTag; onPause unregisters under
     * the same key, so replies are routed here only between those two calls.
     */
    @Override
    protected void onResume() {
        super.onResume();

        this.loginService.registerHandler(this.apiHandler, PPIntroActivity.logTag);
        this.deviceService.registerHandler(this.apiHandler, PPIntroActivity.logTag);
    }

    /**
     * Posted 30 seconds after goToNextScreen starts a login; if this screen is still running then,
     * the whole app restarts instead of waiting longer.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            PPApp.restartApp(PPIntroActivity.logTag);
        }
    };

    // Event
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set content view AFTER ABOVE sequence (to avoid crash)
        this.setContentView(R.layout.splash_screen);

        // Clears the stored timestamp and marks the app as not initialised before any request from
        // this screen is made.
        AppConfig.getInstance().getPrefs().setTimestamp(0L);
        PPApp.isInitialized = false;

        // Kept as a plain Context reference to this activity.
        this.context = this;
        this.splashImage = (ImageView) findViewById(R.id.imageView);
        this.emergencyWebView = (WebView) findViewById(R.id.wv_emergency);

        // Check Device Orientation
        Configuration configuration = this.getResources()
                .getConfiguration();
        // Chooses the splash image for the orientation at launch; later changes are handled in
        // onConfigurationChanged.
        this.updateBackground(configuration);

        this.loginByKeyModel = new PPLoginByKeyModel();
        this.userModel = new PPUserModel();
        this.emergencyLoader = new TextFileLoader();

        // The saved server URL is used unless it is null or contains the excluded host; in either
        // of those cases the default host is set.
        final String sURL = PPApp.dataStore.getSavedServerUrl();
        if ((sURL != null) && (!sURL.contains("app.sitetwo.example"))) {
            PPApp.setServerUrl(PPApp.dataStore.getSavedServerUrl(), this);
        } else {
            PPApp.setServerUrl("https://app.siteone.example", this);
        }

        // When the custom-URL flag is on, the alternate host replaces whichever URL was just
        // chosen.
        if (PPApp.dataStore.isCustomUrlEnabled()) {
            PPApp.setServerUrl("https://alt.vendorhq.example", this);
        }

        // With logging enabled the notice file is read from the server chosen above; otherwise it
        // comes from a fixed address.
        if (PPApp.loggingEnabled) {
            final String sEmergencyURL = PPApp.getServerUrl() + "/IOT_emergency.txt";
            this.emergencyLoader.onRequest(this.uiHandler, sEmergencyURL);

            AppLogger.logDebug(PPIntroActivity.logTag, "Debug Emergency txt URL = " + sEmergencyURL);

        } else {
            final String sEmergencyURL = "https://www.vendorhq.example/IOT_emergency.txt";
            this.emergencyLoader.onRequest(this.uiHandler, sEmergencyURL);

            AppLogger.logDebug(PPIntroActivity.logTag, "Release Emergency txt URL = " + sEmergencyURL);
        }

        // Marked after the emergency request has been sent, and without waiting for its reply.
        PPApp.dataStore.setAppStarted(true);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Clears the pending flag so the next goToNextScreen logs in instead of reopening the WiFi
        // setup step. For example, returning from that step clears the flag, refetches the notice
        // and then starts a login.
        if (PPApp.dataStore.isLintAlertSetupPending()) {
            PPApp.dataStore.setLintAlertSetupPending(false);
        }

        // Repeats onCreate's choice of notice URL, so each return to this screen reruns the
        // emergency check and the navigation that follows it.
        if (PPApp.loggingEnabled) {
            final String sEmergencyURL = PPApp.getServerUrl() + "/IOT_emergency.txt";
            this.emergencyLoader.onRequest(this.uiHandler, sEmergencyURL);

            AppLogger.logDebug(PPIntroActivity.logTag, "Debug Emergency txt URL = " + sEmergencyURL);

        } else {
            final String sEmergencyURL = "https://www.vendorhq.example/IOT_emergency.txt";
            this.emergencyLoader.onRequest(this.uiHandler, sEmergencyURL);

            AppLogger.logDebug(PPIntroActivity.logTag, "Release Emergency txt URL = " + sEmergencyURL);
        }
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2,
                           Object result, String tag) {
        // Each success starts the next request, so the order is fixed: 110 leads to loginByKey,
        // 111 to requestUserInfo, 121 to the QR device create, and 150 stores the token and
        // registers the mobile device. 500 ends the chain by connecting, loading the terms page into the
        // shared settings web view as the sign-in screen does, and leaving this screen.
        switch (reqid) {
            case 110:
                this.loginService.loginByKey(PPIntroActivity.logTag,
                        null, null, null);
                AppLogger.logDebug(PPIntroActivity.logTag, "REQ_GET_LOGIN_USERNAME SUCCESS");
                break;
            case 111:
                PPIntroActivity.keySuccess = true;
                this.loginService.requestUserInfo(PPIntroActivity.logTag,
                        null, null);
                AppLogger.logDebug(PPIntroActivity.logTag, "REQ_GET_LOGIN_KEY SUCCESS");
                break;
            case 121:
                // The fixed arguments are passed as they stand, along with the app's version
                // string.
                this.deviceService.requestQrDeviceCreate(PPIntroActivity.logTag,
                        "23", "N", VirtuosoUtils.getAppVersion());
                AppLogger.logDebug(PPIntroActivity.logTag, "REQ_GET_USER_INFO SUCCESS");
                break;
            case 150:
                // The registration info read here supplies the auth token stored just below.
                PPDeviceRegistrationInfoModel deviceRegisterInfo = this.deviceService.getRegistrationInfo();
                AppLogger.logDebug(PPIntroActivity.logTag, "ESP Auth Token received");

                AppLogger.logDebug(PPIntroActivity.logTag, "REQ_POST_REGISTER_DEVICE SUCCESS");

                PPApp.dataStore.setEspToken(deviceRegisterInfo.sAuthToken);
                // The device id joins the device UUID and the user id with "::" and is stored
                // under the user id. For example, UUID "abc" and user 42 give "abc::42".
                PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), VirtuosoUtils.getDeviceUuid(this) + "::" + PPApp.dataStore.getUserId());
                PPApp.dataStore.setEspToken(deviceRegisterInfo.sAuthToken);
                PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), VirtuosoUtils.getDeviceUuid(this) + "::" + PPApp.dataStore.getUserId());

                // Set before the gateway config request, which sends the stored push token and
                // platform; that request's reply is what ends the chain.
                PPApp.dataStore.setDeviceRegistered(true);

                this.deviceService.requestGatewayConfig(PPIntroActivity.logTag,
                        PPApp.dataStore.getPushToken(), PPApp.dataStore.getPushPlatform());
                break;
            case 500:
                // Built in the same UUID::userId form that was stored after request 150, so the
                // connection uses the registered id.
                String sDeviceId = VirtuosoUtils.getDeviceUuid(this) + "::" + PPApp.dataStore.getUserId();

                ConnectionManager.getInstance().connectDevice(PPIntroActivity.logTag, sDeviceId, null);

                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(PPApp.dataStore.getServerUrl());
                urlBuilder.append("/settings/terms.html?header=false&version=4.0.0&deviceOs=Android");
                VirtuosoUtils.appendUrlParameters(urlBuilder);
                // Loads the terms page into the app-wide PPApp.appSettings web view rather than a
                // view on this screen.
                PPApp.appSettings.loadUrl(urlBuilder.toString());

                this.startNextActivity();
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2,
                         Object result, String tag) {
        // Handler Message Creation
        Message msg = this.apiHandler.obtainMessage(reqid, arg1, arg2, result);

        switch (reqid) {
            case 110:
                // For request 110, arg2 holds an error code: -5 restarts the app, 12 logs the user
                // out and then restarts, and 16 reports a locked account.
                if (msg.arg2 == -5) {
                    AppLogger.logError(PPIntroActivity.logTag, "REQ_LOGIN ERROR");
                    PPApp.restartApp(PPIntroActivity.logTag);
                } else if (msg.arg2 == 12) {
                    PPApp.dataStore.setLoggedIn(false);

                    PPApp.restartApp(PPIntroActivity.logTag);
                } else if (msg.arg2 == 16) {
                    // The reply body is JSON whose lockTime is read as epoch milliseconds. It is
                    // formatted in the device's default time zone, so 0 shows as 01/01/1970 00:00
                    // on a UTC device.
                    final JSONObject jsonObj = JSONObject.parseObject(msg.obj.toString());
                    final long lockTime = jsonObj.getLongValue("lockTime");

                    final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                    final Date dt = new Date(lockTime);
                    final String sDateTime = sdf.format(dt);

                    this.showRegisterDialog(this.getString(R.string.locked_account, sDateTime));
                }

                // This check runs whatever the error code was, so a lock dialog and a
                // no-connection dialog can both appear.
                if (!VirtuosoUtils.isNetworkAvailable()) {
                    this.showRegisterDialog(this
                            .getString(R.string.intro_no_connection));
                }

                AppLogger.logError(PPIntroActivity.logTag, "REQ_GET_LOGOUT FAILURE");
                break;
            case 111:
                // Request 111 treats only -5 specially; any other code just logs, apart from the
                // network check below.
                if (msg.arg2 == -5) {
                    AppLogger.logError(PPIntroActivity.logTag, "REQ_LOGIN ERROR");
                    PPApp.restartApp(PPIntroActivity.logTag);
                }

                if (!VirtuosoUtils.isNetworkAvailable()) {
                    this.showRegisterDialog(this
                            .getString(R.string.intro_no_connection));
                }

                AppLogger.logError(PPIntroActivity.logTag, "REQ_GET_LOGIN_KEY FAILURE");
                break;
            case 121:
                // This failure is only logged. Failures of requests 150 and 500 have no case at
                // all, so the chain stops there and only the pending timeout, if still posted,
                // moves things on.
                AppLogger.logError(PPIntroActivity.logTag, "REQ_GET_USER_INFO FAILURE");
                break;
        }

        // Returns the message obtained above to the pool; it must not be used after this.
        msg.recycle();
    }

    /**
     * Used for plain-text notices; pressing okay continues through goToNextScreen, so a notice
     * delays navigation but does not block it.
     */
    private void showMessageDialog(String message) {
        DialogHelper.showIconDialog(this,
                R.string.alert_common_okay,
                R.drawable.ic_rules_big,
                R.string.notification_alert,
                message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PPIntroActivity.this.goToNextScreen();
                    }
                });
    }

    /**
     * Used for no-connection and lock errors; dismissing opens the register-or-sign-in screen and
     * closes this one.
     */
    private void showRegisterDialog(String message) {
        DialogHelper.createTextDialog(this,
                R.string.dismiss, message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        final Intent intent = new Intent(PPIntroActivity.this, PPRegisterOrSigninActivity.class);
                        PPIntroActivity.this.startActivity(intent);
                        PPIntroActivity.this.finish();
                    }

                });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the pending restart; onResume does not post it again, so a login still running
        // after a pause has no timeout.
        this.uiHandler.removeCallbacks(this.timeoutRunnable);

        this.loginService.unregisterHandler(PPIntroActivity.logTag);
        this.deviceService.unregisterHandler(PPIntroActivity.logTag);
    }

    /**
     * Ends this screen after starting PPApp services and opening PresenceActivity in one of three
     * modes.
     */
    private void startNextActivity() {
        // VIDEO DEEP LINK
        final Intent intent = this.getIntent();
        Uri uri = null;

        // Only a VIEW intent is treated as a deep link; any other launch leaves uri null and takes
        // the normal path.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        }

        PPApp.startServices();

        // The media id is the text after the last '/' and before "?userName", or up to the end if
        // that marker is absent. For example, ".../v/abc123?userName=x" gives "abc123".
        if ((uri != null) && (uri.toString().contains("siteone.example"))) {
            Intent nextIntent;
            final String url = uri.toString();
            int startIndex = url.lastIndexOf("/");
            int endIndex = url.indexOf("?userName");
            if (endIndex < 0) {
                endIndex = url.length();
            }

            String mediaID = url.substring(startIndex + 1, endIndex);

            // This static flag is set before the launch, and the media id goes to the screen at
            // position 2.
            VideoPicFragment.openFromRemote = true;
            nextIntent = new Intent(PPIntroActivity.this, PresenceActivity.class);
            nextIntent.putExtra("position", 2);
            nextIntent.putExtra("mediaID", mediaID);
            this.startActivity(nextIntent);
            AppLogger.logDebug(PPIntroActivity.logTag, "startNextActivity:VIDEO");
        } else {
            Intent nextIntent;
            // A running or configured camera reopens PresenceActivity at position 1; otherwise it
            // opens with no position extra.
            if (PPApp.dataStore.isCameraMode() || PPApp.dataStore.isCameraRunning()) {
                nextIntent = new Intent(PPIntroActivity.this, PresenceActivity.class);
                nextIntent.putExtra("position", 1);
                this.startActivity(nextIntent);
                AppLogger.logDebug(PPIntroActivity.logTag, "startNextActivity:CAMERA-RESTART");
            } else {
                nextIntent = new Intent(PPIntroActivity.this, PresenceActivity.class);
                this.startActivity(nextIntent);
                AppLogger.logDebug(PPIntroActivity.logTag, "startNextActivity:PresenceActivity");
            }
        }

        this.finish();
    }

    /**
     * Chooses where the splash leads: no network shows the sign-in prompt, a pending lint alert
     * setup opens its first WiFi step, and a logged-in user gets a login with stored credentials
     * plus the 30-second timeout. Anyone else waits 3 seconds and is sent to register or sign in.
     */
    private void goToNextScreen() {
        if (!VirtuosoUtils.isNetworkAvailable()) {
            this.showRegisterDialog(this.getString(R.string.intro_no_connection));
        } else if (PPApp.dataStore.isLoggedIn()) {
            if (PPApp.dataStore.isLintAlertSetupPending()) {
                final Intent intent = new Intent(this, PPAddLintAlertWifiStep1Activity.class);
                // This branch does not finish this screen, so it stays underneath and onRestart
                // runs when the user returns.
                this.startActivity(intent);
            } else {
                this.loginService.login(PPIntroActivity.logTag, PPApp.dataStore.getUserName(), PPApp.dataStore.getPassword(), "-1");
                this.uiHandler.postDelayed(this.timeoutRunnable, 30000L);
            }
        } else {
            try {
                // Blocks the calling thread for 3 seconds; this method is reached from handler
                // callbacks and dialog clicks.
                Thread.sleep(3000L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Intent intent = new Intent(PPIntroActivity.this, PPRegisterOrSigninActivity.class);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Holds the activity only weakly, so a queued loader message does not keep a finished screen
     * alive; if the activity is gone, the message is ignored.
     */
    private static class EmergencyHandler extends Handler {
        private final WeakReference<PPIntroActivity> activityRef;

        public EmergencyHandler(PPIntroActivity activity) {
            this.activityRef = new WeakReference<PPIntroActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PPIntroActivity wkRef = this.activityRef.get();
            if (wkRef != null) {
                // Codes -1, 0 and 1, and any unlisted code, all continue to the next screen. Only
                // code 2 with a non-null body shows a notice, and code 2 with a null body does
                // nothing.
                switch (msg.what) {
                    case -1:
                    case 0:
                    case 1:
                        wkRef.goToNextScreen();
                        AppLogger.logDebug(PPIntroActivity.logTag, "NO EMERGENCY GO TO NEXT ACTIVITY");
                        break;
                    case 2:
                        if (msg.obj != null) {
                            wkRef.emergencyText = (String) msg.obj;
                            // HTML is detected by the substring "text/html" anywhere in the body.
                            // That path only shows the web view and does not continue to the next
                            // screen.
                            if (wkRef.emergencyText.contains("text/html")) {
                                wkRef.emergencyWebView.setVisibility(View.VISIBLE);
                                wkRef.emergencyWebView.loadData(wkRef.emergencyText, "text/html", null);
                                AppLogger.logDebug(PPIntroActivity.logTag, "FOUND text/html");
                            } else {
                                wkRef.showMessageDialog(wkRef.emergencyText);
                                AppLogger.logDebug(PPIntroActivity.logTag, "FOUND text");
                            }
                        }
                        break;
                    default:
                        wkRef.goToNextScreen();
                        AppLogger.logDebug(PPIntroActivity.logTag, "GO TO NEXT ACTIVITY");
                        break;
                }
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the splash image whenever this activity receives a configuration change.
        this.updateBackground(newConfig);
    }

    private void updateBackground(Configuration configuration) {
        // Landscape stretches its own image to fill the view; portrait and any other orientation
        // use the portrait image aligned to the top and start.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.splashImage.setImageResource(R.drawable.intro_bg_land);
            this.splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            this.splashImage.setImageResource(R.drawable.intro_bg);
            this.splashImage.setScaleType(ImageView.ScaleType.FIT_START);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}
