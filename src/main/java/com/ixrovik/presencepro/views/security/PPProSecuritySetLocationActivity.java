/*
 * Lets the signed-in user edit their name, phone and home address, then sends the changes to the
 * server in two chained requests. initViews wires the clear buttons and text fields, registers the
 * shared response handler and asks UserSession for the profile. When that answer arrives (request
 * id 140), showUserInfo fills the fields, and each field's TextWatcher copies its text into a
 * matching String field. Pressing save checks the zip against the selected country and sends name
 * and phone with updateUser. Only when that succeeds (request id 122) does saveLocation send the
 * address. The state, its timezone and the country id come from the loaded profile or from the
 * state picker via onActivityResult.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.CallCenterManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the ResponseListener for both singleton managers, so every request result for this
 * screen arrives in onRequestSuccess or onRequestFailure, told apart by request id.
 */
public class PPProSecuritySetLocationActivity extends Activity implements ResponseListener {
    /**
     * Key under which the request handler is registered and unregistered with both managers, and
     * the tag for every log line here.
     */
    private static String logTag = "PPProSecuritySetLocationActivity";

    private Button backButton = null;
    private Button saveButton = null;

    private RelativeLayout firstNameCancelLayout = null;
    private RelativeLayout lastNameCancelLayout = null;
    private RelativeLayout phoneNumberCancelLayout = null;
    private RelativeLayout streetAddressCancelLayout = null;
    private RelativeLayout unitCancelLayout = null;
    private RelativeLayout cityCancelLayout = null;
    private RelativeLayout stateInputLayout = null;
    private RelativeLayout zipCancelLayout = null;

    private EditText firstNameEdit = null;
    private EditText lastNameEdit = null;
    private EditText phoneNumberEdit = null;
    private EditText streetAddressEdit = null;
    private EditText unitEdit = null;
    private EditText cityEdit = null;
    private EditText zipEdit = null;
    private TextView stateTextView = null;

    /**
     * These mirror the current field text. The TextWatchers and clear buttons keep them in step,
     * and saveUserInfo and saveLocation read them instead of the views. Each stays null until its
     * field first changes.
     */
    private String firstName = null;
    private String lastName = null;
    private String phone = null;
    private String streetAddress = null;
    private String unit = null;
    private String city = null;
    private String stateName = null;
    /**
     * Starts as an empty string rather than null, so isValidZip always hands the matcher real text
     * even if the zip field never changes.
     */
    private String zip = "";
    /**
     * Timezone, state id and country id are never typed; they come from the profile's location or
     * from the state picker. stateId and countryId stay 0 until one of those supplies them.
     */
    private String timezone = null;
    private int stateId = 0;
    private int countryId = 0;

    /**
     * Process-wide singletons: requests go out through them, and answers come back to
     * requestListener while it is registered under logTag.
     */
    private final CallCenterManager dataManager = CallCenterManager.getInstance();
    private final UserSession userManager = UserSession.getInstance();

    /**
     * Country ids compared with countryId; they pick the zip rule in isValidZip and the error
     * message shown on save.
     */
    private final int countryUsId = 1;
    private final int countryCanadaId = 2;

    /**
     * Wraps this activity so the managers can deliver results to onRequestSuccess and
     * onRequestFailure.
     */
    private final ResponseHandler requestListener = new ResponseHandler(this);

