/*
 * Lets the user add, edit or delete one group-text (SMS) subscriber with a first name, last name,
 * phone number and a single category, picked with two image checkboxes that act as a radio pair.
 * Starting values come from intent extras, and a null phone extra means a new entry. Save
 * validates and normalises the phone, then sends an update; if the phone changed, it first removes
 * the old number and sends the update once that removal succeeds. Results come back through
 * onRequestSuccess and onRequestFailure, where pendingDelete tells a removal for Delete apart from
 * a removal for a phone change. Focus, layout and scroll listeners bring the focused row into view
 * and keep the keyboard and focus tidy.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.appaccess.ContactManager;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.ServiceManager;
import com.ixrovik.virtuoso.models.PPContactModel;
import com.ixrovik.virtuoso.models.PPSMSSubscriberModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class PPMonitorRecipientActivity extends Activity implements View.OnClickListener, ResponseListener {
    private static final String TAG = PPMonitorRecipientActivity.class.getSimpleName();

    private ScrollView scrollView;

    private View firstNameLayout;
    private View lastNameLayout;
    private View phoneLayout;

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText phoneEdit;

    private TextView saveText;
    private Button deleteButton;

    private View firstNameCancel;
    private View lastNameCancel;
    private View phoneCancel;

    private ImageView allCheckBox;
    private ImageView emergencyCheckBox;

    /**
     * The values the screen opened with. An empty or null originalPhone marks a new subscriber in
     * validateAndSave, and it is the number removed when the user changes the phone.
     */
    private String originalPhone;
    private String originalFirstName;
    private String originalLastName;

    /**
     * After onCreate this always holds exactly one category value, because onCreate and both
     * checkbox listeners clear the list before adding. sendSubscriberUpdate copies it into the
     * JSON array.
     */
    private ArrayList<Integer> categories;

    /**
     * Decides what a successful removal (907) leads to: true finishes the screen, false goes on to
     * send the update with the new phone.
     */
    private boolean pendingDelete = false;
    /**
     * While true, scroll changes do not hide the keyboard. The focus runnable sets it true just
     * before its own smoothScrollTo, and a touch move sets it false.
     */
    private boolean userScrolling = false;
    /**
     * While true, the layout listener leaves focus alone. The focus runnable sets it false, and
     * nothing here sets it back to true.
     */
    private boolean clearFocusOnKeypadHide = true;

    private int recipientType = 0; // 0: all, 1: emergency
    private ServiceManager serviceManager = ServiceManager.getInstance();
    /**
     * Handler built around this activity as its ResponseListener; it is registered with the
     * service manager under TAG while the activity is resumed.
     */
    private ResponseHandler requestHandler = new ResponseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_monitor_recipient);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, so the first checkbox is preselected.
        recipientType = intent.getIntExtra("PLACE_KEY_TYPE_RECIPIENT", 0);
        originalPhone = intent.getStringExtra("PLACE_KEY_PHONE_RECIPIENT");
        originalFirstName = intent.getStringExtra("PLACE_KEY_FIRST_NAME_RECIPIENT");
        originalLastName = intent.getStringExtra("PLACE_KEY_LAST_NAME_RECIPIENT");

        categories = intent.getIntegerArrayListExtra("PLACE_KEY_CATEGORIES_RECIPIENT");

        scrollView = (ScrollView) findViewById(R.id.sv_recipient);
        firstNameLayout = findViewById(R.id.rl_first_name);
        lastNameLayout = findViewById(R.id.rl_last_name);
        phoneLayout = findViewById(R.id.rl_phone);

        firstNameEdit = (EditText) findViewById(R.id.et_first_name);
        lastNameEdit = (EditText) findViewById(R.id.et_last_name);
        phoneEdit = (EditText) findViewById(R.id.et_phone_number);
        saveText = (TextView) findViewById(R.id.tv_save);
        deleteButton = (Button) findViewById(R.id.btn_delete);

        setupListeners();

        // A phone extra means an existing subscriber: the fields are prefilled and Delete is
        // offered.
        if(originalPhone != null) {
            firstNameEdit.setText(originalFirstName);
            lastNameEdit.setText(originalLastName);
            phoneEdit.setText(originalPhone);
            // allow delete
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            firstNameEdit.requestFocus();
            // disable delete before the subscriber has been added
            deleteButton.setVisibility(View.GONE);
            categories = new ArrayList<>();
        }

        allCheckBox = (ImageView)findViewById(R.id.cb_all);
        emergencyCheckBox = (ImageView)findViewById(R.id.cb_emergency);

        // Drops whatever categories arrived in the intent, so only recipientType remains (for
        // example, type 1 leaves [1]).
        categories.clear();

        if(recipientType == 0) {
            allCheckBox.setSelected(true);
            emergencyCheckBox.setSelected(false);

            allCheckBox.setImageResource(R.drawable.btn_new_checked);
            emergencyCheckBox.setImageResource(R.drawable.btn_new_unchecked);

        } else {
            emergencyCheckBox.setSelected(true);
            allCheckBox.setSelected(false);

            emergencyCheckBox.setImageResource(R.drawable.btn_new_checked);
            allCheckBox.setImageResource(R.drawable.btn_new_unchecked);
        }
        categories.add(Integer.valueOf(recipientType));

        firstNameCancel = findViewById(R.id.layout_first_name_cancel);
        lastNameCancel = findViewById(R.id.layout_last_name_cancel);
        phoneCancel = findViewById(R.id.layout_phone_number_cancel);

        firstNameCancel.setOnClickListener(this);
        lastNameCancel.setOnClickListener(this);
        phoneCancel.setOnClickListener(this);

        allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if unselected, select it
                if (allCheckBox.isSelected() == false) {
                    allCheckBox.setSelected(true);
                    emergencyCheckBox.setSelected(false);
                    allCheckBox.setImageResource(R.drawable.btn_new_checked);
                    emergencyCheckBox.setImageResource(R.drawable.btn_new_unchecked);

                    categories.clear();
                    categories.add(0);
                }
            }
        });

        emergencyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if unselected, select it
                if (emergencyCheckBox.isSelected() == false) {
                    emergencyCheckBox.setSelected(true);
                    allCheckBox.setSelected(false);
                    emergencyCheckBox.setImageResource(R.drawable.btn_new_checked);
                    allCheckBox.setImageResource(R.drawable.btn_new_unchecked);

                    categories.clear();
                    categories.add(1);
                }
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String phone = phoneEdit.getText().toString();
                // Skipped when either value is empty, so a new subscriber never gets the Delete
                // button from typing.
                if(TextUtils.isEmpty(phone) || TextUtils.isEmpty(originalPhone)) {
                    return;
                }
                // The comparison ignores spaces only. An original "1 212 555 0123" against a typed
                // "12125550123" counts as equal and keeps Delete visible, while any other edit
                // hides it.
                if(originalPhone.replaceAll(" ", "").equals(phone.replaceAll(" ", "")) == false) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupListeners() {
        firstNameEdit.setOnFocusChangeListener(focusListener);
        lastNameEdit.setOnFocusChangeListener(focusListener);
        phoneEdit.setOnFocusChangeListener(focusListener);

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keyboard detection: the part of the root view below the visible frame counts as
                // keypad height. With screen 2000 and r.bottom 1900, 100 ≤ 300 (15%), so the
                // keyboard is treated as hidden and the fields lose focus once clearing is
                // enabled.
                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);

                int screenHeight = scrollView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight <= screenHeight * 0.15 && clearFocusOnKeypadHide == false) {
                    firstNameEdit.clearFocus();
                    lastNameEdit.clearFocus();
                    phoneEdit.clearFocus();
                }
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any finger drag marks the scroll as the user's, so the next scroll change hides
                // the keyboard.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    userScrolling = false;
                }

                return false;
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Scrolls caused by the focus runnable set userScrolling true first, so they keep
                // the keyboard open.
                if (!userScrolling) {
                    hideKeyboard();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterHandler in onPause under the same TAG key.
        serviceManager.registerHandler(requestHandler, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        serviceManager.unregisterHandler(TAG);
    }

    @Override
    public void onClick(View view) {


        // Each clear button empties its own field. Clearing the phone also fires the TextWatcher,
        // which returns early on empty text.
        switch (view.getId()) {
            case R.id.layout_first_name_cancel:
                firstNameEdit.setText(null);
                break;

            case R.id.layout_last_name_cancel:
                lastNameEdit.setText(null);
                break;

            case R.id.layout_phone_number_cancel:
                phoneEdit.setText(null);
                break;
        }
    }

    public void onMonitorRecipientBackClicked(View view) {
        finish();
    }

    /**
     * Removes by the number currently in the field, not originalPhone, and only when all three
     * fields are non-empty.
     */
    public void onMonitorRecipientDeleteClicked(View view) {
        String phone = phoneEdit.getText().toString();
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        if(TextUtils.isEmpty(phone) || TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            return;
        }

        // The flag is set before the request so that the 907 success finishes the screen instead
        // of re-adding the subscriber.
        pendingDelete = true;
        serviceManager.removeSmsSubscriber(TAG, phone);
        showProgress();
    }

    public void onMonitorRecipientChooseClicked(View view) {
        // The request code 4113 must match the check in onActivityResult.
        startActivityForResult(new Intent(PPMonitorRecipientActivity.this, PPMonitorContactAddActivity.class), 4113);
    }

    public void onMonitorRecipientSaveClicked(View view) {
        validateAndSave(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK == resultCode && 4113 == requestCode) {
            PPContactModel contactModel = (PPContactModel) data.getSerializableExtra("PPMONITOR_ADD_CONTACT_KEY");

            if (contactModel != null) {
                // The picked contact is added to ContactManager before its values are copied into
                // the fields.
                ContactManager.getInstance().addContact(contactModel);

                firstNameEdit.setText(contactModel.sFirstName);
                lastNameEdit.setText(contactModel.sLastName);
                phoneEdit.setText(contactModel.sPhone);

                // Runs before the clearFocus calls, because hideKeyboard needs a focused view and
                // returns without doing anything when there is none.
                hideKeyboard();

                firstNameEdit.clearFocus();
                lastNameEdit.clearFocus();
                phoneEdit.clearFocus();
            }
        }
    }

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
            if (hasFocus) {
                // After a short delay, scroll the focused field's row into view
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int y = 0;

                        // Marks the coming scroll as programmatic and turns on focus clearing when
                        // the keyboard later hides.
                        userScrolling = true;
                        clearFocusOnKeypadHide = false;

                        // Any other view leaves y at 0, which scrolls to the top.
                        switch (v.getId()) {
                            case R.id.et_first_name:
                                y = firstNameLayout.getTop();
                                break;
                            case R.id.et_last_name:
                                y = lastNameLayout.getTop();
                                break;
                            case R.id.et_phone_number:
                                y = phoneLayout.getTop();
                                break;
                        }

                        scrollView.smoothScrollTo(0, y);
                    }
                }, 500);
            }
        }
    };

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String sessionID) {

        switch (reqid) {
            case 906: // subscriber updated
                // The originals are refreshed from the fields, with spaces stripped from the
                // phone, before the screen closes.
                originalPhone = phoneEdit.getText().toString().replaceAll(" ", "");
                originalFirstName = firstNameEdit.getText().toString();
                originalLastName = lastNameEdit.getText().toString();
                hideProgress();
                finish();
                break;
            case 907: // subscriber removed
                // A removal started from Delete ends the screen here. A removal started by a phone
                // change continues by sending the new subscriber data, and its 906 success then
                // finishes.
                if(pendingDelete) {
                    hideProgress();
                    finish();
                    break;
                }

                sendSubscriberUpdate();
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String sessionID) {
        // The Message only carries result as obj. Its string form, when present, is shown as a
        // toast after the progress dialog is closed.
        Message msg = requestHandler.obtainMessage(reqid, arg1, arg2, result);

        hideProgress();

        if(msg.obj != null) {
            String sMsg = msg.obj.toString();
            if(sMsg != null) {
                Toast.makeText(this, sMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The required fields are checked in order (first name, last name, phone), and the first empty
     * one stops the save.
     */
    private void validateAndSave(boolean needToast) {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();

        // First Name
        if(TextUtils.isEmpty(firstName)) {
            if(needToast) {
                Toast.makeText(this, "First name is required", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Last Name
        if(TextUtils.isEmpty(lastName)) {
            if(needToast) {
                Toast.makeText(this, "Last name is required", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Phone
        if(TextUtils.isEmpty(phone)) {
            if(needToast) {
                Toast.makeText(this, "Phone number is required", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Strips spaces, dashes and parentheses: "(212) 555-0123" becomes "2125550123".
        phone = phone.replaceAll(" ", "").replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", "");

        // add country code if needed
        if(phone.length() == 10 && phone.substring(0, 1).equals("1") == false) {
            phone = "1" + phone;
        }

        // Anything shorter than 11 digits after this step is rejected, for example "555-1234" →
        // "5551234" (7 digits).
        if(phone.length() < 11) {
            if(needToast) {
                Toast.makeText(this, "Invalid phone number", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // update with cleaned up number
        phoneEdit.setText(phone);

        // Input is valid
        if(TextUtils.isEmpty(originalPhone)) {

            // isDuplicatePhone reads the field, so it sees the cleaned number written just above,
            // not the raw input.
            if(isDuplicatePhone()) {
                showDuplicateDialog(false);
            } else {
                sendSubscriberUpdate();
                showProgress();
            }

        } else {
            // A changed number is replaced in two steps: the old number is removed here with
            // pendingDelete false, and onRequestSuccess sends the update on 907.
            if(originalPhone.equals(phone) == false) {

                if(isDuplicatePhone()) {
                    showDuplicateDialog(true);
                } else {
                    showProgress();
                    pendingDelete = false;
                    serviceManager.removeSmsSubscriber(TAG, originalPhone);
                }

            } else {
                // With an unchanged phone, an update is sent only if a name changed or the chosen
                // category differs from the type the screen opened with. For example, opening with
                // type 0 and selecting emergency leaves [1], which does not contain 0. Otherwise
                // the screen just closes.
                if(originalFirstName.equals(firstName) == false
                        || originalLastName.equals(lastName) == false
                        || categories.contains(recipientType) == false) {

                    sendSubscriberUpdate();
                    showProgress();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Reads the fields at call time, so when it runs after a removal it sends the cleaned number
     * set by validateAndSave. The body is
     * {"subscriber":{"phone","firstName","lastName","categories":[...]}}.
     */
    private void sendSubscriberUpdate() {
        String phone = phoneEdit.getText().toString();
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();

        JSONObject jsonObject = new JSONObject();
        JSONObject subscriberJSON = new JSONObject();
        subscriberJSON.put("phone", phone);
        subscriberJSON.put("firstName", firstName);
        subscriberJSON.put("lastName", lastName);

        JSONArray array = new JSONArray();
        for(Integer category : categories) {
            array.add(category);
        }

        subscriberJSON.put("categories", array);
        jsonObject.put("subscriber", subscriberJSON);

        serviceManager.updateSmsSubscriber(TAG, jsonObject);
    }

    /**
     * Exact string match against the service manager's cached subscriber list, with no
     * normalisation of the stored numbers.
     */
    private boolean isDuplicatePhone() {
        String phone = phoneEdit.getText().toString();

        boolean isDuplicate = false;

        List<PPSMSSubscriberModel> models = serviceManager.getSmsSubscribers();
        for(PPSMSSubscriberModel mode : models) {
            // The loop stops at the first match.
            if(mode.phone.equals(phone)) {
                isDuplicate = true;
                break;
            }
        }

        return isDuplicate;
    }

    /**
     * Confirming the dialog continues the save that the duplicate check paused: needDelete true
     * removes the old number first, as in a phone change, and false sends the update directly.
     */
    private void showDuplicateDialog(final boolean needDelete) {
        DialogHelper.showDismissDialog(PPMonitorRecipientActivity.this, "You previously entered this phone number so your group text contact has been updated.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress();
                if(needDelete) {
                    pendingDelete = false;
                    serviceManager.removeSmsSubscriber(TAG, originalPhone);
                } else {
                    sendSubscriberUpdate();
                }
            }
        });
    }

    /**
     * Any dialog already showing is closed first, so only one progress dialog is shown at a time.
     */
    private void showProgress() {
        if(CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        CommonDialogs.showProgressDialog(PPMonitorRecipientActivity.this, false);
    }

    private void hideProgress() {
        if(CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
    }

    /**
     * HIDE_NOT_ALWAYS asks the system to hide the soft keyboard unless it was forced open.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
