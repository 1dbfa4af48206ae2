/*
 * Shows the user's devices in a pull-to-refresh list and keeps that list current while the screen
 * is visible. Lifecycle callbacks register a shared response handler with the device, session and
 * settings managers and then send tagged requests. The managers reply through onRequestSuccess and
 * onRequestFailure, which clear the progress indicators, rebuild the list and schedule a 10-second
 * silent update that keeps requesting pending devices. The static isRefreshing flag gates
 * overlapping requests. A scanned code left in scannedCode is parsed and checksum-checked on
 * resume, then sent as a device setup request. Running camera or viewer sessions are relaunched on
 * resume when Wi-Fi is connected.
 */
package com.ixrovik.presencepro.remotecontrol;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.adapter.DeviceListAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPGateWayScreenActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAmtkIPCameraViewerActivity;
import com.ixrovik.presencepro.views.ipcamera.PPIPCameraViewerActivity;
import com.ixrovik.presencepro.views.rules.PPRuleNoScrollListView;
import com.ixrovik.presencepro.views.store.PPStoreActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

/**
 * Replies from the managers come back through responseHandler, which calls onRequestSuccess or
 * onRequestFailure here. The tag "PPDevicesFragment" is used both to send each request and to
 * register and unregister the handler with each manager.
 */
public class PPDevicesFragment extends Fragment implements ResponseListener {
    /**
     * Set to the host activity in onStart and used afterwards by the click listener, the dialogs
     * and the posted runnables. It is null until the first onStart runs.
     */
    public static Context context = null;
    /**
     * Set to true by refreshData when a scanned code is waiting, and reset by onDestroy.
     */
    public static boolean hasScannedCode = false;
    public static boolean isInBackground = false;
    /**
     * Shared guard for device-list requests. It is set when a refresh starts and cleared on every
     * success response and on failures other than -2 and 22. silentUpdate and refreshData check
     * it, so they don't start a new request or handle a scan while one is in flight.
     */
    public static boolean isRefreshing = false;
    /**
     * While true, a 165 response that carries a new device leaves the progress dialog showing.
     * onStop resets it.
     */
    public static boolean hasPendingRegistration = false;
    /**
     * Raw scanned text. refreshData and handleScannedCode read it; it is set to null once handled
     * and again in onDestroy.
     */
    public static String scannedCode = null;