    // for zip checking
    private AlertDialog.Builder alertBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_location);
        // Builds the form and starts the profile request, so the fields are filled asynchronously
        // when the answer arrives.
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches while paused so responses are not delivered to a screen in the background;
        // onResume attaches again under the same tag.
        dataManager.unregisterHandler(logTag);
        userManager.unregisterHandler(logTag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dataManager.registerHandler(requestListener, logTag);
        userManager.registerHandler(requestListener, logTag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 3207 is taken as a state choice; the request code 3206 used when
        // launching the picker is not checked here. A pick sets the label, stateId, timezone and
        // countryId, and that countryId decides which zip rule the next save applies.
        if (resultCode == 3207) {
            if (data.getExtras() != null) {
                stateTextView.setText(data.getStringExtra("state"));
                stateName = data.getStringExtra("state");
                stateId = data.getIntExtra("stateId", 0);
                timezone = data.getStringExtra("timezone");
                countryId = data.getIntExtra("countryId", 0);
            }
        }
    }

    /**
     * One listener serves every clickable view and branches on identity against the references
     * stored in initViews.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                finish();
            } else if (v == saveButton) {
                // Example: with countryId 1 and zip "12345" this goes straight to saveUserInfo;
                // with "1234" the US error dialog appears. If countryId is neither 1 nor 2, such
                // as 0 before a profile or state arrives, isValidZip returns false and neither
                // dialog branch runs, so the tap shows nothing.
                if (isValidZip(countryId, zip)) {
                    saveUserInfo();
                } else {
                    if (countryId == countryUsId) {
                        // A fresh builder is made for each error; okListener does nothing, so the
                        // button only dismisses the dialog.
                        alertBuilder = new AlertDialog.Builder(PPProSecuritySetLocationActivity.this, R.style.AlertDialogTheme);
                        alertBuilder.setTitle(getString(R.string.title_error));
                        alertBuilder.setMessage(getString(R.string.zip_error_united_state));
                        alertBuilder.setPositiveButton(R.string.alert_common_okay, okListener);
                        AlertDialog zipErrorDialog = alertBuilder.create();
                        zipErrorDialog.show();
                    } else if (countryId == countryCanadaId) {
                        alertBuilder = new AlertDialog.Builder(PPProSecuritySetLocationActivity.this, R.style.AlertDialogTheme);
                        alertBuilder.setTitle(getString(R.string.title_error));
                        alertBuilder.setMessage(getString(R.string.zip_error_canada));
                        alertBuilder.setPositiveButton(R.string.alert_common_okay, okListener);
                        AlertDialog zipErrorDialog = alertBuilder.create();
                        zipErrorDialog.show();
                    }
                }
            } else if (v == firstNameCancelLayout) {
                // Clearing the text also fires the field's TextWatcher, which already empties the
                // String and hides this button; the next two lines set both explicitly. The other
                // clear buttons below follow the same steps.
                firstNameEdit.setText("");
                firstName = firstNameEdit.getText().toString();
                firstNameCancelLayout.setVisibility(View.GONE);
            } else if (v == lastNameCancelLayout) {
                lastNameEdit.setText("");
                lastName = lastNameEdit.getText().toString();
                lastNameCancelLayout.setVisibility(View.GONE);
            } else if (v == phoneNumberCancelLayout) {
                phoneNumberEdit.setText("");
                phone = phoneNumberEdit.getText().toString();
                phoneNumberCancelLayout.setVisibility(View.GONE);
            } else if (v == streetAddressCancelLayout) {
                streetAddressEdit.setText("");
                streetAddress = streetAddressEdit.getText().toString();
                streetAddressCancelLayout.setVisibility(View.GONE);
            } else if (v == unitCancelLayout) {
                unitEdit.setText("");
                unit = unitEdit.getText().toString();
                unitCancelLayout.setVisibility(View.GONE);
            } else if (v == cityCancelLayout) {
                cityEdit.setText("");
                city = cityEdit.getText().toString();
                cityCancelLayout.setVisibility(View.GONE);
            } else if (v == zipCancelLayout) {
                zipEdit.setText("");
                zip = zipEdit.getText().toString();
                zipCancelLayout.setVisibility(View.GONE);
            } else if (v == stateInputLayout) {
                // The picker's answer comes back through onActivityResult, checked there by result
                // code.
                Intent intent = new Intent(PPProSecuritySetLocationActivity.this, PPStateSelectActivity.class);
                startActivityForResult(intent, 3206);
            }
        }
    };

    /**
     * Looks up each view and attaches clickListener to the two buttons, the clear layouts and the
     * state layout, then adds a TextWatcher to each edit field. The handler is registered here as
     * well as in onResume, so it is in place before the profile request goes out.
     */
    private void initViews() {
        // Button
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(clickListener);

        // Cancel Layout
        firstNameCancelLayout = (RelativeLayout) findViewById(R.id.layout_firstname_cancel);
        firstNameCancelLayout.setOnClickListener(clickListener);

        lastNameCancelLayout = (RelativeLayout) findViewById(R.id.layout_lastname_cancel);
        lastNameCancelLayout.setOnClickListener(clickListener);

        phoneNumberCancelLayout = (RelativeLayout) findViewById(R.id.layout_phonenumber_cancel);
        phoneNumberCancelLayout.setOnClickListener(clickListener);

        streetAddressCancelLayout = (RelativeLayout) findViewById(R.id.layout_street_address_cancel);
        streetAddressCancelLayout.setOnClickListener(clickListener);

        unitCancelLayout = (RelativeLayout) findViewById(R.id.layout_unit_cancel);
        unitCancelLayout.setOnClickListener(clickListener);

        cityCancelLayout = (RelativeLayout) findViewById(R.id.layout_city_cancel);
        cityCancelLayout.setOnClickListener(clickListener);

        stateInputLayout = (RelativeLayout) findViewById(R.id.layout_input_state);
        stateInputLayout.setOnClickListener(clickListener);

        zipCancelLayout = (RelativeLayout) findViewById(R.id.layout_zip_cancel);
        zipCancelLayout.setOnClickListener(clickListener);

        // Edit text
        firstNameEdit = (EditText) findViewById(R.id.et_first_name);
        lastNameEdit = (EditText) findViewById(R.id.et_last_name);
        phoneNumberEdit = (EditText) findViewById(R.id.et_phone_number);
        streetAddressEdit = (EditText) findViewById(R.id.et_street_address);
        unitEdit = (EditText) findViewById(R.id.et_unit);
        cityEdit = (EditText) findViewById(R.id.et_city);
        stateTextView = (TextView) findViewById(R.id.tv_state);
        zipEdit = (EditText) findViewById(R.id.et_zip);

        dataManager.registerHandler(requestListener, logTag);
        userManager.registerHandler(requestListener, logTag);
        // The answer arrives as request id 140 and triggers showUserInfo.
        userManager.requestUserProfile(logTag, AppConfig.getInstance().getPrefs().getUserId(), null);

        // Returning false leaves the keyboard action to default handling, such as moving focus to
        // the next field; the other fields do the same.
        firstNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs for typing and also for setText from showUserInfo and the clear button, so
            // firstName always matches the field. The clear button is visible only while the field
            // holds text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // get user input first name
                firstName = firstNameEdit.getText().toString();
                if (firstName != null) {
                    if (firstName.equals("")) {
                        firstNameCancelLayout.setVisibility(View.GONE);
                    } else {
                        firstNameCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        lastNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Same rule as first name: lastName follows the field and its clear button shows only
            // for non-empty text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // get user input last name
                lastName = lastNameEdit.getText().toString();
                if (lastName != null) {
                    if (lastName.equals("")) {
                        lastNameCancelLayout.setVisibility(View.GONE);
                    } else {
                        lastNameCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        phoneNumberEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Copies the text into phone and toggles the phone clear button, as the name fields
            // do.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // get user input phone number
                phone = phoneNumberEdit.getText().toString();
                if (phone != null) {
                    if (phone.equals("")) {
                        phoneNumberCancelLayout.setVisibility(View.GONE);
                    } else {
                        phoneNumberCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        streetAddressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        streetAddressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Keeps streetAddress in step; it is sent as addrStreet1 in saveLocation.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // get user input street address
                streetAddress = streetAddressEdit.getText().toString();
                if (streetAddress != null) {
                    if (streetAddress.equals("")) {
                        streetAddressCancelLayout.setVisibility(View.GONE);
                    } else {
                        streetAddressCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        unitEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        unitEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Keeps unit in step; it is sent as addrStreet2 in saveLocation.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // get user input unit
                unit = unitEdit.getText().toString();
                if (unit != null) {
                    if (unit.equals("")) {
                        unitCancelLayout.setVisibility(View.GONE);
                    } else {
                        unitCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        cityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Keeps city in step; it is sent as addrCity in saveLocation.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // get user input city
                city = cityEdit.getText().toString();
                if (city != null) {
                    if (city.equals("")) {
                        cityCancelLayout.setVisibility(View.GONE);
                    } else {
                        cityCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        zipEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        zipEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // zip feeds isValidZip on every save, so it follows the field text exactly, spaces and
            // letter case included.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // get user input zip
                zip = zipEdit.getText().toString();
                if (zip != null) {
                    if (zip.equals("")) {
                        zipCancelLayout.setVisibility(View.GONE);
                    } else {
                        zipCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

        // Any response closes the progress dialog if one is showing, before the request id picks
        // the next step.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        switch (reqid) {
            // Name and phone were saved, so the address goes out next. The two updates always run
            // in this order, and the address is never sent if this request fails.
            case 122:
                saveLocation();
                AppLogger.logDebug(logTag, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            // Only logged; nothing further follows this id.
            case 126:
                AppLogger.logDebug(logTag, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            // Profile loaded; fill the form from the cached user data.
            case 140:
                showUserInfo();
                AppLogger.logDebug(logTag, "REQ_GET_ALL_USER_INFORMATION SUCCESS");
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {

        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        // Failures are only logged and no message reaches the user; a failure on 122 means
        // saveLocation never runs.
        switch (reqid) {
            case 122:
                AppLogger.logError(logTag, "REQ_PUT_UPDATE_USER_INFO FAILURE");
                break;

            case 126:
                AppLogger.logError(logTag, "REQ_PUT_UPDATE_LOCATION FAILURE");
                break;
            case 140:
                AppLogger.logError(logTag, "REQ_GET_ALL_USER_INFORMATION FAILURE");
                break;
            default:
                break;
        }
    }

    /**
     * Reads name and phone from the cached user information, then walks every location. Each
     * non-null entry overwrites the address fields, so with several locations the form shows the
     * last non-null one. setText here fires the TextWatchers, which is what fills firstName, city,
     * zip and the other String fields. Label, timezone and stateId change only when the location
     * has a state, and countryId only when it has a country.
     */
    private void showUserInfo() {
        firstNameEdit.setText(userManager.getUserInformation().getFirstName());
        lastNameEdit.setText(userManager.getUserInformation().getLastName());
        phoneNumberEdit.setText(userManager.getUserInformation().getPhone());

        for (PPUserInformationLocationModel currentLocation : userManager.getUserLocations()) {
            if (currentLocation != null) {
                streetAddressEdit.setText(currentLocation.getAddress1());
                unitEdit.setText(currentLocation.getAddress2());
                cityEdit.setText(currentLocation.getCity());
                if (currentLocation.getUserInformationLocationStateModel() != null) {
                    stateTextView.setText(currentLocation.getUserInformationLocationStateModel().getName());
                    timezone = currentLocation.getUserInformationLocationStateModel().getTimezone();
                    stateId = currentLocation.getUserInformationLocationStateModel().getId();
                }

                if (currentLocation.getUserInformationLocationCountryModel() != null) {
                    countryId = currentLocation.getUserInformationLocationCountryModel().getId();
                }
                zipEdit.setText(currentLocation.getZip());
            }
        }
    }

    /**
     * Sends only the name and phone values; a field that never changed goes in as null. The answer
     * comes back as request id 122, which starts saveLocation.
     */
    private void saveUserInfo() {

        JSONObject userInformationJSON = new JSONObject();

        try {
            userInformationJSON.put("firstName", firstName);
            userInformationJSON.put("lastName", lastName);
            userInformationJSON.put("phone", phone);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        userManager.updateUser(logTag, null, null, userInformationJSON);
    }

    /**
     * Builds the nested address body, for example {addrStreet1, addrStreet2, addrCity, zip,
     * state:{id:stateId}, country:{id:countryId}, timezone:{id:timezone}}. The timezone object
     * carries the timezone string under "id". If filling throws, the exception is printed and the
     * partly filled object is still sent.
     */
    private void saveLocation() {
        JSONObject locationJSON = new JSONObject();
        JSONObject locationStateJSON = new JSONObject();
        JSONObject locationCountryJSON = new JSONObject();
        JSONObject locationTimezoneJSON = new JSONObject();
        try {

            locationJSON.put("addrStreet1", streetAddress);
            locationJSON.put("addrStreet2", unit);
            locationJSON.put("addrCity", city);
            locationJSON.put("zip", zip);

            locationStateJSON.put("id", stateId);
            locationCountryJSON.put("id", countryId);
            locationTimezoneJSON.put("id", timezone);

            locationJSON.put("state", locationStateJSON);
            locationJSON.put("country", locationCountryJSON);
            locationJSON.put("timezone", locationTimezoneJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        userManager.requestLocationUpdate(locationJSON);
    }

    /**
     * Has no body; pressing the button still dismisses the dialog through the AlertDialog default.
     */
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int button) {

        }
    };

    /**
     * Picks a whole-string pattern by country and returns false for any other country id. Canada:
     * six characters alternating uppercase letter and digit with no space; the first letter comes
     * from a narrower set, and the later letters from a set that includes S through Z. So "A1B2C3"
     * passes, while "A1B 2C3" and "a1b2c3" fail. US: exactly five digits, so "12345" passes and
     * "12345-6789" fails.
     */
    private boolean isValidZip(int countryId, String zipCode) {
        String zipPattern = null;
        boolean isValid = false;

        if (countryId == countryCanadaId) {
            zipPattern = "^[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[ABCEGHJKLMNPRS-Z]{1}\\d{1}[ABCEGHJKLMNPRS-Z]{1}\\d{1}$";
            Pattern pattern = Pattern.compile(zipPattern);
            // matches() requires the whole string to fit, and zipCode must be non-null, which the
            // empty default for zip and the watcher's toString() provide.
            Matcher matcher = pattern.matcher(zipCode);
            if (matcher.matches())
                isValid = true;
        } else if (countryId == countryUsId) {
            zipPattern = "^\\d{5}$";
            Pattern pattern = Pattern.compile(zipPattern);
            Matcher matcher = pattern.matcher(zipCode);
            if (matcher.matches())
                isValid = true;
        }
        return isValid;
    }
}
