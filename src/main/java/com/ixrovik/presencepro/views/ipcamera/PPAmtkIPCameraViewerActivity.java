/*
 * Plays one IP camera's video stream in a landscape screen that stays on, and shows the steps of
 * the connection in a progress panel. On each resume, startStreaming asks for host information.
 * Its success callback picks out the device-io and streaming servers, then requests a streaming
 * session, user info and the device's parameters, each started from onRequestSuccess when the step
 * before it succeeds. Once request 162 succeeds, setupPlayer reads the video URL and feature flags
 * and starts a CameraPlayer, whose ResponseListener callbacks either finish the progress panel or
 * schedule a restart. Changes to the option button and the options panel go through
 * ViewerMessageHandler as numbered messages.
 */
package com.ixrovik.presencepro.views.ipcamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.interfaces.RequestCallback;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.helpers.WeakOwnerHandler;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.camera.CameraPlayer;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.ConnectionManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.network.RequestSender;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the RequestCallback for server replies and as the ResponseListener for playback
 * events. The request ids it switches on are tied to request names only by its own log messages.
 */
public class PPAmtkIPCameraViewerActivity extends Activity implements RequestCallback, ResponseListener  {

	/**
	 * TAG does two jobs: it is the key under which handlers are registered with the four singleton
	 * managers, and it is the token for the delayed restart runnable on messageHandler.
	 */
	private static final String TAG = PPAmtkIPCameraViewerActivity.class.getSimpleName();

	private Context context = null;
	
	private final ResponseHandler responseHandler = new ResponseHandler(this);
	/**
	 * requestSender is built on the same responseHandler that onResume registers with the
	 * managers, so replies to direct requests and to manager requests reach one handler.
	 */
	private final RequestSender requestSender = new RequestSender(responseHandler);
	private final SettingsManager settingsManager = SettingsManager.getInstance();
	private final ConnectionManager connectionManager = ConnectionManager.getInstance();
	public final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
	public final UserSession userSession = UserSession.getInstance();
	private final Handler messageHandler = new ViewerMessageHandler(this);
	
	/**
	 * Replaced by a fresh object on every startStreaming and passed with the streaming session
	 * request 601.
	 */
	private PPStreamingInfo streamingInfo = null;
	
	public Button optionButton = null;;
	private EditText cameraNameEdit = null;
	
	private ViewGroup surfaceContainer = null;
	public ViewGroup optionsLayout = null;
	public ViewGroup backLayout = null;
	private ViewGroup cameraNameLayout = null;
	private ViewGroup playProgressLayout = null;
	private ViewGroup switchLayout = null;
    private ProgressBar progressBar = null;
    
    /**
     * Both lists start empty in startStreaming and are replaced by the managers' lists in
     * setupPlayer and in the 102 success branch.
     */
    private List<PPDeviceParameterModel> deviceParameters = null;
    private List<PPConnectionSettingsModel> connectionSettings = null;

	/**
	 * Bar percentage: set to 0 in state 0 and raised by 10 in states 1, 4 and 6, so a normal run
	 * reaches 30 before state 7 sets the bar to 100.
	 */
	private int progressValue = 0;

	private String deviceId = null;
	private String description = null;
	/**
	 * Text read from the name field when editing ends; sendRenameRequest sends it as "desc".
	 */
	private String editedDescription = null;

	/**
	 * Filled from the "deviceio" server entry in the 102 success branch, and also saved in the
	 * data store.
	 */
	private String deviceIoUrl = null;
	private String deviceIoPort = null;
	private int type = 0;

	/**
	 * Filled from the "streaming" server entry and sent as HostName and Port by
	 * requestStreamingSession; both stay null until host information arrives.
	 */
	private String streamingUrl = null;
	private String streamingPort = null;

	private RelativeLayout disconnectionLayout = null;
    
	private Message pendingMessage = null;
    
    /**
     * Static, so other classes can read it without an instance; it is true from initView until
     * onBackPressed or onDestroy.
     */
    public static boolean viewerActive = false;
	
	/**
	 * Last state passed to updateProgress; finishProgress acts only when it is 7.
	 */
	private int progressState = 0;
	/**
	 * Keeps registerReceiver and unregisterReceiver paired over repeated resume and pause cycles,
	 * because unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;
	
	private Animation progressAnim = null;
	private ImageView shineView = null;

	private CameraPlayer cameraPlayer;
	
	/**
	 * Feature flags set in setupPlayer: a parameter value of 1 gives true, and any other number
	 * gives false.
	 */
	private boolean zoomSupported = false;
	private boolean audioSupported = false;
	private boolean talkSupported = false;
	private boolean ptSupported = false;

