/*
 * Lists the firmware jobs from PPDeviceManager in a ListView, one row per job through
 * FirmwareJobsAdapter, with a back button that closes the screen. The list is read once when the
 * screen is created; onResume does not reload it, and the ResponseListener callbacks do nothing.
 */
package com.ixrovik.presencepro.views.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.adapter.FirmwareJobsAdapter;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.models.devices.PPFirmwareJobModel;

import java.util.List;

public class PPSettingFirmwareJobsActivity extends Activity implements ResponseListener {
	
	private static final String TAG = PPSettingFirmwareJobsActivity.class.getSimpleName();

	private Button backButton;
	private ListView jobsList;
	private Context context = null;
	
	private FirmwareJobsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_firmware_jobs);
		context = this;

		initViews();
	}

	/**
	 * UI component 초기화
	 */
	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the screen directly; there is no history to step back through here.
				finish();
			}
		});
		
		jobsList = (ListView) findViewById(R.id.lv_firmware_jobs);		
		
		// Read once here, so the rows show the jobs returned when the screen was created.
		List<PPFirmwareJobModel> lstJobs = PPDeviceManager.getInstance().getFirmwareJobs();
		// Each row is inflated from settings_firmware_jobs_row.
		adapter = new FirmwareJobsAdapter(context, R.layout.settings_firmware_jobs_row, lstJobs);
		jobsList.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
	}
}
