/*
 * Shows a full-screen landscape live view of one IP camera, chosen by the intent extras, and
 * drives the chain of network requests that gets the picture playing. onResume starts the chain
 * with a host-information request. Each handled success in onRequestSuccess stores what it
 * received and issues the next request, until reqId 162 reads the camera's parameters and starts a
 * CameraPlayer on its high-quality video URL. Player callbacks, the connectivity receiver and
 * button taps move viewerState through updateProgressState, which drives the progress overlay.
 * onPause undoes what onResume registered and releases the player, while static fields carry
 * isActive, errorReported and streamingUrl across instances.
 */
package com.ixrovik.presencepro.views.ipcamera;

import a.a.a.c;
import a.a.a.d;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.interfaces.RequestCallback;
import com.ixrovik.presencepro.ptz.FoscamPtzController;
import com.ixrovik.presencepro.ptz.GestureMoveDetector;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.streaming.callbacks.ViewerCallback;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.camera.CameraPlayer;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.network.RequestSender;
import com.ixrovik.virtuoso.device.ConnectionManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object receives two kinds of callbacks: the request callbacks (onRequestSuccess,
 * onRequestFailure), delivered through requestHandler, and the player-state callbacks
 * (onLoadedItem, onEmpty, onEmptyFor, onLoaded, onFailed, onCancelled).
 */
public class PPIPCameraViewerActivity extends Activity implements RequestCallback, ResponseListener {

