/*
 * Adds one contact to the call center's contact list, or changes one, and then saves the full
 * list. onCreate fills the three fields from the extras and remembers the incoming phone as the
 * key of the contact being edited. It also lists the device's contacts; tapping one only
 * overwrites the fields. onAddContactSaveClicked normalizes and checks the phone, rebuilds the
 * whole list from CallCenterManager's stored contacts, and sends it. The reply reaches
 * onRequestSuccess or onRequestFailure through the handler, which is registered only between
 * onResume and onPause.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.device.CallCenterManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPCallCenterContactsModel;
import com.ixrovik.virtuoso.models.PPContactModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a call center contact, or edits the one whose "firstName", "lastName" and "phonenum" extras
 * it gets, typed in or picked from the phone's contacts. The whole contact list is saved (137), and
 * the screen closes with result 3205.
 */
public class PPProSecurityAddContactsActivity extends Activity implements ResponseListener {

    private static final String TAG = PPProSecurityAddContactsActivity.class.getSimpleName();

    /**
     * Shared manager; it holds the stored call center used to rebuild the list and sends the
     * update.
     */
    private final CallCenterManager callCenterManager = CallCenterManager.getInstance();
    /**
     * Routes the manager's replies to this activity's onRequestSuccess and onRequestFailure.
     */
    private final ResponseHandler requestHandler = new ResponseHandler(this);

    private EditText firstNameEdit, lastNameEdit, phoneEdit;
    /**
     * Null when adding. When editing, it is the phone as it was passed in, used to find the stored
     * contact to replace even if the user has changed the number.
     */
    private String originalPhone;
    private List<PPContactModel> phoneContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pro_security_add_contacts);

        firstNameEdit = (EditText) findViewById(R.id.et_first_name);
        lastNameEdit = (EditText) findViewById(R.id.et_last_name);
        phoneEdit = (EditText) findViewById(R.id.et_phone_number);

        originalPhone = getIntent().getStringExtra("phonenum");
        firstNameEdit.setText(getIntent().getStringExtra("firstName"));
        lastNameEdit.setText(getIntent().getStringExtra("lastName"));
        phoneEdit.setText(originalPhone);

        // The rows are built in the order of phoneContacts, so a clicked position indexes that
        // list directly.
        phoneContacts = AddContactsState.getInstance().getContacts(false);
        List<String> rows = new ArrayList<>();
        for (PPContactModel contact : phoneContacts) {
            rows.add(contact.sName + "\n" + contact.sPhone);
        }
        ListView contactsList = (ListView) findViewById(R.id.lv_contacts);
        contactsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PPContactModel contact = phoneContacts.get(position);
                firstNameEdit.setText(contact.sFirstName);
                lastNameEdit.setText(contact.sLastName);
                phoneEdit.setText(contact.sPhone);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        callCenterManager.registerHandler(requestHandler, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        callCenterManager.unregisterHandler(TAG);
    }

    @Override
    public void onBackPressed() {
        setResult(3205);
        finish();
    }

    /**
     * Click handler named by the layout; like back, it closes with 3205 without saving anything.
     */
    public void onAddContactBackClicked(View view) {
        onBackPressed();
    }

    public void onAddContactSaveClicked(View view) {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        // Spaces, parentheses and hyphens are removed, so "(555) 123-4567" becomes "5551234567";
        // other characters such as "+" or "." remain.
        String phone = phoneEdit.getText().toString().replaceAll("[ ()-]", "");

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.security_add_contact_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        // A 10-character number not starting with 1 gets a leading 1, so "5551234567" becomes
        // "15551234567". A 10-character number that already starts with 1 is left as it is and
        // then fails the length check.
        if (phone.length() == 10 && !phone.startsWith("1")) {
            phone = "1" + phone;
        }
        // Anything shorter than 11 characters is refused at this point; longer numbers are not
        // limited.
        if (phone.length() < 11) {
            Toast.makeText(this, R.string.security_add_contact_invalid_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // The stored contacts are sent back in order, the edited one replaced, a new one appended.
        JSONArray contacts = new JSONArray();
        boolean replaced = false;
        for (PPCallCenterContactsModel stored : callCenterManager.getCallCenter().getCallCenterContactsModelArrayList()) {
            // Matching uses the original phone, and only the first stored contact with that phone
            // is replaced; later contacts with the same phone are sent unchanged.
            boolean edited = !replaced && originalPhone != null && originalPhone.equals(stored.getPhone());
            replaced |= edited;
            contacts.add(contactJson(edited ? firstName : stored.getFirstName(), edited ? lastName : stored.getLastName(), edited ? phone : stored.getPhone()));
        }
        // With no match, either because this is a new contact or because the original phone is no
        // longer stored, the entry is appended.
        if (!replaced) {
            contacts.add(contactJson(firstName, lastName, phone));
        }

        JSONObject callCenter = new JSONObject();
        callCenter.put("contacts", contacts);
        // The stored contacts are sent again together with the change, so the request carries the
        // full list.
        callCenterManager.updateCallCenter(TAG, callCenter);
        CommonDialogs.showProgressDialog(this, false);
    }

    private JSONObject contactJson(String firstName, String lastName, String phone) {
        JSONObject contact = new JSONObject();
        contact.put("firstName", firstName);
        contact.put("lastName", lastName);
        contact.put("phone", phone);
        return contact;
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        // Only reply 137 closes the screen. Other successful replies leave it open and leave the
        // progress dialog as it is.
        if (reqid == 137) {
            CommonDialogs.hideProgressDialog();
            setResult(3205);
            finish();
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // On any failure the screen stays open with the typed values so the user can save again;
        // the result's text is shown when there is one.
        CommonDialogs.hideProgressDialog();
        if (result != null) {
            Toast.makeText(this, result.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