    private SwipeRefreshLayout swipeRefreshLayout;
    private PPRuleNoScrollListView deviceListView;
    private Handler silentUpdateHandler;
    private Runnable silentUpdateTask;
    private RelativeLayout backgroundLayout;
    private RelativeLayout noDeviceLayout;
    private TextView noDeviceIcon;
    private TextView storeIcon;
    private TextView cameraIcon;
    private TextView addIcon;
    /**
     * Besides delivering manager responses, this handler posts the delayed camera, viewer and
     * adapter re-attach runnables.
     */
    private final Handler responseHandler = new ResponseHandler(this);
    /**
     * Taken from the host activity in onStart. openGateway sends it a message with what = 1.
     */
    private Handler presenceHandler = null;
    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
    private final UserSession hubManager = UserSession.getInstance();
    private final SettingsManager userManager = SettingsManager.getInstance();
    private Button addButton = null;
    private Button editButton = null;
    private Button doneButton = null;
    private TextView loadingText = null;
    /**
     * When false, the silent task clears isRefreshing before calling silentUpdate, so a stuck flag
     * can't block the periodic refresh. refreshData sets it back to false on every resume.
     */
    private boolean skipSilentUpdate = false;
    private int pendingBadgeCount = 0;
    private DeviceListAdapter deviceAdapter = null;
    private LayoutInflater layoutInflater = null;
    private String scannedDeviceId = null;
    private String[] scannedParts = null;
    private String currencyCode = null;
    /**
     * Filled as a side effect of isValidQrCode and then passed to requestDeviceSetup. Its value is
     * only meaningful right after that call.
     */
    private String productId = null;
    /**
     * Filled by the 201 response, with "F" as the default. It is handed to the adapter when the
     * adapter is created, so a unit that arrives before the first list update still reaches the
     * rows.
     */
    private String temperatureUnit = null;
    private Dialog dialog = null;
    /**
     * A single listener is shared by the action-bar Edit and Done buttons, the Add button and the
     * empty-state icons, and it dispatches on the view id.
     */
    private View.OnClickListener clickListener = (new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btn_okay:
                case R.id.rl_camera_device_overlayLayout:
                    // Closes the camera overlay and stores the choice so the overlay is not
                    // offered again.
                    dialog.dismiss();
                    PPApp.dataStore.setShowCameraOverlay(false);
                    break;
                case R.id.btnadd:
                case R.id.iv_nodevice_add:
                    // Both the header Add button and the empty-state add icon open the add-device
                    // screen.
                    Intent intent = new Intent(context, PPAddDeviceActivity.class);
                    context.startActivity(intent);
                    break;
                case R.id.btndone:
                    // Edit and Done swap places, so exactly one is visible (0 is VISIBLE, 8 is
                    // GONE). The adapter is told to redraw so the rows can switch mode.
                    deviceAdapter.setEditMode(false);
                    editButton.setVisibility(0);
                    doneButton.setVisibility(8);
                    deviceAdapter.notifyDataSetChanged();
                    break;
                case R.id.btnedit:
                    deviceAdapter.setEditMode(true);
                    editButton.setVisibility(8);
                    doneButton.setVisibility(0);
                    deviceAdapter.notifyDataSetChanged();
                    break;
                case R.id.iv_nodevice_camera:
                    // Clears the guard before leaving for the camera screen, so a refresh can
                    // start again on return.
                    PPDevicesFragment.isRefreshing = false;
                    // This phone must already be in the device manager's list under its own UUID,
                    // because dim's fields are read directly.
                    String sDeviceId = VirtuosoUtils.getDeviceUuid(PPDevicesFragment.context);
                    PPDeviceInfoModel dim = deviceManager.getDeviceById(sDeviceId);

                    // The camera device id is stored per user, and the description and type are
                    // stored alongside it for the camera screen.
                    PPApp.dataStore.setCameraDeviceId(PPApp.dataStore.getUserId(), dim.sDeviceId);
                    PPApp.dataStore.setCameraDescription(dim.sDescription);
                    PPApp.dataStore.setCameraDeviceType(dim.nDeviceType);

                    Intent m_LocalCameraActivity = new Intent(context, PPLocalCameraActivity.class);
                    Bundle m_DataBundle = new Bundle();
                    // STATE 1 is the value used for local camera launches here and in
                    // restartLocalCamera; restartViewer uses 2.
                    m_DataBundle.putInt("STATE", 1);
                    m_DataBundle.putString("desc", dim.sDescription);
                    m_LocalCameraActivity.putExtras(m_DataBundle);
                    PPDevicesFragment.this.startActivity(m_LocalCameraActivity);

                    break;
                case R.id.iv_nodevice_store:
                    startActivity( new Intent(context, PPStoreActivity.class));
                    break;

            }

        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutInflater = inflater;
        this.silentUpdateHandler = new Handler();
        View mainView = inflater.inflate(R.layout.devices_fragment, container, false);
        this.initViews(mainView);
        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        context = this.getActivity();
        this.presenceHandler = ((PresenceActivity)context).getMessageHandler();
        // Edit and Done live in the activity's action bar rather than in this fragment's view.
        // They are looked up and wired on every start and detached again in onStop.
        View abView = ((Activity) context).getActionBar().getCustomView();

        this.editButton = (Button)abView.findViewById(R.id.btnedit);
        this.editButton.setText(R.string.edit);
        this.editButton.setOnClickListener(this.clickListener);
        this.doneButton = (Button)abView.findViewById(R.id.btndone);
        this.doneButton.setOnClickListener(this.clickListener);
        // Starts the user-settings and billing requests each time the screen becomes visible.
        this.fetchUserSettings();
        this.fetchDevices();
        // Badge type "4" is read for the current user. Only a nonzero count triggers a
        // notifications request and resets the stored count to 0.
        String type = Integer.toString(4);
        this.pendingBadgeCount = PPApp.dataStore.getBadgeCount(type, PPApp.dataStore.getUserId());
        if(this.pendingBadgeCount != 0) {
            this.hubManager.requestNotifications("PPDevicesFragment", type);
            PPApp.dataStore.setBadgeCount(type, 0, PPApp.dataStore.getUserId());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug("PPDevicesFragment", "onResume()");
        this.createSilentUpdateTask();
        this.refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.deviceManager.unregisterHandler("PPDevicesFragment");
        this.hubManager.unregisterHandler("PPDevicesFragment");
        this.userManager.unregisterHandler("PPDevicesFragment");
        AppLogger.logDebug("PPDevicesFragment", "onPause()");
        // Records whether the app package itself went to the background when this screen paused.
        isInBackground = VirtuosoUtils.isAppInBackground(context, "com.ixrovik.presencepro");
        AppLogger.logDebug("PPDevicesFragment", "onPause() Background Check = " + isInBackground);
    }

