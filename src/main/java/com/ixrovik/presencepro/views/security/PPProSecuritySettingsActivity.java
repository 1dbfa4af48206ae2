/*
 * Shows and edits the call center setup: the user's location, up to three call center contacts and
 * a list of devices. Loading runs as a chain. onResume registers requestHandler with four shared
 * managers and asks for the user profile. Each success in onRequestSuccess reads the managers'
 * cached models and starts the next request: profile, then call center, then device list. Deleting
 * a contact takes two update calls, steered by pendingContactKey, contactCount and
 * skipContactUpdate. Back, save and the hardware back key all fetch the rules instead of leaving,
 * and checkCallCenterRules then either finishes or shows an alert whose buttons
 * dialogClickListener handles.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.device.CallCenterManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.RuleManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.request.ResponseHandler;
import com.ixrovik.virtuoso.models.PPCallCenterContactsModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;

import java.util.List;

/**
 * Implements ResponseListener so that the ResponseHandler built in the constructor can route each
 * manager result into onRequestSuccess or onRequestFailure by request id.
 */
public class PPProSecuritySettingsActivity extends Activity implements ResponseListener {

    /**
     * Serves as the log tag and as the tag passed with every request and with every register and
     * unregister call on the four managers.
     */
    private static String TAG = PPProSecuritySettingsActivity.class.getSimpleName();

    // Logical
    
    // Call Center
    private final CallCenterManager							callCenterManager;
    /**
     * Shared instances fetched once in the constructor. After each success callback the activity
     * reads their cached models (call center, devices, rules, user locations) and ignores the
     * result object passed in.
     */
    private final UserSession								userInfoManager;
    private final PPDeviceManager							deviceManager;
    private final RuleManager 								rulesManager;
    
    // Call Center Handler
    private final ResponseHandler requestHandler;

    
    // UI
    
    // Tool Bar buttons
    private Button backButton						= null;
    private Button saveButton						= null;
    private Button editButton						= null;
    private Button doneButton						= null;

    // Delete contacts buttons
    private Button firstDeleteButton				= null;
    /**
     * Shown only in edit mode. Each one picks which cached contact a delete removes.
     */
    private Button secondDeleteButton				= null;
    private Button thirdDeleteButton				= null;

    // Main layouts
    private RelativeLayout setLocationLayout		= null;
    private RelativeLayout firstContactLayout		= null;
    private RelativeLayout secondContactLayout		= null;
    private RelativeLayout thirdContactLayout		= null;
    private RelativeLayout addContactLayout			= null;
    
    
    // Textviews
    private TextView learnCallCenterText			= null;
    private TextView loadingContactsText			= null;
    private TextView callCenterStatusText			= null;

    private TextView setLocationText				= null;
    private TextView firstNameText					= null;
    private TextView firstPhoneText					= null;
    private TextView secondNameText					= null;
    private TextView secondPhoneText				= null;
    private TextView thirdNameText					= null;
    private TextView thirdPhoneText					= null;

    // Device list
    private ListView deviceListView					= null;
    private DeviceListAdapter deviceAdapter			= null;


    // Misc
    private final String firstContactKey			= "contact_first";
    /**
     * Values stored in pendingContactKey to mark the row a delete targets. saveCallCenterContacts
     * compares them with equals.
     */
    private final String secondContactKey			= "contact_second";
    private final String thirdContactKey			= "contact_third";

    /**
     * Copies of the first three contacts from the last call center load, filled by
     * updateContactsDisplay. They prefill the contact screen and are what saveCallCenterContacts
     * writes back. They are never cleared when the list shrinks, so fields past the current list
     * size keep older values.
     */
    private String firstContactFirstName			= null;
    private String firstContactLastName			 	= null;
    private String firstContactPhone			 	= null;
    private String secondContactFirstName			= null;
    private String secondContactLastName			= null;
    private String secondContactPhone				= null;
    private String thirdContactFirstName			= null;
    private String thirdContactLastName			 	= null;
    private String thirdContactPhone				= null;
    /**
     * Set by a delete button and reset to null once the remaining contacts are sent.
     * saveCallCenterContacts calls equals on it, so it must be set before the first update
     * succeeds.
     */
    private String pendingContactKey				= null;
    /**
     * Message of the alert shown last. dialogClickListener compares it with the no-device string
     * to choose what the positive button does.
     */
    private String alertMessage						= null;
    
    /**
     * Number of contacts when a delete was pressed, taken before the list is cleared on the
     * server. saveCallCenterContacts uses it to pick which list to rebuild.
     */
    private int contactCount						= 0;
    
    // Alert Dialog
    private AlertDialog.Builder		alertDialogBuilder 	= null;
    private SwipeRefreshLayout swipeRefreshLayout 	= null;
    /**
     * Tells the update-success case what to do next. False means the list was just cleared and the
     * remaining contacts must be written back. True means nothing more needs writing, so the call
     * center is reloaded.
     */
    private boolean skipContactUpdate = false;
    
    
    /**
     * Runs before onCreate, so only non-view state is set here.
     */
    public PPProSecuritySettingsActivity() {
    	
    	// Constructor
        this.callCenterManager 	= CallCenterManager.getInstance();
        this.userInfoManager 	= UserSession.getInstance();
        this.deviceManager 		= PPDeviceManager.getInstance();
        this.rulesManager 		= RuleManager.getInstance();
        this.requestHandler 	= new ResponseHandler(this);
    }

    
    /**
     * On Create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	// Android requires window features to be requested before setContentView, or it throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pro_security_settings);
   
        initViews();
    }
 
    
    /**
     * Init Views
     */
    private void initViews() {

    	deviceListView = (ListView) findViewById(R.id.lv_device_listen);
    	
    	// The header and footer are inflated without a parent. The count checks keep each from
    	// being added to the list a second time.
    	View header = getLayoutInflater().inflate(R.layout.pro_security_settings_header, null);
        View footer = getLayoutInflater().inflate(R.layout.pro_security_settings_footer, null);
        
        if (deviceListView.getHeaderViewsCount() == 0) {
        	
            deviceListView.addHeaderView(header);
        }
        
        if (deviceListView.getFooterViewsCount() == 0) {
            
            deviceListView.addFooterView(footer);
        }
        
        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this.buttonClickListener);
 
