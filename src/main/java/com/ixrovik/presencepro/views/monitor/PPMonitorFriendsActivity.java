/*
 * Shows the user's friend list with an add-friends button in the header and a continue button in
 * the footer, and reloads the list from the server on resume and on pull to refresh. Responses
 * from FriendsManager and SettingsManager reach onRequestSuccess and onRequestFailure through a
 * single ResponseHandler. That handler is registered under TAG in onResume and removed in onPause.
 * The PLACE_KEY_IS_SETUP extra puts the screen into setup mode: it registers with PresenceManager,
 * and continuing opens PPMonitorInputCodeActivity instead of just finishing.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.adapter.FriendsListAdapter2;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.friends.PPFriendsAddContactsActivity;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPMonitorFriendsActivity extends Activity implements ResponseListener {
    private static final String TAG = PPMonitorFriendsActivity.class.getSimpleName();
    @BindView(R.id.sr_friends)
    SwipeRefreshLayout m_svLayout;
    @BindView(R.id.lv_friends)
    ListView m_lvFriends;

    private FriendsListAdapter2 friendsAdapter;
    private FriendsManager requestManager = FriendsManager.getInstance();
    private SettingsManager eventManager = SettingsManager.getInstance();
    private PresenceManager placeManager = PresenceManager.getInstance();
    /**
     * One handler serves both managers, so onRequestSuccess must tell their responses apart by
     * reqid.
     */
    private ResponseHandler responseHandler = new ResponseHandler(this);

    private boolean isSetup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_monitor_friends);

        // Must follow setContentView so the annotated list and refresh layout can be found in the
        // inflated layout.
        ButterKnife.bind(this);

        // Defaults to false when the extra is absent, so a plain launch simply finishes when setup
        // would otherwise continue.
        isSetup = getIntent().getBooleanExtra("PLACE_KEY_IS_SETUP", false);
        if (isSetup) {
            placeManager.registerActivity(this);
        }

        // Header and footer are inflated without a parent because the list attaches them itself.
        // Both are added before showFriends sets the adapter.
        View headerView = LayoutInflater.from(this).inflate(R.layout.monitor_friends_list_header, null);
        View footerView = LayoutInflater.from(this).inflate(R.layout.permission_device_list_footer, null);

        Button btnAddFriends = headerView.findViewById(R.id.btn_friends_add);
        btnAddFriends.setOnClickListener(clickListener);

        Button btnContinue = footerView.findViewById(R.id.btn_permission_continue);
        btnContinue.setOnClickListener(clickListener);

        m_lvFriends.addHeaderView(headerView);
        m_lvFriends.addFooterView(footerView);

        m_svLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFriends();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Handlers are registered before the reload is sent, and they stay registered only until
        // onPause.
        requestManager.registerHandler(responseHandler, TAG);
        eventManager.registerHandler(responseHandler, TAG);

        loadFriends();
    }

    @Override
    protected void onPause() {
        super.onPause();

        requestManager.unregisterHandler(TAG);
        eventManager.unregisterHandler(TAG);
    }

    public void onMonitorFriendsBackClicked(View view) {
        finish();
    }

    private void loadFriends() {
        // load friends from a server
        if (!CommonDialogs.isProgressShowing()) {
            CommonDialogs.showProgressDialog(this, false);
        }
        requestManager.requestFriendList(TAG, "false");
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object msg, String requestId) {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        // Only two reqids are handled; any other success just dismisses the progress dialog. 203
        // stores setup step 8 and then continues setup. 291 stops a running pull refresh and
        // redraws the list.
        switch (reqid) {
            case 203:
                AppConfig.getInstance().getPrefs().setSetupStep(8);
                continueSetup();
                break;
            case 291:
                if (m_svLayout.isRefreshing()) {
                    m_svLayout.setRefreshing(false);
                }
                showFriends();
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object msg, String requestId) {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        // Failure only stops the spinners. The list keeps what it showed before, and no message is
        // shown.
        if (m_svLayout.isRefreshing()) {
            m_svLayout.setRefreshing(false);
        }
    }

    private void showFriends() {
        // The adapter is created and attached on the first successful load; later loads ask it to
        // reload instead of replacing it.
        if (friendsAdapter == null) {
            friendsAdapter = new FriendsListAdapter2(this);
            m_lvFriends.setAdapter(friendsAdapter);
        } else {
            friendsAdapter.reloadFriends();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_permission_continue:
                    // oobe - update the OOBE marker before continuing
                    if (AppConfig.getInstance().getPrefs().getSetupStep() == 5) {
                        // This branch sends the marker value 8 and does not call continueSetup
                        // itself.
                        eventManager.updateUserProperty(TAG, "user-proSecurity.OOBEMarker", String.valueOf(8));
                    } else {
                        continueSetup();
                    }
                    break;
                case R.id.btn_friends_add:
                    // Marks the shared add-contacts state as active before the contact picker
                    // opens.
                    AddContactsState.getInstance().setActive(true);
                    // goto contact list
                    Intent intent = new Intent(PPMonitorFriendsActivity.this, PPFriendsAddContactsActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * In setup mode it passes the setup flag on together with input-code value 1 and keeps this
     * screen in the back stack; otherwise it closes this screen.
     */
    private void continueSetup() {
        if (isSetup) {
            Intent intent = new Intent(PPMonitorFriendsActivity.this, PPMonitorInputCodeActivity.class);
            intent.putExtra("PLACE_KEY_INPUT_CODE", 1);
            intent.putExtra("PLACE_KEY_IS_SETUP", true);
            startActivity(intent);
        } else {
            finish();
        }
    }
}
