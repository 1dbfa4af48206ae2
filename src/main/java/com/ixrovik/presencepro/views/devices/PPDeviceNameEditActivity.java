/*
 * Lets the user name a device and, for some device types, edit its electricity rate, either while
 * adding devices (the OOBE flow) or when editing an existing device. onCreate reads the DEVICEID,
 * TITLE, DEVICETYPE and isOOBE extras, builds and wires the views in initViews, then applies the
 * add or edit layout. User actions send requests through the device, currency and settings
 * managers. Results come back to onRequestSuccess or onRequestFailure keyed by request id, and one
 * result often starts the next request: a billing update is followed by a device update, and a
 * user-property update is followed by a billing fetch. The listener that receives these results is
 * attached only between onResume and onPause.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.CurrencyManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Implements ResponseListener so that requestListener can pass manager results here. The fields
 * below hold the views found in initViews and the name and rate text that the click, touch and
 * text-change handlers keep in step.
 */
public class PPDeviceNameEditActivity extends Activity implements ResponseListener
{
    private static final String TAG = PPDeviceNameEditActivity.class.getSimpleName();

    private EditText deviceNameEdit = null;
    private EditText electricRateEdit = null;
    private TextView deviceIdValue = null;
    private TextView deviceIdMonsterValue = null;
    private TextView firmwareValue = null;
    private TextView instructionsText = null;
    private TextView titleText = null;
    private TextView kwattText = null;
    private TextView unitText = null;
    private Button backButton = null;
    private Button cancelButton = null;
    private RelativeLayout deviceNameLayout = null;
    private RelativeLayout deviceIdEditLayout = null;
    private RelativeLayout deviceIdMonsterLayout = null;
    private RelativeLayout firmwareLayout = null;
    private RelativeLayout elecRateLayout = null;
    private RelativeLayout currencyUnitLayout = null;

    private String deviceId = null;
    /**
     * Device name as last read from deviceNameEdit. The name text watcher refreshes it on every
     * change, and the save paths send it.
     */
    private String description = null;
    private String deviceType = null;
    /**
     * Rate text last typed or shown. The rate text watcher overwrites it on every change to
     * electricRateEdit, including changes made by code such as showElectricRate.
     */
    private String electricRate = null;
    private String title = null;
    private ImageView nameCancelIcon = null;
    private ImageView unitCancelIcon = null;
    private String ratePrefix = null;
    private RelativeLayout nameCancelLayout = null;
    private RelativeLayout unitCancelLayout = null;
    /**
     * Static, yet initViews replaces it with a new empty list each time a screen is built.
     */
    private static ArrayList<PPCountryInfoModel> countryList = null;
    private PPBillingInfoModel billingInfo;
    private PPCountryInfoModel countryInfo = null;
    /**
     * Static reference to the live instance, used as the dialog context by the delete button and
     * the delete dialog. onDestroy clears it only if it still points to this instance, so tearing
     * down an older screen does not wipe a newer screen's reference.
     */
    public static Context activity = null;
    private ImageLoader progressDialog;
    private String[] states = null;
    /**
     * True when the screen is opened from the add flow. It chooses setupAddMode over setupEditMode
     * and changes what btn_back and a device-update success do.
     */
    private boolean isOobe = false;
    /**
     * Set by Add more (true) or Done (false) just before saving. Read when the device update
     * succeeds, to choose between closing only this screen and closing the whole add flow.
     */
    private boolean addMoreMode = false;
    private TextView deviceIconText = null;
    private LinearLayout backgroundLayout;
    private Button addMoreButton = null;
    private Button doneButton = null;
    private Button deleteButton = null;

    // local services.
    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
    private final CurrencyManager currencyManager = CurrencyManager.getInstance();
    private final SettingsManager userPropertyManager = SettingsManager.getInstance();
    private final PresenceManager presenceManager = PresenceManager.getInstance();

