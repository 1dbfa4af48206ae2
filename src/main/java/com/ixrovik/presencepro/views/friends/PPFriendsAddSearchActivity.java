/*
 * Lets the user type an email, look it up on the server and collect addresses into an invite list
 * that is sent in one request. Each text change that forms a valid address either asks
 * FriendsManager for the matching user and shows a prospect row, or, for the user's own address, a
 * cached friend or an address already listed, hides that row and shows a toast. Ticking the
 * prospect checkbox moves the address into the InviteAdapter and clears the field, and the done
 * buttons send the whole list through inviteFriends. Server replies reach onRequestSuccess and
 * onRequestFailure through the ResponseHandler registered in onResume and unregistered in onPause.
 * A successful add-friends reply after a found user triggers a friend list reload, and that reload
 * opens the friend's info screen.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapter.InviteAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class PPFriendsAddSearchActivity extends Activity implements ResponseListener {
    private static final String TAG = PPFriendsAddSearchActivity.class.getSimpleName();

    /**
     * Wraps this activity as the listener, and is the one handler registered with both UserSession
     * and FriendsManager under TAG.
     */
    private final ResponseHandler serverListener = new ResponseHandler(this);
    private UserSession userSession = UserSession.getInstance();
    private FriendsManager friendManager = FriendsManager.getInstance();

    private EditText emailField = null;
    private RelativeLayout clearLayout = null;
    private TextView prospectHeader = null;
    private RelativeLayout prospectLayout = null;
    private CheckBox prospectCheckBox = null;
    private TextView prospectEmailText = null;
    private TextView statusText = null;
    private ListView inviteList = null;
    public TextView inviteHeader = null;
    public Button doneButton2 = null;
    public Button doneButton = null;
    private Context context;

    private InviteAdapter inviteAdapter = null;

    /**
     * Set from the lookup reply (295) and cleared when that lookup fails; on add-friends success a
     * non-null value chooses a friend list reload over finishing, and the reload handler reads its
     * email.
     */
    private PPFriendsInfoModel foundUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.friends_add_search);

        context = this;

        initViews();
    }


    /**
     * Initializes view components, performs view component onclick listener registration.
     */
    public void initViews() {
        emailField = (EditText)findViewById(R.id.et_search);
        clearLayout = (RelativeLayout)findViewById(R.id.layout_cancel);
        clearLayout.setVisibility(View.GONE);

        prospectHeader = (TextView)findViewById(R.id.tv_prospect_header);
        prospectLayout = (RelativeLayout)findViewById(R.id.rl_prospect);
        prospectCheckBox = (CheckBox)findViewById(R.id.cb_prospect);
        prospectEmailText = (TextView)findViewById(R.id.tv_email);
        statusText = (TextView)findViewById(R.id.tv_status);

        inviteHeader = (TextView)findViewById(R.id.tv_invite_header);
        inviteList = (ListView)findViewById(R.id.lv_invites);

        doneButton = (Button)findViewById(R.id.btn_done);
        // The footer holds the second done button; it is inflated without a parent and attached
        // below the invite rows.
        View footer = getLayoutInflater().inflate(R.layout.friends_add_done_footer, null);
        inviteList.addFooterView(footer);
        doneButton2 = (Button)findViewById(R.id.btn_done2);

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s != null && s.length() != 0) {
                    clearLayout.setVisibility(View.VISIBLE);
                } else {
                    clearLayout.setVisibility(View.GONE);
                }

                // This runs on every keystroke; the checks and the lookup below run only once the
                // whole text matches the email pattern.
                if(isValidEmail(s)) {
                    final String email = emailField.getText().toString().trim();

                    // isNewInvitee returns true for addresses that must not be offered, so the
                    // lookup is sent only when it returns false.
                    if(!isNewInvitee(email)) {

                        // Get the user info matching that email from the server
                        friendManager.requestFriendByEmail(TAG, email);

                        // The prospect row is shown at once with the typed address; the 295 reply
                        // later only toggles the status text.
                        prospectEmailText.setText(email);
                        prospectHeader.setVisibility(View.VISIBLE);
                        prospectLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Hide the invitation view for an address that can't be invited
                        prospectHeader.setVisibility(View.GONE);
                        prospectLayout.setVisibility(View.GONE);

                        String sMsg;
                        // An email equal to the stored user name gets the "yourself" message;
                        // every other rejected address (the session email, a cached friend or one
                        // already listed) gets the "already added" message.
                        if(email != null && email.equals(PPApp.dataStore.getUserName()))
                            sMsg = getString(R.string.friends_search_user_yourself);
                        else
                            sMsg = getString(R.string.friends_search_user_already_added);
                        Toast bread = Toast.makeText(context, sMsg, Toast.LENGTH_SHORT);
                        bread.setGravity(Gravity.CENTER, 0, 0);
                        // A text toast has no view of its own from API 30 on, so its message view is made here.
                        LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.addView(new TextView(context));
                        ((TextView) linearLayout.getChildAt(0)).setText(sMsg);
                        bread.setView(linearLayout);
                        linearLayout.setBackgroundResource(R.drawable.bg_round_light_rect_ns);
                        TextView messageTextView = (TextView)linearLayout.getChildAt(0);
                        messageTextView.setGravity(Gravity.CENTER);
                        messageTextView.setTextColor(Color.WHITE);
                        messageTextView.setTextSize(25f);
                        bread.show();
                    }
                } else {
                    // Hide the invitation view if the text in the email field isn't an email
                    prospectHeader.setVisibility(View.GONE);
                    prospectLayout.setVisibility(View.GONE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearLayout.setOnClickListener(clickListener);
        prospectHeader.setOnClickListener(clickListener);
        prospectCheckBox.setOnClickListener(clickListener);
        doneButton2.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);

        inviteAdapter = new InviteAdapter(context, R.layout.friends_add_search_row);

        inviteList.setAdapter(inviteAdapter);
    }

    /**
     * Click listener for the button and layout clicks
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        /**
         * Determines which view was clicked using the View object passed in, performs
         * an action based on that
         *
         * @param v - The view being clicked
         */
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btn_done:
                    // Only when the label equals button_done, which the checkbox case sets, does a
                    // click send invites; any other label just finishes the screen.
                    if(doneButton.getText().toString().equals(getString(R.string.button_done))) {
                        submitInvites();
                    } else {
                        finish();
                    }
                    break;

                case R.id.btn_done2:
                    // submitInvites itself finishes the screen when the invite list is empty.
                    submitInvites();
                    break;

                case R.id.cb_prospect:
                    // Add the email to the invite list
                    inviteAdapter.add(prospectEmailText.getText().toString().trim());

                    inviteAdapter.notifyDataSetChanged();

                    inviteHeader.setVisibility(View.VISIBLE);
                    // Unchecking right away lets the checkbox act as a one-shot add action for the
                    // next prospect.
                    prospectCheckBox.setChecked(false);
                    prospectLayout.setVisibility(View.GONE);

                    doneButton.setText(R.string.button_done);
                    doneButton2.setVisibility(View.VISIBLE);

                    // Clearing the field fires onTextChanged with empty text, which hides the
                    // clear control; isValidEmail then fails, so the prospect views stay hidden.
                    emailField.setText("");
                    break;

                case R.id.layout_cancel:
                    emailField.setText("");
                    prospectHeader.setVisibility(View.GONE);
                    prospectLayout.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns true when the email must not be offered: it equals the session user's email, matches
     * a cached friend, or is already in the invite list by exact, case-sensitive equals. Returns
     * false only when none applies, for example for an address not yet listed and unknown to the
     * friend cache.
     */
    private boolean isNewInvitee(String email) {
        // Do not invite our self
        if(userSession.getUserInfo().sUserEmail != null &&
                userSession.getUserInfo().sUserEmail.equals(email)) {
            return true;
        }

        // Do not invite anyone already in our cached friend info
        PPFriendsInfoModel fim = friendManager.getFriendByEmail(email);
        if(fim != null) {
            return true;
        } else {
            // Do not add a duplicate invitation to invite list
            int count = inviteAdapter.getCount();
            String sEmail;
            // Linear scan over the adapter rows; since rows are added only through the checkbox
            // after this check, a duplicate is caught before it is added.
            for(int idx=0; idx<count; idx++) {
                sEmail = inviteAdapter.getItem(idx);
                if(sEmail.equals(email)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks to see if an email is valid, or empty.
     *
     * @param target - The email to be checked
     *
     * @return - Returns true of false depending on if the email is valid or not
     */
    public static final boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty covers both null and zero length, so the matcher never receives null.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // matches() requires the whole sequence to fit Patterns.EMAIL_ADDRESS, so surrounding
            // spaces make it fail.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private void submitInvites() {
        // With rows pending, all addresses go out in one inviteFriends request and the screen
        // stays open for the 290 reply; with none, the screen just finishes.
        int iCount = inviteAdapter.getCount();
        if(iCount > 0) {
            // Build the array of email address to be invited
            List<String> emailList = new ArrayList<String>(iCount);
            for (int idx = 0; idx < iCount; idx++) {
                emailList.add(inviteAdapter.getItem(idx));
            }

            friendManager.inviteFriends(TAG, emailList);
        } else {
            finish();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register this class to receive the expected REST API callbacks
        userSession.registerHandler(serverListener, TAG);
        // Both managers deliver to the same handler under TAG, and onPause unregisters both with
        // that same tag.
        friendManager.registerHandler(serverListener, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the REST API callback handler
        userSession.unregisterHandler(TAG);
        friendManager.unregisterHandler(TAG);
    }


    /**
     * Handles successful server responses.
     */
    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch(reqid) {
            case 295: // REQ_GET_USER_BY_EMAIL
                AppLogger.logError(TAG, "REQ_GET_USER_BY_EMAIL SUCCESS");

                // The lookup result is read from the manager, not from the result parameter.
                foundUser = friendManager.getSearchResult();

                // The status line appears only for a found user whose email is verified.
                if(foundUser.isEmailVerified()) {
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setVisibility(View.GONE);
                }
                break;

            case 290: // REQ_POST_ADD_FRIENDS
                AppLogger.logError(TAG, "REQ_POST_ADD_FRIENDS SUCCESS");

                // After a successful add, the pending list, its header and the footer button are
                // cleared so the next search starts empty.
                inviteAdapter.clear();

                inviteHeader.setVisibility(View.GONE);
                doneButton2.setVisibility(View.GONE);

                // A user found by the last lookup leads to a friend list reload (291), whose
                // success opens that friend's info screen; with no found user the screen closes.
                if(foundUser != null)
                    // Request the data for the new friend that was just added
                    friendManager.requestFriendList(TAG, "false");
                else
                    finish();
                break;

            case 291: // REQ_GET_FRIENDS
                AppLogger.logError(TAG, "REQ_GET_FRIENDS SUCCESS");

                // Uses the email of the user from the last successful lookup to open the info
                // screen for that friend.
                Intent intent = new Intent(context, PPFriendInfoActivity.class);
                intent.putExtra("email", foundUser.getEmail());
                context.startActivity(intent);
                break;

            default:
                AppLogger.logError(TAG, "Unknown message in FRIENDS INFO server communications handler.");
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        switch(reqid) {
            case 295: // REQ_GET_USER_BY_EMAIL
                statusText.setVisibility(View.GONE);
                // Clearing the found user makes a later add-friends success finish the screen
                // instead of reloading friends.
                foundUser = null;
                AppLogger.logError(TAG, "REQ_GET_USER_BY_EMAIL ERROR");
                break;

            case 290: // REQ_POST_ADD_FRIENDS
                AppLogger.logError(TAG, "REQ_POST_ADD_FRIENDS ERROR");
                // Nothing is reset here, so the invite list stays in place and the done buttons
                // can send it again.
                break;

            case 291: // REQ_GET_FRIENDS
                AppLogger.logError(TAG, "REQ_GET_FRIENDS ERROR");
                break;

            default:
                AppLogger.logError(TAG, "Unknown message in FRIENDS INFO server communications handler.");
                break;
        }
    }

};