	/**
	 * Set by the first onFailed so that later failures schedule no more restarts; onEmpty and
	 * onPause clear it. Being static, it is shared by every instance.
	 */
	private static boolean engineErrorPending = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_amtk_ipcamera_viewer);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		context = this;

		// Marks the viewer as running in the shared data store; onBackPressed clears the mark.
		PPApp.dataStore.setViewerRunning(true);
		PPApp.dataStore.setViewerRunning(true);

		initView();
    }
	
    private void initView() {
    	// Each extra that is present is copied both to a field and to the data store as the last
    	// device. Missing keys leave type at 0 and the strings null.
    	Bundle bunExtras = getIntent().getExtras();
    	if(bunExtras != null) {
    		if(bunExtras.containsKey("type")) {
    			type = bunExtras.getInt("type");
    			PPApp.dataStore.setLastDeviceType(type);
    		}
    		if(bunExtras.containsKey("desc")) {
    			description = bunExtras.getString("desc");
    			PPApp.dataStore.setLastDeviceDescription(description);
    		}
    		if(bunExtras.containsKey("DEVICE_ID")) {
    			deviceId = bunExtras.getString("DEVICE_ID");
    			PPApp.dataStore.setLastDeviceId(deviceId);
    		}
    	} 
    	
    	progressBar = (ProgressBar) findViewById(R.id.pb_playProgress);
        progressBar.setProgress(0);

		optionsLayout = (ViewGroup) findViewById(R.id.layout_options);

		cameraNameLayout = (ViewGroup) findViewById(R.id.layout_camera_name);
		cameraNameLayout.setBackgroundResource(R.drawable.camera_setting_bg_round);
		
		backLayout = (ViewGroup) findViewById(R.id.layout_camera_back);

		switchLayout = (ViewGroup) findViewById(R.id.lay_parent_btn_camera_switch);
        switchLayout.setVisibility(View.GONE);
		
		optionButton = (Button) findViewById(R.id.btn_camera_option);
		optionButton.setAlpha(0.4f);
		optionButton.setVisibility(View.VISIBLE);

		cameraNameEdit = (EditText)findViewById(R.id.camera_name);
		// If the "desc" extra was missing, description is null and the field shows empty text.
		cameraNameEdit.setText(description);

		disconnectionLayout = (RelativeLayout) findViewById(R.id.rl_dummy_disconnection);

		surfaceContainer = (ViewGroup) findViewById(R.id.surfaceview);

		setupIcon();
		
		cameraNameLayout.setOnClickListener(clickListener);
		backLayout.setOnClickListener(clickListener);
		optionButton.setOnClickListener(clickListener);
		setupEditorListener();
		
		// The 10-second animation is started on shineView in each startStreaming, and onEmpty
		// hides that view.
		progressAnim = AnimationUtils.loadAnimation(context, R.anim.progress_anim);
		progressAnim.setDuration(10000);
		shineView = (ImageView)findViewById(R.id.iv_shine);

		viewerActive = true;
    }
    
    @Override
	public void onResume() {
    	super.onResume();

		// Streaming restarts on every resume, because onPause released the player.
		startStreaming();
		
		connectionManager.registerHandler(responseHandler, TAG);
		deviceManager.registerHandler(responseHandler, TAG);
		userSession.registerHandler(responseHandler, TAG);
		settingsManager.registerHandler(responseHandler, TAG);

		IntentFilter networkFilter = new IntentFilter();
		networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		// Without this guard, a second resume without a pause would register the same receiver
		// twice.
		if (!receiverRegistered) {
			registerReceiver(networkReceiver, networkFilter);
			receiverRegistered = true;
		}
	}

	/**
	 * Clears the old streaming info and lists. Without a network it shows a dialog whose button
	 * finishes the activity; with one it starts the chain by requesting host information.
	 */
	public void startStreaming() {
		shineView.startAnimation(progressAnim);

		streamingInfo = new PPStreamingInfo();
		deviceParameters = new ArrayList<PPDeviceParameterModel>();
		connectionSettings = new ArrayList<PPConnectionSettingsModel>();
		if(!VirtuosoUtils.isNetworkAvailable()) {
			showCommError();
		} else {
			connectionManager.requestHostInformation(TAG, deviceId, null);
		}
	}
    
    private void setupIcon() {
		TextView iconCameraName = (TextView) findViewById(R.id.iv_camera_name);
		iconCameraName.setTypeface(PPApp.iconTypeface);
		 
		// Sets a glyph from the icon typeface applied above.
		iconCameraName.setText("\uea15");
	}

    /**
     * Acts only when the button shows the "done" label, which command 11 sets. It puts back the
     * "option" label and the dim alpha of 0.4.
     */
    private void resetOptionButton() {
    	String done = PPApp.appContext.getString(R.string.option_camera_btn_done);
    	String option = PPApp.appContext.getString(R.string.option_camera_btn_option);
    	
        if((optionButton.getText() != null) && (optionButton.getText().equals(done))) {
        	optionButton.setText(option);
        	optionButton.setAlpha(0.4f);
        }
    }

	View.OnClickListener clickListener = new View.OnClickListener() {
    	public void onClick(View p_v) {
    			int getResId = p_v.getId();
    			switch(getResId) {
    			case R.id.layout_camera_back:
    				onBackPressed();
    				break;

    			case R.id.btn_camera_option:
    				// The same button toggles the panel: while the panel is visible it queues 10
    				// to close it, otherwise 11 to open it.
    				if( optionsLayout.getVisibility() == View.VISIBLE) {
    					sendCommand(10);
    				} else {
        				sendCommand(11);
    				}
    				break;
    				
    			case R.id.layout_camera_name:
    				focusCameraName();
    				break;

    			case R.id.camera_name:
    				focusCameraName();
    				break;

    			default:
    				break;
    			}
    		}
    };

    /**
     * Puts the cursor after the last character, then forces the soft keyboard open.
     */
    private void focusCameraName() {
    	cameraNameEdit.requestFocus();
    	cameraNameEdit.setSelection(cameraNameEdit.length());
    	((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE))).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    private void sendCommand(int cmd) {
    	// Each call builds a new Message; the field keeps only the last one.
    	pendingMessage = Message.obtain();
    	pendingMessage.what = cmd;
    	messageHandler.sendMessage(pendingMessage);
    }
    
	// Auto Set the Name
	public void setupEditorListener() {
		cameraNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Fires on the Enter key or on the IME Done action. Returning false lets the
				// default editor handling run as well.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					cameraNameEdit.clearFocus();
					editedDescription = cameraNameEdit.getText().toString();
					
					// The rename is sent even when the text is unchanged.
					sendRenameRequest();
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken() , 0);
				}
				return false;
			}
		});
	}

	/**
	 * Releases any earlier player, then scans the device parameters for the entry whose id equals
	 * deviceId. It takes the "ipc.highVideoUrl" value as the path and sets the four feature flags
	 * from their parameters. For example, "ipc.zoomSupport" = "1" sets zoomSupported to true, and
	 * "0" sets it to false.
	 */
	private void setupPlayer() {
		if (cameraPlayer != null) {
			cameraPlayer.release();
			cameraPlayer = null;
		}

		String mPath = null;
		deviceParameters = deviceManager.getDeviceParameters();
		for (PPDeviceParameterModel dpm : deviceParameters) {
			if(dpm.getDeviceId().equals(deviceId)) {
				List<PPDeviceParameterInfoModel> infoModelList = dpm.getDeviceParametersInfoModel();
				for(PPDeviceParameterInfoModel dpim : infoModelList) {
					if(dpim.getName().equals("ipc.highVideoUrl")) {
						mPath = dpim.getValue();
					}
					if(dpim.getName().equals("ipc.zoomSupport")) {
						// A value that is not a number throws NumberFormatException here; the 162
						// branch that calls setupPlayer catches it.
						int value = Integer.parseInt(dpim.getValue());
						zoomSupported = (value == 1) ? true : false;
					}
					if(dpim.getName().equals("ipc.ptSupport")) {
						int value = Integer.parseInt(dpim.getValue());
						ptSupported = (value == 1) ? true : false;
					}
					if(dpim.getName().equals("ipc.talkSupport")) {
						int value = Integer.parseInt(dpim.getValue());
						talkSupported = (value == 1) ? true : false;
					}
					if(dpim.getName().equals("ipc.audioSupport")) {
						int value = Integer.parseInt(dpim.getValue());
						audioSupported = (value == 1) ? true : false;
					}
				}
				// Only the first matching device is read.
				break;
			}
		}
		
		// Always true here, because the old player was released at the top. If no device matched,
		// mPath is still null when it is passed to play.
		if (cameraPlayer == null) {
			cameraPlayer = new CameraPlayer(PPAmtkIPCameraViewerActivity.this, this);
			cameraPlayer.prepare();
			
			cameraPlayer.play(mPath);
		}
	}

	private void releasePlayer() {
		if (cameraPlayer != null) {
			cameraPlayer.release();
			cameraPlayer = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		connectionManager.unregisterHandler(TAG);
		deviceManager.unregisterHandler(TAG);
		userSession.unregisterHandler(TAG);
		settingsManager.unregisterHandler(TAG);
		
		try {
			if (receiverRegistered) {
				unregisterReceiver(networkReceiver);
				receiverRegistered = false;
			}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}

		// Removes queued runnables and messages whose token is TAG, which includes the delayed
		// restart posted by onFailed.
		messageHandler.removeCallbacksAndMessages(TAG);

		releasePlayer();

		// Cleared so that a failure after the next resume can schedule a restart again.
		engineErrorPending = false;
	}
	
	@Override
	public void onDestroy() {
		viewerActive = false;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity first; then the running mark is cleared, the
		// player is released and the progress panel is hidden through state 10.
		super.onBackPressed();
		
		PPApp.dataStore.setViewerRunning(false);
		PPApp.dataStore.setViewerRunning(false);

		releasePlayer();
		
		updateProgress(10);
		
		viewerActive = false;
	}
	
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the sticky broadcast that Android delivers at registration, so a resume alone
			// does not trigger a reconnect.
			if (!isInitialStickyBroadcast()) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null) {
					// connected to the internet
					requestStreamingSession();
					
					Toast.makeText(PPAmtkIPCameraViewerActivity.this.context, "Network Connected", Toast.LENGTH_SHORT).show();
					AppLogger.logDebug(TAG, "Network Connected");
				} else {
					Toast.makeText(PPAmtkIPCameraViewerActivity.this.context, "Network Disconnected", Toast.LENGTH_SHORT).show();
			        AppLogger.logDebug(TAG, "Network Disconnected");
					// State 8 shows the no-network text and sets the bar to 0.
					updateProgress(8);
					if (cameraPlayer != null) {
						cameraPlayer.release();
						cameraPlayer = null;
					}
					
			        ViewGroup mContainer = (ViewGroup)findViewById(R.id.surfaceview);
			        // Removes the container's second child if there is one; the first child stays.
			        if (mContainer.getChildAt(1) != null) {
			        	mContainer.removeViewAt(1);
			        }
				}
			}
		}
	};
	
   
	/**
	 * Moves the progress panel through the playback states. 0 is contacting the server, 1
	 * connecting the camera, 4 setting up the player, 6 starting the player, 7 done, 8 no network
	 * and 10 hidden. For example, 0, 1, 6 and then 7 set the bar to 0, 10, 20 and then 100.
	 */
	private void updateProgress(int progress) {
		progressState = progress;

		playProgressLayout = (ViewGroup) findViewById(R.id.lay_playProgress);
		Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
		m_btnContinueWatching.setVisibility(View.GONE);
		TextView tv_Progress = (TextView) playProgressLayout.findViewById(R.id.tv_playProgress);
		
		// Any update hides the disconnection layout.
		if(disconnectionLayout.getVisibility() == View.VISIBLE) {
			disconnectionLayout.setVisibility(View.GONE);
		}

		switch(progress) {
		case 0:
			// Only states 0, 1 and 8 make the panel visible; states 4 and 6 change only the text
			// and the bar.
			playProgressLayout.setVisibility(View.VISIBLE);
			tv_Progress.setText(getString(R.string.state_contacting_server));
			if(progressBar != null) {
				progressValue = 0;
				progressBar.setProgress(progressValue);
			}
			
			resetOptionButton();
				
			break;
			
		case 1:
			playProgressLayout.setVisibility(View.VISIBLE);
			tv_Progress.setText(getString(R.string.state_connecting_camera));
			if(progressBar != null) {
				progressBar.setProgress(progressValue += 10);
			}
			break;

		case 4:
			tv_Progress.setText(getString(R.string.state_setup_player));
			if(progressBar != null) {
				progressBar.setProgress(progressValue += 10);
			}
			break;

		case 6:
			tv_Progress.setText(getString(R.string.state_start_player));
			if(progressBar != null) {
				progressBar.setProgress(progressValue += 10);
			}
			break;

		case 8:
			playProgressLayout.setVisibility(View.VISIBLE);
			tv_Progress.setText(getString(R.string.text_state_no_network));
			if(progressBar != null) {
				progressBar.setProgress(0);
			}
	
			break;
	
		case 7:
			if(progressBar != null) {
				progressBar.setProgress(100);
			}
			playProgressLayout.setVisibility(View.GONE);
			// finishProgress sees the 7 stored above, so its branch runs here too.
			finishProgress();
			sendCommand(62);
			break;
	
		case 10:
			playProgressLayout.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Hides the continue button and the panel, and queues 62 to show the option button, but only
	 * when the stored state is 7.
	 */
	private void finishProgress() {
		if(progressState == 7) {	
			playProgressLayout = (ViewGroup) findViewById(R.id.lay_playProgress);
			
			Button m_btnContinueWatching = (Button) playProgressLayout.findViewById(R.id.btn_continue_watching);
			m_btnContinueWatching.setVisibility(View.GONE);	
	
			sendCommand(62);
			playProgressLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent m_MotionEvent) {		
		return super.dispatchTouchEvent(m_MotionEvent);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/* RequestCallback implementation */

	@Override
	public void onRequestSuccess(int reqID, int arg1, int arg2, Object result, String tag) {
		// Each success starts the next request in the chain: 102 leads to 601, 601 to the
		// user-info request, 121 to the device-parameter request, and 162 builds the player.
		switch (reqID) {
		case 601:
			CommonDialogs.hideProgressDialog();

			AppLogger.logDebug(TAG, "REQ_GET_STREAMING_SESSION_VIEWER SUCCESS");
			try {
				updateProgress(1);
				// The panel reaches state 1 before user info is requested, and the options panel
				// is hidden after the request.
				userSession.requestUserInfo(TAG, null, null);

				optionsLayout.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 121:
			AppLogger.logDebug(TAG, "REQ_USER_INFO SUCCESS");
			deviceManager.requestDeviceParameters(TAG, deviceId);
			break;

		case 102:
			connectionSettings = connectionManager.getConnectionSettings();
			for(int k = 0; k < connectionSettings.size(); k++) {
				for(int l = 0; l < connectionSettings.get(k).getServerInformation().size(); l++) {
					if(((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getType().equals("deviceio")) {
						String sSSLDeviceIo;
						if(((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getSsl().equalsIgnoreCase("true")) {
							sSSLDeviceIo = "true";
							deviceIoUrl = "https://" + ((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getHost();
						} else {
							sSSLDeviceIo = "false";
							deviceIoUrl = "http://" + ((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getHost();
						}
						deviceIoPort = ((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getPort();

						PPApp.dataStore.setDeviceIoHost(deviceIoUrl);
						PPApp.dataStore.setDeviceIoPort(deviceIoPort);
						PPApp.dataStore.setDeviceIoSsl(sSSLDeviceIo);

						AppLogger.logDebug(TAG, "device io,  sHostName = " + deviceIoUrl);
						AppLogger.logDebug(TAG, "device io,  sPortNum = " + deviceIoPort);
						AppLogger.logDebug(TAG, "device io,  sSSL = " + sSSLDeviceIo);
					}
					if(((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getType().equals("streaming")) {
						if(((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getSsl().equalsIgnoreCase("true")) {
							streamingUrl = "https://" + ((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getHost();
						}
						else {
							streamingUrl = "http://" + ((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getHost();
						}
						streamingPort = ((PPServerInformationModel) connectionSettings.get(k).getServerInformation().get(l)).getPort();

						AppLogger.logDebug("PPVideoCallViewer", "Streaming,  HostStreaming = " + streamingUrl);
						AppLogger.logDebug("PPVideoCallViewer", "Streaming,  PortStreaming  = " + streamingPort);						
					}
				}
			}

            // Resets the bar to state 0 before asking for the streaming session.
            updateProgress(0);
			requestStreamingSession();
			
			AppLogger.logDebug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");
			break;

		case 122:
			AppLogger.logDebug(TAG, "REQ_UPDATE_USER_INFO_SUCCESS");
			break;

		case 162:
			try {
				// If setupPlayer throws, the exception is printed and the progress dialog stays
				// up, because hiding it comes after this call.
				setupPlayer();

				AppLogger.logDebug(TAG, "REQ_GET_DEVICE_PROPERTY SUCCESS");
				
				CommonDialogs.hideProgressDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 154:
			AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_DEVICE");
			break;

		case 161:
			AppLogger.logDebug(TAG, "REQ_PUT_DEVICE_PROPERTY_SUCCESS");
			break;

		case 200:
			try {
				AppLogger.logDebug(TAG, "REQ_GET_SYSTEM_PROPERTY SUCCESS");
				// A system-property success fetches the device parameters again.
				deviceManager.requestDeviceParameters(TAG, deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 170:
			// Request 170 leads to a device-property request on success and on failure alike.
			deviceManager.requestDeviceProperties(TAG, deviceId);
			break;

		default:
			break;
		}
	}

	@Override
	public void onRequestFailure(int reqID, int arg1, int arg2, Object result, String tag) {
		// A message with the same fields, used only by showErrorMessage and recycled at the end.
		Message msg = responseHandler.obtainMessage(reqID, arg1, arg2, result);

		switch (reqID) {
		case 601:
			CommonDialogs.hideProgressDialog();

			if(result != null) {
				if(result.equals(getString(R.string.wrong_api_key))) {
					// On a wrong-API-key reply, the sign-in screen is opened and this viewer
					// finishes.
					Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
					startActivity(i);
					finish();
				}
			}

			AppLogger.logError(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR");
			// arg2 values of -2, -5 and -7 are logged as connection errors.
			if ((arg2 == -2 || arg2 == -5 || arg2 == -7)){
				AppLogger.logError(TAG, "REQ_GET_STREAMING_SESSION_VIEWER ERROR_CONNECTION");
			}

			break;

		case 121:
			CommonDialogs.hideProgressDialog();

			AppLogger.logError(TAG, "REQ_USER_INFO ERROR");
			if ((arg2 == -2 || arg2 == -5 || arg2 == -7)){
				AppLogger.logError(TAG, "REQ_USER_INFO ERROR_CONNECTION");
			}

			break;

		case 102:
			AppLogger.logDebug(TAG, "REQ_GET_HOST_INFORMATION ERROR");
			break;

		case 122:
			try {
				if(result == null) {
					CommonDialogs.showErrorDialog(context, 4);
				} else {
					if(result.equals("Wrong API key")) {
						Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					} else {
						CommonDialogs.showErrorMessage(context, msg);

						if (arg2 == -5){
							AppLogger.logError(TAG, "REQ_UPDATE_USER_INFO_ERROR");
						}
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 162:
			try {
				CommonDialogs.hideProgressDialog();
				
				if(result != null) {
					if(result.equals(getString(R.string.wrong_api_key))) {
						Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					}
				}

				AppLogger.logError(TAG, "REQ_DEVICE_PROPERTY ERROR");
				if ((arg2 == -2 || arg2 == -5 || arg2 == -7)){
					AppLogger.logError(TAG, "REQ_DEVICE_PROPERTY ERROR_CONNECTION");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 161:
			try {
				if(result == null) {
					CommonDialogs.showErrorDialog(context, 4);
				} else {
					if(result.equals("Wrong API key")) {
						Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					} else {
						CommonDialogs.showErrorMessage(context, msg);

						if (arg2 == -5){
							AppLogger.logError(TAG, "REQ_PUT_DEVICE_PROPERTY_ERROR");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case 154:
			AppLogger.logError(TAG, "REQ_PUT_UPDATE_DEVICE ERROR");
			break;

		case 200:
			try {
				CommonDialogs.hideProgressDialog();

				if(result != null) {
					if(result.equals(getString(R.string.wrong_api_key))) {
						Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
						startActivity(i);
						finish();
					}
				}
				
				AppLogger.logError(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR");
				if ((arg2 == -2 || arg2 == -5 || arg2 == -7)){
					AppLogger.logError(TAG, "REQ_GET_SYSTEM_PROPERTY ERROR_CONNECTION");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 170:
			deviceManager.requestDeviceProperties(TAG, deviceId);
			break;

		default:
			break;
		}

		msg.recycle();
	}

	@Override
	public void onEmpty() {
		// onEmpty ends the connection sequence: the shine is hidden, state 7 completes the bar,
		// and the failure guard is cleared.
		shineView.setVisibility(View.GONE);
		
		updateProgress(7);
		engineErrorPending = false;
	}

	@Override
	public void onEmptyFor(String id) {
		// Shows the id as a toast and releases the player.
		Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
		releasePlayer();
	}

	@Override
	public void onFailed(String id) {
		// Only the first failure since the guard was last cleared does anything. The option button
		// is hidden at once with 61, and the restart runs 3000 ms later by uptime clock.
		if(!engineErrorPending) {
			engineErrorPending = true;

			// The runnable is posted on messageHandler with TAG as its token, so onPause removes
			// it and the next resume starts streaming again.
			Handler mHandler = messageHandler;
			mHandler.postAtTime(new Runnable() {
	            @Override
	            public void run() {
	    			if (cameraPlayer != null) {
	    				cameraPlayer.release();
	    				cameraPlayer = null;
	    			}

			        ViewGroup mContainer = (ViewGroup)findViewById(R.id.surfaceview);
			        if (mContainer.getChildAt(1) != null) {
			        	mContainer.removeViewAt(1);
			        }
			
					AppLogger.logDebug(TAG, "onPlayerEngineError Runnable");
					// Command 5 runs startStreaming, which begins the whole chain again from host
					// information.
					sendCommand(5);
	            }
	        }, TAG, SystemClock.uptimeMillis() + 3000);
			
			sendCommand(61);
		}
	}

	@Override
	public void onCancelled(String id) {
	}

	@Override
	public void onLoaded() {
		// Releases the player when this callback arrives.
		releasePlayer();
	}

	@Override
	public void onLoadedItem(String id) {
		// Moves the panel to state 6, "start player".
		updateProgress(6);
	}

	private void showCommError() {
		// The dialog's only button finishes the activity.
		DialogHelper.createTextDialog(this, R.string.dismiss, getString(R.string.communication_error), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
	}

	/**
	 * Builds the session request from the streaming host and port, the stored API key, the device
	 * id and TAG, and sends it as request 601. Any exception is printed and no request is sent.
	 */
	private void requestStreamingSession() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("HostName", streamingUrl);
			jsonObj.put("Port", streamingPort);
			jsonObj.put("UserKey", PPApp.dataStore.getApiKey());
			jsonObj.put("deviceId", deviceId);
			jsonObj.put("TAG", TAG);

			requestSender.getRequest(601, jsonObj, streamingInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends request 154: the key and device id go in the first object and the new "desc" in the
	 * second. The request is sent even if building the JSON threw.
	 */
	private void sendRenameRequest() {
		JSONObject jsonObj = new JSONObject();
		JSONObject jsonObjDevice = new JSONObject();
		
		try {
			jsonObj.put("UserKey", PPApp.dataStore.getApiKey());
			jsonObj.put("deviceId", deviceId);			
			jsonObjDevice.put("desc", editedDescription);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		requestSender.putRequest(154, jsonObj, jsonObjDevice);
	}


	/**
	 * Carries out the screen's commands: 10 closes and 11 opens the options, 5 starts the stream
	 * again after the player failed, 61 hides the option button while there is no picture and 62
	 * shows it once the stream plays.
	 */
	private static class ViewerMessageHandler extends WeakOwnerHandler<PPAmtkIPCameraViewerActivity> {

		/**
		 * The handler holds its owner through WeakOwnerHandler, so a queued message does not keep
		 * the activity alive.
		 */
		ViewerMessageHandler(PPAmtkIPCameraViewerActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PPAmtkIPCameraViewerActivity owner = getOwner();
			// Messages that arrive after the owner is gone are dropped.
			if (owner == null) {
				return;
			}
			switch (msg.what) {
			case 5:
				owner.startStreaming();
				break;
			case 10:
				owner.optionsLayout.setVisibility(View.GONE);
				owner.resetOptionButton();
				break;
			case 11:
				owner.optionsLayout.setVisibility(View.VISIBLE);
				owner.optionButton.setText(R.string.option_camera_btn_done);
				owner.optionButton.setAlpha(1.0f);
				break;
			case 61:
				owner.optionButton.setVisibility(View.INVISIBLE);
				break;
			case 62:
				owner.optionButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}
}
