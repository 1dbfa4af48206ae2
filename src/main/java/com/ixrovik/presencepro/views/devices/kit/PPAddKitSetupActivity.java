/*
 * Runs the kit setup screen, where the user names a new device, enters an electricity rate for
 * some device types and picks a goal from a list. onResume registers responseCallback with three
 * shared managers under LOG_TAG and asks for billing info. When that succeeds, the rate label is
 * filled and the goals for deviceType are requested, and those goals fill ScenarioAdapter. Saving
 * is a chain of replies. If the rate field is shown, the billing update goes first, its success
 * sends the device description, and that success opens PPAddKitContinueActivity. The chosen goal
 * index is kept in PPApp.dataStore, keyed by deviceId.
 */
package com.ixrovik.presencepro.views.devices.kit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.presencepro.widget.PPMyListView;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.CurrencyManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.List;

public class PPAddKitSetupActivity extends Activity implements ResponseListener {
    //Lable Name For Debug Class
    private static final String LOG_TAG = PPAddKitSetupActivity.class.getSimpleName();

    //인스턴스 변수 선언
    private PPBillingInfoModel billingInfoModel;
    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
    private final CurrencyManager currencyManager = CurrencyManager.getInstance();
    private final UserSession sessionManager = UserSession.getInstance();
    private final PresenceManager setupManager = PresenceManager.getInstance();
    /**
     * Built around this listener, so replies land in onRequestSuccess or onRequestFailure. It is
     * registered under LOG_TAG in onResume and dropped in onPause.
     */
    private final ResponseHandler responseCallback = new ResponseHandler(this);
    private PPMyListView scenarioList = null;
    private ScenarioAdapter scenarioAdapter = null;

    //Declare Data Variable
    private int deviceType = 0;
    private String deviceTitle = null;
    /**
     * Set while binding the checked row and on each row or radio click, so it follows the last
     * goal marked as chosen.
     */
    private String selectedGoalName = null;
    /**
     * Stays null when the intent has no device_id, and null is then the key used for the stored
     * goal index.
     */
    private String deviceId = null;
    /**
     * Mirrors the rate field's text; the back handler falls back to billingInfoModel's value when
     * the field is empty.
     */
    private String electricRate = null;
    /**
     * Only read in updateElectricRate; while it is null, the rate field is not rewritten with a
     * prefix and unit.
     */
    private String ratePrefix = null;
    /**
     * Kept current by the name field's watcher and re-read from the field before every save, so it
     * reflects what is on screen.
     */
    private String deviceDescription = null;
    private EditText deviceNameEdit = null;
    private EditText electricRateEdit = null;
    private boolean pendingNameFlag = false;
    private boolean pendingRateFlag = false;
    private int selectedGoalId = 0;
    private int unusedIndex = 0;
    /**
     * Loaded from the data store in initViews and written back in onPause, so a value is saved
     * even if no row is tapped.
     */
    private int selectedPosition = 0;

    //Declare Object Variable
    private Context activityContext = null;

    //Declare UI Variable
    private TextView titleView = null;
    private TextView billInfoView = null;
    private TextView unitView = null;
    private TextView deviceIconView = null;

    private ImageView nameCancelIcon = null;
    private ImageView unitCancelIcon = null;

    private RelativeLayout editLayout = null;
    private RelativeLayout electricEditLayout = null;
    private RelativeLayout nameCancelLayout = null;
    private RelativeLayout unitCancelLayout = null;

    private View footerView = null;
    private View headerView = null;

