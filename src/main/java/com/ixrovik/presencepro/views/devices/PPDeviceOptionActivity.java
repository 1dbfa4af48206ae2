/*
 * Shows and edits the settings of one device, chosen by the DEVICEID, TITLE, DEVICETYPE and GOALID
 * intent extras, and reacts to server replies for each change. onCreate reads the extras, picks
 * which rows are visible from the numeric device type, and starts an FAQ check whose result
 * reaches a weak-reference handler. onResume registers uiHandler with four singleton services and
 * requests billing info, which starts a chain of replies: billing, then the currency-country
 * property, then the time property, then temperature, then device parameters, then goals. Each
 * user action sends one request and records what it waits for in a field such as isSavePending or
 * pendingUserPropertyName, and onRequestSuccess reads that field to finish the action.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import com.ixrovik.presencepro.download.FaqChecker;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.interfaces.ServiceListener;
import com.ixrovik.presencepro.views.rules.PPRuleListActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.device.CurrencyManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.RuleManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPUserPropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Gets every server reply through onRequestSuccess or onRequestFailure, which switch on the
 * numeric request id; the log text in each case names the request.
 */
public class PPDeviceOptionActivity extends Activity implements ResponseListener {

    /**
     * Used as the tag for every service request and handler registration, so replies and
     * unregistering in onPause are tied to this screen's tag.
     */
    private static final String logTag = PPDeviceOptionActivity.class.getSimpleName();
    /**
     * Set in onCreate and used as the context for dialogs and progress; holds the latest created
     * instance until that instance is destroyed.
     */
    public static Context currentActivity = null;
    /**
     * Static, so it is shared by all instances; initViews replaces it with an empty list on each
     * create, which makes onResume ask for the countries again.
     */
    private static ArrayList<PPCountryInfoModel> countryList = null;
    //// UI Components ////
    private EditText deviceNameEdit = null;
    private EditText electricRateEdit = null;
    private TextView deviceIdValue = null;
    private TextView modelValue = null;
    private TextView degreeValue = null;
    private TextView formatValue = null;
    private TextView firmwareValue = null;
    private TextView titleView = null;
    private TextView kwattValue = null;
    private TextView unitValue = null;
    private TextView scenarioDetailValue = null;
    private Button doneButton = null;
    private RelativeLayout deviceNameLayout = null;
    private RelativeLayout deviceIdLayout = null;
    private RelativeLayout tempDegreeLayout = null;
    private RelativeLayout deviceModelLayout = null;
    private RelativeLayout timeFormatLayout = null;
    private RelativeLayout clearCacheLayout = null;
    private RelativeLayout firmwareLayout = null;
    private RelativeLayout electricRateLayout = null;
    private RelativeLayout currencyUnitLayout = null;
    private RelativeLayout timeZoneLayout = null;
    private RelativeLayout faqLayout = null;
    private RelativeLayout rulesLayout = null;
    private RelativeLayout scenarioLayout = null;
    //// Strings ////
    private String deviceId = null;
    private String deviceName = null;
    private String deviceType = null;
    private String electricRate = null;
    private String title = null;
    /**
     * The setting last opened in showFormatDialog, "user-time" or "user-temperature"; the 203
     * reply reads it to choose which label to update.
     */
    private String pendingSettingName = null;
    private ImageView nameCancelIcon = null;
    private ImageView unitCancelIcon = null;
    private String currencySymbol = null;
    private String currencyCode = null;
    private String selectedCurrencyName = null;
    private LinearLayout backgroundLayout;
    private RelativeLayout nameCancelLayout = null;
    private RelativeLayout unitCancelLayout = null;
    private PPBillingInfoModel billingInfo;
    /**
     * Written by showCurrencyPicker when an item contains selectedCurrencyName; the picker dialog
     * itself opens at currencyIndex.
     */
    private int preselectedCurrencyIndex = 0;
    /**
     * Position of the current currency in countryList, and also the prefix of the stored-value
     * keys, e.g. index 3 reads "3name", "3symbol" and "3code".
     */
    private int currencyIndex = 0;
    //// Number variables ////
    private int deviceTypeId = 0;
    /**
     * 0 means 12-hour and 1 means 24-hour; it matches the item order in showFormatDialog, so the
     * dialog opens on the current choice.
     */
    private int userTimeFormat = 0;
    /**
     * 0 means Fahrenheit and 1 means Celsius, in the same item order as the temperature dialog.
     */
    private int userTempFormat = 0;
    /**
     * The item checked in the open format dialog; it lasts until the 203 reply, which uses it to
     * choose the label text.
     */
    private int dialogSelection = 0;
    //// Other variables ////
    private boolean isCountryLoading;
    private PPCountryInfoModel selectedCountry = null;
    private Map<String, List<PPRuleModel>> ruleMap = null;
    private List<PPDeviceInfoModel> deviceList = null;
    private String[] currencyItems = null;
    private Button deleteButton = null;
    /**
     * True only while a name save started by Done or Back is running; the 154 reply then closes
     * the screen, and any failure clears it so the screen stays open.
     */
    private boolean isSavePending = false;
    /**
     * The property whose update is waiting for a 203 reply; a currency-code reply sets it to
     * "user-currencyCountry" for a second update, so a currency change takes two round trips.
     */
    private String pendingUserPropertyName = null;
    /**
     * The property last asked for with requestUserProperties; the 201 reply uses it to choose the
     * next step of the loading chain.
     */
    private String lastRequestedPropertyName = null;
    /**
     * A goal id from the GOALID extra; non-zero means updateGoalDisplay matches goals by id, and 0
     * means it uses the stored selected index instead.
     */
    private int goalId;
    private final PPDeviceManager deviceService = PPDeviceManager.getInstance();
    private final SettingsManager userPropertyService = SettingsManager.getInstance();
    private final CurrencyManager countryService = CurrencyManager.getInstance();
    private final RuleManager ruleService = RuleManager.getInstance();
    private ServiceListener faqChecker = null;
    // FAQ Handler
    private final FaqHandler faqHandler = new FaqHandler(this);
    /**
     * Passed to each service in onResume under logTag and removed in onPause; also used here to
     * post the delayed finish and to get messages.
     */
    private final ResponseHandler uiHandler = new ResponseHandler(this);
    /**
     * One listener for all rows and buttons in this screen, which switches on the view id to
     * choose the action.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        @SuppressLint("NewApi")
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btndone:

                    hideKeyboard(deviceNameEdit);

                    // A changed name must be saved first, and the 154 reply then returns the
                    // result and finishes. Any progress dialog already open is hidden before a
                    // non-cancelable one is shown, so only one is up at a time.
                    if (hasNameChanged()) {
                        isSavePending = true;

                        if (CommonDialogs.isProgressShowing()) {
                            CommonDialogs.hideProgressDialog();
                        }

                        CommonDialogs.showProgressDialog(PPDeviceOptionActivity.this, false);

                        saveDescription(deviceName);
                    } else {
                        // With no change the current text goes back at once as the TITLE result,
                        // and finish runs 300 ms later through uiHandler.
                        deviceName = deviceNameEdit.getText().toString();

                        Intent in = new Intent();
                        in.putExtra("TITLE", deviceName);
                        setResult(Activity.RESULT_OK, in);

                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 300);
                    }
                    break;

                // The icon and the layout around it share this action: they clear the name, hide
                // the icon and open the keyboard on the name field again.
                case R.id.iv_name_cancel:
                case R.id.layout_name_cancel:
                    deviceNameEdit.setText("");
                    nameCancelIcon.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(deviceNameEdit, 0);
                    break;

                // Clears both the typed rate and the formatted rate text, then opens the keyboard
                // on the rate field.
                case R.id.iv_unit_cancel:
                case R.id.layout_unit_cancel:
                    electricRateEdit.setText("");
                    kwattValue.setText("");
                    unitCancelIcon.setVisibility(View.GONE);
                    InputMethodManager imm2 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm2.showSoftInput(electricRateEdit, 0);
                    break;

                // Puts back the last value held in electricRate and moves the cursor to its end.
                case R.id.et_electric_rate:
                    electricRateEdit.setText(electricRate);
                    electricRateEdit.setSelection(electricRateEdit.length());
                    break;

                case R.id.layout_product_faq:
                    Intent itFaq = new Intent(PPDeviceOptionActivity.this, PPDeviceFaqActivity.class);
                    itFaq.putExtra("DEVICEID", deviceType);
                    itFaq.putExtra("PRODUCT_FAQ", true);
                    startActivity(itFaq);
                    break;

                // Rules are loaded first; the 234 reply hides the progress and calls openRules, so
                // the rule list opens only after data arrives.
                case R.id.layout_rules_option:
                    ruleService.requestRules(logTag, true);
                    CommonDialogs.showProgressDialog(currentActivity, false);
                    break;

                case R.id.layout_scenario_option:
                    // Reset so that, after returning from scenarios, updateGoalDisplay picks the
                    // goal by stored index and not by the id from the intent.
                    goalId = 0;
                    Intent itScenario = new Intent(PPDeviceOptionActivity.this, PPScenariosActivity.class);
                    itScenario.putExtra("DEVICETYPE", deviceType);
                    itScenario.putExtra("TITLE", title);
                    itScenario.putExtra("DEVICEID", deviceId);
                    itScenario.putExtra("isOOBE", false);
                    startActivity(itScenario);
                    break;

                case R.id.layout_time_format:
                    showFormatDialog("user-time");
                    break;

                case R.id.layout_temp_degree:
                    showFormatDialog("user-temperature");
                    break;

                // The row hides itself only when clearing reports true. The same device-type
                // groups used in initViews then choose which row gets a new background in its
                // place.
                case R.id.layout_clear_cache:
                    if (PPDeviceWebViewActivity.clearWebViewCache()) {
                        clearCacheLayout.setVisibility(View.GONE);

                    }

                    if (deviceTypeId == 2012 || deviceTypeId == 2013 || deviceTypeId == 15) {
                        firmwareLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                    } else if (deviceTypeId == 10033 || (deviceTypeId >= 1000 && deviceTypeId <= 1005) || deviceTypeId == 1100) {
                        deviceIdLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                    } else {
                        deviceModelLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                    }

                    break;

                case R.id.layout_currency_unit:
                    showCurrencyPicker();
                    break;

            }
        }
    };
    /**
     * Only the positive button acts: it starts the remove request, whose 155 reply sets the result
     * and closes the screen; other buttons do nothing here.
     */
    DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:// Yes button clicked
                    CommonDialogs.showProgressDialog(currentActivity, false);
                    PPDeviceOptionActivity.this.deviceService.requestDeviceRemove(PPDeviceOptionActivity.logTag, deviceId);
                    dialog.dismiss();
                    break;
            }
        }
    };
    /**
     * Returning "" drops the inserted text and null keeps it as typed. An empty source, as in a
     * deletion, also matches the pattern, and returning "" then just keeps the deletion.
     */
    public InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Rejects input made only of Hangul characters
            String regEx = "^[\u3131-\u3163\uAC00-\uD7A3]*$";
            Pattern ps = Pattern.compile(regEx);
            if (ps.matcher(source).matches()) {
                return "";
            } else {
                return null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stored before any dialog can open, because the dialogs and progress calls use
        // currentActivity as their context.
        currentActivity = this;

        Intent intent = getIntent();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_ppdevice_option);

        deviceId = intent.getStringExtra("DEVICEID");
        title = intent.getStringExtra("TITLE");
        deviceType = intent.getStringExtra("DEVICETYPE");
        // DEVICETYPE must be a decimal integer string; a missing or non-numeric extra throws here.
        // TITLE must also be present, because initViews calls equals on it.
        deviceTypeId = Integer.parseInt(deviceType);
        goalId = intent.getIntExtra("GOALID", 0);
        faqChecker = new FaqChecker();

        // Runs after the extras are read, because initViews uses deviceType, deviceTypeId,
        // deviceId and title.
        initState();
        initViews();

        // The FAQ page address is built from the server base URL and the device type, e.g. type 25
        // gives base + "/templates/25/faq.html"; faqHandler gets the result.
        String faqURL = PPApp.getServerUrl() + "/templates/" + deviceType + "/faq.html";
        faqChecker.onRequest(faqHandler, faqURL);
        AppLogger.logDebug(logTag, "FAQ URL = " + faqURL);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and removed in onPause, so this screen gets replies only
        // while it is in the foreground.
        deviceService.registerHandler(uiHandler, logTag);
        userPropertyService.registerHandler(uiHandler, logTag);
        ruleService.registerHandler(uiHandler, logTag);
        countryService.registerHandler(uiHandler, logTag);

        // Shows the name of the stored goal from the goals the service already holds, before the
        // fresh goal request later in the chain updates it.
        List<PPDeviceGoalsModel> goalList = deviceService.getDeviceGoals();
        for (int i = 0; i < goalList.size(); i++) {
            PPDeviceGoalsModel goal = goalList.get(i);

            if (PPApp.dataStore.getSelectedGoalIndex(deviceId) == i) {
                scenarioDetailValue.setText(goal.getName());
                break;
            }
        }

        // Starts the loading chain: the 255 reply asks for the currency-country property, and
        // later replies lead to the device parameters and goals.
        deviceService.requestBillingInfo(logTag);

        // countryList is empty right after onCreate, so countries are requested then; once
        // loadCurrencyInfo fills it from the service, later resumes skip this request.
        if (countryList != null && countryList.size() == 0) {
            countryService.requestCountries(logTag);
        }

        CommonDialogs.showProgressDialog(currentActivity, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        deviceService.unregisterHandler(logTag);
        countryService.unregisterHandler(logTag);
        userPropertyService.unregisterHandler(logTag);
        ruleService.unregisterHandler(logTag);
    }

    @Override
    protected void onDestroy() {
        // Clears the static field only if it still points to this instance, so a newer instance
        // that has already set itself is kept.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Uses the same save-or-finish rule as the Done button, but finishes at once instead of
        // after a delay.
        if (hasNameChanged()) {
            isSavePending = true;

            if (CommonDialogs.isProgressShowing()) {
                CommonDialogs.hideProgressDialog();
            }

            CommonDialogs.showProgressDialog(this, false);

             /* Update Device */
            saveDescription(deviceName);
        } else {
            deviceName = deviceNameEdit.getText().toString();

            Intent in = new Intent();
            in.putExtra("TITLE", deviceName);
            setResult(Activity.RESULT_OK, in);

            finish();
        }
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Finds every view and attaches listeners, then chooses visible rows and backgrounds by device
     * type. After that it fills the fields from the extras and stored data and sets up the edit
     * fields.
     */
    public void initViews() {

        doneButton = (Button) findViewById(R.id.btndone);
        doneButton.setOnClickListener(clickListener);

        deleteButton = (Button) findViewById(R.id.btn_delete_device);
        // Opens the confirmation dialog with custom positive and negative labels;
        // deleteConfirmListener handles the answer.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 40: delete-device confirmation dialog
                CommonDialogs.showCustomButtonDialog(currentActivity, 40, deleteConfirmListener, new String[]{
                        currentActivity.getString(R.string.positive),
                        currentActivity.getString(R.string.negative)});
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

        deviceNameLayout = (RelativeLayout) findViewById(R.id.layout_devicename_edit);
        deviceNameLayout.setBackgroundResource(R.drawable.bg_round_top);

        deviceIdLayout = (RelativeLayout) findViewById(R.id.layout_deviceid_edit);
        deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);

        deviceModelLayout = (RelativeLayout) findViewById(R.id.layout_device_model);
        deviceModelLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);

        tempDegreeLayout = (RelativeLayout) findViewById(R.id.layout_temp_degree);
        tempDegreeLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
        tempDegreeLayout.setOnClickListener(clickListener);

        timeFormatLayout = (RelativeLayout) findViewById(R.id.layout_time_format);
        timeFormatLayout.setOnClickListener(clickListener);
        timeFormatLayout.setBackgroundResource(R.drawable.bg_round_bottom);

        faqLayout = (RelativeLayout) findViewById(R.id.layout_product_faq);
        faqLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
        faqLayout.setOnClickListener(clickListener);

        final TextView iconFAQ = (TextView) findViewById(R.id.icon_faq);
        iconFAQ.setTypeface(PPApp.iconTypeface);
        iconFAQ.setText("\uEA23");

        clearCacheLayout = (RelativeLayout) findViewById(R.id.layout_clear_cache);
        clearCacheLayout.setBackgroundResource(R.drawable.bg_round_bottom);
        clearCacheLayout.setOnClickListener(clickListener);

        timeZoneLayout = (RelativeLayout) findViewById(R.id.layout_time_zone);
        timeZoneLayout.setBackgroundResource(R.drawable.bg_round_bottom);

        firmwareLayout = (RelativeLayout) findViewById(R.id.layout_firmware);
        firmwareLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);

        currencyUnitLayout = (RelativeLayout) findViewById(R.id.layout_currency_unit);
        currencyUnitLayout.setBackgroundResource(R.drawable.bg_round_top);
        currencyUnitLayout.setOnClickListener(clickListener);

        rulesLayout = (RelativeLayout) findViewById(R.id.layout_rules_option);
        rulesLayout.setOnClickListener(clickListener);
        rulesLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);

        scenarioLayout = (RelativeLayout) findViewById(R.id.layout_scenario_option);
        scenarioLayout.setOnClickListener(clickListener);
        scenarioLayout.setBackgroundResource(R.drawable.bg_round_bottom);

        electricRateLayout = (RelativeLayout) findViewById(R.id.layout_elecrate_edit);
        electricRateLayout.setBackgroundResource(R.drawable.bg_rect);

        electricRateEdit = (EditText) findViewById(R.id.et_electric_rate);
        // The field is still empty here, so this puts the cursor at position 0.
        electricRateEdit.setSelection(electricRateEdit.length());
        electricRateEdit.setOnClickListener(clickListener);

        deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
        // Makes the keyboard show a Done action, which the editor listener below uses to save the
        // name.
        deviceNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        deviceIdValue = (TextView) findViewById(R.id.tv_deviceid_value);
        modelValue = (TextView) findViewById(R.id.tv_model_value);
        scenarioDetailValue = (TextView) findViewById(R.id.tv_scenario_detail);
        degreeValue = (TextView) findViewById(R.id.tv_degree_value);
        formatValue = (TextView) findViewById(R.id.tv_format_value);
        firmwareValue = (TextView) findViewById(R.id.tv_firmware_value);
        kwattValue = (TextView) findViewById(R.id.tv_kwatt);
        unitValue = (TextView) findViewById(R.id.tv_unit);

        // Types 10033 and 10034 hide the time-format row. Types 2012, 2013 and 15 show rate,
        // currency and firmware and hide temperature and model. Types 1000 to 1005 and 1100 show
        // rate and currency and hide firmware. The rest split further: 10035, 10036, 10037 and
        // 9001, then everything else.
        if (deviceType != null) {
            if (deviceType.equals("10033") || deviceType.equals("10034")) {
                deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
                // The new margins are in pixels; the row is hidden right after.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(timeFormatLayout.getLayoutParams());
                lp.setMargins(20, 0, 20, 0);

                timeFormatLayout.setLayoutParams(lp);
                timeFormatLayout.setVisibility(View.GONE);

            } else {
                if (deviceTypeId == 2012 || deviceTypeId == 2013 || deviceTypeId == 15) {
                    electricRateLayout.setVisibility(View.VISIBLE);
                    electricRateLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                    currencyUnitLayout.setVisibility(View.VISIBLE);
                    firmwareLayout.setVisibility(View.VISIBLE);
                    tempDegreeLayout.setVisibility(View.GONE);
                    deviceModelLayout.setVisibility(View.GONE);
                    deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
                } else {
                    if ((deviceTypeId < 1000 || deviceTypeId > 1005) && (deviceTypeId != 1100)) {
                        if (deviceTypeId == 10036 || deviceTypeId == 10035 || deviceTypeId == 10037 || deviceTypeId == 9001) {
                            // 10037 hides rate and currency but keeps the temperature row; 10035,
                            // 10036 and 9001 show rate and currency and hide temperature.
                            if (deviceTypeId == 10037) {
                                electricRateLayout.setVisibility(View.GONE);
                                currencyUnitLayout.setVisibility(View.GONE);
                                rulesLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                            } else {
                                electricRateLayout.setVisibility(View.VISIBLE);
                                electricRateLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                                currencyUnitLayout.setVisibility(View.VISIBLE);
                            }
                            timeFormatLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);

                            if (deviceTypeId != 10037) {
                                tempDegreeLayout.setVisibility(View.GONE);
                            }

                            deviceModelLayout.setVisibility(View.VISIBLE);
                            deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
                        } else {

                            electricRateLayout.setVisibility(View.GONE);
                            currencyUnitLayout.setVisibility(View.GONE);
                            deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
                            timeFormatLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                            tempDegreeLayout.setVisibility(View.GONE);

                            // 130 and 4220 hide the model row, and 4220 alone shows the
                            // temperature row again. Type 25 also shows firmware and uses a 12sp
                            // device id text.
                            if (deviceTypeId == 130 || deviceTypeId == 4220) {
                                deviceModelLayout.setVisibility(View.GONE);
                                if (deviceTypeId == 4220) {
                                    tempDegreeLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                deviceModelLayout.setVisibility(View.VISIBLE);
                            }

                            if (deviceTypeId == 25) {
                                firmwareLayout.setVisibility(View.VISIBLE);
                                deviceIdValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                        }

                    } else {
                        electricRateLayout.setVisibility(View.VISIBLE);
                        electricRateLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                        currencyUnitLayout.setVisibility(View.VISIBLE);
                        firmwareLayout.setVisibility(View.GONE);
                        timeFormatLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                        tempDegreeLayout.setVisibility(View.GONE);
                        if (deviceTypeId != 10035) {

                            deviceModelLayout.setVisibility(View.GONE);
                        }
                        deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
                    }
                }
            }
        }

        // billingInfo gives saveBillingRate its rate id and gives the rate a fallback value when
        // the field is empty.
        billingInfo = new PPBillingInfoModel();
        selectedCountry = new PPCountryInfoModel();
        countryList = new ArrayList<>();

        deviceIdValue.setText(deviceId);
        // Shows the stored firmware at once; refreshDeviceParameters replaces it when the 170
        // reply brings a "firmware" parameter.
        firmwareValue.setText(PPApp.dataStore.getDeviceFirmware(deviceId));
        titleView = (TextView) findViewById(R.id.tv_title);

        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);

        if (PPApp.dataStore.isDeveloperMode()) {
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }

        // When TITLE is empty, the name field keeps its layout text and does not get nameFilter.
        if (!title.equals("")) {
            titleView.setText(title.toString());

            deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
            deviceNameEdit.setText(title);
            deviceNameEdit.setSelection(deviceNameEdit.length());
            deviceNameEdit.setFilters(new InputFilter[]{nameFilter});
        }

        // Done saves the name without setting isSavePending, so the 154 reply only updates the
        // title and keeps the screen open. Returning false lets the default editor-action handling
        // still run.
        deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    deviceName = deviceNameEdit.getText().toString();
                    AppLogger.logDebug(logTag, "DeviceName = " + deviceName);
                    saveDescription(deviceName);
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    kwattValue.setText("");
                    electricRateEdit.setText("");
                }

                return false;
            }
        });

        // Keeps the clear icon in step with the text: shown when there is any name, hidden when
        // the field is empty.
        deviceNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                deviceName = deviceNameEdit.getText().toString();
                if (deviceName != null) {
                    if (!deviceName.equals("")) {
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
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // With no network the screen just closes and nothing is saved. Otherwise an empty
                // field falls back to the billing rate value, and a name that is only spaces or
                // newlines shows a prompt instead of saving the rate.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    deviceName = deviceNameEdit.getText().toString();
                    electricRate = electricRateEdit.getText().toString();
                    AppLogger.logDebug(logTag, "ElecRate = " + electricRate);

                    if (!VirtuosoUtils.isNetworkAvailable()) {
                        finish();
                    } else {
                        deviceName = deviceNameEdit.getText().toString();

                        // Spaces and newlines are stripped only for this check; the title keeps
                        // the name exactly as typed.
                        if (!deviceName.replace(" ", "").replace("\n", "").equals("")) {
                            titleView.setText(deviceName);
                            PPDeviceWebViewActivity.currentTitle = deviceName;
                            AppLogger.logDebug(logTag, "m_sDesc=" + deviceName);
                        }

                        if (electricRateEdit.getText().toString().equals("")) {
                            electricRate = billingInfo.getBillingRateValue();
                        } else {
                            electricRate = electricRateEdit.getText().toString();
                        }

                        if (deviceName.replace(" ", "").replace("\n", "").equals("")) {
                            showMessage(getString(R.string.input_device_name));
                        } else {
                            saveBillingRate();
                        }
                    }
                }

                return false;
            }
        });

        // Each press clears the field and the formatted rate so a new value can be typed.
        // Returning false lets the normal touch handling, such as focus and cursor, still happen.
        electricRateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    kwattValue.setText("");
                    electricRateEdit.setText("");
                }
                return false;
            }
        });

        // Tracks every edit in electricRate, even a change to empty text, and shows the rate text
        // and clear icon only while the field has text.
        electricRateEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                electricRate = electricRateEdit.getText().toString();
                if (electricRate != null) {
                    if (!electricRate.equals("")) {
                        kwattValue.setVisibility(View.VISIBLE);
                        unitCancelIcon.setVisibility(View.VISIBLE);
                    } else {
                        kwattValue.setVisibility(View.GONE);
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

        // Error dialog 4 is shown on top of the screen, and the screen stays open.
        if (!VirtuosoUtils.isNetworkAvailable()) {
            // 4: network error dialog
            CommonDialogs.showErrorDialog(this, 4);
        }

    }

    private void initState() {

    }

    /**
     * msg wraps the reply so case 200 can read its obj; it is never sent and is recycled at the
     * end. The cases drive the loading chain that onResume starts, and they finish the save,
     * delete, rules and setting changes begun by the user.
     */
    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        final Message msg = uiHandler.obtainMessage(reqid, arg1, arg2, result);

        switch (reqid) {

            case 139:
                isCountryLoading = false;

                AppLogger.logDebug(logTag, "REQ_GET_COUNTRIES_STATES_TIME_ZONES SUCCESS");
                break;

            // Device parameters are in, so model and firmware are shown; the goals for this device
            // type are then requested, and their 275 reply is the last step of the chain.
            case 170:
                refreshDeviceParameters();

                deviceService.requestDeviceGoals(logTag, deviceType);

                AppLogger.logDebug(logTag, "REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
                break;

            // Replaces the list with the service's current device list.
            case 151:
                deviceList = null;
                deviceList = new ArrayList<>();
                deviceList = deviceService.getDevices();

                AppLogger.logDebug(logTag, "REQ_GET_DEVICE_LIST SUCCESS");
                break;

            // Updates the title only for a name that is not blank. The screen closes only when
            // Done or Back started the save; a save from the keyboard's Done leaves it open.
            case 154:

                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }

                if (!deviceName.replace(" ", "").replace("\n", "").equals("")) {
                    titleView.setText(deviceName);
                    PPDeviceWebViewActivity.currentTitle = deviceName;
                    title = deviceName;
                    AppLogger.logDebug(logTag, "m_sDesc=" + deviceName);
                }

                if (isSavePending) {
                    Intent in = new Intent();
                    in.putExtra("TITLE", deviceName);
                    setResult(Activity.RESULT_OK, in);

                    finish();
                }

                AppLogger.logDebug(logTag, "REQ_PUT_UPDATE_DEVICE SUCCESS");
                break;

            // Result code 2 goes to the parent activity when this screen is embedded, otherwise to
            // this activity. The stored goal index for the removed device is reset to 0.
            case 155:

                // 2: device deleted
                if (getParent() != null) {
                    getParent().setResult(2);
                } else {
                    setResult(2);
                }

                PPApp.dataStore.setSelectedGoalIndex(deviceId, 0);

                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }

                finish();

                AppLogger.logDebug(logTag, "REQ_DELETE_DEVICE SUCCESS");
                break;

            // After "user-currencyCountry" it loads the currency data and asks for "user-time".
            // After "user-time", if a temperature property came back too, the chain skips to
            // device parameters; if not, it asks for the system "user-temperature" property first.
            case 201:

                if (lastRequestedPropertyName != null) {
                    if (lastRequestedPropertyName.equals("user-time")) {
                        boolean updateTemperatureSuccess = applyUserProperties();

                        if (updateTemperatureSuccess) {
                            deviceService.requestDeviceParameters(logTag, deviceId);
                        } else {
                            userPropertyService.requestSystemProperty(logTag, "user-temperature");
                        }
                    } else if (lastRequestedPropertyName.equals("user-currencyCountry")) {
                        userPropertyService.requestUserProperties(logTag, "user-time");
                        lastRequestedPropertyName = "user-time";
                        loadCurrencyInfo();
                    }
                }

                AppLogger.logDebug(logTag, "REQ_GET_USER_PROPERTIES SUCCESS");
                break;

            case 203:

                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }

                // Label rule for time and temperature: selection 0 gives 12-hour or Fahrenheit,
                // and 1 gives 24-hour or Celsius. pendingSettingName chooses which label changes.
                if (pendingUserPropertyName != null) {
                    if (pendingUserPropertyName.equals("user-time") || pendingUserPropertyName.equals("user-temperature")) {
                        if (dialogSelection == 0) {
                            if (pendingSettingName.equals("user-time")) {
                                formatValue.setText(R.string.twelve_hour);
                            } else {
                                degreeValue.setText(R.string.fahrenheit);
                            }
                        } else if (dialogSelection == 1) {
                            if (pendingSettingName.equals("user-time")) {
                                formatValue.setText(R.string.twenty_four_hour);
                            } else {
                                degreeValue.setText(R.string.celsius);
                            }
                        }

                        pendingUserPropertyName = null;
                    } else if (pendingUserPropertyName.equals("user-currencyCountry")) {
                        pendingUserPropertyName = null;
                    } else if (pendingUserPropertyName.equals("user-currencyCode")) {
                        updateCurrencyDisplay();
                        userPropertyService.updateUserProperty(logTag, "user-currencyCountry", PPApp.dataStore.getStoredCountryName(Integer.toString(currencyIndex) + "name"));
                        pendingUserPropertyName = "user-currencyCountry";
                        AppLogger.logDebug(PPDeviceOptionActivity.logTag, "USER_CURRENCY_CODE");
                    }
                }

                AppLogger.logDebug(logTag, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
                break;

            // The currency-country property is requested before the rate is shown; its 201 reply
            // carries on the chain.
            case 255:

                userPropertyService.requestUserProperties(logTag, "user-currencyCountry");
                lastRequestedPropertyName = "user-currencyCountry";
                showBillingInfo();

                AppLogger.logDebug(logTag, "REQ_GET_BILLING_INFORMATION SUCCESS");
                break;

            case 256:
                updateElectricRateDisplay();

                AppLogger.logDebug(logTag, "REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
                break;

            // Clears the service's refresh flag before the rule list opens.
            case 234:

                CommonDialogs.hideProgressDialog();
                ruleService.setNeedsRefresh(false);
                openRules();

                AppLogger.logDebug(logTag, "REQ_GET_RULE SUCCESS");
                break;

            // An empty value or "F" counts as Fahrenheit, anything else as Celsius; device
            // parameters are then requested to carry on the chain.
            case 200:

                String tempratureFormat = (String) msg.obj;

                if (TextUtils.isEmpty(tempratureFormat) || tempratureFormat.equals("F")) {
                    degreeValue.setText(R.string.fahrenheit);
                    userTempFormat = 0;
                } else {
                    degreeValue.setText(R.string.celsius);
                    userTempFormat = 1;
                }

                deviceService.requestDeviceParameters(logTag, deviceId);

                break;

            case 275:

                updateGoalDisplay();

                AppLogger.logDebug(logTag, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
                break;

            default:
                break;
        }

        msg.recycle();
    }

    /**
     * Every failure hides the progress and clears isSavePending, so a failed name save leaves the
     * screen open, and the next Done or Back tries again because the name still differs.
     */
    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        final Message msg = uiHandler.obtainMessage(reqid, arg1, arg2, result);

        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        isSavePending = false;

        switch (reqid) {

            case 139:
                AppLogger.logError(logTag, "REQ_GET_COUNTRIES_STATES_TIME_ZONES FAILURE");
                break;

            case 170:
                AppLogger.logError(logTag, "REQ_GET_CURRENT_MEASUREMENTS FAILURE");
                break;

            case 151:
                AppLogger.logError(logTag, "REQ_GET_DEVICE_LIST FAILURE");
                break;

            case 154:
                AppLogger.logError(logTag, "REQ_PUT_UPDATE_DEVICE FAILURE");
                break;

            case 155:
                AppLogger.logError(logTag, "REQ_DELETE_DEVICE FAILURE");
                break;

            case 201:
                AppLogger.logError(logTag, "REQ_GET_USER_PROPERTIES FAILURE");
                break;

            // Only the property update clears its pending state, so a later 203 reply is not taken
            // for the failed change.
            case 203:
                pendingUserPropertyName = null;
                AppLogger.logError(logTag, "REQ_PUT_UPDATE_USER_PROPERTY FAILURE");
                break;

            case 255:
                AppLogger.logError(logTag, "REQ_GET_BILLING_INFORMATION FAILURE");
                break;

            case 256:
                AppLogger.logError(logTag, "REQ_PUT_UPDATE_BILLING_INFORMATION FAILURE");
                break;

            case 235:
                AppLogger.logError(logTag, "REQ_GET_RULE FAILURE");
                break;

            case 275:
                AppLogger.logError(logTag, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
                break;

            default:
                break;
        }

        msg.recycle();
    }

    /**
     * Finds the position of the stored currency code in the country list; if there is no match,
     * the index ends equal to the list size. Each stored value under that index falls back on its
     * own: "$" for the symbol, "USD" for the code, "United States" for the country. For example,
     * code "EUR" found at position 3 reads the keys "3symbol", "3code" and "3name".
     */
    private void loadCurrencyInfo() {
        String code = PPApp.dataStore.getCurrencyCode();
        currencyIndex = 0;

        countryList = countryService.getCountries();

        for (PPCountryInfoModel country : countryList) {
            if (country.getCurrencyCode().equals(code)) {
                break;
            }

            currencyIndex++;
        }

        if (PPApp.dataStore.getStoredCurrencySymbol(currencyIndex + "symbol") == null) {
            currencySymbol = "$";
        } else {
            currencySymbol = PPApp.dataStore.getStoredCurrencySymbol(currencyIndex + "symbol");
        }

        if (PPApp.dataStore.getStoredCurrencyCode(currencyIndex + "code") == null) {
            currencyCode = "USD";
        } else {
            currencyCode = PPApp.dataStore.getStoredCurrencyCode(currencyIndex + "code");
        }

        if (PPApp.dataStore.getStoredCountryName(currencyIndex + "name") == null) {
            PPApp.dataStore.setCurrencyCountry("United States");
        } else {
            PPApp.dataStore.setCurrencyCountry(PPApp.dataStore.getStoredCountryName(currencyIndex + "name"));
        }

        updateCurrencyDisplay();
    }

    /**
     * Sends a settings update whose body is only {"desc": description}; the 154 reply finishes the
     * save.
     */
    private void saveDescription(String description) {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("desc", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceService.requestDeviceSettings(logTag, deviceId, jsonObj);
    }

    /**
     * The rate id is sent as a string next to the current electricRate text, e.g.
     * {"id":"7","value":"0.12"}; the 256 reply formats the saved rate.
     */
    private void saveBillingRate() {
        JSONObject jsonObjBillInfo = new JSONObject();
        String billingRateId = Integer.toString(billingInfo.getBillingRateId());

        try {
            jsonObjBillInfo.put("id", billingRateId);
            jsonObjBillInfo.put("value", electricRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceService.requestBillingUpdate(logTag, jsonObjBillInfo);
    }

    /**
     * Changes the rate text only when the service has a non-empty formatted rate; otherwise the
     * old text stays.
     */
    private void showBillingInfo() {
        String billInfo = deviceService.getFormattedRate();

        if (!com.ixrovik.virtuoso.util.StringUtils.isEmpty(billInfo)) {
            kwattValue.setText(billInfo);
        }
    }

    /**
     * Stores the rate, then writes it back into the field with the currency symbol, padded to at
     * least two decimals. With "$": "0.1" has ".1" after the dot, which is shorter than 3
     * characters, so it becomes "$0.10"; "12" has no dot and becomes "$12.00"; "0.125" stays as it
     * is. The kwatt string is added after each. Nothing is shown while currencySymbol is null.
     */
    private void updateElectricRateDisplay() {
        if (electricRate != null) {
            if (!electricRate.equals("")) {
                PPApp.dataStore.setElectricRate(electricRate);

                if (currencySymbol != null) {
                    if (electricRate.contains(".")) {
                        int index = electricRate.indexOf(".");
                        String sBillRate = electricRate.substring(index);

                        AppLogger.logDebug(logTag, "IndexOf =  " + index);
                        AppLogger.logDebug(logTag, "m_sElecRate =  " + sBillRate);

                        if (sBillRate.length() < 3) {
                            kwattValue.setText("");
                            electricRateEdit.setText(currencySymbol + electricRate + "0 " + getResources().getString(R.string.kwatt));
                        } else {
                            electricRateEdit.setText(currencySymbol + electricRate + " " + getResources().getString(R.string.kwatt));
                        }
                    } else {
                        electricRateEdit.setText(currencySymbol + electricRate + ".00 " + getResources().getString(R.string.kwatt));
                    }
                }
            }

            AppLogger.logDebug(logTag, "REQ_PUT_ELECTRICITY_BILLINGINFO RES_SUCCESS");
        }
    }

    /**
     * Saves currencyCode and shows "name - symbol (code)" read from the stored keys of
     * currencyIndex. It then formats the billing rate with the same two-decimal padding as
     * updateElectricRateDisplay, but with a space after the symbol, e.g. "$ 0.10".
     */
    private void updateCurrencyDisplay() {

        PPApp.dataStore.setCurrencyCode(currencyCode);
        unitValue.setText(PPApp.dataStore.getStoredCountryName(Integer.toString(currencyIndex) + "name") + " - " + PPApp.dataStore.getStoredCurrencySymbol(Integer.toString(currencyIndex) + "symbol") + " (" + PPApp.dataStore.getStoredCurrencyCode(Integer.toString(currencyIndex) + "code") + ")");

        if (billingInfo.getBillingRateValue() != null) {
            if (currencySymbol != null) {
                if (billingInfo.getBillingRateValue().contains(".")) {
                    int index = billingInfo.getBillingRateValue().indexOf(".");
                    String sBillRate = billingInfo.getBillingRateValue().substring(index);
                    AppLogger.logDebug(logTag, "IndexOf =  " + index);
                    AppLogger.logDebug(logTag, "sBillRate =  " + sBillRate);

                    if (sBillRate.length() < 3) {
                        kwattValue.setText(currencySymbol + " " + billingInfo.getBillingRateValue() + "0 " + getResources().getString(R.string.kwatt));
                    } else {
                        kwattValue.setText(currencySymbol + " " + billingInfo.getBillingRateValue() + " " + getResources().getString(R.string.kwatt));
                    }
                } else {
                    kwattValue.setText(currencySymbol + " " + billingInfo.getBillingRateValue() + ".00 " + getResources().getString(R.string.kwatt));
                }
            }
        }

        // Once electricRate holds any string, even an empty one, both rate fields are cleared
        // right after being written.
        if (electricRate != null) {
            electricRateEdit.setText("");
            kwattValue.setText("");
        }
    }

    /**
     * Looks through the parameter sets of every device and uses only those whose device id matches
     * this one; within them it copies the "model" and "firmware" values into their rows.
     */
    private void refreshDeviceParameters() {
        List<PPDeviceParameterModel> parameters = deviceService.getDeviceParameters();

        for (PPDeviceParameterModel currentParamModel : parameters) {
            AppLogger.logDebug(logTag, "currentParamModel Device id = " + currentParamModel.getDeviceId());

            if (currentParamModel.getDeviceId().equals(deviceId)) {
                for (int i = 0; i < currentParamModel.getDeviceParametersInfoModel().size(); i++) {
                    PPDeviceParameterInfoModel parameterInfo = (PPDeviceParameterInfoModel) currentParamModel.getDeviceParametersInfoModel().get(i);

                    AppLogger.logDebug(logTag, "getDeviceParametersInfoModel Name = " + parameterInfo.getName());

                    if (parameterInfo.getName().equals("model")) {
                        modelValue.setText(parameterInfo.getValue());
                    } else if (parameterInfo.getName().equals("firmware")) {
                        firmwareValue.setText(parameterInfo.getValue());
                    }

                }
            }
        }
    }

    /**
     * Sets the time and temperature labels and their selection fields from the full property
     * names. Time is 24-hour only for the exact value "24"; temperature is Fahrenheit only for
     * "F", so a null value counts as 12-hour or Celsius. Returns true only if a temperature
     * property was present, which tells the 201 case whether to ask the system property next.
     */
    private boolean applyUserProperties() {
        boolean degreeSet = false;

        for (PPUserPropertyModel currentPropertyModel : userPropertyService.getUserProperties()) {
            AppLogger.logDebug(logTag, "currentPropertyModel Name = " + currentPropertyModel.sName);

            if (currentPropertyModel.sName.equals("ppc.api.user-time")) {
                AppLogger.logDebug(logTag, "currentPropertyModel time Value = " + currentPropertyModel.sValue);

                if (currentPropertyModel.sValue != null && currentPropertyModel.sValue.equals("24")) {
                    formatValue.setText(R.string.twenty_four_hour);
                    userTimeFormat = 1;
                } else {
                    formatValue.setText(R.string.twelve_hour);
                    userTimeFormat = 0;
                }

            } else if (currentPropertyModel.sName.equals("ppc.api.user-temperature")) {
                AppLogger.logDebug(logTag, "currentPropertyModel temp Value = " + currentPropertyModel.sValue);
                degreeSet = true;

                if (currentPropertyModel.sValue != null && currentPropertyModel.sValue.equals("F")) {
                    degreeValue.setText(R.string.fahrenheit);
                    userTempFormat = 0;
                } else {
                    degreeValue.setText(R.string.celsius);
                    userTempFormat = 1;
                }
            }
        }

        return degreeSet;
    }

    /**
     * Ends the loading chain, so it hides the progress. With goals present, a goalId of 0 selects
     * by stored index and any other value selects by goal id; with none, the scenario row is
     * hidden and the rules row becomes the last one.
     */
    private void updateGoalDisplay() {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        if (!deviceService.getDeviceGoals().isEmpty()) {
            scenarioLayout.setVisibility(View.VISIBLE);
            List<PPDeviceGoalsModel> goalList = deviceService.getDeviceGoals();

            for (int i = 0; i < goalList.size(); i++) {
                PPDeviceGoalsModel goal = goalList.get(i);

                if (goalId == 0) {
                    if (PPApp.dataStore.getSelectedGoalIndex(deviceId) == i) {
                        scenarioDetailValue.setText(goal.getName());
                        AppLogger.logDebug(logTag, "currentGoal name = " + goal.getName());
                        break;
                    }
                } else {
                    if (goalId == goal.getId()) {
                        scenarioDetailValue.setText(goal.getName());
                        AppLogger.logDebug(logTag, "currentGoal name = " + goal.getName());
                        break;
                    }
                }
            }
        } else {
            rulesLayout.setBackgroundResource(R.drawable.bg_round_bottom);
            scenarioLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog opens on the current format. A radio click only records the choice, and Save
     * sends "12", "24", "F" or "C" and records the pending property for the 203 reply. The web
     * view reload flag is set when Save is pressed, before any reply arrives.
     */
    private void showFormatDialog(String sName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AlertDialogTheme);

        String Name = sName;
        String item1 = "";
        String item2 = "";
        // Stored in a field because the 203 reply, not this dialog, updates the label.
        pendingSettingName = sName;

        if (sName.equals("user-time")) {
            item1 = getString(R.string.twelve_hour);
            item2 = getString(R.string.twenty_four_hour);
            builder.setTitle(R.string.select_time_format);
            dialogSelection = userTimeFormat;
        } else {
            item1 = getString(R.string.fahrenheit);
            item2 = getString(R.string.celsius);
            builder.setTitle(R.string.select_degree_format);
            dialogSelection = userTempFormat;
        }

        String[] items = {item1, item2};

        builder.setSingleChoiceItems(items, dialogSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialogSelection = whichButton;
                AppLogger.logDebug(logTag, "whichButton = " + dialogSelection);
            }
        }).setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AppLogger.logDebug(logTag, "ok whichButton = " + dialogSelection);

                if (dialogSelection == 0) {
                    if (Name.equals("user-time")) {
                        userPropertyService.updateUserProperty(logTag, "user-time", "12");
                        pendingUserPropertyName = "user-time";
                    } else {
                        userPropertyService.updateUserProperty(logTag, "user-temperature", "F");
                        pendingUserPropertyName = "user-temperature";
                    }
                } else if (dialogSelection == 1) {
                    if (Name.equals("user-time")) {
                        userPropertyService.updateUserProperty(logTag, "user-time", "24");
                        pendingUserPropertyName = "user-time";
                    } else {
                        userPropertyService.updateUserProperty(logTag, "user-temperature", "C");
                        pendingUserPropertyName = "user-temperature";
                    }
                }

                PPDeviceWebViewActivity.pendingReload = true;
            }
        }).setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();
    }

    private void showMessage(String sMessage) {
        DialogHelper.showMessageTextDialog(this, R.string.dismiss, sMessage);
    }

    /**
     * Builds one label per country from stored values at the same index; a country whose code is
     * "XX" shows only its name. Choosing an item sends the currency code, applies the symbol, code
     * and country right away, and sets currencyIndex for the country update that the 203 reply
     * sends next.
     */
    public void showCurrencyPicker() {

        countryList = countryService.getCountries();

        // Entries whose country name is null stay null in the array.
        if (countryList.size() > 0) {
            currencyItems = new String[countryList.size()];

            for (int i = 0; i < countryList.size(); i++) {
                if (countryList.get(i).getCountryName() != null) {
                    if (countryList.get(i).getCountryCode().equals("XX")) {
                        currencyItems[i] = PPApp.dataStore.getStoredCountryName(Integer.toString(i) + "name");
                    } else {
                        currencyItems[i] = PPApp.dataStore.getStoredCountryName(Integer.toString(i) + "name") + " - " + PPApp.dataStore.getStoredCurrencySymbol(Integer.toString(i) + "symbol") + " (" + PPApp.dataStore.getStoredCurrencyCode(Integer.toString(i) + "code") + ")";
                    }

                    if (selectedCurrencyName != null) {
                        if (currencyItems[i].contains(selectedCurrencyName)) {
                            preselectedCurrencyIndex = i;
                        }
                    }
                }

                AppLogger.logDebug(logTag, "countryInfo =====" + currencyItems[i]);
            }
        }

        DialogHelper.showSingleChoiceDialog(this, currencyItems, currencyIndex, R.string.select_currency,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        AppLogger.logDebug("PPDeviceNameEditActivity", "Currency code = " + PPApp.dataStore.getStoredCurrencyCode(Integer.toString(whichButton) + "code"));

                        userPropertyService.updateUserProperty(logTag, "user-currencyCode", PPApp.dataStore.getStoredCurrencyCode(Integer.toString(whichButton) + "code"));
                        pendingUserPropertyName = "user-currencyCode";
                        currencySymbol = PPApp.dataStore.getStoredCurrencySymbol(Integer.toString(whichButton) + "symbol");
                        currencyCode = PPApp.dataStore.getStoredCurrencyCode(Integer.toString(whichButton) + "code");
                        PPApp.dataStore.setCurrencyCountry(PPApp.dataStore.getStoredCountryName(Integer.toString(whichButton) + "name"));
                        PPApp.dataStore.setCurrencyCode(currencyCode);
                        currencyIndex = whichButton;
                        PPDeviceWebViewActivity.pendingReload = true;
                        showBillingInfo();
                    }
                });
    }

    /**
     * Tells the rule service which device is selected and passes the device id in a bundle, so the
     * rule list opens on this device. If there is no rule map, the list opens with no extras.
     */
    private void openRules() {
        ruleMap = ruleService.getRulesMap();

        if (ruleMap != null) {
            List<PPRuleModel> m_RulesInfoListModels = ruleMap.get(deviceId);

            if (m_RulesInfoListModels == null) {
                m_RulesInfoListModels = new ArrayList<>();
            }

            Intent itRuleList = new Intent(PPDeviceOptionActivity.this, PPRuleListActivity.class);

            ruleService.setSelectedDeviceId(deviceId);

            Bundle m_Bundle = new Bundle();
            m_Bundle.putString("RULE_SELECTED_ITEM_ID", deviceId);
            m_Bundle.putBoolean("IS_FROM_DEVICE_PAGE", true);

            itRuleList.putExtra("RULE_BUNDLE", m_Bundle);
            startActivity(itRuleList);
        } else {
            Intent itRules = new Intent(PPDeviceOptionActivity.this, PPRuleListActivity.class);
            startActivity(itRules);
        }
    }

    /**
     * Also updates deviceName from the field, which callers then save or return. Null is treated
     * as empty on both sides, e.g. a null title and an empty field count as unchanged.
     */
    private boolean hasNameChanged() {
        deviceName = deviceNameEdit.getText().toString();
        deviceName = deviceName == null ? "" : deviceName;
        title = title == null ? "" : title;
        return !title.equals(deviceName);
    }

    /**
     * A static class with a weak reference, so a pending message does not keep a finished activity
     * in memory; messages that arrive after it is gone are dropped.
     */
    private static class FaqHandler extends Handler {
        private final WeakReference<PPDeviceOptionActivity> activityRef;

        public FaqHandler(PPDeviceOptionActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PPDeviceOptionActivity wkRef = activityRef.get();

            if (wkRef == null) {
                return;
            }

            // Values 1 and 2 show the FAQ row; every other value, known or not, hides it.
            switch (msg.what) {
                // FAQ file available
                case 1:
                case 2:
                    AppLogger.logDebug(logTag, "FILE- FILE_EXISTENCE");
                    wkRef.faqLayout.setVisibility(View.VISIBLE);
                    break;
                // FAQ file missing
                case -1:
                case 0:
                    AppLogger.logDebug(logTag, "FILE- NO_FILE_EXISTENCE SET VISIBLE FAQ OPTION");
                    wkRef.faqLayout.setVisibility(View.GONE);
                    break;
                default:
                    AppLogger.logDebug(logTag, "SET INVISIBLE FAQ OPTION");
                    wkRef.faqLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
