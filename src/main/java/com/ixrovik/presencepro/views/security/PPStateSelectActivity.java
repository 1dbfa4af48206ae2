/*
 * Lets the user choose a state or province from the United States and Canada lists and returns the
 * choice to the caller. Each onResume registers this activity's handler with the UserSession
 * singleton and then asks it for countries. When request 139 succeeds, the spinner is rebuilt from
 * the cached country models. Picking an item looks the name up again to fill the state id,
 * timezone and country id fields. Save sends those four fields back in a result intent.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoStatesModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;

public class PPStateSelectActivity extends Activity implements ResponseListener{

	private static String TAG = PPStateSelectActivity.class.getSimpleName();

	private Button cancelButton = null;
	private Button saveButton = null;
	private Spinner stateSpinner = null;

	/**
	 * Rebuilt on every successful country response, so the spinner always reflects the session's
	 * latest cached list.
	 */
	private ArrayList<String> stateNames = null;

	private final UserSession dataManager = UserSession.getInstance();
	private final ResponseHandler apiHandler = new ResponseHandler(this);

	private final String UNITED_STATES = "United States";
	private final String CANADA = "Canada";

	/**
	 * These stay null or 0 until a spinner selection matches a state, so saving before that
	 * returns null names and zero ids.
	 */
	private String selectedState = null;
	private String selectedTimezone= null;
	private int selectedStateId = 0;
	private int selectedCountryId= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_state_select);

		bindViews();

	}

	@Override
	protected void onPause() {
		super.onPause();
		dataManager.unregisterHandler(TAG);
	}

	 @Override
	    protected void onResume() {
	        super.onResume();
	        // The handler has to be registered before the request is sent, so the response is
	        // routed to this activity's listener.
	        dataManager.registerHandler(apiHandler, TAG);
	        dataManager.requestCountries(TAG);
	    }
	
	
	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// The progress dialog is hidden on success and on failure alike, so a finished request
		// never leaves it on screen.
		if(CommonDialogs.isProgressShowing()){
			CommonDialogs.hideProgressDialog();
		}

		switch (reqid) {
		case 139:
			// Only request 139 updates the UI; responses for other ids that reach this shared
			// listener are ignored.
			populateStateSpinner();
			AppLogger.logDebug(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES SUCCESS");
			break;

		default:
			break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		if(CommonDialogs.isProgressShowing()){
			CommonDialogs.hideProgressDialog();
		}

		switch (reqid) {
		case 139:
			AppLogger.logError(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES FAILURE");
			break;

		default:
			break;
		}
	}

	private void bindViews(){
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		saveButton = (Button)findViewById(R.id.btn_save);

		cancelButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(3207);
		finish();
	}

	/**
	 * Builds the list in a fixed order: every United States entry first, then every Canada entry.
	 * For example, if the US has 50 states and Canada has 13 provinces, Canada starts at position
	 * 50. Countries with a null name are skipped, and countries with any other name contribute
	 * nothing.
	 */
	private void populateStateSpinner(){
		stateNames = new ArrayList<String>();
		for(PPCountryInfoModel currentCountryInfo : dataManager.getCountries()){
			if(currentCountryInfo.getCountryName() != null && currentCountryInfo.getCountryName().equals(UNITED_STATES)){
				for(PPCountryInfoStatesModel currentState : currentCountryInfo.getCountryInfoStatesModelArrayList()){
					stateNames.add(currentState.getName());
					AppLogger.logDebug(TAG, "United state = " + currentState.getName());
				}
			}
		}

		for(PPCountryInfoModel currentCountryInfo : dataManager.getCountries()){
			if(currentCountryInfo.getCountryName() != null && currentCountryInfo.getCountryName().equals(CANADA)){
				for(PPCountryInfoStatesModel currentState : currentCountryInfo.getCountryInfoStatesModelArrayList()){
					stateNames.add(currentState.getName());
					AppLogger.logDebug(TAG, "CANADA = " + currentState.getName());
				}
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stateNames);
		stateSpinner = (Spinner)findViewById(R.id.sp_select_state);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);

		stateSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// The spinner holds names only, so the ids and timezone are found by scanning both
				// countries again for an equal name.
				selectedState =  (String) stateSpinner.getSelectedItem();
				AppLogger.logDebug(TAG, "Selected State = "+ selectedState);
				for(PPCountryInfoModel currentCountryInfo : dataManager.getCountries()){
					if(currentCountryInfo.getCountryName() != null &&
							(currentCountryInfo.getCountryName().equals(CANADA) ||
									currentCountryInfo.getCountryName().equals(UNITED_STATES))){
						for(PPCountryInfoStatesModel currentState : currentCountryInfo.getCountryInfoStatesModelArrayList()){
							// There is no break after a match. If the same name existed under both
							// countries, the match in the country listed later in getCountries()
							// would win.
							if(currentState.getName() != null && currentState.getName().equals(selectedState)){
								selectedStateId = currentState.getId();
								selectedTimezone = currentState.getTimezoneId();
								selectedCountryId = currentCountryInfo.getId();
								AppLogger.logDebug(TAG, "Selected Country id = "+ selectedCountryId);
								AppLogger.logDebug(TAG, "Selected State id = "+ selectedStateId);
								AppLogger.logDebug(TAG, "Selected Timezone id = "+ selectedTimezone);
							}
						}
					}

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == cancelButton){
				finish();

			}else if(v == saveButton){
				// The result carries extras named "state", "stateId", "countryId" and "timezone",
				// with result code 3207. Cancel finishes without calling setResult, so the caller
				// gets the platform's default canceled result.
				Intent it = new Intent();
				it.putExtra("state", selectedState);
				it.putExtra("stateId", selectedStateId);
				it.putExtra("countryId", selectedCountryId);
				it.putExtra("timezone", selectedTimezone);
				setResult(3207, it);
				finish();

			}


		}
	};

}