    /**
     * The Callback when activity is firstly created.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_kit_setup);
        activityContext = this;

        initViews();
    }

    /**
     * Init vairables for layout components.
     */
    private void initViews() {
        // With no extras, deviceType stays 0, so no icon is drawn and the rate field stays hidden,
        // and deviceId stays null.
        if (getIntent().getExtras() != null) {
            deviceType = getIntent().getExtras().getInt("device_type");
            deviceTitle = getIntent().getExtras().getString("title");

            if (getIntent().getExtras().getString("device_id") != null) {
                deviceId = getIntent().getExtras().getString("device_id");
            }
        }

        // Read before the list exists so onPause has a value to write back even when no goals
        // arrive.
        selectedPosition = PPApp.dataStore.getSelectedGoalIndex(deviceId);

        scenarioList = (PPMyListView)findViewById(R.id.lv_scenario);
        footerView = getLayoutInflater().inflate(R.layout.addkit_setup_footer, null, false);
        headerView = getLayoutInflater().inflate(R.layout.addkit_setup_header, null, false);

        // The counts guard keeps exactly one header and one footer on the list view.
        if (scenarioList.getFooterViewsCount() == 0) {
            scenarioList.addFooterView(footerView);
        }

        if (scenarioList.getHeaderViewsCount() == 0) {
            scenarioList.addHeaderView(headerView);
        }

        titleView = (TextView)findViewById(R.id.tv_title);
        editLayout = (RelativeLayout)findViewById(R.id.layout_addkit_setup_edit);
        editLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

        electricEditLayout = (RelativeLayout)findViewById(R.id.layout_addkit_setup_electric_edit);
        electricEditLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

        // 디바이스 이름 edit 삭제 사용위한 부분추가요.
        nameCancelLayout = (RelativeLayout)findViewById(R.id.layout_name_cancel);
        nameCancelLayout.setClickable(true);
        nameCancelLayout.setOnClickListener(clickListener);

        deviceNameEdit = (EditText)findViewById(R.id.et_device_name);
        electricRateEdit = (EditText)findViewById(R.id.et_electric_rate);
        // Moves the cursor to the end of whatever text the field holds, which is position 0 while
        // it is empty.
        electricRateEdit.setSelection(electricRateEdit.length());
        electricRateEdit.setOnClickListener(clickListener);

        nameCancelIcon = (ImageView)findViewById(R.id.iv_name_cancel);
        nameCancelIcon.setOnClickListener(clickListener);

        unitCancelLayout = (RelativeLayout)findViewById(R.id.layout_unit_cancel);
        unitCancelLayout.setOnClickListener(clickListener);

        unitCancelIcon = (ImageView)findViewById(R.id.iv_unit_cancel);
        unitCancelIcon.setOnClickListener(clickListener);

        billInfoView = (TextView)findViewById(R.id.tv_kwatt);
        unitView = (TextView)findViewById(R.id.tv_unit);

        // A type of 0 means none was passed, so the icon view is left as the layout made it.
        if (deviceType != 0) {

            deviceIconView = (TextView)findViewById(R.id.iv_device_icon);
            deviceIconView.setTypeface(PPApp.iconTypeface);
            String icon = deviceManager.getIconUnicodeForType(deviceType);
            deviceIconView.setText(icon);
        }

        if (deviceTitle != null) {
            //device name text view
            titleView.setText(deviceTitle);

            deviceNameEdit = (EditText)findViewById(R.id.et_device_name);
            deviceNameEdit.setText(deviceTitle);
            deviceNameEdit.setSelection(deviceNameEdit.length());
        }

        // Device types that report electricity usage get the rate field
        if ((deviceType == 10035) || (deviceType == 10036)
                || (deviceType == 9001)) {
            // When shown, the name box takes the top-rounded background and the rate box the
            // bottom-rounded one, so the two read as a single group.
            electricEditLayout.setVisibility(View.VISIBLE);
            editLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            electricEditLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
        }

        // Adds this screen to the shared PresenceManager, the same manager whose
        // finishAllActivities the skip screen calls.
        setupManager.registerActivity(this);

        //create billing information instance
        billingInfoModel = new PPBillingInfoModel();

        deviceNameEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done stores the typed name. Next clears the rate label and field so a new rate
                // is typed from scratch. Returning false keeps the keyboard's own action, such as
                // moving focus.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String editTxt = deviceNameEdit.getText().toString();
                    deviceDescription = editTxt;
                    AppLogger.logDebug(LOG_TAG, "DeviceName = " + deviceDescription);
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                   billInfoView.setText("");
                    electricRateEdit.setText("");
                }

