/*
 * Lists devices in rows that let the user turn an access on or off. Loading runs in three steps
 * through AppAccessManager: requestDevices, then requestAppInstance when request 900 succeeds,
 * then loadAppInstance when request 901 succeeds, after which the adapter is built or reloaded. A
 * row toggle changes the row's model at once and sends updateAccess. A success of 902 redraws the
 * list, and a failure of 902 reloads everything.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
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
import com.ixrovik.presencepro.adapter.DevicePermissionAdapter;
import com.ixrovik.presencepro.appaccess.AppAccessManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.appinfo.PPAppAccessesModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPMonitorPermissionActivity extends Activity implements
        DevicePermissionAdapter.PermissionChangeListener,
        ResponseListener {

    private static final String TAG = PPMonitorPermissionActivity.class.getSimpleName();

    @BindView(R.id.lv_devices) ListView m_lvDevices;
    @BindView(R.id.sr_devices) SwipeRefreshLayout m_svLayout;
    private DevicePermissionAdapter adapter;

    private AppAccessManager permissionManager = AppAccessManager.getInstance();
    private ResponseHandler responseHandler = new ResponseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_monitor_permissions);

        ButterKnife.bind(this);

        // Inflated with no parent. The footer holds the continue button, which only closes the
        // screen.
        View listHeader = LayoutInflater.from(this).inflate(R.layout.permission_device_list_header, null);
        View listFooter = LayoutInflater.from(this).inflate(R.layout.permission_device_list_footer, null);

        Button btnContinue = (Button) listFooter.findViewById(R.id.btn_permission_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Header and footer are added here, before updateAdapter sets any adapter.
        m_lvDevices.addHeaderView(listHeader);
        m_lvDevices.addFooterView(listFooter);

        m_svLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the swipe spinner at once, since loadDevices shows a progress dialog.
                m_svLayout.setRefreshing(false);
                loadDevices();
            }
        });

        loadDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests tagged with TAG deliver their responses to this screen from here on.
        permissionManager.registerHandler(responseHandler, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Requests tagged with TAG are cancelled when the screen leaves the foreground.
        permissionManager.cancelRequest(TAG);
    }

    public void onMonitorPermissionsBackClicked(View view) {
        finish();
    }

    /**
     * ************************* ResponseListener Params *****************************
     */

    @Override
    public void onRequestSuccess(int reqid, int status, int errorCode, Object result, String tag) {
        switch (reqid) {
            case 901:
                // Loads the fetched data into the manager before the adapter reads it.
                permissionManager.loadAppInstance();

                updateAdapter();
                hideLoading();
                m_svLayout.setRefreshing(false);
                break;

            case 900:
                permissionManager.requestAppInstance(TAG);
                break;

            case 902:
                if (adapter != null) adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int status, int errorCode, Object result, String tag) {
        // Any failure hides the progress dialog.
        hideLoading();

        // A failed access update reloads the devices so the rows show the saved server state.
        if (reqid == 902) loadDevices();
    }

    private void showLoading() {
        if (CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();

        CommonDialogs.showProgressDialog(this, false);
    }

    private void hideLoading() {
        CommonDialogs.hideProgressDialog();
    }

    private void loadDevices() {
        showLoading();

        permissionManager.requestDevices(TAG);
    }

    /**
     * ************************** PermissionChangeListener ***************************
     */

    @Override
    public void onPermissionChanged(int position, boolean allow, PPAppAccessesModel accessModel) {
        // Updates the row's model before the server answers, so the list already shows the new
        // state.
        adapter.getAccess(position).hasAccess = allow;

        permissionManager.updateAccess(TAG, accessModel, allow);
    }

    private void updateAdapter() {
        // The first load creates the adapter and sets this activity as its listener. Later loads
        // only reload its data.
        if (adapter == null) {
            adapter = new DevicePermissionAdapter(this);
            adapter.setListener(this);

            m_lvDevices.setAdapter(adapter);
        } else {
            adapter.reloadAccesses();
        }
    }
}
