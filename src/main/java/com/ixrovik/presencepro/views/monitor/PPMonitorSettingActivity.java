/*
 * Shows the monitoring setup screen as a column of rows that summarise location, contacts, codes,
 * device permissions and questions, and each row opens its own editing screen. On each resume or
 * swipe refresh it requests the user profile. In onRequestSuccess each handled reply then starts
 * the next request, so the rows fill in stages until the questions reply hides the progress
 * dialog. The update methods record missing data by showing alert icons, and proceedSetup later
 * reads those icon visibilities to pick an alert message. Saving may update the security app
 * instance status and the stored setup marker before the activity finishes.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.appaccess.ContactManager;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.widget.PPMonitorRowView;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.AppManager;
import com.ixrovik.virtuoso.device.CallCenterManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.QuestionsManager;
import com.ixrovik.virtuoso.device.ServiceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPCallCenterContactsModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPSMSSubscriberModel;
import com.ixrovik.virtuoso.models.appinfo.PPAppAccessesModel;
import com.ixrovik.virtuoso.models.appinfo.PPAppInstanceModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationUserModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the ResponseListener for every manager it registers with, so all replies from all
 * managers arrive in onRequestSuccess or onRequestFailure and are told apart only by request id.
 */
public class PPMonitorSettingActivity extends Activity implements ResponseListener {

    private final static String TAG = PPMonitorSettingActivity.class.getSimpleName();

    /**
     * The managers are shared singletons. After each reply this activity reads their cached data
     * instead of the result object passed to onRequestSuccess.
     */
    private UserSession accountManager = UserSession.getInstance();
    private ServiceManager subscriberManager = ServiceManager.getInstance();
    private SettingsManager settingsStore = SettingsManager.getInstance();
    private AppManager appManager = AppManager.getInstance();
    private CallCenterManager callCenterManager = CallCenterManager.getInstance();
    private QuestionsManager questionManager = QuestionsManager.getInstance();

    private SwipeRefreshLayout refreshLayout;
    private View locationAlertIcon;
    private View contactAlertIcon;
    private View codesAlertIcon;
    private View securitySettingView;

    private PPMonitorRowView locationRow;
    private PPMonitorRowView callTreeRow;
    private PPMonitorRowView smsRow;
    private PPMonitorRowView verbalPwdRow;
    private PPMonitorRowView friendsRow;
    private PPMonitorRowView numericCodeRow;
    private PPMonitorRowView duressCodeRow;
    private PPMonitorRowView permitIdRow;
    private PPMonitorRowView configPermissionRow;
    private PPMonitorRowView questionsRow;

    /**
     * One handler wraps this listener and is registered with all six managers under TAG in
     * onResume.
     */
    private ResponseHandler handler = new ResponseHandler(this);

    /**
     * loadSecurityApp sets this to the first matching app instance. While it is null, the
     * permission and questions rows are hidden and proceedSetup skips the status and marker steps.
     */
    private PPAppInstanceModel securityApp = null;
    /**
     * Written into securityApp when reply 902 arrives, so the local copy takes the status that was
     * requested without a refetch.
     */
    private int pendingStatus;
    /**
     * The text form of the security app instance id, passed to the questions screen. It stays null
     * until a security app has been found.
     */
    private String questionInstanceId;
    /**
     * Records that the SMS row found no subscribers, so updateCallTreeRow does not hide the shared
     * contact alert icon that updateContactRow showed.
     */
    private boolean contactMissing = false;

