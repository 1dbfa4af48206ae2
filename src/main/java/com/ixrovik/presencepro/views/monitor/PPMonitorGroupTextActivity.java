/*
 * Lists SMS alert subscribers in two groups, those who receive all alerts and the rest, and lets
 * the user add a recipient or open an existing one. Each resume and each pull to refresh asks
 * ServiceManager for subscribers and shows a progress dialog. Any success rebuilds both groups
 * from the manager's subscriber list, and any failure hides loading and toasts the message. The
 * handler is registered only between onResume and onPause. The add buttons open
 * PPMonitorRecipientActivity with type 0 or 1 unless the two groups already hold ten child views.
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
import com.ixrovik.virtuoso.device.ServiceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPSMSSubscriberModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class PPMonitorGroupTextActivity extends Activity implements ResponseListener {
    private static final String TAG = PPMonitorGroupTextActivity.class.getSimpleName();
    private LinearLayout allAlertsLayout;
    private TextView allThumbnailIcon;
    private LinearLayout emergencyAlertsLayout;
    private TextView emergencyThumbnailIcon;
    private SwipeRefreshLayout refreshLayout;

    private ServiceManager smsManager = ServiceManager.getInstance();
    private ResponseHandler responseHandler = new ResponseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_group_text);

        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_monitor_grouptext_layout);
        this.allAlertsLayout = (LinearLayout) findViewById(R.id.ll_all_alerts);
        this.allThumbnailIcon = (TextView) findViewById(R.id.iv_all_thumbnail);
        this.allThumbnailIcon.setTypeface(PPApp.iconTypeface);
        this.allThumbnailIcon.setText("\uea72");
        this.emergencyAlertsLayout = (LinearLayout) findViewById(R.id.ll_emergency_alerts);
        this.emergencyThumbnailIcon = (TextView) findViewById(R.id.iv_emergency_thumbnail);
        this.emergencyThumbnailIcon.setTypeface(PPApp.iconTypeface);
        this.emergencyThumbnailIcon.setText("\uea72");

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                smsManager.requestSubscribers(TAG, (ArrayList<Integer>) null);
                // The request is sent first and the dialog shown after it; showLoading dismisses
                // any dialog already up, so only one is visible.
                showLoading();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        smsManager.registerHandler(responseHandler, TAG);

        smsManager.requestSubscribers(TAG, (ArrayList<Integer>) null);
        showLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();

        smsManager.unregisterHandler(TAG);
    }

    public void onMonitorSMSBackClicked(View paramView) {
        finish();
    }

    public void onMonitorAllAlertAddClicked(View view) {
        // The limit counts child views, and populateAlerts adds a row plus a divider for each
        // subscriber, so each subscriber counts twice. With four subscribers there are 8 children
        // and adding still opens; with five there are 10 and the limit dialog appears instead.
        if (allAlertsLayout.getChildCount() + emergencyAlertsLayout.getChildCount() < 10) {
            Intent i = new Intent(PPMonitorGroupTextActivity.this, PPMonitorRecipientActivity.class);
            i.putExtra("PLACE_KEY_TYPE_RECIPIENT", 0);
            // Coming back to this screen runs onResume, which requests subscribers again and
            // rebuilds both groups.
            startActivityForResult(i, 4129);
        } else {
            DialogHelper.showTitledMessageDialog(this, R.string.place_monitor_limit_reached,
                    R.string.place_monitor_group_text_limit_reached_message, null);
        }
    }

    public void onMonitorEmergencyAddClicked(View view) {
        if (allAlertsLayout.getChildCount() + emergencyAlertsLayout.getChildCount() < 10) {
            Intent i = new Intent(PPMonitorGroupTextActivity.this, PPMonitorRecipientActivity.class);
            i.putExtra("PLACE_KEY_TYPE_RECIPIENT", 1);
            startActivityForResult(i, 4129);
        } else {
            DialogHelper.showTitledMessageDialog(this, R.string.place_monitor_limit_reached,
                    R.string.place_monitor_group_text_limit_reached_message, null);
        }
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object msg, String requestId) {
        // Every success, whatever its reqid, rebuilds the lists from the manager's current
        // subscriber data.
        populateAlerts();
        hideLoading();
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object msg, String requestId) {
        // The response is wrapped in a Message only to read its obj; a null obj stops here after
        // loading has been hidden.
        Message m = responseHandler.obtainMessage(reqid, arg1, arg2, msg);
        hideLoading();
        if (m.obj == null)
            return;
        String sMsg = m.obj.toString();
        // A duration of 0 is Toast.LENGTH_SHORT.
        if (sMsg != null)
            Toast.makeText(this, sMsg, 0).show();
    }

    private void populateAlerts() {
        // One params object, 1 pixel wide and 2 pixels high, is shared by every divider in both
        // groups.
        LinearLayout.LayoutParams divideLp = new LinearLayout.LayoutParams(1, 2);
        List<PPSMSSubscriberModel> models = smsManager.getSmsSubscribers();

        // Both groups are emptied before refilling, so rebuilding after each response does not
        // duplicate rows. A null or empty list leaves both groups empty.
        allAlertsLayout.removeAllViews();
        emergencyAlertsLayout.removeAllViews();

        if (models != null && !models.isEmpty()) {
            for (int i = 0; i < models.size(); i++) {
                final PPSMSSubscriberModel model = models.get(i);
                // Subscribers with no categories are skipped and appear in neither group.
                if (model.categories == null || model.categories.isEmpty()) {
                    continue;
                }

                PPMonitorRowView view = createRowView(model);

                View dividor = new View(this);

                // Category 0 means the subscriber receives all alerts
                if (model.categories.contains(0)) {
                    allAlertsLayout.addView(view);
                    allAlertsLayout.addView(dividor, divideLp);
                } else {
                    emergencyAlertsLayout.addView(view);
                    emergencyAlertsLayout.addView(dividor, divideLp);
                }
            }
        }
    }

    private PPMonitorRowView createRowView(final PPSMSSubscriberModel model) {
        PPMonitorRowView view = new PPMonitorRowView(this);
        view.initRow();
        view.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
        // Only status 2 gets an information label on the row.
        if (model.status == 2)
            view.setInformation("Opted out");
        String lastName = model.lastName;
        // A missing last name or the literal text null is shown blank. For example, first name Ann
        // with lastName "null" displays as "Ann " with a trailing space.
        if (TextUtils.isEmpty(model.lastName) || model.lastName.equals("null")) {
            lastName = "";
        }

        view.setNameAndPhone(String.format("%s %s", model.firstName, lastName), model.phone);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PPMonitorGroupTextActivity.this, PPMonitorRecipientActivity.class);
                // The row's group type is sent as 0 when its categories contain 0 and as 1
                // otherwise. The raw lastName is sent, not the blanked display value, and the
                // screen is started without a request code.
                i.putExtra("PLACE_KEY_TYPE_RECIPIENT", model.categories.contains(0) ? 0 : 1);
                i.putExtra("PLACE_KEY_FIRST_NAME_RECIPIENT", model.firstName);
                i.putExtra("PLACE_KEY_LAST_NAME_RECIPIENT", model.lastName);
                i.putExtra("PLACE_KEY_PHONE_RECIPIENT", model.phone);
                i.putExtra("PLACE_KEY_CATEGORIES_RECIPIENT", model.categories);

                startActivity(i);
            }
        });

        return view;
    }

    /**
     * Always dismisses a dialog that is already showing before showing a new one, so back-to-back
     * requests leave exactly one dialog.
     */
    private void showLoading() {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        CommonDialogs.showProgressDialog(PPMonitorGroupTextActivity.this, false);
    }

    private void hideLoading() {
        // Clears both the pull-to-refresh spinner and the dialog, since a load can be started from
        // either path.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
    }
}