    // Request result listener for local services.
    private final ResponseHandler requestListener = new ResponseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize statics.
        activity = this;

        Intent intent = getIntent();
        // The extras are read before initViews because it uses deviceType, deviceId and title at
        // once. initViews needs DEVICETYPE and TITLE to be non-null, since it calls equals on
        // both.
        deviceId = intent.getStringExtra("DEVICEID");
        title = intent.getStringExtra("TITLE");
        deviceType = intent.getStringExtra("DEVICETYPE");
        isOobe = intent.getBooleanExtra("isOOBE", false);

        // Must run before setContentView, because window features can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_name_edit);

        // initialize views.
        initViews();

        // Runs after initViews because both setup methods use backButton, cancelButton and
        // deleteButton, which initViews looks up.
        if(isOobe) {
            setupAddMode();
        } else {
            setupEditMode();
        }

        // Paired with unregister in onDestroy. It keeps this screen known to presenceManager,
        // whose finishAllActivities is used to close the add flow.
        presenceManager.registerActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register request listener.
        deviceManager.registerHandler(requestListener, TAG);
        // All three managers get the same handler under TAG, and onPause removes each one by that
        // same TAG, so the register and unregister calls must stay matched.
        currencyManager.registerHandler(requestListener, TAG);
        userPropertyManager.registerHandler(requestListener, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregister request listener.
        deviceManager.unregisterHandler(TAG);
        currencyManager.unregisterHandler(TAG);
        userPropertyManager.unregisterHandler(TAG);
    }