    /**
     * proceedSetup sets this, and reply 203 reads it to choose between showing the alert and
     * finishing.
     */
    private String alertMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_monitor_settings);

        final TextView title = (TextView) findViewById(R.id.tv_monitor_title);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_monitor_settings_layout);

        locationAlertIcon = (View) findViewById(R.id.iv_location_alert);
        contactAlertIcon = (View) findViewById(R.id.iv_contact_alert);
        codesAlertIcon = (View) findViewById(R.id.iv_codes);
        securitySettingView = findViewById(R.id.tv_security_setting);

        locationRow = (PPMonitorRowView) findViewById(R.id.rv_location_layout);
        callTreeRow = (PPMonitorRowView) findViewById(R.id.rv_calltree_layout);
        smsRow = (PPMonitorRowView) findViewById(R.id.rv_sms_layout);
        verbalPwdRow = (PPMonitorRowView) findViewById(R.id.rv_verbal_pwd);
        friendsRow = (PPMonitorRowView) findViewById(R.id.rv_friends);
        numericCodeRow = (PPMonitorRowView) findViewById(R.id.rv_numberic_code);
        duressCodeRow = (PPMonitorRowView) findViewById(R.id.rv_duress_code);
        permitIdRow = (PPMonitorRowView) findViewById(R.id.rv_permit_id);
        configPermissionRow = (PPMonitorRowView) findViewById(R.id.rv_config_permission);
        questionsRow = (PPMonitorRowView) findViewById(R.id.rv_questions);

        // Rows are labelled and shown or hidden only once here; their values are filled in later
        // from replies.
        configureRows();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration happens on every resume and is undone in onPause under the same TAG, so the
        // handler is registered only while the screen is in the foreground.
        accountManager.registerHandler(handler, TAG);
        subscriberManager.registerHandler(handler, TAG);
        appManager.registerHandler(handler, TAG);
        callCenterManager.registerHandler(handler, TAG);
        settingsStore.registerHandler(handler, TAG);
        questionManager.registerHandler(handler, TAG);

        // The profile request starts the whole reply chain, so coming back from any child screen
        // refreshes every row.
        accountManager.requestUserProfile(TAG, null, null);

        showProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        accountManager.unregisterHandler(TAG);
        subscriberManager.unregisterHandler(TAG);
        appManager.unregisterHandler(TAG);
        callCenterManager.unregisterHandler(TAG);
        settingsStore.unregisterHandler(TAG);
        questionManager.unregisterHandler(TAG);
    }

    private void configureRows() {
        // Pro service decides which rows exist. updateCodeRows and proceedSetup check it again so
        // they only touch the pro-only rows when those rows are shown.
        boolean isProSecurity = accountManager.hasFplService();

        if (isProSecurity) {
            callTreeRow.setVisibility(View.VISIBLE);
            verbalPwdRow.setVisibility(View.VISIBLE);
            permitIdRow.setVisibility(View.VISIBLE);

            // The drawable named for a rounded bottom goes to the last visible row: the permit id
            // row when the pro rows are shown, otherwise the duress code row.
            duressCodeRow.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
            permitIdRow.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);

        }
        else {
            callTreeRow.setVisibility(View.GONE);
            verbalPwdRow.setVisibility(View.GONE);
            permitIdRow.setVisibility(View.GONE);

            duressCodeRow.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
        }

        // Swipe to refresh
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reruns the same chain as onResume. hideProgress stops the refresh
                // spinner when the chain ends or a request fails.
                showProgress();

                accountManager.requestUserProfile(TAG, null, null);
            }
        });

        locationRow.setIconText("\uea2e");
        callTreeRow.showInformation();
        smsRow.showInformation();

        locationRow.setLabels(getResources().getString(R.string.place_monitor_your_location), "");
        callTreeRow.setLabels(getResources().getString(R.string.place_monitor_call_tree), "");
        smsRow.setLabels(getResources().getString(R.string.place_monitor_group_text), "");

        verbalPwdRow.setIconText("\uea3b");
        verbalPwdRow.setLabels(getResources().getString(R.string.place_monitor_verbal_password), "");

        friendsRow.setIconText("\uea04");
        friendsRow.setLabels(getResources().getString(R.string.place_monitor_friends), "");

        numericCodeRow.setIconText("\uea44");
        numericCodeRow.setLabels(getResources().getString(R.string.place_monitor_numeric_code), "");

        duressCodeRow.setIconText("\uea44");
        duressCodeRow.setLabels(getResources().getString(R.string.place_monitor_duress_code), "");

        permitIdRow.setIconText("\uea5f");
        permitIdRow.setLabels(getResources().getString(R.string.place_monitor_permit_id), "");

        configPermissionRow.setIconText("\uea2d");
        configPermissionRow.setLabels(getResources().getString(R.string.place_monitor_configure_permissions), "");

        questionsRow.setIconText("\uea2d");
        questionsRow.setLabels(getResources().getString(R.string.place_monitor_questions), "");
    }

    public void onMonitorLocationClicked(View v) {
        startActivity(new Intent(PPMonitorSettingActivity.this, PPMonitorLocationActivity.class));
    }

    public void onMonitorCallTreeClicked(View v) {
        startActivity(new Intent(PPMonitorSettingActivity.this, PPMonitorCallTreeActivity.class));
    }

    public void onMonitorSMSClicked(View v) {
        startActivity(new Intent(PPMonitorSettingActivity.this, PPMonitorGroupTextActivity.class));
    }

    public void onMonitorVerbalClicked(View v) {
        startActivity(new Intent(PPMonitorSettingActivity.this, PPMonitorVerbalPwdActivity.class));
    }

    public void onMonitorFriendsClicked(View v) {
        startActivity(new Intent(PPMonitorSettingActivity.this, PPMonitorFriendsActivity.class));
    }

    public void onMonitorPermitIdClicked(View v) {
        startActivity(new Intent(PPMonitorSettingActivity.this, PPMonitorPermitIdActivity.class));
    }

    public void onMonitorInputCodeClicked(View v) {

        Intent intent = new Intent(PPMonitorSettingActivity.this, PPMonitorInputCodeActivity.class);
        // Both code rows share this handler. The extra is 1 for the numeric code row and 2 for any
        // other view, which in this layout is the duress code row.
        intent.putExtra("PLACE_KEY_INPUT_CODE", v.getId() == R.id.rv_numberic_code ? 1 : 2);

        startActivity(intent);
    }

    public void onMonitorPermissionsClicked(View v) {
        startActivity(new Intent(PPMonitorSettingActivity.this, PPMonitorPermissionActivity.class));
    }

    public void onMonitorQuestionsClicked(View v) {
        Intent intent = new Intent(PPMonitorSettingActivity.this, PPMonitorQuestionsActivity.class);
        // This can be null if the questions row is tapped before a security app has been loaded.
        intent.putExtra("BOT_QUESTION_INSTANCE_ID", questionInstanceId);
        startActivity(intent);
    }

    public void onMonitorSaveClicked(View v) {
        // Proceed Setup
        proceedSetup();
    }

    public void onMonitorSettingFAQClicked(View v) {
        Intent i = new Intent(PPMonitorSettingActivity.this, PPSettingFaqActivity.class);
        startActivity(i);
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        // Each handled id updates rows from cached manager data and then starts the next request.
        // 140 leads to subscribers, 905 to the call center for pro users or to user properties
        // otherwise, 136 to user properties, 201 to the app list, 900 to app instances and 901 to
        // questions. 192 ends the chain by hiding progress. 902 and 203 act on state that the save
        // flow sets, namely pendingStatus and alertMessage.
        switch (reqid) {

            case 140:
                updateLocationRow();

                // API call for Subscriber service
                subscriberManager.requestSubscribers(TAG, (ArrayList) null);
                break;

            case 905:
                updateContactRow();

                // Without pro service the call center request is skipped, so 136 never follows and
                // the chain goes straight to user properties.
                if (accountManager.hasFplService()) {
                    // Get Call Center Info
                    callCenterManager.requestCallCenter(TAG);
                }
                else {
                    settingsStore.requestUserProperties(TAG);
                }
                break;

            case 136:
                updateCallTreeRow();

                settingsStore.requestUserProperties(TAG);
                break;

            case 901:
                loadSecurityApp();
                updatePermissionRow();

                loadQuestionInstanceId();
                break;

            case 900:
                appManager.requestAppInstances(TAG);
                break;

            case 902:
                // A reply that arrives with no security app loaded is ignored. Otherwise
                // proceedSetup runs again, and with the status now 1 it takes the non-zero branch
                // instead of requesting another update.
                if (securityApp != null) {
                    securityApp.status = pendingStatus;

                    hideProgress();

                    proceedSetup();
                }
                break;

            case 201:
                // Runs after the chain's user properties request, and reads the codes from
                // settingsStore's cached properties.
                updateCodeRows();

                appManager.requestAppList(TAG);
                break;

            case 192:
                updateQuestionsRow();
                break;

            case 203:
                // Update Account Setup done
                hideProgress();

                // A non-null message means proceedSetup found missing data. The alert is shown and
                // the activity stays open until the user quits.
                if (alertMessage != null) {
                    showAlertDialog(alertMessage);
                }
                else {
                    // Mark the setup as finished in local prefs
                    AppConfig.getInstance().getPrefs().setSetupStep(9);

                    finish();
                }
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // The Message only carries the result in obj. A failure ends the reply chain because no
        // follow-up request is made, and progress is hidden so the screen is not left blocked.
        Message msg = handler.obtainMessage(reqid, arg1, arg2, result);

        hideProgress();

        if (msg.obj != null) {
            String sMsg = msg.obj.toString();
            if (sMsg != null) {
                Toast.makeText(this, sMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateLocationRow() {
        // Only the first location is shown. The unit is appended only when a street exists: street
        // A with unit B gives "A, B", while a unit with no street leaves the string empty and
        // marks the row as not set.
        List<PPUserInformationLocationModel> locations = accountManager.getUserLocations();

        String locationStr = "";

        if (locations != null && !locations.isEmpty() ) {
            PPUserInformationLocationModel location = locations.get(0);

            String street = location.getAddress1();
            String unit = location.getAddress2();

            if (!TextUtils.isEmpty(street)) {
                locationStr = street;

                if (!TextUtils.isEmpty(unit)) {
                    locationStr += ", " + unit;
                }
            }
        }

        if (TextUtils.isEmpty(locationStr)) {
            // proceedSetup reads this icon's visibility as hasLocationData, so it must stay in
            // step with the row's alert state.
            locationAlertIcon.setVisibility(View.VISIBLE);
            locationRow.setBottomText(getResources().getString(R.string.place_monitor_not_set));
            locationRow.setAlert(true);
        }
        else {
            locationAlertIcon.setVisibility(View.GONE);
            // The not-set branch never touches the top text, so only this branch replaces it.
            locationRow.setTopText(locationStr);
            locationRow.setBottomText(null);
            locationRow.setAlert(false);
        }
    }

    private void updateContactRow() {

        // A null subscriber list counts as zero contacts, the same as an empty one.
        List<PPSMSSubscriberModel> subscriberModels = subscriberManager.getSmsSubscribers();

        int count = 0;
        if (subscriberModels != null) {
             count = subscriberModels.size();
        }

        smsRow.setInformation(String.valueOf(count));

        if (count == 0) {

            // updateCallTreeRow runs later in the chain and reads this flag before it hides the
            // shared icon.
            contactMissing = true;

            contactAlertIcon.setVisibility(View.VISIBLE);
            smsRow.setBottomText(getResources().getString(R.string.place_monitor_miss_contact));
            smsRow.setAlert(true);
        }
        else {

            contactMissing = false;

            contactAlertIcon.setVisibility(View.GONE);
            smsRow.setBottomText(null);
            smsRow.setAlert(false);
        }
    }

    private void updateCodeRows() {

        // Get Numeric code
        final String pc = settingsStore.getUserProperty("ppc.api.numericCode");
        if (!TextUtils.isEmpty(pc)) {

            if (!accountManager.hasFplService()) {
                codesAlertIcon.setVisibility(View.GONE);
            }

            // A stored code is never displayed, only a fixed mask.
            numericCodeRow.setBottomText("****");
            numericCodeRow.setAlert(false);

            numericCodeRow.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
        }
        else {
            codesAlertIcon.setVisibility(View.VISIBLE);
            numericCodeRow.setBottomText(getResources().getString(R.string.place_monitor_not_set));
            numericCodeRow.setAlert(true);
        }

        // Get Duress code
        final String dc = settingsStore.getUserProperty("ppc.api.duressCode");
        if (!TextUtils.isEmpty(dc)) {
            duressCodeRow.setBottomText("****");
        }
        else {
            duressCodeRow.setBottomText(getResources().getString(R.string.place_monitor_not_set));
        }

        // The call center model is read only for pro users, whose chain requests the call center
        // before user properties.
        if (accountManager.hasFplService()) {
            // Get verbal pwd
            final String codeWord = callCenterManager.getCallCenter().getCodeWord();
            if (!TextUtils.isEmpty(codeWord)) {
                verbalPwdRow.setBottomText("******");
                verbalPwdRow.setAlert(false);
            }
            else {
                codesAlertIcon.setVisibility(View.VISIBLE);
                verbalPwdRow.setBottomText(getResources().getString(R.string.place_monitor_not_set));
                verbalPwdRow.setAlert(true);
            }

            // Remove code Alert icon
            if (!TextUtils.isEmpty(pc) && !TextUtils.isEmpty(codeWord)) {
                codesAlertIcon.setVisibility(View.GONE);
            }

            permitIdRow.setBottomText(callCenterManager.getCallCenter().getPermitId());
        }
    }

    private void updateCallTreeRow() {

        // The count is one for the account holder when a first name exists, plus one per call
        // center contact. A named user with two contacts shows 3.
        int count = 0;

        PPUserInformationUserModel userModel = accountManager.getUserInformation();
        if (userModel != null && !TextUtils.isEmpty(userModel.getFirstName())) {
            count ++;
        }

        PPCallCenterModel model = callCenterManager.getCallCenter();

        if (model != null) {
            ArrayList<PPCallCenterContactsModel> contacts = model.getCallCenterContactsModelArrayList();

            if (contacts != null && !contacts.isEmpty()) {
                count += contacts.size();
            }
        }

        callTreeRow.setInformation(String.valueOf(count));

        // A count of zero shows the shared contact alert icon whatever the SMS row found.
        if (count == 0) {
            contactAlertIcon.setVisibility(View.VISIBLE);
            callTreeRow.setBottomText(getResources().getString(R.string.place_monitor_miss_contact));
            callTreeRow.setAlert(true);
        }
        else {
            // The icon is shared with the SMS row, so it is hidden only when that row did not
            // report missing contacts.
            if (!contactMissing) {
                contactAlertIcon.setVisibility(View.GONE);
            }

            callTreeRow.setBottomText(null);
            callTreeRow.setAlert(false);
        }
    }

    private void updatePermissionRow() {
        // Without a security app, progress is hidden here as well, because loadQuestionInstanceId
        // sends no questions request and reply 192 will never end the chain.
        if (securityApp == null) {
            securitySettingView.setVisibility(View.GONE);
            configPermissionRow.setVisibility(View.GONE);

            hideProgress();
        }
        else {
            List<PPDeviceInfoModel> deviceInfos = PPDeviceManager.getInstance().getDevices();

            // Keep only accessible devices that have a description
            List<PPDeviceInfoModel> accessableDevices = new ArrayList<>();

            // A device counts only when the security app gives it a non-excluded access and its
            // description is neither empty nor the literal text null.
            for (PPDeviceInfoModel deviceInfo : deviceInfos) {

                PPAppAccessesModel access = findAccess(deviceInfo.sDeviceId);

                if (access != null && !access.excluded && !TextUtils.isEmpty(deviceInfo.sDescription)
                        && !deviceInfo.sDescription.equals("null")) {

                    accessableDevices.add(deviceInfo);
                }
            }

            int deviceCount = accessableDevices.size();

            // With no qualifying device the bottom text is left unchanged. One device shows its
            // description, two show "A & B", and three or more use the formatted string with the
            // count, for example 5.
            if (deviceCount > 0) {
                String permissionText;
                if (deviceCount == 1) {
                    permissionText = accessableDevices.get(0).sDescription;
                }
                else if (deviceCount < 3) {
                    permissionText = String.format("%s & %s", accessableDevices.get(0).sDescription, accessableDevices.get(1).sDescription);
                }
                else {
                    permissionText = String.format(getResources().getString(R.string.place_monitor_permissions_manage), deviceCount);
                }

                configPermissionRow.setBottomText(permissionText);
            }
        }
    }

    private void loadQuestionInstanceId() {
        // Without a security app no questions request is sent, so reply 192 never arrives and the
        // row is simply hidden.
        if (securityApp != null) {
            questionInstanceId = String.valueOf(securityApp.appInstanceId);

            questionManager.requestQuestions(TAG, questionInstanceId);
        }
        else {
            questionsRow.setVisibility(View.GONE);
        }
    }

    private void updateQuestionsRow() {

        // A visible questions row means the permission row is no longer last, so the permission
        // row gets the rectangle drawable that configureRows gives to rows that are not last.
        if (questionManager.getQuestions() != null && !questionManager.getQuestions().isEmpty()) {
            questionsRow.setVisibility(View.VISIBLE);
            configPermissionRow.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
        }
        else {
            questionsRow.setVisibility(View.GONE);
        }

        // This is the normal end of the loading chain.
        hideProgress();
    }

    /**
     * A linear scan that returns the first access whose deviceId equals the given id. It returns
     * null when there is no security app, no access list or no match.
     */
    public PPAppAccessesModel findAccess(String deviceId) {
        if (securityApp != null && securityApp.models != null) {

            for (PPAppAccessesModel model : securityApp.models) {
                if (model.deviceId.equals(deviceId)) {
                    return model;
                }
            }

            return null;
        }

        return null;
    }

    private void showProgress() {
        // Any open progress dialog is closed first so only one is shown, for example when a
        // refresh starts while the previous chain is still running.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        CommonDialogs.showProgressDialog(this, false);
    }

    private void hideProgress() {
        // Called at each end of the chain and on failure, so it clears both the swipe spinner and
        // the dialog, whichever one started the load.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
    }

    // load Security App info
    private void loadSecurityApp() {
        // The first instance whose bundle contains the fixed identifier wins. If none matches,
        // securityApp keeps its earlier value, which is null on the first load.
        List<PPAppInstanceModel> instanceModels = appManager.getAppInstances();

        for (PPAppInstanceModel instanceModel: instanceModels) {
            if (instanceModel.bundle != null && instanceModel.bundle.contains("com.fplss.MyPlaceSecurity")) {
                securityApp = instanceModel;
                break;
            }
        }

        if (securityApp != null) {
            // A null device type list is replaced by an empty one, so later readers of the
            // instance always get a list.
            securityApp.deviceTypeModels = appManager.getDeviceTypes();
            if (securityApp.deviceTypeModels == null) {
                securityApp.deviceTypeModels = new ArrayList<>();
            }
        }
    }

    private void proceedSetup() {

        // Cleared on each call so a message from an earlier attempt cannot trigger the alert in
        // reply 203.
        alertMessage = null;

        // Starts as the stored step and may be replaced by 8 below. It is only sent to the backend
        // when an alert is pending.
        int step = AppConfig.getInstance().getPrefs().getSetupStep();

        // Check & show if Call Center contacts is needed to be added
        boolean needAddCallCenterContact = AppConfig.getInstance().getPrefs().isAddContactNeeded();

        // The contact dialog comes first. Both of its buttons clear the flag and call proceedSetup
        // again, so the checks below run on that second pass without the dialog reappearing.
        if (needAddCallCenterContact) {

            showProfessionalDialog();
        }
        else {
            // Check if all field is set on PRO Security User
            if (accountManager.hasFplService()) {

                final String proServiceNameText = getResources().getString(R.string.place_professional_monitoring);

                // These read the alert icons set by the update methods. Saving before the loading
                // chain finishes uses whatever visibility the layout or the last update left.
                boolean hasLocationData = (locationAlertIcon.getVisibility() == View.GONE);
                boolean hasContactData = (contactAlertIcon.getVisibility() == View.GONE);
                boolean hasCodesData = (codesAlertIcon.getVisibility() == View.GONE);

                // The checks run in priority order and only the first missing item sets the
                // message: location or SMS contact first, then call center contacts, then codes.
                if (!hasLocationData || !hasContactData) {
                    alertMessage = getResources().getString(R.string.place_monitor_setting_user_alert);
                }

                if (alertMessage == null) {
                    PPCallCenterModel model = callCenterManager.getCallCenter();

                    if (model != null) {
                        ArrayList<PPCallCenterContactsModel> contacts = model.getCallCenterContactsModelArrayList();
                        if (contacts == null || contacts.size() < 1) {
                            alertMessage = getResources().getString(R.string.place_monitor_setting_contact_alert);
                        }
                    }
                    else {
                        alertMessage = getResources().getString(R.string.place_monitor_setting_contact_alert);
                    }
                }

                if (alertMessage == null && !hasCodesData) {
                    alertMessage = getResources().getString(R.string.place_monitor_setting_codes_alert);
                }
            }
            else {
                final String serviceNameText = getResources().getString(R.string.place_your_security_monitoring);
            }

            // Check devices for the security app
            List<PPDeviceInfoModel> deviceModels = PPDeviceManager.getInstance().getDevices();

            // Without a security app there is no status or marker work; the user either sees the
            // alert or the activity closes.
            if (securityApp == null) {
                if (alertMessage != null) {
                    showAlertDialog(alertMessage);
                }
                else {
                    finish();
                }
            }
            else {

                // With status 0, more than one device and a category 4 access that both triggers
                // and reads, the status is updated to 1 and the method returns early; reply 902
                // then reruns it. Every other status-0 case sets the step to 8.
                if (securityApp.status == 0) {

                    int deviceCount = PPDeviceManager.getInstance().countDevices();

                    if (deviceModels != null && !deviceModels.isEmpty() && deviceCount > 1) {

                        if (securityApp.status == 0) {
                            boolean updateAppStatus = false;

                            if (securityApp.models != null) {
                                for (PPAppAccessesModel model : securityApp.models) {
                                    if (model.category == 4 && model.trigger && model.read) {
                                        updateAppStatus = true;
                                    }
                                }
                            }

                            if (updateAppStatus) {
                                // Update app instance status
                                showProgress();

                                pendingStatus = 1;
                                appManager.updateAppInstance(TAG, securityApp.appInstanceId, 1, null);
                                return;
                            }
                            else {
                                step = 8;
                            }
                        }
                    }
                    else {
                        step = 8;
                    }
                }
                else {
                    // Status 2 also sets the step to 8; any other status keeps the stored step.
                    if (securityApp.status == 2) {
                        step = 8;
                    }
                }

                // When an alert is pending and the step is neither 9 nor 0, the step is saved as
                // the backend marker and reply 203 shows the alert. For example, status 0 with one
                // device gives step 8, so "8" is sent. Otherwise finishSetup writes the finished
                // marker or closes the screen.
                if (alertMessage != null && step != 9 && step != 0) {
                    showProgress();

                    settingsStore.updateUserProperty(TAG, "user-proSecurity.OOBEMarker", String.valueOf(step));
                }
                else {
                    finishSetup();
                }
            }
        }
    }

    private void finishSetup() {
        // Reads the stored step again, so the step 8 chosen in proceedSetup never reaches here. A
        // step of 9, which reply 203 stores as finished, closes the screen at once. Any other
        // value sends 9 and waits for reply 203 to store it locally and finish.
        int step = AppConfig.getInstance().getPrefs().getSetupStep();

        // Save the finished step in the backend
        if (step != 9) {
            showProgress();

            settingsStore.updateUserProperty(TAG, "user-proSecurity.OOBEMarker", String.valueOf(9));
        }
        else {
            finish();
        }
    }

    private void showProfessionalDialog() {
        // The dialog is given the pro service flag. Confirming adds the contacts and cancelling
        // only clears the flag, and setup continues either way.
        DialogHelper.showAddContactDialog(PPMonitorSettingActivity.this, accountManager.hasFplService(), new DialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Add the monitoring lines to the phone book
                callMonitoringLines();
            }

            @Override
            public void onCancel() {
                // Don't ask to add the contacts again
                AppConfig.getInstance().getPrefs().setAddContactNeeded(false);

                proceedSetup();
            }
        });
    }

    private void callMonitoringLines() {
        // Adds both fixed entries through ContactManager. The flag is cleared before proceedSetup
        // so the dialog does not open again.
        ContactManager.getInstance().addContact(this, "Example Pro Monitoring", "15550100100");
        ContactManager.getInstance().addContact(this, "Example Technical Support", "15550100101");
        // Don't ask to add the contacts again
        AppConfig.getInstance().getPrefs().setAddContactNeeded(false);

        // Proceed to next setting stage
        proceedSetup();
    }

    private void showAlertDialog(String message) {
        // Cancel only closes the dialog, so the user can stay and fill in the missing data. Quit
        // leaves the screen without storing the finished step.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.place_monitor_setting_sensors_alert_title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();
                    }
                })
                .create();
        dialog.show();
    }
}
