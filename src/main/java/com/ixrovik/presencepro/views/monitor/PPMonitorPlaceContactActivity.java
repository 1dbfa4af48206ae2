/*
 * Collects the first name, last name and phone number for one of three monitoring contacts during
 * setup, chosen by the PLACE_KEY_INDEX_CONTACT extra (0, 1 or 2). Continue checks the fields,
 * normalizes the phone and sends the contact with updateSmsSubscriber. A 203 reply records setup
 * step 7, and goToNextStep opens this same activity for the next index or, after index 2,
 * PPMonitorInputCodeActivity. Fields can also be filled from PPMonitorContactAddActivity through
 * request code 4113. The focus, layout, touch and scroll listeners share the focusScrolling and
 * focusPending flags to scroll a focused row into view and hide the keyboard when the user
 * scrolls.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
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

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.appaccess.ContactManager;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.device.ServiceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.models.PPContactModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPMonitorPlaceContactActivity extends Activity implements View.OnClickListener, ResponseListener {
    private final static String logTag = PPMonitorPlaceContactActivity.class.getSimpleName();

    private ScrollView scrollView;
    private View firstNameRow, lastNameRow, phoneRow;

    private TextView phoneTitleText, firstTipText;
    private EditText firstNameInput, lastNameInput, phoneInput;
    private View firstNameCancel, lastNameCancel, phoneCancel;

    private ServiceManager contactManager = ServiceManager.getInstance();
    private SettingsManager settingsManager = SettingsManager.getInstance();
    private PresenceManager monitorHelper = PresenceManager.getInstance();
    private ResponseHandler requestListener = new ResponseHandler(this);

    /**
     * Overwritten in onCreate from the intent; a missing extra gives 0, so the screen then acts as
     * the first contact.
     */
    private int contactIndex = -1;
    /**
     * Set true by the delayed focus scroll and cleared by a finger drag; while true, scroll
     * changes do not hide the keyboard, so the smoothScrollTo started for a focused field does not
     * close the keyboard.
     */
    private boolean focusScrolling = false;
    /**
     * Stays true until the first delayed focus scroll has run; until then the layout listener
     * never clears focus, whatever the visible height.
     */
    private boolean focusPending = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_monitor_place_contact);

        contactIndex = getIntent().getIntExtra("PLACE_KEY_INDEX_CONTACT", 0);
        monitorHelper.registerActivity(this);

        scrollView = findViewById(R.id.scrollView);
        firstNameRow = findViewById(R.id.rl_first_name);
        lastNameRow = findViewById(R.id.rl_last_name);
        phoneRow = findViewById(R.id.rl_phone);

        phoneTitleText = findViewById(R.id.tv_monitor_phone_title);
        firstTipText = findViewById(R.id.tv_contact_first_tip);

        firstNameInput = findViewById(R.id.et_first_name);
        lastNameInput = findViewById(R.id.et_last_name);
        phoneInput = findViewById(R.id.et_phone_number);

        firstNameCancel = findViewById(R.id.layout_first_name_cancel);
        lastNameCancel = findViewById(R.id.layout_last_name_cancel);
        phoneCancel = findViewById(R.id.layout_phone_number_cancel);

        firstNameCancel.setOnClickListener(this);
        lastNameCancel.setOnClickListener(this);
        phoneCancel.setOnClickListener(this);

        TextView skipTV = findViewById(R.id.tv_contact_skip);
        // Only the third contact offers Skip.
        if (contactIndex == 2) {
            skipTV.setVisibility(View.VISIBLE);
            skipTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is hidden again by goToNextStep or onRequestFailure.
                    showLoading();
                    checkOobeStep(); // go to monitor input code
                }
            });

        } else {
            skipTV.setVisibility(View.GONE);
        }

        updateTitles();

        setupListeners();
    }


    private void updateTitles() {
        // Any index other than 0, 1 or 2 leaves the title and tip texts as the layout sets them.
        switch (contactIndex) {
            case 0:
                phoneTitleText.setText(R.string.place_monitor_recipient_title);
                firstTipText.setText(R.string.place_monitor_recipient_primary);
                break;

            case 1:
                phoneTitleText.setText(R.string.place_monitor_recipient_second_title);
                firstTipText.setText(R.string.place_monitor_recipient_secondary);
                break;

            case 2:
                phoneTitleText.setText(R.string.place_monitor_recipient_third_title);
                firstTipText.setText(R.string.place_monitor_recipient_third);
                break;
        }
    }

    private void setupListeners() {

        firstNameInput.setOnFocusChangeListener(focusChangeListener);
        lastNameInput.setOnFocusChangeListener(focusChangeListener);
        phoneInput.setOnFocusChangeListener(focusChangeListener);


        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);
                int screenHeight = scrollView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;


                // Treats a gap of at most 15% of the root height as no keyboard: with a 2000 px
                // root, r.bottom 1950 gives 50, at most 300, so focus is cleared, while r.bottom
                // 1200 gives 800 and focus is kept. Clearing focus when the keyboard goes away
                // means the next tap on a field gains focus again and gets the focus scroll.
                if (keypadHeight <= screenHeight * 0.15 && !PPMonitorPlaceContactActivity.this.focusPending) {
                    firstNameInput.clearFocus();
                    lastNameInput.clearFocus();
                    phoneInput.clearFocus();
                }
            }
        });


        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A drag marks the scroll as user-driven, so the scroll listener below will hide
                // the keyboard.
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    focusScrolling = false;
                }
                // Returns false so the ScrollView still receives the touch and scrolls.
                return false;
            }
        });


        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!focusScrolling) {
                    hideKeyboard();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        contactManager.registerHandler(requestListener, logTag);
        settingsManager.registerHandler(requestListener, logTag);
    }


    @Override
    protected void onPause() {
        super.onPause();
        contactManager.unregisterHandler(logTag);
        settingsManager.unregisterHandler(logTag);
    }


    public void onMonitorPhoneBackClicked(View view) {
        finish();
    }


    public void onMonitorContactChooseClicked(View view) {
        Intent contact = new Intent(this, PPMonitorContactAddActivity.class);
        // 4113 must match the request code checked in onActivityResult.
        startActivityForResult(contact, 4113);
    }


    public void onMonitorContactContinueClicked(View view) {
        validateContactForm(true);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK == resultCode && 4113 == requestCode) {
            PPContactModel model = (PPContactModel) data.getSerializableExtra("PPMONITOR_ADD_CONTACT_KEY");

            if (model != null) {
                // The picked contact goes to ContactManager and is copied into the three fields;
                // nothing is sent to the server until Continue.
                ContactManager.getInstance().addContact(model);

                firstNameInput.setText(model.sFirstName);
                lastNameInput.setText(model.sLastName);
                phoneInput.setText(model.sPhone);
            }
        }
    }


    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String target){

        // Request ids other than 203 and 906 are ignored here.
        switch (reqid) {
            // Save subscriber
            case 203:
                // Records step 7 before moving on, so a later checkOobeStep sees the step as
                // reached and moves on without sending the marker.
                AppConfig.getInstance().getPrefs().setSetupStep(7);
                goToNextStep();
                break;

            case 906:
                // Runs checkOobeStep again, which reads the stored step afresh and either moves on
                // or sends the marker update again.
                checkOobeStep();
                break;
        }
    }


    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String target) {
        hideLoading();
        // The message is only used to carry result in msg.obj for the toast below; it is never
        // sent.
        Message msg = requestListener.obtainMessage(reqid, arg1, arg2, result);

        hideLoading();

        if(msg.obj != null) {
            String sMsg = msg.obj.toString();
            if(sMsg != null) {
                Toast.makeText(this, sMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layout_first_name_cancel:
                firstNameInput.setText(null);
                break;

            case R.id.layout_last_name_cancel:
                lastNameInput.setText(null);
                break;

            case R.id.layout_phone_number_cancel:
                phoneInput.setText(null);
                break;
        }
    }


    /**
     * Fields are checked in the order first name, last name, phone, and a toast names only the
     * first empty one.
     */
    private void validateContactForm(boolean needToast) {
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String phone = phoneInput.getText().toString();

        if (TextUtils.isEmpty(firstName)) {
            if (needToast) {
                Toast.makeText(this, "First name is required", Toast.LENGTH_SHORT).show();
                return;
            }

        } else if (TextUtils.isEmpty(lastName)) {
            if (needToast) {
                Toast.makeText(this, "Last name is required", Toast.LENGTH_SHORT).show();
                return;

            }

        } else if (TextUtils.isEmpty(phone)) {
            if (needToast) {
                Toast.makeText(this, "Phone number is required", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Only spaces, hyphens and parentheses are stripped; any other character stays and
            // counts toward the length.
            phone = phone.replaceAll(" ", "")
                    .replaceAll("-", "")
                    .replaceAll("\\(", "").replaceAll("\\)", "");

            // A 10-character number not starting with 1 gets a leading 1: (555) 123-4567 becomes
            // 5551234567 and then 15551234567, which has 11 characters and passes.
            if (phone.length() == 10 && !phone.substring(0,1).equals("1")) {
                phone = "1" + phone;
            }

            // Anything shorter than 11 characters is rejected; 1234567890 already starts with 1,
            // so it keeps 10 characters and fails here.
            if (phone.length() < 11) {
                if (needToast) {
                    Toast.makeText(this, "Invalid phone number", Toast.LENGTH_SHORT).show();
                    return;
                }

            } else {
                // Writes the normalized number back first, because saveSubscriber reads the phone
                // from the field rather than from this local.
                phoneInput.setText(phone);
                saveSubscriber();
                showLoading();
            }
        }
    }

    private void saveSubscriber() {
        String phone = phoneInput.getText().toString();
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();


        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        com.alibaba.fastjson.JSONObject subscriberJSON = new com.alibaba.fastjson.JSONObject();

        subscriberJSON.put("phone", phone);
        subscriberJSON.put("firstName", firstName);
        subscriberJSON.put("lastName", lastName);

        com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
        // Every subscriber is sent with the single category 0.
        array.add(0);
        subscriberJSON.put("categories", array);


        // Resulting body: {"subscriber": {"phone": ..., "firstName": ..., "lastName": ...,
        // "categories": [0]}}.
        jsonObject.put("subscriber", subscriberJSON);
        contactManager.updateSmsSubscriber(logTag, jsonObject);
    }


    private void checkOobeStep() {
        int step = AppConfig.getInstance().getPrefs().getSetupStep();

        // Below step 7 the OOBE marker user property is sent as 7 and navigation waits for a
        // reply; at step 7 or above the flow moves on at once.
        if (step < 7) {
            settingsManager.updateUserProperty(logTag, "user-proSecurity.OOBEMarker", String.valueOf(7));
        } else {
            goToNextStep();
        }
    }


    private void goToNextStep() {
        // Each branch starts a new activity without finishing this one, so Back returns to the
        // previous contact screen.
        hideLoading();

        if (contactIndex == 0) { // To second contact
            String lastName = lastNameInput.getText().toString();

            // Clears the shared add-contacts state and then stores this contact's last name in it
            // before the second contact screen opens.
            AddContactsState.getInstance().reset();
            AddContactsState.getInstance().setLastName(lastName);

            Intent intent = new Intent(this, PPMonitorPlaceContactActivity.class);
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            intent.putExtra("PLACE_KEY_INDEX_CONTACT", 1);
            startActivity(intent);

        } else if (contactIndex == 1) { // To third contact
            Intent intent = new Intent(this, PPMonitorPlaceContactActivity.class);
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            intent.putExtra("PLACE_KEY_INDEX_CONTACT", 2);
            startActivity(intent);

        } else { // To input code
            // After the third contact, or after skipping it, setup continues with the input-code
            // screen.
            Intent intent = new Intent(this, PPMonitorInputCodeActivity.class);
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            intent.putExtra("PLACE_KEY_INPUT_CODE", 1);
            startActivity(intent);
        }
    }


    private void showLoading() {
        if(CommonDialogs.isProgressShowing()) { CommonDialogs.hideProgressDialog(); }
        CommonDialogs.showProgressDialog(this, false);
    }

    private void hideLoading() {
        if(CommonDialogs.isProgressShowing()) { CommonDialogs.hideProgressDialog(); }
    }


    private void hideKeyboard() {
        InputMethodManager inputManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            // Does nothing when no view has focus, since there is no window token to pass.
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, boolean hasFocus) {

            if (hasFocus) {
                // The scroll runs 500 ms after focus is gained, and both flags change only then,
                // so focusPending stays true until the first such run.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int childTop = 0;
                        focusScrolling = PPMonitorPlaceContactActivity.this.focusScrolling = true;
                        focusPending = PPMonitorPlaceContactActivity.this.focusPending = false;

                        switch (v.getId()) {
                            case R.id.et_first_name:
                                childTop = firstNameRow.getTop();
                                break;

                            case R.id.et_last_name:
                                childTop = lastNameRow.getTop();
                                break;

                            case R.id.et_phone_number:
                                childTop = phoneRow.getTop();
                                break;
                        }

                        // Scrolls so the top of the focused field's row sits at the top of the
                        // ScrollView; an unmatched view id scrolls to 0.
                        scrollView.smoothScrollTo(0, childTop);
                    }
                }, 500);
            }
        }
    };


}