    @Override
    protected void onDestroy() {
        // The identity check keeps a newer instance's static reference when an older one is
        // destroyed later.
        if (activity == this) {
            activity = null;
        }
        presenceManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Closes without saving, so the hardware back key drops any edits. Only btn_back saves,
        // and only in edit mode.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // set title-bars height.
        LinearLayout m_rlTitleBar = (LinearLayout) findViewById(R.id.rl_edit_titlebar);
        LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();
        // Title bar height is 52dp in landscape and 54dp in portrait; any other orientation leaves
        // the height as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape.
            titleCtr.height = VirtuosoUtils.dpToPx(this, 52.0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // portrait.
            titleCtr.height = VirtuosoUtils.dpToPx(this, 54.0);
        }
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag)
    {
        // Request ids match the names in the log lines: 201 user properties, 139 countries, 255
        // billing fetch, 256 billing update, 154 device update, 155 device removal, 203
        // user-property update.
        switch(reqid) {
            case 201: {
                AppLogger.logDebug(TAG, "REQ_GET_USER_PROPERTIES SUCCESS");
                break;
            }

            case 139: {
                // get country-list.
                currencyManager.requestCountries(TAG);

                AppLogger.logDebug(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES SUCCESS");
                break;
            }

            // Billing fetched: the formatted rate is shown, then the user's currency-country
            // property is requested (result 201).
            case 255: {
                // set views.
                showBillingInfo();

                // request user-property.
                userPropertyManager.requestUserProperties(TAG, "user-currencyCountry");

                AppLogger.logDebug(TAG, "REQ_GET_BILLING_INFORMATION SUCCESS");
                break;
            }

            // Billing rate saved. The rate is shown and stored, then the name is saved with
            // updateDevice, so a rate edit always leads to a device update (result 154).
            case 256: {
                // show rate.
                showElectricRate();

                // update device.
                updateDevice(description);

                AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
                break;
            }

            // Device saved. The progress dialog is hidden if shown and the device list refreshed.
            // In edit mode the screen stays open.
            case 154: {
                // hide dialog.
                if ((CommonDialogs.isProgressShowing())) {
                    CommonDialogs.hideProgressDialog();
                }

                // refresh device-list.
                presenceManager.refresh();

                // Add more goes back to the add list; Done closes the whole add flow.
                if (isOobe && addMoreMode) {
                    finish();
                } else if (isOobe) {
                    presenceManager.finishAllActivities();
                }

                AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
                break;
            }

            // The device is deleted: the screen closes.
            case 155: {
                // hide dialog.
                if ((CommonDialogs.isProgressShowing())) {
                    CommonDialogs.hideProgressDialog();
                }

                // refresh device-list.
                presenceManager.refresh();
                finish();
                break;
            }

            // User property saved. This is where the United States default set in initViews leads:
            // a billing fetch, then result 255.
            case 203: {
                // hide dialog.
                if ((CommonDialogs.isProgressShowing())) {
                    CommonDialogs.hideProgressDialog();
                }

                // request billing.
                currencyManager.requestBillingInfo(TAG);

                AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
                break;
            }
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // hide dialog.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        switch (reqid) {
            case 201: {
                AppLogger.logError(TAG, "REQ_GET_USER_PROPERTIES FAILURE");
                break;
            }

            case 139: {
                AppLogger.logError(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES FAILURE");
                break;
            }

            case 255: {
                AppLogger.logError(TAG, "REQ_GET_BILLING_INFORMATION FAILURE");
                break;
            }

            // A failed rate update still saves the name, so the name change is not lost with the
            // rate.
            case 256: {
                // update device.
                updateDevice(description);
                AppLogger.logError(TAG, "REQ_PUT_UPDATE_BILLING_INFORMATION FAILURE");
                break;
            }

            // A failed device update closes the screen, whatever the mode.
            case 154: {
                finish();
                AppLogger.logError(TAG, "REQ_PUT_UPDATE_DEVICE FAILURE");
                break;
            }

            case 203: {
                // hide dialog.
                if ((CommonDialogs.isProgressShowing())) {
                    CommonDialogs.hideProgressDialog();
                }

                AppLogger.logError(TAG, "REQ_PUT_UPDATE_USER_PROPERTY FAILURE");
                break;
            }
        }
    }

    /**
     * Shared click handler for the back and cancel buttons, the clear icons and their layouts, the
     * rate field and the currency row. It dispatches on view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View view)
        {
            int id = view.getId();

            switch (id) {
                case R.id.btn_back: {
                    // The save path runs only when online and in edit mode. Otherwise control
                    // falls through to finish() below without sending anything.
                    if (VirtuosoUtils.isNetworkAvailable() == true) {
                        if (!isOobe) {
                            // get device name.
                            description = deviceNameEdit.getText().toString();
                            // Blank means nothing left after removing spaces and newlines. For
                            // example, " \n " is blank, but a tab is not removed, so "\t" counts
                            // as a name.
                            if (!description.replace(" ", "").replace("\n", "").equals("")) {
                                titleText.setText(description);

                                // set value.
                                PPDeviceWebViewActivity.currentTitle = description;

                                AppLogger.logDebug(TAG, "m_sDesc=" + description);
                            }

                            // check rate.
                            if (electricRateEdit.getText().toString().equals(""))
                                electricRate = billingInfo.getBillingRateValue();
                            else
                                electricRate = electricRateEdit.getText().toString();

                            // A blank name stops here with a warning, before any request, and the
                            // screen stays open.
                            if (description.replace(" ", "").replace("\n", "").equals("")) {
                                // show warning.
                                showMessage(getString(R.string.input_device_name));
                                break;
                            }

                            // update elec-billing.
                            updateBillingInfo();
                            break;
                        }
                    }

                    // finish activity.
                    finish();
                    break;
                }

                case R.id.btncancel: {
                    finish();
                    break;
                }

                case R.id.iv_name_cancel:
                case R.id.layout_name_cancel: {
                    deviceNameEdit.setText("");
                    nameCancelIcon.setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(deviceNameEdit, 0);
                    break;
                }

                // Tapping the rate field swaps the formatted text for the raw rate and puts the
                // cursor at the end, so the user edits the number only.
                case R.id.et_electric_rate: {
                    electricRateEdit.setText(electricRate);
                    electricRateEdit.setSelection(electricRateEdit.length());
                    break;
                }

                case R.id.layout_unit_cancel:
                case R.id.iv_unit_cancel: {
                    // Clearing the rate also clears the unit text, and the text watcher then hides
                    // both the unit text and the clear icon.
                    electricRateEdit.setText("");
                    kwattText.setText("");
                    unitCancelIcon.setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(electricRateEdit, 0);
                    break;
                }

                // Fetches billing again (result 255), which redraws the unit text.
                case R.id.layout_currency_unit: {
                    currencyManager.requestBillingInfo(TAG);
                    break;
                }
            }
        }
    };

    /**
     * Save used by the add-mode Add more and Done buttons. Unlike btn_back, it does not check the
     * network or change the title.
     */
    public void saveDeviceName()
    {
        // Check the device name
        description = deviceNameEdit.getText().toString();
        String strEliminateSpace = description.replace(" ", "").replace("\n", "");

        if ("".equals(strEliminateSpace))
        {
            showMessage(getString(R.string.input_device_name));
        }
        else
        {
            // get bill.
            if (elecRateLayout.getVisibility() == View.VISIBLE)
                updateBillingInfo();
            else
                updateDevice(description);
        }
    }

    /**
     * Sends the rate as {"id": rate id as a string, "value": electricRate}. The result arrives as
     * request 256.
     */
    private void updateBillingInfo()
    {
        JSONObject jsonObjBillInfo = new JSONObject();
        String billingRateId = Integer.toString(billingInfo.getBillingRateId());
        try {
            jsonObjBillInfo.put("id", billingRateId);
            jsonObjBillInfo.put("value", electricRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deviceManager.requestBillingUpdate(TAG, jsonObjBillInfo);
    }

    /**
     * Sends {"desc": name, "newDevice": false} for deviceId. The result arrives as request 154.
     */
    private void updateDevice(String description)
    {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("desc", description);
            jsonObj.put("newDevice", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // call server for update.
        deviceManager.requestDeviceSettings(PPDeviceNameEditActivity.TAG, deviceId, jsonObj);
    }

    /**
     * Shows the manager's formatted rate in the unit text. An empty result leaves the current text
     * in place.
     */
    private void showBillingInfo()
    {
        String billInfo = deviceManager.getFormattedRate();
        if (!StringUtils.isEmpty(billInfo)) {
            kwattText.setText(billInfo);
        }
    }

    /**
     * Stores the rate and, when ratePrefix is set, writes a display string of prefix + rate padded
     * to two decimals + kwatt unit into the rate field. A null or blank rate does nothing.
     */
    private void showElectricRate()
    {
        if (electricRate == null) {
            return;
        }
        if (electricRate.trim().isEmpty()) {
            return;
        }

        // store rate.
        PPApp.dataStore.setElectricRate(electricRate);
        if (ratePrefix != null) {
            // init.
            String sBillRate = "";
            int index = 0;
            StringBuilder sbRate = new StringBuilder();
            sbRate.append(ratePrefix);
            sbRate.append(electricRate);

            // decimalPoint.
            if (electricRate.contains(".")) {
                // The substring starts at the first '.', so "0.1" gives ".1" (length 2) and "0.15"
                // gives ".15" (length 3).
                index = electricRate.indexOf(".");
                sBillRate = electricRate.substring(index);

                AppLogger.logDebug(TAG, "IndexOf =  " + index);
                AppLogger.logDebug(TAG, "m_sElecRate =  " + sBillRate);

                // With fewer than two decimal digits one "0" is added: "0.1" shows as prefix +
                // "0.10 " + unit, but "1." becomes "1.0 ". Two or more digits are kept as typed,
                // so "0.155" stays as is.
                if (sBillRate.length() < 3) {
                    kwattText.setText("");
                    sbRate.append("0 ");
                    sbRate.append(getResources().getString(R.string.kwatt));
                    electricRateEdit.setText(sbRate.toString());
                } else {
                    sbRate.append(" ");
                    sbRate.append(getResources().getString(R.string.kwatt));
                    electricRateEdit.setText(sbRate.toString());
                }
            } else {
                // no-decimalPoint.
                sbRate.append(".00 ");
                sbRate.append(getResources().getString(R.string.kwatt));
                electricRateEdit.setText(sbRate.toString());
            }
        }

        AppLogger.logDebug(TAG, "REQ_PUT_ELECTRICITY_BILLINGINFO RES_SUCCESS");
    }

    /**
     * Add-flow layout: shows the device icon and wires Add more and Done to saveDeviceName. It
     * hides cancel, the id row and delete, and keeps back visible.
     */
    public void setupAddMode() {
        // Setup oobe views
        addMoreButton = (Button) findViewById(R.id.btn_add_more);
        doneButton = (Button) findViewById(R.id.btn_done_adding);
        instructionsText = (TextView) findViewById(R.id.tv_instructions);
        progressDialog = new ImageLoader(this);

        // Set the device icon
        deviceIconText = (TextView) findViewById(R.id.iv_device_icon);
        PPDeviceManager.getInstance().getDeviceById(deviceId);
        if (deviceType != null) {

            // set device-icon.
            deviceIconText = (TextView) findViewById(R.id.iv_device_icon);
            deviceIconText.setTypeface(PPApp.iconTypeface);
            // DEVICETYPE must be numeric here. A non-numeric extra makes parseInt throw
            // NumberFormatException.
            int deviceTypeId = Integer.parseInt(deviceType);

            // device-icon.
            String icon = deviceManager.getIconUnicodeForType(deviceTypeId);
            deviceIconText.setText(icon);
        }

        // Hide elements.
        cancelButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.VISIBLE);
        deviceIdEditLayout.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        // Add click handlers
        addMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before saving so that the device-update result can read it.
                addMoreMode = true;
                saveDeviceName();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMoreMode = false;
                saveDeviceName();
            }
        });
    }

    /**
     * Edit layout: hides the add-flow buttons, the icon and the instructions. All other views keep
     * the setup from initViews.
     */
    public void setupEditMode() {
        // Setup oobe views
        addMoreButton = (Button) findViewById(R.id.btn_add_more);
        doneButton = (Button) findViewById(R.id.btn_done_adding);
        deviceIconText = (TextView) findViewById(R.id.iv_device_icon);
        instructionsText = (TextView) findViewById(R.id.tv_instructions);

        // Hide oobe elements.
        addMoreButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        deviceIconText.setVisibility(View.GONE);
        instructionsText.setVisibility(View.GONE);
    }

    /**
     * Finds and wires the views, picks which rows to show from deviceType, fills the id and
     * firmware text, and may start the default-currency request. It must run after setContentView
     * and before either setup method.
     */
    public void initViews()
    {
        // Find the views
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        cancelButton = (Button) findViewById(R.id.btncancel);
        cancelButton.setOnClickListener(clickListener);

        deleteButton = (Button) findViewById(R.id.btn_delete_device);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation dialog with positive and negative labels. Only the positive button
                // removes the device, in deleteDialogListener.
                CommonDialogs.showCustomButtonDialog(activity, 40, deleteDialogListener,
                        new String[]{activity.getString(R.string.positive), activity.getString(R.string.negative)});
            }
        });

        nameCancelIcon = (ImageView) findViewById(R.id.iv_name_cancel);
        nameCancelIcon.setOnClickListener(clickListener);
        nameCancelLayout = (RelativeLayout) findViewById(R.id.layout_name_cancel);
        nameCancelLayout.setClickable(true);
        nameCancelLayout.setOnClickListener(clickListener);

        unitCancelLayout = (RelativeLayout) findViewById(R.id.layout_unit_cancel);
        unitCancelLayout.setOnClickListener(clickListener);

        unitCancelIcon = (ImageView) findViewById(R.id.iv_unit_cancel);
        unitCancelIcon.setOnClickListener(clickListener);

        // device-name.
        deviceNameLayout = (RelativeLayout) findViewById(R.id.layout_devicename_edit);
        deviceNameLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

        // mm-board-id
        deviceIdMonsterLayout = (RelativeLayout) findViewById(R.id.layout_deviceid_monster);
        deviceIdMonsterLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);

        // device-version.
        firmwareLayout = (RelativeLayout) findViewById(R.id.layout_firmware);
        firmwareLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);

        // board-id.
        deviceIdEditLayout = (RelativeLayout) findViewById(R.id.layout_deviceid_edit);
        deviceIdEditLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

        // mm-board-visible.
        if (deviceType.equals("2012") || deviceType.equals("2013")) {
            deviceIdMonsterLayout.setVisibility(View.VISIBLE);
            firmwareLayout.setVisibility(View.VISIBLE);
            deviceIdEditLayout.setVisibility(View.GONE);
        } else {
            deviceIdMonsterLayout.setVisibility(View.GONE);
            firmwareLayout.setVisibility(View.GONE);
            deviceIdEditLayout.setVisibility(View.VISIBLE);
        }

        elecRateLayout = (RelativeLayout) findViewById(R.id.layout_elecrate_edit);
        elecRateLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

        currencyUnitLayout = (RelativeLayout) findViewById(R.id.layout_currency_unit);
        currencyUnitLayout.setBackgroundResource(R.drawable.bg_round_light_rect);
        currencyUnitLayout.setOnClickListener(clickListener);

        // Edit views
        deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
        electricRateEdit = (EditText) findViewById(R.id.et_electric_rate);
        electricRateEdit.setSelection(electricRateEdit.length());
        electricRateEdit.setOnClickListener(clickListener);

        // Text views.
        deviceIdValue = (TextView) findViewById(R.id.tv_deviceid_value);
        deviceIdMonsterValue = (TextView) findViewById(R.id.tv_deviceid_value_monster);
        firmwareValue = (TextView) findViewById(R.id.tv_firmware_value);
        kwattText = (TextView)findViewById(R.id.tv_kwatt);
        unitText = (TextView)findViewById(R.id.tv_unit);

        if(deviceType != null) {
            // These types have no rate or currency rows, so saveDeviceName skips the billing step
            // for them.
            if (deviceType.equals("10014") || deviceType.equals("10017")
                    || deviceType.equals("10031") || deviceType.equals("10033")
                    || deviceType.equals("10034") || deviceType.equals("6")
                    || deviceType.equals("4") || deviceType.equals("10019")
                    || deviceType.equals("10037")) {
                // don't have elec-rate.
                elecRateLayout.setVisibility(View.GONE);
                currencyUnitLayout.setVisibility(View.GONE);
            } else if(deviceType.equals("10035") || deviceType.equals("10036")) {
                elecRateLayout.setVisibility(View.VISIBLE);
                currencyUnitLayout.setVisibility(View.GONE);

                // modify layout-background.
                deviceNameLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);
                elecRateLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
            }
        }

        /**
         * Billing
         */
        // set bill-info model.
        billingInfo = new PPBillingInfoModel();

        // set country-info model.
        countryInfo = new PPCountryInfoModel();
        countryList = new ArrayList<>();

        deviceIdValue.setText(deviceId);
        deviceIdMonsterValue.setText(deviceId);
        firmwareValue.setText(PPApp.dataStore.getDeviceFirmware(deviceId));

        titleText = (TextView)findViewById(R.id.tv_title);

        backgroundLayout = (LinearLayout)findViewById(R.id.ll_background);
        if(PPApp.dataStore.isDeveloperMode())
            backgroundLayout.setBackgroundResource(R.color.developer_mode);

        // check type.
        if (deviceType != null) {
            // For types outside this list, the currency country is set to "United States", which
            // leads to 203, then the billing fetch (255), then the user-property fetch (201).
            // Types 6, 4, 10019 and 10037 have no rate row but still send this.
            if (!deviceType.equals("10014") && !deviceType.equals("10017")
                    && !deviceType.equals("10031") && !deviceType.equals("10033")
                    && !deviceType.equals("10034")) {
                // set country - united - states as default.
                userPropertyManager.updateUserProperty(TAG, "user-currencyCountry", "United States");
            }
        }

        // An empty title leaves the name field and title bar as they are and adds no input filter.
        if(!title.equals("")) {
            titleText.setText(title.toString());
            deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
            deviceNameEdit.setText(title);
            deviceNameEdit.setSelection(deviceNameEdit.length());
            // The filter drops any inserted text made up only of Hangul jamo or syllables. Mixed
            // text passes whole.
            deviceNameEdit.setFilters(new InputFilter[] {hangulFilter});
        }

        // Set actions
        deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Done only records the name. Next clears the rate and unit text. Returning false
                // lets the keyboard's default action still run.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    description = deviceNameEdit.getText().toString();
                    AppLogger.logDebug(TAG, "DeviceName = " + description);
                } else if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    kwattText.setText("");
                    electricRateEdit.setText("");
                }

                return false;
            }
        });

        deviceNameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // get current name.
                description = deviceNameEdit.getText().toString();

                if (description != null) {
                    if (!description.equals("")) {
                        nameCancelIcon.setVisibility(View.VISIBLE);
                    } else {
                        nameCancelIcon.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        electricRateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    description = deviceNameEdit.getText().toString();
                    electricRate = electricRateEdit.getText().toString();
                    AppLogger.logDebug(TAG, "ElecRate = " + electricRate);
                }

                return false;
            }
        });

        // On touch-down the unit text is cleared and the raw rate restored, as in the click case.
        // Returning false lets the field still take focus and place the cursor.
        electricRateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // touch down.
                    case MotionEvent.ACTION_DOWN:
                        kwattText.setText("");
                        electricRateEdit.setText(electricRate);
                        electricRateEdit.setSelection(electricRateEdit.length());
                        break;
                }

                return false;
            }
        });

        electricRateEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // get current rate.
                electricRate = electricRateEdit.getText().toString();

                if (electricRate != null) {
                    if (!electricRate.equals("")) {
                        kwattText.setVisibility(View.VISIBLE);
                        unitCancelIcon.setVisibility(View.VISIBLE);
                    } else {
                        kwattText.setVisibility(View.GONE);
                        unitCancelIcon.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // check network.
        if (!VirtuosoUtils.isNetworkAvailable()) {
            // show dialog.
            CommonDialogs.showErrorDialog(this, 4);
        }
    }

    /**
     * Handles the delete confirmation. Any button other than positive does nothing here.
     */
    DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // A non-cancelable progress dialog stays up until the removal result (155), or a
                // failure, hides it.
                case DialogInterface.BUTTON_POSITIVE: {
                    // show progress-dialog.
                    CommonDialogs.showProgressDialog(activity, false);

                    // request delete-device.
                    deviceManager.requestDeviceRemove(TAG, deviceId);
                    dialog.dismiss();
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Returning "" replaces the inserted text with nothing, and returning null accepts it
     * unchanged. Empty input matches the pattern, so deletions return "", which inserts nothing
     * either way.
     */
    public InputFilter hangulFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // 한글 체크
            Pattern ps = Pattern.compile("^[ㄱ-ㅣ가-힣]*$");
            if (ps.matcher(source).matches()) {
                return "";
            } else {
                return null;
            }
        }
    };

    /**
     * Non-cancelable alert with a single dismiss button. Its empty handler is enough because the
     * dialog closes itself when a button is pressed.
     */
    private void showMessage(String sMessage)
    {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(sMessage).setCancelable(
                false).setPositiveButton(getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        AlertDialog alert = alt_bld.create();
        alert.show();
    }
}
