/*
 * Shows one camera's live stream to a viewer and lets the viewer change that camera's settings
 * remotely. Entry runs as a request chain: device parameters (a recording check), host
 * information, streaming server, then a session whose reply connects webSocketClient with
 * streamSocketListener. A later stream-on report starts CameraPlayer on an rtsp path.
 * postPlayerStatus codes go to PlayerHandler, which sends each as one named parameter;
 * postViewerStatus codes go to CommandHandler, which updates deviceCommand and the screen.
 * commandListener turns socket values, and local toggle changes, into viewer codes, while
 * setPlayerProgress state 8 marks playback and drives the idle prompt.
 */
package com.ixrovik.presencepro.views.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.aigestudio.wheelpicker.WheelPicker;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.CameraUtils;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.helpers.WeakOwnerHandler;
import com.ixrovik.presencepro.interfaces.DialogListener;
import com.ixrovik.presencepro.interfaces.RequestCallback;
import com.ixrovik.presencepro.robot.VantagePoint;
import com.ixrovik.presencepro.robot.DirectionListener;
import com.ixrovik.presencepro.robot.GestureListener;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.device.ConnectionManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;
import com.ixrovik.virtuoso.models.PPGetServerModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.models.PPUserAuthModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.network.RequestSender;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPLocalViewerActivity extends Activity implements RequestCallback, ResponseListener {

    // Logging
    public static final String TAG = PPLocalViewerActivity.class.getSimpleName();

    // Default parameters
    private static String streamingUrl = "ws://streaming.example:8080/streaming/viewer";
    /**
     * Set by onFailed so that only the first failure of a player schedules a restart; startPlayer,
     * onEmpty and onPause clear it again. Being static, one value is shared by every instance of
     * this activity.
     */
    private static boolean isPlayerErrorHandled = false;
    /**
     * Raised at the end of setupViews and lowered in onDestroy, and also when a back press ends a
     * ready session while the sign-in web view is not marked open. Public and static, so it can be
     * read without an instance.
     */
    public static boolean isRunning = false;

    // Layout views
    public View vantagePointAdditionLayout;
    public View changePositionLayout;

    /**
     * Each of the three vantage rows has a layout, a removal icon shown only in edit mode, a name,
     * a time status and a drag handle. The rows stand for positions 0, 1 and 2 of the vantage
     * sequence, not for stored point indexes; updateVantagePointViews maps one to the other.
     */
    public View vantagePointOneLayout;
    public ImageView vantagePointOneIcon;
    public TextView vantagePointOneName;
    public TextView vantagePointOneStatus;
    public ImageView vantagePointOneMove;

    public View vantagePointTwoLayout;
    public ImageView vantagePointTwoIcon;
    public TextView vantagePointTwoName;
    public TextView vantagePointTwoStatus;
    public ImageView vantagePointTwoMove;

    public View vantagePointThreeLayout;
    public ImageView vantagePointThreeIcon;
    public TextView vantagePointThreeName;
    public TextView vantagePointThreeStatus;
    public ImageView vantagePointThreeMove;

    public TextView vantagePointCancel;
    public TextView vantagePointNext;

    public TextView vantagePointsEdit;

    public Button flipControlButton;

    /**
     * Wait and Connect appear together with recordingInProgressText when a 170 reply finds a
     * recording in progress: Wait polls until the recording ends, while Connect goes ahead at
     * once.
     */
    public Button waitButton;
    public Button connectButton;

    public TextView recordingInProgressText;
    public View recordingProgressButtons;

    public View vantagePointTimeLayout;
    public TextView vantagePointTimeStatus;

    public EditText vantagePointNameEdit;

    // Players
    public CameraPlayer cameraPlayer;

    /**
     * Set to this in onCreate before setupViews runs; the toasts, dialogs, sound pool, animation
     * and gesture detector are all built with it.
     */
    public Context context = null;
    /**
     * The partial wake lock and the Wi-Fi lock are created in setupViews, acquired in onResume and
     * released in onPause, so they are held only between those two callbacks.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Scratch slot for the message being posted: postPlayerStatus, postPlayerMessage and
     * postViewerStatus each overwrite it just before sending, so it never outlives one post.
     */
    private Message pendingMessage = null;

    // View Handlers
    private final Handler requestHandler = new ResponseHandler(this);
    /**
     * PlayerHandler turns codes into parameters for the camera and CommandHandler applies codes to
     * deviceCommand and the views. Both hold the activity through WeakOwnerHandler and drop a
     * message when getOwner() gives null or deviceCommand is unset. The two share code numbers
     * with matching meanings, e.g. 8 is flash on in both.
     */
    private final Handler playerHandler = new PlayerHandler(this);
    private final Handler commandHandler = new CommandHandler(this);

    // Request Sender
    private final RequestSender requestSender = new RequestSender(requestHandler);

    // Manager Interface Classes
    public final PPDeviceManager deviceCache = PPDeviceManager.getInstance();
    /**
     * Shared singletons. onResume registers requestHandler with the device, account, settings and
     * connection managers under TAG and onPause unregisters it, so this activity takes their
     * replies only while it is resumed.
     */
    public final UserSession accountManager = UserSession.getInstance();
    private final SettingsManager settingsManager = SettingsManager.getInstance();
    private final ConnectionManager connectionManager = ConnectionManager.getInstance();

    // WebSocket
    public a.a.a.d webSocketClient = new a.a.a.d();

    // JSON Parameters
    public JSONObject pendingJsonObject = null;

    // Streaming session info
    public PPStreamingInfo streamingInfo = null;

    // Layouts
    public View mainOptionsLayout = null;
    /**
     * The main list and the four sub-panels (motion detection, streaming, vantage points, sharing)
     * share the options area; every click case that opens one of them hides the others, and
     * onBackPressed brings the main list back.
     */
    public View motionDetectionMainLayout = null;
    public View streamingMainLayout = null;
    public View vantagePointsMainLayout = null;
    public View twitterMainLayout = null;

    /**
     * The positioning panel and the name/time editor are the two vantage editing steps. The Cancel
     * and Next cases and onBackPressed tell the steps apart only by which of these two layouts is
     * visible, so both must never be shown at once.
     */
    public View vantagePointAdditionMainLayout = null;
    public View vantagePointNameTimeLayout = null;

    /**
     * True while the options area shows the main list and false once a sub-panel is open;
     * onBackPressed goes up a level when it is false and ends the session when it is true.
     */
    public boolean isMainOptionsVisible = true;

    public View motionDetectionOptionLayout = null;

    public View streamingOptionLayout = null;

    public View cameraFlashLayout = null;
    public ToggleButton cameraFlashToggle = null;
    public View cameraNameLayout = null;
    public EditText cameraNameEdit = null;

    public View remoteControlLayout = null;

    public View vantagePointsOptionLayout = null;
    public TextView vantagePointCountText = null;

    public View flipControlsLayout = null;

    public View twitterConnectionLayout = null;
    public TextView twitterConnectionStatus = null;

    public View motionCountdownLayout = null;
    public View motionSensitivityLayout = null;
    public View maxRecordDurationLayout = null;
    public View timeBetweenRecordingsLayout = null;
    public View motionAlarmLayout = null;
    public ToggleButton recordMotionToggle = null;

    public View videoStreamingOptionLayout = null;
    public View videoStreamingLayout = null;

    public View speakerVolumeLayout = null;

    public View privacyTextLayout = null;
    public TextView privacyWarningSubtext = null;
    public EditText privacyWarningEdit = null;

    // UI States
    public boolean isEditingVantagePoints = false;
    /**
     * Stored point index being edited, taken from the sequence at a row position or from
     * getFirstAvailableIndex. PlayerHandler 85 and 86, CommandHandler 85 and 86, the name editor
     * and the vantage time picker all read it, so it must be set before those codes are posted.
     */
    public int selectedVantageIndex = 0;

    // Layouts
    public View twitterUsernameLayout = null;
    public View twitterWarningLayout = null;
    public View twitterTweetLayout = null;
    public View twitterSharedNameLayout = null;
    public View twitterShareLayout = null;

    public TextView autoShareSubtext = null;
    public TextView twitterWarningSubtext = null;
    public TextView twitterTweetSubtext = null;
    public TextView twitterTipsDesc = null;
    public TextView twitterSharedNameText = null;
    public TextView twitterTipsMoreLess = null;

    // EditText
    public EditText twitterUsernameEdit = null;
    public EditText twitterTweetEdit = null;
    public EditText twitterSharedNameEdit = null;

    public View optionUiLayout = null;
    public View optionsLayout = null;
    public View cameraSwitchLayout = null;
    public View playProgressLayout = null;
    public View allowAudioLayout = null;
    public View cameraBackLayout = null;

    public View surfaceView = null;

    public Button cameraOptionButton = null;

    public View robotOptionLayout = null;
    public View kubiTipsLayout = null;

    private ScrollView optionsScrollView = null;

    public View pictureVideoSwitchLayout = null;

    public TextView cameraFlashIcon = null;

    public TextView informationText = null;

    public ToggleButton recordFullVideoToggle = null;
    public ToggleButton blackOutToggle = null;
    public ToggleButton detectAudioToggle = null;
    public ToggleButton allowAudioToggle = null;
    public ToggleButton allowVideoToggle = null;
    public ToggleButton videoCallToggle = null;
    public ToggleButton streamRecordingToggle = null;
    public ToggleButton twitterAutoShareToggle = null;
    public ToggleButton twitterWarningToggle = null;
    public ToggleButton streamRecordingSwitch = null;

    public ProgressBar playProgressBar = null;

    public Button takePhotoButton = null;

    // PPDeviceParameterModel
    private List<PPDeviceParameterModel> deviceParameters = null;

    // PPDevicePropertyModel
    private List<PPDevicePropertyModel> deviceProperties = null;

    // Modal Objects
    private List<PPConnectionSettingsModel> connectionSettings = null;
    private PPGetServerModel serverModel = null;

    // Booleans
    private boolean isPutPropertyPending = false;
    private boolean isSessionRequested = false;

    // Integer Data Trackers
    private int viewerCount = 0;
    private int unusedCounter = 0;
    /**
     * Running value of the connection progress bar: states 1, 3, 4, 6, 7 and 8 of
     * setPlayerProgress each add 10 to it, and states 0 and 12 reset it to 0.
     */
    private int playerProgressValue = 0;

    // Idle Time
    private int continueWatchingSeconds = 0;

    // Last surface tap time
    private long lastSurfaceTapTime = 0L;

    // Player restart count
    private int endOfStreamCount = 0;

    // Page loading time
    private long pageStartTime = 0L;
    /**
     * pageStartTime and these two only time page loads in the sign-in web view; the result is
     * written to the debug log and read nowhere else.
     */
    private long pageEndTime = 0L;
    private long pageLoadTime = 0L;

    // Local Data Trackers
    public String deviceId = null;
    /**
     * Last value of the desc extra; applyDefaultSettings uses it as the starting camera name, so
     * that name is null when the extra is absent.
     */
    public String deviceDescription = null;
    public String twitterAuthUrl = null;
    public String twitterUserName = null;
    public String userFullName = null;
    public String firstName = null;
    public String lastName = null;
    public String pendingUserName = null;
    public String pendingDisplayName = null;

    // Web Server Url
    private String deviceIoUrl = null;
    private String deviceIoPort = null;
    /**
     * Scheme plus host of the streaming server, with its port as text, taken from the 104 reply or
     * from its fallback after a 104 failure with arg2 29; requestStreamingSession sends them as
     * HostName and Port.
     */
    private String streamingHostUrl = null;
    private String streamingPort = null;

    // Custom WebView
    private WebView twitterWebView = null;
    /**
     * Progress of the page in the sign-in web view, 0 to 100, fed by ProgressWebChromeClient and
     * set back to 0 whenever a sign-in page is loaded.
     */
    public ProgressBar webProgressBar = null;
    public LinearLayout twitterWebViewLayout = null;

    // Disable Video Layout
    public RelativeLayout disabledVideoLayout = null;
    public RelativeLayout disconnectionLayout = null;

    // User
    private PPUserInfoModel userInfo = null;

    // Controllers
    private DialogListener videoCallController = null;

    // Device commands
    public PPDeviceCommand deviceCommand = null;

    // Gesture Detector
    private GestureDetector gestureDetector = null;

    // Timers
    private Timer continueWatchingTimer = null;
    /**
     * The idle timer pair: startIdleTimer schedules a ViewerIdleTask after
     * continueWatchingSeconds, and cancelIdleTimers cancels and clears both of them together with
     * the countdown.
     */
    private TimerTask continueWatchingTask = null;

    /**
     * Thirty second countdown created when the idle task fires. btn_continue_watching requests a
     * new session only when this exists and its isCountingDown flag is false, that is, after the
     * countdown has finished.
     */
    private ViewerIdleCountdown viewerIdleCountdown = null;
    private TimerTask idleCheckTask = null;

    /**
     * Polling pair started by Wait: it re-requests device parameters every 2000 ms until a 170
     * reply that finds no recording cancels it, or onPause does.
     */
    private Timer recordStatusTimer = null;
    private TimerTask recordStatusTask = null;

    // Shutter Sound
    private SoundPool shutterSoundPool = null;
    /**
     * Sample id returned by load; playShutterSound passes it to play once the pool reports that
     * loading has completed.
     */
    private int shutterSoundId = 0;

    // Internal State
    private int playerState = 0;
    /**
     * Set 3000 ms after each onResume and again when onEmpty reports the player ready. Touch
     * gestures and the back-press shutdown path both wait for it, so back does nothing before
     * then.
     */
    private boolean isPlayerReady = false;
    private boolean isReceiverRegistered = false;
    /**
     * Set by progress state 12. Once set, a later camera-connected report restarts the app from
     * its launch activity instead of requesting a new session.
     */
    private boolean isCameraOffline = false;
    /**
     * Whether the tips text is showing all its lines; flipped by taps on either the text itself or
     * its more/less label.
     */
    private boolean isTwitterTipsExpanded = false;
    private boolean isPendingStart = false;
    /**
     * False until the recording check passes or the user taps Connect. startViewing uses it to
     * choose between the parameter check and the connection chain, and the 170 reply uses it to
     * choose between starting that chain and refreshing every setting on screen.
     */
    private boolean isConnectRequested = false;
    /**
     * Set by Wait. It keeps the recording prompt hidden while the repeated check runs, so later
     * 170 replies that still see a recording change nothing on screen.
     */
    private boolean isWaitRequested = false;
    /**
     * Set by the 601 reply so connectWebSocket replaces a client whose a() returns true;
     * connectWebSocket clears it again at the end of every call.
     */
    private boolean needsNewSession = false;
    /**
     * True while a stream recording started from btn_take_photo runs; a second tap on the button
     * and the stop timer both clear it and send recordStreamStatus 0.
     */
    private boolean isRecording = false;

    // Progress animation
    private Animation progressAnimation = null;
    /**
     * Target of progressAnimation, the 10000 ms animation started when viewing starts and again
     * when Continue resumes after the idle countdown.
     */
    public ImageView shineImage = null;

    // Timers
    private Timer scrollTimer = null;
    /**
     * One-shot scroll scheduled by scrollOptionIntoView; its task cancels and clears both fields
     * right after it runs.
     */
    private TimerTask scrollTask = null;

    private Timer auxTimer = null;
    private TimerTask auxTask = null;

    private Timer recordingTimer = null;
    /**
     * One-shot stop of a stream recording; btn_take_photo cancels it when the user stops the
     * recording first.
     */
    private TimerTask recordingTask = null;

    // Handlers
    private Handler mainHandler = new Handler();

    /**
     * Listener passed with streamingUrl to webSocketClient.a(URI, listener) in connectWebSocket.
     * Its no-argument a() hands the opening JSON to webSocketClient and posts code 12, its String
     * a() feeds text to deviceCommand, and the byte-array and two-argument methods have empty
     * bodies, so those events change nothing here.
     */
    a.a.a.c.a_2 streamSocketListener = new a.a.a.c.a_2() {

        @Override
        public void a() {
            // Opening message: the session id from the 601 reply and an empty params array.
            // streamingInfo must already hold that session; the 601 reply is the only caller of
            // connectWebSocket, so it does.
            String message = "{\"sessionId\":\"" + streamingInfo.sSessionId + "\",\"params\":[]}";

            webSocketClient.a(message);
            // Code 12 makes PlayerHandler send streamStatus 1; a later streamStatus report of 1 in
            // commandListener then posts code 5, which sets up and starts the player.
            postPlayerStatus(12);
            // setPlayerProgress changes views, so state 3 (waiting for the camera, +10 on the bar)
            // is applied through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlayerProgress(3);
                }
            });
        }

        @Override
        public void a(String textData) {
            // Text that arrives while the activity is finishing is dropped before it can touch
            // deviceCommand or post codes to handlers of a closing screen.
            if (isFinishing())
                return;

            AppLogger.logDebug(TAG, "onTextMessage() socket payload >>" + textData);

            try {
                JSONObject jsonObj = JSONObject.parseObject(textData);
                // Each parsed object goes to deviceCommand, whose listener is commandListener. The
                // flag keyed by deviceId plus "setCameraParam" is raised after every message that
                // parses, whatever it held; text that is not JSON is only printed and raises
                // nothing.
                deviceCommand.parseDataFromJson(jsonObj);

                // Notify Camera Parameters have been Received
                PPApp.dataStore.setFlag(true, deviceId + "setCameraParam");

            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void a(byte[] data) {
        }

        @Override
        public void a(a.a.a.c.a_2.a_3 code, String reason) {
        }

        @Override
        public void b(byte[] data) {
        }
    };
    /**
     * Receives values from deviceCommand and is also called directly by the option handlers right
     * after they post the matching player code. Either way most methods turn a value into the
     * viewer code that stores it in deviceCommand and redraws the screen. Values other than the
     * expected ones go to unknownResultCode, which only logs.
     */
    PPDeviceCommand.PPDeviceCommandInterface commandListener = new PPDeviceCommand.PPDeviceCommandInterface() {

        @Override
        public void throwAway(String sName, String sCommandId) {
            AppLogger.logDebug(TAG, "Threw away = " + sName);
        }

        // While a full parameter request is marked, a report only clears the mark. Otherwise 1
        // marks it, posts code 5 (player setup and start) and counts one call toward
        // requestAllParams; 0 posts code 6 (waiting for the camera) only when no other viewer is
        // counted; anything else is logged.
        @Override
        public void streamStatus(int iValue, String sCommandId) {

            if (!deviceCommand.isRequestAllParam()) {
                if (iValue == 1) {
                    deviceCommand.setRequestAllParam(1);

                    postViewerStatus(5);

                    if (commandListener != null) {
                        // getLatestParamFromServer sends only on every second call, so this call
                        // sends requestAllParams only when one earlier call was already counted.
                        commandListener.getLatestParamFromServer(true);
                    }

                    AppLogger.logDebug(TAG, "STREAM ON " + iValue);

                } else if (iValue == 0) {
                    if (viewerCount == 0) {
                        postViewerStatus(6);
                        AppLogger.logDebug(TAG, "STREAM OFF " + iValue);
                    }
                } else {
                    unknownResultCode(iValue);
                }
            } else {
                deviceCommand.setRequestAllParam(0);
            }
            AppLogger.logDebug(TAG, "streamStatus(int value) >> " + iValue);
        }

        // A focus report only posts 70, which CommandHandler ignores; the reported value is logged
        // and not stored.
        @Override
        public void cameraFocus(int iValue, String sCommandId) {
            postViewerStatus(70);
            AppLogger.logDebug(TAG, "cameraFocus(int value) >> " + iValue);
        }

        // 1 and 0 post 3 and 4, which store audioStreaming in deviceCommand and set the
        // allow-audio toggle to match.
        @Override
        public void audioStreaming(int iValue) {
            if (iValue == 0) {
                postViewerStatus(4);

            } else if (iValue == 1) {
                postViewerStatus(3);
            } else {
                unknownResultCode(iValue);
            }
            AppLogger.logDebug(TAG, "audioStreaming(int value) >> " + iValue);
        }

        // 1 and 0 post 15 and 16, which set the video value and its toggle, hide or show the
        // disabled-video overlay and refresh the streaming status shown while playing.
        @Override
        public void videoStreaming(int iValue) {
            if (iValue == 0) {
                postViewerStatus(16);

            } else if (iValue == 1) {
                postViewerStatus(15);
            } else {
                unknownResultCode(iValue);
            }
            AppLogger.logDebug(TAG, "videoStreaming(int value) >>" + iValue);
        }

        // Only the black-out toggle follows codes 39 and 40; CommandHandler keeps no black-out
        // value in deviceCommand.
        @Override
        public void blackOutScreenStatus(int iValue, String sCommandId) {
            if (iValue == 0) {
                postViewerStatus(40);

            } else if (iValue == 1) {
                postViewerStatus(39);
            } else {
                unknownResultCode(iValue);
            }
            AppLogger.logDebug(TAG, "blackOutScreenStatus(int value) >> " + iValue);
        }

        // 1 and 0 post 8 and 9, which store flashOn, set the flash toggle and redraw the flash
        // icon.
        @Override
        public void flashStatus(int iValue, String sCommandId) {
            if (iValue == 0) {
                postViewerStatus(9);

            } else if (iValue == 1) {
                postViewerStatus(8);
            } else {
                unknownResultCode(iValue);
            }
            AppLogger.logDebug(TAG, "flashStatus(int value) >> " + iValue);
        }

        // The value is not read: code 14 redraws the countdown text and picker from what
        // deviceCommand already holds, so callers must store it first, as the picker listener
        // does.
        @Override
        public void motionCountDownTime(int iValue) {
            postViewerStatus(14);
            AppLogger.logDebug(TAG, "motionCountDownTime(int value) >> " + iValue);
        }

        // As with the countdown, code 69 redraws the sensitivity label and picker from
        // deviceCommand, not from the value passed in.
        @Override
        public void motionSensitivity(int iValue, String sCommandId) {
            postViewerStatus(69);
            AppLogger.logDebug(TAG, "motionSensitivity(int value) >> " + iValue);

        }

        // 1 and 0 post 19 and 20, which store motionStatus and set the record-motion toggle.
        @Override
        public void motionStatus(int iValue, String sCommandId) {
            if (iValue == 0) {
                postViewerStatus(20);

            } else if (iValue == 1) {
                postViewerStatus(19);
            } else {
                unknownResultCode(iValue);
            }
            AppLogger.logDebug(TAG, "motionStatus(int value) >> " + iValue);
        }

        // Unlike its neighbours this method stores the value itself before posting 77, which
        // redraws the alarm label and picker from deviceCommand.
        @Override
        public void motionActivatedAlarm(int iValue, String sCommandId) {
            deviceCommand.setMotionActivatedAlarm(iValue);
            postViewerStatus(77);

            AppLogger.logDebug(TAG, "motionActivatedAlarm(int value) >> " + iValue);
        }

        @Override
        public void robotOrientation(int iValue, String sCommandId) {

        }

        @Override
        public void cameraCaptureImage(int iValue, String sCommandId) {

        }

        @Override
        public void cameraAlarm(int iValue, String sCommandId) {

        }

        // 0 posts 57 and 1 posts 58; CommandHandler treats 58 as detection on, so the order is the
        // reverse of most pairs here.
        @Override
        public void detectAudio(int iValue) {
            if (iValue == 0) {
                postViewerStatus(57);
            } else if (iValue == 1) {
                postViewerStatus(58);
            } else {
                unknownResultCode(iValue);
            }
            AppLogger.logDebug(TAG, "detectAudio(int value) >> " + iValue);
        }

        // The value is not read; code 41 redraws the maximum recording time text and picker from
        // deviceCommand.
        @Override
        public void motionRecordSeconds(int iValue, String sCommandId) {
            postViewerStatus(41);
            AppLogger.logDebug(TAG, "PPCameraUtils.CameraParameter.MOTION_RECORD_SECONDS");

        }

        // Code 42 redraws the time between recordings from deviceCommand, where any value up to 60
        // reads as recording as fast as possible.
        @Override
        public void rapidMotionStatus(int iValue) {
            postViewerStatus(42);
            AppLogger.logDebug(TAG, "rapidMotionStatus(int value) >> " + iValue);
        }

        // 0 posts code 2, which stores camera 0; 1 and 2 both post code 1, which stores camera 1.
        // Other values post nothing and are not logged, so they leave the screen as it was.
        @Override
        public void selectedCamera(int iValue, String sCommandId) {
            if (iValue == 0) {
                postViewerStatus(2);

            } else if (iValue == 1 || iValue == 2) {
                postViewerStatus(1);
            }
            AppLogger.logDebug(TAG, "selectedCamera(int value) >> " + iValue);
        }

        // 1 and 0 post 17 and 18, which store the remote-access flag and enable or disable every
        // editable control in one pass.
        @Override
        public void accessCameraSettings(int iValue) {

            if (iValue == 0) {
                postViewerStatus(18);

            } else if (iValue == 1) {
                postViewerStatus(17);
            } else {
                unknownResultCode(iValue);
            }
            AppLogger.logDebug(TAG, "accessCameraSettings(int value) >> " + iValue);
        }

        // Code 21 copies deviceCommand's camera name into the name field; the passed name itself
        // is not read.
        @Override
        public void cameraName(String sValue) {
            postViewerStatus(21);
        }

        @Override
        public void recordStreamStatus(int iValue) {
            AppLogger.logDebug(TAG, "PPCameraUtils.CameraParameter.RECORD_STREAM_STATUS(int value) >> " + iValue);
        }

        // A "1" marks the call and checks its toggle (35), submits through videoCallController
        // and, 7000 ms later, posts player 35 so startCall 1 is sent. A "0" ends a marked call.
        // Comparison ignores case, so other text changes nothing.
        @Override
        public void startCall(String sValue) {

            String m_strStartCall = sValue;

            if (m_strStartCall.equalsIgnoreCase(String.valueOf(1))) {
                postViewerStatus(35);
                isNotInCall();
                videoCallController.onSubmit("");

                // A new Handler is created for this one delayed post; the runnable only logs and
                // posts player code 35.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        AppLogger.logDebug(TAG, "startCall Runnable");
                        postPlayerStatus(35);
                    }
                }, 7000L);

            } else if (m_strStartCall.equalsIgnoreCase(String.valueOf(0))) {
                // A "0" ends the call only when this viewer has one marked, so repeated reports do
                // not call onConfirm twice.
                if (deviceCommand.getCallStatus() == 1) {
                    deviceCommand.setCallStatus(0);
                    postViewerStatus(36);
                    videoCallController.onConfirm();
                }
            }

            AppLogger.logDebug(TAG, "accessCameraSettings(int value) >> " + sValue);
        }

        // 1 disables the call toggle (37) unless this viewer is the one marked in the call; any
        // other value enables it (38).
        @Override
        public void isInCall(int iValue) {

            if (iValue == 1) {
                if (deviceCommand.getCallStatus() != 1) {
                    postViewerStatus(37);
                }
            } else {
                postViewerStatus(38);
            }
        }

        // Stores the count that streamStatus consults. When it drops to 0 while the stream is on,
        // the player stops, the current settings are posted as request 500, and code 7 finishes
        // the activity.
        @Override
        public void viewerCount(int iValue) {
            viewerCount = iValue;
            if (viewerCount == 0) {
                if (deviceCommand.getStreamStatus() == 1) {
                    stopPlayer();
                    sendCameraSettings();
                    postViewerStatus(7);
                }
            }
            AppLogger.logDebug(TAG, "viewerCount(int value) >>" + iValue);
        }

        @Override
        public void errorCode(int iValue) {
            AppLogger.logDebug(TAG, "errorCode(int value) >> " + iValue);
        }

        @Override
        public void pingPong(int iValue) {
            postPlayerStatus(22);
            AppLogger.logDebug(TAG, "pingPong(int value) >>" + iValue);
        }

        @Override
        public void viewerStatus(PPDeviceCommand.PPViewerDetails m_ViewerDetail) {
            AppLogger.logDebug(TAG, "viewerStatus(PPViewerDetails m_ViewerDetail) >>" + m_ViewerDetail.toString());
        }

        // Every report first clears the parameter mark and removes the player and its view. 6
        // shows the offline state or ends the call, depending on stream mode; 7 toasts that the
        // camera connected and requests a session or restarts the app. Other values stop at the
        // cleanup.
        @Override
        public void cameraConnectedStatus(int iValue) {
            AppLogger.logDebug(TAG, "cameraConnectedStatus(int value) >> " + iValue);
            deviceCommand.setRequestAllParam(0);

            if (cameraPlayer != null) {
                cameraPlayer.release();
                cameraPlayer = null;
            }
            // Child 1 of the surface container is removed and child 0 kept; the same removal
            // follows the player release in onLoaded, onFailed, the network receiver and the idle
            // countdown.
            ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);
            if (mContainer.getChildAt(1) != null) {
                mContainer.removeViewAt(1);
            }

            // 6 in stream mode 3 (the mode setupViews sets) shows offline state 12 and hides the
            // option button through 61; in any other mode it ends the video call.
            if (iValue == 6) {
                if (deviceCommand.getStreamMode() == 3) {
                    Toast.makeText(context, getString(R.string.state_not_connected), Toast.LENGTH_LONG).show();
                    setPlayerProgress(12);
                    postViewerStatus(61);
                } else {
                    videoCallController.onConfirm();
                    Toast.makeText(context, getString(R.string.state_video_call_disconnected), Toast.LENGTH_LONG).show();
                }
            } else if (iValue == 7) {
                Toast.makeText(context, getString(R.string.state_camera_connected), Toast.LENGTH_SHORT).show();
                // A pending session request suppresses another one. Otherwise a camera that had
                // been marked offline restarts the app: the activity held in
                // PresenceActivity.activityContext is finished and the package's launch intent is
                // started with NEW_TASK and CLEAR_TOP.
                if (!isSessionRequested) {
                    if (isCameraOffline) {
                        ((Activity) PresenceActivity.activityContext).finish();

                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } else {
                        requestStreamingSession();
                    }
                }
            }

        }

        @Override
        public void unknownResultCode(int iValue) {
            AppLogger.logError(TAG, "UNKNOWN COMMAND CODE (int value) >>" + iValue);
        }

        // Counts calls and sends requestAllParams on every second one, then resets the count. E.g.
        // the 170 refresh calls once (count 1, nothing sent) and a following stream-on report
        // calls again (count 2, sent, reset to 0). isRefresh is not read.
        @Override
        public void getLatestParamFromServer(boolean isRefresh) {
            //Request Param Again
            deviceCommand.incrementRequestAllParamCount();
            if (deviceCommand.getRequestAllParamCount() == 2) {
                webSocketClient.a("{\"requestAllParams\":true}");
                deviceCommand.resetRequestAllParamCount();
            }
        }

        // 1 and 0 post 55 and 54, which store the record-full-video value and set its toggle;
        // other values are logged.
        @Override
        public void alwaysRecordMax(int iValue) {
            if (iValue == 0) {
                postViewerStatus(54);
            } else if (iValue == 1) {
                postViewerStatus(55);
            } else {
                unknownResultCode(iValue);
            }
        }

        @Override
        public void videoCallSessionId(String sValue) {

        }

        // 0 posts 63, which stores status 0 and hides the robot, vantage, flip and tips rows; any
        // other value posts 64, which shows them.
        @Override
        public void robotConnection(int iValue) {
            if (iValue == 0) {
                postViewerStatus(63);
            } else {
                postViewerStatus(64);
            }
            AppLogger.logDebug(TAG, "robotConnection(int value) >> " + iValue);
        }

        @Override
        public void robotMotionDirection(int iValue1, int iValue2, String sCommandId) {

        }

        @Override
        public void robotVantageConfigurationStatus(int iValue, String sCommandId) {

        }

        @Override
        public void robotVantageSphericalCoordinates(VantagePoint vp, String sCommandId) {
            AppLogger.logDebug(TAG, "robotVantageSphericalCoordinates: zoom(%s), horiz(%s), vert(%s)", vp.getZoom(), vp.getHorizontal(), vp.getVertical());
        }

        // Posts 86 to redraw the selected point's time and picker, then 84 to rebuild the vantage
        // rows; the point passed in is only logged.
        @Override
        public void robotVantageTimer(VantagePoint vp, String sCommandId) {
            postViewerStatus(86);
            postViewerStatus(84);
            AppLogger.logDebug(TAG, "robotVantageTimer(int value) >> " + vp.getTimer());
        }

        // Posts 85 to copy the selected point's name into the editor, then 84 to rebuild the rows;
        // the point passed in is only logged.
        @Override
        public void robotVantageName(VantagePoint vp, String sCommandId) {
            postViewerStatus(85);
            postViewerStatus(84);
            AppLogger.logDebug(TAG, "robotVantageName(String name) >> " + vp.getName());
        }

        // Code 87 rebuilds the vantage rows and the count from deviceCommand's sequence; the
        // sequence text passed in is not read.
        @Override
        public void robotVantageSequence(String sequence, String sCommandId) {
            postViewerStatus(87);
        }

        @Override
        public void robotVantageMoveToIndex(int index, String sCommandId) {

        }

        // Posts player 32, which sends the stored text only if it differs from the last text sent,
        // and viewer 32, which shows it. The argument is not read, so the text must already be in
        // deviceCommand, as setupPrivacyEditor stores it first.
        @Override
        public void privacyText(String sValue) {
            postPlayerStatus(32);
            postViewerStatus(32);
        }

        // 1 and 0 post 45 and 46, which store the warning value and set its toggle; other values
        // are logged.
        @Override
        public void twitterWarningStatus(int iValue) {
            if (iValue == 0) {
                postViewerStatus(46);
            } else if (iValue == 1) {
                postViewerStatus(45);
            } else {
                unknownResultCode(iValue);
            }
            AppLogger.logDebug(TAG, "twitterWarningStatus(int value) >> " + iValue);
        }

        // Turning auto share on takes effect only when an account is linked (status 1); without
        // one the account details are requested and the toggle is left as it is.
        @Override
        public void twitterAutoShareStatus(int iValue, String sCommandId) {
            if (iValue == 0) {
                postViewerStatus(44);
            } else if (iValue == 1) {
                if (deviceCommand.getTwitterStatus() == 1) {
                    postViewerStatus(43);
                } else {
                    accountManager.requestAccountDetails(TAG);
                }
            } else {
                unknownResultCode(iValue);
            }
            AppLogger.logDebug(TAG, "twitterAutoShareStatus(int value) >> " + iValue);
        }

        // A time zone report is answered with player code 71, which sends this device's default
        // time zone id.
        @Override
        public void timeZone(String sValue) {
            postPlayerStatus(71);
        }

        @Override
        public void charging(int iValue) {

        }

        @Override
        public void version(String sValue) {

        }

        // Code 83 redraws the volume text and picker from deviceCommand, using 15 as the maximum
        // for the percentage.
        @Override
        public void speakerVolume(int iValue, String sCommandId) {
            postViewerStatus(83);

            AppLogger.logDebug(TAG, "speakerVolume(int value) >> " + iValue);
        }

        @Override
        public void countDown(int iValue, String sCommandId) {

        }

        @Override
        public void visualCountDown(int iValue, String sCommandId) {

        }

        @Override
        public void playSound(String sValue, String sCommandId) {

        }

        @Override
        public void notification(String sMessage, String sCommandId) {

        }

        @Override
        public void commandResponse(String sCommandId) {
        }
    };
    /**
     * Drives options navigation and the vantage flow: add opens the positioning panel with
     * configuration on, Next stores the point in the sequence and opens the name/time editor, and
     * Save or Delete return to the list. In edit mode the removal icons take the point at a row's
     * position out of the sequence.
     */
    View.OnClickListener vantageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Each removal icon maps its row (0, 1 or 2) to the stored point index through the
                // sequence, then removes that index; 87 sends the new sequence to the camera and
                // redraws the rows here, and the count follows.
                case R.id.iv_vantage_point_one:
                    selectedVantageIndex = deviceCommand.getVantageSequenceAtIndex(0);
                    deviceCommand.removeIndexFromVantageSequence(selectedVantageIndex);
                    postViewerStatus(87);
                    postPlayerStatus(87);
                    updateVantageCount();
                    break;
                case R.id.iv_vantage_point_three:
                    selectedVantageIndex = deviceCommand.getVantageSequenceAtIndex(2);
                    deviceCommand.removeIndexFromVantageSequence(selectedVantageIndex);
                    postViewerStatus(87);
                    postPlayerStatus(87);
                    updateVantageCount();
                    break;
                case R.id.iv_vantage_point_two:
                    selectedVantageIndex = deviceCommand.getVantageSequenceAtIndex(1);
                    deviceCommand.removeIndexFromVantageSequence(selectedVantageIndex);
                    postViewerStatus(87);
                    postPlayerStatus(87);
                    updateVantageCount();
                    break;
                // Re-enters positioning for the selected point: configuration status is its index
                // plus one, with false where adding a point passes true, and code 88 sends it
                // before the positioning panel replaces the editor.
                case R.id.layout_option_change_position:
                    deviceCommand.setVantageConfigurationStatus(selectedVantageIndex + 1, false);
                    postPlayerStatus(88);
                    vantagePointNext.setText(R.string.btn_next);
                    vantagePointCancel.setText(R.string.cancel);
                    cameraBackLayout.setVisibility(View.GONE);
                    vantagePointsEdit.setVisibility(View.GONE);
                    vantagePointsMainLayout.setVisibility(View.GONE);
                    vantagePointCancel.setVisibility(View.VISIBLE);
                    vantagePointNext.setVisibility(View.VISIBLE);
                    vantagePointAdditionMainLayout.setVisibility(View.VISIBLE);
                    vantagePointNameTimeLayout.setVisibility(View.GONE);
                    cameraSwitchLayout.setVisibility(View.GONE);
                    break;
                // Opening a settings panel shows the back row, hides the Option button and the
                // other panels, and clears isMainOptionsVisible so back returns to the main list.
                case R.id.layout_option_motion_detection:
                    cameraBackLayout.setVisibility(View.VISIBLE);
                    cameraOptionButton.setVisibility(View.GONE);
                    motionDetectionMainLayout.setVisibility(View.VISIBLE);
                    streamingMainLayout.setVisibility(View.GONE);
                    vantagePointsMainLayout.setVisibility(View.GONE);
                    twitterMainLayout.setVisibility(View.GONE);
                    mainOptionsLayout.setVisibility(View.GONE);
                    vantagePointAdditionMainLayout.setVisibility(View.GONE);
                    vantagePointNameTimeLayout.setVisibility(View.GONE);
                    isMainOptionsVisible = false;
                    break;
                case R.id.layout_option_streaming:
                    cameraBackLayout.setVisibility(View.VISIBLE);
                    cameraOptionButton.setVisibility(View.INVISIBLE);
                    motionDetectionMainLayout.setVisibility(View.GONE);
                    streamingMainLayout.setVisibility(View.VISIBLE);
                    vantagePointsMainLayout.setVisibility(View.GONE);
                    twitterMainLayout.setVisibility(View.GONE);
                    mainOptionsLayout.setVisibility(View.GONE);
                    vantagePointAdditionMainLayout.setVisibility(View.GONE);
                    vantagePointNameTimeLayout.setVisibility(View.GONE);
                    isMainOptionsVisible = false;
                    break;
                case R.id.layout_option_twitter_connection:
                    cameraBackLayout.setVisibility(View.VISIBLE);
                    cameraOptionButton.setVisibility(View.INVISIBLE);
                    motionDetectionMainLayout.setVisibility(View.GONE);
                    streamingMainLayout.setVisibility(View.GONE);
                    vantagePointsMainLayout.setVisibility(View.GONE);
                    twitterMainLayout.setVisibility(View.VISIBLE);
                    mainOptionsLayout.setVisibility(View.GONE);
                    vantagePointAdditionMainLayout.setVisibility(View.GONE);
                    vantagePointNameTimeLayout.setVisibility(View.GONE);
                    isMainOptionsVisible = false;
                    break;
                // Opening the vantage list rebuilds its rows and count and hides Cancel and Next,
                // which belong only to the editing steps.
                case R.id.layout_option_vantage_points:
                    cameraBackLayout.setVisibility(View.VISIBLE);
                    cameraOptionButton.setVisibility(View.INVISIBLE);
                    motionDetectionMainLayout.setVisibility(View.GONE);
                    streamingMainLayout.setVisibility(View.GONE);
                    vantagePointsMainLayout.setVisibility(View.VISIBLE);
                    twitterMainLayout.setVisibility(View.GONE);
                    mainOptionsLayout.setVisibility(View.GONE);
                    vantagePointAdditionMainLayout.setVisibility(View.GONE);
                    vantagePointNameTimeLayout.setVisibility(View.GONE);
                    vantagePointCancel.setVisibility(View.GONE);
                    vantagePointNext.setVisibility(View.GONE);
                    updateVantagePointViews();
                    updateVantageCount();
                    isMainOptionsVisible = false;
                    break;
                // A new point takes the first free index; configuration status index plus one with
                // true is sent (88), then the name (85) and time (86) that deviceCommand holds for
                // that index.
                case R.id.layout_option_vantage_point_addition:
                    selectedVantageIndex = deviceCommand.getFirstAvailableIndex();
                    deviceCommand.setVantageConfigurationStatus(selectedVantageIndex + 1, true);
                    postPlayerStatus(88);
                    postPlayerStatus(85);
                    postPlayerStatus(86);
                    vantagePointNext.setText(R.string.btn_next);
                    vantagePointCancel.setText(R.string.cancel);
                    cameraBackLayout.setVisibility(View.GONE);
                    vantagePointsEdit.setVisibility(View.GONE);
                    vantagePointsMainLayout.setVisibility(View.GONE);
                    vantagePointCancel.setVisibility(View.VISIBLE);
                    vantagePointNext.setVisibility(View.VISIBLE);
                    vantagePointAdditionMainLayout.setVisibility(View.VISIBLE);
                    cameraSwitchLayout.setVisibility(View.GONE);
                    break;
                // Tapping a row opens the editor for the point at that row's sequence position,
                // first redrawing its name and its time picker through 85 and 86.
                case R.id.layout_option_vantage_point_one:

                    selectedVantageIndex = deviceCommand.getVantageSequenceAtIndex(0);
                    postViewerStatus(85);
                    postViewerStatus(86);
                    showVantagePointEditor();
                    break;
                case R.id.layout_option_vantage_point_two:

                    selectedVantageIndex = deviceCommand.getVantageSequenceAtIndex(1);
                    postViewerStatus(85);
                    postViewerStatus(86);
                    showVantagePointEditor();
                    break;
                case R.id.layout_option_vantage_point_three:

                    selectedVantageIndex = deviceCommand.getVantageSequenceAtIndex(2);
                    postViewerStatus(85);
                    postViewerStatus(86);
                    showVantagePointEditor();
                    break;
                // In the name/time step Cancel reads Delete: the point leaves the sequence,
                // sequence and configuration status are sent, and the list reopens by clicking its
                // option row. In the positioning step Cancel only sends the configuration status
                // and reopens the list.
                case R.id.tv_vantage_point_cancel:
                    if (vantagePointNameTimeLayout.getVisibility() == View.VISIBLE) {
                        deviceCommand.removeIndexFromVantageSequence(selectedVantageIndex);
                        postViewerStatus(87);
                        postPlayerStatus(87);
                        postPlayerStatus(88);
                        vantagePointsOptionLayout.performClick();
                    } else {
                        postPlayerStatus(88);
                        vantagePointsOptionLayout.performClick();
                    }
                    break;
                // In the name/time step Next reads Save and just returns to the list, since name
                // and time are sent as they change. In the positioning step it ends configuration
                // (status 0), appends the point to the sequence, sends sequence and status, and
                // opens the editor.
                case R.id.tv_vantage_point_next:
                    if (vantagePointNameTimeLayout.getVisibility() == View.VISIBLE) {
                        vantagePointsOptionLayout.performClick();
                    } else {
                        deviceCommand.setVantageConfigurationStatus(0, false);
                        deviceCommand.addIndexToVantageSequence(selectedVantageIndex);
                        postPlayerStatus(87);
                        postPlayerStatus(88);
                        postViewerStatus(85);
                        postViewerStatus(86);
                        showVantagePointEditor();
                    }
                    break;
                case R.id.tv_vantage_points_edit:
                    toggleVantageEditMode();
                    break;
                default:
                    AppLogger.logError(TAG, "Error in option menu handle clicker: " + v);
                    break;

            }
        }
    };
    /**
     * Options Button Click Listener
     */
    View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            // Each toggle case both posts its player code, which sends the new state, and calls
            // the matching commandListener method, which posts the viewer code that stores it and
            // redraws the screen.
            switch (clickedView.getId()) {
                case R.id.surfaceview:
                    // Taps closer than 2000 ms to the last counted tap are ignored. E.g. taps at
                    // 0, 1500 and 2100 ms after a counted tap send focus only at 2100, which
                    // becomes the new reference.
                    if (System.currentTimeMillis() > lastSurfaceTapTime + 2000L) {
                        lastSurfaceTapTime = System.currentTimeMillis();
                        postPlayerStatus(70);
                    }
                    break;
                case R.id.btn_camera_option:
                    // Viewer code 10 hides the panel and camera switch and resets the button; 11
                    // shows them and redraws every setting from deviceCommand. Player code 10
                    // sends nothing.
                    if (optionsLayout.getVisibility() == View.VISIBLE) {
                        //Hide
                        postViewerStatus(10);
                        postPlayerStatus(10);
                    } else {
                        //Show
                        postViewerStatus(11);
                        updateVantageCount();
                    }
                    break;
                // During the idle countdown Continue returns to playing (state 8 restarts the idle
                // timer, cancelling the countdown). Once the countdown has finished and torn the
                // stream down, Continue restarts the animation, cancels the idle timers and
                // requests a new session. Without a network it shows state 9.
                case R.id.btn_continue_watching:
                    if (!VirtuosoUtils.isNetworkAvailable()) {
                        setPlayerProgress(9);
                    } else if (viewerIdleCountdown != null && !viewerIdleCountdown.isCountingDown) {
                        shineImage.startAnimation(progressAnimation);
                        cancelIdleTimers();
                        setPlayerProgress(0);
                        requestStreamingSession();
                    } else {
                        setPlayerProgress(8);
                    }
                    break;
                // Code 90 sends robotOrientation 1; nothing on this screen changes.
                case R.id.btn_control_flip:
                    postPlayerStatus(90);
                    break;
                // Wait starts the repeated record status check after 1000 ms, changes the prompt
                // text and hides the Wait and Connect buttons.
                case R.id.btn_wait:
                    isWaitRequested = true;
                    scheduleRecordStatusCheck(1000L);
                    recordingInProgressText.setText(R.string.recording_waiting_finish);
                    recordingProgressButtons.setVisibility(View.GONE);
                    break;
                // Connect skips the recording check: with isConnectRequested set, startViewing
                // goes straight to the host, server and session requests.
                case R.id.btn_connect:
                    isConnectRequested = true;
                    startViewing();
                    recordingInProgressText.setVisibility(View.GONE);
                    recordingProgressButtons.setVisibility(View.GONE);
                    break;
                // Record full video sends its value (55 or 54) and sets the toggle through
                // alwaysRecordMax; the same pairing of a player code with a listener call holds
                // for the other toggles below.
                case R.id.tb_record_full_video:
                    if (recordFullVideoToggle.isChecked()) {
                        commandListener.alwaysRecordMax(1);
                        postPlayerStatus(55);
                    } else {
                        postPlayerStatus(54);
                        commandListener.alwaysRecordMax(0);
                    }
                    break;
                case R.id.tb_black_out:
                    if (blackOutToggle.isChecked()) {
                        postPlayerStatus(39);
                        commandListener.blackOutScreenStatus(1, null);

                    } else {
                        postPlayerStatus(40);
                        commandListener.blackOutScreenStatus(0, null);
                    }
                    break;
                case R.id.tb_camera_flash:
                    if (cameraFlashToggle.isChecked()) {
                        postPlayerStatus(8);
                        commandListener.flashStatus(1, null);
                    } else {
                        postPlayerStatus(9);
                        commandListener.flashStatus(0, null);
                    }

                    break;
                // Tapping the name field or its row only focuses the field and opens the keyboard,
                // and only while remote settings are allowed.
                case R.id.camera_name:
                    focusCameraName();
                    break;
                case R.id.tb_detect_audio:
                    if (detectAudioToggle.isChecked()) {
                        postPlayerStatus(58);
                        commandListener.detectAudio(1);
                    } else {
                        postPlayerStatus(57);
                        commandListener.detectAudio(0);
                    }
                    break;
                case R.id.tb_record_motion:
                    if (recordMotionToggle.isChecked()) {
                        postPlayerStatus(19);
                        commandListener.motionStatus(1, null);
                    } else {
                        postPlayerStatus(20);
                        commandListener.motionStatus(0, null);
                    }
                    break;
                case R.id.layout_camera_back:
                    onBackPressed();
                    break;
                case R.id.layout_camera_name:
                    focusCameraName();
                    break;
                // These rows fold or unfold their secondary container; their wheel pickers are
                // filled when the viewer code for that setting arrives, not here.
                case R.id.layout_motion_countdown:
                    expandSecondaryView(motionCountdownLayout);
                    break;
                case R.id.layout_motion_sensitivity:
                    expandSecondaryView(motionSensitivityLayout);
                    break;
                case R.id.layout_motion_alarm:
                    expandSecondaryView(motionAlarmLayout);
                    break;
                // This row and the speaker volume row also scroll the options list 200 ms later by
                // the row's top offset, so the unfolded picker comes into view.
                case R.id.layout_time_between_recordings:
                    expandSecondaryView(timeBetweenRecordingsLayout);
                    LinearLayout tbLinearLayout = (LinearLayout) clickedView;
                    scrollOptionIntoView(200L, tbLinearLayout);
                    break;
                case R.id.layout_option_vantage_point_time:
                    expandSecondaryView(vantagePointTimeLayout);
                    break;
                case R.id.layout_record_motion_max_duration:
                    expandSecondaryView(maxRecordDurationLayout);
                    break;
                case R.id.layout_speaker_volume:
                    expandSecondaryView(speakerVolumeLayout);
                    LinearLayout svLinearLayout = (LinearLayout) clickedView;
                    scrollOptionIntoView(200L, svLinearLayout);
                    break;
                case R.id.tb_allow_audio:
                    if (allowAudioToggle.isChecked()) {
                        postPlayerStatus(3);
                        commandListener.audioStreaming(1);

                    } else {
                        postPlayerStatus(4);
                        commandListener.audioStreaming(0);
                    }

                    break;
                case R.id.tb_allow_video:
                    if (allowVideoToggle.isChecked()) {
                        postPlayerStatus(15);
                        commandListener.videoStreaming(1);

                    } else {
                        postPlayerStatus(16);
                        commandListener.videoStreaming(0);
                    }

                    break;
                case R.id.tb_twitter_warning:
                    // The warning flips from deviceCommand's stored value rather than the toggle's
                    // checked state, and both the camera and the screen are given the new value.
                    if (deviceCommand.getTwitterWarningStatus() == 0) {
                        postPlayerStatus(45);
                        postViewerStatus(45);
                    } else {
                        postPlayerStatus(46);
                        postViewerStatus(46);
                    }
                    break;
                // With no linked account (status 0) auto share stays off and the sign-in web view
                // opens; otherwise the stored value flips, and both the screen and the camera get
                // it.
                case R.id.tb_twitter_auto_share:
                    if (deviceCommand.getTwitterStatus() == 0) {
                        deviceCommand.setTwitterAutoShare(0);
                        postViewerStatus(44);
                        startTwitterLogin();
                    } else {
                        if (deviceCommand.getTwitterAutoShare() == 0) {
                            deviceCommand.setTwitterAutoShare(1);
                            postViewerStatus(43);
                            postPlayerStatus(43);

                        } else {
                            deviceCommand.setTwitterAutoShare(0);
                            postViewerStatus(44);
                            postPlayerStatus(44);

                        }
                    }
                    break;
                // When the row is visible the typed description is stored before the row folds or
                // unfolds; 47 then copies the stored description back into the field and its
                // subtext.
                case R.id.layout_option_twitter_tweet:
                    if (clickedView.getVisibility() == View.VISIBLE) {
                        deviceCommand.setTwitterDescription(twitterTweetEdit.getText().toString());
                    }
                    expandSecondaryView(twitterTweetLayout);
                    postViewerStatus(47);
                    break;
                // The typed name is kept in userFullName only; 48 shows it, and saveUserName later
                // splits it and sends it to the account.
                case R.id.layout_option_twitter_sharedname:
                    if (clickedView.getVisibility() == View.VISIBLE) {
                        userFullName = twitterSharedNameEdit.getText().toString();
                    }
                    expandSecondaryView(twitterSharedNameLayout);
                    postViewerStatus(48);
                    break;
                case R.id.layout_twitter_username:
                    startTwitterLogin();
                    break;
                // When visible the row sends the stored privacy text (32) before folding;
                // PlayerHandler skips it when the text equals the last one it sent.
                case R.id.layout_option_privacy_text:
                    if (clickedView.getVisibility() == View.VISIBLE) {
                        postPlayerStatus(32);
                    }
                    expandSecondaryView(privacyTextLayout);
                    break;
                // Collapsed tips show two lines; expanding lifts the single-line limit so the
                // whole text shows.
                case R.id.tv_twitter_tips_desc:
                case R.id.tv_twitter_tips_more_less:
                    if (isTwitterTipsExpanded) {
                        isTwitterTipsExpanded = false;
                        twitterTipsDesc.setLines(2);
                        twitterTipsMoreLess.setText(R.string.tap_to_more);
                    } else {
                        isTwitterTipsExpanded = true;
                        twitterTipsDesc.setSingleLine(false);
                        twitterTipsMoreLess.setText(R.string.tap_to_less);
                    }
                    break;
                // The switch hides and disables itself for 4000 ms, so a second tap cannot switch
                // again until cameraSwitchEnableRunnable brings it back. Camera 1 or 2 switches to
                // 0 and camera 0 to 1; any other value, such as the default 4, posts nothing.
                case R.id.lay_parent_btn_camera_switch:
                    cameraSwitchLayout.setVisibility(View.GONE);
                    cameraSwitchLayout.setEnabled(false);
                    requestHandler.postDelayed(cameraSwitchEnableRunnable, 4000L);
                    if (deviceCommand.getSelectedCamera() == 1 || deviceCommand.getSelectedCamera() == 2) {
                        postPlayerStatus(2);
                        commandListener.selectedCamera(0, null);
                    } else if (deviceCommand.getSelectedCamera() == 0) {
                        postPlayerStatus(1);
                        commandListener.selectedCamera(1, null);
                    }
                    break;
                // With call status 0 a call starts: viewer 35 marks it and checks the toggle, the
                // controller submits, and player 35 sends startCall 1 at once. Otherwise the
                // controller confirms, startCall 0 is sent and status returns to 0.
                case R.id.tb_video_call:
                    if (deviceCommand.getCallStatus() == 0) {
                        postViewerStatus(35);
                        videoCallController.onSubmit("");
                        postPlayerStatus(35);
                    } else {

                        videoCallController.onConfirm();
                        postPlayerStatus(36);
                        deviceCommand.setCallStatus(0);
                        postViewerStatus(36);
                    }
                    break;
                // The switch state only flips between 94 and 95, which set the same view's checked
                // state; btn_take_photo reads it to choose between recording and taking a picture.
                case R.id.tb_stream_recording:
                    if (streamRecordingToggle.isChecked()) {
                        postViewerStatus(94);
                    } else {
                        postViewerStatus(95);
                    }
                    break;
                // With the recording switch on, the button starts or stops a stream recording, and
                // a recording it starts is stopped by timer. With the switch off it sends
                // cameraCaptureImage (93), which here also plays the shutter sound and shows the
                // picture notice for 2000 ms.
                case R.id.btn_take_photo:
                    if (streamRecordingToggle.isChecked()) {
                        streamRecordingToggle.setChecked(true);

                        if (!isRecording) {
                            isRecording = true;
                            postPlayerStatus(23);
                            postViewerStatus(23);
                            commandListener.recordStreamStatus(1);
                            if (accountManager.hasProVideoService()) {
                                // Stop recording after 1 minute
                                scheduleRecordingStop(60000L);
                            } else {
                                // Stop recording after 10 seconds
                                scheduleRecordingStop(10000L);
                            }
                        } else {
                            isRecording = false;
                            postPlayerStatus(24);
                            postViewerStatus(24);
                            commandListener.recordStreamStatus(0);
                            cancelRecordingTimer();
                        }

                    } else {

                        streamRecordingToggle.setChecked(false);

                        postPlayerStatus(93);
                        postViewerStatus(93);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Camera Switch Enable After Delay
     */
    private final Runnable cameraSwitchEnableRunnable = new Runnable() {
        // Undoes the camera switch lock-out after 4000 ms; it is posted on requestHandler, so it
        // runs on that handler's thread.
        @Override
        public void run() {
            cameraSwitchLayout.setVisibility(View.VISIBLE);
            cameraSwitchLayout.setEnabled(true);
        }
    };

    /**
     * The layout is set before setupViews, which looks up every view by id; the orientation is
     * fixed to landscape and the screen is kept on while this window is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_call_viewer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        setupViews();

    }

    /**
     * Reads the extras, creates deviceCommand with defaults and stream mode 3, looks up and wires
     * every view, builds the gesture detector, sets up the sign-in web view, creates the locks and
     * marks the viewer running. onResume relies on the locks, handlers and deviceCommand set here.
     */
    private void setupViews() {

        setupIconFonts();

        Bundle m_ViewerBundle = getIntent().getExtras();
        if (m_ViewerBundle != null) {

            if (m_ViewerBundle.containsKey("desc")) {
                String sDesc = m_ViewerBundle.getString("desc");
                PPApp.dataStore.setLastDeviceDescription(sDesc);
                deviceDescription = sDesc;
            }
            // Without extras deviceId stays null; with extras but no DEVICE_ID key, getString
            // gives null and that null is also saved as the last device id.
            String sDeviceId = m_ViewerBundle.getString("DEVICE_ID");
            PPApp.dataStore.setLastDeviceId(sDeviceId);
            deviceId = sDeviceId;
        }

        // applyDefaultSettings needs deviceCommand and uses deviceDescription from the extras as
        // the camera name, so it runs after both are set.
        deviceCommand = new PPDeviceCommand(false);
        deviceCommand.setCommandListner(commandListener);
        applyDefaultSettings();
        // Mode 3 makes startViewing take the network path, lets startIdleTimer run, and makes a
        // disconnect report show the offline state; startViewing in mode 4 would stop at progress
        // state 1.
        deviceCommand.setStreamMode(3);

        mainOptionsLayout = (View) findViewById(R.id.layout_option_main);
        motionDetectionMainLayout = (View) findViewById(R.id.layout_option_main_motion_detection);
        motionDetectionMainLayout.setVisibility(View.GONE);
        streamingMainLayout = (View) findViewById(R.id.layout_option_main_streaming);
        streamingMainLayout.setVisibility(View.GONE);
        vantagePointsMainLayout = (View) findViewById(R.id.layout_option_main_vantage_points);
        vantagePointsMainLayout.setVisibility(View.GONE);
        twitterMainLayout = (View) findViewById(R.id.layout_option_main_twitter);
        twitterMainLayout.setVisibility(View.GONE);

        vantagePointAdditionMainLayout = (View) findViewById(R.id.layout_option_main_vantage_point_addition);
        vantagePointAdditionMainLayout.setVisibility(View.GONE);
        vantagePointNameTimeLayout = (View) findViewById(R.id.layout_option_main_vantage_point_nametime);
        vantagePointNameTimeLayout.setVisibility(View.GONE);

        // The change-position row lives inside the name/time editor, so it is looked up from that
        // layout rather than from the window.
        changePositionLayout = vantagePointNameTimeLayout.findViewById(R.id.layout_option_change_position);
        changePositionLayout.setOnClickListener(vantageClickListener);

        vantagePointTimeLayout = vantagePointNameTimeLayout.findViewById(R.id.layout_option_vantage_point_time);
        vantagePointTimeStatus = (TextView) vantagePointNameTimeLayout.findViewById(R.id.tv_vantage_point_time_status);

        vantagePointNameEdit = (EditText) vantagePointNameTimeLayout.findViewById(R.id.vantage_point_name);

        motionDetectionOptionLayout = (View) findViewById(R.id.layout_option_motion_detection);
        motionDetectionOptionLayout.setOnClickListener(vantageClickListener);
        streamingOptionLayout = (View) findViewById(R.id.layout_option_streaming);
        streamingOptionLayout.setOnClickListener(vantageClickListener);

        cameraFlashLayout = (View) findViewById(R.id.layout_camera_flash);
        cameraFlashToggle = (ToggleButton) findViewById(R.id.tb_camera_flash);

        cameraNameLayout = (View) findViewById(R.id.layout_camera_name);
        cameraNameEdit = (EditText) findViewById(R.id.camera_name);

        vantagePointsOptionLayout = (View) findViewById(R.id.layout_option_vantage_points);
        vantagePointsOptionLayout.setOnClickListener(vantageClickListener);
        // Hidden until a robot connection report (64) shows it, together with the flip controls
        // and tips rows.
        vantagePointsOptionLayout.setVisibility(View.GONE);
        vantagePointCountText = (TextView) findViewById(R.id.tv_vantage_point_count);

        flipControlsLayout = (View) findViewById(R.id.layout_option_flip_controls);
        flipControlsLayout.setVisibility(View.GONE);
        flipControlButton = (Button) flipControlsLayout.findViewById(R.id.btn_control_flip);
        flipControlButton.setOnClickListener(optionClickListener);

        twitterConnectionLayout = (View) findViewById(R.id.layout_option_twitter_connection);
        twitterConnectionLayout.setVisibility(View.GONE);
        twitterConnectionLayout.setOnClickListener(vantageClickListener);
        twitterConnectionStatus = (TextView) twitterConnectionLayout.findViewById(R.id.tv_twitter_connection_status);

        waitButton = (Button) findViewById(R.id.btn_wait);
        waitButton.setOnClickListener(optionClickListener);
        connectButton = (Button) findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(optionClickListener);

        recordingInProgressText = (TextView) findViewById(R.id.tv_recording_in_progress);
        recordingProgressButtons = (View) findViewById(R.id.ll_btns_recording_progress);

        vantagePointAdditionLayout = vantagePointsMainLayout.findViewById(R.id.layout_option_vantage_point_addition);
        vantagePointAdditionLayout.setOnClickListener(vantageClickListener);

        vantagePointsEdit = (TextView) findViewById(R.id.tv_vantage_points_edit);
        vantagePointsEdit.setOnClickListener(vantageClickListener);
        vantagePointCancel = (TextView) findViewById(R.id.tv_vantage_point_cancel);
        vantagePointCancel.setOnClickListener(vantageClickListener);
        vantagePointNext = (TextView) findViewById(R.id.tv_vantage_point_next);
        vantagePointNext.setOnClickListener(vantageClickListener);

        vantagePointOneLayout = vantagePointsMainLayout.findViewById(R.id.layout_option_vantage_point_one);
        vantagePointOneLayout.setOnClickListener(vantageClickListener);

        vantagePointOneMove = (ImageView) vantagePointOneLayout.findViewById(R.id.iv_vantage_point_one_move);
        vantagePointOneMove.setOnLongClickListener(dragStartListener);
        vantagePointOneMove.setOnDragListener(dragListener);
        // Each handle's tag is its row position as text; a drag carries that text, and the drop
        // compares it with the target handle's tag to decide on a swap.
        vantagePointOneMove.setTag(new String("0"));

        vantagePointOneName = (TextView) vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_one);
        vantagePointOneStatus = (TextView) vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_one_status);
        vantagePointOneIcon = (ImageView) findViewById(R.id.iv_vantage_point_one);
        vantagePointOneIcon.setOnClickListener(vantageClickListener);

        vantagePointTwoLayout = vantagePointsMainLayout.findViewById(R.id.layout_option_vantage_point_two);
        vantagePointTwoLayout.setOnClickListener(vantageClickListener);

        vantagePointTwoMove = (ImageView) vantagePointTwoLayout.findViewById(R.id.iv_vantage_point_two_move);
        vantagePointTwoMove.setOnLongClickListener(dragStartListener);
        vantagePointTwoMove.setOnDragListener(dragListener);
        vantagePointTwoMove.setTag(new String("1"));

        vantagePointTwoName = (TextView) vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_two);
        vantagePointTwoStatus = (TextView) vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_two_status);
        vantagePointTwoIcon = (ImageView) findViewById(R.id.iv_vantage_point_two);
        vantagePointTwoIcon.setOnClickListener(vantageClickListener);

        vantagePointThreeLayout = vantagePointsMainLayout.findViewById(R.id.layout_option_vantage_point_three);
        vantagePointThreeLayout.setOnClickListener(vantageClickListener);

        vantagePointThreeMove = (ImageView) vantagePointThreeLayout.findViewById(R.id.iv_vantage_point_three_move);
        vantagePointThreeMove.setOnLongClickListener(dragStartListener);
        vantagePointThreeMove.setOnDragListener(dragListener);
        vantagePointThreeMove.setTag(new String("2"));

        vantagePointThreeName = (TextView) vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_three);
        vantagePointThreeStatus = (TextView) vantagePointsMainLayout.findViewById(R.id.tv_vantage_point_three_status);
        vantagePointThreeIcon = (ImageView) findViewById(R.id.iv_vantage_point_three);
        vantagePointThreeIcon.setOnClickListener(vantageClickListener);

        optionUiLayout = (View) findViewById(R.id.layout_option_ui);
        optionsLayout = (View) findViewById(R.id.layout_options);

        motionCountdownLayout = (View) findViewById(R.id.layout_motion_countdown);
        motionAlarmLayout = (View) findViewById(R.id.layout_motion_alarm);
        motionSensitivityLayout = (View) findViewById(R.id.layout_motion_sensitivity);
        maxRecordDurationLayout = (View) findViewById(R.id.layout_record_motion_max_duration);
        timeBetweenRecordingsLayout = (View) findViewById(R.id.layout_time_between_recordings);
        remoteControlLayout = (View) findViewById(R.id.layout_allow_remote_control);
        videoStreamingOptionLayout = (View) findViewById(R.id.layout_allow_video_streaming);
        twitterShareLayout = (View) findViewById(R.id.layout_twitter_share);
        cameraSwitchLayout = (View) findViewById(R.id.lay_parent_btn_camera_switch);
        twitterUsernameLayout = (View) findViewById(R.id.layout_twitter_username);
        twitterWarningLayout = (View) findViewById(R.id.layout_twitter_warning);
        twitterTweetLayout = (View) findViewById(R.id.layout_option_twitter_tweet);
        twitterSharedNameLayout = (View) findViewById(R.id.layout_option_twitter_sharedname);
        playProgressLayout = (View) findViewById(R.id.lay_playProgress);
        allowAudioLayout = (View) findViewById(R.id.layout_allow_audio_streaming);
        cameraBackLayout = (View) findViewById(R.id.layout_camera_back);
        robotOptionLayout = (View) findViewById(R.id.layout_option_robot);
        kubiTipsLayout = (View) findViewById(R.id.layout_option_kubi_tips);
        privacyTextLayout = (View) findViewById(R.id.layout_option_privacy_text);
        videoStreamingLayout = (View) findViewById(R.id.layout_allow_video_streaming);
        speakerVolumeLayout = (View) findViewById(R.id.layout_speaker_volume);
        pictureVideoSwitchLayout = (View) findViewById(R.id.ll_picture_video_switch);

        cameraOptionButton = (Button) findViewById(R.id.btn_camera_option);
        cameraOptionButton.setAlpha(0.40f);
        cameraOptionButton.setVisibility(View.INVISIBLE);
        twitterUsernameEdit = (EditText) findViewById(R.id.edt_twitter_username);
        twitterTweetEdit = (EditText) findViewById(R.id.edt_twitter_tweet_description);
        twitterSharedNameEdit = (EditText) findViewById(R.id.edt_twitter_shared_name);
        privacyWarningEdit = (EditText) findViewById(R.id.edt_privacy_warning_text);

        twitterSharedNameText = (TextView) findViewById(R.id.tv_twitter_shared_name);
        twitterTipsMoreLess = (TextView) findViewById(R.id.tv_twitter_tips_more_less);
        autoShareSubtext = (TextView) findViewById(R.id.tv_auto_share_twitter_subtext);
        twitterWarningSubtext = (TextView) findViewById(R.id.tv_twitter_warning_subtext);
        twitterTweetSubtext = (TextView) findViewById(R.id.tv_twitter_tweet_subtext);
        twitterTipsDesc = (TextView) findViewById(R.id.tv_twitter_tips_desc);
        privacyWarningSubtext = (TextView) findViewById(R.id.tv_privacy_warning_subtext);

        recordFullVideoToggle = (ToggleButton) findViewById(R.id.tb_record_full_video);
        blackOutToggle = (ToggleButton) findViewById(R.id.tb_black_out);
        allowAudioToggle = (ToggleButton) findViewById(R.id.tb_allow_audio);
        allowVideoToggle = (ToggleButton) findViewById(R.id.tb_allow_video);
        recordMotionToggle = (ToggleButton) findViewById(R.id.tb_record_motion);
        detectAudioToggle = (ToggleButton) findViewById(R.id.tb_detect_audio);
        videoCallToggle = (ToggleButton) findViewById(R.id.tb_video_call);
        streamRecordingToggle = (ToggleButton) findViewById(R.id.tb_stream_recording);
        twitterWarningToggle = (ToggleButton) findViewById(R.id.tb_twitter_warning);
        twitterAutoShareToggle = (ToggleButton) findViewById(R.id.tb_twitter_auto_share);
        // streamRecordingSwitch and streamRecordingToggle are the same tb_stream_recording view,
        // so code may read or set either.
        streamRecordingSwitch = (ToggleButton) findViewById(R.id.tb_stream_recording);

        takePhotoButton = (Button) findViewById(R.id.btn_take_photo);
        informationText = (TextView) findViewById(R.id.tv_information);

        disabledVideoLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disable_video);
        disconnectionLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disconnection);

        playProgressBar = (ProgressBar) findViewById(R.id.pb_playProgress);
        playProgressBar.setProgress(0);

        setupCameraNameEditor();
        setupTwitterNameEditor();
        setupVantageNameEditor();
        setupPrivacyEditor();

        Point ptScreenSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(ptScreenSize);
        // The detector is built for the real screen size and given gestureListener, whose
        // onDirectionChanged posts player code 65 with direction and angle; onTouchEvent feeds it
        // only the touches it allows.
        gestureDetector = new GestureDetector(context, new GestureListener(gestureListener, ptScreenSize));

        surfaceView = (View) findViewById(R.id.surfaceview);

        TextView tvKubiTipsDesc = (TextView) kubiTipsLayout.findViewById(R.id.tv_kubi_tip);
        tvKubiTipsDesc.setText(getResources().getText(R.string.kubi_tips_desc_viewer));

        remoteControlLayout.setVisibility(View.GONE);

        videoStreamingOptionLayout.setBackgroundResource(R.drawable.camera_setting_bg_rect);

        twitterWebViewLayout = (LinearLayout) findViewById(R.id.lnr_twitter_webview);
        webProgressBar = (ProgressBar) findViewById(R.id.pb_wv_progress);
        webProgressBar.setMax(100);
        twitterWebView = (WebView) findViewById(R.id.wv_twitter_login);
        twitterWebView.setWebViewClient(new TwitterWebViewClient());
        // JavaScript is needed by the sign-in page; the web view loads without cache, and the
        // three named JavaScript interfaces are removed so pages in it cannot call them.
        twitterWebView.getSettings().setJavaScriptEnabled(true);
        twitterWebView.getSettings().setSupportMultipleWindows(false);
        twitterWebView.setWebChromeClient(new ProgressWebChromeClient());
        twitterWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Do not let the WebView remember passwords
        if (Build.VERSION.SDK_INT <= 18)
            twitterWebView.getSettings().setSavePassword(false);
        twitterWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        twitterWebView.removeJavascriptInterface("accessibility");
        twitterWebView.removeJavascriptInterface("accessibilityTraversal");

        optionsScrollView = (ScrollView) findViewById(R.id.sc_layout_options);


        // The options area starts hidden; code 11 from the Option button is what shows it.
        optionsLayout.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT > 10) {
            optionUiLayout.setAlpha(0.9f);
        }

        cameraBackLayout.setOnClickListener(optionClickListener);
        cameraFlashToggle.setOnClickListener(optionClickListener);
        recordFullVideoToggle.setOnClickListener(optionClickListener);
        cameraOptionButton.setOnClickListener(optionClickListener);
        cameraNameLayout.setOnClickListener(optionClickListener);
        cameraNameEdit.setOnClickListener(optionClickListener);
        vantagePointNameEdit.setOnClickListener(optionClickListener);
        recordMotionToggle.setOnClickListener(optionClickListener);
        detectAudioToggle.setOnClickListener(optionClickListener);
        motionCountdownLayout.setOnClickListener(optionClickListener);
        motionAlarmLayout.setOnClickListener(optionClickListener);
        motionSensitivityLayout.setOnClickListener(optionClickListener);
        timeBetweenRecordingsLayout.setOnClickListener(optionClickListener);
        vantagePointTimeLayout.setOnClickListener(optionClickListener);
        maxRecordDurationLayout.setOnClickListener(optionClickListener);
        allowAudioToggle.setOnClickListener(optionClickListener);
        allowVideoToggle.setOnClickListener(optionClickListener);
        streamRecordingToggle.setOnClickListener(optionClickListener);
        blackOutToggle.setOnClickListener(optionClickListener);
        videoCallToggle.setOnClickListener(optionClickListener);
        twitterTipsDesc.setOnClickListener(optionClickListener);
        twitterTipsMoreLess.setOnClickListener(optionClickListener);
        privacyTextLayout.setOnClickListener(optionClickListener);
        speakerVolumeLayout.setOnClickListener(optionClickListener);
        cameraSwitchLayout.setOnClickListener(optionClickListener);
        streamRecordingSwitch.setOnClickListener(optionClickListener);
        takePhotoButton.setOnClickListener(optionClickListener);
        twitterAutoShareToggle.setOnClickListener(optionClickListener);
        twitterWarningToggle.setOnClickListener(optionClickListener);
        twitterTweetLayout.setOnClickListener(optionClickListener);
        twitterSharedNameLayout.setOnClickListener(optionClickListener);
        // Hidden until code 11 opens the options, and hidden again by code 10 and by the vantage
        // editing steps.
        cameraSwitchLayout.setVisibility(View.GONE);

        progressAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_anim);
        progressAnimation.setDuration(10000L);
        shineImage = (ImageView) findViewById(R.id.iv_shine);

        // Wake and WiFi Lock
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PPC_WAKE_LOCK");
        // The partial wake lock keeps the CPU running and the Wi-Fi lock keeps Wi-Fi active while
        // held; both are only created here and acquired in onResume.
        wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock("PPC_WIFI_LOCK");

        isRunning = true;
        PPApp.dataStore.setViewerRunning(true);
        videoCallController = new VideoCallController(context);
        // The motion alarm row is offered only to accounts with the pro video service.
        if (accountManager.hasProVideoService()) {
            motionAlarmLayout.setVisibility(View.VISIBLE);
        } else {
            motionAlarmLayout.setVisibility(View.GONE);
        }
        // Shows or hides the vantage count from deviceCommand's default sequence before any report
        // arrives.
        updateVantageCount();
    }

    /**
     * Each icon text renders correctly only in PPApp.iconTypeface, so the typeface is set before the
     * text on every view.
     */
    private void setupIconFonts() {
        TextView tvMotionDetection = (TextView) findViewById(R.id.iv_motion_detection);
        tvMotionDetection.setTypeface(PPApp.iconTypeface);
        tvMotionDetection.setText("\uea57");

        TextView tvStreaming = (TextView) findViewById(R.id.iv_streaming);
        tvStreaming.setTypeface(PPApp.iconTypeface);
        tvStreaming.setText("\uea52");

        TextView tvVantagePoints = (TextView) findViewById(R.id.iv_vantage_points);
        tvVantagePoints.setTypeface(PPApp.iconTypeface);
        tvVantagePoints.setText("\uea7c");

        TextView tvTwitterConnection = (TextView) findViewById(R.id.iv_twitter_connection);
        tvTwitterConnection.setTypeface(PPApp.iconTypeface);
        tvTwitterConnection.setText("\uea66");

        TextView tvCameraName = (TextView) findViewById(R.id.iv_camera_name);
        tvCameraName.setTypeface(PPApp.iconTypeface);
        tvCameraName.setText("\uea15");

        cameraFlashIcon = (TextView) findViewById(R.id.iv_camera_flash);
        cameraFlashIcon.setTypeface(PPApp.iconTypeface);
        cameraFlashIcon.setText("\uea29");

        TextView tvRemote = (TextView) findViewById(R.id.iv_allow_remote_control);
        tvRemote.setTypeface(PPApp.iconTypeface);
        tvRemote.setText("\uea52");

        TextView tvMotionRecord = (TextView) findViewById(R.id.iv_record_motion);
        tvMotionRecord.setTypeface(PPApp.iconTypeface);
        tvMotionRecord.setText("\uea57");

        TextView tvAllowVideo = (TextView) findViewById(R.id.iv_allow_video_streaming);
        tvAllowVideo.setTypeface(PPApp.iconTypeface);
        tvAllowVideo.setText("\uea6a");

        TextView tvAllowMic = (TextView) findViewById(R.id.iv_allow_audio_streaming);
        tvAllowMic.setTypeface(PPApp.iconTypeface);
        tvAllowMic.setText("\uea3f");

        TextView tvPrivacy = (TextView) findViewById(R.id.iv_privacy_warning);
        tvPrivacy.setTypeface(PPApp.iconTypeface);
        tvPrivacy.setText("\uea3b");

        TextView tvTwitter = (TextView) findViewById(R.id.iv_twitter_share);
        tvTwitter.setTypeface(PPApp.iconTypeface);
        tvTwitter.setText("\uea66");

        TextView tvBlackout = (TextView) findViewById(R.id.iv_blackout);
        tvBlackout.setTypeface(PPApp.iconTypeface);
        tvBlackout.setText("\uea47");

        TextView tvChangePosition = (TextView) findViewById(R.id.iv_change_position);
        tvChangePosition.setTypeface(PPApp.iconTypeface);
        tvChangePosition.setText("\uea7c");

        TextView tvFlipControls = (TextView) findViewById(R.id.iv_flip_controls);
        tvFlipControls.setTypeface(PPApp.iconTypeface);
        tvFlipControls.setText("\uea7c");

        Button btnIconFlip = (Button) findViewById(R.id.btn_control_flip);
        btnIconFlip.setTypeface(PPApp.iconTypeface);
        btnIconFlip.setText("\uea53");

        TextView tvSpeakerVolume = (TextView) findViewById(R.id.iv_speaker_volume_icon);
        tvSpeakerVolume.setTypeface(PPApp.iconTypeface);
        tvSpeakerVolume.setText("\uea6e");
    }

    /**
     * Splits userFullName at the first space: "first second third" gives "first" and "second
     * third"; with no space the whole text is the first name and the last name is empty. Both go
     * to updateUser with an empty password, and the 122 reply then saves them to dataStore.
     */
    private void saveUserName() {

        if (userFullName != null) {

            if (containsSpace(userFullName)) {
                firstName = userFullName.split(" ")[0];
                int index = userFullName.indexOf(" ");
                lastName = userFullName.substring(index + 1);
                AppLogger.logDebug(TAG, "m_strFirstName1= " + firstName);
                AppLogger.logDebug(TAG, "m_strLastName1= " + lastName);
            } else {
                firstName = userFullName.split(" ")[0];
                lastName = "";
            }
            JSONObject jsonObj = new JSONObject();

            try {
                jsonObj.put("password", "");
                jsonObj.put("firstName", firstName);
                jsonObj.put("lastName", lastName);

                accountManager.updateUser(TAG, null, null, jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Runs on every resume. Before a connection is requested it only requests device parameters,
     * whose 170 reply checks for a recording and calls back here with isConnectRequested set. On
     * that call it resets the session models and, with a network, requests host information (102);
     * without one it shows the communication error.
     */
    public void startViewing() {
        shineImage.startAnimation(progressAnimation);
        if (!isConnectRequested) {
            // Check if the recording status is true
            deviceCache.requestDeviceParameters(TAG, deviceId);
        } else {
            // Rebuilt in mode 4 only when missing; setupViews normally created it in mode 3, which
            // this branch leaves as it is.
            if (deviceCommand == null) {
                deviceCommand = new PPDeviceCommand(false);
                deviceCommand.setCommandListner(commandListener);
                applyDefaultSettings();
                deviceCommand.setStreamMode(4);
            }
            // Fresh models on each connection, so no server, port or session from an earlier
            // connection is reused by startPlayer or PlayerHandler.
            streamingInfo = new PPStreamingInfo();
            deviceParameters = new ArrayList<PPDeviceParameterModel>();
            deviceProperties = new ArrayList<PPDevicePropertyModel>();
            connectionSettings = new ArrayList<PPConnectionSettingsModel>();
            userInfo = new PPUserInfoModel();
            serverModel = new PPGetServerModel();
            // Mode 4 stops at progress state 1 without any request; only mode 3 continues to the
            // host information request.
            if (deviceCommand.getStreamMode() == 4) {
                setPlayerProgress(1);
            } else {
                if (!VirtuosoUtils.isNetworkAvailable()) {
                    showCommunicationError();
                } else {
                    connectionManager.requestHostInformation(TAG, deviceId, null);
                }
            }
        }

    }

    /**
     * Request 601 carries host, port, API key and device id, and its reply is written into
     * streamingInfo, which startViewing must have created. isSessionRequested stays set until a
     * 162 reply or a failure clears it, blocking the reconnect in cameraConnectedStatus meanwhile.
     */
    private void requestStreamingSession() {
        isSessionRequested = true;

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("HostName", streamingHostUrl);
            jsonObj.put("Port", streamingPort);
            jsonObj.put("UserKey", PPApp.dataStore.getApiKey());
            jsonObj.put("deviceId", deviceId);
            requestSender.getRequest(601, jsonObj, streamingInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the web view (51) and loads the server's authorize page for this API key;
     * TwitterWebViewClient then reads the outcome from the finished page's URL.
     */
    private void startTwitterLogin() {
        postViewerStatus(51);
        //Display Twitter WebView
        twitterAuthUrl = PPApp.getServerUrl() + "/auth/authorize/2?API_KEY=" + PPApp.dataStore.getApiKey();
        twitterWebView.loadUrl(twitterAuthUrl);

        webProgressBar.setProgress(0);
    }

    /**
     * Shows the information text with the saving notice after 500 ms (26) and hides it after 3000
     * ms (30), then posts request 500 with the parameter array built from deviceCommand.
     */
    private void sendCameraSettings() {
        postViewerStatus(26);
        postViewerStatus(30);

        try {
            Object[] m_DeviceParameters = CameraUtils.buildDeviceParameters(deviceCommand);
            JSONObject jsonObj = new JSONObject();
            // The device id sent with the settings is this phone's uuid and the user id joined by
            // "::", not the camera's deviceId.
            String sDeviceId = VirtuosoUtils.getDeviceUuid(context) + "::" + PPApp.dataStore.getUserId();

            try {
                jsonObj.put("EspToken", PPApp.dataStore.getEspToken());
                jsonObj.put("DeviceId", sDeviceId);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            requestSender.postRequest(500, jsonObj, m_DeviceParameters);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * PUT request 154 sends the camera name as the device's desc, addressed by API key and
     * deviceId.
     */
    private void saveCameraName() {
        JSONObject jsonObj = new JSONObject();
        JSONObject jsonObjDevice = new JSONObject();
        try {
            jsonObj.put("UserKey", PPApp.dataStore.getApiKey());
            jsonObj.put("deviceId", deviceId);

            jsonObjDevice.put("desc", deviceCommand.getCameraName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestSender.putRequest(154, jsonObj, jsonObjDevice);
    }

    /**
     * Turns a Done label back into Option at 40% alpha and brings back a back row left invisible;
     * called when the panel hides (10) and when progress restarts at state 0.
     */
    private void resetOptionButton() {
        String Done = PPApp.appContext.getString(R.string.option_camera_btn_done);
        String Option = PPApp.appContext.getString(R.string.option_camera_btn_option);

        //Reset Option Button from Done

        if (cameraOptionButton.getText() != null && cameraOptionButton.getText().equals(Done)) {
            cameraOptionButton.setText(Option);
            cameraOptionButton.setAlpha(0.40f);
        }
        if (cameraBackLayout.getVisibility() == View.INVISIBLE) {
            cameraBackLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes onResume: the receiver, the locks, the manager registrations and the record and idle
     * timers. Before that it queues stream off (13), calls b() on the client and stops the player.
     * The locks are released without checking that they are held, so every onPause must follow the
     * onResume that acquired them.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Unregister network receiver
        try {
            // The flag keeps the receiver from being unregistered twice; the catch covers a
            // receiver that is already unknown to the system.
            if (isReceiverRegistered) {
                unregisterReceiver(networkReceiver);
                isReceiverRegistered = false;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Code 13 is only queued here; PlayerHandler sends streamStatus 0 after this method
        // returns, and so after webSocketClient.b() below has run.
        postPlayerStatus(13);

        if (webSocketClient != null) {
            webSocketClient.b();
        }

        stopPlayer();
        deviceCache.unregisterHandler(TAG);
        accountManager.unregisterHandler(TAG);
        connectionManager.unregisterHandler(TAG);
        settingsManager.unregisterHandler(TAG);

        isPlayerErrorHandled = false;

        wifiLock.release();
        wakeLock.release();
        cancelRecordStatusCheck();
        cancelIdleTimers();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clears isRunning on every path that destroys the activity; the locks and registrations were
     * already returned in onPause.
     */
    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    /**
     * Inside a sub-panel back goes up one level: from the name/time editor it acts as Save, from a
     * list or settings panel it returns to the main list, and in the positioning step it does
     * nothing. Otherwise, once the player is ready, it ends the session; before that, back is
     * ignored.
     */
    @Override
    public void onBackPressed() {
        boolean isOptionsMenuOn = optionsLayout.getVisibility() == View.VISIBLE;
        if (isOptionsMenuOn && !isMainOptionsVisible) {
            if (vantagePointAdditionMainLayout.getVisibility() != View.VISIBLE) {
                if (vantagePointNameTimeLayout.getVisibility() == View.VISIBLE) {
                    vantagePointNext.performClick();
                } else {
                    cameraBackLayout.setVisibility(View.INVISIBLE);
                    cameraOptionButton.setVisibility(View.VISIBLE);
                    vantagePointsEdit.setVisibility(View.GONE);
                    vantagePointCancel.setVisibility(View.GONE);
                    vantagePointNext.setVisibility(View.GONE);
                    motionDetectionMainLayout.setVisibility(View.GONE);
                    streamingMainLayout.setVisibility(View.GONE);
                    vantagePointsMainLayout.setVisibility(View.GONE);
                    twitterMainLayout.setVisibility(View.GONE);
                    mainOptionsLayout.setVisibility(View.VISIBLE);
                    vantagePointAdditionMainLayout.setVisibility(View.GONE);
                    vantagePointNameTimeLayout.setVisibility(View.GONE);
                    isMainOptionsVisible = true;
                }
            }
        } else {
            // Stops playback and the idle timers and hides the overlay (11). With the sign-in web
            // view marked open only that view hides (52); otherwise stream off is sent, the
            // client's b() is called and code 7 finishes the activity.
            if (isPlayerReady) {
                PPApp.dataStore.setViewerRunning(false);
                PPApp.dataStore.setStreamingActive(false);

                stopPlayer();
                cancelIdleTimers();
                setPlayerProgress(11);
                if (deviceCommand.getTwitterWebViewStatus() == 1) {
                    postViewerStatus(52);
                } else {
                    postPlayerStatus(13);
                    if (webSocketClient != null) {
                        webSocketClient.b();
                    }
                    postViewerStatus(7);
                    isRunning = false;
                }
            }

        }
    }

    /**
     * Every touch while playing restarts the idle timer, so the idle prompt appears only after
     * continueWatchingSeconds without any touch. During the prompt (state 10) touches do not
     * restart it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent m_MotionEvent) {
        if (playerState == 8) {
            startIdleTimer();
        }
        return super.dispatchTouchEvent(m_MotionEvent);
    }

    /**
     * True for any call status other than 1, including a status never set.
     */
    public boolean isNotInCall() {
        return deviceCommand.getCallStatus() != 1;
    }

    /**
     * Builds the rtsp path from the video server and session id, then rewrites it to carry the
     * session id as both user and password before the host, dropping any port. Without a video
     * server it shows a toast and finishes the activity.
     */
    public void startPlayer() {
        if (cameraPlayer != null) {
            cameraPlayer.release();
            cameraPlayer = null;
        }

        // Cleared for the new player so that its first failure schedules a restart in onFailed.
        isPlayerErrorHandled = false;

        PPDeviceInfoModel dInfo = deviceCache.getDeviceById(deviceId);

        if (dInfo != null && dInfo.nDeviceType == 23) {

        }
        String mPath = null;
        try {
            if (streamingInfo.sVideoServer != null) {
                mPath = "rtsp://" + streamingInfo.sVideoServer + "/ppcvideoserver/" + streamingInfo.sSessionId;
                Pattern uri = Pattern.compile("rtsp://([^/:]+)(:\\d*)?/(.+)");

                Matcher m = uri.matcher(mPath);
                m.find();
                mPath = "rtsp://" + streamingInfo.sSessionId + ":" + streamingInfo.sSessionId + "@" + m.group(1) + "/" + m.group(3);
            } else {

                Toast.makeText(context, "ERROR TO GENERATE URL FROM SERVER", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The player was released and cleared at the top, so every call that gets this far builds,
        // prepares and plays a new CameraPlayer.
        if (cameraPlayer == null) {
            cameraPlayer = new CameraPlayer(this, this);
            cameraPlayer.prepare();
            cameraPlayer.play(mPath);
        }
    }

    /**
     * Does nothing when no player exists; called from onPause, back press and the viewer count
     * report before a new session could start.
     */
    public synchronized void stopPlayer() {
        if (cameraPlayer != null) {
            cameraPlayer.release();
            cameraPlayer = null;
        }
    }

    /**
     * Posts a message to the player handler.
     *
     * @param cmd Command for the player handler
     */
    public void postPlayerStatus(int cmd) {
        // obtainMessage ties the message to playerHandler; only what is set, so PlayerHandler
        // reads any value it needs from deviceCommand when the message runs, not when it is
        // posted.
        pendingMessage = playerHandler.obtainMessage();
        pendingMessage.what = cmd;
        playerHandler.sendMessage(pendingMessage);
    }

    /**
     * Used for code 65, whose arg1 and arg2 carry direction and angle that a plain code cannot
     * hold.
     */
    public void postPlayerMessage(Message message) {
        pendingMessage = message;
        playerHandler.sendMessage(pendingMessage);
    }

    /**
     * Posts a message to the command handler.
     *
     * @param cmd Command for the command handler
     */
    public void postViewerStatus(int cmd) {
        // Only what is set; CommandHandler reads everything else from deviceCommand and the
        // activity's fields when it runs.
        pendingMessage = Message.obtain();
        pendingMessage.what = cmd;
        commandHandler.sendMessage(pendingMessage);
    }

    /**
     * Sets progress state 2, which only records the state. If webSocketClient.a() is false it
     * tries c() and, only when that is also false, calls a(URI, streamSocketListener) with
     * streamingUrl. If a() is true and needsNewSession is set, the old client gets b() and a new
     * one is created and given the same URL and listener.
     */
    private void connectWebSocket() throws a.a.a.e, URISyntaxException {

        setPlayerProgress(2);

        if (!webSocketClient.a()) {
            boolean isReconnected = webSocketClient.c();

            if (!isReconnected) {
                webSocketClient.a(new URI(streamingUrl), streamSocketListener);
            }

        } else {
            if (needsNewSession) {
                // Create a new socket to begin again
                webSocketClient.b();
                webSocketClient = null;
                webSocketClient = new a.a.a.d();

                webSocketClient.a(new URI(streamingUrl), streamSocketListener);
            }
        }

        // Cleared on every path, so a second call without a new 601 reply keeps an existing client
        // rather than replacing it.
        needsNewSession = false;

    }

    /**
     * Enables or disables every editable setting in one pass. The flash toggle is enabled only
     * when settings are allowed and camera 1 or 2 is selected, so with camera 0 selected flash can
     * never be changed.
     */
    public void setControlsEnabled(boolean m_State) {
        motionDetectionOptionLayout.setClickable(m_State);
        streamingOptionLayout.setClickable(m_State);

        cameraNameLayout.setClickable(m_State);

        twitterConnectionLayout.setClickable(m_State);
        recordMotionToggle.setEnabled(m_State);
        motionCountdownLayout.setEnabled(m_State);
        motionSensitivityLayout.setEnabled(m_State);
        timeBetweenRecordingsLayout.setEnabled(m_State);
        maxRecordDurationLayout.setEnabled(m_State);
        speakerVolumeLayout.setEnabled(m_State);
        privacyTextLayout.setEnabled(m_State);
        detectAudioToggle.setEnabled(m_State);
        allowAudioToggle.setEnabled(m_State);
        allowVideoToggle.setEnabled(m_State);
        cameraSwitchLayout.setEnabled(m_State);

        cameraNameEdit.setEnabled(m_State);
        vantagePointNameEdit.setEnabled(m_State);
        twitterUsernameEdit.setEnabled(m_State);
        twitterTweetEdit.setEnabled(m_State);
        twitterSharedNameEdit.setEnabled(m_State);
        privacyWarningEdit.setEnabled(m_State);

        blackOutToggle.setEnabled(m_State);
        recordFullVideoToggle.setEnabled(m_State);

        twitterAutoShareToggle.setEnabled(m_State);
        twitterWarningToggle.setEnabled(m_State);

        vantagePointsOptionLayout.setEnabled(m_State);
        flipControlButton.setEnabled(m_State);

        if (m_State && (deviceCommand.getSelectedCamera() == 1 || deviceCommand.getSelectedCamera() == 2)) {
            cameraFlashToggle.setEnabled(true);
        } else {
            cameraFlashToggle.setEnabled(false);
        }

    }

    /**
     * Resets the default parameters for different player modes
     */
    public void applyDefaultSettings() {

        //Stream Mode
        deviceCommand.setStreamStatus(0);
        // Camera 4 is neither 0 nor 1 or 2, so the camera switch posts nothing and flash stays
        // disabled until a selected-camera report arrives.
        deviceCommand.setSelectedCamera(4);
        deviceCommand.setFlashOn(0);
        deviceCommand.setMotionCountDownTime(30);
        deviceCommand.setMotionActivatedAlarm(0);
        deviceCommand.setMotionSensitivity(20);
        deviceCommand.setMotionRecordSeconds(30);
        deviceCommand.setAudioStreaming(1);
        deviceCommand.setVideoStreaming(1);
        deviceCommand.setAccessCameraSettings(1);
        // deviceDescription is null when the desc extra is absent, so the camera name starts as
        // null in that case.
        deviceCommand.setCameraName(deviceDescription);
        deviceCommand.setRobotConnectionStatus(0);
        deviceCommand.setPrivacyWarningText(getString(R.string.text_default_privacy_warning_text));
        // Twitter
        deviceCommand.setTwitterWarningStatus(0);
        deviceCommand.setTwitterStatus(0);
        deviceCommand.setTwitterAutoShare(0);
        deviceCommand.setTwitterDescription("Checkout video on my Android ");

        // 1800 s, that is 30 minutes of watching before the idle prompt, until the system property
        // reply (200) replaces it.
        continueWatchingSeconds = 1800;

    }

    /**
     * Shows the edit layout for the current view point
     */
    public void showVantagePointEditor() {

        // If the point list has an entry at selectedVantageIndex, its name and time fill the
        // editor; otherwise the default name for index 0, 1 or 2 and a time of formatTime(10) are
        // shown. Save and Delete then replace Next and Cancel, and only the editor stays visible.
        List<VantagePoint> points = deviceCommand.getVantagePointLocations();

        // The stored index is used directly as a list position, so a point list shorter than the
        // index falls back to the defaults below.
        if (points.size() > selectedVantageIndex) {
            VantagePoint point = points.get(selectedVantageIndex);

            vantagePointNameEdit.setText(point.getName());
            vantagePointTimeStatus.setText(point.getTimeStatus());
        } else {
            switch (selectedVantageIndex) {
                case 0:
                    vantagePointNameEdit.setText(R.string.vantage_point_1);
                    break;
                case 1:
                    vantagePointNameEdit.setText(R.string.vantage_point_2);
                    break;
                case 2:
                    vantagePointNameEdit.setText(R.string.vantage_point_3);
                    break;
                default:
                    vantagePointNameEdit.setText("Bad Point");
            }
            vantagePointTimeStatus.setText(formatTime(10));
        }

        vantagePointNext.setText(R.string.button_save);
        vantagePointCancel.setText(R.string.delete);
        vantagePointNext.setVisibility(View.VISIBLE);
        vantagePointCancel.setVisibility(View.VISIBLE);
        vantagePointAdditionMainLayout.setVisibility(View.GONE);
        cameraBackLayout.setVisibility(View.GONE);
        vantagePointsEdit.setVisibility(View.GONE);
        vantagePointsMainLayout.setVisibility(View.GONE);
        vantagePointNameTimeLayout.setVisibility(View.VISIBLE);
        cameraSwitchLayout.setVisibility(View.GONE);
    }

    /**
     * Toggles Vantage Edit Mode
     */
    public void toggleVantageEditMode() {
        // Edit mode disables taps on the rows and the add row and shows the removal icons and drag
        // handles; leaving it reverses each of these.
        if (isEditingVantagePoints) {
            // Disable Edit Mode
            isEditingVantagePoints = false;
            vantagePointsEdit.setText(R.string.edit);
            vantagePointAdditionLayout.setEnabled(true);
            vantagePointOneLayout.setEnabled(true);
            vantagePointTwoLayout.setEnabled(true);
            vantagePointThreeLayout.setEnabled(true);
            vantagePointOneIcon.setVisibility(View.GONE);
            vantagePointOneMove.setVisibility(View.GONE);
            vantagePointTwoIcon.setVisibility(View.GONE);
            vantagePointTwoMove.setVisibility(View.GONE);
            vantagePointThreeIcon.setVisibility(View.GONE);
            vantagePointThreeMove.setVisibility(View.GONE);
        } else {
            // Enable Edit Mode
            isEditingVantagePoints = true;
            vantagePointsEdit.setText(R.string.done);
            vantagePointAdditionLayout.setEnabled(false);
            vantagePointOneLayout.setEnabled(false);
            vantagePointTwoLayout.setEnabled(false);
            vantagePointThreeLayout.setEnabled(false);
            vantagePointOneIcon.setVisibility(View.VISIBLE);
            vantagePointOneMove.setVisibility(View.VISIBLE);
            vantagePointTwoIcon.setVisibility(View.VISIBLE);
            vantagePointTwoMove.setVisibility(View.VISIBLE);
            vantagePointThreeIcon.setVisibility(View.VISIBLE);
            vantagePointThreeMove.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the "n" of n view count next to the vantage row in the main menu
     */
    private void updateVantageCount() {
        // Counts the comma-separated entries of the sequence and shows the count, capped at 3:
        // "2,0" shows "2" and four entries still show "3". An empty sequence or "-1" hides the
        // count.
        String vps = deviceCommand.getVantageSequence();
        String[] sequence = vps.split(",");
        int iViewCount = 0;
        if (vps.length() > 0 && !"-1".equals(vps)) {
            for (String s : sequence) {
                switch (iViewCount) {
                    case 0:
                        vantagePointCountText.setVisibility(View.VISIBLE);
                        vantagePointCountText.setText("1");
                        break;
                    case 1:
                        vantagePointCountText.setVisibility(View.VISIBLE);
                        vantagePointCountText.setText("2");
                        break;
                    case 2:
                        vantagePointCountText.setVisibility(View.VISIBLE);
                        vantagePointCountText.setText("3");
                        break;
                }
                iViewCount++;
            }
        } else {
            vantagePointCountText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Scrolls an optional field in view
     *
     * @param delay delay time in ms
     * @param ll    linear layout object
     */
    private void scrollOptionIntoView(long delay, LinearLayout ll) {
        // The row's top offset is read now, and the options list is scrolled by that amount after
        // the delay; the task then cancels and clears the timer pair.
        final int y = ll.getTop();

        scrollTimer = new Timer();
        scrollTask = new TimerTask() {
            @Override
            public void run() {
                optionsScrollView.smoothScrollBy(0, y);
                cancelScrollTimer();
            }
        };
        scrollTimer.schedule(scrollTask, delay);
    }

    /**
     * Cancels the scroll timer
     */
    private void cancelScrollTimer() {
        // Safe to call twice only in the sense that both fields are checked for null before use;
        // the second call finds both cleared and does nothing.
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }

        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
    }


    /**
     * Shows the "Saving in the cloud" message after a delay to notify the
     * user that settings changes are being saved
     *
     * @param delay delay time
     */
    public void showSavingCloudDelayed(long delay) {
        // Each call creates its own handler, so several pending notices are not cancelled by later
        // ones.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                informationText.setText(getString(R.string.saving_cloud));
            }
        }, delay);
    }

    /**
     * Hides the information after a delay
     *
     * @param delay delay time
     */
    public void hideInformationDelayed(long delay) {
        // Hides the information text after the delay whatever text it shows by then, so a newer
        // notice can be hidden early by an older timer.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                informationText.setVisibility(View.INVISIBLE);
            }
        }, delay);
    }

    /**
     * Schedules stop recording after some delay
     *
     * @param delay time to wait in ms
     */
    public void scheduleRecordingStop(long delay) {
        // After the delay: clear isRecording, send recordStreamStatus 0 (24), show the
        // recording-off notice that hides 3000 ms later, and drop the timer pair. Runs on the
        // Timer's own thread.
        recordingTimer = new Timer();
        recordingTask = new TimerTask() {
            @Override
            public void run() {
                isRecording = false;
                postPlayerStatus(24);
                postViewerStatus(24);
                commandListener.recordStreamStatus(0);
                cancelRecordingTimer();
            }
        };
        recordingTimer.schedule(recordingTask, delay);
    }

    /**
     * Called when the user stops a recording first, so the pending stop does not send a second
     * recordStreamStatus 0.
     */
    private void cancelRecordingTimer() {
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }

        if (recordingTask != null) {
            recordingTask.cancel();
            recordingTask = null;
        }
    }

    /**
     * Cancels the auxiliary timer and its task
     */
    public void cancelContinueTimers() {
        // Cancels and clears auxTimer and auxTask, checking each for null first.
        if (auxTimer != null) {
            auxTimer.cancel();
            auxTimer = null;
        }

        if (auxTask != null) {
            auxTask.cancel();
            auxTask = null;
        }
    }

    /**
     * Rebuilds the sound pool on every call, releasing any earlier one, and plays the shutter as
     * soon as its sample finishes loading, since play needs a loaded sample id. API 21 and later
     * use the builder with notification usage; older versions use the stream-type constructor.
     */
    public void initShutterSound() {
        if (shutterSoundPool != null) {
            shutterSoundPool.release();
        }
        shutterSoundPool = null;
        shutterSoundId = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            shutterSoundPool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(audioAttributes)
                    .build();
            shutterSoundId = shutterSoundPool.load(context, R.raw.camera_shutter, 1);
        } else {
            shutterSoundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 1);
            shutterSoundId = shutterSoundPool.load(context, R.raw.camera_shutter, 1);
        }

        // Playing from the load callback means each picture loads and plays the sample once;
        // nothing plays if loading never completes.
        shutterSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                playShutterSound();
            }
        });

    }

    /**
     * Full volume on both channels, priority 1, no loop, normal rate.
     */
    private void playShutterSound() {
        shutterSoundPool.play(shutterSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * Schedules a recording status check again
     *
     * @param delay long time
     */
    private void scheduleRecordStatusCheck(long delay) {
        // First run after the delay, then every 2000 ms until cancelRecordStatusCheck; each run
        // re-requests device parameters so a 170 reply can see the recording end.
        recordStatusTimer = new Timer();
        recordStatusTask = new TimerTask() {
            @Override
            public void run() {
                AppLogger.logDebug(TAG, "Check record status again");
                deviceCache.requestDeviceParameters(TAG, deviceId);
            }
        };
        recordStatusTimer.schedule(recordStatusTask, delay, 2000L);
    }

    /**
     * Called by the 170 reply once no recording is reported, and by onPause, so the polling never
     * survives a pause.
     */
    private void cancelRecordStatusCheck() {
        if (recordStatusTimer != null) {
            recordStatusTimer.cancel();
            recordStatusTimer = null;
        }

        if (recordStatusTask != null) {
            recordStatusTask.cancel();
            recordStatusTask = null;
        }
    }

    /**
     * Touches the views did not consume go to the gesture detector only when the player is ready,
     * remote settings are allowed, a robot is connected, and the options area is closed or showing
     * the positioning panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);

        boolean isVisible = vantagePointAdditionMainLayout.getVisibility() == View.VISIBLE;
        boolean isOptions = optionsLayout.getVisibility() == View.VISIBLE;
        boolean allowRemote = deviceCommand.getAccessCameraSettings() == 1;

        if (isPlayerReady && allowRemote && !handled && (!isOptions || isVisible)) {
            if (!(deviceCommand.getRobotConnectionStatus() == 0)) {
                handled = gestureDetector.onTouchEvent(event);
            }
        }

        return handled;
    }

    /**
     * Displays the communication error message and finishes the activity
     */
    private void showCommunicationError() {
        // The dialog's only button finishes the activity, so a start without network ends the
        // viewer.
        DialogHelper.createTextDialog(context, R.string.dismiss, getString(R.string.communication_error),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Moves the progress to state 6, adding 10 to the bar.
     */
    @Override
    public void onLoadedItem(String sRespond) {
        setPlayerProgress(6);
    }

    /**
     * Shows the message, then releases the player.
     */
    @Override
    public void onEmptyFor(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        stopPlayer();
    }

    /**
     * After a delay of 5000 ms, or 10000 ms once ten restarts have been counted, the player and
     * its view are removed, the count goes up, and code 5 sets up and starts a new player. Code 61
     * hides the option button meanwhile.
     */
    @Override
    public void onLoaded() {

        Handler mHandler = new Handler();

        long mStreamingLoopDelay = 5000L;

        if (endOfStreamCount >= 10) {
            mStreamingLoopDelay = 10000L;
        }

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
                ++endOfStreamCount;
                AppLogger.logDebug(TAG, "onPlayerReachEnd Runnable");
                postViewerStatus(5);
            }
        }, mStreamingLoopDelay);

        postViewerStatus(61);
    }

    @Override
    public void onFailed(String e) {

        // Only the first failure of a player schedules a restart; startPlayer clears the flag for
        // the next player. The restart follows the same timing as onLoaded but runs on
        // mainHandler.
        if (!isPlayerErrorHandled) {
            isPlayerErrorHandled = true;

            long mStreamingLoopDelay = 5000L;

            if (endOfStreamCount >= 10) {
                mStreamingLoopDelay = 10000L;
            }

            mainHandler.postDelayed(new Runnable() {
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

                    ++endOfStreamCount;
                    AppLogger.logDebug(TAG, "onPlayerEngineError Runnable");
                    postViewerStatus(5);

                }
            }, mStreamingLoopDelay);

            postViewerStatus(61);
        }

    }

    @Override
    public void onCancelled(String msg) {
    }

    /**
     * State 8 hides the overlay, fills the bar, starts the idle timer and shows the option button
     * (62); isPlayerReady then lets gestures and back presses through.
     */
    @Override
    public void onEmpty() {

        setPlayerProgress(8);
        isPlayerErrorHandled = false;
        isPlayerReady = true;
    }

    /**
     * The view must contain lay_secondary_container; the arrow is optional. The arrow shows the
     * down image while the container is unfolded.
     */
    public void expandSecondaryView(View v) {
        View m_laySecondaryContainer = v.findViewById(R.id.lay_secondary_container);
        ImageView iv_Arrow = (ImageView) v.findViewById(R.id.img_arrow);

        if (m_laySecondaryContainer.getVisibility() == View.VISIBLE) {
            m_laySecondaryContainer.setVisibility(View.GONE);
            if (iv_Arrow != null)
                iv_Arrow.setImageResource(R.drawable.adpt_arrow);
        } else {
            if (iv_Arrow != null)
                iv_Arrow.setImageResource(R.drawable.adpt_arrow_down);
            m_laySecondaryContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The item count is |max − min| / step + 1, e.g. 0 to 300 by 10 gives 31. The list is rebuilt,
     * and the selection listener attached, only when the current size differs, so a later call
     * with the same size keeps the old labels and listener. The picker is disabled while remote
     * settings are off.
     */
    public void setupWheelPicker(final View v, final int min, final int max, final int step, int currentValue) {

        final WheelPicker wheelPicker = (WheelPicker) v.findViewById(R.id.wheelpicker);
        int iCurrentSize = wheelPicker.getData().size();
        int iNeededSize = (Math.abs(max - min) / step) + 1;
        boolean bNeedsInit = iCurrentSize != iNeededSize;

        // The row's id picks the label style: sensitivity and alarm rows get their labels, speaker
        // volume gets a percentage, and every other row, including the default case, gets
        // formatted times.
        switch (v.getId()) {
            default:

                if (bNeedsInit) {
                    List<String> lstSeconds = new ArrayList<String>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        lstSeconds.add(formatTime(i));
                    }
                    wheelPicker.setData(lstSeconds);
                }
                break;
            case R.id.layout_motion_sensitivity:

                if (bNeedsInit) {
                    List<String> lstMovements = new ArrayList<String>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        lstMovements.add(getSensitivityLabel(i));
                    }
                    wheelPicker.setData(lstMovements);
                }
                break;
            case R.id.layout_motion_alarm:

                if (bNeedsInit) {
                    List<String> lstBeeps = new ArrayList<String>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        lstBeeps.add(getMotionAlarmLabel(i));
                    }
                    wheelPicker.setData(lstBeeps);
                }
                break;
            case R.id.layout_speaker_volume:
                if (bNeedsInit) {
                    List<String> lstVolumes = new ArrayList<String>(iNeededSize);
                    for (int i = min; i <= max; i += step) {
                        lstVolumes.add(getSpeakerVolumeText(i, max));
                    }
                    wheelPicker.setData(lstVolumes);
                }
                break;
        }

        // The selected position is (value − min) / step, e.g. 120 on 0 to 3600 by 60 selects
        // position 2.
        wheelPicker.setSelectedItemPosition((currentValue - min) / step);

        if (deviceCommand.getAccessCameraSettings() == 0) {
            wheelPicker.setEnabled(false);
        } else {
            wheelPicker.setEnabled(true);
        }
        if (bNeedsInit) {
            // Each row turns the position back into a value as step × position + min, e.g.
            // position 3 of 0 to 40 by 10 gives 30, stores it, sends it with its player code, and
            // calls the matching listener method to redraw.
            wheelPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
                @Override
                public void onItemSelected(WheelPicker picker, Object data, int position) {
                    int mDisplay;
                    switch (v.getId()) {
                        case R.id.layout_motion_alarm:
                            mDisplay = (step * position) + min;
                            deviceCommand.setMotionActivatedAlarm(mDisplay);
                            postPlayerStatus(77);
                            commandListener.motionActivatedAlarm(deviceCommand.getMotionActivatedAlarm(), null);

                            break;
                        case R.id.layout_motion_countdown:
                            mDisplay = (step * position) + min;
                            deviceCommand.setMotionCountDownTime(mDisplay);
                            postPlayerStatus(14);
                            commandListener.motionCountDownTime(deviceCommand.getMotionCountDownTime());
                            break;
                        case R.id.layout_motion_sensitivity:
                            mDisplay = (step * position) + min;
                            deviceCommand.setMotionSensitivity(mDisplay);
                            postPlayerStatus(69);
                            commandListener.motionSensitivity(deviceCommand.getMotionSensitivity(), null);
                            break;
                        case R.id.layout_option_vantage_point_time:
                            mDisplay = (step * position) + min;
                            deviceCommand.setVantagePointTimer(selectedVantageIndex, mDisplay);
                            postPlayerStatus(86);
                            commandListener.robotVantageTimer(deviceCommand.getVantagePointAtIndex(selectedVantageIndex), null);
                            break;
                        case R.id.layout_record_motion_max_duration:
                            mDisplay = (step * position) + min;
                            deviceCommand.setMotionRecordSeconds(mDisplay);
                            postPlayerStatus(41);
                            commandListener.motionRecordSeconds(deviceCommand.getMotionRecordSeconds(), null);
                            break;
                        case R.id.layout_speaker_volume:
                            mDisplay = (step * position) + min;
                            deviceCommand.setSpeakerVolume(mDisplay);
                            postPlayerStatus(83);
                            commandListener.speakerVolume(deviceCommand.getSpeakerVolume(), null);
                            break;
                        case R.id.layout_time_between_recordings:
                            mDisplay = (step * position) + min;
                            // Any value up to 60 s is stored as 60, so positions 0 and 1 of the 0
                            // to 3600 by 60 picker both store 60, which reads as recording as fast
                            // as possible.
                            if(mDisplay<=60){
                                mDisplay = 60;
                            }
                            deviceCommand.setRapidMotionStatus(mDisplay);
                            postPlayerStatus(42);
                            commandListener.rapidMotionStatus(deviceCommand.getRapidMotionStatus());
                            break;
                        default:
                            break;
                    }
                }
            });
        }

    }

    /**
     * Stores the volume and shows it as a share of max on the row's subtext.
     */
    public void setSpeakerVolume(int current, int max) {
        deviceCommand.setSpeakerVolume(current);
        TextView volumeSubText = (TextView) speakerVolumeLayout.findViewById(R.id.tv_speaker_volume_subtext);
        volumeSubText.setText(getSpeakerVolumeText(current, max));
    }

    /**
     * flashOn -1 means the camera has no flash, and the row hides. With camera 0 the row is dimmed
     * to 0.8 and shows the first icon; otherwise it is fully opaque and its icon follows flashOn 1
     * or 0, with any other value keeping the current icon.
     */
    public void updateFlashIcon() {
        if (deviceCommand.getFlashOn() == -1) {
            //Display No Flash Hardware
            cameraFlashLayout.setVisibility(View.GONE);
        } else {
            if (deviceCommand.getSelectedCamera() == 0) {
                //Disable Flash
                cameraFlashLayout.setVisibility(View.VISIBLE);
                cameraFlashLayout.setAlpha(0.8f);
                cameraFlashIcon.setText("\uea29");
            } else {
                //Enable Flash
                cameraFlashLayout.setVisibility(View.VISIBLE);
                cameraFlashLayout.setAlpha(1.0f);
                if (deviceCommand.getFlashOn() == 1)
                    cameraFlashIcon.setText("\uea2a");
                else if (deviceCommand.getFlashOn() == 0)
                    cameraFlashIcon.setText("\uea29");
            }
        }
    }

    /**
     * Does nothing while remote settings are off; otherwise it moves the cursor to the end of the
     * name and forces the keyboard open.
     */
    public void focusCameraName() {

        if (deviceCommand.getAccessCameraSettings() == 1) {
            cameraNameEdit.requestFocus();
            // set cursor to end of line
            cameraNameEdit.setSelection(cameraNameEdit.length());
            // show the keyboard
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

    }

    /**
     * On Enter or Done: store the name, redraw it (21), send it to the camera (player 21), hide
     * the keyboard and PUT it to the server (154). Returns false so the editor's own handling of
     * the action still runs.
     */
    public void setupCameraNameEditor() {
        cameraNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    cameraNameEdit.clearFocus();
                    deviceCommand.setCameraName(cameraNameEdit.getText().toString());
                    commandListener.cameraName(cameraNameEdit.getText().toString());
                    postPlayerStatus(21);

                    // Hide virtual keyboard
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    //Detect Camera Name Change
                    saveCameraName();
                }
                return false;
            }
        });
    }

    /**
     * On Enter or Done the trimmed name is stored for the selected point, redrawn (85 through the
     * listener) and sent as "index,name" (player 85), then the keyboard hides.
     */
    public void setupVantageNameEditor() {
        vantagePointNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    vantagePointNameEdit.clearFocus();
                    deviceCommand.setVantagePointName(selectedVantageIndex, vantagePointNameEdit.getText().toString().trim());
                    commandListener.robotVantageName(deviceCommand.getVantagePointAtIndex(selectedVantageIndex), null);
                    postPlayerStatus(85);

                    // Hide virtual keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Only stores the name locally, folds or unfolds its row and shows it (48); saveUserName, run
     * by the 161 reply, is what sends it to the account.
     */
    public void setupTwitterNameEditor() {
        twitterSharedNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    twitterSharedNameEdit.clearFocus();
                    userFullName = twitterSharedNameEdit.getText().toString();
                    expandSecondaryView(twitterSharedNameLayout);
                    postViewerStatus(48);

                    // Hide virtual keyboard
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Stores the text before calling privacyText, which reads it back from deviceCommand to send
     * and show it.
     */
    public void setupPrivacyEditor() {
        privacyWarningEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    privacyWarningEdit.clearFocus();
                    deviceCommand.setPrivacyWarningText(privacyWarningEdit.getText().toString());
                    commandListener.privacyText(privacyWarningEdit.getText().toString());

                    // Hide virtual keyboard
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Shows the countdown in formatTime's units, e.g. 90 s as one minute and 30 seconds.
     */
    public void setArmCountdownText(int m_CountDownValueInSecond) {
        TextView m_tvArmAfterCountdownSubtext = (TextView) motionCountdownLayout.findViewById(R.id.tv_arm_after_countdown_subtext);

        m_tvArmAfterCountdownSubtext.setText(formatTime(m_CountDownValueInSecond));
    }

    /**
     * Only 0, 10, 20, 30 and 40 have labels; any other stored value shows the invalid text.
     */
    public void setSensitivityText(int sensitivity) {

        TextView m_tvArmAfterSensitivitySubtext = (TextView) motionSensitivityLayout.findViewById(R.id.tv_arm_after_sensitivity_subtext);

        m_tvArmAfterSensitivitySubtext.setText(getSensitivityLabel(sensitivity));
    }

    /**
     * Only 0 to 4 have labels; any other stored value shows the invalid text.
     */
    public void setMotionAlarmText(int times) {

        TextView tvArmAfterMotionActivatedAlarmSubtext = (TextView) motionAlarmLayout.findViewById(R.id.tv_arm_after_motion_alarm_subtext);

        tvArmAfterMotionActivatedAlarmSubtext.setText(getMotionAlarmLabel(times));
    }

    public void setMaxRecordText(int m_MaxRecordTime) {
        TextView m_tvMaxRecordingTimeSubText = (TextView) maxRecordDurationLayout.findViewById(R.id.tv_max_record_time_subtext);
        m_tvMaxRecordingTimeSubText.setText("" + formatTime(m_MaxRecordTime));
    }

    /**
     * Up to 60 s shows the as-fast-as-possible text, which matches the picker storing 60 for its
     * first two positions; above that the formatted time is shown.
     */
    public void setTimeBetweenText(int m_TimeBetweenRecordings) {
        TextView m_tvTimeBetweenRecordingsSubtext = (TextView) timeBetweenRecordingsLayout.findViewById(R.id.tv_time_between_recordings_subtext);
        if (m_TimeBetweenRecordings <= 60) {
            m_tvTimeBetweenRecordingsSubtext.setText(getResources().getString(R.string.text_record_as_fast_as_possible));
        } else {
            String sTimeRecordings = formatTime(m_TimeBetweenRecordings);
            if (sTimeRecordings != null) {
                if (sTimeRecordings.equals("0 sec ")) {
                    m_tvTimeBetweenRecordingsSubtext.setText(getString(R.string.text_record_as_fast_as_possible));
                } else {
                    m_tvTimeBetweenRecordingsSubtext.setText(formatTime(m_TimeBetweenRecordings));
                }
            }
        }
    }

    /**
     * Shows a vantage point's dwell time in formatTime's units.
     */
    public void setVantageTimeText(int timeinseconds) {
        vantagePointTimeStatus.setText(formatTime(timeinseconds));
    }

    /**
     * The integer division happens before Math.round, so the percent is always rounded down: 7 of
     * 15 gives 700 / 15 = 46. 0 reads as muted.
     */
    public String getSpeakerVolumeText(int current, int max) {
        String sVolume;
        int volume = Math.round((current * 100) / max);
        if (volume == 0) {
            sVolume = context.getResources().getString(R.string.speaker_volume_muted);
        } else {
            sVolume = getString(R.string.speaker_volume_sub, volume) + "%";
        }

        return sVolume;
    }

    /**
     * Under a minute shows seconds only; under an hour shows minutes and any non-zero seconds;
     * from an hour on shows hours, then non-zero minutes and seconds. E.g. 3725 gives 1 hour, 2
     * minutes and 5 seconds, and 60 gives just 1 minute.
     */
    public String formatTime(int seconds) {
        int iHours = seconds / 3600;
        int iMinutes = (seconds - (iHours * 3600)) / 60;
        int iSeconds = seconds - (iHours * 3600) - (iMinutes * 60);
        String m_strTime;
        if (seconds < 60) {
            // display second only
            m_strTime = iSeconds + " " + PPApp.appContext.getString(R.string.time_sec);

        } else if (seconds < 3600) {
            // display minute second
            m_strTime = iMinutes + " " + PPApp.appContext.getString(R.string.time_min);
            if (iSeconds > 0) {
                m_strTime = m_strTime + " " + iSeconds + " " + PPApp.appContext.getString(R.string.time_sec);
            }
        } else {

            m_strTime = (seconds / 3600) + " " + PPApp.appContext.getString(R.string.time_hour);
            if (iMinutes > 0) {
                m_strTime = m_strTime + " " + iMinutes + " " + PPApp.appContext.getString(R.string.time_min);
            }
            if (iSeconds > 0) {
                m_strTime = m_strTime + " " + iSeconds + " " + PPApp.appContext.getString(R.string.time_sec);
            }
        }

        return m_strTime;
    }

    /**
     * The five labels match the sensitivity picker, 0 to 40 by 10.
     */
    public String getSensitivityLabel(int sensitivity) {
        String sSensitivity;
        switch (sensitivity) {
            case 0:
                sSensitivity = getString(R.string.sensitivity_tiny);
                break;
            case 10:
                sSensitivity = getString(R.string.sensitivity_small);
                break;
            case 20:
                sSensitivity = getString(R.string.sensitivity_normal);
                break;
            case 30:
                sSensitivity = getString(R.string.sensitivity_large);
                break;
            case 40:
                sSensitivity = getString(R.string.sensitivity_huge);
                break;
            default:
                AppLogger.logDebug(TAG, "sensitivity = " + sensitivity);
                sSensitivity = "INVALID SETTING!!!";
                break;
        }
        return sSensitivity;
    }

    /**
     * The five labels match the alarm picker, 0 to 4 by 1.
     */
    public String getMotionAlarmLabel(int times) {
        String sMotionValue;
        AppLogger.logDebug(TAG, "HumanReadableMotionAlarm = " + times);

        switch (times) {
            case 0:
                sMotionValue = context.getResources().getString(R.string.video_setting_disable_text);
                break;
            case 1:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_sound);
                break;
            case 2:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_beep_1_time);
                break;
            case 3:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_beep_2_time);
                break;
            case 4:
                sMotionValue = context.getResources().getString(R.string.motion_alarm_beep_3_time);
                break;
            default:
                AppLogger.logDebug(TAG, "motion activate alarm = " + times);
                sMotionValue = "INVALID SETTING!!!";
                break;
        }
        return sMotionValue;
    }

    /**
     * Builds userFullName from the stored first and last names, dropping an empty last name;
     * without a first name it uses the part of the user's email before the first "@". Code 53 then
     * shows the linked account's name, which is twitterUserName rather than userFullName.
     */
    public void loadTwitterUserName() {
        if (PPApp.dataStore.getFirstName() != null && !PPApp.dataStore.getFirstName().equalsIgnoreCase("")) {
            if (PPApp.dataStore.getFirstName() != null && PPApp.dataStore.getLastName() != null) {
                if (PPApp.dataStore.getLastName().equals("")) {
                    userFullName = PPApp.dataStore.getFirstName();
                } else {
                    userFullName = PPApp.dataStore.getFirstName() + " " + PPApp.dataStore.getLastName();
                }
            } else {
                userFullName = PPApp.dataStore.getFirstName();
            }
        } else {
            userFullName = userInfo.sUserEmail.split("@")[0].toString();
        }
        if (userFullName != null) {
            postViewerStatus(53);
        } else {
            userFullName = "";
        }
    }

    /**
     * Redraws every setting from deviceCommand when the panel opens. Flash is posted only for 1 or
     * 0, so a flashOn of -1 leaves the flash row as updateFlashIcon last left it.
     */
    public void restoreCameraSettings() {
        cameraNameEdit.setText(deviceCommand.getCameraName());

        setArmCountdownText(deviceCommand.getMotionCountDownTime());
        setSensitivityText(deviceCommand.getMotionSensitivity());
        setMaxRecordText(deviceCommand.getMotionRecordSeconds());
        setTimeBetweenText(deviceCommand.getRapidMotionStatus());
        setMotionAlarmText(deviceCommand.getMotionActivatedAlarm());

        if (deviceCommand.getFlashOn() == 1) {
            postViewerStatus(8);
        } else if (deviceCommand.getFlashOn() == 0) {
            postViewerStatus(9);
        }

        if (deviceCommand.getAudioStreaming() == 1) {
            postViewerStatus(3);
        } else {
            postViewerStatus(4);
        }

        if (deviceCommand.getVideoStreaming() == 1) {
            postViewerStatus(15);
        } else {
            postViewerStatus(16);
        }

        if (deviceCommand.getAccessCameraSettings() == 1) {
            postViewerStatus(17);
        } else {
            postViewerStatus(18);
        }

        if (deviceCommand.getAlwaysRecordMaxStatus() == 1) {
            postViewerStatus(55);
        } else {
            postViewerStatus(54);
        }

        // The vantage rows are rebuilt only when at least one point location exists.
        if (deviceCommand.getVantagePointLocations().size() > 0) {
            postViewerStatus(84);
        }
    }

    /**
     * Hides all three rows, then shows one per sequence entry in order with that point's name and
     * time: "2,0" puts point 2 in row one and point 0 in row two. Three entries hide the add row;
     * none hides Edit and leaves edit mode. Entries past the third are counted but not shown.
     */
    public void updateVantagePointViews() {
        vantagePointOneLayout.setVisibility(View.GONE);
        vantagePointTwoLayout.setVisibility(View.GONE);
        vantagePointThreeLayout.setVisibility(View.GONE);

        if (vantagePointsMainLayout.getVisibility() == View.VISIBLE) {
            vantagePointsEdit.setVisibility(View.VISIBLE);
            vantagePointAdditionLayout.setVisibility(View.VISIBLE);
            cameraSwitchLayout.setVisibility(View.GONE);
        }

        String vps = deviceCommand.getVantageSequence();
        String[] sequence = vps.split(",");
        int iViewCount = 0;

        if (vps.length() > 0 && !"-1".equals(vps)) {
            for (String sIndex : sequence) {
                // Every entry must parse as an integer; the empty and "-1" sequences are excluded
                // by the check above.
                int index = Integer.parseInt(sIndex);
                VantagePoint vp = deviceCommand.getVantagePointAtIndex(index);

                String sTime = vp.getTimeStatus();
                String sName = vp.getName();

                switch (iViewCount) {
                    case 0:
                        vantagePointOneLayout.setVisibility(View.VISIBLE);
                        vantagePointOneName.setText(sName);
                        vantagePointOneStatus.setText(sTime);

                        break;
                    case 1:
                        vantagePointTwoLayout.setVisibility(View.VISIBLE);
                        vantagePointTwoName.setText(sName);
                        vantagePointTwoStatus.setText(sTime);
                        break;
                    case 2:
                        vantagePointThreeLayout.setVisibility(View.VISIBLE);
                        vantagePointThreeName.setText(sName);
                        vantagePointThreeStatus.setText(sTime);
                        break;
                }
                iViewCount++;

                AppLogger.logDebug(TAG, "View Count = " + iViewCount);
            }
        }

        if (iViewCount > 2) {
            // Hide add button
            vantagePointAdditionLayout.setVisibility(View.GONE);
        } else if (iViewCount == 0) {
            vantagePointsEdit.setVisibility(View.GONE);
            if (isEditingVantagePoints) {
                toggleVantageEditMode();
            }
        }
    }

    /**
     * The locks, manager registrations and network receiver are taken here and returned in
     * onPause. startViewing runs on every resume, starting at the recording check or, once a
     * connection was requested, at the host request.
     */
    @Override
    public void onResume() {
        super.onResume();

        wakeLock.acquire();
        wifiLock.acquire();

        deviceCache.registerHandler(requestHandler, TAG);
        accountManager.registerHandler(requestHandler, TAG);
        connectionManager.registerHandler(requestHandler, TAG);
        settingsManager.registerHandler(requestHandler, TAG);

        startViewing();

        IntentFilter m_IntentFilter = new IntentFilter();
        m_IntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // The flag keeps the receiver from being registered twice across resumes.
        if (!isReceiverRegistered) {
            registerReceiver(networkReceiver, m_IntentFilter);
            isReceiverRegistered = true;
        }

        // Enable player commands after 3 seconds delay
        enablePlayerAfterDelay(3000);
    }

    /**
     * Each call posts its own delayed flag set; nothing cancels it, so it still lands after a
     * quick pause and resume.
     */
    public void enablePlayerAfterDelay(int delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isPlayerReady = true;
            }
        }, delay);
    }

    /**
     * Records the state in playerState and shows its stage. 0 resets the bar, 1, 3, 4, 6 and 7
     * each add 10, 8 hides the overlay and starts idle timing, 9 is no network, 10 is the idle
     * prompt with Continue, 11 hides, 12 is offline; 2 and 5 only record the state. E.g. 0, 1, 3,
     * 4, 6 leaves the bar at 40.
     */
    public void setPlayerProgress(int progress) {

        playerState = progress;

        playProgressLayout = (View) findViewById(R.id.lay_playProgress);
        Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
        m_btnContinueWatching.setVisibility(View.GONE);
        TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);

        // Any new state first hides the disconnection overlay, which only state 12 shows again.
        if (disconnectionLayout.getVisibility() == View.VISIBLE) {
            disconnectionLayout.setVisibility(View.GONE);
        }

        switch (progress) {
            case 0:
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.state_contacting_server));
                if (playProgressBar != null) {
                    playerProgressValue = 0;
                    playProgressBar.setProgress(playerProgressValue);
                }
                //Reset Option Button from Done
                resetOptionButton();
                break;
            case 1:
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.state_connecting_camera));
                if (playProgressBar != null) {
                    playProgressBar.setProgress(playerProgressValue += 10);
                }
                break;
            case 2:
            case 5:
                break;
            case 3:
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.state_waiting_camera));
                if (playProgressBar != null) {
                    playProgressBar.setProgress(playerProgressValue += 10);
                }
                break;
            case 4:
                tv_Progress.setText(getString(R.string.state_setup_player));
                if (playProgressBar != null) {
                    playProgressBar.setProgress(playerProgressValue += 10);
                }

                break;
            case 6:
                tv_Progress.setText(getString(R.string.state_start_player));
                if (playProgressBar != null) {
                    playProgressBar.setProgress(playerProgressValue += 10);
                }
                break;
            case 7:
                if (playProgressBar != null) {
                    playProgressBar.setProgress(playerProgressValue += 10);
                }
                break;
            case 8:
                if (playProgressBar != null) {
                    playProgressBar.setProgress(playerProgressValue += 10);
                    playProgressBar.setProgress(100);
                }
                // updateStreamingStatus may show the overlay again right away when video streaming
                // is off, since it runs after playerState is already 8.
                playProgressLayout.setVisibility(View.GONE);
                updateStreamingStatus();
                startIdleTimer();
                postViewerStatus(62);
                break;
            case 9:
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.text_state_no_network));
                if (playProgressBar != null) {
                    playProgressBar.setProgress(0);
                }
                break;
            case 10:
                m_btnContinueWatching.setOnClickListener(optionClickListener);
                m_btnContinueWatching.setVisibility(View.VISIBLE);
                final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                tg.startTone(93, continueWatchingSeconds);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tg.release();
                    }
                }, continueWatchingSeconds);
                tv_Progress.setText(getString(R.string.text_state_viewer_idle));
                if (playProgressBar != null) {
                    playProgressBar.setProgress(100);
                }
                playProgressLayout.setVisibility(View.VISIBLE);
                break;
            case 11:
                playProgressLayout.setVisibility(View.GONE);
                break;
            case 12:
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.state_offline));
                isCameraOffline = true;
                if (playProgressBar != null) {
                    playerProgressValue = 0;
                    playProgressBar.setProgress(playerProgressValue);
                }
                disconnectionLayout.setVisibility(View.VISIBLE);
                break;
            default:
                AppLogger.logError(TAG, "BAD player progress state: " + progress);
                break;
        }
    }

    /**
     * Update which status to be displayed based on video streaming status
     */
    public void updateStreamingStatus() {
        // Acts only while playing. With video streaming off the overlay stays with its notice;
        // otherwise it hides, and the option button returns unless the options area is open.
        if (playerState == 8) {
            playProgressLayout = (View) findViewById(R.id.lay_playProgress);
            Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
            m_btnContinueWatching.setVisibility(View.GONE);
            TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);

            if (deviceCommand.getVideoStreaming() == 0) {
                playProgressLayout.setVisibility(View.VISIBLE);
                tv_Progress.setText(getString(R.string.text_video_streaming_is_disabled));
            } else {
                if (optionsLayout.getVisibility() != View.VISIBLE) {
                    postViewerStatus(62);
                }
                playProgressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Start idle timer if it is in streaming mode
     */
    public void startIdleTimer() {
        // Only in stream mode 3. Restarting cancels every idle timer and the countdown first, so
        // repeated touches push the prompt back: 1800 s schedules the task 1800000 ms ahead.
        if (deviceCommand.getStreamMode() == 3) {
            cancelIdleTimers();
            continueWatchingTimer = new Timer();
            continueWatchingTask = new ViewerIdleTask();
            continueWatchingTimer.schedule(continueWatchingTask, continueWatchingSeconds * 1000);
        }
    }

    /**
     * Cancels the idle timers and the idle countdown
     */
    public void cancelIdleTimers() {
        // Cancels the idle check task, the countdown and the idle timer pair and clears each, so
        // Continue afterwards sees no countdown.
        if (idleCheckTask != null) {
            idleCheckTask.cancel();
            idleCheckTask = null;
        }

        if (viewerIdleCountdown != null) {
            viewerIdleCountdown.cancel();
            viewerIdleCountdown = null;
        }

        if (continueWatchingTask != null) {
            continueWatchingTask.cancel();
            continueWatchingTask = null;
        }

        if (continueWatchingTimer != null) {
            continueWatchingTimer.cancel();
            continueWatchingTimer = null;
        }
    }

    /**
     * Network change receiver
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Ignores the sticky broadcast delivered at registration. A connection requests a new
        // session directly, reusing the host and port already found, and restarts progress at 0. A
        // loss shows state 9, clears the parameter mark, calls the client's b() and removes the
        // player and its view.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast()) {/* ignore initial broadcast */
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) { // connected to the internet
                    // Request New Streaming Session
                    requestStreamingSession();
                    Toast.makeText(PPLocalViewerActivity.this.context, "Network Connected", Toast.LENGTH_SHORT).show();
                    setPlayerProgress(0);
                    AppLogger.logDebug(TAG, "Network Connected");
                } else {
                    Toast.makeText(PPLocalViewerActivity.this.context, "Network Disconnected", Toast.LENGTH_SHORT).show();
                    AppLogger.logDebug(TAG, "Network Disconnected");
                    setPlayerProgress(9);

                    //Stop Websocket and CameraPlayer
                    deviceCommand.setRequestAllParam(0);
                    if (webSocketClient != null) {
                        webSocketClient.b();
                    }

                    if (cameraPlayer != null) {
                        cameraPlayer.release();
                        cameraPlayer = null;
                    }
                    ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);
                    if (mContainer.getChildAt(1) != null) {
                        mContainer.removeViewAt(1);
                    }
                }
            }
        }
    };

    /**
     * Called from ProgressWebChromeClient with the page's 0 to 100 progress.
     */
    public void setWebProgress(int progress) {
        webProgressBar.setProgress(progress);
    }

    /**
     * Loads a custom error page
     *
     * @param view Webview
     */
    private void loadErrorPage(WebView view) {
        // Loading custom error message
        String customErrorPageHtml = "<html></html>";
        // Replaces a page that failed its host lookup with an empty document, so no browser error
        // page is shown.
        view.loadData(customErrorPageHtml, "text/html", null);

    }

    /**
     * Removes the query part of a URL so that keys in it are not logged
     *
     * @param url the url
     * @return the url without its query
     */
    private static String withoutQuery(String url) {
        // E.g. "a/b?k=v" gives "a/b"; a URL without "?" comes back unchanged, and null stays null.
        if (url == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    /**
     * Bridges the gesture detector to PlayerHandler: code 65 carries direction in arg1 and angle
     * in arg2, which PlayerHandler sends as "direction,angle".
     */
    DirectionListener gestureListener = new DirectionListener() {
        @Override
        public void onDirectionChanged(int m_Direction, int m_Angle) {
            //Send Gesture Event to PlayerHandler
            Message m_Message = Message.obtain();
            m_Message.what = 65;
            m_Message.arg1 = m_Direction;
            m_Message.arg2 = m_Angle;

            postPlayerMessage(m_Message);
        }
    };

    /**
     * True only for the plain space character; tabs and other whitespace do not count, matching
     * the split on " " in saveUserName.
     */
    public boolean containsSpace(String s) {
        if (s != null) {
            int length = s.length();

            for (int i = 0; i < length; i++) {
                if (s.charAt(i) == ' ') {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Viewer Idle Countdown Timer Class
     */
    private class ViewerIdleCountdown extends CountDownTimer {
        /**
         * Kept for the progress ratio, since onTick only receives the time remaining.
         */
        private long totalMillis = 0L;

        /**
         * Set on each tick and cleared at the finish, so Continue can tell a running countdown
         * from a finished one.
         */
        public boolean isCountingDown = false;

        public ViewerIdleCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalMillis = millisInFuture;
        }

        /**
         * The bar shows the share of time left: 15000 of 30000 ms gives 100 × 15000 / 30000 = 50.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            isCountingDown = true;
            int progress = (int) (100L * millisUntilFinished / totalMillis);
            playProgressBar.setProgress(progress);
        }

        /**
         * At the end the socket, player and player view are torn down but the idle prompt stays,
         * so Continue can request a new session.
         */
        @Override
        public void onFinish() {
            playProgressBar.setProgress(0);
            deviceCommand.setRequestAllParam(0);
            if (webSocketClient != null) {
                webSocketClient.b();
            }

            if (cameraPlayer != null) {
                cameraPlayer.release();
                cameraPlayer = null;
            }

            ViewGroup mContainer = (ViewGroup) findViewById(R.id.surfaceview);
            if (mContainer.getChildAt(1) != null) {
                mContainer.removeViewAt(1);
            }
            isCountingDown = false;
            AppLogger.logDebug(TAG, "onFinish StopViewerTask");
        }
    }

    /**
     * Viewer Idle Task Class
     */
    private class ViewerIdleTask extends TimerTask {

        /**
         * Runs on the Timer's thread, so it moves to the UI thread to show state 10 and replace
         * any countdown with a new one of 30000 ms ticking every 1000 ms.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlayerProgress(10);
                    if (viewerIdleCountdown != null) {
                        viewerIdleCountdown.cancel();
                    }
                    AppLogger.logDebug(TAG, "ViewerIdleStatusTimeOutTask Runnable");
                    // Cancelling and replacing keeps at most one countdown alive even if the task
                    // fires twice.
                    viewerIdleCountdown = new ViewerIdleCountdown(30000L, 1000L);
                    viewerIdleCountdown.start();
                }
            });
        }
    }

    /********************************************************
     * Listeners for Drag Drop Events
     ********************************************************/

    // This is a long click listener that initiates the clip data and shadow.
    private final View.OnLongClickListener dragStartListener = new View.OnLongClickListener() {
        // A long press on a handle drags its whole row: the clip carries the handle's tag as plain
        // text, and the row serves as both shadow and local state.
        @Override
        public boolean onLongClick(View v) {

            View dragView = (View) v.getParent();

            ClipData data = ClipData.newPlainText("DRAG", (String) v.getTag());
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(dragView);

            v.startDrag(data, shadowBuilder, dragView, 0);

            return true;
        }
    };

    // This is the extracted OnDragListener.
    private final View.OnDragListener dragListener = new View.OnDragListener() {

        // Each handle is also a drop target. Entering tints its row green; leaving or dropping
        // restores the row's background. A drop on a different handle swaps the two sequence
        // positions and sends and redraws the sequence (87).
        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean result = true;

            int action = event.getAction();

            // The colour change applies to the handle's parent row, so the whole row lights up
            // under the drag.
            View dropView = (View) v.getParent();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    AppLogger.logDebug(TAG, "DragEvent.ACTION_DRAG_STARTED");
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    AppLogger.logDebug(TAG, "DragEvent.ACTION_DRAG_ENTERED");
                    dropView.setBackgroundColor(Color.GREEN);  //change the background color
                    dropView.invalidate();
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    AppLogger.logDebug(TAG, "DragEvent.ACTION_DRAG_EXITED");
                    dropView.setBackgroundResource(R.drawable.camera_setting_bg_rect);
                    dropView.invalidate();
                    break;
                case DragEvent.ACTION_DROP:
                    // Gets the item containing the dragged data
                    AppLogger.logDebug(TAG, "DragEvent.ACTION_DROP");
                    ClipData.Item item = event.getClipData().getItemAt(0);

                    // Gets the text data from the item.
                    String dragData = item.getText().toString();
                    String dropData = (String) v.getTag();

                    // Dropping a row on itself changes nothing but still restores its background
                    // below.
                    if (!dragData.equals(dropData)) {
                        AppLogger.logDebug(TAG, "Vantage Point at index (" + dragData +
                                ") was dragged over index (" + dropData + ").");

                        deviceCommand.swapVantageSequence(dragData, dropData);
                        postViewerStatus(87);
                        postPlayerStatus(87);
                    }

                    dropView.setBackgroundResource(R.drawable.camera_setting_bg_rect);
                    dropView.invalidate();
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    AppLogger.logDebug(TAG, "DragEvent.ACTION_DRAG_ENDED");
                    break;
                default:
                    result = false;
                    AppLogger.logError("DragDrop Example", "Unknown action type received by OnDragListener.");
                    break;
            }

            return result;
        }
    };

    /********************************************************
     * Video Command Response Handler
     ********************************************************/
    @Override
    public void onRequestSuccess(int reqType, final int arg1, final int arg2, Object respond, String resultCode) {
        // Advances the connection chain by request type: 102 host information leads to the server
        // request, 104 to the session, 601 to the socket and user info, 121 to the system
        // property, 200 to device parameters, and 170 to the recording check or a full refresh and
        // the property request (162). Other types are ignored.
        switch (reqType) {
            case 102:
                connectionSettings = connectionManager.getConnectionSettings();
                if (connectionSettings != null) {
                    for (PPConnectionSettingsModel currConnSetting : connectionSettings) {
                        for (PPServerInformationModel currServerInfo : currConnSetting.getServerInformation()) {
                            // Only "deviceio" entries are kept; if several exist, the last one in
                            // the loop wins.
                            if (currServerInfo.getType().equals("deviceio")) {

                                String sSSLDeviceIo;
                                if (currServerInfo.getSsl().equalsIgnoreCase("true")) {
                                    sSSLDeviceIo = "true";
                                    deviceIoUrl = "https://" + currServerInfo.getHost();
                                } else {
                                    sSSLDeviceIo = "false";
                                    deviceIoUrl = "http://" + currServerInfo.getHost();
                                }

                                deviceIoPort = currServerInfo.getPort();
                                PPApp.dataStore.setDeviceIoHost(deviceIoUrl);
                                PPApp.dataStore.setDeviceIoPort(deviceIoPort);
                                PPApp.dataStore.setDeviceIoSsl(sSSLDeviceIo);
                                AppLogger.logDebug(TAG, "device io,  sHostName = " + deviceIoUrl);
                                AppLogger.logDebug(TAG, "device io,  sPortNum = " + deviceIoPort);
                                AppLogger.logDebug(TAG, "device io,  sSSL = " + sSSLDeviceIo);

                            }
                        }
                    }
                }
                // State 0 resets the bar and the option button before the streaming server is
                // requested.
                setPlayerProgress(0);
                connectionManager.requestServer(TAG, "streaming", deviceId, "true", null, "exampleapp", "exampleapp");
                AppLogger.logDebug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
                break;
            case 104:
                serverModel = connectionManager.getServerModel();
                // A reply for a non-streaming server still requests a session, using whatever host
                // and port are already set.
                if (serverModel.getType().equals("streaming")) {

                    if (serverModel.getSsl().equalsIgnoreCase("true")) {
                        streamingInfo.bWebsocketServerSsl = true;
                        streamingHostUrl = "https://" + serverModel.getHost();
                    } else {
                        streamingInfo.bWebsocketServerSsl = false;
                        streamingHostUrl = "http://" + serverModel.getHost();
                    }
                    streamingInfo.sWebsocketServer = serverModel.getHost();
                    streamingInfo.sWebsocketPort = serverModel.getPort();
                    streamingPort = serverModel.getPort();
                    AppLogger.logDebug("PPVideoCallViewer", "REQ_GET_SERVER Streaming,  HostStreaming = " + streamingHostUrl);
                    AppLogger.logDebug("PPVideoCallViewer", "REQ_GET_SERVER Streaming,  PortStreaming  = " + streamingPort);

                }
                requestStreamingSession();
                AppLogger.logDebug(TAG, "REQ_GET_SERVER SUCCESS");
                break;
            case 121:
                AppLogger.logDebug(TAG, "REQ_USER_INFO SUCCESS");
                // Pro accounts get a longer idle property and the privacy text row; the reply
                // (200) sets continueWatchingSeconds.
                if (accountManager.hasProVideoService()) {
                    settingsManager.requestSystemProperty(TAG, "android-pro-countdown_timer_total_seconds");
                    privacyTextLayout.setVisibility(View.VISIBLE);
                    privacyTextLayout.setBackgroundResource(R.drawable.camera_setting_bg_rect);
                } else {
                    settingsManager.requestSystemProperty(TAG, "android-free-countdown_timer_total_seconds");
                }
                // An auth entry with app id "2" marks the sharing account as linked, keeps its
                // user name, and turns auto share on for the screen (43) without sending it.
                userInfo = accountManager.getUserInfo();
                if (userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0) {
                    int oAuthlistCount = userInfo.userAuthModelList.size();
                    for (int i = 0; i < oAuthlistCount; i++) {
                        PPUserAuthModel oAuthModelTwitter = userInfo.userAuthModelList.get(i);
                        if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2")) {
                            deviceCommand.setTwitterStatus(1);
                            twitterUserName = oAuthModelTwitter.sUserName;
                            loadTwitterUserName();
                            postViewerStatus(43);
                            break;
                        }
                    }
                }
                break;
            // Same as the user info check, but here auto share is also sent to the camera (player
            // 43).
            case 141:
                CommonDialogs.hideProgressDialog();

                AppLogger.logDebug(TAG, "REQ_TWITTER_USER_INFO SUCCESS");
                if (userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0) {
                    int oAuthlistCount = userInfo.userAuthModelList.size();
                    for (int i = 0; i < oAuthlistCount; i++) {
                        PPUserAuthModel oAuthModelTwitter = userInfo.userAuthModelList.get(i);
                        if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2")) {
                            deviceCommand.setTwitterStatus(1);
                            twitterUserName = oAuthModelTwitter.sUserName;
                            loadTwitterUserName();
                            postViewerStatus(43);
                            postPlayerStatus(43);
                            break;
                        }
                    }
                }
                break;
            // With a space in the name the split names from saveUserName are stored; otherwise the
            // whole name becomes the first name with an empty last name. An exception, such as a
            // null name, is only printed.
            case 122:
                try {
                    AppLogger.logDebug(TAG, "REQ_UPDATE_USER_INFO_SUCCESS");
                    if (!userFullName.isEmpty() && containsSpace(userFullName)) {
                        PPApp.dataStore.setFirstName(firstName);
                        PPApp.dataStore.setLastName(lastName);
                        AppLogger.logDebug(TAG, "updated m_strFirstName = " + firstName);
                        AppLogger.logDebug(TAG, "updated m_strLastName = " + lastName);
                    } else {
                        PPApp.dataStore.setFirstName(userFullName);
                        PPApp.dataStore.setLastName("");
                        AppLogger.logDebug(TAG, "updated m_strUserName = " + userFullName);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 170:
                try {
                    // Only the last parameter model is searched for recordStatus "1".
                    List<PPDeviceParameterModel> parameterList = deviceCache.getDeviceParameters();
                    int iListSize = parameterList.size();
                    boolean bRecordingStatu = false;
                    // Check the recording status
                    if (iListSize > 0) {
                        List<PPDeviceParameterInfoModel> deviceParameterInfoList = parameterList.get(iListSize - 1).getDeviceParametersInfoModel();
                        for (PPDeviceParameterInfoModel currentParamInfoModels : deviceParameterInfoList) {
                            if (currentParamInfoModels.getName().equals("recordStatus")) {
                                if (currentParamInfoModels.getValue() != null && currentParamInfoModels.getValue().equals("1")) {
                                    bRecordingStatu = true;
                                }
                            }
                        }
                        AppLogger.logDebug(TAG, "Record Status = " + bRecordingStatu);
                    }

                    // A recording in progress holds viewing until Wait's check sees it end or
                    // Connect is tapped; once Wait was chosen the prompt stays hidden while
                    // polling.
                    if (bRecordingStatu && !isConnectRequested) {
                        if (!isWaitRequested) {
                            playProgressLayout.setVisibility(View.VISIBLE);
                            recordingInProgressText.setVisibility(View.VISIBLE);
                            recordingProgressButtons.setVisibility(View.VISIBLE);
                        }
                        AppLogger.logDebug(TAG, "REQ_GET_SINGLE_DEVICE_PARAMETER SUCCESS FOR RECORDING STATUS CHECK ");
                    } else {
                        AppLogger.logDebug(TAG, "REQ_GET_SINGLE_DEVICE_PARAMETER SUCCESS");

                        // The parameters are applied to deviceCommand before either branch, so
                        // both the first connection and the refresh see the camera's values.
                        deviceParameters = deviceCache.getDeviceParameters();
                        CameraUtils.applyDeviceParameters(deviceParameters, deviceCommand);

                        cancelRecordStatusCheck();

                        // First pass: mark the connection requested, hide the prompt and re-enter
                        // startViewing to start the chain. Later passes, such as after the 200
                        // reply, push every setting to the screen and then request device
                        // properties.
                        if (!isConnectRequested) {
                            isConnectRequested = true;
                            recordingInProgressText.setVisibility(View.GONE);
                            recordingProgressButtons.setVisibility(View.GONE);
                            startViewing();
                        } else {

                            // -1 hides the flash row (28); any other value shows it (27) and
                            // redraws its icon.
                            if (deviceCommand.getFlashOn() == -1) {
                                postViewerStatus(28);
                            } else {
                                postViewerStatus(27);
                            }

                            if (deviceCommand.getMotionStatus() == 1)
                                postViewerStatus(19);
                            else
                                postViewerStatus(20);

                            if (deviceCommand.getAudioDetectionStatus() == 1)
                                postViewerStatus(58);
                            else
                                postViewerStatus(57);

                            if (deviceCommand.getRobotConnectionStatus() != 0) {
                                postViewerStatus(64);
                            } else {
                                postViewerStatus(63);
                            }
                            if (deviceCommand.getTwitterWarningStatus() == 1)
                                postViewerStatus(45);
                            else
                                postViewerStatus(46);

                            if (deviceCommand.getAlwaysRecordMaxStatus() == 1)
                                postViewerStatus(55);
                            else
                                postViewerStatus(54);

                            // These codes redraw each text and picker from the parameters just
                            // applied.
                            postViewerStatus(32);
                            postViewerStatus(14);
                            postViewerStatus(69);
                            postViewerStatus(77);
                            postViewerStatus(41);
                            postViewerStatus(42);
                            postViewerStatus(21);
                            postViewerStatus(83);
                            postViewerStatus(84);

                            CommonDialogs.hideProgressDialog();

                            // Counts toward requestAllParams; it sends only if a stream-on report
                            // already counted one call.
                            if (commandListener != null) {
                                commandListener.getLatestParamFromServer(true);
                            }
                            deviceCache.requestDeviceProperties(TAG, deviceId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 601:
                CommonDialogs.hideProgressDialog();
                AppLogger.logDebug(TAG, "REQ_GET_STREAMING_SESSION_VIEWER SUCCESS");

                try {
                    if (streamingInfo.sWebsocketServer != null) {
                        StringBuilder sbURL = new StringBuilder();
                        if (streamingInfo.bWebsocketServerSsl) {
                            sbURL.append("wss://");
                        } else {
                            sbURL.append("ws://");
                        }
                        sbURL.append(streamingInfo.sWebsocketServer).append(":").append(streamingInfo.sWebsocketPort).append("/streaming/viewer");
                        streamingUrl = sbURL.toString();
                    }

                    // State 1 adds 10 to the bar, and the user info request starts the 121, 200
                    // and 170 branch alongside the socket.
                    setPlayerProgress(1);
                    //Fetch User Info
                    accountManager.requestUserInfo(TAG, null, null);

                    // needsNewSession makes connectWebSocket replace a client whose a() returns
                    // true, so a new session always gets a new client there.
                    if (!isFinishing()) {
                        needsNewSession = true;
                        connectWebSocket();
                    }
                    postViewerStatus(61);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Clears the pending flag whatever saveUserName does, so a later sign-in success can
            // request account details again.
            case 161:
                try {
                    AppLogger.logDebug(TAG, "REQ_PUT_DEVICE_PROPERTY_SUCCESS");
                    saveUserName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isPutPropertyPending = false;
                break;
            // Clearing isSessionRequested here lets a later camera-connected report request a new
            // session.
            case 162:
                try {
                    isSessionRequested = false;
                    CameraUtils.applyDeviceProperties(deviceCache.getDeviceProperties(), deviceCommand);

                    AppLogger.logDebug(TAG, "REQ_GET_DEVICE_PROPERTY SUCCESS");

                    if (deviceCommand.getTwitterAutoShare() == 1)
                        postViewerStatus(43);
                    else
                        postViewerStatus(44);

                    postViewerStatus(47);
                    CommonDialogs.hideProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Pro and free accounts ask for different properties; the reply is the idle length in
            // seconds as text.
            case 200:
                try {
                    AppLogger.logDebug(TAG, "REQ_GET_SYSTEM_PROPERTY SUCCESS");
                    try {
                        // A negative value falls back to 43200 s with the pro service or 1800 s
                        // without; text that does not parse keeps the previous value.
                        int seconds = Integer.parseInt((String) respond);
                        if (seconds < 0) {
                            if (accountManager.hasProVideoService()) {
                                //Set to 12 hours if not set properly
                                seconds = 43200;
                            } else {
                                seconds = 1800;
                            }
                        }
                        continueWatchingSeconds = seconds;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // While playing, the idle timer restarts with the new length at once rather
                    // than at the next touch.
                    if (playerState == 8)
                        startIdleTimer();

                    // This parameter request reaches the 170 reply with isConnectRequested already
                    // set, so it runs the full settings refresh.
                    deviceCache.requestDeviceParameters(TAG, deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /********************************************************
     * Video Command Error Response Handler
     ********************************************************/
    @Override
    public void onRequestFailure(int reqType, final int arg1, final int arg2, Object respond, String resultCode) {
        // Built only so showErrorMessage has the failure details; it is recycled at the end of
        // every path.
        Message msg = requestHandler.obtainMessage(reqType, arg1, arg2, respond);
        switch (reqType) {
            case 102:
                AppLogger.logError(TAG, "REQ_GET_HOST_INFORMATION ERROR");
                break;
            case 104:
                //Try to get stream anyway

                if (arg2 == 29) {
                    connectionSettings = connectionManager.getConnectionSettings();
                    if (connectionSettings != null) {
                        for (PPConnectionSettingsModel currConnSetting : connectionSettings) {
                            for (PPServerInformationModel currServerInfo : currConnSetting.getServerInformation()) {
                                if (currServerInfo.getType().equals("streaming")) {

                                    if (currServerInfo.getSsl().equalsIgnoreCase("true")) {
                                        streamingInfo.bWebsocketServerSsl = true;
                                        streamingHostUrl = "https://" + currServerInfo.getHost();
                                    } else {
                                        streamingInfo.bWebsocketServerSsl = false;
                                        streamingHostUrl = "http://" + currServerInfo.getHost();
                                    }
                                    streamingInfo.sWebsocketServer = currServerInfo.getHost();
                                    streamingInfo.sWebsocketPort = currServerInfo.getPort();
                                    streamingPort = currServerInfo.getPort();
                                    AppLogger.logDebug("PPVideoCallViewer", "Streaming,  HostStreaming = " + streamingHostUrl);
                                    AppLogger.logDebug("PPVideoCallViewer", "Streaming,  PortStreaming  = " + streamingPort);
                                }
                            }
                        }
                    }
                }
                // The session request runs even when no fallback entry was found, so it may send a
                // null host and port.
                requestStreamingSession();

                AppLogger.logError(TAG, "REQ_GET_SERVER FAILURE");
                break;
            // The account check still runs on failure, using whatever user info the manager holds.
            case 121:
                CommonDialogs.hideProgressDialog();
                AppLogger.logError(TAG, "REQ_USER_INFO ERROR");
                isSessionRequested = false;
                // -2, -5 and -7 are only logged as connection errors here and below; no retry
                // follows.
                if (arg2 == -2 || arg2 == -5 || arg2 == -7) {
                    AppLogger.logError(TAG, "REQ_USER_INFO ERROR_CONNECTION");
                }
                userInfo = accountManager.getUserInfo();

                if (userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0) {
                    int oAuthlistCount = userInfo.userAuthModelList.size();
                    for (int i = 0; i < oAuthlistCount; i++) {
                        PPUserAuthModel oAuthModelTwitter = userInfo.userAuthModelList.get(i);
                        if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2")) {
                            deviceCommand.setTwitterStatus(1);
                            twitterUserName = oAuthModelTwitter.sUserName;
                            loadTwitterUserName();
                            postViewerStatus(43);
                            break;
                        }
                    }
                }
                break;
            case 141:
                CommonDialogs.hideProgressDialog();
                AppLogger.logError(TAG, "REQ_TWITTER_USER_INFO ERROR");

                if (arg2 == -2 || arg2 == -5 || arg2 == -7) {
                    AppLogger.logError(TAG, "REQ_TWITTER_USER_INFO ERROR_CONNECTION");
                }
                if (userInfo.userAuthModelList != null && userInfo.userAuthModelList.size() > 0) {
                    int oAuthlistCount = userInfo.userAuthModelList.size();
                    for (int i = 0; i < oAuthlistCount; i++) {
                        PPUserAuthModel oAuthModelTwitter = userInfo.userAuthModelList.get(i);
                        if (oAuthModelTwitter.sAppId.equalsIgnoreCase("2")) {
                            deviceCommand.setTwitterStatus(1);
                            twitterUserName = oAuthModelTwitter.sUserName;
                            loadTwitterUserName();
                            postViewerStatus(43);
                            postPlayerStatus(43);
                            break;
                        }
                    }
                }
                break;
            case 122:
                try {
                    if (respond == null) {
                        CommonDialogs.showErrorDialog(context, 4);
                    } else {
                        // A "Wrong API key" reply sends the user to sign in and ends this screen;
                        // other replies show the error message built from msg.
                        if (respond.equals("Wrong API key")) {
                            Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            CommonDialogs.showErrorMessage(context, msg);
                            if (arg2 == -5) {
                                AppLogger.logError(TAG, "REQ_UPDATE_USER_INFO_ERROR");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 161:
                try {
                    if (respond == null) {
                        CommonDialogs.showErrorDialog(context, 4);
                    } else {
                        if (respond.equals("Wrong API key")) {
                            Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            CommonDialogs.showErrorMessage(context, msg);
                            if (arg2 == -5) {
                                AppLogger.logError(TAG, "REQ_PUT_DEVICE_PROPERTY_ERROR");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isPutPropertyPending = false;
                break;
            case 601:
                CommonDialogs.hideProgressDialog();
                // A wrong API key sends the user to sign in; every 601 failure clears
                // isSessionRequested so a camera-connected report can try again.
                if (respond != null && respond.equals(getString(R.string.wrong_api_key))) {
                    Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                    startActivity(i);
                    finish();
                }
                AppLogger.logError(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR");
                isSessionRequested = false;
                if (arg2 == -2 || arg2 == -5 || arg2 == -7) {
                    AppLogger.logError(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR_CONNECTION");
                }
                break;
            case 162:
                try {
                    isSessionRequested = false;
                    CommonDialogs.hideProgressDialog();
                    if (respond != null && respond.equals(getString(R.string.wrong_api_key))) {
                        Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                        startActivity(i);
                        finish();
                    }
                    AppLogger.logError(TAG, "REQ_DEVICE_PROPERTY ERROR");
                    if (arg2 == -2 || arg2 == -5 || arg2 == -7) {
                        AppLogger.logError(TAG, "REQ_DEVICE_PROPERTY ERROR_CONNECTION");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 170:
                try {
                    CommonDialogs.hideProgressDialog();
                    if (respond != null && respond.equals(getString(R.string.wrong_api_key))) {
                        Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                        startActivity(i);
                        finish();
                    }
                    AppLogger.logError(TAG, "REQ_GET_SINGLE_DEVICE_PARAMETER ERROR");
                    isSessionRequested = false;
                    if (arg2 == -2 || arg2 == -5 || arg2 == -7) {
                        AppLogger.logError(TAG, "REQ_GET_SINGLE_DEVICE_PARAMETER ERROR_CONNECTION");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 200:
                try {
                    CommonDialogs.hideProgressDialog();
                    if (respond != null && respond.equals(getString(R.string.wrong_api_key))) {
                        Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                        startActivity(i);
                        finish();
                    }
                    isSessionRequested = false;
                    AppLogger.logError(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR");
                    if (arg2 == -2 || arg2 == -5 || arg2 == -7) {
                        AppLogger.logError(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR_CONNECTION");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // msg was obtained above and is not sent anywhere, so it is returned to the pool here.
        msg.recycle();
    }

    /**
     * Reads the outcome from the finished URL: "success" hides the web view, marks the account
     * linked and asks for account details once; "fail" hides it and clears the linked status. Load
     * times are only logged.
     */
    private class TwitterWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only a host lookup failure swaps in the empty page; other errors leave the web
            // view's own handling.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                loadErrorPage(view);
                AppLogger.logDebug("PPTwitterLogInActivity", "errorCode = " + errorCode);
            }
        }

        /**
         * Only the URL without its query is logged, so the API key in the authorize URL stays out
         * of the log.
         */
        @SuppressLint("NewApi")
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageStartTime = System.currentTimeMillis();
            AppLogger.logError("WebView Start Loading :", withoutQuery(url));
        }

        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are synced before the result is read from the URL.
            CookieSyncManager.getInstance().sync();
            super.onPageFinished(view, url);
            AppLogger.logError("WebView Finished loading :", withoutQuery(url));

            pageEndTime = System.currentTimeMillis();
            pageLoadTime = pageEndTime - pageStartTime;

            // Any finished URL containing "success" counts as success, including any later page of
            // the same sign-in.
            if (url.contains("success")) {
                twitterWebViewLayout.setVisibility(View.GONE);
                Toast.makeText(context, "Success", Toast.LENGTH_LONG).show();
                // isPutPropertyPending stops repeated success pages from asking again; the 161
                // reply or failure clears it.
                if (!isPutPropertyPending) {
                    isPutPropertyPending = true;
                    AppLogger.logError(TAG, "Btn Clicked");
                    deviceCommand.setTwitterStatus(1);
                    accountManager.requestAccountDetails(TAG);
                }
            } else if (url.contains("fail")) {
                twitterWebViewLayout.setVisibility(View.GONE);
                deviceCommand.setTwitterStatus(0);
                Toast.makeText(context, "Fail", Toast.LENGTH_LONG).show();
            }

            AppLogger.logDebug("WebView Loading Test", "Start Time= " + pageStartTime + " ,End Time= " + pageEndTime + " ,Loading Time= " + pageLoadTime);
        }

        /**
         * Every navigation is loaded in this same web view, and returning true stops the system
         * from handling it elsewhere.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLogger.logDebug("PPTwitterLogInActivity", "url = " + withoutQuery(url));
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Feeds page load progress to webProgressBar before the default handling.
     */
    private class ProgressWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setWebProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }


    /**
     * Sends the viewer's commands (postPlayerStatus codes) to the camera over the streaming socket:
     * each code becomes one {name, value} parameter the camera's PPDeviceCommand reads. Code 12
     * starts the stream and 13 ends it; 65 carries a gesture's direction and angle in arg1 and arg2.
     */
    private static class PlayerHandler extends WeakOwnerHandler<PPLocalViewerActivity> {
        /**
         * Starts null, so the first code 32 with a non-null text always sends; being per handler,
         * it resets when the activity is rebuilt.
         */
        private String lastPrivacyText = null;

        PlayerHandler(PPLocalViewerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages queued before deviceCommand exists or after the activity is gone are
            // dropped, so nothing is sent on a closed screen.
            PPLocalViewerActivity owner = getOwner();
            if (owner == null || owner.deviceCommand == null) {
                return;
            }
            PPDeviceCommand command = owner.deviceCommand;
            switch (msg.what) {
                // Values that depend on the message are fixed here; values read from command are
                // taken when the message runs, not when it was posted.
                case 1: send(owner, "selectedCamera", 1); break;
                case 2: send(owner, "selectedCamera", 0); break;
                case 3: send(owner, "audioStreaming", 1); break;
                case 4: send(owner, "audioStreaming", 0); break;
                case 8: send(owner, "flashOn", 1); break;
                case 9: send(owner, "flashOn", 0); break;
                case 12: send(owner, "streamStatus", 1); break;
                case 13: send(owner, "streamStatus", 0); break;
                case 14: send(owner, "motionCountDownTime", command.getMotionCountDownTime()); break;
                case 15: send(owner, "videoStreaming", 1); break;
                case 16: send(owner, "videoStreaming", 0); break;
                case 19: send(owner, "motionStatus", 1); break;
                case 20: send(owner, "motionStatus", 0); break;
                case 21: send(owner, "cameraName", command.getCameraName()); break;
                case 23: send(owner, "recordStreamStatus", 1); break;
                case 24: send(owner, "recordStreamStatus", 0); break;
                case 32:
                    // The camera reports the text back, which posts 32 again: the same text is
                    // not sent twice.
                    String text = command.getPrivacyWarningText();
                    if (text != null && !text.equals(lastPrivacyText)) {
                        lastPrivacyText = text;
                        send(owner, "privacyWarningText", text);
                    }
                    break;
                case 35: send(owner, "startCall", 1); break;
                case 36: send(owner, "startCall", 0); break;
                case 39: send(owner, "blackOutScreen", 1); break;
                case 40: send(owner, "blackOutScreen", 0); break;
                case 41: send(owner, "motionRecordSeconds", command.getMotionRecordSeconds()); break;
                case 42: send(owner, "rapidMotionStatus", command.getRapidMotionStatus()); break;
                case 43: send(owner, "twitterAutoShare", 1); break;
                case 44: send(owner, "twitterAutoShare", 0); break;
                case 45: send(owner, "twitterWarningStatus", 1); break;
                case 46: send(owner, "twitterWarningStatus", 0); break;
                case 54: send(owner, "alwaysRecordMaxStatus", 0); break;
                case 55: send(owner, "alwaysRecordMaxStatus", 1); break;
                case 57: send(owner, "audioDetectionStatus", 0); break;
                case 58: send(owner, "audioDetectionStatus", 1); break;
                // E.g. arg1 2 and arg2 45 send the value "2,45".
                case 65: send(owner, "robotMotionDirection", msg.arg1 + "," + msg.arg2); break;
                case 69: send(owner, "motionSensitivity", command.getMotionSensitivity()); break;
                case 70: send(owner, "cameraFocus", 1); break;
                // The zone id, not an offset, is sent, e.g. a region name rather than a number of
                // hours.
                case 71: send(owner, "timeZone", TimeZone.getDefault().getID()); break;
                case 77: send(owner, "motionActivatedAlarm", command.getMotionActivatedAlarm()); break;
                case 83: send(owner, "speakerVolume", command.getSpeakerVolume()); break;
                case 85:
                    // Sends the point's own index, not the row position, with its name, as
                    // "index,name".
                    VantagePoint named = command.getVantagePointAtIndex(owner.selectedVantageIndex);
                    send(owner, "robotVantageName", named.getIndex() + "," + named.getName());
                    break;
                case 86:
                    VantagePoint timed = command.getVantagePointAtIndex(owner.selectedVantageIndex);
                    send(owner, "robotVantageTimer", timed.getIndex() + "," + timed.getTimer());
                    break;
                // The sequence is sent as deviceCommand holds it, e.g. "2,0"; codes 87 posted
                // after removals and swaps carry the new order.
                case 87: send(owner, "robotVantageSequence", command.getVantageSequence()); break;
                case 88: send(owner, "robotVantageConfigurationStatus", command.getVantageConfigurationStatus()); break;
                case 90: send(owner, "robotOrientation", 1); break;
                case 93: send(owner, "cameraCaptureImage", 1); break;
                default:
                    // 10 (options closed) and 22 (the camera's ping) send nothing.
                    break;
            }
        }

        /**
         * Wraps one parameter as {sessionId, params: [{name, value}]}, with every value turned
         * into text by String.valueOf. Without streamingInfo the session id is left out. The
         * client is read from the activity on each call, since connectWebSocket may replace it.
         */
        private static void send(PPLocalViewerActivity owner, String name, Object value) {
            JSONObject param = new JSONObject();
            param.put("name", name);
            param.put("value", String.valueOf(value));
            JSONArray params = new JSONArray();
            params.add(param);
            JSONObject message = new JSONObject();
            if (owner.streamingInfo != null) {
                message.put("sessionId", owner.streamingInfo.sSessionId);
            }
            message.put("params", params);
            // A false return from webSocketClient.a is logged and the parameter is not queued or
            // retried.
            if (!owner.webSocketClient.a(message.toJSONString())) {
                AppLogger.logDebug(TAG, "Not connected, dropped " + name);
            }
        }
    }

    /**
     * Brings the viewer's screen in line with each state it is told of (postViewerStatus codes):
     * the camera's settings as reported or changed here, the player's start and end, the options
     * panel, the robot's vantage points and the sharing settings.
     */
    private static class CommandHandler extends WeakOwnerHandler<PPLocalViewerActivity> {

        /**
         * Holds the activity weakly, like PlayerHandler, so a queued code cannot keep a finished
         * screen alive.
         */
        CommandHandler(PPLocalViewerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PPLocalViewerActivity owner = getOwner();
            // Codes that arrive before setupViews has created deviceCommand are dropped, so views
            // looked up there are always set when a case runs.
            if (owner == null || owner.deviceCommand == null) {
                return;
            }
            PPDeviceCommand command = owner.deviceCommand;
            switch (msg.what) {
                case 1:
                case 2:
                    // Code 1 stores camera 1, covering reports of 1 and 2, and code 2 stores
                    // camera 0; then the flash icon and control states are recomputed for it.
                    command.setSelectedCamera(msg.what == 1 ? 1 : 0);
                    owner.updateFlashIcon();
                    owner.setControlsEnabled(command.getAccessCameraSettings() == 1);
                    break;
                case 3:
                case 4:
                    command.setAudioStreaming(msg.what == 3 ? 1 : 0);
                    owner.allowAudioToggle.setChecked(msg.what == 3);
                    break;
                case 5:
                    // Code 5 sets progress state 4 and starts a new player; onLoaded and onFailed
                    // post it again to restart after a delay.
                    owner.setPlayerProgress(4);
                    owner.startPlayer();
                    break;
                case 6:
                    owner.setPlayerProgress(3);
                    break;
                case 7:
                    // Code 7 ends the activity; the viewer count and back press paths post it
                    // after stopping playback.
                    owner.finish();
                    break;
                case 8:
                case 9:
                    command.setFlashOn(msg.what == 8 ? 1 : 0);
                    owner.cameraFlashToggle.setChecked(msg.what == 8);
                    owner.updateFlashIcon();
                    break;
                // Hiding the options also hides the camera switch, which code 11 shows again.
                case 10:
                    owner.optionsLayout.setVisibility(View.GONE);
                    owner.cameraSwitchLayout.setVisibility(View.GONE);
                    owner.resetOptionButton();
                    break;
                case 11:
                    // Opening always lands on the main list, even if a sub-panel was open when it
                    // was last closed.
                    owner.optionsLayout.setVisibility(View.VISIBLE);
                    owner.mainOptionsLayout.setVisibility(View.VISIBLE);
                    owner.isMainOptionsVisible = true;
                    owner.cameraSwitchLayout.setVisibility(View.VISIBLE);
                    owner.cameraOptionButton.setText(R.string.option_camera_btn_done);
                    owner.cameraOptionButton.setAlpha(1.0f);
                    owner.restoreCameraSettings();
                    break;
                case 14:
                    owner.setArmCountdownText(command.getMotionCountDownTime());
                    // Countdown picker: 0 to 300 s by 10, that is 31 items; the stored value
                    // selects its position after clamping.
                    setupPicker(owner, owner.motionCountdownLayout, 0, 300, 10, command.getMotionCountDownTime());
                    break;
                case 15:
                case 16:
                    command.setVideoStreaming(msg.what == 15 ? 1 : 0);
                    owner.allowVideoToggle.setChecked(msg.what == 15);
                    // The disabled-video overlay shows exactly when video streaming is off.
                    owner.disabledVideoLayout.setVisibility(msg.what == 15 ? View.GONE : View.VISIBLE);
                    owner.updateStreamingStatus();
                    break;
                case 17:
                case 18:
                    // Remote settings off disables every editable control; on enables them, with
                    // flash still depending on the selected camera.
                    command.setAccessCameraSettings(msg.what == 17 ? 1 : 0);
                    owner.setControlsEnabled(msg.what == 17);
                    break;
                case 19:
                case 20:
                    command.setMotionStatus(msg.what == 19 ? 1 : 0);
                    owner.recordMotionToggle.setChecked(msg.what == 19);
                    break;
                case 21:
                    owner.cameraNameEdit.setText(command.getCameraName());
                    break;
                case 23:
                    owner.informationText.setText(R.string.status_switch_recording_on);
                    owner.informationText.setVisibility(View.VISIBLE);
                    break;
                case 24:
                    owner.informationText.setText(R.string.status_switch_recording_off);
                    owner.informationText.setVisibility(View.VISIBLE);
                    owner.hideInformationDelayed(3000L);
                    break;
                case 26:
                    owner.informationText.setVisibility(View.VISIBLE);
                    owner.showSavingCloudDelayed(500L);
                    break;
                case 27:
                case 28:
                    owner.cameraFlashLayout.setVisibility(msg.what == 27 ? View.VISIBLE : View.GONE);
                    owner.updateFlashIcon();
                    break;
                case 30:
                    owner.hideInformationDelayed(3000L);
                    break;
                case 32:
                    owner.privacyWarningEdit.setText(command.getPrivacyWarningText());
                    owner.privacyWarningSubtext.setText(command.getPrivacyWarningText());
                    break;
                // Marks this viewer as in a call; codes 37 and 38 only change whether the toggle
                // can be used.
                case 35:
                    command.setCallStatus(1);
                    owner.videoCallToggle.setChecked(true);
                    break;
                case 36:
                    command.setCallStatus(0);
                    owner.videoCallToggle.setChecked(false);
                    break;
                case 37:
                case 38:
                    // The camera is (37) or is not (38) in a call with another viewer.
                    owner.videoCallToggle.setEnabled(msg.what == 38);
                    break;
                case 39:
                case 40:
                    owner.blackOutToggle.setChecked(msg.what == 39);
                    break;
                case 41:
                    owner.setMaxRecordText(command.getMotionRecordSeconds());
                    // Maximum recording picker: 10 to 300 s by 10, that is 30 items.
                    setupPicker(owner, owner.maxRecordDurationLayout, 10, 300, 10, command.getMotionRecordSeconds());
                    break;
                case 42:
                    owner.setTimeBetweenText(command.getRapidMotionStatus());
                    // Time between recordings picker: 0 to 3600 s by 60, that is 61 items; a
                    // stored 60 selects position 1.
                    setupPicker(owner, owner.timeBetweenRecordingsLayout, 0, 3600, 60, command.getRapidMotionStatus());
                    break;
                case 43:
                case 44:
                    command.setTwitterAutoShare(msg.what == 43 ? 1 : 0);
                    owner.twitterAutoShareToggle.setChecked(msg.what == 43);
                    break;
                case 45:
                case 46:
                    command.setTwitterWarningStatus(msg.what == 45 ? 1 : 0);
                    owner.twitterWarningToggle.setChecked(msg.what == 45);
                    break;
                case 47:
                    owner.twitterTweetEdit.setText(command.getTwitterDescription());
                    owner.twitterTweetSubtext.setText(command.getTwitterDescription());
                    break;
                case 48:
                    owner.twitterSharedNameText.setText(owner.userFullName);
                    break;
                case 51:
                    owner.twitterWebViewLayout.setVisibility(View.VISIBLE);
                    break;
                case 52:
                    owner.twitterWebViewLayout.setVisibility(View.GONE);
                    break;
                case 53:
                    owner.twitterUsernameEdit.setText(owner.twitterUserName);
                    owner.twitterConnectionStatus.setText(owner.twitterUserName);
                    break;
                case 54:
                case 55:
                    command.setAlwaysRecordMaxStatus(msg.what == 55 ? 1 : 0);
                    owner.recordFullVideoToggle.setChecked(msg.what == 55);
                    break;
                case 57:
                case 58:
                    command.setAudioDetectionStatus(msg.what == 58 ? 1 : 0);
                    owner.detectAudioToggle.setChecked(msg.what == 58);
                    break;
                case 61:
                    // No picture yet (or any more): nothing to set until it plays.
                    owner.cameraOptionButton.setVisibility(View.INVISIBLE);
                    break;
                case 62:
                    owner.cameraOptionButton.setVisibility(View.VISIBLE);
                    break;
                case 63:
                case 64:
                    // Code 64 keeps a non-zero robot status as reported and only raises 0 to 1, so
                    // a specific robot value is not overwritten.
                    int robot = msg.what == 64 ? View.VISIBLE : View.GONE;
                    if (msg.what == 63) {
                        command.setRobotConnectionStatus(0);
                    } else if (command.getRobotConnectionStatus() == 0) {
                        command.setRobotConnectionStatus(1);
                    }
                    owner.robotOptionLayout.setVisibility(robot);
                    owner.vantagePointsOptionLayout.setVisibility(robot);
                    owner.flipControlsLayout.setVisibility(robot);
                    owner.kubiTipsLayout.setVisibility(robot);
                    break;
                case 69:
                    owner.setSensitivityText(command.getMotionSensitivity());
                    // Sensitivity picker: 0 to 40 by 10, five labelled items.
                    setupPicker(owner, owner.motionSensitivityLayout, 0, 40, 10, command.getMotionSensitivity());
                    break;
                case 77:
                    owner.setMotionAlarmText(command.getMotionActivatedAlarm());
                    // Alarm picker: 0 to 4 by 1, five labelled items.
                    setupPicker(owner, owner.motionAlarmLayout, 0, 4, 1, command.getMotionActivatedAlarm());
                    break;
                case 83:
                    // Volume picker: 0 to 15 by 1, 16 items, with 15 as the maximum for the
                    // percentage text.
                    owner.setSpeakerVolume(command.getSpeakerVolume(), 15);
                    setupPicker(owner, owner.speakerVolumeLayout, 0, 15, 1, command.getSpeakerVolume());
                    break;
                case 84:
                case 87:
                    // Rows and count are both rebuilt from the sequence, so the main list's count
                    // matches the vantage list.
                    owner.updateVantagePointViews();
                    owner.updateVantageCount();
                    break;
                case 85:
                    owner.vantagePointNameEdit.setText(command.getVantagePointAtIndex(owner.selectedVantageIndex).getName());
                    break;
                case 86:
                    int seconds = command.getVantagePointAtIndex(owner.selectedVantageIndex).getTimer();
                    owner.setVantageTimeText(seconds);
                    // Vantage time picker: 5 to 300 s by 5, that is 60 items; 10 s selects
                    // position 1.
                    setupPicker(owner, owner.vantagePointTimeLayout, 5, 300, 5, seconds);
                    break;
                case 93:
                    // The shutter plays once its sample loads, and the picture notice hides after
                    // 2000 ms.
                    owner.initShutterSound();
                    owner.informationText.setText(R.string.picture);
                    owner.informationText.setVisibility(View.VISIBLE);
                    owner.hideInformationDelayed(2000L);
                    break;
                case 94:
                case 95:
                    owner.streamRecordingSwitch.setChecked(msg.what == 94);
                    break;
                default:
                    // 70 (the camera focused) changes nothing on this screen.
                    break;
            }
        }

        /** The row's wheel picker, when the row holds one, shows the range and the value. */
        private static void setupPicker(PPLocalViewerActivity owner, View row, int min, int max, int step, int value) {
            if (row.findViewById(R.id.wheelpicker) != null) {
                // The value is clamped so the selected position stays inside the list: 400 on 0 to
                // 300 by 10 selects 300, position 30, and a negative value selects min.
                owner.setupWheelPicker(row, min, max, step, Math.max(min, Math.min(max, value)));
            }
        }
    }
}
