/*
 * Loads and lists one day of a device's measurement history. onCreate reads the extras and sets
 * the shared day calendar to local midnight. onResume registers the response handler and calls
 * requestHistory, and each arrow tap calls it again after moving day by one. requestHistory
 * formats the day's bounds, keeps the start in startDate and sends request 173. onRequestSuccess
 * then builds the list from the manager's stored history together with that startDate. Handler
 * registration lasts only from onResume to onPause, and each resume reloads whatever day is still
 * held in day.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.adapter.DeviceHistoryAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One day of a sensor's measurement history (173), newest first, for the extras DEVICEID,
 * PARAMNAME (the parameter whose state each row shows; optional) and DEVICETYPE. The arrows step a day back
 * or forward; the list starts at today.
 */
public class PPDeviceLocalViewHistoryActivity extends Activity implements ResponseListener {

	private static final String TAG = PPDeviceLocalViewHistoryActivity.class.getSimpleName();
	/** The request's day bounds, as DeviceHistoryAdapter compares them with each measurement. */
	private static final String DATE_PATTERN = "yyyy-MM-dd'T00:00:00'ZZZZZ";

	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
	private final ResponseHandler handler = new ResponseHandler(this);

	private String deviceId = null;
	private String paramName = null;
	private String deviceType = null;
	/** Midnight of the day shown. */
	private final Calendar day = Calendar.getInstance();
	/**
	 * Start bound of the latest request, kept so the adapter built in the reply compares
	 * measurements against the day that was asked for, not the day first shown.
	 */
	private String startDate = null;

	private ListView historyList = null;
	private TextView dateView = null;
	private TextView emptyView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_history);

		deviceId = getIntent().getStringExtra("DEVICEID");
		paramName = getIntent().getStringExtra("PARAMNAME");
		deviceType = getIntent().getStringExtra("DEVICETYPE");

		historyList = (ListView) findViewById(R.id.lv_history);
		dateView = (TextView) findViewById(R.id.tv_date);
		emptyView = (TextView) findViewById(R.id.tv_empty);

		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.btn_prev_day).setOnClickListener(clickListener);
		findViewById(R.id.btn_next_day).setOnClickListener(clickListener);

		// Only the time fields are cleared, so day keeps today's date at local midnight and the
		// arrows then move it by whole days.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.registerHandler(handler, TAG);
		requestHistory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		deviceManager.unregisterHandler(TAG);
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				finish();
			} else if (id == R.id.btn_prev_day) {
				// Calendar.add carries over month and year ends, so stepping back from the first
				// of a month lands on the last day of the month before.
				day.add(Calendar.DAY_OF_MONTH, -1);
				requestHistory();
			} else if (id == R.id.btn_next_day) {
				day.add(Calendar.DAY_OF_MONTH, 1);
				requestHistory();
			}
		}
	};

	private void requestHistory() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		startDate = format.format(day.getTime());
		// The end bound is the next midnight, formatted with the same pattern, so the request
		// covers exactly the shown day.
		Calendar next = (Calendar) day.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.getTime()));
		// The day after today has nothing yet.
		findViewById(R.id.btn_next_day).setEnabled(next.getTimeInMillis() <= System.currentTimeMillis());

		CommonDialogs.showProgressDialog(this, true);
		// paramName is passed as given and is null when the PARAMNAME extra is absent.
		deviceManager.requestMeasurementHistory(TAG, startDate, format.format(next.getTime()), deviceId, paramName);
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Replies to other request ids are ignored, and only 173 ends the progress dialog shown by
		// requestHistory.
		if (reqid == 173) {
			CommonDialogs.hideProgressDialog();
			// Without PARAMNAME no parameter gives a row its state; the rows show their times only.
			historyList.setAdapter(new DeviceHistoryAdapter(this, deviceManager.getMeasurementHistory(), startDate, paramName == null ? "" : paramName, deviceType));
			// The rows and the empty text both come from the same stored history, so an empty day
			// shows the text over an empty list.
			emptyView.setVisibility(deviceManager.getMeasurementHistory().isEmpty() ? View.VISIBLE : View.GONE);
			AppLogger.logDebug(TAG, "REQ_GET_MEASUREMENT_HISTORY SUCCESS");
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 173) {
			CommonDialogs.hideProgressDialog();
			// On failure the adapter is not replaced, so the rows of the previously loaded day
			// stay under the empty text.
			emptyView.setVisibility(View.VISIBLE);
			AppLogger.logError(TAG, "REQ_GET_MEASUREMENT_HISTORY FAILURE");
		}
	}
}
