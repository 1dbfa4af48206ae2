/*
 * Runs this phone as a networked camera. onCreate loads default settings into the static
 * deviceCommand, connects a paired robot mount if one exists, and starts a registration chain;
 * onRequestSuccess moves it forward by request id until a streaming connection opens. The camera
 * exists only between onResume and onPause: startCamera picks the camera2 or the legacy preview,
 * feeds frames to a MotionDetector, and arms recording after a countdown, and finished clips go to
 * UploadController. Every setting change, whether a default, one of the screen's buttons or a
 * streaming message, goes through deviceCommand.parseDataFromJson into commandListener, which
 * applies it and reports it through streamSocket. controller and motionDetector are null while
 * paused, so the handlers check both before using them.
 */
package com.ixrovik.presencepro.views.camera;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.camera.Camera1Preview;
import com.ixrovik.presencepro.camera.Camera2Preview;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.CameraUtils;
import com.ixrovik.presencepro.interfaces.BooleanStateListener;
import com.ixrovik.presencepro.interfaces.CameraController;
import com.ixrovik.presencepro.interfaces.PlaybackListener;
import com.ixrovik.presencepro.motion.MotionDetector;
import com.ixrovik.presencepro.robot.KubiController;
import com.ixrovik.presencepro.robot.RobotController;
import com.ixrovik.presencepro.robot.RobotDevice;
import com.ixrovik.presencepro.robot.RobotScanCallback;
import com.ixrovik.presencepro.robot.VantagePoint;
import com.ixrovik.presencepro.views.camera.upload.UploadController;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.device.ConnectionManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.PPGetServerModel;
import com.ixrovik.virtuoso.models.PPStreamingInfo;
import com.ixrovik.virtuoso.network.RequestSender;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * This phone used as a camera: preview, motion detection, recording and upload.
 */
public class PPLocalCameraActivity extends Activity implements ResponseListener, CameraController.FrameListener {
	private static final String TAG = PPLocalCameraActivity.class.getSimpleName();

	/** The size frames are taken and clips recorded at. */
	private static final int FRAME_WIDTH = 320;
	/**
	 * Both sizes go to the camera controller, which may pick another size. The motion detector is
	 * given the controller's own getWidth and getHeight, not these values.
	 */
	private static final int FRAME_HEIGHT = 240;

	/** The camera's settings as the viewers last set them. */
	public static PPDeviceCommand deviceCommand = new PPDeviceCommand(true);

	private final ResponseHandler responseHandler = new ResponseHandler(this);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PPDeviceManager deviceManager;
	private ConnectionManager connectionManager;
	private RequestSender requestSender;
	private final PPStreamingInfo streamingInfo = new PPStreamingInfo();
	/**
	 * Replaced in connectStreaming each time the streaming connection is opened. Until then, calls
	 * made through this field use the instance built here.
	 */
	private a.a.a.d streamSocket = new a.a.a.d();

	private ViewGroup previewContainer;
	private RelativeLayout motionOverlay;
	private TextView cameraNameText;
	private TextView statusText;
	private TextView motionStatusText;
	private Button motionButton;

	private CameraController controller;
	private MotionDetector motionDetector;
	private UploadController uploadController;
	/**
	 * Null when no robot is paired. Every robot command checks for null and throws the command
	 * away instead.
	 */
	private RobotController robot;