    private static final String LOG_TAG = PPIPCameraViewerActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. initViews sets it true; it is cleared in
     * onDestroy, and in onBackPressed once viewReady is set.
     */
    public static boolean isActive = false;
    public final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
    public final UserSession userManager = UserSession.getInstance();
    private final SettingsManager systemManager = SettingsManager.getInstance();
    private final ConnectionManager connectionManager = ConnectionManager.getInstance();
    private final d socketSession = new d();
    /**
     * Built with this activity as its callback target. onResume registers it with the four
     * managers under LOG_TAG, and onPause unregisters it, so their responses reach
     * onRequestSuccess and onRequestFailure only while the activity is resumed. onRequestFailure
     * also uses it to build the Message handed to error dialogs.
     */
    private final ResponseHandler requestHandler = new ResponseHandler(this);
    /**
     * Shares requestHandler, so the streaming-session request (601) sent through it is answered
     * through the same onRequest* callbacks as the manager requests.
     */
    private final RequestSender requestSender = new RequestSender(requestHandler);
    /**
     * Static default. A successful 601 response replaces it when streamingInfo carries a websocket
     * server, and the new value then persists for later instances as well.
     */
    private static String streamingUrl = "ws://streaming.example:8080/streaming/viewer";
    /**
     * Static gate that lets onFailed schedule its delayed teardown only once. onPause and onEmpty
     * clear it, which allows the next failure to be handled again.
     */
    private static boolean errorReported = false;
    private Context appContext = null;
    /**
     * Holds only the most recently queued command code, because both queue methods overwrite it on
     * every call.
     */
    private Message pendingMessage = null;
    FoscamPtzController ptzController;
    c.a_2 socketListener = new c.a_2() {
        @Override
        public void a(String s) {

            // Payloads that arrive while the activity is finishing are dropped, so a closing
            // screen never parses into deviceCommand or sets the data-store flag.
            if (!isFinishing()) {
                AppLogger.logDebug(LOG_TAG, "onTextMessage() socket payload >>" + s);
                try {
                    deviceCommand.parseDataFromJson(JSONObject.parseObject(s));
                    // The flag key is the device id with "setCameraParam" appended, giving each
                    // camera its own flag. It is set only after parsing succeeds; any exception
                    // from parseObject or parseDataFromJson skips it and just prints the stack
                    // trace.
                    PPApp.dataStore.setFlag(true, deviceId + "setCameraParam");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void a(byte[] bytes) {
        }

        @Override
        public void a() {
            // Builds the JSON by string concatenation from streamingInfo.sSessionId with an empty
            // params array. It then queues command 12 and moves to state 3, the "waiting for
            // camera" text, which adds 10 to progressValue.
            socketSession.a("{\"sessionId\":\"" + streamingInfo.sSessionId + "\",\"params\":[]}");

            queueOptionCommand(12);


            updateProgressState(3);
        }

        @Override
        public void a(c.a_2.a_3 closeCode, String s) {
        }

        @Override
        public void b(byte[] bytes) {

        }
    };
    /**
     * View Container
     **/
    private ViewGroup streamViewContainer = null;
    private ViewGroup backButtonLayout = null;
    private ViewGroup optionLayout = null;
    private ViewGroup switchLayout = null;
    private ViewGroup infoLayout = null;
    private ViewGroup controlLayout = null;
    private ViewGroup flashLayout = null;
    private ViewGroup lightLayout = null;
    private ViewGroup playProgressLayout = null;
    private ViewGroup audioLayout = null;
    private ViewGroup talkLayout = null;
    private ViewGroup surfaceContainer = null;
    private ViewGroup privacyLayout = null;
    private ViewGroup extraLayout = null;
    private ViewGroup robotLayout = null;
    private ViewGroup zoomLayout = null;
    /**
     * On/Off Switch Buttons
     **/
    private ToggleButton flashToggle = null;
    private ToggleButton micToggle = null;
    private ToggleButton speakerToggle = null;
    private ToggleButton nightToggle = null;
    private ToggleButton audioToggle = null;
    private ToggleButton irToggle = null;
    private ToggleButton mirrorToggle = null;
    /**
     * Progress bar
     **/
    private ProgressBar progressBar = null;
    /**
     * startSession resets all three lists; deviceParameters and connectionSettings are later
     * replaced by the lists returned from the managers.
     */
    private List<PPDeviceParameterModel> deviceParameters = null;
    private List<PPDevicePropertyModel> deviceProperties = null;
    private List<PPConnectionSettingsModel> connectionSettings = null;
    /**
     * Set true whenever a streaming session is requested. It is cleared on a 162 success and on
     * the 121, 162, 200 and 601 failures.
     */
    private boolean requestPending = false;
    private int retryCount = 0;
    private int loadStep = 0;
    private int progressValue = 0;
    private int toneDuration = 0;
    private long startTime = 0;
    private long lastEventTime = 0;
    private long timeoutMillis = 0;
    private String deviceId = null;
    private String deviceDesc = null;
    private int cameraType = 0;
    private String hostName = null;
    private String sslSetting = null;
    private String portNumber = null;
    private String streamingHostAlt = null;

    private String deviceIoHost = null;
    private String deviceIoPort = null;
    /**
     * Filled in reqId 102 from the "streaming" server entry, with the same scheme prefix rule.
     * requestStreamingSession sends these two as HostName and Port, so they stay null if no
     * streaming entry was found.
     */
    private String streamingHost = null;
    private String streamingPort = null;
    private RelativeLayout disableVideoLayout = null;
    private RelativeLayout disconnectionLayout = null;
    private PPUserInfoModel userInfo = null;
    private PPDeviceCommand deviceCommand = null;
    private GestureDetector gestureDetector = null;
    /**
     * These timers are cancelled and nulled together by cancelTimers. The continue-watching button
     * also checks stopTimer to choose its branch.
     */
    private Timer pollTimer = null;
    private TimerTask pollTask = null;
    private ViewerCountdownTimer stopTimer = null;
    private TimerTask delayTask = null;
    /**
     * The last state passed to updateProgressState. State 7, the playing state with the overlay
     * hidden, is tested by dispatchTouchEvent, the reqId 200 success and hideProgressState.
     */
    private int viewerState = 0;
    /**
     * Gates the full cleanup in onBackPressed. It becomes true 10 s after each onResume, or at
     * once when onEmpty reports playback.
     */
    private boolean viewReady = false;
    private boolean receiverRegistered = false;
    /**
     * The four capability flags are parsed from the ipc.* device parameters in
     * loadDeviceParameters and keep their old values when a parameter is absent. ptzSupported
     * gates the zoom buttons and gesture forwarding; zoomSupported lets resetOptionButton show
     * zoomLayout.
     */
    private boolean zoomSupported=false;
    private boolean audioSupported=false;
    private boolean talkSupported=false;
    private boolean ptzSupported=false;
    private Animation progressAnimation = null;
    private ImageView shineImage = null;
    private Button cameraOptionButton = null;
    private Button zoomInButton=null;
    private Button zoomOutButton=null;
    private EditText cameraNameEdit = null;
    private EditText auxEditText = null;
    private TextView titleText = null;
    private TextView stateText = null;
    private TextView descText = null;
    private TextView hintText = null;
    private TextView errorText = null;
    private ViewGroup containerView = null;
    private JSONObject sessionParams = null;
    /**
     * Recreated in every startSession. ReqId 102 fills its websocket host, port and SSL flag,
     * reqId 601 turns those into streamingUrl, and the socket listener sends its session id.
     */
    private PPStreamingInfo streamingInfo = null;
     private CameraPlayer cameraPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView, or setting the
        // feature fails, so this order must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ipcamera_viewer);
        // Locks the screen to landscape whatever the device orientation, which matches the
        // camera's wide picture.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Don't allow the screen to dim or go to sleep
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        appContext = this;
        // These data-store flags are set on every create and cleared in onBackPressed.
        PPApp.dataStore.setViewerRunning(true);
        PPApp.dataStore.setStreamingActive(true);
         initViews();
    }

    /**
     * Extras are read before anything else because the pan/tilt/zoom controller built further down
     * takes deviceId, deviceDesc and cameraType. Each extra present is also recorded in the data
     * store as the last device. A missing key leaves the field at null or 0.
     */
    private void initViews(){
        // Extract Intent Extras
        Bundle bunExtras = getIntent().getExtras();

        if (bunExtras != null) {
            if (bunExtras.containsKey("type")) {
                cameraType = bunExtras.getInt("type");
                PPApp.dataStore.setLastDeviceType(cameraType);
            }
            if (bunExtras.containsKey("desc")) {
                deviceDesc = bunExtras.getString("desc");
                PPApp.dataStore.setLastDeviceDescription(deviceDesc);
            }
            if (bunExtras.containsKey("DEVICE_ID")) {
                deviceId = bunExtras.getString("DEVICE_ID");
                PPApp.dataStore.setLastDeviceId(deviceId);
            }
        }

        switchLayout = (ViewGroup) findViewById(R.id.lay_parent_btn_camera_switch);
        zoomLayout = (ViewGroup) findViewById(R.id.rl_zoom);
        robotLayout = (ViewGroup) findViewById(R.id.layout_option_robot);
        backButtonLayout = (ViewGroup) findViewById(R.id.layout_camera_back);

        // Looks up the same view as switchLayout, cast to LinearLayout. It is set GONE here, but
        // switchLayout is later set INVISIBLE, and that later call wins.
        LinearLayout frameLayout = (LinearLayout) findViewById(R.id.lay_parent_btn_camera_switch);

        frameLayout.setVisibility(View.GONE);

        zoomInButton=(Button)findViewById(R.id.btn_zoom_in);
        zoomOutButton=(Button)findViewById(R.id.btn_zoom_out);
        cameraOptionButton = (Button) findViewById(R.id.btn_camera_option);

        // The option button starts dimmed to 0.4 alpha and hidden. resetOptionButton restores the
        // same alpha whenever its label goes back from "done" to "option".
        cameraOptionButton.setAlpha(0.4f);
        cameraOptionButton.setVisibility(View.INVISIBLE);

        cameraNameEdit = (EditText) findViewById(R.id.camera_name);
        disableVideoLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disable_video);
        disconnectionLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disconnection);
        ptzController=new FoscamPtzController(deviceId,deviceDesc,cameraType);
        deviceCommand = new PPDeviceCommand(false);
        // Gestures are forwarded to a GestureMoveDetector that wraps the same ptzController the
        // zoom buttons use, so swipes and zoom presses drive one controller.
        gestureDetector = new GestureDetector(appContext, new GestureMoveDetector(ptzController));

        surfaceContainer = (ViewGroup) findViewById(R.id.surfaceview);
        streamViewContainer = (ViewGroup) findViewById(R.id.layout_options);

        /* Set listeners for views */
        backButtonLayout.setOnClickListener(clickListener);
        cameraOptionButton.setOnClickListener(clickListener);
        switchLayout.setVisibility(View.INVISIBLE);

        // Press sends "zo" and release sends "zs", so the camera zooms out only while the button
        // is held. Returning true consumes every touch event, even when PTZ is unsupported and
        // nothing is sent, so the button never receives click callbacks.
        zoomOutButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(ptzSupported){
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ptzController.sendPtzCommand("zo");
                            break;
                        case MotionEvent.ACTION_UP:
                            ptzController.sendPtzCommand("zs");
                            break;
                    }
                }


