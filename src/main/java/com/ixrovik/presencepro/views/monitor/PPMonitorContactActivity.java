/*
 * Edits one phone contact in a setup sequence. Index 0 edits the user's own name and phone, and
 * indexes 1 and 2 edit the first and second entries of the call center contact list. onCreate
 * reads the setup flag and the index from the intent, then loadContactData and populateFields fill
 * the three text fields. saveContact validates and normalizes the input, then sends either a user
 * update or the whole rewritten contact list. Replies come back through messageHandler, which is
 * registered with four managers in onResume, into onRequestSuccess. That method chains further
 * subscriber and setup-marker requests by request id and can end in navigateNext, which during
 * setup opens this activity for the next index and otherwise finishes.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.appaccess.ContactManager;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.device.CallCenterManager;
import com.ixrovik.virtuoso.device.ServiceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPCallCenterContactsModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;
import com.ixrovik.virtuoso.models.PPContactModel;
import com.ixrovik.virtuoso.models.PPSMSSubscriberModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationUserModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the three clear buttons, and as the ResponseListener that
 * messageHandler forwards request results to.
 */
public class PPMonitorContactActivity extends Activity
    implements
        View.OnClickListener,
        ResponseListener
{
    private static final String     TAG = PPMonitorContactActivity.class.getSimpleName();

    /**
     * Singleton managers whose requests are tagged with TAG; their results reach this activity
     * through messageHandler while it is registered between onResume and onPause.
     */
    private CallCenterManager       callCenterController = CallCenterManager.getInstance();
    private ServiceManager          subscriberController = ServiceManager.getInstance();
    private UserSession             userController = UserSession.getInstance();
    private SettingsManager         oobeController = SettingsManager.getInstance();
    private PresenceManager         sessionManager = PresenceManager.getInstance();

    private ResponseHandler         messageHandler = new ResponseHandler(this);

    /**
     * True when launched as a setup step; a finished save then starts the next screen, and
     * existing list entries are not preloaded into the fields.
     */
    private boolean                 isSetup = false;
    /**
     * Set when the user confirms the save dialog shown on back, which makes navigateNext finish
     * instead of advancing; cleared on validation errors and request failures.
     */
    private boolean                 pendingSave = false;
    /**
     * Cleared by every success and set by every failure; while it is true, back always shows the
     * save dialog.
     */
    private boolean                 busy = false;
    /**
     * 0 edits the user's own record; 1 and 2 edit list entries at positions 0 and 1 (position =
     * index - 1), as in loadContactData and saveCallCenterContacts.
     */
    private int                     contactIndex = -1;
    private PPUserInformationUserModel userInfo = null;

    /**
     * Whether the record loaded for editing already had a phone; saveContact uses it to choose
     * which duplicate check to run.
     */
    private boolean                 hasPhone = false;
    /**
     * Set by the delete button; success handlers for 137 and 907 then take the delete path, and
     * any failure clears it.
     */
    private boolean                 deleteRequested = false;
    private PPCallCenterContactsModel selectedContact = null;
    private ArrayList<PPCallCenterContactsModel> contactList;

    private ScrollView              scrollView;
    private View                    firstNameRow;
    private View                    lastNameRow;
    private View                    phoneRow;
    /**
     * scrollLocked marks scrolls started by the focus listener so they don't hide the keyboard,
     * and a touch drag unlocks it. focusAllowed is only ever set to false, by the delayed scroll,
     * which arms the layout listener's focus clearing.
     */
    private boolean                 scrollLocked = false;
    private boolean                 focusAllowed = true;

    private TextView                phoneTitle;
    private TextView                phoneLabel;
    private TextView                tipText;
    private TextView                skipText;

    private EditText                firstNameEdit;
    private EditText                lastNameEdit;
    private EditText                phoneEdit;
    private TextView                deleteButton;
    private View                    firstNameCancel;
    private View                    lastNameCancel;
    private View                    phoneCancel;

    /**
     * Shared by all three fields; a field gaining focus scrolls its enclosing row to the top of
     * the scroll view.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
            if(hasFocus) {
                // The scroll waits 500 ms and acts on the layout as it stands then; it locks
                // scrolling first so onScrollChanged won't hide the keyboard that just opened.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int to = 0;

                        scrollLocked = true;
                        focusAllowed = false;

                        // An id not listed leaves the target at 0, which scrolls to the top.
                        switch (v.getId()) {
                            case R.id.et_first_name:
                                to = firstNameRow.getTop();
                                break;
                            case R.id.et_last_name:
                                to = lastNameRow.getTop();
                                break;
                            case R.id.et_phone_number:
                                to = phoneRow.getTop();
                                break;
                        }

                        scrollView.smoothScrollTo(0, to);
                    }
                }, 500);
            }
        }
    };

    /**
     * Loads the user record and, outside setup, the list entry for contactIndex, then fills the
     * fields; contactList is kept for the duplicate check even at index 0.
     */
    private void
        loadContactData()
    {
        userInfo = userController.getUserInformation();
        PPCallCenterModel callCenter = callCenterController.getCallCenter();

        if(callCenter != null) {
            contactList = callCenter.getCallCenterContactsModelArrayList();

            if(contactList != null && !contactList.isEmpty()) {
                int count = contactList.size();

                // Index 1 takes entry 0 and index 2 takes entry 1, only when that entry exists;
                // for example, a one-entry list at index 2 leaves selectedContact null, and a
                // blank contact is created later.
                switch(contactIndex) {
                    case 1:
                        if(count > 0 && !isSetup) {
                            selectedContact = contactList.get(0);
                        }
                        break;
                    case 2:
                        if(count > 1 && !isSetup) {
                            selectedContact = contactList.get(1);
                            // Delete is offered only when editing an existing second list entry
                            // outside setup.
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }

        // Runs even without a call center, so titles and fields are always set for the index.
        populateFields();
    }

    /**
     * Sets the titles for the index, then fills the fields from userInfo or selectedContact,
     * creating an empty model when none exists so later saves have something to update.
     */
    private void
        populateFields()
    {
        switch(contactIndex) {
            case 0:
                phoneTitle.setText(R.string.place_monitor_first_caller_title);
                phoneLabel.setText(R.string.place_monitor_phone_primary);
                tipText.setText(R.string.place_monitor_first_tip);
                break;
            case 1:
                phoneTitle.setText(R.string.place_monitor_second_caller_title);
                phoneLabel.setText(R.string.place_monitor_phone_secondary);
                tipText.setText(R.string.place_monitor_second_tip);
                break;
            case 2:
                phoneTitle.setText(R.string.place_monitor_third_caller_title);
                phoneLabel.setText(R.string.place_monitor_phone_third);
                tipText.setText(R.string.place_monitor_third_tip);
                break;
        }

        // Index 0 edits the user record; hasPhone records whether it already held a phone.
        if(contactIndex == 0) {
            if(userInfo != null) {
                if(userInfo.getPhone() != null) {
                    hasPhone = true;
                } else {
                    // When the user record lacks a phone, the names and phone are copied from the
                    // older user info model into userInfo, so the fields and the unsaved-changes
                    // check see the same values.
                    PPUserInfoModel userModel = userController.getUserInfo();

                    if(userModel != null) {
                        if(userModel.sPhoneNumber != null)
                            hasPhone = true;
                        else
                            hasPhone = false;

                        userInfo.setFirstName(userModel.sUserFirstName);
                        userInfo.setLastName(userModel.sUserLastName);
                        userInfo.setPhone(userModel.sPhoneNumber);
                    } else
                        hasPhone = false;
                }
            } else {
                // With no user record, a blank model is created and the fields are emptied; the
                // return skips the fill below.
                userInfo = new PPUserInformationUserModel();
                hasPhone = false;

                firstNameEdit.setText(null);
                lastNameEdit.setText(null);
                phoneEdit.setText(null);

                firstNameEdit.requestFocus();
                return;
            }

            firstNameEdit.setText(userInfo.getFirstName());
            lastNameEdit.setText(userInfo.getLastName());
            phoneEdit.setText(userInfo.getPhone());
        } else {
            if(selectedContact != null) {
                if(selectedContact.getPhone() != null)
                    hasPhone = true;
                else
                    hasPhone = false;

                firstNameEdit.setText(selectedContact.getFirstName());
                lastNameEdit.setText(selectedContact.getLastName());
                phoneEdit.setText(selectedContact.getPhone());
            } else {
                // A blank contact stands in for a list slot that doesn't exist yet, so
                // updateModelFromFields can write into it after the save.
                selectedContact = new PPCallCenterContactsModel();
                hasPhone = false;

                firstNameEdit.setText(null);
                lastNameEdit.setText(null);
                phoneEdit.setText(null);

                firstNameEdit.requestFocus();
            }
        }
    }

    /**
     * Wires keyboard handling. Focusing a field scrolls to it, the keyboard closing clears focus,
     * and a user-driven scroll hides the keyboard.
     */
    private void setupListeners() {
        firstNameEdit.setOnFocusChangeListener(focusListener);
        lastNameEdit.setOnFocusChangeListener(focusListener);
        phoneEdit.setOnFocusChangeListener(focusListener);

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);

                int screenHeight = scrollView.getRootView().getHeight();
                // Height the window is covered by at the bottom; on a 2000 px root view, a gap of
                // 300 px or less counts as no keyboard.
                int keypadHeight = screenHeight - r.bottom;

                if(keypadHeight <= (screenHeight * 0.15) && !focusAllowed) {
                    // Keyboard hidden (at most 15% of the screen): drop focus from the fields
                    firstNameEdit.clearFocus();
                    lastNameEdit.clearFocus();
                    phoneEdit.clearFocus();
                }
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false, so the scroll view still handles the touch; a drag only unlocks
                // keyboard hiding.
                if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    scrollLocked = false;
                }

                return false;
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Only scrolls started by touch hide the keyboard, not the delayed scroll to a field
                if(!scrollLocked) {
                    hideKeyboard();
                }
            }
        });
    }

    /**
     * Views must be looked up before loadContactData, which uses deleteButton, and listeners are
     * set first so the requestFocus in populateFields already reaches the focus listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_monitor_contact);

        Intent i = getIntent();
        isSetup = i.getBooleanExtra("PLACE_KEY_IS_SETUP", false);
        contactIndex = i.getIntExtra("PLACE_KEY_INDEX_CONTACT", 0);

        // During setup the activity is registered with the presence manager, and the first step
        // resets the shared add-contacts state that updateModelFromFields later fills.
        if(isSetup) {
            sessionManager.registerActivity(this);

            if(contactIndex == 0) {
                AddContactsState.getInstance().reset();
            }
        }

        scrollView = (ScrollView)findViewById(R.id.scrollView);

        firstNameRow = findViewById(R.id.rl_first_name);
        lastNameRow = findViewById(R.id.rl_last_name);
        phoneRow = findViewById(R.id.rl_phone);

        phoneTitle = (TextView)findViewById(R.id.tv_monitor_phone_title);
        phoneLabel = (TextView)findViewById(R.id.tv_contact_first_tip);
        tipText = (TextView)findViewById(R.id.tv_contact_second_tip);
        skipText = (TextView)findViewById(R.id.tv_contact_skip);
        // Skip is shown only on the third step (index 2).
        skipText.setVisibility(contactIndex == 2 ? View.VISIBLE : View.GONE);

        deleteButton = (TextView)findViewById(R.id.tv_delete);

        firstNameEdit = (EditText)findViewById(R.id.et_first_name);
        lastNameEdit = (EditText)findViewById(R.id.et_last_name);
        phoneEdit = (EditText)findViewById(R.id.et_phone_number);

        firstNameCancel = findViewById(R.id.layout_first_name_cancel);
        lastNameCancel = findViewById(R.id.layout_last_name_cancel);
        phoneCancel = findViewById(R.id.layout_phone_number_cancel);

        firstNameCancel.setOnClickListener(this);
        lastNameCancel.setOnClickListener(this);
        phoneCancel.setOnClickListener(this);

        setupListeners();
        loadContactData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // All four managers deliver to the same handler under TAG, and onPause removes them, so no
        // results are handled while paused.
        userController.registerHandler(messageHandler, TAG);
        subscriberController.registerHandler(messageHandler, TAG);
        callCenterController.registerHandler(messageHandler, TAG);
        oobeController.registerHandler(messageHandler, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        userController.unregisterHandler(TAG);
        subscriberController.unregisterHandler(TAG);
        callCenterController.unregisterHandler(TAG);
        oobeController.unregisterHandler(TAG);
    }

    @Override
    public void
        onBackPressed()
    {
        // Back asks to save when the fields differ from the loaded model or the last request
        // failed; otherwise it just finishes.
        if(hasUnsavedChanges() || busy) {
            showSaveChangesDialog();
        } else {
            finish();
        }
    }

    // region Click Events >
    public void onMonitorPhoneBackClicked(View v) {
        onBackPressed();
    }

    public void
        onMonitorContactChooseClicked(View view)
    {
        // 4113 is the request code onActivityResult matches to read the picked contact.
        startActivityForResult(new Intent(this, PPMonitorContactAddActivity.class), 4113);
    }

    public void onMonitorContactContinueClicked(View view) {
        saveContact();
    }

    public void onMonitorContactSkipClicked(View view) {
        updateOobeMarker();
    }

    @Override
    protected void
        onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK == resultCode) {
            if (4113 == requestCode) {
                // The picked contact arrives as a serializable extra; a null extra leaves the
                // fields untouched.
                PPContactModel contact = (PPContactModel) data.getSerializableExtra("PPMONITOR_ADD_CONTACT_KEY");

                if (contact != null) {
                    // The picked contact is registered with the contact manager, copied into the
                    // fields, and then the keyboard is hidden and focus is cleared.
                    ContactManager.getInstance().addContact(contact);

                    firstNameEdit.setText(contact.sFirstName);
                    lastNameEdit.setText(contact.sLastName);
                    phoneEdit.setText(contact.sPhone);

                    hideKeyboard();

                    firstNameEdit.clearFocus();
                    lastNameEdit.clearFocus();
                    phoneEdit.clearFocus();
                }
            }
        }
    }
    // endregion

    // region Response Handlers >
    @Override
    public void
        onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag)
    {
        // busy is cleared first, so back press stops forcing the save dialog after any success.
        busy = false;

        switch(reqid) {
            case 122:
                // The subscriber call gets the phone stored before the edit, because
                // updateModelFromFields runs after it; swapping the two would pass the newly
                // entered number instead.
                if(userInfo.getPhone() != null)
                    addSubscriberByPhone(userInfo.getPhone());
                else
                    createSubscriber();

                updateModelFromFields();
                break;
            case 136:
                updateOobeMarker();
                break;
            case 137:
                // The model is updated first, so selectedContact's phone below is the number just
                // entered.
                updateModelFromFields();

                if(contactIndex != 0) {
                    // After a delete, the contact's phone goes to the subscriber manager's remove
                    // call.
                    if(deleteRequested) {
                        addSubscriberByPhone(selectedContact.getPhone());
                    } else {
                        boolean newContact = true;
                        List<PPSMSSubscriberModel> subscribers = subscriberController.getSmsSubscribers();

                        // Search for the entered number among the subscribers.
                        for(PPSMSSubscriberModel subscriber: subscribers) {
                            if(subscriber.phone.equals(selectedContact.getPhone())) {
                                addSubscriberByPhone(selectedContact.getPhone());
                                newContact = false;

                                break;
                            }
                        }

                        if (newContact) {
                            // With more than four subscribers, a new number creates no subscriber;
                            // for example, five subscribers and an unknown number go straight to
                            // the setup marker.
                            if (subscribers != null && subscribers.size() > 4) {
                                updateOobeMarker();
                            } else {
                                createSubscriber();
                            }
                        }
                    }
                } else {
                    updateOobeMarker();
                }

                break;
            case 203:
                // Stores the same step numbers updateOobeMarker sends: index 0 gives 3, index 1
                // gives 4, and index 2 gives 6. It then moves on.
                if(contactIndex == 2) {
                    AppConfig.getInstance().getPrefs().setSetupStep(6);
                } else if(contactIndex == 0) {
                    AppConfig.getInstance().getPrefs().setSetupStep(3);
                } else {
                    AppConfig.getInstance().getPrefs().setSetupStep(4);
                }

                navigateNext();
                break;
            case 906:
                // Only the second setup step reloads the call center; the others update the
                // marker. onRequestFailure handles 906 the same way, so the outcome doesn't depend
                // on success.
                if(isSetup && contactIndex == 1) {
                    callCenterController.requestCallCenter(TAG);
                } else {
                    updateOobeMarker();
                }
                break;
            case 907: {
                // After a delete the flow ends at the marker; otherwise a subscriber is created
                // from the fields.
                if(deleteRequested) {
                    updateOobeMarker();
                } else {
                    createSubscriber();
                }
                break;
            }
        }
    }

    @Override
    public void
        onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag)
    {
        // Every failure marks the screen busy and drops the pending-save and delete intents, so
        // back shows the save dialog again.
        busy = true;
        pendingSave = false;
        deleteRequested = false;

        // A 907 failure only closes the progress dialog; 906 continues as on success.
        if (reqid == 907) {
            if (CommonDialogs.isProgressShowing()) CommonDialogs.hideProgressDialog();
        } else if (reqid == 906) {
            if (isSetup && contactIndex == 1) {
                callCenterController.requestCallCenter(TAG);
            } else {
                updateOobeMarker();
            }
        } else {
            if(CommonDialogs.isProgressShowing()) CommonDialogs.hideProgressDialog();

            // The message is built only to carry result as obj; its text, when present, is shown
            // as a toast.
            Message m = messageHandler.obtainMessage(reqid, arg1, arg2, result);

            if (m.obj != null) {
                String sMsg = m.obj.toString();
                if (sMsg != null) Toast.makeText(PPMonitorContactActivity.this, sMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }
    // endregion

    // region Default Method >

    @Override
    public void
        onClick(View v)
    {
        // Each clear button empties only its own field.
        switch(v.getId()) {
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
    // endregion

    // region Nth Methods >
    public void onMonitorContactDeleteClicked(View v) {
        // Sends the list with its last entry dropped, then shows a fresh progress dialog; results
        // continue in the 137 and 907 branches with deleteRequested set.
        deleteRequested = true;
        saveCallCenterContacts(true);

        if(CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();

        CommonDialogs.showProgressDialog(this, false);
    }

    /**
     * Validates the three fields in order and stops at the first empty one. It then normalizes the
     * phone, rejects duplicates, and sends the save, leaving the rest to the request handlers.
     */
    private void
        saveContact()
    {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();

        // Validate
        if (TextUtils.isEmpty(firstName)) {
            pendingSave = false;
            Toast.makeText(this, "First name is required", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(lastName)) {
            pendingSave = false;
            Toast.makeText(this, "Last name is required", Toast.LENGTH_SHORT).show();
        }  else if (TextUtils.isEmpty(phone)) {
            pendingSave = false;
            Toast.makeText(this, "Phone number is required", Toast.LENGTH_SHORT).show();
        } else {
            // Spaces, dashes and parentheses are removed before the prefix and the length check.
            phone =
                phone
                    .replaceAll(" ", "")
                    .replaceAll("-", "")
                    .replaceAll("\\(", "")
                    .replaceAll("\\)", "")
            ;

            // Prefix the country code to 10-digit numbers
            if (phone.length() == 10 && !phone.substring(0, 1).equals("1"))
                phone = "1" + phone;

            // For example, "(234) 567-8901" becomes "2345678901", then "12345678901", and passes;
            // "1234567890" keeps 10 digits because it starts with 1, and is rejected.
            if(phone.length() < 11) {
                pendingSave = false;
                Toast.makeText(this, "Invalid phone number", Toast.LENGTH_SHORT).show();
            } else {
                // The normalized number is written back to the field, because later requests read
                // the phone from the field, not from this variable.
                phoneEdit.setText(phone);

                // Pre-check phone number
                boolean phoneExist = false;

                if (hasPhone) {
                    // Editing the user's own existing number checks only the contact list.
                    if (contactIndex == 0) {
                        if (contactList != null) {
                            for (PPCallCenterContactsModel contact : contactList) {
                                if (contact.getPhone() != null && contact.getPhone().equals(phone)) {
                                    phoneExist = true;
                                }
                            }
                        }
                    } else {
                        if (contactIndex != 0) {
                            // A list contact may not reuse the user's number; that match is never
                            // cleared.
                            if (userInfo.getPhone() != null && userInfo.getPhone().equals(phone)) {
                                phoneExist = true;
                            }

                            if (!phoneExist) {
                                for (PPCallCenterContactsModel contact : contactList) {
                                    if (contact.getPhone() != null && contact.getPhone().equals(phone)) {
                                        phoneExist = true;
                                    }
                                }

                                // A match against the contact's own current number is allowed, so
                                // saving an unchanged number passes.
                                if (phoneExist) {
                                    if (selectedContact.getPhone() != null && selectedContact.getPhone().equals(phone)) {
                                        phoneExist = false;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A record without a phone is checked against both the user's number and every
                    // list entry.
                    if (userInfo.getPhone() != null && userInfo.getPhone().equals(phone)) {
                        phoneExist = true;
                    }

                    if (!phoneExist) {
                        if (contactList != null) {
                            for (PPCallCenterContactsModel contact : contactList) {
                                if (contact.getPhone() != null && contact.getPhone().equals(phone)) {
                                    phoneExist = true;
                                }
                            }
                        }
                    }
                }

                // A duplicate shows a toast but leaves pendingSave as it was.
                if (phoneExist) {
                    Toast.makeText(this, "Phone number is already in the list", Toast.LENGTH_SHORT).show();
                } else {
                    // Index 0 updates the user; other indexes rewrite the whole contact list. The
                    // progress dialog is closed by navigateNext or onRequestFailure.
                    if (contactIndex == 0)
                        saveUserInformation();
                    else
                        saveCallCenterContacts(false);

                    if (CommonDialogs.isProgressShowing())
                        CommonDialogs.hideProgressDialog();

                    CommonDialogs.showProgressDialog(this, false);
                }
            }
        }
    }

    /**
     * Copies the field text into the model being edited, so later comparisons and subscriber calls
     * use the saved values.
     */
    private void
        updateModelFromFields()
    {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();

        // Update
        if (contactIndex == 0) {
            userInfo.setFirstName(firstName);
            userInfo.setLastName(lastName);
            userInfo.setPhone(phone);

            if(isSetup) {
                // During setup, the first step also stores the last name in the shared
                // add-contacts state reset in onCreate.
                AddContactsState.getInstance().setLastName(lastName);
            }
        } else {
            selectedContact.setFirstName(firstName);
            selectedContact.setLastName(lastName);
            selectedContact.setPhone(phone);
        }
    }

    private void
        createSubscriber()
    {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();

        // Builds {"subscriber":{"phone","firstName","lastName","categories":["0"]}} from the
        // fields and sends it as a subscriber update.
        JSONObject newSubscriberJSON = new JSONObject();
        JSONObject subscriberJSON = new JSONObject();
        JSONArray categories = new JSONArray();

        subscriberJSON.put("phone", phone);
        subscriberJSON.put("firstName", firstName);
        subscriberJSON.put("lastName", lastName);
        categories.add(String.valueOf(0));
        subscriberJSON.put("categories", categories);
        newSubscriberJSON.put("subscriber", subscriberJSON);

        subscriberController.updateSmsSubscriber(TAG, newSubscriberJSON);
    }

    /**
     * Hands the phone to the subscriber manager's remove request.
     */
    private void
        addSubscriberByPhone(String phone)
    {
        subscriberController.removeSmsSubscriber(TAG, phone);
    }

    private void
        saveUserInformation()
    {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();

        JSONObject userInformationJSON = new JSONObject();

        try {
            userInformationJSON.put("firstName", firstName);
            userInformationJSON.put("lastName", lastName);
            userInformationJSON.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sends only the JSON; the two null arguments are passed through to updateUser as they
        // are.
        userController.updateUser(TAG, null, null, userInformationJSON);
    }

    /**
     * Rebuilds the full contact list, putting the field values at position contactIndex - 1 and
     * copying the other entries from contactList.
     */
    private void
        saveCallCenterContacts(boolean delete)
    {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();

        JSONArray contactJsonArray = new JSONArray();
        JSONObject callCenterInfoJsonObj = new JSONObject();

        if(contactList != null && !contactList.isEmpty()) {
            int size = contactList.size();
            // Deleting drops the last entry; for example, with three entries at index 2, the array
            // holds entry 0 and the field values, and entry 2 is omitted.
            if(delete) size -= 1;

            for (int i=0; i<size; i++) {
                try {
                    JSONObject contactJsonObj = new JSONObject();
                    // For example, with two entries at index 1, entry 0 is replaced by the field
                    // values and entry 1 is kept.
                    if (i+1 == contactIndex) {
                        contactJsonObj.put("firstName", firstName);
                        contactJsonObj.put("lastName", lastName);
                        contactJsonObj.put("phone", phone);
                        contactJsonArray.add(contactJsonObj);
                    } else {
                        contactJsonObj.put("firstName", contactList.get(i).getFirstName());
                        contactJsonObj.put("lastName", contactList.get(i).getLastName());
                        contactJsonObj.put("phone", contactList.get(i).getPhone());
                        contactJsonArray.add(contactJsonObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(!delete) {
                // A new slot is appended; for example, with one entry at index 2, the loop copies
                // entry 0, and then the fields become entry 1.
                if (contactIndex > contactList.size()) {
                    JSONObject contactJsonObj = new JSONObject();
                    contactJsonObj.put("firstName", firstName);
                    contactJsonObj.put("lastName", lastName);
                    contactJsonObj.put("phone", phone);
                    contactJsonArray.add(contactJsonObj);
                }
            }

            callCenterInfoJsonObj.put("contacts", contactJsonArray);
        } else {
            JSONObject contactJsonObj = new JSONObject();
            contactJsonObj.put("firstName", firstName);
            contactJsonObj.put("lastName", lastName);
            contactJsonObj.put("phone", phone);
            contactJsonArray.add(contactJsonObj);
            callCenterInfoJsonObj.put("contacts", contactJsonArray);
        }

        callCenterController.updateCallCenter(TAG, callCenterInfoJsonObj);
    }

    private void
        updateOobeMarker()
    {
        // Sends the step's marker (3, 4 or 6) only when the stored step hasn't reached it; for
        // example, at index 1 with step 3 it sends 4, but with step 5 it goes straight to
        // navigateNext.
        int step = AppConfig.getInstance().getPrefs().getSetupStep();

        if(contactIndex == 2) {
            if(step <= 4) {
                oobeController.updateUserProperty(TAG, "user-proSecurity.OOBEMarker", String.valueOf(6));
            } else {
                navigateNext();
            }
        } else if(contactIndex == 0) {
            if(step <= 2) {
                oobeController.updateUserProperty(TAG, "user-proSecurity.OOBEMarker", String.valueOf(3));
            } else {
                navigateNext();
            }
        } else {
            if(step <= 3) {
                oobeController.updateUserProperty(TAG, "user-proSecurity.OOBEMarker", String.valueOf(4));
            } else {
                navigateNext();
            }
        }
    }

    private void
        navigateNext()
    {
        Intent intent;

        if (CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();

        // A save confirmed from the back dialog, or any save outside setup, returns to the
        // previous screen.
        if(pendingSave || !isSetup) {
            finish();
        } else {
            // Setup advances 0 to 1 to 2 and then to the verbal password screen, starting each
            // without finishing this one.
            if(contactIndex == 0) {
                intent = new Intent(this, PPMonitorContactActivity.class);
                intent.putExtra("PLACE_KEY_IS_SETUP", true);
                intent.putExtra("PLACE_KEY_INDEX_CONTACT", 1);
                startActivity(intent);

            } else if(contactIndex == 1) {
                intent = new Intent(this, PPMonitorContactActivity.class);
                intent.putExtra("PLACE_KEY_IS_SETUP", true);
                intent.putExtra("PLACE_KEY_INDEX_CONTACT", 2);
                startActivity(intent);
            } else {
                intent = new Intent(this, PPMonitorVerbalPwdActivity.class);
                intent.putExtra("PLACE_KEY_IS_SETUP", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Compares the trimmed-of-null field text with the loaded model; with no model, any non-empty
     * field counts as a change.
     */
    private boolean
        hasUnsavedChanges()
    {
        boolean hasChanges = false;

        String fName = firstNameEdit.getText().toString();
        String lName = lastNameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();

        fName = nullToEmpty(fName);
        lName = nullToEmpty(lName);
        phone = nullToEmpty(phone);

        if(contactIndex == 0) {
            if(userInfo == null) {
                if(  !TextUtils.isEmpty(fName)
                  || !TextUtils.isEmpty(lName)
                  || !TextUtils.isEmpty(phone))
                {
                    hasChanges = true;
                }
            } else {
                String cfName = nullToEmpty(userInfo.getFirstName());
                String clName = nullToEmpty(userInfo.getLastName());
                String cPhone = nullToEmpty(userInfo.getPhone());

                if(  !cfName.equals(fName)
                  || !clName.equals(lName)
                  || !cPhone.equals(phone))
                {
                    hasChanges = true;
                }
            }
        } else {
            if(selectedContact == null) {
                if(  !TextUtils.isEmpty(fName)
                  || !TextUtils.isEmpty(lName)
                  || !TextUtils.isEmpty(phone))
                {
                    hasChanges = true;
                }
            } else {
                String cfName = nullToEmpty(selectedContact.getFirstName());
                String clName = nullToEmpty(selectedContact.getLastName());
                String cPhone = nullToEmpty(selectedContact.getPhone());


                if(  !cfName.equals(fName)
                  || !clName.equals(lName)
                  || !cPhone.equals(phone))
                {
                    hasChanges = true;
                }
            }
        }

        return hasChanges;
    }

    /**
     * Lets missing model values compare equal to empty fields.
     */
    private String
        nullToEmpty(String s)
    {
        return s == null ? "" : s;
    }

    private void
        showSaveChangesDialog()
    {
        // Confirm saves and, when that save succeeds, finishes through navigateNext; cancel
        // discards the edits and finishes.
        DialogHelper.showConfirmDialog(this,
                R.string.place_monitor_save_change,
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void
                        onConfirm()
                    {
                        pendingSave = true;
                        saveContact();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
    }

    private void
        hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        // Hiding needs a focused view's window token; without focus there is nothing to hide.
        if(focused == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    // endregion
}