    @Override
    public void onStop() {
        // Clears the request guard and detaches the shared action-bar buttons, so they don't act
        // on a stopped fragment. It also cancels the periodic refresh.
        super.onStop();
        isRefreshing = false;
        if(hasPendingRegistration) {
            hasPendingRegistration = false;
        }

        if(this.doneButton != null) {
            this.doneButton.setOnClickListener((View.OnClickListener)null);
            this.doneButton.setVisibility(8);
        }

        if(this.editButton != null) {
            this.editButton.setOnClickListener((View.OnClickListener)null);
            this.editButton.setVisibility(8);
        }

        // This nulls both the handler and the task. onResume recreates the task, and
        // updateDeviceList recreates the handler.
        this.stopSilentUpdate();
        AppLogger.logDebug("PPDevicesFragment", "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scannedCode = null;
        hasScannedCode = false;
        this.stopSilentUpdate();
        AppLogger.logDebug("PPDevicesFragment", "onDestroy()");
    }

    /**
     * Walks the manager's device list and returns true at the first entry that is not a separator,
     * not connected and not a local camera. An empty list returns false, which hides Edit in
     * updateDeviceList.
     */
    private boolean hasAvailableDevice() {
        boolean isAvailable = false;
        int index = 0;
        int iLastIndex = this.deviceManager.getDevices().size();
        for (PPDeviceInfoModel currentDeviceInfoModel : this.deviceManager.getDevices()) {
            if (index < iLastIndex && !currentDeviceInfoModel.bSeparator && !currentDeviceInfoModel.bConnected
                    && !currentDeviceInfoModel.bLocalCamera) {
                isAvailable = true;
                break;
            }
            index++;
        }
        return isAvailable;
    }

    /**
     * Registers with the device and session managers and requests hub data. It then binds the
     * views and wires the pull-to-refresh gesture. It runs once per created view, from
     * onCreateView.
     */
    public void initViews(View mainView) {
        this.deviceManager.registerHandler(this.responseHandler, "PPDevicesFragment");
        this.hubManager.registerHandler(this.responseHandler, "PPDevicesFragment");
        this.hubManager.requestHubData("PPDevicesFragment");
        this.loadingText = (TextView)mainView.findViewById(R.id.tv_loading);
        this.loadingText.setVisibility(8);
        this.backgroundLayout = (RelativeLayout)mainView.findViewById(R.id.rl_background);
        this.noDeviceLayout = (RelativeLayout)mainView.findViewById(R.id.rl_no_device);
        this.noDeviceIcon = (TextView)mainView.findViewById(R.id.iv_nodevice_icon);
        this.storeIcon = (TextView)mainView.findViewById(R.id.iv_nodevice_store);
        this.cameraIcon = (TextView)mainView.findViewById(R.id.iv_nodevice_camera);
        this.addIcon = (TextView)mainView.findViewById(R.id.iv_nodevice_add);
        this.storeIcon.setOnClickListener(this.clickListener);
        this.cameraIcon.setOnClickListener(this.clickListener);
        this.addIcon.setOnClickListener(this.clickListener);
        // The empty-state icon is drawn as a glyph from the app's icon font, so it needs that
        // typeface.
        this.noDeviceIcon.setTypeface(PPApp.iconTypeface);
        this.noDeviceIcon.setText("\uea2d");
        PPApp.dataStore.setRefreshRequired(false);
        // Offline at view creation only shows a dialog; the requests later in the lifecycle still
        // go out.
        if(!VirtuosoUtils.isNetworkAvailable()) {
            this.showMessage(R.string.communication_no_connection);
        }

        this.swipeRefreshLayout = (SwipeRefreshLayout)mainView.findViewById(R.id.sr_device_layout);
        this.deviceListView = (PPRuleNoScrollListView)mainView.findViewById(R.id.lv_device);
        View header = this.layoutInflater.inflate(R.layout.device_list_header, (ViewGroup)null);
        // The guard keeps the list at a single header.
        if(this.deviceListView.getHeaderViewsCount() == 0) {
            this.deviceListView.addHeaderView(header);
        }

        this.addButton = (Button)mainView.findViewById(R.id.btnadd);
        this.addButton.setOnClickListener(this.clickListener);
        // Developer mode is flagged by a distinct background colour on the whole screen.
        if(PPApp.dataStore.isDeveloperMode()) {
            this.backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }

        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PPDevicesFragment.this.onPullRefresh();
            }
        });
    }

    private void fetchUserSettings() {
        // Asks the settings manager to load the user properties that are later read through
        // getUserProperty.
        this.userManager.requestUserProperties("PPDevicesFragment", (String)null);
    }

    private void fetchDevices() {
       // Only requests billing info. The device list itself is loaded by requestPendingDevices.
       this.deviceManager.requestBillingInfo("PPDevicesFragment");
    }

    private void refreshData() {
        // Runs on every resume. It leaves edit mode, re-registers handlers, handles any waiting
        // scan, relaunches a running camera or viewer, and starts either a QR create request or a
        // full refresh.
        this.skipSilentUpdate = false;
        if(this.deviceAdapter != null) {
            this.deviceAdapter.setEditMode(false);
        }

        this.deviceManager.registerHandler(this.responseHandler, "PPDevicesFragment");
        this.userManager.registerHandler(this.responseHandler, "PPDevicesFragment");
        if(scannedCode != null) {
            hasScannedCode = true;
            AppLogger.logDebug("PPDevicesFragment", "This is what we scanned= " + scannedCode);
            // While a request is in flight the scan is left in scannedCode and handled on a later
            // resume.
            if(!isRefreshing) {
                this.handleScannedCode();
            }
        }
        // Relaunching a camera or viewer needs both the running flag and Wi-Fi. Otherwise the
        // loading text is hidden and Add is shown.
        if(PPApp.dataStore.isCameraRunning() && VirtuosoUtils.isWifiConnected(context)) {
            this.loadingText.setVisibility(0);
            this.restartLocalCamera();
        } else if(PPApp.dataStore.isViewerRunning() && VirtuosoUtils.isWifiConnected(context)) {
            this.loadingText.setVisibility(0);
            this.restartViewer();
        } else {
            this.loadingText.setVisibility(8);
            this.addButton.setVisibility(0);
        }
        this.currencyCode = PPApp.dataStore.getCurrencyCode();
        // If no currency code is stored, the device model string is used as the fallback value
        // passed to requestQrDeviceCreate.
        if(StringUtils.isEmpty(this.currencyCode)) {
            this.currencyCode = VirtuosoUtils.getDeviceModel();
        }
        // In QR create mode the device list refresh is replaced by a QR device create request.
        if(PPDeviceManager.isQrCreateMode) {
            this.deviceManager.requestQrDeviceCreate("PPDevicesFragment", "23", "N", this.currencyCode);
        } else {
            this.startRefresh();
        }

        PPApp.dataStore.setRefreshRequired(false);
    }

    /**
     * Runs after each successful device-list response. It syncs the empty view, the adapter, the
     * Edit button and the next silent update.
     */
    private void updateDeviceList() {
        this.updateNoDeviceView();
        String currencyCode = PPApp.dataStore.getCurrencyCode();
        // A stored currency code takes priority; otherwise the user property is used and then
        // written back to the store.
        if(StringUtils.isEmpty(currencyCode)) {
            currencyCode = this.userManager.getUserProperty("ppc.api.user-currencyCode");
        }

        PPApp.dataStore.setCurrencyCode(currencyCode);
        // The adapter is created once around the manager's list. Later calls hand it the current
        // list and redraw it.
        if(this.deviceAdapter == null) {
            this.deviceAdapter = new DeviceListAdapter(context, R.layout.device_list_row, this.deviceManager.getDevices(), "PPDevicesFragment");
            this.deviceAdapter.setErrorListener(new DeviceListAdapter.ErrorListener() {
                @Override
                public void onError() {
                    // On a row error the list is made INVISIBLE, keeping its space. After 1000 ms
                    // the same adapter is re-attached and the list shown, which rebuilds every
                    // row.
                    PPDevicesFragment.this.deviceListView.setVisibility(4);
                    responseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceListView.setAdapter(deviceAdapter);
                            deviceListView.setVisibility(0);
                        }
                    }, 1000L);
                }
            });
            this.deviceAdapter.setTemperatureUnit(this.temperatureUnit);
            this.deviceListView.setAdapter(this.deviceAdapter);
        } else {
            this.deviceAdapter.setItems(this.deviceManager.getDevices());
            this.deviceAdapter.notifyDataSetChanged();
        }
        // Edit appears only when at least one device qualifies in hasAvailableDevice, and not
        // while Done is showing. With none, both buttons hide and edit mode ends.
        if(this.hasAvailableDevice()) {
            if(this.doneButton.getVisibility() != 0) {
                this.editButton.setVisibility(0);
            }
        } else {
            this.editButton.setVisibility(8);
            this.doneButton.setVisibility(8);
            this.deviceAdapter.setEditMode(false);
        }
        // The handler may have been nulled by stopSilentUpdate if a response arrives after onStop.
        if(this.silentUpdateHandler == null) {
            this.silentUpdateHandler = new Handler();
        }

        // Removing before posting keeps at most one pending run. For example, updates at 0 s and 4
        // s give a single silent update at 14 s.
        this.silentUpdateHandler.removeCallbacks(this.silentUpdateTask);
        this.silentUpdateHandler.postDelayed(this.silentUpdateTask, 10000L);
    }

    private void showMessage(int messageId) {
        DialogHelper.showMessageResDialog(context, R.string.dismiss, messageId);
    }

    private void showLocationDialog(String message, String title) {
        // The dialog body shows the server's message under the given title.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_another_location_device, (ViewGroup)null);
        TextView tvTitle = (TextView)view.findViewById(R.id.title);
        tvTitle.setText(title);
        TextView tvMessage = (TextView)view.findViewById(R.id.message);
        tvMessage.setText(message);
        DialogHelper.showViewDialog(context, R.string.dismiss, view);
    }

    private void startRefresh() {
        // Shows both the blocking progress dialog and the swipe spinner. Only a 165 response or a
        // failure clears them.
        if(!CommonDialogs.isProgressShowing()) {
            CommonDialogs.showProgressDialog(context, false);
        }

        if(!this.swipeRefreshLayout.isRefreshing()) {
            this.swipeRefreshLayout.setRefreshing(true);
        }

        isRefreshing = true;
        this.deviceManager.requestPendingDevices("PPDevicesFragment");
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        try {
            isRefreshing = false;
            switch(reqid) {
                case 133:
                    AppLogger.logDebug("PPDevicesFragment", "REQ_PUT_RESET_BADGES SUCCESS");
                    break;
                case 150:
                    // After this response the device list is requested again and a device-added
                    // flag is stored.
                    AppLogger.logDebug("SEPARATE", "REQ_DEVICE_REGISTRATION RES_SUCCESS");
                    this.deviceManager.requestPendingDevices("PPDevicesFragment");
                    PPApp.dataStore.setDeviceAdded(true);
                    break;
                case 154:
                    AppLogger.logDebug("SEPARATE", "REQ_PUT_UPDATE_DEVICE::::: RES_SUCCESS");
                    break;
                case 155:
                    this.startRefresh();
                    break;
                case 165:
                    // Ends the refresh UI and clears the refresh-required flag. If the manager
                    // reports a new device, its newDevice setting is cleared on the server before
                    // the list is redrawn.
                    if(CommonDialogs.isProgressShowing()) {
                        CommonDialogs.hideProgressDialog();
                    }

                    if(this.swipeRefreshLayout.isRefreshing()) {
                        this.swipeRefreshLayout.setRefreshing(false);
                    }

                    AppLogger.logDebug("SEPARATE", "REQ_GET_DEVICE_SEPARATE_INFO SUCCESS");
                    PPApp.dataStore.setRefreshRequired(false);
                    if(this.deviceManager.hasNewDevice()) {
                        if(!hasPendingRegistration && CommonDialogs.isProgressShowing()) {
                            CommonDialogs.hideProgressDialog();
                        }

                        PPDeviceInfoModel activatedSensor = this.deviceManager.getNewDevice();
                        this.markDeviceNotNew(activatedSensor.sDeviceId);
                    }

                    this.updateDeviceList();
                    break;
                case 166:
                    AppLogger.logDebug("SEPARATE", "REQ_DEVICE_REGISTRATION RES_SUCCESS");
                    String regGatewayId = this.deviceManager.getRegisterDeviceId();
                    // A registered id containing "LCGW" opens the gateway screen. Any other id
                    // leaves edit mode and refreshes the list. getRegisterDeviceId must not return
                    // null here.
                    if(regGatewayId.contains("LCGW")) {
                        this.openGateway(R.raw.new_gateway, regGatewayId);
                    } else {
                        this.deviceAdapter.setEditMode(false);
                        this.startRefresh();
                        PPApp.dataStore.setDeviceAdded(true);
                    }
                    break;
                case 171:
                    CommonDialogs.hideProgressDialog();
                    break;
                case 201:
                    // "12" and "" both store "12", any other non-null value such as "24" stores
                    // "24", and null leaves the stored format unchanged.
                    String timeFormat = this.userManager.getUserProperty("ppc.api.user-time");
                    if(timeFormat != null) {
                        if(!timeFormat.equals("12") && !timeFormat.isEmpty()) {
                            PPApp.dataStore.setTimeFormat(PPApp.dataStore.getUserId(), "24");
                        } else {
                            PPApp.dataStore.setTimeFormat(PPApp.dataStore.getUserId(), "12");
                        }
                    }

                    String code = this.userManager.getUserProperty("ppc.api.user-currencyCode");
                    PPApp.dataStore.setCurrencyCode(code);
                    // The symbol is read a second time if the first read returned nothing.
                    String symbol = VirtuosoUtils.getCurrencySymbol();
                    if(StringUtils.isEmpty(symbol)) {
                        symbol = VirtuosoUtils.getCurrencySymbol();
                    }

                    this.temperatureUnit = this.userManager.getUserProperty("ppc.api.user-temperature");
                    // If no temperature unit is set, "F" is saved to the server and used locally.
                    if(TextUtils.isEmpty(this.temperatureUnit)) {
                        this.userManager.updateUserProperty("PPDevicesFragment", "user-temperature", "F");
                        this.temperatureUnit = "F";
                    }

                    // If the adapter doesn't exist yet, the unit still reaches it through
                    // temperatureUnit at creation.
                    if(this.deviceAdapter != null) {
                        this.deviceAdapter.setTemperatureUnit(this.temperatureUnit);
                        this.deviceAdapter.setCurrencySymbol(symbol);
                    }
                    break;
                case 203:
                    this.deviceManager.requestPendingDevices("PPDevicesFragment");
                    break;
                case 246:
                    this.updateNoDeviceView();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("PPDevicesFragment", "ERROR ON RESULT SUCCESS HANDLING!");
        }

    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        if(arg2 == -2) {
            if(result != null) {
                Toast.makeText(context, result.toString(), 0).show();
            } else {
                Toast.makeText(context, this.getString(R.string.err_msg_server_response_and_retry), 0).show();
            }
        }else if (arg2 == 22) {
            showLocationDialog(result.toString(), this.getString(R.string.err_msg_device_belong_other));

        } else {
            isRefreshing = false;
            Toast.makeText(context, this.getString(R.string.err_msg_device_timeout), 0).show();
        }
        // The progress dialog and swipe spinner are cleared for every failure code.
        if(CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        if(this.swipeRefreshLayout.isRefreshing()) {
            this.swipeRefreshLayout.setRefreshing(false);

        }

        AppLogger.logError("PPDevicesFragment", "OPERATION FAILURE - CODE: " + reqid);
    }

    private void stopSilentUpdate() {
        // Both fields are nulled, so a later updateDeviceList posts a null task until onResume
        // calls createSilentUpdateTask again.
        if(this.silentUpdateHandler != null) {
            this.silentUpdateHandler.removeCallbacks(this.silentUpdateTask);
            this.silentUpdateTask = null;
            this.silentUpdateHandler = null;
        }

    }

    public void openGateway(int video, String deviceid) {
        // The gateway screen always receives device type 10031, whatever the registered id is.
        Intent i = new Intent(context, PPGateWayScreenActivity.class);
        i.putExtra("DeviceID", deviceid);
        i.putExtra("DeviceType", 10031);
        context.startActivity(i);
        // The host activity's handler is told (what = 1) right after the gateway screen starts.
        Message msg = this.presenceHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    private void updateNoDeviceView() {
        // One is subtracted from the server device total before deciding. A total of 1 or 0 shows
        // the empty layout, and a total of 3 leaves 2 and shows the list.
        int iDevices = UserSession.getInstance().getUserTotals().getDevicesTotal();
        if(iDevices > 0) {
            --iDevices;
            if(iDevices == 0) {
                this.deviceListView.setVisibility(8);
                this.noDeviceLayout.setVisibility(0);
            } else {
                this.deviceListView.setVisibility(0);
                this.noDeviceLayout.setVisibility(8);
            }
        } else {
            this.deviceListView.setVisibility(8);
            this.noDeviceLayout.setVisibility(0);
        }

    }

    private void handleScannedCode() {
        // For URL-style codes the device id is everything after the first "s=". For example,
        // "x?s=AB-12-xx" yields "AB-12-xx".
        if(scannedCode.contains("s=")) {
            this.scannedDeviceId = scannedCode.substring(scannedCode.indexOf("s=") + 2);
            AppLogger.logDebug("PPDevicesFragment", "This include URL in QRCODE = " + this.scannedDeviceId);
        } else {
            this.scannedDeviceId = scannedCode;
            AppLogger.logDebug("PPDevicesFragment", "This doesnt include URL in QRCODE = " + this.scannedDeviceId);
        }

        // A code without a dash sends no request and is simply discarded.
        if(this.scannedDeviceId.contains("-")) {
            this.scannedParts = this.scannedDeviceId.split("-");
            // Two-part codes whose first part contains "1MC" or "3MC" are refused in developer
            // mode. Otherwise they are set up with product "2012" or "2013" respectively.
            if(this.scannedParts.length == 2 && (this.scannedParts[0].contains("1MC") || this.scannedParts[0].contains("3MC"))) {
                if(PPApp.dataStore.isDeveloperMode()) {
                    this.showMessage(R.string.monster_cannot_connect_developer);
                } else {
                    if(this.scannedParts[0].contains("1MC")) {
                        this.deviceManager.requestDeviceSetup("PPDevicesFragment", this.scannedDeviceId, "2012");
                    } else {
                        this.deviceManager.requestDeviceSetup("PPDevicesFragment", this.scannedDeviceId, "2013");
                    }

                    AppLogger.logDebug("PPDevicesFragment", "Scanned Moster device id = " + this.scannedParts[0]);
                }
            } else if(this.isValidQrCode(this.scannedDeviceId)) {
                this.deviceManager.requestDeviceSetup("PPDevicesFragment", this.scannedDeviceId, this.productId);
            } else {
                // Codes that fail the checksum are still sent, with a null product id.
                this.deviceManager.requestDeviceSetup("PPDevicesFragment", this.scannedDeviceId, (String)null);
            }
        }

        // Cleared even when no request was sent, so the same scan is never processed twice.
        scannedCode = null;
    }

    public boolean isValidQrCode(String sQRCode) {
        // Needs at least three dash-separated parts: seed, product id and a hex checksum. Fewer
        // parts return false.
        boolean z = true;
        String[] sSplitScandId = sQRCode.split("-");
        if(sSplitScandId.length < 3) {
            z = false;
        } else {
            String sMac = sSplitScandId[0];
            this.productId = sSplitScandId[1];
            String sCheckSum = sSplitScandId[2];
            // The checksum covers every character up to and including the last dash
            String sMacPid = sQRCode.substring(0, sQRCode.lastIndexOf("-") + 1);
            AppLogger.logDebug("PPDevicesFragment", "Scanned this Device ID: " + sQRCode);
            AppLogger.logDebug("PPDevicesFragment", "Unique Seed (i.e. MAC) = " + sMac);
            if(this.productId != null) {
                // The numeric check only logs its result and never changes the return value.
                try {
                    Integer.parseInt(this.productId);
                    AppLogger.logDebug("PPDevicesFragment", "The Product ID is numeric, so it looks ok.");
                } catch (Exception e1) {
                    AppLogger.logDebug("PPDevicesFragment", "The Product ID is not numeric, which is incorrect.");
                }
            }

            AppLogger.logDebug("PPDevicesFragment", "Product ID = " + this.productId);
            AppLogger.logDebug("PPDevicesFragment", "Checksum = " + sCheckSum);
            // These arrays exist only to log each character with its hex and decimal value and the
            // running sum.
            char[] chCode = new char[sMacPid.length()];
            String[] sCode = new String[sMacPid.length()];
            String[] xCode = new String[sMacPid.length()];
            int nSum = 0;

            for(int i = 0; i < sMacPid.length(); ++i) {
                chCode[i] = sMacPid.charAt(i);
                xCode[i] = String.format("0x%02x", new Object[]{Integer.valueOf(chCode[i])});
                sCode[i] = Character.toString(chCode[i]);
                // The checksum is the plain sum of the character codes. For "AB-12-" that is
                // 65+66+45+49+50+45 = 320.
                nSum += chCode[i];
                AppLogger.logDebug("PPDevicesFragment", sCode[i] + " " + xCode[i] + " " + (int) chCode[i] + " " + nSum);
            }

            // The sum is written as lowercase hex with at least two digits, with no modulo, so 320
            // becomes "140" and 10 becomes "0a".
            String sCalCheckSum = String.format("%02x", new Object[]{Integer.valueOf(nSum)});
            AppLogger.logDebug("PPDevicesFragment", "SUM = " + sCalCheckSum);
            AppLogger.logDebug("PPDevicesFragment", "Checksum we were given was " + sCheckSum);
            // The comparison is case-sensitive, so an uppercase checksum in the code fails.
            if(sCalCheckSum.equals(sCheckSum)) {
                AppLogger.logDebug("PPDevicesFragment", "Checksum is correct ");
            } else {
                AppLogger.logDebug("PPDevicesFragment", "Checksum is Not correct ");
                z = false;
            }
        }

        return z;
    }

    private void silentUpdate() {
        // Sends a request only when none is in flight. In non-QR mode it also reloads user
        // settings, so unit and currency changes reach the adapter through the 201 response.
        try {
            if(!isRefreshing) {
                isRefreshing = true;
                if(PPDeviceManager.isQrCreateMode) {
                    this.deviceManager.requestQrDeviceCreate("PPDevicesFragment", "23", "N", this.currencyCode);
                } else {
                    this.fetchUserSettings();
                    this.deviceManager.requestPendingDevices("PPDevicesFragment");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("PPDevicesFragment", "FAILED TO SILENT UPDATE!!!");
        }

    }

    private void createSilentUpdateTask() {
        // The task is built once and kept until stopSilentUpdate nulls it. Each run is posted by
        // updateDeviceList, so the next run is scheduled only after a successful list response.
        if(this.silentUpdateTask == null) {
            this.silentUpdateTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without an API key the task does nothing, and since it is not re-posted
                        // here, the cycle stops.
                        if(!StringUtils.isEmpty(PPApp.dataStore.getApiKey())) {
                            PPApp.dataStore.setSilentUpdate(true);
                            AppLogger.logDebug("silentUpdate", "10 sec silent update");
                            if(!skipSilentUpdate) {
                                PPDevicesFragment.isRefreshing = false;
                            }
                            silentUpdate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.logError("PPDevicesFragment", "ERROR ON SILENT REFRESH!");
                    }

                }
            };
        }

    }

    private void restartLocalCamera() {
        // Runs after 500 ms. The loop makes a single pass per run. Without a network it re-posts
        // itself every 5 s until a network is found, then opens the local camera and clears any
        // refresh indicators.
        this.responseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean keepTrying = true;
                while(keepTrying) {
                    if (VirtuosoUtils.isNetworkAvailable()) {
                        if(CommonDialogs.isProgressShowing()) {
                            CommonDialogs.hideProgressDialog();
                        }

                        if(swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        Intent m_LocalCameraActivity = new Intent(context, PPLocalCameraActivity.class);
                        Bundle m_DataBundle = new Bundle();
                        String cameraName =  PPApp.dataStore.getLocalCameraName();
                        // getLocalCameraName must return non-null here. An empty name falls back
                        // to the stored "ppc.cameraName" and then to the device model.
                        if (cameraName.isEmpty()){
                            cameraName = PPApp.dataStore.getString("ppc.cameraName", null);
                        }
                        if( cameraName == null || cameraName.isEmpty() ) {
                            cameraName = VirtuosoUtils.getDeviceModel();
                        }

                        m_DataBundle.putInt("STATE", 1);
                        m_DataBundle.putString("desc", cameraName);
                        m_LocalCameraActivity.putExtras(m_DataBundle);
                        PPDevicesFragment.this.startActivity(m_LocalCameraActivity);
                        keepTrying = false;
                    } else {
                        keepTrying = false;
                        responseHandler.postDelayed(this, 5000L);
                    }
                }
            }
        }, 500L);
        AppLogger.logDebug("PPDevicesFragment", "::::::::ATTEMPTING TO RESTART THE PUBLISHER:::::::::");
        // The loading text is hidden as soon as the restart is scheduled, not when the camera
        // screen opens.
        this.loadingText.setVisibility(8);
    }

    private void restartViewer() {
        // Runs after 1000 ms and relaunches the last viewed device, but only if its id is stored
        // and a network is up. It is attempted once, with no retry.
        this.responseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String sLastDeviceID = PPApp.dataStore.getLastDeviceId();
                String sLastDeviceDesc = PPApp.dataStore.getLastDeviceDescription();
                int iLastDeviceType = PPApp.dataStore.getLastDeviceType();
                if (sLastDeviceID != null && VirtuosoUtils.isNetworkAvailable()) {
                    int iCameraType = 0;
                    Intent m_LocalCameraActivity;
                    // Type 7001 and type 7002 each open their own IP camera viewer and keep that
                    // type. Any other type opens the local viewer with type 0 and resets the
                    // stored camera type to 0.
                    if (iLastDeviceType == 7001) {
                        m_LocalCameraActivity = new Intent(PPDevicesFragment.context, PPIPCameraViewerActivity.class);
                        iCameraType = iLastDeviceType;
                    } else if (iLastDeviceType == 7002) {
                        m_LocalCameraActivity = new Intent(PPDevicesFragment.context, PPAmtkIPCameraViewerActivity.class);
                        iCameraType = iLastDeviceType;
                    } else {
                        m_LocalCameraActivity = new Intent(PPDevicesFragment.context, PPLocalViewerActivity.class);
                        PPApp.dataStore.setCameraDeviceType(0);
                    }

                    Bundle m_DataBundle = new Bundle();
                    String cameraName = sLastDeviceDesc;
                    String cameraID = sLastDeviceID;
                    // STATE 2 marks a viewer launch, as opposed to the STATE 1 camera launches.
                    m_DataBundle.putInt("STATE", 2);
                    m_DataBundle.putString("DEVICE_ID", cameraID);
                    m_DataBundle.putString("desc", cameraName);
                    m_DataBundle.putInt("type", iCameraType);
                    m_LocalCameraActivity.putExtras(m_DataBundle);
                    PPDevicesFragment.this.startActivity(m_LocalCameraActivity);
                }

            }
        }, 1000L);
        AppLogger.logDebug("PPDevicesFragment", "::::::::ATTEMPTING TO RESTART THE VIEWER:::::::::");
        this.loadingText.setVisibility(8);

        // This check runs when the restart is scheduled. Offline, the viewer-running flag is
        // cleared so later resumes stop trying.
        if(!VirtuosoUtils.isNetworkAvailable()) {
            PPApp.dataStore.setViewerRunning(false);
        }

    }

    private void onPullRefresh() {
        // Offline pulls only show a dialog. Otherwise it marks a request in flight, shows progress
        // and requests pending devices. The 165 response or a failure stops the spinner.
        AppLogger.logDebug("pullToUpate", "pullToUpate start");
        if(!VirtuosoUtils.isNetworkAvailable()) {
            showMessage(R.string.communication_no_connection);
        } else {
            isRefreshing = true;
            if(!CommonDialogs.isProgressShowing()) {
                CommonDialogs.showProgressDialog(context, false);
            }

            this.deviceManager.requestPendingDevices("PPDevicesFragment");
        }
    }

    private void markDeviceNotNew(String deviceId) {
        // Sends {"newDevice": false} as a settings update for the device. If building the JSON
        // throws, the exception is printed and an empty object is sent.
        JSONObject jsonObjDesc = new JSONObject();
        try {
            jsonObjDesc.put("newDevice", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.deviceManager.requestDeviceSettings("PPDevicesFragment", deviceId, jsonObjDesc);
    }

}