                return true;
            }
        });

        // Mirrors the zoom-out listener: press sends "zi", release sends the same "zs" stop
        // command.
        zoomInButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(ptzSupported){
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ptzController.sendPtzCommand("zi");
                            break;
                        case MotionEvent.ACTION_UP:
                            ptzController.sendPtzCommand("zs");
                            break;
                    }
                }


                return true;
            }
        });
        /* Progress Animate layout */
        progressAnimation = AnimationUtils.loadAnimation(appContext, R.anim.progress_anim);
        // Overrides the duration in the animation resource, so each run of the shine animation
        // lasts 10 s.
        progressAnimation.setDuration(10000);
        shineImage = (ImageView) findViewById(R.id.iv_shine);

        isActive = true;

    }

    /**
     * Runs on every onResume, so each resume starts over: shine animation, a fresh streamingInfo
     * and empty lists, dropping data from the previous pass. Without a network it shows a dialog
     * that finishes the activity. Otherwise it asks for host information, and the reqId 102 answer
     * continues the chain.
     */
    public void startSession() {
        shineImage.startAnimation(progressAnimation);

        streamingInfo = new PPStreamingInfo();
        /* Initialize Lists */
        deviceParameters = new ArrayList<PPDeviceParameterModel>();
        deviceProperties = new ArrayList<PPDevicePropertyModel>();
        connectionSettings = new ArrayList<PPConnectionSettingsModel>();
        userInfo = userManager.getUserInfo();

        if (!VirtuosoUtils.isNetworkAvailable()) {
            showCommunicationError();
        } else {
            connectionManager.requestHostInformation(LOG_TAG, deviceId, null);
        }

    }

    /**
     * Only acts when the button currently reads the "done" string; it then switches the label back
     * to "option" and dims it again. zoomSupported is set only by loadDeviceParameters, so on a
     * first resume, where state 0 comes before reqId 162, the zoom layout stays hidden. It appears
     * on a later state 0, such as after pressing continue watching.
     */
    private void resetOptionButton() {
        String buttonText = PPApp.appContext.getString(R.string.option_camera_btn_done);
        String buttonTextSettings = PPApp.appContext.getString(R.string.option_camera_btn_option);

        if (cameraOptionButton.getText() != null && cameraOptionButton.getText().equals(buttonText)) {
            cameraOptionButton.setText(buttonTextSettings);
            cameraOptionButton.setAlpha(0.4f);
        }

        if(zoomSupported){
            zoomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes onResume: handlers are unregistered under the same LOG_TAG used to register them, and
     * the receiver is unregistered only if the flag says it was registered. unregisterReceiver
     * throws IllegalArgumentException for an unknown receiver, hence the catch. Clearing
     * errorReported lets onFailed act again after the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        connectionManager.unregisterHandler(LOG_TAG);
        deviceManager.unregisterHandler(LOG_TAG);
        userManager.unregisterHandler(LOG_TAG);
        systemManager.unregisterHandler(LOG_TAG);

        try {
            if (receiverRegistered) {
                unregisterReceiver(networkReceiver);
                receiverRegistered = false;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (socketSession != null) {
            socketSession.b();

        }

        releaseCameraPlayer();
        errorReported = false;
    }

    @Override
    public void onDestroy() {
        isActive = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity whether or not the cleanup below runs, so the
        // data-store flags are cleared on every back press.
        super.onBackPressed();
        PPApp.dataStore.setViewerRunning(false);
        PPApp.dataStore.setStreamingActive(false);
        // The rest of the cleanup happens only once viewReady is set, which is 10 s after resume
        // or on onEmpty.
        if (viewReady) {
            releaseCameraPlayer();
            cancelTimers();
            updateProgressState(10);
            isActive = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent m_MotionEvent) {
        if (viewerState == 7) {
            onTouchIdle();
        }
        return super.dispatchTouchEvent(m_MotionEvent);
    }

    /**
     * Any existing player is released first, so each call starts from no player. Only the first
     * parameter model whose device id matches is scanned. Each ipc.* flag becomes true only for
     * the integer 1: "1" gives true, "0" gives false, and a non-numeric value throws
     * NumberFormatException out of this method before a player is created. The reqId 162 handler
     * catches that exception.
     */
    private void loadDeviceParameters() {
        if(cameraPlayer!=null){
            cameraPlayer.release();
            cameraPlayer=null;
        }
        String videoUrl=null;

        deviceParameters = deviceManager.getDeviceParameters();
        // If no model matches, or the match has no ipc.highVideoUrl entry, videoUrl stays null and
        // null is passed to play.
        for (PPDeviceParameterModel dpm : deviceParameters) {
            if (dpm.getDeviceId().equals(deviceId)) {
                List<PPDeviceParameterInfoModel> pileDeviceParameterInfos = dpm.getDeviceParametersInfoModel();
                for (PPDeviceParameterInfoModel dpim : pileDeviceParameterInfos) {
                    if (dpim.getName().equals("ipc.highVideoUrl")) {
                        videoUrl = dpim.getValue();
                    }
                    if (dpim.getName().equals("ipc.zoomSupport")) {
                        int temp=Integer.parseInt(dpim.getValue());
                        zoomSupported=(temp==1);

                    }
                    if (dpim.getName().equals("ipc.ptSupport")) {
                        int temp=Integer.parseInt(dpim.getValue());
                            ptzSupported=temp==1;
                    }
                    if (dpim.getName().equals("ipc.talkSupport")) {
                        int temp=Integer.parseInt(dpim.getValue());
                            talkSupported=temp==1;
                    }
                    if (dpim.getName().equals("ipc.audioSupport")) {
                        int temp=Integer.parseInt(dpim.getValue());
                            audioSupported=temp==1;
                    }

                }
                break;
            }
        }
        // Because cameraPlayer was nulled at the start of the method, this branch runs on every
        // call. It runs after the scan, so videoUrl is already known.
        if (cameraPlayer == null) {
            cameraPlayer = new CameraPlayer(this, this);
            cameraPlayer.prepare();
            cameraPlayer.play(videoUrl);


        }
    }

    /**
     * The null check and reset make repeat calls from onPause, onBackPressed, onEmptyFor and
     * onLoaded do nothing after the first release.
     */
    private void releaseCameraPlayer() {
        if( cameraPlayer!=null){
            cameraPlayer.release();
            cameraPlayer=null;
        }
    }

    /**
     * Takes a Message from the shared pool and stores the command code in what, replacing any
     * earlier pendingMessage. queueCameraCommand does exactly the same, so when the option button
     * queues 10 and then 10, only the second Message is kept.
     */
    private void queueOptionCommand(int command) {
        pendingMessage = Message.obtain();
        pendingMessage.what = command;
    }

    private void queueCameraCommand(int command) {
        pendingMessage = Message.obtain();
        pendingMessage.what = command;
    }

    // Requests a streaming viewer session; this doesn't start the websocket
    private void requestStreamingSession() {

        // Sends the streaming host and port found in reqId 102, the API key, deviceId and LOG_TAG
        // as request 601, passing streamingInfo along. The reqId 601 cases handle the answer. It
        // is called from the reqId 102 success, from the network receiver on reconnect, and from
        // the continue-watching button.
        requestPending = true;

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("HostName", streamingHost);
            jsonObj.put("Port", streamingPort);
            jsonObj.put("UserKey", PPApp.dataStore.getApiKey());
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", LOG_TAG);


            requestSender.getRequest(601, jsonObj, streamingInfo);


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This is a callback method to handle all asynchronous responses from network
     **/
    @Override
    public void onRequestSuccess(int reqId, int param1, int param2, Object result, String requestTag) {

        // Each handled success stores its data and, where the chain continues, issues the next
        // request: 102 requests the streaming session, 601 requests user info, 121 requests device
        // parameters, 170 and 200 request device properties, and 162 starts the player. Unlisted
        // reqIds are ignored.
        switch (reqId) {

            case 121: {

                 AppLogger.logDebug(LOG_TAG, "REQ_USER_INFO SUCCESS");
                 deviceManager.requestDeviceParameters(LOG_TAG, deviceId);
                break;
            }

            case 122: {

                AppLogger.logDebug(LOG_TAG, "REQ_UPDATE_USER_INFO_SUCCESS");
                break;
            }

            case 161: {

                AppLogger.logDebug(LOG_TAG, "REQ_PUT_DEVICE_PROPERTY_SUCCESS");
                break;
            }

            // Requests device properties for this device, the same step the reqId 170 failure
            // takes, so the chain continues either way.
            case 170: {

                deviceManager.requestDeviceProperties(LOG_TAG, deviceId);
                break;
            }

            case 162: {
                try {
                    // If loadDeviceParameters throws, for example on a non-numeric ipc.* value,
                    // the catch below skips hideProgressDialog and the progress dialog stays on
                    // screen.
                    requestPending = false;
                    loadDeviceParameters();
                    AppLogger.logDebug(LOG_TAG, "REQ_GET_DEVICE_PROPERTY SUCCESS");

                    CommonDialogs.hideProgressDialog();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 200: {
                try {
                    AppLogger.logDebug(LOG_TAG, "REQ_GET_SYSTEM_PROPERTY SUCCESS");
                    try {
                        // The result must be a String holding an integer. A non-numeric string
                        // leaves toneDuration unchanged. A non-String result throws
                        // ClassCastException, which the outer catch takes, so the
                        // device-properties request is skipped.
                        toneDuration = Integer.parseInt(((String) result));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (viewerState == 7) {
                        onTouchIdle();
                    }

                    deviceManager.requestDeviceProperties(LOG_TAG, deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 601: {

                CommonDialogs.hideProgressDialog();

                AppLogger.logDebug(LOG_TAG, "REQ_GET_STREAMING_SESSION_VIEWER SUCCESS");

                try {
                    if (streamingInfo.sWebsocketServer != null) {

                        StringBuilder sbURL = new StringBuilder();



                        if (streamingInfo.bWebsocketServerSsl) {
                            sbURL.append("wss://");
                        } else {
                            sbURL.append("ws://");
                        }

                        sbURL.append(streamingInfo.sWebsocketServer);
                        sbURL.append(":");
                        sbURL.append(streamingInfo.sWebsocketPort);
                        sbURL.append("/streaming/viewer");

                        streamingUrl = sbURL.toString();

                    }

                    // State 1 adds 10 to progressValue, so right after state 0 the bar reads 10.
                    // The options container is hidden once the session is granted.
                    updateProgressState(1);

                    userManager.requestUserInfo(LOG_TAG, null, null);
                    streamViewContainer.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 102: {

                // Every setting and server entry is visited, so a later entry of the same type
                // overwrites an earlier one; other server types are ignored. If the list is null,
                // the previously stored hosts are kept (null on a first run), and the session
                // request below still goes out.
                connectionSettings = connectionManager.getConnectionSettings();
                if (connectionSettings != null) {
                    for (PPConnectionSettingsModel currConnSetting : connectionSettings) {
                        for (PPServerInformationModel currServerInfo : currConnSetting.getServerInformation()) {

                            if (currServerInfo.getType().equals("deviceio")) {
                                String sSSLDeviceIo;
                                // Compared ignoring case, so "TRUE" also selects https. The host,
                                // the port and the normalised "true"/"false" string are stored in
                                // the data store.
                                if (currServerInfo.getSsl().equalsIgnoreCase("true")) {
                                    sSSLDeviceIo = "true";
                                    deviceIoHost = "https://" + currServerInfo.getHost();
                                } else {
                                    sSSLDeviceIo = "false";
                                    deviceIoHost = "http://" + currServerInfo.getHost();
                                }
                                deviceIoPort = currServerInfo.getPort();
                                PPApp.dataStore.setDeviceIoHost(deviceIoHost);
                                PPApp.dataStore.setDeviceIoPort(deviceIoPort);
                                PPApp.dataStore.setDeviceIoSsl(sSSLDeviceIo);

                                AppLogger.logDebug(LOG_TAG, "device io,  sHostName = " + deviceIoHost);
                                AppLogger.logDebug(LOG_TAG, "device io,  sPortNum = " + deviceIoPort);
                                AppLogger.logDebug(LOG_TAG, "device io,  sSSL = " + sSSLDeviceIo);
                            }
                            if (currServerInfo.getType().equals("streaming")) {
                                // Two forms of the host are kept: the bare host in streamingInfo
                                // for the websocket URL, and the scheme-prefixed host in
                                // streamingHost for the 601 request.
                                if (currServerInfo.getSsl().equalsIgnoreCase("true")) {
                                    streamingInfo.bWebsocketServerSsl = true;
                                    streamingHost = "https://" + currServerInfo.getHost();
                                } else {
                                    streamingInfo.bWebsocketServerSsl = false;
                                    streamingHost = "http://" + currServerInfo.getHost();
                                }
                                streamingInfo.sWebsocketServer = currServerInfo.getHost();
                                streamingInfo.sWebsocketPort = currServerInfo.getPort();
                                streamingPort = currServerInfo.getPort();

                                AppLogger.logDebug("PPVideoCallViewer", "Streaming,  HostStreaming = " + streamingHost);
                                AppLogger.logDebug("PPVideoCallViewer", "Streaming,  PortStreaming  = " + streamingPort);

                            }
                        }
                    }
                }

                // State 0 resets the progress to 0 before the session request. It runs even when
                // no server information was found.
                updateProgressState(0);

                requestStreamingSession();

                AppLogger.logDebug(LOG_TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
                break;
            }

        }

    }

    /**
     * This is a callback method to handle all asynchronous requests that receives errors
     **/
    @Override
    public void onRequestFailure(int reqId, int param1, int param2, Object result, String requestTag) {

        // Built from the same reqId and params as the response, so the error-message dialog can
        // read them. It is recycled after the switch on every path, including unlisted reqIds.
        Message msg = requestHandler.obtainMessage(reqId, param1, param2, result);

        switch (reqId) {

            case 102: {
                AppLogger.logDebug(LOG_TAG, "REQ_GET_HOST_INFORMATION ERROR");
                break;
            }

            case 121: {
                CommonDialogs.hideProgressDialog();
                AppLogger.logError(LOG_TAG, "REQ_USER_INFO ERROR");
                requestPending = false;
                // Codes -2, -5 and -7 are treated as connection errors here and in the other
                // cases, but the only effect is an extra log line.
                if (param2 == -2 || param2 == -5 || param2 == -7) {

                    AppLogger.logError(LOG_TAG, "REQ_USER_INFO ERROR_CONNECTION");

                }
                break;
            }

            case 122: {
                try {
                    if (result != null) {
                        // ReqIds 122 and 161 compare against the literal text "Wrong API key",
                        // while 162, 200 and 601 compare against the wrong_api_key string
                        // resource. A match opens the sign-in screen and finishes this activity.
                        // Any other non-null result shows the error message, and a null result
                        // shows error dialog 4.
                        if (result.equals("Wrong API key")) {
                            Intent i = new Intent(appContext, PPRegisterOrSigninActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            CommonDialogs.showErrorMessage(appContext, msg);

                            if (param2 == -5) {

                                AppLogger.logError(LOG_TAG, "REQ_UPDATE_USER_INFO_ERROR");
                            }
                        }
                    } else {
                        CommonDialogs.showErrorDialog(appContext, 4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 161: {
                try {
                    if (result != null) {
                        if (result.equals("Wrong API key")) {
                            Intent i = new Intent(appContext, PPRegisterOrSigninActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            CommonDialogs.showErrorMessage(appContext, msg);

                            if (param2 == -5) {

                                AppLogger.logError(LOG_TAG, "REQ_PUT_DEVICE_PROPERTY_ERROR");
                            }
                        }
                    } else {
                        CommonDialogs.showErrorDialog(appContext, 4);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 170: {

                // A failed reqId 170 still requests device properties, so a failure at this step
                // does not stop the chain.
                deviceManager.requestDeviceProperties(LOG_TAG, deviceId);
                break;
            }

            case 162: {
                try {
                    CommonDialogs.hideProgressDialog();
                    // A failure here ends the chain, so no player is created. A wrong-key result
                    // also sends the user to sign in.
                    requestPending = false;
                    if (result != null) {
                        if (result.equals(getString(R.string.wrong_api_key))) {
                            Intent i = new Intent(appContext, PPRegisterOrSigninActivity.class);
                            startActivity(i);
                            finish();
                        }
                    }

                    AppLogger.logError(LOG_TAG, "REQ_DEVICE_PROPERTY ERROR");

                    if (param2 == -2 || param2 == -5 || param2 == -7) {

                        AppLogger.logError(LOG_TAG, "REQ_DEVICE_PROPERTY ERROR_CONNECTION");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }

            case 200: {

                try {

                    CommonDialogs.hideProgressDialog();
                    if (result != null) {
                        if (result.equals(getString(R.string.wrong_api_key))) {
                            Intent i = new Intent(appContext, PPRegisterOrSigninActivity.class);
                            startActivity(i);
                            finish();
                        }
                    }

                    // The failure leaves toneDuration at its previous value and does not continue
                    // to the device-properties request.
                    requestPending = false;
                    AppLogger.logError(LOG_TAG, "REQ_GET_SYSTEM_PROPERTY ERROR");

                    if (param2 == -2 || param2 == -5 || param2 == -7) {

                        AppLogger.logError(LOG_TAG, "REQ_GET_SYSTEM_PROPERTY ERROR_CONNECTION");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 601: {

                CommonDialogs.hideProgressDialog();

                // A failed session request ends the chain. The overlay stays in whatever state it
                // last showed.
                if (result != null) {
                    if (result.equals(getString(R.string.wrong_api_key))) {
                        Intent i = new Intent(appContext, PPRegisterOrSigninActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
                AppLogger.logError(LOG_TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR");
                requestPending = false;
                if (param2 == -2 || param2 == -5 || param2 == -7) {

                    AppLogger.logError(LOG_TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR_CONNECTION");

                }
                break;
            }

        }

        /* recycle the message */
        msg.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach the activity's onTouchEvent. They are
        // passed to the gesture detector only when the camera reports PTZ support.
        if(ptzSupported){
        gestureDetector.onTouchEvent(event);}
        // Be sure to call the superclass implementation
        return super.onTouchEvent(event);
    }

    BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for CONNECTIVITY_ACTION immediately delivers the current sticky
            // broadcast. Skipping it keeps every resume from firing a second streaming-session
            // request on top of the one started by startSession.
            if (!isInitialStickyBroadcast()) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork != null) {

                    // On reconnect the chain restarts from the streaming-session request rather
                    // than from host information, reusing the hosts stored earlier.
                    requestStreamingSession();

                    Toast.makeText(appContext, "Network Connected",
                            Toast.LENGTH_SHORT).show();

                    AppLogger.logDebug(LOG_TAG,
                            "Network Connected");

                } else {

                    Toast.makeText(appContext, "Network Disconnected",
                            Toast.LENGTH_SHORT).show();
                    AppLogger.logDebug(
                            LOG_TAG,
                            "Network Disconnected");

                    // Network loss shows the no-network text with the bar at 0, stops parameter
                    // requests, calls b() on socketSession, releases the player and removes the
                    // container's second child. getChildAt returns null when there are fewer than
                    // two children, so the removal is skipped then.
                    updateProgressState(8);

                    deviceCommand.setRequestAllParam(0);

                    if (socketSession != null) {
                        socketSession.b();
                    }

                    if(cameraPlayer!=null){
                        cameraPlayer.release();
                        cameraPlayer=null;
                    }

                    ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);
                    if (mContainer.getChildAt(1) != null) {
                        mContainer.removeViewAt(1);
                    }

                }
            }

        }
    };

    // sub:Listener of clickevent which arrises in this activity
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();

            switch (viewId) {

                // Close current activity
                case R.id.layout_camera_back: {
                    onBackPressed();
                }
                break;

                case R.id.btn_camera_option: {
                    // While the options container is visible, command 10 is queued twice, and the
                    // second call replaces the first; otherwise 11 is queued.
                    if (streamViewContainer.getVisibility() == View.VISIBLE) {
                        queueCameraCommand(10);
                        queueOptionCommand(10);
                    } else {
                        queueCameraCommand(11);
                    }
                }
                break;

                case R.id.layout_camera_name: {
                    focusNameInput();
                }
                break;

                case R.id.camera_name: {
                    focusNameInput();
                }
                break;

                case R.id.layout_option_privacy_text: {
                    // Command 32 is queued only when the tapped view is visible, but the privacy
                    // container is toggled on every tap.
                    if (view.getVisibility() == View.VISIBLE) {
                        queueOptionCommand(32);
                    }

                    toggleSecondaryContainer(privacyLayout);
                }
                break;

                case R.id.btn_continue_watching: {

                    // No network shows state 8. A missing or finished stopTimer shows state 7,
                    // hiding the overlay. Otherwise the timers are cancelled, the overlay resets
                    // to state 0 and a new session is requested. After cancelTimers nulls
                    // stopTimer, a second tap takes the state-7 branch.
                    if (!VirtuosoUtils.isNetworkAvailable()) {

                        updateProgressState(8);

                    } else if (stopTimer == null || stopTimer.isFinished) {

                        updateProgressState(7);

                    } else {

                        cancelTimers();
                        updateProgressState(0);
                        requestStreamingSession();
                    }
                }
                break;

                case R.id.tb_camera_flash: {
                    // The toggle's state after the tap picks the command: checked queues 8,
                    // unchecked queues 9.
                    if (flashToggle.isChecked()) {
                        queueOptionCommand(8);
                    } else {
                        queueOptionCommand(9);
                    }
                }
                break;
            }
        }
    };

    ViewerCallback viewerCallback =
            new ViewerCallback() {
    };

    /**
     * Used by startSession when there is no network. The only button finishes the activity, so the
     * viewer cannot be used without a connection.
     */
    private void showCommunicationError() {
        DialogHelper.createTextDialog(this, R.string.dismiss, getString(R.string.communication_error), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onLoadedItem(String json) {
        // State 6 shows the "start player" text and adds 10 to progressValue without changing
        // overlay visibility.
        updateProgressState(6);

    }

    @Override
    public void onEmptyFor(String msg) {
        // Shows the message it receives as a toast, then releases the player.
        Toast.makeText(appContext, msg,
                Toast.LENGTH_SHORT).show();

        releaseCameraPlayer();
    }

    @Override
    public void onLoaded() {
        releaseCameraPlayer();

    }

    @Override
    public void onFailed(String errMsg) {


        // Only the first failure after a reset is acted on. Command 61 is queued at once. After 3
        // s the player is released, the container's second child is removed if present, and
        // command 5 is queued. Later failures are ignored until onPause or onEmpty clears
        // errorReported.
        if(!errorReported) {
            errorReported=true;
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {


                    if (cameraPlayer != null) {
                        cameraPlayer.release();
                        cameraPlayer = null;
                    }

                    ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);
                    if (mContainer.getChildAt(1) != null) {
                        mContainer.removeViewAt(1);
                    }
                    AppLogger.logDebug(LOG_TAG, "onPlayerEngineError Runnable");

                   queueCameraCommand(5);
            }}, 3000);

            queueCameraCommand(61);
        }


    }

    @Override
    public void onCancelled(String errMsg) {

    }

    /**
     * Looks up the secondary container and arrow inside the given view and flips them together: a
     * visible container is hidden and shows the plain arrow, a hidden one is shown with the down
     * arrow.
     */
    private void toggleSecondaryContainer(View v) {
        ViewGroup m_laySecondaryContainer = (ViewGroup) v.findViewById(R.id.lay_secondary_container);
        ImageView iv_Arrow = (ImageView) v.findViewById(R.id.img_arrow);
        if (m_laySecondaryContainer.getVisibility() == View.VISIBLE) {
            m_laySecondaryContainer.setVisibility(View.GONE);
            iv_Arrow.setImageDrawable(getResources().getDrawable(R.drawable.adpt_arrow));
        } else {
            iv_Arrow.setImageDrawable(getResources().getDrawable(R.drawable.adpt_arrow_down));
            m_laySecondaryContainer.setVisibility(View.VISIBLE);

        }
    }

    private void focusNameInput() {
        // Acts only when deviceCommand reports camera-settings access as 1. It then focuses the
        // name field, moves the cursor to the end of the text and forces the soft keyboard open.
        if (deviceCommand.getAccessCameraSettings() == 1) {
            cameraNameEdit.requestFocus();
            cameraNameEdit.setSelection(cameraNameEdit.length());
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        startSession();

        // Register To Handler
        connectionManager.registerHandler(requestHandler, LOG_TAG);
        deviceManager.registerHandler(requestHandler, LOG_TAG);
        userManager.registerHandler(requestHandler, LOG_TAG);
        systemManager.registerHandler(requestHandler, LOG_TAG);
        /* Register Network Receiver */
        IntentFilter m_IntentFilter = new IntentFilter();
        m_IntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (receiverRegistered == false) {
            registerReceiver(networkReceiver, m_IntentFilter);
            receiverRegistered = true;
        }


        enableAccessAfterDelay(10000);

    }

    public void enableAccessAfterDelay(int delay) {
        // Each call posts a fresh runnable on a Handler bound to the calling thread's looper.
        // Nothing removes it, so viewReady becomes true after the delay even if the activity has
        // paused in the meantime.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewReady = true;
            }
        }, delay);
    }

    private void updateProgressState(int viewerState) {
        // The field is set before anything else, so hideProgressState, called from state 7, sees
        // 7. Every call hides the continue button, which only state 9 shows again, and hides the
        // disconnection layout, which only state 11 shows again.
        this.viewerState = viewerState;

        playProgressLayout = (ViewGroup) findViewById(R.id.lay_playProgress);
        Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
        m_btnContinueWatching.setVisibility(View.GONE);

        TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);

        if (disconnectionLayout.getVisibility() == View.VISIBLE)
            disconnectionLayout.setVisibility(View.GONE);

        switch (viewerState) {

            // Idle state: shows the continue-watching button wired to clickListener and plays a
            // tone on the alarm stream. The tone lasts toneDuration milliseconds, taken from the
            // reqId 200 response and 0 until that arrives. A new ToneGenerator is made on each
            // call.
            case 9: {

                m_btnContinueWatching.setOnClickListener(clickListener);
                m_btnContinueWatching.setVisibility(View.VISIBLE);

                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                tg.startTone(93, toneDuration);

                tv_Progress.setText(getString(R.string.text_state_viewer_idle));
                if (progressBar != null) {
                    progressBar.setProgress(100);
                }
                playProgressLayout.setVisibility(View.VISIBLE);
                break;
            }

            // The normal run resets progressValue here and then adds 10 per stage: state 1 gives
            // 10, state 3 gives 20, state 4 gives 30 and state 6 gives 40. State 7 adds 10 more
            // and then forces the bar to 100.
            case 0: {
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.state_contacting_server));
                if (progressBar != null) {
                    progressValue = 0;
                    progressBar.setProgress(progressValue);
                }
                resetOptionButton();
                break;
            }

            case 1: {
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.state_connecting_camera));
                if (progressBar != null) {
                    progressValue += 10;
                    progressBar.setProgress(progressValue);
                }

                break;
            }

            case 3: {
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.state_waiting_camera));
                if (progressBar != null) {
                    progressValue += 10;
                    progressBar.setProgress(progressValue);
                }
                break;
            }

            // States 4 and 6 change only the text and progress. They leave the overlay as it was,
            // so they rely on an earlier state having made it visible.
            case 4: {
                tv_Progress.setText(getString(R.string.state_setup_player));
                if (progressBar != null) {
                    progressValue += 10;
                    progressBar.setProgress(progressValue);
                }
                break;
            }

            case 6: {
                tv_Progress.setText(getString(R.string.state_start_player));
                if (progressBar != null) {
                    progressValue += 10;
                    progressBar.setProgress(progressValue);
                }
                break;
            }

            // Hides the overlay and queues 62. hideProgressState then sees state 7 and queues 62
            // again, leaving the same pending code.
            case 7: {
                if (progressBar != null) {
                    progressValue += 10;
                    progressBar.setProgress(progressValue);
                    progressBar.setProgress(100);
                }
                playProgressLayout.setVisibility(View.GONE);
                hideProgressState();

                queueCameraCommand(62);

                break;
            }

            // Only the bar drops to 0; progressValue is kept. After a reconnect, which skips state
            // 0, a value of 20 becomes 30 at the next state 1.
            case 8: {
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.text_state_no_network));
                if (progressBar != null) {
                    progressBar.setProgress(0);
                }
                break;
            }

            // Used by onBackPressed to hide the overlay without touching the progress.
            case 10: {
                playProgressLayout.setVisibility(View.GONE);
                break;
            }

            // Offline state: resets the progress and shows the disconnection layout, which the
            // next call to this method hides again.
            case 11: {
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.state_offline));
                if (progressBar != null) {
                    progressValue = 0;
                    progressBar.setProgress(progressValue);
                }
                disconnectionLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }


    /**
     * Does nothing outside state 7. In that state it hides the continue button, queues 62 and
     * hides the overlay.
     */
    private void hideProgressState() {
        if (viewerState == 7) {
            playProgressLayout = (ViewGroup) findViewById(R.id.lay_playProgress);
            Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
            m_btnContinueWatching.setVisibility(View.GONE);

            TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);
            queueCameraCommand(62);


            playProgressLayout.setVisibility(View.GONE);

        }
    }

    private void onTouchIdle() {
    }

    /**
     * Countdown that reports the share of time left through the activity's progress bar and, on
     * finish, tears the stream down in the same way as a network loss. The isFinished field is
     * read by the continue-watching branch.
     */
    private class ViewerCountdownTimer extends CountDownTimer {

        private long durationMillis;
        PPIPCameraViewerActivity activity;
        public boolean isFinished;

        protected ViewerCountdownTimer() {
            super(0, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            isFinished = true;
            // Percentage of time left, multiplied before dividing so integer division keeps
            // precision: 2500 ms left of 10000 gives 250000 / 10000 = 25.
            int progress = (int) ((100 * millisUntilFinished) / durationMillis);
            activity.progressBar.setProgress(progress);

        }

        @Override
        public void onFinish() {

            // Zeroes the bar, stops parameter requests, calls b() on socketSession, releases the
            // player and removes the container's second child, then clears isFinished.
            activity.progressBar.setProgress(0);
            activity.deviceCommand.setRequestAllParam(0);

            if (activity.socketSession != null) {
                activity.socketSession.b();
            }

            if (activity.cameraPlayer != null) {
                activity.cameraPlayer.release();
                activity.cameraPlayer=null;
            }

            ViewGroup mContainer = (ViewGroup) activity.findViewById(R.id.surfaceview);
            if (mContainer.getChildAt(1) != null) {
                mContainer.removeViewAt(1);
            }
            isFinished = false;
            AppLogger.logDebug(LOG_TAG, "onFinish StopViewerTask");

        }
    }

    /**
     * Cancels and nulls each timer object, so a later call, or the continue-watching check on
     * stopTimer, sees none. Each one is null-checked, so the method can run at any time.
     */
    private void cancelTimers() {

        if (delayTask != null) {
            delayTask.cancel();
            delayTask = null;
        }

        if (stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }

        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    public void onEmpty() {
        shineImage.setVisibility(View.GONE);
        updateProgressState(7);
        errorReported = false;
        viewReady = true;
    }
}
