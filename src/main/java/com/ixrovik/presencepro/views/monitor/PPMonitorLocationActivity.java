/*
 * Edits the user's postal address. On start it requests the user profile, and when request 140
 * succeeds it fills the fields from the first stored location. Continue, or confirming the save
 * dialog on back, runs validateLocation, which checks address, city, state and zip in that order
 * and then sends the location as JSON. Success callbacks for requests 126 and 203 lead to
 * navigateNext, which opens a contact screen in setup mode and otherwise finishes. The state comes
 * from PPStateSelectActivity through onActivityResult and is kept in stateId, countryId and
 * timezone. Focus, scroll and layout listeners share isFocusScrolling and allowKeypadDismiss to
 * keep the focused field in view and to close the keyboard on a manual scroll.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.security.PPStateSelectActivity;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationCountryModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationStateModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.List;

public class PPMonitorLocationActivity extends Activity implements
        View.OnClickListener,
        ResponseListener {

    /**
     * Keys this screen's handler registration and its requests in both managers.
     */
    private static final String TAG = PPMonitorLocationActivity.class.getSimpleName();

    private EditText streetAddress, unitNo, city, zip;
    private TextView countryResult;
    private View addressRow, unitRow, cityRow, zipRow;
    private View editLayout;
    private ScrollView scrollView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * isSetup is overwritten in onCreate from the intent extra. isSaveRequested marks a save
     * started from the back dialog, so navigateNext finishes instead of moving on.
     * isFocusScrolling is true while a programmatic focus scroll is under way.
     */
    private boolean isSetup = true, isSaveRequested = false, isFocusScrolling = false;
    /**
     * Starts true, so the layout listener ignores a closed keyboard until a field has been
     * focused. The focus listener sets it false, and no shown code sets it back.
     */
    private boolean allowKeypadDismiss = true;

    private TextView missTipView;

    private View addressCancelView, unitNoCancelView, cityCancelView, zipCancelView;

    private UserSession userInfoManager = UserSession.getInstance();
    private SettingsManager settingsManager = SettingsManager.getInstance();
    private ResponseHandler responseHandler = new ResponseHandler(this);

    private PPUserInformationLocationModel userLocation;

    /**
     * These come either from the loaded location or from the state picker, and validateLocation
     * sends them. A picked state with a missing int extra gives an id of 0.
     */
    private String stateName, timezone;
    private int stateId, countryId;

    /**
     * Used only in setup mode, where this activity is registered with it.
     */
    private PresenceManager loadingHelper = PresenceManager.getInstance();

    /**
     * On gaining focus, waits 500 ms and then smooth-scrolls the ScrollView so the row holding the
     * field sits at the top.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
            // 当EditText获得焦点的时候，滚动ScrollView到一个合适的位置
            if (hasFocus) {
                scrollView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Marks this scroll as programmatic so the scroll listener does not hide
                        // the keyboard that just opened. It also arms the layout listener to clear
                        // focus once the keyboard closes.
                        isFocusScrolling = true;
                        int posY = 0;
                        allowKeypadDismiss = false;
                        // An id not listed here leaves posY at 0, which scrolls to the top.
                        switch (v.getId()) {
                            case R.id.et_street_address:
                                posY = addressRow.getTop();
                                break;
                            case R.id.et_unit_no:
                                posY = unitRow.getTop();
                                break;
                            case R.id.et_city:
                                posY = cityRow.getTop();
                                break;
                            case R.id.et_zip:
                                posY = zipRow.getTop();
                                break;
                        }

                        scrollView.smoothScrollTo(0, posY);
                    }
                }, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_monitor_location);

        // A missing extra means false, so the screen acts as a plain edit that finishes after
        // saving.
        isSetup = getIntent().getBooleanExtra("PLACE_KEY_IS_SETUP", false);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        editLayout = findViewById(R.id.ll_edit);
        addressRow = findViewById(R.id.rl_address);
        unitRow = findViewById(R.id.rl_unit);
        cityRow = findViewById(R.id.rl_city);
        zipRow = findViewById(R.id.rl_zip);
        missTipView = (TextView) findViewById(R.id.tv_miss_tip);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_location);

        streetAddress = (EditText) findViewById(R.id.et_street_address);
        unitNo = (EditText) findViewById(R.id.et_unit_no);
        city = (EditText) findViewById(R.id.et_city);
        zip = (EditText) findViewById(R.id.et_zip);
        countryResult = (TextView) findViewById(R.id.tv_country_result);

        addressCancelView = findViewById(R.id.layout_address_cancel);
        unitNoCancelView = findViewById(R.id.layout_unitno_cancel);
        cityCancelView = findViewById(R.id.layout_city_cancel);
        zipCancelView = findViewById(R.id.layout_zip_cancel);

        addressCancelView.setOnClickListener(this);
        unitNoCancelView.setOnClickListener(this);
        cityCancelView.setOnClickListener(this);
        zipCancelView.setOnClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the swipe spinner at once, because refreshLocations shows its own progress
                // dialog.
                swipeRefreshLayout.setRefreshing(false);
                refreshLocations();
            }
        });

        // In setup mode the missing-field hint is shown from the start, naming the street address.
        if (isSetup) {
            loadingHelper.registerActivity(this);

            missTipView.setVisibility(View.VISIBLE);
            missTipView.setText(getString(R.string.place_location_hint, getString(R.string.place_location_hint_address)));
        }

        setupListeners();
        refreshLocations();
    }

    private void setupListeners() {

        // 为每一个EditText设置监听
        streetAddress.setOnFocusChangeListener(focusChangeListener);
        unitNo.setOnFocusChangeListener(focusChangeListener);
        city.setOnFocusChangeListener(focusChangeListener);
        zip.setOnFocusChangeListener(focusChangeListener);

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                scrollView.getWindowVisibleDisplayFrame(rect);
                int screenHeight = scrollView.getRootView().getHeight();
                // 弹出键盘高度，小于该数值认为键盘收起了
                int keyBoardHeight = screenHeight - rect.bottom;
                // Treats a gap of 15% of the root height or less as a closed keyboard. For
                // example, a root of 2000 px with a visible bottom of 1900 px gives a gap of 100,
                // and 100 <= 300, so the keyboard counts as closed.
                if (keyBoardHeight <= screenHeight * 0.15) {
                    if (allowKeypadDismiss) return;

                    // 键盘已收起，清除输入框焦点
                    streetAddress.clearFocus();
                    unitNo.clearFocus();
                    city.clearFocus();
                    zip.clearFocus();
                }
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger drag makes any later scroll count as manual. Returning false lets the
                // ScrollView still handle the touch.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        isFocusScrolling = false;
                        break;
                }
                return false;
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Any scroll not started by the focus listener, such as a user drag, hides the
                // keyboard.
                if (!isFocusScrolling) hideKeyboard();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Responses from both managers reach this activity only between onResume and onPause,
        // keyed by TAG.
        userInfoManager.registerHandler(responseHandler, TAG);
        settingsManager.registerHandler(responseHandler, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        userInfoManager.unregisterHandler(TAG);
        settingsManager.unregisterHandler(TAG);
    }

    @Override
    public void onBackPressed() {

        // Leaves directly only when a location was loaded and the form still matches it; otherwise
        // it asks whether to save.
        if (userLocation != null && !hasUnsavedChanges()) {
            finish();
        } else {
            showSaveDialog();
        }
    }

    public void onMonitorLocationBackClicked(View view) {
        onBackPressed();
    }

    public void onMonitorLocationCountryClicked(View view) {
        Intent it = new Intent(this, PPStateSelectActivity.class);
        // The picker's answer is matched by result code 3207 in onActivityResult, not by this
        // request code.
        startActivityForResult(it, 3206);
    }

    public void onMonitorLocationContinueClicked(View view) {
        // validateLocation returns 0 after sending the update, or -1 to -4 for the first empty
        // field. Only a failure changes the hint.
        int result = validateLocation();

        String missText = null;
        switch (result) {
            case -1:
                missText = getString(R.string.place_location_hint_address);
                break;

            case -2:
                missText = getString(R.string.place_location_hint_city);
                break;

            case -3:
                missText = getString(R.string.place_location_hint_state);
                break;

            case -4:
                missText = getString(R.string.place_location_hint_zip);
                break;
        }

        if (null != missText) {
            missTipView.setVisibility(View.VISIBLE);
            missTipView.setText(getString(R.string.place_location_hint, missText));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_address_cancel:
                // Each cancel control empties only its own field.
                streetAddress.setText(null);
                break;
            case R.id.layout_unitno_cancel:
                unitNo.setText(null);
                break;
            case R.id.layout_city_cancel:
                city.setText(null);
                break;
            case R.id.layout_zip_cancel:
                zip.setText(null);
                break;
        }
    }

    /**
     * Uses only the first stored location. Focus then goes to the first required field that is
     * blank once spaces are removed; for example, a city of two spaces becomes empty and gets
     * focus. A complete form gives focus to the swipe layout, so no field takes the keyboard.
     */
    private void loadLocation() {

        List<PPUserInformationLocationModel> locations = userInfoManager.getUserLocations();
        if (locations != null && !locations.isEmpty()) {
            userLocation = locations.get(0);

            PPUserInformationLocationStateModel stateModel = userLocation.getUserInformationLocationStateModel();
            PPUserInformationLocationCountryModel countryModel = userLocation.getUserInformationLocationCountryModel();
            String address = userLocation.getAddress1();
            String city2 = userLocation.getCity();
            String zip2 = userLocation.getZip();

            streetAddress.setText(address);
            unitNo.setText(userLocation.getAddress2());
            // The state name is also the text later checked as the state field and compared in
            // hasUnsavedChanges.
            countryResult.setText(stateModel != null ? stateModel.getName() : null);
            city.setText(city2);
            zip.setText(zip2);

            // A null state or country model leaves the earlier ids and timezone in place.
            if (stateModel != null) {
                stateId = stateModel.getId();
                timezone = stateModel.getTimezone();
            }
            if (countryModel != null) {
                countryId = countryModel.getId();
            }

            if (address == null || TextUtils.isEmpty(address.replace(" ", ""))) {
                streetAddress.requestFocus();
            } else if (city2 == null || TextUtils.isEmpty(city2.replace(" ", ""))) {
                city.requestFocus();
            } else if (zip2 == null || TextUtils.isEmpty(zip2.replace(" ", ""))) {
                zip.requestFocus();
            } else {
                swipeRefreshLayout.requestFocus();
            }
        } else {
            streetAddress.requestFocus();
        }
    }

    /**
     * ***************************** ResponseListener ********************************
     */

    @Override
    public void onRequestSuccess(int reqid, int status, int errorCode, Object result, String tag) {
        switch (reqid) {
            case 126:
                // On request 126, a stored setup step of 1 or less first updates the user
                // property, and navigation waits for request 203. A higher step moves on at once.
                int tip = AppConfig.getInstance().getPrefs().getSetupStep();
                if (tip <= 1) {
                    settingsManager.updateUserProperty(TAG, "user-proSecurity.OOBEMarker", String.valueOf(2));
                } else {
                    navigateNext();
                }
                break;

            case 140: {
                if (CommonDialogs.isProgressShowing())
                    CommonDialogs.hideProgressDialog();

                // Hides any progress dialog and refills the form from the user session's
                // locations.
                loadLocation();
                break;
            }

            case 203:
                navigateNext();
                // Storing step 2 makes a later request 126 success skip the property update.
                AppConfig.getInstance().getPrefs().setSetupStep(2);
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int status, int errorCode, Object result, String tag) {
        if (CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();

        // Any failure clears the save flag, so a later successful save takes the setup navigation
        // path again.
        isSaveRequested = false;

        String sMsg;
        // Request 126 with error code 8 gets a fixed zip message. Other failures show the result's
        // text, if there is any, taken from the message built by the response handler.
        if (reqid == 126 && errorCode == 8) {
            Toast.makeText(this, "Please provide a valid zip code", Toast.LENGTH_SHORT).show();
        } else {
            Message msg = responseHandler.obtainMessage(reqid, status, errorCode, result);
            if (msg.obj != null && (sMsg = msg.obj.toString()) != null) {
                Toast.makeText(this, sMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 3207 carries the picked state. Its name goes both to the label and to
        // stateName, and missing int extras default to 0.
        if (resultCode == 3207) {
            if (data.getExtras() != null) {
                countryResult.setText(data.getStringExtra("state"));
                stateName = data.getStringExtra("state");
                stateId = data.getIntExtra("stateId", 0);
                timezone = data.getStringExtra("timezone");
                countryId = data.getIntExtra("countryId", 0);
            }
        }
    }

    private void navigateNext() {
        if (CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();

        // In setup mode without a back-dialog save, moves to the contact step and picks the screen
        // by hasFplService. Otherwise this screen closes.
        if (isSetup && !isSaveRequested) {
            Intent intent;
            if (userInfoManager.hasFplService()) {
                intent = new Intent(this, PPMonitorContactActivity.class);
            } else {
                intent = new Intent(this, PPMonitorPlaceContactActivity.class);
            }

            // Tells the next screen to start at contact index 0 and to stay in setup mode.
            intent.putExtra("PLACE_KEY_INDEX_CONTACT", 0);
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            startActivity(intent);
        } else {
            finish();
        }
    }

    private void refreshLocations() {
        if (CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();

        // Replaces any open progress dialog. The success or failure callback hides it again.
        CommonDialogs.showProgressDialog(this, false);
        userInfoManager.requestUserProfile(TAG, null, null);
    }

    /**
     * Checks street address, city, state and zip in that order and stops at the first empty one
     * with a tip dialog, returning -1, -2, -3 or -4; the unit number is optional. On success it
     * hides the hint, shows progress, sends the location and returns 0.
     */
    private int validateLocation() {
        int result = 0;
        String addressStr = textOf(streetAddress);
        String unitStr = textOf(unitNo);
        String cityStr = textOf(city);
        String zipStr = textOf(zip);
        String stateStr = textOf(countryResult);

        // Hides the keyboard before any tip dialog appears.
        hideKeyboard();

        boolean isRightAddress = validateField(addressStr, R.string.place_monitor_location_address_tip);
        if (!isRightAddress) {
            // Clearing the flag on each failure means a later Continue is not treated as a
            // back-dialog save.
            isSaveRequested = false;
            return -1;
        }

        boolean isRightCity = validateField(cityStr, R.string.place_monitor_location_city_tip);
        if (!isRightCity) {
            isSaveRequested = false;
            return -2;
        }

        boolean isRightVal = validateField(stateStr, R.string.place_monitor_location_state_tip);
        if (!isRightVal) {
            isSaveRequested = false;
            return -3;
        }

        isRightVal = validateField(zipStr, R.string.place_monitor_location_zip_tip);
        if (!isRightVal) {
            isSaveRequested = false;
            return -4;
        }

        if (missTipView.getVisibility() == View.VISIBLE)
            missTipView.setVisibility(View.GONE);

        if (CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();
        CommonDialogs.showProgressDialog(this, false);

        // Builds a body of addrStreet1, addrStreet2, addrCity and zip, plus nested state, country
        // and timezone objects that each hold an id. The timezone id is the string taken from the
        // state, and it is null if no state was ever set.
        JSONObject jsonLocation = new JSONObject();
        JSONObject stateJSON = new JSONObject();
        JSONObject countryJSON = new JSONObject();
        JSONObject timeJSON = new JSONObject();

        try {
            jsonLocation.put("addrStreet1", addressStr);
            jsonLocation.put("addrStreet2", unitStr);
            jsonLocation.put("addrCity", cityStr);
            jsonLocation.put("zip", zipStr);
            stateJSON.put("id", Integer.valueOf(stateId));
            countryJSON.put("id", Integer.valueOf(countryId));

            timeJSON.put("id", timezone);

            jsonLocation.put("state", stateJSON);
            jsonLocation.put("country", countryJSON);
            jsonLocation.put("timezone", timeJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply arrives through onRequestSuccess or onRequestFailure.
        userInfoManager.requestLocationUpdate(jsonLocation);

        return result;
    }

    private boolean validateField(String val, int tipResid) {
        boolean isRight;

        // Only an empty string fails here, so a field holding only spaces passes.
        if (TextUtils.isEmpty(val)) {
            // The dialog's button only dismisses it.
            DialogHelper.showDismissDialog(this, getString(tipResid),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            isRight = false;
        } else {
            isRight = true;
        }

        return isRight;
    }

    private String textOf(TextView et) {
        String data = et.getText().toString();
        if (data == null) {
            data = "";
        }

        return data;
    }

    /**
     * Confirm saves through validateLocation with isSaveRequested set, so a success finishes the
     * screen instead of advancing. Cancel drops the edits and finishes.
     */
    private void showSaveDialog() {
        DialogHelper.showConfirmDialog(PPMonitorLocationActivity.this, R.string.place_monitor_location_save_tip,
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        isSaveRequested = true;
                        int result = validateLocation();

                        String missText = null;
                        // In setup mode, a failed save also names the missing field in the hint.
                        if (isSetup) {
                            switch (result) {
                                case -1:
                                    missText = "street address";
                                    break;

                                case -2:
                                    missText = "city";
                                    break;

                                case -3:
                                    missText = "state";
                                    break;

                                case -4:
                                    missText = "zip code";
                                    break;
                            }

                            if (null != missText) {
                                missTipView.setVisibility(View.VISIBLE);
                                missTipView.setText(String.format(
                                        "Professional monitoring service registration incomplete:\nMissing your %s",
                                        missText));
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
    }

    /**
     * Compares each field's current text to the loaded location, treating stored nulls as empty.
     * For example, a stored null unit number and an empty unit field count as unchanged. A
     * location without a state always counts as changed.
     */
    private boolean hasUnsavedChanges() {
        PPUserInformationLocationStateModel stateModel = userLocation.getUserInformationLocationStateModel();

        if (userLocation == null || stateModel == null)
            return true;

        String defStreet = nullToEmpty(userLocation.getAddress1());
        String defUnitNo = nullToEmpty(userLocation.getAddress2());
        String defState = nullToEmpty(stateModel.getName());
        String defCity = nullToEmpty(userLocation.getCity());
        String defZip = nullToEmpty(userLocation.getZip());
        String newStreet = textOf(streetAddress);
        String newUnitNo = textOf(unitNo);
        String newState = textOf(countryResult);
        String newCity = textOf(city);
        String newZip = textOf(zip);

        return !(newStreet.equals(defStreet) && newUnitNo.equals(defUnitNo) && newState.equals(defState)
                && newCity.equals(defCity) && newZip.equals(defZip));
    }

    private String nullToEmpty(String string) {
        return string == null ? "" : string;
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly, and nothing
     * happens when no view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            inputMgr.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