                return false;
            }
        });

        deviceNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // getText().toString() does not return null, so only the empty check decides
                // whether the clear icon shows.
                deviceDescription = deviceNameEdit.getText().toString();

                if (deviceDescription!=null) {
                    if (!deviceDescription.equals("")) {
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

        electricRateEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the rate field captures both the name and the rate, so a later save uses
                // what was last confirmed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String editTxt = deviceNameEdit.getText().toString();
                    deviceDescription = editTxt;
                    editTxt = electricRateEdit.getText().toString();
                    electricRate = editTxt;
                    AppLogger.logDebug(LOG_TAG, "ElecRate = " + electricRate);
                }

                return false;
            }
        });

        electricRateEdit.setOnTouchListener(new EditText.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch down, the raw electricRate replaces any formatted text that
                // updateElectricRate wrote, such as a prefix plus "12.50 " plus the unit. A null
                // rate shows an empty field. Returning false lets the touch go on to focus the
                // field.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    billInfoView.setText("");
                    electricRateEdit.setText(electricRate);
                    electricRateEdit.setSelection(electricRateEdit.length());
                }
                return false;
            }
        });

        electricRateEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The rate label and the clear icon are visible only while the field has text.
                electricRate = electricRateEdit.getText().toString();

                if (electricRate!=null) {
                    if (!electricRate.equals("")) {
                        billInfoView.setVisibility(View.VISIBLE);
                        unitCancelIcon.setVisibility(View.VISIBLE);
                    } else {
                        billInfoView.setVisibility(View.GONE);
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
    }

    /**
     * One listener serves several views and dispatches on the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @SuppressLint("NewApi")
        public void onClick(View clicked) {
            int nId = clicked.getId();

            switch (nId) {
                case R.id.btn_back: {
                    // When VirtuosoUtils.isNetworkAvailable() is false, back only closes the screen and
                    // nothing is saved.
                    if (!VirtuosoUtils.isNetworkAvailable()) {
                        finish();
                    } else {
                        deviceDescription = deviceNameEdit.getText().toString();

                        // A name is blank when it becomes empty after removing spaces and
                        // newlines, for example "  \n". The title is updated only for a name that
                        // is not blank.
                        if (!deviceDescription.replace(" ", "").replace("\n", "").equals("")) {
                            titleView.setText(deviceDescription);
                            PPDeviceWebViewActivity.currentTitle = deviceDescription;
                            AppLogger.logDebug(LOG_TAG, "m_sDesc=" + deviceDescription);
                        }

                        if (electricRateEdit.getText().toString().equals("")) {
                            // An empty field falls back to the model's current value, so the
                            // billing update always sends some value.
                            electricRate = billingInfoModel.getBillingRateValue();
                        } else {
                            electricRate = electricRateEdit.getText().toString();
                        }

                        if (deviceDescription.replace(" ", "").replace("\n", "").equals("")) {
                            showAlert(getString(R.string.input_device_name));
                        } else {
                            // Starts the same reply chain as saveDevice's billing path, but
                            // without showing the progress dialog.
                            sendBillingInfo();
                        }
                    }
                    break;
                }
                case R.id.btncancel: {
                    finish();
                    break;
                }
                case R.id.et_electric_rate: {
                    electricRateEdit.setText(electricRate);
                    electricRateEdit.setSelection(electricRateEdit.length());
                    break;
                }
                case R.id.layout_name_cancel:
                case R.id.iv_name_cancel: {
                    deviceNameEdit.setText("");
                    nameCancelIcon.setVisibility(View.GONE);
                    // After clearing, the keyboard is raised on the same field so the user can
                    // retype at once.
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(deviceNameEdit, 0);
                    break;
                }
                case R.id.layout_unit_cancel:
                case R.id.iv_unit_cancel: {
                    electricRateEdit.setText("");
                    billInfoView.setText("");
                    unitCancelIcon.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(electricRateEdit, 0);
                    break;
                }
                case R.id.layout_currency_unit: {
                    currencyManager.requestCountries(LOG_TAG);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * The Callback when activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Handlers are registered before the request so the reply is delivered here. Every resume
        // fetches billing info again, and the progress stays up until the goals reply or a failure
        // hides it.
        deviceManager.registerHandler(responseCallback, LOG_TAG);
        currencyManager.registerHandler(responseCallback, LOG_TAG);
        sessionManager.registerHandler(responseCallback, LOG_TAG);

        deviceManager.requestBillingInfo(LOG_TAG);
        showProgress();
    }

    /**
     * The Callback when activity goes to background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        deviceManager.unregisterHandler(LOG_TAG);
        currencyManager.unregisterHandler(LOG_TAG);
        sessionManager.unregisterHandler(LOG_TAG);
        // Saves the chosen goal row for this device so the next visit checks the same row.
        PPApp.dataStore.setSelectedGoalIndex(deviceId, selectedPosition);
    }

    public void onBackClicked(View view) {
        finish();
    }

    /**
     * Public methods that take a View, like onBackClicked, have the shape Android needs for a
     * click handler named in the layout.
     */
    public void onContinueClicked(View view) {
        saveDevice();
    }

    @Override
    public void onRequestSuccess(int request, int response, int errorCode, Object result, String identity) {
        // Request codes are dispatched by number, and each case's log text names the request it
        // answers.
        switch (request) {
            case 154: {
                // The device update finished, so the setup moves on. This is the last link of the
                // save chain.
                startContinueActivity();
                AppLogger.logDebug(LOG_TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
                break;
            }
            case 255: {
                showBillingInfo();
                // Goals are fetched only after billing info arrives, and the progress dialog stays
                // up across both requests.
                deviceManager.requestDeviceGoals(LOG_TAG, Integer.toString(deviceType));
                AppLogger.logDebug(LOG_TAG, "REQ_GET_BILLING_INFORMATION SUCCESS");
                break;
            }
            case 256: {
                updateElectricRate();
                // After the billing update, the description is sent, so when the rate field is
                // shown the name is saved second.
                updateDeviceDescription(deviceDescription);
                AppLogger.logDebug(LOG_TAG, "REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
                break;
            }
            case 275: {
                if (deviceManager.getDeviceGoals().isEmpty()) {
                    // Hiding the list also hides its header and footer, since both belong to the
                    // list view.
                    scenarioList.setVisibility(View.GONE);
                } else {
                    scenarioAdapter = new ScenarioAdapter(this, R.layout.device_scenario_row, deviceManager.getDeviceGoals());
                    scenarioList.setAdapter(scenarioAdapter);
                    scenarioList.setTextFilterEnabled(true);
                    scenarioAdapter.notifyDataSetChanged();
                }

                hideProgress();
                AppLogger.logDebug(LOG_TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onRequestFailure(int request, int response, int errorCode, Object result, String identity) {
        // Any failure ends the chain, hides the progress and leaves the user on this screen with
        // the fields as typed.
        hideProgress();

        switch (request) {
            case 154: {
                AppLogger.logError(LOG_TAG, "REQ_PUT_UPDATE_DEVICE Failure");
                break;
            }
            case 255: {
                AppLogger.logError(LOG_TAG, "REQ_GET_BILLING_INFORMATION Failure");
                break;
            }
            case 256: {
                AppLogger.logError(LOG_TAG, "REQ_PUT_UPDATE_BILLING_INFORMATION Failure");
                break;
            }
            case 275: {
                AppLogger.logError(LOG_TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE Failure");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Passes the title from the starting intent under "deviceName", then closes this screen so
     * back does not return to it.
     */
    private void startContinueActivity() {
        hideProgress();
        Intent it = new Intent(this, PPAddKitContinueActivity.class);
        it.putExtra("deviceName", deviceTitle);
        startActivity(it);
        finish();
    }

    private void showProgress() {
        // Any dialog that is already showing is hidden first, so only one progress dialog is open.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        CommonDialogs.showProgressDialog(this, false);
    }

    private void hideProgress() {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
    }

    /**
     * Builds the body {"id": rate id as text, "value": electricRate}. For example, id 3 and rate
     * "0.12" give {"id":"3","value":"0.12"}.
     */
    private void sendBillingInfo() {
        JSONObject jsonObjBillInfo = new JSONObject();
        String billingRateId = Integer.toString(billingInfoModel.getBillingRateId());

        try {
            jsonObjBillInfo.put("id", billingRateId);
            jsonObjBillInfo.put("value", electricRate);
        } catch (JSONException e) {
            // If building the body fails, the trace is printed and the request is still sent with
            // whatever was put.
            e.printStackTrace();
        }

        deviceManager.requestBillingUpdate(LOG_TAG, jsonObjBillInfo);
    }

    /**
     * Sends {"desc": description, "newDevice": false} as the settings for deviceId, and its
     * success is request 154.
     */
    private void updateDeviceDescription(String description) {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("desc", description);
            jsonObj.put("newDevice", (boolean)false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceManager.requestDeviceSettings(LOG_TAG, deviceId, jsonObj);
    }

    private void showBillingInfo() {
        String billInfo = deviceManager.getFormattedRate();

        // When the formatted rate is empty, the label keeps its current text.
        if (!StringUtils.isEmpty(billInfo)) {
            billInfoView.setText(billInfo);
        }
    }

    /**
     * Stores the raw rate first, then rewrites the field when a prefix exists. With prefix P,
     * "0.5" has ".5" after the dot, which is 2 characters, under 3, so "0 " is added to give
     * "P0.50 " plus the unit. "0.125" gives "P0.125 " plus the unit, and "3" has no dot and gives
     * "P3.00 " plus the unit. A null or all-space rate changes nothing.
     */
    private void updateElectricRate() {
        if ((electricRate != null) && (!electricRate.trim().isEmpty())) {
            PPApp.dataStore.setElectricRate(electricRate);

            if (ratePrefix != null) {
                StringBuilder sbRate = new StringBuilder();
                sbRate.append(ratePrefix);
                sbRate.append(electricRate);

                if (electricRate.contains(".")) {
                    int index = electricRate.indexOf(".");
                    String sBillRate = electricRate.substring(index);
                    AppLogger.logDebug(LOG_TAG, "IndexOf =  " + index);
                    AppLogger.logDebug(LOG_TAG, "m_sElecRate =  " + sBillRate);

                    if (sBillRate.length() < 3) {
                        billInfoView.setText("");
                        sbRate.append("0 ");
                        sbRate.append(getResources().getString(R.string.kwatt));
                        electricRateEdit.setText(sbRate.toString());
                    } else {
                        sbRate.append(" ");
                        sbRate.append(getResources().getString(R.string.kwatt));
                        electricRateEdit.setText(sbRate.toString());
                    }
                } else {
                    sbRate.append(".00 ");
                    sbRate.append(getResources().getString(R.string.kwatt));
                    electricRateEdit.setText(sbRate.toString());
                }
            }

            AppLogger.logDebug(LOG_TAG, "REQ_PUT_ELECTRICITY_BILLING INFO RES_SUCCESS");
        }
    }

    /**
     * A blank name shows an alert and sends nothing. Otherwise a visible rate field sends billing
     * first and the name follows on success; when the field is hidden, the name is sent directly.
     * Progress stays up until a reply hides it.
     */
    public void saveDevice() {
        deviceDescription = deviceNameEdit.getText().toString();

        String strippedName = deviceDescription.replace(" ", "").replace("\n", "");

        if ("".equals(strippedName)) {
            showAlert(getString(R.string.input_device_name));
        } else {
            if (electricEditLayout.getVisibility() == View.VISIBLE ) {
                sendBillingInfo();
            } else {
                updateDeviceDescription(deviceDescription);
            }

            showProgress();
        }
    }

    /**
     * Stored in each row's tag. rowBackground keeps the layout's original background so a middle
     * row can get it back after a recycled view held a rounded one.
     */
    public class ScenarioViewHolder {
        public TextView titleText = null;
        public TextView categoryText = null;
        public RadioButton radioButton = null;
        public Drawable rowBackground = null;
    }

    /**
     * Backed by the goals list it was given; getCount and getItem read that list directly, and
     * getItemId is 0 for every row.
     */
    private class ScenarioAdapter extends ArrayAdapter {
        private Context adapterContext = null;
        private LayoutInflater inflater = null;
        private List<PPDeviceGoalsModel> goals = null;
        int resourceId;

        @Override
        public Object getItem(int i) {
            return getGoal(i);
        }

        public ScenarioAdapter(Context context, int ResourceId, List<PPDeviceGoalsModel> scenarioArrayList) {
            super(context, ResourceId, scenarioArrayList);

            adapterContext = context;
            goals = scenarioArrayList;
            inflater = LayoutInflater.from(adapterContext);
            resourceId = ResourceId;
        }

        @Override
        public int getCount() {
            return goals.size();
        }

        public PPDeviceGoalsModel getGoal(int position) {
            return goals.get(position);
        }


        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final PPDeviceGoalsModel item = getGoal(position);
            final int nIndex = position;
            ScenarioViewHolder viewHolder;

            if (rowView == null) {

                rowView = inflater.inflate(R.layout.device_scenario_row, null);
                viewHolder = new ScenarioViewHolder();

                viewHolder.titleText = (TextView)rowView.findViewById(R.id.tv_scenario);
                viewHolder.categoryText = (TextView)rowView.findViewById(R.id.tv_category);
                viewHolder.radioButton = (RadioButton)rowView.findViewById(R.id.rb_scenario);
                viewHolder.rowBackground = rowView.getBackground();

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ScenarioViewHolder)rowView.getTag();
            }

            viewHolder.titleText.setText(item.getName());

            if (item.getCategory() != null && !item.getCategory().equals("")) {
                viewHolder.categoryText.setVisibility(View.VISIBLE);
                viewHolder.categoryText.setText(item.getCategory());
            } else {
                viewHolder.categoryText.setVisibility(View.GONE);
            }

            // With 3 rows, row 0 gets the top-rounded shape, row 1 its original background and row
            // 2 the bottom-rounded shape. A single row takes the first branch and gets the shape
            // rounded on both ends.
            if (getCount() == 1 && position == 0) {
                rowView.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
            } else if (getCount() == position + 1) {
                rowView.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
            } else if (position == 0) {
                rowView.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            } else {
                rowView.setBackgroundDrawable(viewHolder.rowBackground);
            }

            // The checked state is read from the data store on every bind, so it survives
            // scrolling and view recycling. The checked row also refreshes selectedGoalName and
            // selectedGoalId.
            if (position == PPApp.dataStore.getSelectedGoalIndex(deviceId)) {
                viewHolder.radioButton.setChecked(true);
                selectedGoalName = item.getName();
                selectedGoalId = item.getId();
            } else {
                viewHolder.radioButton.setChecked(false);
            }

            final ScenarioViewHolder holder = viewHolder;

            // The radio button and the whole row do the same thing: remember the index, persist it
            // and refresh the list.
            viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logDebug(LOG_TAG, "radio button click nIndex ====== " + nIndex);
                    selectedPosition = nIndex;
                    PPApp.dataStore.setSelectedGoalIndex(deviceId, nIndex);
                    updateRadioStates(holder, getCount(), nIndex);
                    selectedGoalName = item.getName();
                    selectedGoalId = item.getId();
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = nIndex;
                    PPApp.dataStore.setSelectedGoalIndex(deviceId, nIndex);
                    updateRadioStates(holder, getCount(), nIndex);
                    selectedGoalName = item.getName();
                    selectedGoalId = item.getId();
                }
            });

            return rowView;
        }

        /**
         * Each notifyDataSetChanged rebinds the visible rows, and getView then sets every radio
         * from the stored index, which the click handler has already saved.
         */
        public void updateRadioStates(ScenarioViewHolder holder, int size, int position) {
            for (int i = 0; i < size; i++) {
                if (position == i) {
                    holder.radioButton.setChecked(true);
                    notifyDataSetChanged();
                } else {
                    holder.radioButton.setChecked(false);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the message in a dialog with a single OK button.
     */
    private void showAlert(String message) {
        DialogHelper.showMessageTextDialog(activityContext, R.string.alert_common_okay, message);
    }
}
