/*
 * Shows the user's monitor call tree: an optional row for the user plus up to two call-center
 * contact rows, each opening the contact screen for slot 0, 1 or 2. onResume registers one handler
 * with both the user session and the call-center manager, requests the user profile and shows a
 * progress dialog. A response with code 136 rebuilds all rows from the cached user information and
 * call-center model; code 140 triggers a call-center request. Swipe-to-refresh repeats the profile
 * request. Failures clear the spinner and dialog and toast the failure result. The add button
 * picks the first open slot from the row count and userRowAdded.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.widget.PPMonitorRowView;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.device.CallCenterManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPCallCenterContactsModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationUserModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;

public class PPMonitorCallTreeActivity extends Activity implements ResponseListener {

    private static final String TAG = PPMonitorCallTreeActivity.class.getSimpleName();
    private TextView iconView;
    /**
     * This session supplies the user's profile and the flag that adds a caller label to the user
     * row.
     */
    private UserSession contactManager = UserSession.getInstance();
    private CallCenterManager callCenterManager = CallCenterManager.getInstance();
    private LinearLayout contactsLayout;
    private ResponseHandler handler = new ResponseHandler(this);
    private SwipeRefreshLayout refreshLayout;
    /**
     * True when the last rebuild added the user row; the add button reads it to decide whether
     * slot 0 is free.
     */
    private boolean userRowAdded;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call_tree);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_monitor_calltree_layout);
        contactsLayout = (LinearLayout) findViewById(R.id.ll_contacts);
        iconView = (TextView) findViewById(R.id.iv_image_thumbnail);
        iconView.setTypeface(PPApp.iconTypeface);
        iconView.setText("\uea72");
        // A swipe repeats the profile request made in onResume; stopRefreshing clears the spinner
        // when a response or failure arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                contactManager.requestUserProfile(TAG, null, null);
                requestData();
            }
        });
        // Clears the shared contact state on creation; addUserRow later stores the user's last
        // name in it.
        AddContactsState.getInstance().reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same handler and tag serve both managers, so responses from either land in
        // onRequestSuccess; onPause removes both.
        contactManager.registerHandler(handler, TAG);
        callCenterManager.registerHandler(handler, TAG);
        contactManager.requestUserProfile(TAG, null, null);
        requestData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        contactManager.unregisterHandler(TAG);
        callCenterManager.unregisterHandler(TAG);
    }

    public void onMonitorCallTreeBackClicked(View view) {
        finish();
    }

    /**
     * The current child count, and whether the user row is shown, picks the slot to open next:
     * 0 is the user slot, 1 and 2 are call-center slots. At 3 or more, only the limit dialog is shown.
     */
    public void onMonitorCallTreeAddClicked(View view) {
        int count = contactsLayout.getChildCount();
        if (count >= 3) {
            DialogHelper.showTitledMessageDialog(this, R.string.place_monitor_limit_reached, R.string.place_monitor_limit_reached_message, null);
        }
        // Example: two call-center rows but no user row give count 2 and userRowAdded false, so
        // slot 0 opens; with the user row and one call-center row, count 2 opens slot 2.
        if (count == 0 || (count < 3 && !userRowAdded)) {
            openContact(0);
        } else if (count == 1) {
            openContact(1);
        } else if (count == 2) {
            openContact(2);
        }
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch (reqid) {

            // The user row goes in first on purpose, so the child count right after addUserRow
            // tells whether it was added.
            case 136:
                // #1 Throw out previous content
                contactsLayout.removeAllViews();
                addUserRow();
                userRowAdded = contactsLayout.getChildCount() > 0;
                addCallCenterRows();
                stopRefreshing();
                break;

            // The call-center data fetched here appears only when the next 136 response rebuilds
            // the rows.
            case 140:
                callCenterManager.requestCallCenter(TAG);
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // The failure result travels as the message's obj; when present, its string is shown as a
        // toast.
        Message msg = handler.obtainMessage(reqid, arg1, arg2, result);
        stopRefreshing();
        if (msg.obj != null) {
            String sMsg = msg.obj.toString();
            if (sMsg != null) {
                Toast.makeText(this, sMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void addUserRow() {
        PPUserInformationUserModel userModel = contactManager.getUserInformation();
        // No user row is added without a profile, or when the first name is empty or the literal
        // text "null".
        if (userModel != null && !TextUtils.isEmpty(userModel.getFirstName()) && !userModel.getFirstName().equals("null")) {
            String name = userDisplayName(userModel);
            PPMonitorRowView rowView = new PPMonitorRowView(this);
            rowView.initRow();
            rowView.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
            rowView.setNameAndPhone(name, userModel.getPhone());
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContact(0);
                }
            });
            contactsLayout.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Keeps the user's last name in the shared contact state read elsewhere in the
            // add-contact flow.
            AddContactsState.getInstance().setLastName(userModel.getLastName());
        }
    }

    private void addCallCenterRows() {
        PPCallCenterModel model = callCenterManager.getCallCenter();
        if (model != null) {
            ArrayList<PPCallCenterContactsModel> contacts = model.getCallCenterContactsModelArrayList();
            if (contacts != null && !contacts.isEmpty()) {
                int size = contacts.size();
                // #2 Add callCenter data
                final PPCallCenterContactsModel firstContact = contacts.get(0);
                String secondName = contactDisplayName(1, firstContact);

                PPMonitorRowView rowView = new PPMonitorRowView(this);
                rowView.initRow();
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContact(1);
                    }
                });

                rowView.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
                rowView.setNameAndPhone(secondName, firstContact.getPhone());
                contactsLayout.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                if (size > 1) {
                    PPCallCenterContactsModel secondContact = contacts.get(1);
                    // A null second entry is skipped, leaving only the user and first call-center
                    // rows.
                    if (secondContact != null) {
                        String thirdName = contactDisplayName(2, secondContact);
                        PPMonitorRowView thirdRowView = new PPMonitorRowView(this);
                        thirdRowView.initRow();
                        thirdRowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openContact(2);
                            }
                        });
                        thirdRowView.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
                        thirdRowView.setNameAndPhone(thirdName, secondContact.getPhone());
                        contactsLayout.addView(thirdRowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        }
    }

    /**
     * An empty or "null" last name becomes empty text, so a first name alone yields "First " with
     * a trailing space. With the service flag set, the first-caller label and " - " come before
     * the name.
     */
    private String userDisplayName(PPUserInformationUserModel contact) {
        String lastName = contact.getLastName();
        if (TextUtils.isEmpty(lastName) || lastName.equals("null")) {
            lastName = "";
        }

        String contactName;
        if (contactManager.hasFplService()) {
            String callStr = getResources().getString(R.string.place_monitor_first_caller);
            contactName = String.format("%s - %s %s", callStr, contact.getFirstName(), lastName);
        } else {
            contactName = String.format("%s %s", contact.getFirstName(), lastName);
        }
        return contactName;
    }

    /**
     * Index 1 takes the second-caller label and index 2 the third; any other index keeps the
     * first-caller label. The last name is used as returned.
     */
    private String contactDisplayName(int index, PPCallCenterContactsModel contact) {
        String callStr = getResources().getString(R.string.place_monitor_first_caller);
        if (index == 1) {
            callStr = getResources().getString(R.string.place_monitor_second_caller);
        } else if (index == 2) {
            callStr = getResources().getString(R.string.place_monitor_third_caller);
        }
        String contactName = String.format("%s - %s %s", callStr, contact.getFirstName(), contact.getLastName());
        return contactName;
    }

    /**
     * Handles only the dialog: any open one is hidden before a new one is shown, so only one
     * shows; the requests themselves come from the callers.
     */
    private void requestData() {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        CommonDialogs.showProgressDialog(this, false);
    }

    /**
     * Runs after each rebuild and failure so neither the swipe spinner nor the progress dialog
     * stays up once loading ends.
     */
    private void stopRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
    }

    /**
     * The contact screen receives the slot as an integer extra: 0 for the user, 1 and 2 for the
     * call-center contacts.
     */
    private void openContact(int index) {
        Intent intent = new Intent(this, PPMonitorContactActivity.class);
        intent.putExtra("PLACE_KEY_INDEX_CONTACT", index);
        startActivity(intent);
    }
}