	/**
	 * Seconds still to show in the arming countdown. countDownTick decrements it once per second
	 * on the main thread.
	 */
	private int countDownLeft = 0;
	/** When the clip a viewer asked for started (0 when none): its length, not the motion detector's. */
	private long clipStartTime = 0;
	/**
	 * The last privacy text a command set. getAllParameters reports it, and it is null until a
	 * command sets it.
	 */
	private String privacyText = null;
	/**
	 * Kept here, not in the detector, because startCamera builds a new MotionDetector on every
	 * resume and must pass the setting on.
	 */
	private boolean recordLimitDisabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_camera);

		// The views are looked up before deviceCommand is parsed. Parsing the defaults already
		// runs handlers that write to cameraNameText and motionStatusText.
		previewContainer = (ViewGroup) findViewById(R.id.local_camera_preview);
		motionOverlay = (RelativeLayout) findViewById(R.id.local_camera_motion_overlay);
		cameraNameText = (TextView) findViewById(R.id.local_camera_name);
		statusText = (TextView) findViewById(R.id.local_camera_status);
		motionStatusText = (TextView) findViewById(R.id.local_camera_motion_status);
		motionButton = (Button) findViewById(R.id.local_camera_motion_button);

		// Every caller opens this screen with STATE 1 (camera); desc names the camera.
		String description = getIntent().getStringExtra("desc");

		// The camera starts from its default settings, which registration also sends (500).
		deviceCommand = new PPDeviceCommand(true);
		// The listener is set before the defaults are parsed so they pass through commandListener.
		// controller and motionDetector are still null here, so the handlers only update views and
		// report.
		deviceCommand.setCommandListner(commandListener);
		JSONObject defaults = new JSONObject();
		defaults.put("params", CameraUtils.getDefaultParameters(this));
		deviceCommand.parseDataFromJson(defaults);
		if (description != null && !description.isEmpty()) {
			JSONObject naming = new JSONObject();
			naming.put("cameraName", description);
			// Parsed after the defaults, so the name passed in replaces any default camera name.
			deviceCommand.parseDataFromJson(naming);
		}

		motionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the setting: the current motion status 1 sends 0, and any other value
				// sends 1. The change then reaches commandListener.motionStatus just as a viewer's
				// command would.
				setParameter("motionStatus", deviceCommand.getMotionStatus() == 1 ? 0 : 1);
			}
		});
		findViewById(R.id.local_camera_switch_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle for the camera choice. commandListener.selectedCamera then restarts
				// the camera with the new choice.
				setParameter("selectedCamera", deviceCommand.getSelectedCamera() == 1 ? 0 : 1);
			}
		});

		PPApp.dataStore.setCameraRunning(true);
		uploadController = new UploadController(this);
		requestSender = new RequestSender(responseHandler);
		deviceManager = PPDeviceManager.getInstance();
		connectionManager = ConnectionManager.getInstance();
		// Both managers deliver to responseHandler under TAG. onDestroy unregisters that same tag.
		deviceManager.registerHandler(responseHandler, TAG);
		connectionManager.registerHandler(responseHandler, TAG);

		// The robot mount the robot list paired carries this camera: viewers steer it.
		BluetoothDevice robotDevice = PPApp.dataStore.isRobotPaired() ? PPApp.dataStore.getRobotDevice() : null;
		if (robotDevice != null) {
			// The callback is set on the shared KubiController before RobotController starts, so
			// the first status change already reports robotConnectionStatus.
			KubiController.getInstance(true).setCallback(robotCallback);
			robot = new RobotController(KubiController.getInstance(true), robotDevice);
			robot.start(this);
		}

		statusText.setText(R.string.local_camera_registering);
		// Registration runs only once per onCreate. Its later steps are driven by
		// onRequestSuccess.
		deviceManager.requestQrDeviceCreate(TAG, "23", "N", deviceCommand.getCameraName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is rebuilt on each resume and torn down on each pause, so no camera or
		// preview is held while the screen is in the background.
		startCamera();
	}

	@Override
	protected void onPause() {
		stopCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears countDownTick and any other pending posts so nothing runs against the destroyed
		// views.
		mainHandler.removeCallbacksAndMessages(null);
		deviceManager.unregisterHandler(TAG);
		connectionManager.unregisterHandler(TAG);
		requestSender.shutdown();
		uploadController.stop();
		streamSocket.b();
		// Detaches the listener from the static deviceCommand so later commands no longer reach
		// this finished screen.
		deviceCommand.setCommandListner(null);
		if (robot != null) {
			robot.disconnect();
			KubiController.getInstance(true).release();
		}
		// The running flag is cleared only when the screen is really leaving, not when it is
		// destroyed to be recreated.
		if (isFinishing()) {
			PPApp.dataStore.setCameraRunning(false);
		}
		super.onDestroy();
	}

	// -------------------------------------------------
	// Camera
	// -------------------------------------------------

	/**
	 * The camera2 path converts frames with the compiled RenderScript resource yuv2rgb; without it,
	 * or on a phone whose camera2 support is not full, the legacy camera runs.
	 */
	private boolean canUseCamera2() {
		// getIdentifier returns 0 when no raw resource of that name exists, which selects the
		// legacy camera.
		if (Build.VERSION.SDK_INT < 22 || getResources().getIdentifier("yuv2rgb", "raw", getPackageName()) == 0) {
			return false;
		}
		try {
			// Any RuntimeException thrown while checking camera2 support also falls back to the
			// legacy camera.
			return Camera2Preview.isCamera2Supported(this);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private void startCamera() {
		// Clears any surface left by a previous start so preview views do not stack up.
		previewContainer.removeAllViews();

		if (canUseCamera2()) {
			GLSurfaceView glView = new GLSurfaceView(this);
			previewContainer.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// On the camera2 path the preview draws into the GLSurfaceView added here.
			// Camera1Preview receives the container and handles its own view.
			controller = new Camera2Preview(this, FRAME_WIDTH, FRAME_HEIGHT, this, glView);
		} else {
			controller = new Camera1Preview(this, previewContainer, FRAME_WIDTH, FRAME_HEIGHT, this);
		}

		motionDetector = new MotionDetector(this, motionOverlay, playbackListener, controller);
		motionDetector.setFrameSize(new Point(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		motionDetector.setImageWidth(controller.getWidth());
		motionDetector.setImageHeight(controller.getHeight());
		// Any selected value other than 1 counts as the front camera. The same test decides below
		// whether the preview is flipped.
		motionDetector.setFrontCamera(deviceCommand.getSelectedCamera() != 1);
		motionDetector.setMaxRecordTime(deviceCommand.getMotionRecordSeconds());
		motionDetector.setRecordLimitDisabled(recordLimitDisabled);
		motionDetector.setAlarmCallback(alarmCallback);

		controller.startBackgroundThread();
		// A non-zero result stops the start here, with only the unavailable status shown. Preview,
		// torch and motion detection are not started.
		if (controller.openCamera(deviceCommand.getSelectedCamera()) != 0) {
			statusText.setText(R.string.local_camera_unavailable);
			return;
		}
		controller.resume();
		controller.startPreview();
		if (deviceCommand.getSelectedCamera() != 1) {
			controller.flipCamera();
		}
		if (deviceCommand.getFlashOn() == 1) {
			controller.setTorch(true);
		}

		// Recording is armed through the countdown, not right away, so the first motion clip waits
		// motionCountDownTime seconds.
		if (deviceCommand.getMotionStatus() == 1) {
			startMotionDetection();
		} else {
			showMotionStatus(getString(R.string.local_camera_motion_off));
		}
	}

	private void stopCamera() {
		// Removed first so no pending tick arms the detector that is about to be dropped.
		mainHandler.removeCallbacks(countDownTick);

		if (motionDetector != null) {
			// The detector is stopped and its alarm released before the camera, so nothing is left
			// sounding or recording once the camera is gone.
			motionDetector.halt();
			motionDetector.cancelAlarmTimers();
			motionDetector.releaseAlarm();
			motionDetector = null;
		}

		if (controller != null) {
			controller.pause();
			controller.release();
			controller.stopBackgroundThread();
			// Nulled so the handlers and frame callbacks see that no camera is running until the
			// next startCamera.
			controller = null;
		}

		previewContainer.removeAllViews();
	}

	/**
	 * Starts the preview again, as after a clip has been uploaded.
	 */
	public void restartPlayer() {
		// Does nothing while paused or when the camera could not be opened.
		if (controller != null && !controller.isCameraClosed()) {
			controller.startPreview();
		}
	}

	// -------------------------------------------------
	// Motion
	// -------------------------------------------------

	private void startMotionDetection() {
		if (motionDetector == null) {
			return;
		}
		// Reads sensitivity and record length from deviceCommand each time, so values set while
		// detection was off take effect now.
		motionDetector.setSensitivity(deviceCommand.getMotionSensitivity(), deviceCommand.getAudioDetectionStatus());
		motionDetector.setMaxRecordTime(deviceCommand.getMotionRecordSeconds());
		startMotionCountDown();
	}

	private void stopMotionDetection() {
		mainHandler.removeCallbacks(countDownTick);
		if (motionDetector != null) {
			// stopDetection is used here rather than halt, and the detector stays in place, so
			// detection can start again without rebuilding the camera.
			motionDetector.stopDetection();
			motionDetector.cancelAlarmTimers();
			motionDetector.releaseAlarm();
		}
		showMotionStatus(getString(R.string.local_camera_motion_off));
	}

	/**
	 * Recording is armed again once the countdown (motionCountDownTime seconds) has run out, as
	 * when detection is switched on and after each clip's upload.
	 */
	public void startMotionCountDown() {
		// Removes a running countdown first so two tick chains never run at once.
		mainHandler.removeCallbacks(countDownTick);
		if (motionDetector == null) {
			return;
		}
		// Clears the uploading flag even when motion is off, so the detector is not stuck
		// uploading after an upload finishes.
		motionDetector.setUploading(false);

		if (deviceCommand.getMotionStatus() != 1) {
			return;
		}
		countDownLeft = deviceCommand.getMotionCountDownTime();
		// The first tick runs at once. With motionCountDownTime 3 the status shows 3, then 2, then
		// 1 one second apart, and recording is armed on the fourth tick, 3 seconds after the
		// start. A value of 0 or below arms it immediately.
		countDownTick.run();
	}

	private final Runnable countDownTick = new Runnable() {
		@Override
		public void run() {
			// The detector can be dropped by stopCamera between posted ticks.
			if (motionDetector == null) {
				return;
			}
			if (countDownLeft <= 0) {
				motionDetector.setRecordingEnabled(true);
				showMotionStatus(getString(R.string.local_camera_motion_armed));
				return;
			}
			showMotionStatus(getString(R.string.local_camera_motion_countdown, countDownLeft));
			countDownLeft--;
			mainHandler.postDelayed(this, 1000);
		}
	};

	private void showMotionStatus(String text) {
		motionStatusText.setText(text);
		motionButton.setText(deviceCommand.getMotionStatus() == 1 ? R.string.local_camera_motion_stop : R.string.local_camera_motion_start);
	}

	/**
	 * What the motion detector reports: onReady a recording started, onError the thumbnail is
	 * written, onEvent the clip is done, onSeek the alarm sounds.
	 */
	private final PlaybackListener playbackListener = new PlaybackListener() {
		@Override
		public void onReady() {
			showMotionStatus(getString(R.string.local_camera_motion_recording));
			// The alarm sounds only when motionActivatedAlarm is non-zero.
			if (motionDetector != null && deviceCommand.getMotionActivatedAlarm() != 0) {
				motionDetector.triggerAlarm();
			}
		}

		@Override
		public void onError(String thumbPath) {
			uploadController.setThumbPath(thumbPath);
		}

		@Override
		public void onEvent(final String thumbPath, final String videoPath, final int seconds) {
			// Run on the UI thread because it updates the status text.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showMotionStatus(getString(R.string.local_camera_motion_uploading));
					// A clip started by recordStreamStatus is measured from clipStartTime: started
					// 12,500 ms earlier gives 12, because the division drops the remainder. Any
					// other clip uses the detector's own seconds.
					int length = clipStartTime != 0 ? (int) ((System.currentTimeMillis() - clipStartTime) / 1000L) : seconds;
					// Reset so the next motion-triggered clip goes back to the detector's length.
					clipStartTime = 0;
					uploadController.startUpload(thumbPath, videoPath, length);
				}
			});
		}

		@Override
		public void onPause() {
			AppLogger.logDebug(TAG, "Recording checks started");
		}

		@Override
		public void onStop() {
			AppLogger.logDebug(TAG, "Motion goes on");
		}

		@Override
		public void onComplete() {
			AppLogger.logDebug(TAG, "No more motion");
		}

		@Override
		public void onSeek() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showMotionStatus(getString(R.string.local_camera_motion_alarm));
				}
			});
		}
	};

	private final BooleanStateListener alarmCallback = new BooleanStateListener() {
		@Override
		public void onStateChanged(boolean isActive) {
			AppLogger.logDebug(TAG, "Alarm done: " + isActive);
		}
	};

	// -------------------------------------------------
	// Frames
	// -------------------------------------------------

	@Override
	public void onFrameStart() {
		// View.post runs the update on the UI thread.
		statusText.post(new Runnable() {
			@Override
			public void run() {
				if (!streamSocket.a()) {
					statusText.setText(R.string.local_camera_on);
				}
			}
		});
	}

	@Override
	public void onTextureUpdated(SurfaceTexture surface) {
		// The controller is captured once so the frame listener keeps redrawing the controller the
		// texture was made for, even if the field changes later.
		final CameraController current = controller;
		if (current == null) {
			return;
		}
		surface.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture st) {
				current.requestRedraw();
			}
		});
		current.setPreviewTexture(surface);
		current.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data) {
		if (motionDetector != null) {
			motionDetector.onPreviewFrame(data);
		}
	}

	@Override
	public void onPixelsReady(int[] pixels) {
		// The field is read once so the null check and the call act on the same detector, even if
		// stopCamera nulls the field in between.
		MotionDetector detector = motionDetector;
		if (detector != null) {
			detector.onPreviewFrame(pixels);
		}
	}

	@Override
	public void onRawFrame(byte[] data) {
		uploadController.uploadPicture(data);
	}

	// -------------------------------------------------
	// Registration and streaming
	// -------------------------------------------------

	private String getLocalDeviceId() {
		// The id is stored per user. Case 150 stores it as the device UUID, "::" and the user id,
		// so UUID "U" and user 7 give "U::7".
		return PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId());
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Each success starts the next step. 150 stores the token and device id and connects the
		// device. 102 asks for the gateway config. 500 asks for a streaming server. 104 asks for
		// streaming info into streamingInfo. 601 opens the streaming connection.
		switch (reqid) {
			case 150:
				PPDeviceRegistrationInfoModel info = deviceManager.getRegistrationInfo();
				PPApp.dataStore.setEspToken(info.sAuthToken);
				PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), VirtuosoUtils.getDeviceUuid(this) + "::" + PPApp.dataStore.getUserId());
				PPApp.dataStore.setDeviceRegistered(true);
				connectionManager.connectDevice(TAG, getLocalDeviceId(), null);
				break;
			case 102:
				deviceManager.requestGatewayConfig(TAG, connectionManager.getHostName(), connectionManager.getPort());
				break;
			case 500:
				statusText.setText(R.string.local_camera_registered);
				connectionManager.requestServer(TAG, "streaming", getLocalDeviceId(), "false", null, null, null);
				break;
			case 104:
				PPGetServerModel server = connectionManager.getServerModel();
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("HostName", server.getHost());
				jsonObj.put("Port", server.getPort());
				jsonObj.put("UserKey", PPApp.dataStore.getApiKey());
				jsonObj.put("deviceId", getLocalDeviceId());
				// The 601 reply fills streamingInfo, which connectStreaming reads for the host,
				// port, TLS choice and session id.
				requestSender.getRequest(601, jsonObj, streamingInfo);
				break;
			case 601:
				connectStreaming();
				break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		AppLogger.logError(TAG, "Request " + reqid + " failed: " + arg2);
		// Streaming steps and registration steps show different messages. Any other request id is
		// only logged.
		if (reqid == 104 || reqid == 601) {
			statusText.setText(getString(R.string.local_camera_streaming_failed, arg2));
		} else if (reqid == 150 || reqid == 102 || reqid == 500) {
			statusText.setText(getString(R.string.local_camera_register_failed, arg2));
		}
	}

	private void connectStreaming() {
		String url = (streamingInfo.bWebsocketServerSsl ? "wss://" : "ws://") + streamingInfo.sWebsocketServer + ":"
				+ streamingInfo.sWebsocketPort + "/streaming/camera";
		statusText.setText(R.string.local_camera_streaming_connecting);
		try {
			streamSocket.b();
			// A fresh instance is made for each connection attempt. The previous one has b()
			// called on it first.
			streamSocket = new a.a.a.d();
			streamSocket.a(new URI(url), socketListener);
		} catch (a.a.a.e | URISyntaxException e) {
			AppLogger.logError(TAG, "Streaming: " + e);
			// Both the error types caught here leave the status at failure. Nothing retries the
			// connection.
			statusText.setText(getString(R.string.local_camera_streaming_failed, 0));
		}
	}

	/**
	 * The relay passes each viewer's commands ({"params":[{name, value, commandId}]}) and asks
	 * for every setting ({"requestAllParams":true}); the camera answers with reports of the same
	 * shape.
	 */
	private final a.a.a.c.a_2 socketListener = new a.a.a.c.a_2() {
		@Override
		public void a() {
			// Builds an ordered JSON object, so sessionId is written ahead of params in the first
			// message, which carries every current setting.
			JSONObject hello = new JSONObject(true);
			hello.put("sessionId", streamingInfo.sSessionId);
			hello.put("params", getAllParameters());
			streamSocket.a(hello.toJSONString());
			statusText.setText(R.string.local_camera_streaming_ready);
		}

		@Override
		public void a(a.a.a.c.a_2.a_3 code, String reason) {
			AppLogger.logDebug(TAG, "Streaming closed: " + code + " " + reason);
			// No status is written once the screen is finishing.
			if (!isFinishing()) {
				statusText.setText(R.string.local_camera_streaming_lost);
			}
		}

		@Override
		public void a(String text) {
			try {
				JSONObject json = JSONObject.parseObject(text);
				// A request for all settings is answered with the full list. Any other message is
				// treated as a command and parsed into deviceCommand, which calls commandListener.
				if (json.containsKey("requestAllParams")) {
					JSONObject report = new JSONObject(true);
					report.put("params", getAllParameters());
					streamSocket.a(report.toJSONString());
				} else {
					deviceCommand.parseDataFromJson(json);
				}
			} catch (RuntimeException e) {
				AppLogger.logError(TAG, "Bad command: " + text);
			}
		}

		@Override
		public void a(byte[] data) {
		}

		@Override
		public void b(byte[] data) {
		}
	};

	/**
	 * The robot mount's connection, which the viewers hear as robotConnectionStatus.
	 */
	private final RobotScanCallback robotCallback = new RobotScanCallback() {
		@Override
		public void robotScanComplete(KubiController manager, List<RobotDevice> devices) {
		}

		@Override
		public void robotManagerStatusChanged(KubiController manager, int oldStatus, int newStatus) {
			// Only the connected and disconnected states reach the viewers, as 1 or 0. Other
			// status changes are ignored.
			if (newStatus == KubiController.STATE_CONNECTED || newStatus == KubiController.STATE_DISCONNECTED) {
				setParameter("robotConnectionStatus", newStatus == KubiController.STATE_CONNECTED ? 1 : 0);
			}
		}

		@Override
		public void robotManagerFailed(KubiController manager, int reason) {
			AppLogger.logError(TAG, "Robot failed: " + reason);
		}

		@Override
		public void robotDeviceFound(KubiController manager, RobotDevice device) {
		}
	};

	/**
	 * Every setting of this camera, one {name, value} each.
	 */
	private JSONArray getAllParameters() {
		JSONArray params = new JSONArray();
		params.add(parameter("streamStatus", deviceCommand.getStreamStatus(), null));
		params.add(parameter("selectedCamera", deviceCommand.getSelectedCamera(), null));
		params.add(parameter("flashOn", deviceCommand.getFlashOn(), null));
		params.add(parameter("motionStatus", deviceCommand.getMotionStatus(), null));
		params.add(parameter("motionCountDownTime", deviceCommand.getMotionCountDownTime(), null));
		params.add(parameter("motionActivatedAlarm", deviceCommand.getMotionActivatedAlarm(), null));
		params.add(parameter("motionSensitivity", deviceCommand.getMotionSensitivity(), null));
		params.add(parameter("motionRecordSeconds", deviceCommand.getMotionRecordSeconds(), null));
		params.add(parameter("alwaysRecordMaxStatus", deviceCommand.getAlwaysRecordMaxStatus(), null));
		params.add(parameter("audioStreaming", deviceCommand.getAudioStreaming(), null));
		params.add(parameter("videoStreaming", deviceCommand.getVideoStreaming(), null));
		params.add(parameter("accessCameraSettings", deviceCommand.getAccessCameraSettings(), null));
		params.add(parameter("speakerVolume", deviceCommand.getSpeakerVolume(), null));
		params.add(parameter("robotConnectionStatus", deviceCommand.getRobotConnectionStatus(), null));
		params.add(parameter("cameraName", deviceCommand.getCameraName(), null));
		params.add(parameter("privacyWarningText", privacyText, null));
		params.add(parameter("robotVantageSequence", deviceCommand.getVantageSequence(), null));
		// Each vantage point adds three entries. Index 1 with zoom 0, horizontal 120 and vertical
		// -30 gives coordinates "1,[0,120,-30]", with zoom written first, and name and timer as
		// "1,<name>" and "1,<seconds>".
		for (VantagePoint point : deviceCommand.getVantagePointLocations()) {
			params.add(parameter("robotVantageSphericalCoordinates", point.getIndex() + ",[" + point.getZoom() + ","
					+ point.getHorizontal() + "," + point.getVertical() + "]", null));
			params.add(parameter("robotVantageName", point.getIndex() + "," + point.getName(), null));
			params.add(parameter("robotVantageTimer", point.getIndex() + "," + point.getTimer(), null));
		}
		return params;
	}

	private static JSONObject parameter(String name, Object value, String commandId) {
		// The ordered JSON object writes name, value and commandId in that order.
		JSONObject param = new JSONObject(true);
		param.put("name", name);
		// Every value is sent as a string, so the int 5 becomes "5". A null value stays null.
		param.put("value", value == null ? null : String.valueOf(value));
		// commandId is left out when null, as for changes made on this screen.
		if (commandId != null) {
			param.put("commandId", commandId);
		}
		return param;
	}

	/**
	 * Tells the viewers a setting's new value; with the commandId of the command that set it.
	 */
	private void report(String name, Object value, String commandId) {
		JSONObject report = new JSONObject(true);
		JSONArray params = new JSONArray();
		params.add(parameter(name, value, commandId));
		report.put("params", params);
		// Sent straight through streamSocket, whether or not the change came from a viewer.
		streamSocket.a(report.toJSONString());
	}

	/**
	 * A setting changed on this screen takes the same way as a viewer's command.
	 */
	private void setParameter(String name, Object value) {
		JSONObject command = new JSONObject(true);
		// Wrapped in the same {"params":[...]} shape a viewer's command has, so parseDataFromJson
		// takes the same path for both.
		command.put("params", new JSONArray().fluentAdd(parameter(name, value, null)));
		deviceCommand.parseDataFromJson(command);
	}

	/**
	 * Applies each setting that reaches deviceCommand (the defaults, this screen's buttons, the
	 * viewers' commands) and reports it back; reports meant for viewers are only logged.
	 */
	private final PPDeviceCommand.PPDeviceCommandInterface commandListener = new PPDeviceCommand.PPDeviceCommandInterface() {
		@Override
		public void throwAway(String sName, String sCommandId) {
			AppLogger.logDebug(TAG, "Threw away = " + sName);
		}

		@Override
		public void streamStatus(int iValue, String sCommandId) {
			report("streamStatus", iValue, sCommandId);
		}

		@Override
		public void cameraFocus(int iValue, String sCommandId) {
			if (controller != null) {
				controller.triggerAutoFocus();
			}
			report("cameraFocus", iValue, sCommandId);
		}

		@Override
		public void audioStreaming(int iValue) {
			report("audioStreaming", iValue, null);
		}

		@Override
		public void videoStreaming(int iValue) {
			report("videoStreaming", iValue, null);
		}

		@Override
		public void blackOutScreenStatus(int iValue, String sCommandId) {
			// Logged only, through throwAway, and not reported back.
			throwAway("blackOutScreen", sCommandId);
		}

		@Override
		public void flashStatus(int iValue, String sCommandId) {
			if (controller != null) {
				controller.setTorch(iValue == 1);
			}
			report("flashOn", iValue, sCommandId);
		}

		@Override
		public void motionCountDownTime(int iValue) {
			report("motionCountDownTime", iValue, null);
		}

		@Override
		public void motionSensitivity(int iValue, String sCommandId) {
			// Applied only while detection is on. Otherwise startMotionDetection reads it from
			// deviceCommand later.
			if (motionDetector != null && deviceCommand.getMotionStatus() == 1) {
				motionDetector.setSensitivity(iValue, deviceCommand.getAudioDetectionStatus());
			}
			report("motionSensitivity", iValue, sCommandId);
		}

		@Override
		public void motionStatus(int iValue, String sCommandId) {
			if (iValue == 1) {
				startMotionDetection();
			} else {
				stopMotionDetection();
			}
			report("motionStatus", iValue, sCommandId);
		}

		@Override
		public void motionActivatedAlarm(int iValue, String sCommandId) {
			// A value of 0 stops an alarm that is sounding. Non-zero only affects later
			// recordings, through playbackListener.onReady.
			if (iValue == 0 && motionDetector != null) {
				motionDetector.stopAlarm();
			}
			report("motionActivatedAlarm", iValue, sCommandId);
		}

		@Override
		public void robotOrientation(int iValue, String sCommandId) {
			throwAway("robotOrientation", sCommandId);
		}

		@Override
		public void cameraCaptureImage(int iValue, String sCommandId) {
			if (controller != null) {
				// No report follows. The picture arrives later through onRawFrame and is uploaded
				// from there.
				controller.takePicture();
			}
		}

		@Override
		public void cameraAlarm(int iValue, String sCommandId) {
			throwAway("cameraAlarm", sCommandId);
		}

		@Override
		public void detectAudio(int iValue) {
			report("audioDetectionStatus", iValue, null);
		}

		@Override
		public void motionRecordSeconds(int iValue, String sCommandId) {
			if (motionDetector != null) {
				motionDetector.setMaxRecordTime(iValue);
			}
			report("motionRecordSeconds", iValue, sCommandId);
		}

		@Override
		public void rapidMotionStatus(int iValue) {
			report("rapidMotionStatus", iValue, null);
		}

		@Override
		public void selectedCamera(int iValue, String sCommandId) {
			// Only restarts a running camera, and startCamera reads the camera choice from
			// deviceCommand again. While paused, the next onResume uses the new choice.
			if (controller != null) {
				stopCamera();
				startCamera();
			}
			report("selectedCamera", iValue, sCommandId);
		}

		@Override
		public void accessCameraSettings(int iValue) {
			report("accessCameraSettings", iValue, null);
		}

		@Override
		public void cameraName(String sValue) {
			cameraNameText.setText(sValue);
			report("cameraName", sValue, null);
		}

		@Override
		public void recordStreamStatus(int iValue) {
			if (controller != null && iValue == 1) {
				// clipStartTime is set before recording starts so the clip length measured in
				// onEvent covers the whole recording. Any value other than 1 stops the recording.
				clipStartTime = System.currentTimeMillis();
				controller.startRecording();
				controller.captureThumbnail();
			} else if (controller != null) {
				controller.stopRecording();
			}
			report("recordStreamStatus", iValue, null);
		}

		@Override
		public void startCall(String sValue) {
			throwAway("startCall", null);
		}

		@Override
		public void isInCall(int iValue) {
			throwAway("isInCall", null);
		}

		@Override
		public void viewerCount(int iValue) {
			statusText.setText(getString(R.string.local_camera_viewers, iValue));
		}

		@Override
		public void errorCode(int iValue) {
			AppLogger.logError(TAG, "Error code from the relay: " + iValue);
		}

		@Override
		public void pingPong(int iValue) {
			report("pingPong", iValue, null);
		}

		@Override
		public void viewerStatus(PPDeviceCommand.PPViewerDetails m_ViewerDetail) {
			AppLogger.logDebug(TAG, "Viewers: " + m_ViewerDetail);
		}

		@Override
		public void cameraConnectedStatus(int iValue) {
			throwAway("cameraConnectedStatus", null);
		}

		@Override
		public void unknownResultCode(int iValue) {
			AppLogger.logError(TAG, "UNKNOWN COMMAND CODE (int value) >>" + iValue);
		}

		@Override
		public void getLatestParamFromServer(boolean isRefresh) {
		}

		@Override
		public void alwaysRecordMax(int iValue) {
			// A value of 0 sets the flag to true. It is stored as well as applied so the next
			// startCamera passes it to the new detector.
			recordLimitDisabled = (iValue == 0);
			if (motionDetector != null) {
				motionDetector.setRecordLimitDisabled(recordLimitDisabled);
			}
			report("alwaysRecordMaxStatus", iValue, null);
		}

		@Override
		public void videoCallSessionId(String sValue) {
			throwAway("videoCallSessionId", null);
		}

		@Override
		public void robotConnection(int iValue) {
			report("robotConnectionStatus", iValue, null);
		}

		@Override
		public void robotMotionDirection(int iValue1, int iValue2, String sCommandId) {
			if (robot != null) {
				// Only the first value is passed to the robot as the direction.
				robot.moveByDirection(iValue1);
			} else {
				throwAway("robotMotionDirection", sCommandId);
			}
		}

		@Override
		public void robotVantageConfigurationStatus(int iValue, String sCommandId) {
			// The point being placed (index + 1) keeps where the robot points once its placement
			// ends (0), and the viewers hear it.
			int placed = deviceCommand.getVantageConfigurationStatus();
			deviceCommand.setVantageConfigurationStatus(iValue, false);
			if (iValue == 0 && placed > 0 && robot != null) {
				String coordinates = (placed - 1) + "," + robot.getLocationString();
				// setParameter stores the coordinates in deviceCommand, and report sends them with
				// this command's id.
				setParameter("robotVantageSphericalCoordinates", coordinates);
				report("robotVantageSphericalCoordinates", coordinates, sCommandId);
			}
		}

		@Override
		public void robotVantageSequence(String sequence, String sCommandId) {
			report("robotVantageSequence", sequence, sCommandId);
		}

		@Override
		public void robotVantageMoveToIndex(int index, String sCommandId) {
			// The index must name an existing point: with 3 points, 0 to 2 move the robot and 3 is
			// thrown away.
			if (robot != null && index >= 0 && index < deviceCommand.getVantagePointLocations().size()) {
				VantagePoint point = deviceCommand.getVantagePointAtIndex(index);
				robot.moveToVantage(point.getHorizontal(), point.getVertical(), point.getZoom());
			} else {
				throwAway("robotVantageMoveToIndex", sCommandId);
			}
		}

		@Override
		public void privacyText(String sValue) {
			// Kept so later full reports from getAllParameters include it.
			privacyText = sValue;
			report("privacyWarningText", sValue, null);
		}

		@Override
		public void twitterWarningStatus(int iValue) {
			report("twitterWarningStatus", iValue, null);
		}

		@Override
		public void twitterAutoShareStatus(int iValue, String sCommandId) {
			report("twitterAutoShare", iValue, sCommandId);
		}

		@Override
		public void timeZone(String sValue) {
			throwAway("timeZone", null);
		}

		@Override
		public void charging(int iValue) {
			throwAway("charging", null);
		}

		@Override
		public void version(String sValue) {
			throwAway("version", null);
		}

		@Override
		public void speakerVolume(int iValue, String sCommandId) {
			report("speakerVolume", iValue, sCommandId);
		}

		@Override
		public void countDown(int iValue, String sCommandId) {
			throwAway("countDown", sCommandId);
		}

		@Override
		public void visualCountDown(int iValue, String sCommandId) {
			throwAway("visualCountDown", sCommandId);
		}

		@Override
		public void playSound(String sValue, String sCommandId) {
			throwAway("playSound", sCommandId);
		}

		@Override
		public void notification(String sMessage, String sCommandId) {
			throwAway("notification", sCommandId);
		}

		@Override
		public void commandResponse(String sCommandId) {
			throwAway("commandResponse", sCommandId);
		}
	};
}
