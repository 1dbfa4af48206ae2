/*
 * Builds the settings menu screen and handles each of its actions. onStart binds every row and
 * registers one shared response handler with four singleton managers under the tag
 * "PPSettingFragment". It then shows a progress dialog and asks for the software subscriptions and
 * the firmware jobs. The replies come back through onRequestSuccess and onRequestFailure, which
 * hide the progress dialog, switch the pro or free look and show or hide the firmware jobs row. A
 * single click listener matches the tapped view and opens an activity or a dialog. Sign-out, the
 * identity lock and geofencing keep their state in stored preferences, and geofencing also starts
 * or stops its services.
 */
package com.ixrovik.presencepro.remotecontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.dialogs.PPMonitorKeypadDialogFragment;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.interfaces.Resettable;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.geofencing.PPBotGeofencingService;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.presencepro.views.iap.PPProSecurityIAPActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.presencepro.views.notifications.PPNotificationConfirmListActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAboutActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAccountInfoActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFirmwareJobsActivity;
import com.ixrovik.presencepro.views.settings.PPSettingPrivacyPolicyActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.presencepro.views.videos.PPVideoSettingsActivity;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.DeviceManager;
import com.ixrovik.virtuoso.device.MonitorService;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;

/**
 * %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%  SETTINGS FRAGMENT  %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
 *
 * Fragment Displaying The Settings Menu and Respective Actions
 */
public class SettingsFragment extends Fragment implements ResponseListener{
    /**
     * Outer container of the settings list. bindViews gives it the developer-mode colour when that
     * mode is on.
     */
    private LinearLayout settingsLayout;
    /**
     * Set in onStart; used by click handlers, dialogs and logout, which casts it to
     * Activity.
     */
    private Context context = null;

    /**
     * Each of these four managers receives responseHandler in onStart and drops it in onStop, both
     * under the same tag. MonitorService supplies the subscription state, which is read as 1 or 2
     * for pro and anything else for free. PPDeviceManager supplies the firmware job list.
     */
    private final MonitorService requestManager = MonitorService.getInstance();
    private final DeviceManager placeManager = DeviceManager.getInstance();
    private final UserSession monitorManager = UserSession.getInstance();
    private final PPDeviceManager subscriptionManager = PPDeviceManager.getInstance();
    /**
     * Built with this fragment as its ResponseListener. The same instance is registered with all
     * four managers, so every reply lands in onRequestSuccess or onRequestFailure.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(SettingsFragment.this);

    /**
     * Static, so one list is shared by all instances. It is replaced by a new empty list each time
     * onStart runs.
     */
    private static ArrayList<PPServicePlanModel> servicePlans = null;

    /**
     * Rows that clickListener compares by reference. bindViews assigns them in onStart, so they
     * are still null until the fragment has been started once.
     */
    private RelativeLayout logoLayout = null,
            proStatusLayout = null,
            loadingLayout = null,
            firmwareJobsLayout = null,
            signOutLayout = null,
            accountLayout = null,
			videoLayout = null,
            notificationsLayout = null,
            monitorLayout = null,
			identityLayout = null,
            geofencingLayout = null,
            helpOverlayLayout = null,
			faqLayout = null,
            featureLayout = null,
            problemLayout = null,
			aboutLayout = null,
            termsLayout = null,
            policyLayout = null;

	/**
	 * Feature and problem labels, plus the plan texts that showFreeUserState fills in.
	 */
	private TextView featureText = null,
            problemText = null,
            proTypeText = null,
            proStatusText = null;

	/**
	 * Mirrors the identity-lock preference. Its checked-change listener writes every change back,
	 * so flipping it by tapping the identity row also saves the preference.
	 */
	private ToggleButton identityToggle;

    /**
     * Holds the geofencing state the user asks for. updateGeofencing compares it with the stored
     * per-user flag to decide whether to enable or disable.
     */
    private ToggleButton geofencingToggle;

    /**
     * Only one of these two icons is visible at a time. INVISIBLE rather than GONE keeps the
     * hidden icon's space in the layout.
     */
    private ImageView freeUserIcon = null,
            proUserIcon = null;

