package com.ixrovik.presencepro.viewer;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.camera.CameraTestBase;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.ixrovik.server.CloudServer;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.jupiter.myplace.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Steps the viewer tests share. The camera is this app's own camera screen, on the relay; the
 * viewer then opens it from the device list, as another phone of the account would.
 */
public abstract class ViewerTestBase extends CameraTestBase {
	protected PPLocalCameraActivity camera;
	protected String cameraDeviceId;
	protected ActivityController<PPLocalViewerActivity> viewerScreen;
	/** The address the viewer's player opened last. */
	protected volatile String played;

	@After
	public void closeViewer() {
		if (viewerScreen != null && !viewerScreen.get().isDestroyed()) viewerScreen.pause().stop().destroy();
	}

	/** Starts the camera screen and waits until it is on the relay. */
	protected PPLocalCameraActivity startCamera() throws Exception {
		java.lang.reflect.Field address = DataSource.class.getDeclaredField("dataSource");
		address.setAccessible(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				played = (String) address.get(source);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			return new ShadowMediaPlayer.MediaInfo(600000, 0);
		});
		camera = openStreamingCamera();
		cameraDeviceId = cameraId();
		waitFor(() -> cameraDevice().getBooleanValue("connected"));
		// From here this process is the viewer's phone, whose own device id is another.
		PPApp.dataStore.setDeviceId(PPApp.dataStore.getUserId(), "viewer-phone");
		return camera;
	}

	/** Starts the camera screen, then opens its row of the device list: the viewer that starts. */
	protected PPLocalViewerActivity openViewer() throws Exception {
		if (camera == null) startCamera();

		// The user pulls the device list, again while it still shows the camera from before it reached the relay.
		android.support.v4.widget.SwipeRefreshLayout pull = main.findViewById(R.id.sr_device_layout);
		java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		waitFor(() -> {
			ListView list = main.findViewById(R.id.lv_device);
			View row = row(main, cameraDeviceId);
			if (row != null && ((PPDeviceInfoModel) list.getItemAtPosition(list.getPositionForView(row))).bConnected) return true;
			if (!pull.isRefreshing()) {
				pull.setRefreshing(true);
				((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
			}
			return false;
		});
		row(main, cameraDeviceId).performClick();
		viewerScreen = Robolectric.buildActivity(PPLocalViewerActivity.class, started(main, PPLocalViewerActivity.class)).setup();
		return viewerScreen.get();
	}

	/**
	 * Waits until the viewer plays the camera's stream and the answers of its start are all in: the
	 * last ones ask the camera for all its settings (whose answer would undo a change typed
	 * meanwhile) and let the viewer act on the camera's return.
	 */
	protected PPLocalViewerActivity openPlayingViewer() throws Exception {
		PPLocalViewerActivity viewer = openViewer();
		waitFor(() -> played != null && viewer.cameraOptionButton.getVisibility() == View.VISIBLE);
		return loaded(viewer);
	}

	/**
	 * The stream URL of the viewer's session (601) on the stand-in's video server, 127.0.0.1:port;
	 * the viewer leaves the port out.
	 */
	protected static String streamOf(PPLocalViewerActivity viewer) throws Exception {
		String session = ((com.ixrovik.virtuoso.models.PPStreamingInfo) field(viewer, "streamingInfo")).sSessionId;
		return "rtsp://" + session + ":" + session + "@127.0.0.1/ppcvideoserver/" + session;
	}

	/** The stand-in's record of the camera device. */
	protected com.alibaba.fastjson.JSONObject storedCamera() {
		synchronized (server) {
			return (com.alibaba.fastjson.JSONObject) com.ixrovik.server.DeviceEndpoints.findDevice(account(), cameraDeviceId).clone();
		}
	}

	/** Counts the calls of the request id that reach the stand-in (its endpoint still answers them). */
	protected AtomicInteger countCalls(int reqid) {
		AtomicInteger calls = new AtomicInteger();
		CloudServer.Endpoint endpoint = server.endpoint(reqid);
		server.register(reqid, false, call -> {
			calls.incrementAndGet();
			return endpoint.answer(call);
		});
		return calls;
	}

	/** The laid-out row of the device in the list, or null when it is not listed. */
	protected static View row(Activity main, String deviceId) {
		View decor = main.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
		ListView list = main.findViewById(R.id.lv_device);
		if (list == null) return null;
		for (int k = 0; k < list.getChildCount(); k++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + k);
			if (item instanceof PPDeviceInfoModel && deviceId.equals(((PPDeviceInfoModel) item).sDeviceId)) return list.getChildAt(k);
		}
		return null;
	}

	/** The user opens the setting's row and turns its wheel on by one. */
	protected static void pickNext(View row) throws Exception {
		row.performClick();
		WheelPicker wheel = row.findViewById(R.id.wheelpicker);
		waitFor(() -> !wheel.getData().isEmpty());
		long now = SystemClock.uptimeMillis();
		float item = wheel.getResources().getDisplayMetrics().scaledDensity * 18 * 2;
		wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, item, 0));
		wheel.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 0, 0));
		wheel.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 0, 0));
	}

	protected static void type(EditText edit, String text) {
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}
}
