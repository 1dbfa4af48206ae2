/*
 * Shows one local sensor device: its title, open/closed-style status, battery level, last update
 * time and selected scenario (goal), with links to options, history, rules, scenarios and FAQ.
 * onCreate reads the launching Intent's extras, builds the views and sends the parameter, goal and
 * availability requests through PPDeviceManager, showing a progress dialog. Replies arrive through
 * onRequestSuccess and onRequestFailure, switched on the request id, and redraw the matching part
 * of the screen from the data cached in the managers. Handlers are registered under TAG in
 * onResume and dropped in onPause. Pull-to-refresh sends the same three requests again.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.rules.PPRuleListActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.RuleManager;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PPDeviceLocalViewActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, ResponseListener{
	
	private final static String TAG = PPDeviceLocalViewActivity.class.getSimpleName();
	
	/**
	 * Shared singletons; the screen reads device parameters and goals from deviceManager's cache
	 * after each reply instead of from the response object.
	 */
	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
	private final RuleManager ruleManager = RuleManager.getInstance();
	private final PresenceManager appManager = PresenceManager.getInstance();
	/**
	 * Built with this activity as its ResponseListener and registered with both managers under TAG
	 * while the activity is resumed.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	/**
	 * Cached rules from ruleManager; null means rules have not been loaded yet, which makes the
	 * rules row fetch them first.
	 */
	private Map<String, List<PPRuleModel>> rulesMap = null;

	private Context context;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Button backButton;
	private Button optionButton;
	private RelativeLayout historyLayout;
	private RelativeLayout rulesLayout;
	private RelativeLayout faqLayout;
	
	private TextView titleView;
	private TextView sensorsTitleView;
	private TextView statusView;
	private TextView batteryLevelView;
	private TextView updatedDateView;
	private TextView sensorsIconView;
	private TextView historyIconView;
	private TextView rulesIconView;
	private TextView faqIconView;
	
	private String deviceId;
	private String deviceType;
	private String deviceTitle;
	/**
	 * Time of the last measurement in milliseconds since the epoch; 0 when the extra is missing,
	 * because Bundle.getLong defaults to 0.
	 */
	private long lastMeasureDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_local_view);
		context = PPDeviceLocalViewActivity.this;
		// Registers this activity with PresenceManager before the views are built and the first
		// requests are sent.
		appManager.registerActivity(this);
		initData();
		initViews();
	}

	private void initViews() {

		// Without extras every id stays null and goalId stays 0; the later
		// Integer.parseInt(deviceType) then throws, so callers must always pass a numeric
		// deviceType.
		Bundle localDeviceBundle = this.getIntent().getExtras();
		if ( localDeviceBundle != null ) {
			deviceTitle = localDeviceBundle.getString("deviceTitle");
			deviceId = localDeviceBundle.getString("deviceId");
			deviceType = localDeviceBundle.getString("deviceType");
			// A missing goalId reads as 0, which updateGoalDisplay treats as "use the stored goal
			// index".
			goalId = localDeviceBundle.getInt("goalId");
			lastMeasureDate = localDeviceBundle.getLong("lastMeasureDateMs");
		}
		
		swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.sr_device_local);
		
		titleView = ( TextView) this.findViewById(R.id.tv_title);
		sensorsTitleView = ( TextView) this.findViewById(R.id.tv_sensors_title);
		statusView = ( TextView) this.findViewById(R.id.tv_status);
		batteryLevelView = ( TextView) this.findViewById(R.id.tv_battery_level);
		scenarioDetailView = (TextView) this.findViewById(R.id.tv_scenario_detail);
		updatedDateView = ( TextView) this.findViewById(R.id.tv_updated_date);
		
		this.backButton = (Button) this.findViewById(R.id.btn_back);
		this.backButton.setOnClickListener(clickListener);
		
		this.optionButton = ( Button) this.findViewById(R.id.btn_option);
		this.optionButton.setOnClickListener(clickListener);
		
		this.historyLayout = ( RelativeLayout) this.findViewById(R.id.rl_history);
		this.historyLayout.setOnClickListener(clickListener);
		
		this.rulesLayout = ( RelativeLayout) this.findViewById(R.id.rl_rules);
		this.rulesLayout.setOnClickListener(clickListener);
		
		scenarioLayout = (RelativeLayout) this.findViewById(R.id.rl_scenario);
		scenarioLayout.setOnClickListener(clickListener);
		
		this.faqLayout = ( RelativeLayout) this.findViewById(R.id.rl_faq);
		this.faqLayout.setOnClickListener(clickListener);
		
		titleView.setText( deviceTitle );
		sensorsIconView = ( TextView) this.findViewById(R.id.tv_sensors_icon);
		sensorsIconView.setTypeface(PPApp.iconTypeface);
		historyIconView = ( TextView) this.findViewById(R.id.tv_history_icon);
		historyIconView.setTypeface(PPApp.iconTypeface);
		historyIconView.setText("\uea1d");
		rulesIconView = ( TextView) this.findViewById(R.id.tv_rules_icon);
		rulesIconView.setTypeface(PPApp.iconTypeface);
		rulesIconView.setText("\uea55");
		scenarioIconView = (TextView) this.findViewById(R.id.tv_scenario_icon);
		scenarioIconView.setTypeface(PPApp.iconTypeface);
		scenarioIconView.setText("\uea0a");
		faqIconView = ( TextView) this.findViewById(R.id.tv_faq_icon);
		faqIconView.setTypeface(PPApp.iconTypeface);
		faqIconView.setText("\uea23");
		
		//Dates are in milliseconds
		try {
			
			Date lastMeasureDateObj = new Date(lastMeasureDate);
			updatedDateView.setText( String.format(context.getString(R.string.device_updated_date), 
					VirtuosoUtils.formatDate(lastMeasureDateObj, context)) );
		} catch ( Exception localDateException ) {
			localDateException.printStackTrace();
		}
		
		//Populate the device data
		deviceManager.requestDeviceParameters( TAG, deviceId);
		deviceManager.requestDeviceGoals( TAG, deviceType );
		requestDeviceAvailability();
		
		CommonDialogs.showProgressDialog(context, true);
		
		// Throws NumberFormatException if deviceType is not a whole number; the same parse is
		// repeated wherever the type picks behaviour.
		int deviceTypeInt = Integer.parseInt( deviceType );
		String icon = deviceManager.getIconUnicodeForType(deviceTypeInt);
		sensorsIconView.setText(icon);
		
		// This listener, not the activity's own empty onRefresh, does the refresh work; the
		// spinner it starts is cleared only by the request logged as supported products.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				swipeRefreshLayout.setRefreshing(true);
				//Get the device info
				deviceManager.requestDeviceParameters( TAG, deviceId);
				deviceManager.requestDeviceGoals( TAG, deviceType );
				
				
				// update device availability
				requestDeviceAvailability();
				
			}
		});
	}
	
	@Override
	public void onRefresh() {}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered here and removed in onPause, so replies are handled only while the screen is
		// in the foreground.
		deviceManager.registerHandler(handler, TAG);
		ruleManager.registerHandler(handler, TAG);
		
		// Shows the goal name from whatever goals deviceManager already holds, before any new
		// goals reply arrives.
		updateGoalLabel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		deviceManager.unregisterHandler(TAG);
		ruleManager.unregisterHandler(TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestSuccess(int reqid, int requestType, int jsonResponse, Object respObj, String serviceName) {

		// Request ids are matched against the same numbers in onRequestFailure; each case names
		// its request in the log line.
		switch ( reqid ) {

			case 170:

				// Parameters are loaded; refreshSensorStatus reads them from deviceManager's
				// cache.
				deviceManager.getDeviceParameters();
				this.refreshSensorStatus();
				AppLogger.logDebug( TAG, "REQ_GET_CURRENT_MEASUREMENTS SUCCESS" );
				break;

			case 234:

				// Rules were fetched because the rules row found no cached map; clearing the flag
				// and opening the list finishes that tap.
				ruleManager.setNeedsRefresh(false);
				openRuleList();

				AppLogger.logDebug(TAG, "REQ_GET_RULE SUCCESS");
				break;

			case 260:
				
				// The pull-to-refresh spinner is cleared on success or failure of the
				// supported-products request. Neither the parameter nor the goal responses stop
				// it.
				swipeRefreshLayout.setRefreshing(false);
				updateDeviceTypeName();
				
				AppLogger.logDebug( TAG, "REQ_GET_SUPPORTED_PRODUCTS SUCCESS" );
				break;
			case 275:
				// Goals are loaded; this hides the progress dialog and shows the scenario row or
				// hides it.
				updateGoalDisplay();
				AppLogger.logDebug( TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS" );
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int jsonResponse, int errorType, Object respObj, String serviceName) {
		// Message built from the failure values; it is recycled at the end of this method.
		Message msg = handler.obtainMessage( reqid, jsonResponse, errorType, respObj);
		
		// Any failed request hides the progress dialog, so the screen never stays blocked after an
		// error.
		if(CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		
		switch ( reqid ) {
		case 170:
			// On a parameter failure the battery text is filled from previously cached parameters,
			// then goals are requested again.
			updateBatteryLevel();
			deviceManager.requestDeviceGoals(TAG, deviceType);
			AppLogger.logError( TAG, "REQ_GET_CURRENT_MEASUREMENTS FAILURE" );
			break;
		case 234:
			AppLogger.logError(TAG, "REQ_GET_RULES FAILURE" );
			break;
		case 260:
			swipeRefreshLayout.setRefreshing(false);
			AppLogger.logError( TAG, "REQ_GET_SUPPORTED_PRODUCTS FAILURE" );
			break;
		case 275:
			AppLogger.logError( TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE" );
			break;
		default:
			break;
		}
		
		msg.recycle();
	}

	/**
	 * Refresh the UI with the appropriate data depending on the sensor type
	 */
	private void refreshSensorStatus() {

		// Each device type is matched to one parameter name: 10014 doorStatus, 10019
		// vibrationStatus, 10038 motionStatus, 10017 waterLeak; other types leave the status text
		// unchanged.
		List<PPDeviceParameterModel> listOfCurrentMeasurements = deviceManager.getDeviceParameters();
		int deviceTypeInt = Integer.parseInt( deviceType );
		
		if ( deviceTypeInt == 10014 ) {
			// Every entry that does not match writes "N/A" and a match writes the state and stops
			// that model's scan, so the text ends up reflecting the last parameter model with
			// entries: its state if it has the named entry, else "N/A".
			for( PPDeviceParameterModel currentParamModel : listOfCurrentMeasurements ) {
				for( int i=0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++) {
					PPDeviceParameterInfoModel currentParamInfo = currentParamModel.getDeviceParametersInfoModel().get(i);
					if ( currentParamInfo.getName().equals( "doorStatus" ) ) {

						// A value of "true" or "1" counts as the active state; any other value,
						// such as "0" or "false", gives the inactive text.
						if ( currentParamInfo.getValue().equals("true") || currentParamInfo.getValue().equals( "1" ) ) {
							statusView.setText(getString(com.jupiter.myplace.R.string.door_window_sensor_open));
						} else {
							statusView.setText(getString(com.jupiter.myplace.R.string.door_window_sensor_close));
						}

						break;
					} else {
						statusView.setText( "N/A" );
					}
				}
			}
			
		} else if ( deviceTypeInt == 10019 ) {
			for( PPDeviceParameterModel currentParamModel : listOfCurrentMeasurements ) {
				for( int i=0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++) {
					PPDeviceParameterInfoModel currentParamInfo = currentParamModel.getDeviceParametersInfoModel().get(i);
					if ( currentParamInfo.getName().equals( "vibrationStatus" ) ) {

						if ( currentParamInfo.getValue().equals("true") || currentParamInfo.getValue().equals( "1" ) ) {
							statusView.setText(getString(com.jupiter.myplace.R.string.movement_sensor_moved));
						} else {
							statusView.setText(getString(com.jupiter.myplace.R.string.movement_sensor_still));
						}

						break;
					} else {
						statusView.setText( "N/A" );
					}
				}
			}

		} else if ( deviceTypeInt == 10038 ) {
			for( PPDeviceParameterModel currentParamModel : listOfCurrentMeasurements ) {
				for( int i=0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++) {
					PPDeviceParameterInfoModel currentParamInfo = currentParamModel.getDeviceParametersInfoModel().get(i);
					if ( currentParamInfo.getName().equals( "motionStatus" ) ) {

						if ( currentParamInfo.getValue().equals("true") || currentParamInfo.getValue().equals( "1" ) ) {
							statusView.setText(getString(com.jupiter.myplace.R.string.motion_detector_motion));
						} else {
							statusView.setText(getString(com.jupiter.myplace.R.string.motion_detector_no_motion));
						}

						break;
					} else {
						statusView.setText( "N/A" );
					}
				}
			}
		} else if ( deviceTypeInt == 10017 ) {
			for( PPDeviceParameterModel currentParamModel : listOfCurrentMeasurements ) {
				for( int i=0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++) {
					PPDeviceParameterInfoModel currentParamInfo = currentParamModel.getDeviceParametersInfoModel().get(i);
					if ( currentParamInfo.getName().equals( "waterLeak" ) ) {

						if ( currentParamInfo.getValue().equals("true") || currentParamInfo.getValue().equals( "1" ) ) {
							statusView.setText(getString(com.jupiter.myplace.R.string.leak_detector_wet));
						} else {
							statusView.setText(getString(com.jupiter.myplace.R.string.leak_detector_dry));
						}
						break;
					} else {
						statusView.setText( "N/A" );
					}
				}
			}
		}

		//Update battery level
		for( PPDeviceParameterModel currentParamModel : listOfCurrentMeasurements ) {
			for( int i=0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++) {
				PPDeviceParameterInfoModel currentParamInfo = currentParamModel.getDeviceParametersInfoModel().get(i);
				if ( currentParamInfo.getName().equals( "batteryLevel" ) ) {

					
					
					// A null or empty value leaves the battery view as it was; a value of "80"
					// shows the formatted battery_level string followed by "%".
					if ( currentParamInfo.getValue() != null && !currentParamInfo.getValue().isEmpty() ) {
						//If there is a battery level, then show it, otherwise keep it just invisible!
						batteryLevelView.setVisibility( View.VISIBLE );
						batteryLevelView.setText(String.format(context.getString(com.jupiter.myplace.R.string.battery_level),
								currentParamInfo.getValue()) + "%");
					}

					break;
				}
			}
		}
	}
	
   private TextView scenarioDetailView;
    private RelativeLayout scenarioLayout;
    private TextView scenarioIconView;
	private int goalId;

	/**
	 * Selects a goal by position, not by id: with a stored index of 2 the third goal's name is
	 * shown; an index beyond the list leaves the text unchanged.
	 */
	private void updateGoalLabel() {
        List<PPDeviceGoalsModel> goalList = deviceManager.getDeviceGoals();

        for (int i = 0; i < goalList.size(); i++) {
            PPDeviceGoalsModel goal = goalList.get(i);
            if (PPApp.dataStore.getSelectedGoalIndex(deviceId) == i) {
                scenarioDetailView.setText(goal.getName());
                break;
            }
        }
    }

	/********************************
	 * RULES
	 ***********************************/

	/**
	 * Launch the Rules activity
	 */
	private void openRuleList() {

		// Reads the rules map again, since this is reached both from the rules row and from the
		// rules reply.
		rulesMap = ruleManager.getRulesMap();

		// With rules loaded, the device id is passed in RULE_BUNDLE and set as ruleManager's
		// selected device; without them the rule list starts with no extras.
		if (rulesMap != null) {
			List<PPRuleModel> m_RulesInfoListModels = rulesMap.get(deviceId);
			if (m_RulesInfoListModels == null) {
				m_RulesInfoListModels = new ArrayList<>();
			}

			Intent itRuleList = new Intent(this,
					PPRuleListActivity.class);

			ruleManager.setSelectedDeviceId(deviceId);

			Bundle m_Bundle = new Bundle();
			m_Bundle.putString("RULE_SELECTED_ITEM_ID", deviceId);
			m_Bundle.putBoolean("IS_FROM_DEVICE_PAGE", true);


			itRuleList.putExtra("RULE_BUNDLE", m_Bundle);
			startActivity(itRuleList);
		} else {
			Intent itRules = new Intent(PPDeviceLocalViewActivity.this,
					PPRuleListActivity.class);
			startActivity(itRules);
		}
	}

    private void updateGoalDisplay() {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        // An empty goal list hides the whole scenario row.
        if (!deviceManager.getDeviceGoals().isEmpty()) {
            scenarioLayout.setVisibility(View.VISIBLE);
            List<PPDeviceGoalsModel> goalList = deviceManager.getDeviceGoals();
            for (int i = 0; i < goalList.size(); i++) {
                PPDeviceGoalsModel goal = goalList.get(i);
                // goalId 0 falls back to the stored index for this device; otherwise the goal
                // whose id equals goalId is named, so goalId 5 shows the goal with id 5 and an
                // unknown id leaves the text unchanged.
                if (goalId == 0) {
                    if (PPApp.dataStore.getSelectedGoalIndex(deviceId) == i) {
                        scenarioDetailView.setText(goal.getName());
                        AppLogger.logDebug(TAG, "currentGoal name = " + goal.getName());
                        break;
                    }
                } else {
                    if (goalId == goal.getId()) {
                        scenarioDetailView.setText(goal.getName());
                        AppLogger.logDebug(TAG, "currentGoal name = " + goal.getName());
                        break;
                    }
                }
            }
        } else {
            scenarioLayout.setVisibility(View.GONE);
        }
    }

	/**
	 * Used after a failed parameter request: only models whose device id equals this device's id
	 * are read, and the raw batteryLevel value is written without the "%" suffix or visibility
	 * change used by refreshSensorStatus.
	 */
	private void updateBatteryLevel() {
		List<PPDeviceParameterModel> listOfCurrentMeasurements = deviceManager.getDeviceParameters(); 
		for( PPDeviceParameterModel currentParamModel : listOfCurrentMeasurements ) {
			AppLogger.logDebug(TAG, "currentParamModel Device id = " + currentParamModel.getDeviceId());
			if ( currentParamModel.getDeviceId().equals( this.deviceId ) ) {
				for( int i=0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++) {
					PPDeviceParameterInfoModel currentParamInfo = currentParamModel.getDeviceParametersInfoModel().get(i);
					AppLogger.logDebug(TAG, "getDeviceParametersInfoModel Name = " + currentParamInfo.getName());
					if ( currentParamInfo.getName().equals( "batteryLevel" ) ) {
						
						batteryLevelView.setText(currentParamInfo.getValue());
						
					}
				}
			}
		}
	}
	
	private void initData() {}
	
	/**
	 * Request the "available" attribute for this device type
	 */
	private void requestDeviceAvailability() {
		// Builds {"attrName":"available"} and sends it with this device's type.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put( "attrName", "available" );
		
		deviceManager.requestAddDeviceTypes( TAG, jsonObj, deviceType, false);
	}
	
	private void updateDeviceTypeName() {
		// Shadows the field with its parsed value; a null name from deviceManager leaves the
		// sensors title unchanged.
		int deviceType = Integer.parseInt( this.deviceType );
		String deviceName = deviceManager.getAddDeviceName(deviceType);
		if( deviceName != null )
			sensorsTitleView.setText(deviceName);
	}
	
	
	/**
	 * One listener for all rows and buttons, chosen by view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int id = v.getId();
			Intent itOption;
			Intent itHistory;
			Intent itScenario;
			Intent itFaq;
			int deviceTypeInt;
			
			switch ( id ) {
				
				case R.id.btn_back:
					finish();
					break;
				
				case R.id.btn_option:
					
					itOption = new Intent( PPDeviceLocalViewActivity.this,
							PPDeviceOptionActivity.class);
					itOption.putExtra("DEVICEID", deviceId);
					itOption.putExtra("TITLE", deviceTitle);
					itOption.putExtra("DEVICETYPE", deviceType);
                    // LOCALDEVICEUI true lets the options screen tell it was opened from this
                    // screen.
                    itOption.putExtra("GOALID", goalId);
					itOption.putExtra("LOCALDEVICEUI", true);
					startActivity( itOption );
					
					break;
				case R.id.rl_history:
					
					deviceTypeInt = Integer.parseInt( deviceType );
					
					itHistory  = new Intent( PPDeviceLocalViewActivity.this,
							PPDeviceLocalViewHistoryActivity.class);
					itHistory.putExtra("DEVICEID", deviceId);
					
					// Uses the same type-to-parameter mapping as refreshSensorStatus; other types
					// start history without PARAMNAME.
					if ( deviceTypeInt == 10014 ) {
					    itHistory.putExtra("PARAMNAME", "doorStatus");
                    } else if (deviceTypeInt == 10019) {
					    itHistory.putExtra("PARAMNAME", "vibrationStatus");
                    }  else if (deviceTypeInt == 10038) {
					    itHistory.putExtra("PARAMNAME", "motionStatus");
                    } else if (deviceTypeInt == 10017) {
					    itHistory.putExtra("PARAMNAME", "waterLeak");
                    }
					itHistory.putExtra("DEVICETYPE", deviceType);        
					startActivity( itHistory );
					
					break;
				case R.id.rl_rules:
					rulesMap = ruleManager.getRulesMap();
					// With no cached rules, rules are requested and the list opens from the rules
					// reply; otherwise it opens at once.
					if (rulesMap == null) {
					    ruleManager.requestRules(TAG, true);
					    CommonDialogs.showProgressDialog(context, true);
					} else {
					    openRuleList();
					}
					break;
				case R.id.rl_scenario:
					itScenario = new Intent( PPDeviceLocalViewActivity.this,
							PPScenariosActivity.class);
					itScenario.putExtra("DEVICETYPE", deviceType);
					itScenario.putExtra("TITLE", deviceTitle);
					itScenario.putExtra("DEVICEID", deviceId);
					// isOOBE false marks this as opened from an existing device rather than during
					// setup.
					itScenario.putExtra("isOOBE", false);
					startActivity( itScenario );
					
					break;
				case R.id.rl_faq:
					itFaq = new Intent( PPDeviceLocalViewActivity.this,
							PPDeviceFaqActivity.class);
					// The FAQ screen receives the device type, not the device id, under the
					// DEVICEID key.
					itFaq.putExtra("DEVICEID", deviceType);
					itFaq.putExtra("PRODUCT_FAQ", true);
					startActivity( itFaq );					
					
					break;
				default:
					break;
			}
		}
	};

}