        saveButton = (Button)findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this.buttonClickListener);
        
        editButton = (Button)findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this.buttonClickListener);
        
        doneButton = (Button)findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this.buttonClickListener);
        
        firstDeleteButton = (Button)findViewById(R.id.btn_first_delete);
        firstDeleteButton.setOnClickListener(this.buttonClickListener);
        
        secondDeleteButton = (Button)findViewById(R.id.btn_second_delete);
        secondDeleteButton.setOnClickListener(this.buttonClickListener);

        thirdDeleteButton = (Button)findViewById(R.id.btn_third_delete);
        thirdDeleteButton.setOnClickListener(this.buttonClickListener);
        
        setLocationLayout = (RelativeLayout)findViewById(R.id.layout_set_your_location);
        setLocationLayout.setOnClickListener(this.buttonClickListener);
        
        firstContactLayout = (RelativeLayout)findViewById(R.id.layout_contact_first);
        firstContactLayout.setOnClickListener(this.buttonClickListener);
        
        secondContactLayout	= (RelativeLayout)findViewById(R.id.layout_contact_second);
        secondContactLayout.setOnClickListener(this.buttonClickListener);
        
        thirdContactLayout = (RelativeLayout)findViewById(R.id.layout_contact_third);        
        thirdContactLayout.setOnClickListener(this.buttonClickListener);

        addContactLayout = (RelativeLayout)findViewById(R.id.layout_add_another_contact);        
        addContactLayout.setOnClickListener(this.buttonClickListener);

        learnCallCenterText = (TextView)findViewById(R.id.tv_learn_call_center);
        learnCallCenterText.setOnClickListener(this.buttonClickListener);
        
        loadingContactsText = (TextView)findViewById(R.id.tv_loading_contacts);        
        callCenterStatusText = (TextView)findViewById(R.id.tv_call_center_status);        

        setLocationText = (TextView)findViewById(R.id.tv_set_location);        
        TextView iconLocation = (TextView)findViewById(R.id.iv_location);
        iconLocation.setTypeface(PPApp.iconTypeface);
        // This text only shows as an icon because of the icon typeface set on the line above.
        iconLocation.setText("\uEA40");

        firstNameText = (TextView)findViewById(R.id.tv_first_name);        
        firstPhoneText = (TextView)findViewById(R.id.tv_first_phone);
        secondNameText = (TextView)findViewById(R.id.tv_second_name);        
        secondPhoneText = (TextView)findViewById(R.id.tv_second_phone);
        thirdNameText = (TextView)findViewById(R.id.tv_third_name);        
        thirdPhoneText = (TextView)findViewById(R.id.tv_third_phone);

		// A pull-to-refresh starts the same chain as onResume. The spinner is turned off when
		// the call center result comes back in onSuccess, or when any request fails.
		this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_layout_location);
		this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				refreshCallCenter();
			}
		});
    }

    /**
     * Refresh Call Center
     */
    private void refreshCallCenter() {
    	
    	// Restarts the chain at the user profile, so both the location row and the contacts are
    	// reloaded.
    	this.swipeRefreshLayout.setRefreshing(true);
        this.userInfoManager.requestUserProfile(TAG, AppConfig.getInstance().getPrefs().getUserId(), null);
    }
    
    
	// Button listener for all the UI
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Back and save do not leave directly. Both fetch the rules, and the screen closes
			// only if checkCallCenterRules finds the setup complete or the user presses the
			// alert's negative button.
			if (v == backButton) {
				
                rulesManager.requestRules(TAG, true);
			}
			else if (v == saveButton) {

				// Check the call center rules before leaving
                rulesManager.requestRules(TAG, true);
			}
			else if (v == editButton) {
				
				// Enters edit mode: swaps edit for done, shows the delete buttons and recolors the
				// rows. Tapping a row still opens its contact screen.
				editButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
				
				setDeleteButtonsVisible(true);
				setContactTextColors(true);
			}
			else if (v == doneButton) {
				
				// setContactTextColors(false) resets only the text colors, so the row backgrounds
				// are restored below from the cached call center.
				doneButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				
				setDeleteButtonsVisible(false);
				setContactTextColors(false);
				
				updateContactBackgrounds(callCenterManager.getCallCenter());				
			}
			else if (v == firstContactLayout) {
				
				// Opens the contact screen with this row's cached values. Unlike the add row, it
				// does not set the adding flag in AddContactsState, and it uses startActivity, so
				// no result comes back.
				Intent it = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
				it.putExtra("firstName", firstContactFirstName);
				it.putExtra("lastName", firstContactLastName);
				it.putExtra("phonenum", firstContactPhone);
    			startActivity(it);
			}
			else if (v == secondContactLayout) {
				
				Intent it = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
				it.putExtra("firstName", secondContactFirstName);
				it.putExtra("lastName", secondContactLastName);
				it.putExtra("phonenum", secondContactPhone);
    			startActivity(it);
			}
			else if (v == thirdContactLayout) {
				
				Intent it = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
				it.putExtra("firstName", thirdContactFirstName);
				it.putExtra("lastName", thirdContactLastName);
				it.putExtra("phonenum", thirdContactPhone);
    			startActivity(it);
			}
			else if (v == addContactLayout) {
				
				// The loading label appears at once. The add screen opens 500 ms later through
				// showAddContactsRunnable, which is posted on requestHandler, so the label stays
				// visible for that delay.
				loadingContactsText.setVisibility(View.VISIBLE);
				
				requestHandler.postDelayed(showAddContactsRunnable, 500);
			}
			else if (v == setLocationLayout) {
				
				Intent it = new Intent(PPProSecuritySettingsActivity.this, PPProSecuritySetLocationActivity.class);
    			startActivity(it);
			}
			else if (v == firstDeleteButton) {

				// A delete first clears the server list with an empty update, then the
				// update-success case writes back the remaining contacts. Example with three
				// contacts, deleting the second: update with [], then update with [first, third],
				// then reload.
				pendingContactKey = firstContactKey;
				
				contactCount = callCenterManager.getCallCenter().getCallCenterContactsModelArrayList().size();
				
				// With one contact nothing needs writing back, so the empty update is the whole
				// delete and its success reloads the call center.
				if (contactCount > 1) {
					
					skipContactUpdate = false;
				}
				else {
					
					skipContactUpdate = true;
				}
				
				saveEmptyContacts();
			}
			else if (v == secondDeleteButton) {
				
				pendingContactKey = secondContactKey;
				
				contactCount = callCenterManager.getCallCenter().getCallCenterContactsModelArrayList().size();
				
				if (contactCount > 1) {
					
					skipContactUpdate = false;
				}
				else {
					
					skipContactUpdate = true;
				}
				
				saveEmptyContacts();
			}
			else if (v == thirdDeleteButton) {
				
				pendingContactKey = thirdContactKey;
				
				contactCount = callCenterManager.getCallCenter().getCallCenterContactsModelArrayList().size();
				
				if (contactCount > 1) {
					
					skipContactUpdate = false;
				}
				else {
					
					skipContactUpdate = true;
				}
				
				saveEmptyContacts();
			}
			else if (v == learnCallCenterText) {
				
				Intent it = new Intent(PPProSecuritySettingsActivity.this, PPSettingFaqActivity.class);
                startActivity(it);
			}
		}
	};
	
	/**
	 * Override back button
	 */
    @Override
    public void onBackPressed() {
    	
        // The hardware back key follows the same rules check as the back button instead of
        // finishing. The activity stays open until checkCallCenterRules or the alert's negative
        // button calls finish.
        rulesManager.requestRules(TAG, true);
    }
    
    /**
     * On Pause
     */
    @Override
    protected void onPause() {
    	
        super.onPause();
        
        // Paired with the registration in onResume, so this screen is registered with the managers
        // only while it is resumed.
        this.callCenterManager	.unregisterHandler(TAG);
        this.deviceManager 		.unregisterHandler(TAG);
        this.userInfoManager	.unregisterHandler(TAG);
        this.rulesManager 		.unregisterHandler(TAG);
    }
    
    /**
     * On Resume
     */
    @Override
    protected void onResume() {
    	
        super.onResume();
        
        this.callCenterManager	.registerHandler(this.requestHandler, TAG);
        this.deviceManager 		.registerHandler(this.requestHandler, TAG);
        this.userInfoManager	.registerHandler(this.requestHandler, TAG);
        this.rulesManager 		.registerHandler(this.requestHandler, TAG);
        
        // Every resume, including a return from the contact or location screen, restarts the load
        // chain at the user profile, so changes made there show up here.
        this.userInfoManager.requestUserProfile(TAG, AppConfig.getInstance().getPrefs().getUserId(), null);
        
        // The successes for the device list (151), 138 and the rules (234) hide this dialog, as
        // does any failure. The profile, call center and update successes leave it showing.
        CommonDialogs.showProgressDialog(this, false);
    }
    
    /**
     * Override On Activity Result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only result code 3205 is checked, and the request code is ignored. The runnable already
        // made the label INVISIBLE, which keeps its space; GONE here also removes that space.
        if (resultCode == 3205) {
        	
        	loadingContactsText.setVisibility(View.GONE);
        }
    }
    
    /** 
     * Implementation of IResponseHandler (INTERCEPT SUCCESS RESPONSES FROM THE SERVER)
     */
    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

		// Request ids are matched as raw numbers. Cases 140, 136 and 137 each start another
		// request, which forms the load chain 140 → 136 → 151 and the delete chain 137 → 137 →
		// 136.
		switch (reqid) {
		
			case 136:
				
				// The device list is requested before the rows update. Its success (151) hides the
				// progress dialog and rebuilds the adapter.
				this.deviceManager.requestDevices(TAG);
				updateCallCenterStatus(callCenterManager.getCallCenter());
				updateContactsDisplay(callCenterManager.getCallCenter());
				updateContactsVisibility(callCenterManager.getCallCenter());
				updateContactBackgrounds(callCenterManager.getCallCenter());
				
	             if (swipeRefreshLayout.isRefreshing()) {
	            	 
	            	 swipeRefreshLayout.setRefreshing(false);
	             }

				AppLogger.logDebug(TAG, "REQ_GET_CALL_CENTER SUCCESS");
				break;
				
			case 137:

				// The first success after a delete with several contacts has skipContactUpdate
				// false, so the remaining contacts are written back. saveCallCenterContacts sets
				// the flag to true, so the second success reaches the else branch and reloads.
				if (!skipContactUpdate) {
					
					saveCallCenterContacts();
				}
				else {
					
					this.callCenterManager.requestCallCenter(TAG);
				}
				
				AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_CALL_CENTER SUCCESS");
				break;
				
			case 138:

				if (CommonDialogs.isProgressShowing()) {

					CommonDialogs.hideProgressDialog();
				}
				
				AppLogger.logDebug(TAG, "REQ_GET_CALL_CENTER_ALERTS SUCCESS");
				break;
				
			// The location text is set from the freshly loaded profile before the call center is
			// requested, so the location row updates even if that request fails.
			case 140:

				AppLogger.logDebug(TAG, "REQ_GET_ALL_USER_INFORMATION SUCCESS");
				updateLocationText();
				this.callCenterManager.requestCallCenter(TAG);
				break;
				
			case 151:
				
				if (CommonDialogs.isProgressShowing()) {
					
					CommonDialogs.hideProgressDialog();
				}

				// A new adapter is built on every device-list success, holding the manager's list.
				// notifyDataSetChanged right after setAdapter only asks for a redraw.
				this.deviceAdapter = new DeviceListAdapter(this, R.layout.security_setting_device_row, this.deviceManager.getDevices());
	            this.deviceListView.setAdapter(this.deviceAdapter);
				this.deviceAdapter.notifyDataSetChanged();
				
				AppLogger.logDebug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
				break;
				
			case 234:
				
				if (CommonDialogs.isProgressShowing()) {
					
					CommonDialogs.hideProgressDialog();
				}
				
				// In the shown code the rules are requested only by back, save and the hardware
				// back key, so this is where the screen decides whether it may close.
				checkCallCenterRules(callCenterManager.getCallCenter(), deviceManager.getDevices(), rulesManager.getRules());
				
				AppLogger.logDebug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
				break;
				
			default:
				
				break;
		}
    }

    /** 
     * Implementation of IResponseHandler (INTERCEPT FAILURE RESPONSES FROM THE SERVER)
     */
    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
    	
		// Every failure turns off both the progress dialog and the refresh spinner before the id
		// is examined, so a failed step in the chain does not leave either one showing.
		if (CommonDialogs.isProgressShowing()) {

			CommonDialogs.hideProgressDialog();
		}

		if (swipeRefreshLayout.isRefreshing()) {

			swipeRefreshLayout.setRefreshing(false);
		}

    	switch (reqid) {

	    	case 136:
	    		
				AppLogger.logError(TAG, "REQ_GET_CALL_CENTER FAILURE");
	    		break;
	    		
				
	    	// A failed update (such as the write-back of a delete after the list was cleared) shows
	    	// its error, and the call center is reloaded so the rows show what the server keeps.
	    	case 137:
				
				CommonDialogs.showErrorMessage(this, Message.obtain(null, reqid, arg1, arg2, result));
				this.callCenterManager.requestCallCenter(TAG);
				AppLogger.logError(TAG, "REQ_GET_CALL_CENTER_ALERTS FAILURE");
				break;	    		
	    				
			case 138:

				AppLogger.logDebug(TAG, "REQ_GET_CALL_CENTER_ALERTS SUCCESS");
				break;
				
			case 140:

				AppLogger.logError(TAG, "REQ_GET_ALL_USER_INFORMATION FAILURE");
				break;
				
			case 151:
				
				AppLogger.logError(TAG, "REQ_GET_DEVICE_LIST FAILURE");
				break;
				
			case 234:
				
				AppLogger.logError(TAG, "REQ_GET_RULES FAILURE");
				break;
				
	   		default:
	   			
	   			break;
    	}
    }

    /**
     * Update Location Text
     */
    private void updateLocationText() {
        
        // Both start empty, so with no saved locations the prompt string is shown.
        String sAddress1 = "";
        String sAddress2 = "";
        
		// Each pass overwrites both values, so only the last location in the list is displayed. A
		// null part counts as empty.
		for (PPUserInformationLocationModel currentLocation : this.userInfoManager.getUserLocations()) {
			
			if (currentLocation.getAddress1() != null) {
				
				sAddress1 = currentLocation.getAddress1();
			}
			else {
				
				sAddress1 = "";
			}
			
			if (currentLocation.getAddress2() != null) {
				
				sAddress2 = currentLocation.getAddress2();
			}
			else {
				
				sAddress2 = "";
			}
		}
		
		if (sAddress1.equals("") && sAddress2.equals("")) {
			
			setLocationText.setText(getResources().getString(R.string.set_your_location));
		}
		else {
			
			// Example: address1 "A" with a null address2 gives "A, ". When both parts are empty,
			// the prompt is shown instead.
			setLocationText.setText(sAddress1 + ", " + sAddress2);
		}
    }
    
    /**
     * Update Contacts Display
     */
    private void updateContactsDisplay(PPCallCenterModel callCenterModel) {
    	
    	// Fills at most three rows, from list positions 0, 1 and 2, and ignores any further
    	// contacts. Rows past the list size keep their old text; updateContactsVisibility hides
    	// them.
    	if (callCenterModel.getCallCenterContactsModelArrayList() != null) {
    		       		
			for (int i=0; i < callCenterModel.getCallCenterContactsModelArrayList().size(); i++) {

				if (i == 0) {
					
		    		firstContactFirstName = ((PPCallCenterContactsModel) callCenterModel.getCallCenterContactsModelArrayList().get(i)).getFirstName();
		    		firstContactLastName = ((PPCallCenterContactsModel) callCenterModel.getCallCenterContactsModelArrayList().get(i)).getLastName();
		    		firstContactPhone = ((PPCallCenterContactsModel) callCenterModel.getCallCenterContactsModelArrayList().get(i)).getPhone();
		    		
		    		firstNameText.setText(firstContactFirstName + " " + firstContactLastName);
		    		firstPhoneText.setText(firstContactPhone);
				}
				else if (i == 1) {
					
		    		secondContactFirstName = ((PPCallCenterContactsModel) callCenterModel.getCallCenterContactsModelArrayList().get(i)).getFirstName();
		    		secondContactLastName = ((PPCallCenterContactsModel) callCenterModel.getCallCenterContactsModelArrayList().get(i)).getLastName();
		    		secondContactPhone = ((PPCallCenterContactsModel) callCenterModel.getCallCenterContactsModelArrayList().get(i)).getPhone();
		    		
		    		secondNameText.setText(secondContactFirstName + " " + secondContactLastName);
		    		secondPhoneText.setText(secondContactPhone);
				}
				else if (i == 2) {
					
		    		thirdContactFirstName = ((PPCallCenterContactsModel) callCenterModel.getCallCenterContactsModelArrayList().get(i)).getFirstName();
		    		thirdContactLastName = ((PPCallCenterContactsModel) callCenterModel.getCallCenterContactsModelArrayList().get(i)).getLastName();
		    		thirdContactPhone = ((PPCallCenterContactsModel) callCenterModel.getCallCenterContactsModelArrayList().get(i)).getPhone();
		    		
		    		thirdNameText.setText(thirdContactFirstName + " " + thirdContactLastName);
		    		thirdPhoneText.setText(thirdContactPhone);
				}
			}
    	}
    }

    /**
     * Update Contacts Visibility
     */
    private void updateContactsVisibility(PPCallCenterModel callCenterModel) {
    	
    	// Picks which contact rows and the add row are visible from the list size. Example: two
    	// contacts show rows one and two plus the add row and hide row three. Three contacts hide
    	// the add row.
    	if (callCenterModel.getCallCenterContactsModelArrayList() != null) {
    		
    		if (callCenterModel.getCallCenterContactsModelArrayList().size() > 0) {
    			
    			editButton.setVisibility(View.VISIBLE);
    			
	    		if (callCenterModel.getCallCenterContactsModelArrayList().size() == 3) {
	    			
	    	    	addContactLayout.setVisibility(View.GONE);
	    	    	firstContactLayout.setVisibility(View.VISIBLE);
	    	    	secondContactLayout.setVisibility(View.VISIBLE);
	    	    	thirdContactLayout.setVisibility(View.VISIBLE);
	    		}
	    		else if (callCenterModel.getCallCenterContactsModelArrayList().size() == 2) {
	    			
	    	    	addContactLayout.setVisibility(View.VISIBLE);
	    	    	firstContactLayout.setVisibility(View.VISIBLE);
	    	    	secondContactLayout.setVisibility(View.VISIBLE);
	    	    	thirdContactLayout.setVisibility(View.GONE);
	    		}
	    		else if (callCenterModel.getCallCenterContactsModelArrayList().size() == 1) {
	    			
	    	    	// With one contact, the add row's visibility is left as it was.
	    	    	firstContactLayout.setVisibility(View.VISIBLE);
	    	    	secondContactLayout.setVisibility(View.GONE);
	    	    	thirdContactLayout.setVisibility(View.GONE);
	    		}
    		}
			else {
				
            	// An empty list hides the edit button and shows the add row, but leaves the
            	// contact rows' visibility unchanged.
            	editButton.setVisibility(View.GONE);
            	addContactLayout.setVisibility(View.VISIBLE);
			}
    	}
    	else {
    		
	    	// A null list hides all three contact rows but leaves the edit button and the add row
	    	// as they were.
	    	firstContactLayout.setVisibility(View.GONE);
	    	secondContactLayout.setVisibility(View.GONE);
	    	thirdContactLayout.setVisibility(View.GONE);
    	}
    }

    /**
     * Set Delete Buttons Visible
     */
    private void setDeleteButtonsVisible(boolean isVisible) {
    	
    	if (isVisible) {
    		
    		firstDeleteButton.setVisibility(View.VISIBLE);
    		secondDeleteButton.setVisibility(View.VISIBLE);
    		thirdDeleteButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		
    		firstDeleteButton.setVisibility(View.GONE);
    		secondDeleteButton.setVisibility(View.GONE);
    		thirdDeleteButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Set Contact Text Colors
     */
    private void setContactTextColors(boolean isDelete) {
    	
    	// Delete mode turns all six texts yellow and gives all three rows dark backgrounds. The
    	// other branch restores text colors only, so callers must also run
    	// updateContactBackgrounds.
    	if (isDelete) {
    		
    		firstNameText.setTextColor(getResources().getColor(R.color.yellow));
    		secondNameText.setTextColor(getResources().getColor(R.color.yellow));
    		thirdNameText.setTextColor(getResources().getColor(R.color.yellow));
    		firstPhoneText.setTextColor(getResources().getColor(R.color.yellow));
    		secondPhoneText.setTextColor(getResources().getColor(R.color.yellow));
    		thirdPhoneText.setTextColor(getResources().getColor(R.color.yellow));
    		
    		firstContactLayout.setBackgroundResource(R.drawable.bg_round_top_darkblue);
    		secondContactLayout.setBackgroundResource(R.drawable.bg_rect_darkblue);
    		thirdContactLayout.setBackgroundResource(R.drawable.bg_round_bottom_darkblue);
    	}
    	else {
    		
    		firstNameText.setTextColor(getResources().getColor(R.color.black));
    		secondNameText.setTextColor(getResources().getColor(R.color.black));
    		thirdNameText.setTextColor(getResources().getColor(R.color.black));
    		firstPhoneText.setTextColor(getResources().getColor(R.color.grey));
    		secondPhoneText.setTextColor(getResources().getColor(R.color.grey));
    		thirdPhoneText.setTextColor(getResources().getColor(R.color.grey));
    	}
    }

	/*
	 * Show add contacts Activity
	 */
	Runnable showAddContactsRunnable =
		    new Runnable() {
		        @Override
		        public void run() {
		        	
		    		// Marks the shared state as adding a new contact. The contact screen opened
		    		// from an existing row does not get this flag.
		    		AddContactsState.getInstance().setAddingNewContact(true);
		    		
		    		Intent intent = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
					// Started for a result with request code 3204. onActivityResult reacts only to
					// result code 3205.
					startActivityForResult(intent, 3204);
					
					loadingContactsText.setVisibility(View.INVISIBLE);
		        }
		    };		    
		    
	/**
	 * Save Call Center Contacts (delete)
	 */
	private void saveCallCenterContacts() {
		
		// Runs after the empty update has succeeded. It rebuilds the list from the cached fields
		// without the pending contact, keeping the order. Example with two contacts, deleting the
		// first: it sends contacts [second]. Each branch clears pendingContactKey and sets
		// skipContactUpdate, so the next success reloads instead of writing again.
		if (contactCount == 3) {
			
			if (pendingContactKey.equals(firstContactKey)) {
				
				JSONObject callCenterInfoJsonObj = new JSONObject();
				JSONObject contactJsonObj1 = new JSONObject();
				JSONObject contactJsonObj2 = new JSONObject();
				JSONArray contactJsonArray = new JSONArray();
		  		
		  		try {
					
		  			contactJsonObj1.put("firstName", secondContactFirstName);
		  			contactJsonObj1.put("lastName", secondContactLastName);
		  			contactJsonObj1.put("phone", secondContactPhone);
		  			
		  			contactJsonObj2.put("firstName", thirdContactFirstName);
		  			contactJsonObj2.put("lastName", thirdContactLastName);
		  			contactJsonObj2.put("phone", thirdContactPhone);
		  			
		  			contactJsonArray.add(contactJsonObj1);
		  			contactJsonArray.add(contactJsonObj2);
		  			callCenterInfoJsonObj.put("contacts", contactJsonArray);
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
		  		
				pendingContactKey = null;
				skipContactUpdate = true;
				callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
			}
			else if (pendingContactKey.equals(secondContactKey)) {
				
				JSONObject callCenterInfoJsonObj = new JSONObject();
				JSONObject contactJsonObj1 = new JSONObject();
				JSONObject contactJsonObj2 = new JSONObject();
				JSONArray contactJsonArray = new JSONArray();
		  		
		  		try {
					
		  			contactJsonObj1.put("firstName", firstContactFirstName);
		  			contactJsonObj1.put("lastName", firstContactLastName);
		  			contactJsonObj1.put("phone", firstContactPhone);
		  			
		  			contactJsonObj2.put("firstName", thirdContactFirstName);
		  			contactJsonObj2.put("lastName", thirdContactLastName);
		  			contactJsonObj2.put("phone", thirdContactPhone);
		  			
		  			contactJsonArray.add(contactJsonObj1);
		  			contactJsonArray.add(contactJsonObj2);
		  			callCenterInfoJsonObj.put("contacts", contactJsonArray);
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
		  		
				pendingContactKey = null;
				skipContactUpdate = true;
				callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
			}
			else if (pendingContactKey.equals(thirdContactKey)) {
				
				JSONObject callCenterInfoJsonObj = new JSONObject();
				JSONObject contactJsonObj1 = new JSONObject();
				JSONObject contactJsonObj2 = new JSONObject();
				JSONArray contactJsonArray = new JSONArray();
		  		
		  		try {
					
		  			contactJsonObj1.put("firstName", firstContactFirstName);
		  			contactJsonObj1.put("lastName", firstContactLastName);
		  			contactJsonObj1.put("phone", firstContactPhone);
		  			
		  			contactJsonObj2.put("firstName", secondContactFirstName);
		  			contactJsonObj2.put("lastName", secondContactLastName);
		  			contactJsonObj2.put("phone", secondContactPhone);
		  			
		  			contactJsonArray.add(contactJsonObj1);
		  			contactJsonArray.add(contactJsonObj2);
		  			callCenterInfoJsonObj.put("contacts", contactJsonArray);
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
		  		
				pendingContactKey = null;
				skipContactUpdate = true;
				callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
			}
		}
		else if (contactCount == 2) {
			
			if (pendingContactKey.equals(firstContactKey)) {
				
				JSONObject callCenterInfoJsonObj = new JSONObject();
				JSONObject contactJsonObj = new JSONObject();
				JSONArray contactJsonArray = new JSONArray();
					  		
				try {
							  			
						  			contactJsonObj.put("firstName", secondContactFirstName);
						  			contactJsonObj.put("lastName", secondContactLastName);
						  			contactJsonObj.put("phone", secondContactPhone);
						  			
						  			contactJsonArray.add(contactJsonObj);
									callCenterInfoJsonObj.put("contacts", contactJsonArray);
							  			
					} catch (JSONException e) {
							  			
						e.printStackTrace();
					}
					  		
				pendingContactKey = null;
				skipContactUpdate = true;
				callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
			}
			else if (pendingContactKey.equals(secondContactKey)) {
				
				JSONObject callCenterInfoJsonObj = new JSONObject();
				JSONObject contactJsonObj = new JSONObject();
				JSONArray contactJsonArray = new JSONArray();
			  		
				try {
										
					contactJsonObj.put("firstName", firstContactFirstName);
					contactJsonObj.put("lastName", firstContactLastName);
					contactJsonObj.put("phone", firstContactPhone);
										
					contactJsonArray.add(contactJsonObj);
					callCenterInfoJsonObj.put("contacts", contactJsonArray);
				
			  	} catch (JSONException e) {
										  			
			  		e.printStackTrace();
			  	}
			  		
				pendingContactKey = null;
				skipContactUpdate = true;
				callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
			}
			else if (contactCount == 1) {
				
				saveEmptyContacts();
			}
		}
	}
    
	/**
	 * Save Empty Contacts
	 */
	private void saveEmptyContacts() {
		
		// Sends a body whose contacts array is empty. This is the whole delete when one contact
		// exists, and the first step when there are two or three.
		JSONObject callCenterInfoJsonObj = new JSONObject();
		JSONArray contactJsonArray = new JSONArray();
  		
  		try {
			
  			callCenterInfoJsonObj.put("contacts", contactJsonArray);			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
  		
		// This dialog stays up through the write-back and the reload. It is hidden once the device
		// list (151) arrives after the reload, or on any failure.
		CommonDialogs.showProgressDialog(this, false);

		callCenterManager.updateCallCenter(TAG, callCenterInfoJsonObj);
	}
	
	/**
	 * Update Contact Backgrounds
	 */
	private void updateContactBackgrounds(PPCallCenterModel callCenterModel) {
		
    	// Rounds the top of the first row and the bottom of the row under the last contact. That
    	// is the add row for one or two contacts and the third row for three, since the add row is
    	// then hidden. A lone add row is rounded on both ends.
    	if (callCenterModel.getCallCenterContactsModelArrayList() != null) {
    		
    		if (callCenterModel.getCallCenterContactsModelArrayList().size() == 0) {

		    	addContactLayout.setBackgroundResource(R.drawable.selector_round);
    		}
			else if (callCenterModel.getCallCenterContactsModelArrayList().size() == 1) {
				
		    	firstContactLayout.setBackgroundResource(R.drawable.selector_top);
		    	addContactLayout.setBackgroundResource(R.drawable.selector_bottom);
			}
			else if (callCenterModel.getCallCenterContactsModelArrayList().size() == 2) {
				
		    	firstContactLayout.setBackgroundResource(R.drawable.selector_top);
		    	secondContactLayout.setBackgroundResource(R.drawable.selector_rect);
		    	addContactLayout.setBackgroundResource(R.drawable.selector_bottom);
			}
			else if (callCenterModel.getCallCenterContactsModelArrayList().size() == 3) {
				
		    	firstContactLayout.setBackgroundResource(R.drawable.selector_top);
		    	secondContactLayout.setBackgroundResource(R.drawable.selector_rect);
		    	thirdContactLayout.setBackgroundResource(R.drawable.selector_bottom);
			}
    	}
    	else {
    		
	    	addContactLayout.setBackgroundResource(R.drawable.selector_round);
    	}
	}
	
    /**
     * Update Call Center Status
     */
    private void updateCallCenterStatus(PPCallCenterModel callCenterModel) {
    	
    	// Maps the call center status number to a label. A null model, or a status outside 0 to 5,
    	// leaves the previous text. For status 3 the ready label is set first and then replaced
    	// when the alert status is 1 or 2.
    	if (callCenterModel != null) {
    		
    		if (callCenterModel.getStatus() == 3) {
    			
    			callCenterStatusText.setText(R.string.call_center_ready);
    			
    			if (callCenterModel.getAlertStatus() == 1) {
    				
        			callCenterStatusText.setText(R.string.alert_raised);
    			}
    			else if (callCenterModel.getAlertStatus() == 2) {
    				
        			callCenterStatusText.setText(R.string.alert_canceled);
    			}
    			else if (callCenterModel.getAlertStatus() == 1) {
    				
        			callCenterStatusText.setText(R.string.alert_reported);
    			}
    		}
    		else if (callCenterModel.getStatus() == 2) {
    			
    			callCenterStatusText.setText(R.string.call_center_pending);
    		}
    		else if (callCenterModel.getStatus() == 1) {
    			
    			callCenterStatusText.setText(R.string.call_center_available);
    		}
    		else if (callCenterModel.getStatus() == 0) {
    			
    			callCenterStatusText.setText(R.string.call_center_unavailable);
    		}
    		else if (callCenterModel.getStatus() == 4) {
    			
    			callCenterStatusText.setText(R.string.call_center_cancellation_pending);
    		}
    		else if (callCenterModel.getStatus() == 5) {
    			
    			callCenterStatusText.setText(R.string.call_center_registration_cancelled);
    		}
    	}
    }

    /**
     * Check Call Center Trigger Rules
     */
	private void checkCallCenterRules(PPCallCenterModel callCenterModel, List<PPDeviceInfoModel> deviceList, List<PPRuleModel> rulesList) {
		
		// Found means some device referenced by a rule has a call center action on that rule.
		// Enabled means at least one such rule also has status 1.
		boolean bCallCenterRuleFound = false;
		boolean bCallCenterRuleEnabled = false;
		
		// Loop through all of the devices
		for (PPDeviceInfoModel currentDeviceModel : deviceList) {
			
			// Loop through all of the rules
			for (PPRuleModel currentRule : rulesList) {
				
				// A device matches a rule when its id equals the value of any trigger parameter or
				// any state parameter of that rule.
				boolean bDeviceFound = false;
				
				// Check to see if the device is a trigger
				
				PPRulePropertyModel trigger = currentRule.getTrigger();
				
				// Check the trigger
				if (trigger != null) {
					
					List<PPRuleParameterModel> parameters = trigger.getParameters();
					
					if (parameters != null) {
						
						for (PPRuleParameterModel currentParameterModel : parameters) {
							
							if (currentDeviceModel.sDeviceId.equals(currentParameterModel.getValue())) {
								
								bDeviceFound = true;
								AppLogger.logDebug(TAG, "Device found in trigger rules");
							}
						}
					}
				}
				
				// Check the states
				PPRuleStatesModel states = currentRule.getStates();
				List<PPRulePropertyModel> stateList = null;
				
				if (states != null) {
					
					stateList = states.getState();
					
					if (stateList != null) {
						
						for (PPRulePropertyModel state : stateList) {
							
							List<PPRuleParameterModel> parameters = state.getParameters();
							
							for (PPRuleParameterModel parameter : parameters) {
								
								if (currentDeviceModel.sDeviceId.equals(parameter.getValue())) {
									
									bDeviceFound = true;
									AppLogger.logDebug(TAG, "Device found in state rules");
								}
							}
						}
					}
				}
				
				// If the device was found, look for the call center rule
				if (bDeviceFound) {
					
					// bActionFound is set only by this rule's own actions, so only a rule with a
					// call center action can end the device's scan or set bCallCenterRuleEnabled.
					boolean bActionFound = false;
					List<PPRulePropertyModel> actions = currentRule.getActions();
					
					if (actions != null) {
						
						for (PPRulePropertyModel action : actions) {
							
							// Check to see if this is a call center action (display 35)
							if (action.getDisplay() == 35) {
								
								bActionFound = true;
								bCallCenterRuleFound = true;
								AppLogger.logDebug(TAG, "Call center rule found in action display");
								break;
							}
						}
					}
					
					// Stop checking rules if the call center rule was found.
					// At this point, the device has an associated rule and the call center rule was found
					if (bActionFound) {
						
						// Rule status 1 means enabled
						if (currentRule.getStatus() == 1) {
							
							// If there's at least one device with an enabled call center rule,
							// this screen can be closed
							bCallCenterRuleEnabled = true;
							AppLogger.logDebug(TAG, "Call center rule enabled");
						}
						
						// Leaves the rule loop for this device at the first matching rule that has
						// a call center action, whether that rule is enabled or not. Example: if a
						// device's first such rule has status 0 and a later one has status 1, the
						// later one is never checked for that device. Another device can still set
						// the enabled flag.
						break;
					}
				}
			}
		}
		
		// With a null call center model no alert is shown and the screen stays open.
		if (callCenterModel != null) {
		
			// Determine what alert to show based on the current call center status
			if (callCenterModel.getStatus() == 1) {
				
				// Status 1 shows the missing-items alert no matter what the rule scan found.
				alertMessage = getString(R.string.missing_items_call_center);
		    	String sAlertTitle = getString(R.string.call_center_setup_not_completed);
		    	showAlert(alertMessage, sAlertTitle);
			}
			else if (!bCallCenterRuleFound) {
				
				alertMessage = getString(R.string.no_device_alert_call_center);
		    	String sAlertTitle = getString(R.string.call_center_setup_not_completed);
		    	showAlert(alertMessage, sAlertTitle);
			}
			else if (!bCallCenterRuleEnabled) {
				
				alertMessage = getString(R.string.disabled_all_device);
		    	String sAlertTitle = getString(R.string.call_center_setup_not_completed);
		    	showAlert(alertMessage, sAlertTitle);
			}
			else {
				
				// The screen closes without a dialog only when the status is not 1 and at least
				// one call center rule is enabled.
				finish();
			}
		}
	}	    
	    
	/**
	 * Show Alert
	 */
    private void showAlert(String message, String title) {
    	
    	// Builds a new dialog on each call. All three alerts share the title and the same
    	// listener, which tells them apart by alertMessage.
    	this.alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
       	
		// set title
       	alertDialogBuilder.setTitle(title);
 
		// set dialog message
       	alertDialogBuilder.setMessage(message);
        
         // set dialog buttons
         alertDialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
         alertDialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);

 		// create alert dialog
       	AlertDialog addContactAlertDialog = alertDialogBuilder.create();
 
 		// show it
    	addContactAlertDialog.show();
    }
    
	/**
	 * Dialog Click Listener
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (DialogInterface.BUTTON_POSITIVE == which) {
				
				// Positive on the no-device alert opens the feedback screen with action "problem"
				// and keeps this screen open. Positive on the other two alerts only closes the
				// dialog.
				if (alertMessage.equals(getString(R.string.no_device_alert_call_center))) {
					
					Intent i = new Intent(PPProSecuritySettingsActivity.this, PPSettingFeedbackActivity.class);
					i.putExtra("action", "problem");
					startActivity(i);
				}
			}
			else {
				
				// Any button other than positive finishes the activity, leaving even though the
				// setup is incomplete.
				finish();
			}
		}
	};
	
    // Adapter which displays the devices
    private class DeviceListAdapter extends ArrayAdapter {
        private Context context = null;
        private LayoutInflater inflater = null;
        private List<PPDeviceInfoModel> devices = null;

        public ImageLoader rowHelper;

        @Override
        public Object getItem(int i) {
        	
            return this.getDeviceAt(i);
        }

        /**
         * Keeps the given list by reference for getCount and getDeviceAt, so rows show whatever
         * that list holds when they are drawn.
         */
        public DeviceListAdapter(Context context, int resourceId, List<PPDeviceInfoModel> deviceList) {
        	
            super(context, resourceId, deviceList);

            this.context = context;
            this.devices = deviceList;
            this.inflater = LayoutInflater.from(this.context);

            this.rowHelper = new ImageLoader(this.context);
        }

        @Override
        public int getCount() {
        	
            return this.devices.size();
        }

        public PPDeviceInfoModel getDeviceAt(int position) {
        	
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
        	
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            PPDeviceInfoModel item = getDeviceAt(position);
            
            // Every call inflates a new row and ignores convertView, so row views are never
            // reused.
            View m_View = this.inflater.inflate(R.layout.security_setting_device_row, null);
            
            TextView tv_device = (TextView)m_View.findViewById(R.id.tv_device);
            TextView iv_deviceIcon = (TextView)m_View.findViewById(R.id.iv_device_icon);
            iv_deviceIcon.setTypeface(PPApp.iconTypeface);
            
            tv_device.setText(item.sDescription);			
            
			// Get the icon for the device
            String icon = deviceManager.getDeviceIconUnicode(item.sDeviceId);
			// The icon text comes from the device manager by device id and shows as an icon only
			// with the icon typeface set above.
			iv_deviceIcon.setText(icon);
            
            // Background
            RelativeLayout rlBackground = (RelativeLayout)m_View.findViewById(R.id.rl_security_setting_device_row);
			
			// Picks the row shape by position. Example: a single device is rounded on top and
			// bottom; three devices get top, plain and bottom shapes.
			if (position == getCount() - 1) {
				
				if (this.getCount() == 1) {
					
					// Both
					rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
				}
				else {
					
					// Bottom
					rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
				}
			}
			else if (position == 0 && this.getCount() > 1) {
				
				// Top
				rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top);
			}
			else {
				
				// No shadow
				rlBackground.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
			}
            
            // Set the click listener
            m_View.setOnClickListener(new View.OnClickListener() {
            	
                @Override
                public void onClick(View v) {
                	
                }
            });
            
            return m_View;
        }
    }
}