    private TextView featureIcon = null,
            problemIcon = null;

	/**
	 * Opens showOverlayDialog, which re-enables the help overlays.
	 */
	private Button resetButton = null;

    /**
     * Taken from getView in onStart. bindViews and showFreeUserState look their views up inside
     * it.
     */
    private View rootView = null;

    /**
     * Index of the option last tapped in the sign-out dialog: 0 for this device, 1 for all
     * devices. It is a field, so it starts at 0 and keeps its value between showings of the
     * dialog.
     */
    private int selectedChoice = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are bound here rather than in onCreateView. Each start therefore finds the views
        // again and attaches their listeners again.
        rootView = getView();

        // GLOBAL CONTEXT INITIALIZING
        context = getActivity();
        servicePlans = new ArrayList<PPServicePlanModel>();

        // SHOWING LOADING STATUS
        CommonDialogs.showProgressDialog(context, false);

        // Handlers are registered before the requests below so their responses reach this
        // fragment; the tag must match the one used in onStop.
        requestManager.registerHandler(responseHandler, "PPSettingFragment");
        placeManager.registerHandler(responseHandler, "PPSettingFragment");
        monitorManager.registerHandler(responseHandler, "PPSettingFragment");
        subscriptionManager.registerHandler(responseHandler, "PPSettingFragment");

        // Runs before the two requests go out, because the success cases for those requests write
        // to the views bound here.
        bindViews();

        // REQUESTING SOFTWARE SUBSCRIPTIONS AND FIRMWARE JOBS
        requestManager.requestSoftwareSubscriptions("PPSettingFragment");
        // Each reply, success or failure, hides the progress dialog if it is still showing.
        // Whichever reply arrives first clears it.
        subscriptionManager.requestFirmwareJobs("PPSettingFragment");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The tag must match the one used for registration in onStart. After this point the
        // managers no longer route replies to this fragment.
        super.onStop();
        requestManager.unregisterHandler("PPSettingFragment");
        placeManager.unregisterHandler("PPSettingFragment");
        monitorManager.unregisterHandler("PPSettingFragment");
        subscriptionManager.unregisterHandler("PPSettingFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onStart having already run bindViews, which the fragment lifecycle always does
        // before onResume.
        proStatusLayout.setVisibility(View.GONE);

        // Syncs the toggle with the stored flag, then applies it without notifying the server. If
        // the flag is true, the toggle is checked and the flag is already set, so updateGeofencing
        // does nothing. If it is false, the toggle is unchecked and disableGeofencing(false) stops
        // PPGeofencingService.
        if (PPApp.dataStore.isGeofencingEnabled(PPApp.dataStore.getUserId())) {
            geofencingToggle.setChecked(true);
            updateGeofencing(false);
        } else {
            geofencingToggle.setChecked(false);
            updateGeofencing(false);
        }
    }

    //====================================================================================//
    //============================= SELF HELPING UTILITY METHODS =========================//
    //====================================================================================//

    // INIT VIEWS
    private void bindViews() {
        // Every row shares clickListener. Each icon TextView uses PPApp.iconTypeface, so its
        // escaped character is drawn as a glyph from that font.
        logoLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_logo);
        logoLayout.setOnClickListener(clickListener);

        proStatusLayout = (RelativeLayout) rootView.findViewById(R.id.layout_get_pro_status);
        proStatusLayout.setOnClickListener(clickListener);
        proTypeText = (TextView) rootView.findViewById(R.id.tv_pro_type);
        proStatusText = (TextView) rootView.findViewById(R.id.tv_pro_status);
        TextView iconPro = (TextView) rootView.findViewById(R.id.iv_pro_video);
        iconPro.setTypeface(PPApp.iconTypeface);
        iconPro.setText("\uea2f");

        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.layout_loading_text);
        loadingLayout.setVisibility(View.GONE);

        firmwareJobsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_settings_firmware_jobs);
        firmwareJobsLayout.setOnClickListener(clickListener);
        TextView firmwareJobsIcon = (TextView) firmwareJobsLayout.findViewById(R.id.icon_firmware_jobs);
        firmwareJobsIcon.setTypeface(PPApp.iconTypeface);
        firmwareJobsIcon.setText("\uea7a");
        // Starts hidden. Case 169 in onRequestSuccess shows it only when subscriptionManager
        // returns at least one firmware job.
        firmwareJobsLayout.setVisibility(View.GONE);

        signOutLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_signout);
        signOutLayout.setOnClickListener(clickListener);
        TextView signOutIcon = (TextView) signOutLayout.findViewById(R.id.icon_sign_out);
        signOutIcon.setTypeface(PPApp.iconTypeface);
        signOutIcon.setText("\uea5a");

        accountLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_account);
        accountLayout.setOnClickListener(clickListener);
        TextView accountInfoIcon = (TextView) accountLayout.findViewById(R.id.icon_account_info);
        accountInfoIcon.setTypeface(PPApp.iconTypeface);
        accountInfoIcon.setText("\uea04");

		videoLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_video);
        videoLayout.setOnClickListener(clickListener);
        TextView videoSettingIcon = (TextView) videoLayout.findViewById(R.id.icon_video_setting);
        videoSettingIcon.setTypeface(PPApp.iconTypeface);
        videoSettingIcon.setText("\uea6c");

        notificationsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_settings_notifications);
        notificationsLayout.setOnClickListener(clickListener);
        TextView notificationsIcon = (TextView) notificationsLayout.findViewById(R.id.icon_notifications);
        notificationsIcon.setTypeface(PPApp.iconTypeface);
        notificationsIcon.setText("\uea46");

        // Geofencing
        geofencingLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_geofencing);
        geofencingLayout.setOnClickListener(clickListener);

        // Uses a click listener rather than a checked-change listener. The setChecked calls in
        // onResume, bindViews, enableGeofencing and disableGeofencing therefore never re-enter
        // updateGeofencing; only user taps do.
        geofencingToggle = (ToggleButton) rootView.findViewById(R.id.tb_geofencing_toggle_on_off);
        geofencingToggle.setOnClickListener(clickListener);

        TextView geofencingSettingIcon = (TextView) geofencingLayout.findViewById(R.id.icon_geofencing_setting);
        geofencingSettingIcon.setTypeface(PPApp.iconTypeface);
        geofencingSettingIcon.setText("\uea2e");

		monitorLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_monitor);
        monitorLayout.setOnClickListener(clickListener);

        TextView monitorSettingTV = (TextView) monitorLayout.findViewById(R.id.txt_monitor_setting);
        // If the user has both services, the professional label wins. If the user has neither, the
        // layout's default text stays.
        if(UserSession.getInstance().hasFplService()) {
            monitorSettingTV.setText(R.string.place_professional_monitoring);
        } else if(UserSession.getInstance().hasMyPlaceService()) {
            monitorSettingTV.setText(R.string.place_self_monitoring);
        }

		identityLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_identity);
        // The monitor and identity rows show only when the user has either service. Otherwise they
        // are hidden, and the geofencing row uses selector_bottom instead of selector_rect.
        if(UserSession.getInstance().hasMyPlaceService() || UserSession.getInstance().hasFplService()) {
            monitorLayout.setVisibility(View.VISIBLE);
            identityLayout.setVisibility(View.VISIBLE);
            geofencingLayout.setBackgroundResource(R.drawable.selector_rect);
        } else {

            // update geofencing background
            geofencingLayout.setBackgroundResource(R.drawable.selector_bottom);


            monitorLayout.setVisibility(View.GONE);
            identityLayout.setVisibility(View.GONE);
        }
        identityLayout.setOnClickListener(clickListener);
        identityToggle = (ToggleButton) identityLayout.findViewById(R.id.tb_identity_toggle_on_off);

        // The initial state is set before the listener is attached, so loading the preference does
        // not write it straight back.
        identityToggle.setChecked(AppConfig.getInstance().getPrefs().isIdentityLockEnabled());
        identityToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // Saved at once. The monitor row reads this preference on every click to decide
                // whether the keypad is needed.
                AppConfig.getInstance().getPrefs().setIdentityLockEnabled(isChecked);
            }
        });


        TextView identitySettingIcon = (TextView) identityLayout.findViewById(R.id.icon_identity_setting);
        identitySettingIcon.setTypeface(PPApp.iconTypeface);
        identitySettingIcon.setText("\uea44");


		helpOverlayLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_helpover);
		// Only the reset button inside the help overlay row gets a listener; the row itself does
		// not react to taps.
		resetButton = (Button) rootView.findViewById(R.id.btn_reset);
		resetButton.setOnClickListener(clickListener);
		TextView helpIcon = (TextView) helpOverlayLayout.findViewById(R.id.icon_help_overlay);
		helpIcon.setTypeface(PPApp.iconTypeface);
        helpIcon.setText("\uea32");

		faqLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_faq);
        faqLayout.setOnClickListener(clickListener);
        TextView faqIcon = (TextView) faqLayout.findViewById(R.id.icon_faq);
        faqIcon.setTypeface(PPApp.iconTypeface);
        faqIcon.setText("\uea23");

		featureLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_feature);
        featureLayout.setOnClickListener(clickListener);
        // Feature and problem rows are hidden in developer mode. Their icon views are still set
        // up, because the pro and free state methods set their glyphs either way.
        if (PPApp.dataStore.isDeveloperMode()) {
            featureLayout.setVisibility(View.GONE);
        }
        featureIcon = (TextView) featureLayout.findViewById(R.id.icon_feature);
        featureIcon.setTypeface(PPApp.iconTypeface);

		problemLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_problem);
	    problemLayout.setOnClickListener(clickListener);
        if (PPApp.dataStore.isDeveloperMode()) {
            problemLayout.setVisibility(View.GONE);

        }
        problemIcon = (TextView) problemLayout.findViewById(R.id.icon_problem);
        problemIcon.setTypeface(PPApp.iconTypeface);

        // Looked up from the root view, not from inside their rows.
        featureText = (TextView) rootView.findViewById(R.id.txt_feature);
        problemText = (TextView) rootView.findViewById(R.id.txt_problem);


        termsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_termsuse);
        termsLayout.setOnClickListener(clickListener);
        TextView termsIcon = (TextView) termsLayout.findViewById(R.id.icon_terms_use);
        termsIcon.setTypeface(PPApp.iconTypeface);
        termsIcon.setText("\uea5f");

        policyLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_policy);
        policyLayout.setOnClickListener(clickListener);
        TextView policyIcon = (TextView) policyLayout.findViewById(R.id.icon_private_policy);
        policyIcon.setTypeface(PPApp.iconTypeface);
        policyIcon.setText("\uea3b");

		aboutLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_about);
        aboutLayout.setOnClickListener(clickListener);
        TextView aboutIcon = (TextView) aboutLayout.findViewById(R.id.icon_about);
        aboutIcon.setTypeface(PPApp.iconTypeface);
        aboutIcon.setText("\uea34");

		settingsLayout = (LinearLayout) rootView.findViewById(R.id.layout_setting);

        if (PPApp.dataStore.isDeveloperMode()) {
            settingsLayout.setBackgroundResource(R.color.developer_mode);
        }


        freeUserIcon = (ImageView) rootView.findViewById(R.id.iv_free_user);
        proUserIcon = (ImageView) rootView.findViewById(R.id.iv_pro_user);

        // Gives the toggle its stored state on binding. onResume applies the same value again and
        // acts on it.
        if (PPApp.dataStore.isGeofencingEnabled(PPApp.dataStore.getUserId())) {
            geofencingToggle.setChecked(true);
        } else {
            geofencingToggle.setChecked(false);
        }
    }

	/*****************************************************************************************
	 ********************************* CLICK LISTENER ****************************************
	 ****************************************************************************************/

    // SETTINGS BUTTONS CLICK LISTENER
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Matches the tapped view by reference against the bound fields. A view that matches
            // none of them is ignored.
            if (v == signOutLayout) { // SIGN OUT
                showDeviceChoiceDialog();

            } else if (v == firmwareJobsLayout) { // FIRMWARE JOBS
                Intent intent = new Intent(context, PPSettingFirmwareJobsActivity.class);
                startActivity(intent);

            } else if (v == accountLayout) { // ACCOUNT
                Intent intent = new Intent(context, PPSettingAccountInfoActivity.class);
                startActivity(intent);

            } else if (v == videoLayout) { // VIDEO
                Intent intent = new Intent(context, PPVideoSettingsActivity.class);
                intent.putExtra("previous", "settings");
                startActivity(intent);

            } else if (v == notificationsLayout) { // NOTIFICATIONS
                Intent intent = new Intent(context, PPNotificationConfirmListActivity.class);
                intent.putExtra("previous", "settings");
                startActivity(intent);

            } else if (v == monitorLayout) { // MONITOR

                // With the identity lock on, the keypad is needed once more than 5 * 60 * 1000 =
                // 300000 ms (five minutes) have passed since the last unlock. Example: a last
                // unlock 200000 ms ago opens the settings directly, while 300001 ms ago shows the
                // keypad. Exactly 300000 ms still opens directly, because the test is strictly
                // greater.
                if(AppConfig.getInstance().getPrefs().isIdentityLockEnabled()){
                    long time = AppConfig.getInstance().getPrefs().getLastUnlockTime();
                    long currentTime = System.currentTimeMillis();

                    if(currentTime - time > 5 * 60 * 1000){
                        showMonitorKeypad();
                    } else {
                        Intent intent = new Intent(context, PPMonitorSettingActivity.class);
                        startActivity(intent);
                    }

                } else {
                    Intent intent = new Intent(context, PPMonitorSettingActivity.class);
                    startActivity(intent);
                }


            } else if (v == identityLayout) { // IDENTITY
                // Flipping the toggle fires its checked-change listener, which saves the new
                // identity-lock preference.
                identityToggle.setChecked(!identityToggle.isChecked());

            } else if (v == resetButton) { // RESET
                showOverlayDialog();

            } else if (v == faqLayout) { // FAQ
                Intent intent = new Intent(context, PPSettingFaqActivity.class);
                startActivity(intent);

            } else if (v == featureLayout) { //FEATURE
                Intent intent = new Intent(context, PPSettingFeedbackActivity.class);
                intent.putExtra("action", "feature");
                startActivity(intent);

            } else if (v == problemLayout) { //PROBLEM
                Intent intent = new Intent(context, PPSettingFeedbackActivity.class);
                intent.putExtra("action", "problem");
                startActivity(intent);

            } else if (v == aboutLayout) { // ABOUT
                Intent intent = new Intent(context, PPSettingAboutActivity.class);
                startActivity(intent);

            } else if (v == termsLayout) { // TERMS
                Intent intent = new Intent(context, PPSettingTermsOfUseActivity.class);
                startActivity(intent);

            } else if (v == policyLayout) { // POLICY
                Intent intent = new Intent(context, PPSettingPrivacyPolicyActivity.class);
                startActivity(intent);

            } else if (v == logoLayout || v == proStatusLayout) { // PLANS
                Intent intent = new Intent(context, PPProSecurityIAPActivity.class);
                int state = requestManager.getSubscriptionState();
                intent.putExtra("userType", state == 2 ? "Pro Security" : state == 1 ? "Pro Video" : "Free User");
                startActivity(intent);

            } // Geofencing
            else if (v == geofencingToggle) {
                // A ToggleButton flips its checked state before calling the click listener.
                // updateGeofencing therefore sees the new state, and it is told to notify the
                // server.
                updateGeofencing(true);
            } else if(v == geofencingLayout) {

                // Tapping the row shows the permission prompt until "Location" has been accepted
                // for this user. After that it goes straight to enableGeofencing without notifying
                // the server, which also opens the geofencing screen.
                if(!PPApp.dataStore.isPermissionAccepted(PPApp.dataStore.getUserId(), "Location")) {
                    showGeofencingPermissionPrompt();
                } else {
                    enableGeofencing(false);
                }
            }
        }
    };

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        try {

            // Whichever of the two start-up requests replies first closes the dialog.
            if(CommonDialogs.isProgressShowing()){
                CommonDialogs.hideProgressDialog();
            }

            switch (reqid) {

                case 238: { // REQ_GET_SOFTWARE_SUBSCRIPTIONS
                    // State 1 or 2 shows the pro look; any other value shows the free look.
                    if(requestManager.getSubscriptionState() == 1 || requestManager.getSubscriptionState() == 2) {
                        showProUserState();
                    } else {
                        showFreeUserState();
                    }
                    AppLogger.logDebug("PPSettingFragment", "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS" );


                } break;

                // Reached after requestLogout, which is sent by the all-devices sign-out choice or
                // by an authentication failure of request 179. It finishes with the local logout.
                case 112: { // REQ_GET_LOGOUT

                    logout();

                    AppLogger.logDebug("PPSettingFragment", "REQ_GET_LOGOUT SUCCESS" );

                } break;

                case 179:{ // REQ_DELETE_APP_NOTIFICATION_REGISTRATION
                    AppLogger.logDebug("PPSettingFragment", "REQ_DELETE_APP_NOTIFICATION_REGISTRATION SUCCESS" );

                } break;

                case 169: { // FIRMWARE JOBS

                    // The row is shown only when at least one firmware job exists; an empty list
                    // keeps it hidden.
                    if(subscriptionManager.getFirmwareJobs().size() > 0){

                        firmwareJobsLayout.setVisibility(View.VISIBLE);
                    } else {
                        firmwareJobsLayout.setVisibility(View.GONE);
                    }


                } break;

            }
        } catch (Exception e){
            // Any exception thrown while updating views or reading manager state is logged here
            // instead of propagating to the caller.
            e.printStackTrace();
            AppLogger.logError("PPSettingFragment", "ERROR DURING RESULT SUCCESS HANDLING!");
        }

    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        try {
            final Message msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);
            if(CommonDialogs.isProgressShowing()){
                CommonDialogs.hideProgressDialog();
            }

            switch (reqid) {
                case 238: { // REQ_GET_SOFTWARE_SUBSCRIPTIONS

                    AppLogger.logError("PPSettingFragment", "REQ_GET_SOFTWARE_SUBSCRIPTIONS ERROR" );

                } break;

                case 112: { // REQ_GET_LOGOUT

                    // The local logout runs whatever the failure reason. A failed server logout
                    // therefore still clears the stored session and returns to the sign-in screen.
                    logout();

                    // authentication error
                    if(arg2 == 2){
                        String errorMsg = VirtuosoUtils.getErrorMessage(arg2);
                        Toast.makeText(PPApp.appContext, errorMsg, Toast.LENGTH_LONG).show();

                        Intent myIntent = new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class);
                        getActivity().startActivity(myIntent);
                        getActivity().finish();
                    }

                    AppLogger.logError("PPSettingFragment", "REQ_GET_LOGOUT ERROR" );

                } break;

                case 179:{ // REQ_DELETE_APP_NOTIFICATION_REGISTRATION
                    // authentication error
                    if(arg2 == 2){
                        String errorMsg = VirtuosoUtils.getErrorMessage(arg2);
                        Toast.makeText(PPApp.appContext, errorMsg, Toast.LENGTH_LONG).show();

                        monitorManager.requestLogout("PPSettingFragment");
                    }

                    AppLogger.logError("PPSettingFragment", "REQ_DELETE_APP_NOTIFICATION_REGISTRATION ERROR" );

                } break;
            }
            msg.recycle(); // not using the message object for anything so go ahead and recycle it immediately
        } catch (Exception e){
            e.printStackTrace();
            AppLogger.logError("PPSettingFragment", "ERROR DURING RESULT FAILURE HANDLING!");
        }
    }

    private void showMonitorKeypad(){
        // The setup step decides whether the mode keypad is enabled (only below 7). The current
        // mode code is handed to the dialog.
        int step = AppConfig.getInstance().getPrefs().getSetupStep();
        int mode = UserSession.getInstance().getModeCode();

        PPMonitorKeypadDialogFragment dialogFragment = new PPMonitorKeypadDialogFragment();

        if(step < 7) {
            dialogFragment.enableModeKeypad();
        }

        dialogFragment.setMode(mode);

        // After a successful unlock, the dialog calls reset(), which opens the monitor settings.
        dialogFragment.setUnlockListener(new Resettable() {

            @Override
            public void reset() {
                Intent intent = new Intent(context, PPMonitorSettingActivity.class);
                startActivity(intent);
            }
        });
        dialogFragment.show(getFragmentManager(), "PPMonitorKeypadDialogFragment");
    }

    //====================================================================================//
    //======================================= UI VIEW STATE MODIFIERS ====================//
    //====================================================================================//

    private void showDeviceChoiceDialog(){

        // AlertDialog
        String[] items = {getString(R.string.this_device), getString(R.string.all_device)};
        // The first listener records the index of each tap. The second acts on that stored index
        // only when OK is pressed.
        DialogHelper.showChoiceConfirmDialog(context, items,
                new DialogInterface.OnClickListener() { // during selection

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        selectedChoice = whichButton;
                        AppLogger.logDebug("PPSettingFragment", "whichButton = " + selectedChoice);
                    }
                },
                new DialogInterface.OnClickListener() { // after 'ok' is pressed

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLogger.logDebug("PPSettingFragment", "ok whichButton = " + selectedChoice);

                        // Only index 0 or 1 proceeds; any other value does nothing. Removing the
                        // notification registration is requested first. For 0, the local logout
                        // then runs at once without waiting for that reply. For 1, the flow waits
                        // for the server logout reply in case 112.
                        if (selectedChoice == 0 || selectedChoice == 1){
                            placeManager.deleteAppNotificationRegistration("PPSettingFragment");
                            applyDeviceChoice();
                        }
                    }
                });
    }

    // APPLY SELECTED CHOICE FROM ALERT DIALOG FOR LOGOUT
    private void applyDeviceChoice(){

        // IF THIS DEVICE
        if (selectedChoice == 0){
            logout();
        }

        // IF ALL DEVICES
        if (selectedChoice == 1){
            monitorManager.requestLogout("PPSettingFragment");
        }
    }

    /**
     * Confirming resets every help overlay, the welcome screen and the dismissed flag. It also
     * stores geofencing as enabled for the current user, with latitude and longitude set to 0.0.
     * The toggle and services are not touched here; onResume reads the flag again later.
     */
    private void showOverlayDialog() {

        DialogHelper.showTitledMessageDialog(context,
                R.string.overlay_title,
                R.string.oevrlay_message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PPApp.dataStore.setShowDashboardOverlay(true);
                        PPApp.dataStore.setShowModesHelpOverlay(true);
                        PPApp.dataStore.setShowDeviceOverlay(true);
                        PPApp.dataStore.setShowCameraOverlay(true);
                        PPApp.dataStore.setShowTimelineOverlay(true);
                        PPApp.dataStore.setShowWelcome(true);
                        PPApp.dataStore.setOverlaysDismissed(false);
                        PPApp.dataStore.setShowRulesOverlay(true);

                        PPApp.dataStore.setGeofencingEnabled(PPApp.dataStore.getUserId(), true);
                        PPApp.dataStore.setLatitude(PPApp.dataStore.getUserId(), 0.0d);
                        PPApp.dataStore.setLongitude(PPApp.dataStore.getUserId(), 0.0d);
                    }
                });


    }

    // CHANGES TO PRO USER
    private void showProUserState() {
        logoLayout.setVisibility(View.VISIBLE);
        proUserIcon.setVisibility(View.VISIBLE);
        freeUserIcon.setVisibility(View.INVISIBLE);
        problemIcon.setText("\uea27");
        featureIcon.setText("\uea27");
        featureText.setText(R.string.settings_pro_request_feature);
        problemText.setText(R.string.settings_pro_report_problem);
        proStatusLayout.setVisibility(View.GONE);
    }

    // CHANGES TO FREE USER
    private void showFreeUserState() {

        logoLayout.setVisibility(View.VISIBLE);
        proUserIcon.setVisibility(View.INVISIBLE);
        freeUserIcon.setVisibility(View.VISIBLE);
        problemIcon.setText("\uea24");
        featureIcon.setText("\uea26");
        featureText = (TextView) rootView.findViewById(R.id.txt_feature);
        problemText = (TextView) rootView.findViewById(R.id.txt_problem);

        proStatusLayout.setVisibility(View.GONE);
        proTypeText.setText(getResources().getString(R.string.video_setting_pro_user_title));
        proStatusText.setText(getResources().getString(R.string.free_user));
    }

    // LOGOUT GENERIC IMPLEMENTATION
    private void logout() {
        PPApp.dataStore.setLoggedIn(false);
        PPApp.dataStore.setApiKey(null);

        PPApp.dataStore.setAutoLogin(false);
        PPApp.dataStore.setPushRegistered(false);
        PPApp.dataStore.setUserDataLoaded(false);
        PPApp.dataStore.setShowWelcome(true);

        PPApp.stopServices();
        VirtuosoUtils.clearSession();

        // back to signIn screen
        Intent myIntent = new Intent(context, PPRegisterOrSigninActivity.class);
        startActivity(myIntent);
        ((Activity)context).finish();
    }

    /**
     * The prompt title and message are both formatted with the app name. Yes saves the per-user
     * "Location" acceptance and enables geofencing with a server notice. No disables it without
     * one and unchecks the toggle.
     */
    private void showGeofencingPermissionPrompt(){
        DialogHelper.showYesNoDialog(context,
                String.format(context.getString(R.string.prompt_geofencing_title),context.getString(R.string.app_name)),
                String.format(context.getString(R.string.prompt_geofencing_message), context.getString(R.string.app_name)),
                new DialogInterface.OnClickListener() { // when clicked yes

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PPApp.dataStore.setPermissionAccepted(PPApp.dataStore.getUserId(), "Location", true);
                        enableGeofencing(true);

                    }
                },
                new DialogInterface.OnClickListener() { // when clicked no

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableGeofencing(false);
                    }
                }
        );
    }

    /**
     * The toggle is set only when it differs; with no checked-change listener on it, this triggers
     * nothing. The stored flag is set before the services start. PPBotGeofencingService gets extra
     * value 4099 here and 4100 in disableGeofencing. PPGeofencingService is started and the
     * geofencing screen opened on every call.
     */
    private void enableGeofencing(boolean notifyServer) {

        if (!geofencingToggle.isChecked()) {
            geofencingToggle.setChecked(true);
        }

        PPApp.dataStore.setGeofencingEnabled(PPApp.dataStore.getUserId(), true);

        if (notifyServer) {
            Intent intent =new Intent(context, PPBotGeofencingService.class);
            intent.putExtra("EXTRA_BOT_GEOFENCING_STATE_NOTIFY", 4099);
            context.startService(intent);
        }

        context.startService(new Intent(context, PPGeofencingService.class));
        startActivity(new Intent(context, PPGeofencingActivity.class));
    }

    /**
     * Mirror of enableGeofencing, except that it stops PPGeofencingService and opens no screen.
     */
    private void disableGeofencing(boolean notifyServer) {

        if (geofencingToggle.isChecked()) {
            geofencingToggle.setChecked(false);
        }

        PPApp.dataStore.setGeofencingEnabled(PPApp.dataStore.getUserId(), false);

        if (notifyServer) {
            Intent intent =new Intent(context, PPBotGeofencingService.class);
            intent.putExtra("EXTRA_BOT_GEOFENCING_STATE_NOTIFY", 4100);
            context.startService(intent);
        }

        context.stopService(new Intent(context, PPGeofencingService.class));
    }

    /**
     * Acts on the difference between the toggle and the stored flag. Checked and not yet stored as
     * enabled: prompt for permission or enable. Checked and already enabled: nothing. Unchecked:
     * always disable, even if already disabled. Example: a user taps the toggle on before
     * accepting "Location", sees the prompt, and answering No unchecks it again.
     */
    private void updateGeofencing(boolean notifyServer) {

        if (geofencingToggle.isChecked()) {

            if(!PPApp.dataStore.isGeofencingEnabled(PPApp.dataStore.getUserId())) {

                if(!PPApp.dataStore.isPermissionAccepted(PPApp.dataStore.getUserId(), "Location")) {
                    showGeofencingPermissionPrompt();
                } else {
                    enableGeofencing(notifyServer);
                }
            }
        } else {
                disableGeofencing(notifyServer);
        }
    }
}
