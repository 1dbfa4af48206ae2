/*
 * Shows the mode-related rule groups and lets the user open one or add a rule. Loading is a
 * two-step chain: requestRules asks the device manager for the device list, a success with id 151
 * then asks the RuleManager for rules, and a success with id 234 clears the request flags and
 * rebuilds the list. showRuleGroups keeps only the non-empty groups "05", "04" and "06", and the
 * nested adapter shows them sorted by key through the shared sortedGroupKeys array. Both managers
 * deliver results through one ResponseHandler that is registered in onResume and unregistered in
 * onPause. The requestPending and refreshRequested flags are shared by refresh, requestRules and
 * both callbacks.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.RuleManager;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the mode-related rule groups.
 */
public class PPEditRulesInModeActivity extends Activity implements ResponseListener {

    /**
     * Used as the registration key for both managers' handlers and as the tag sent with each
     * request.
     */
    private static final String TAG = PPEditRulesInModeActivity.class.getSimpleName();

    private View ruleHeader = null;
    private Button addRuleButton = null;
    private Button backButton = null;
    private ListView rulesListView = null;
    private View listHeaderView = null;
    private Context context = null;
    private TextView titleView = null;

    private RuleGroupAdapter adapter = null;

    private SwipeRefreshLayout refreshLayout;

    // Rules
    private List<PPRuleModel> rules = null;
    /**
     * Group key to rules, taken from the RuleManager each time the rules result arrives.
     */
    private Map<String, List<PPRuleModel>> ruleGroups = null;

    /**
     * Written by the adapter constructor, not by this class. Item position n maps to
     * sortedGroupKeys[n], so a new adapter replaces the order used by getItem and getView.
     */
    private String[] sortedGroupKeys;

    /**
     * Despite the names, ruleManager is the device manager that supplies the device list,
     * descriptions and icons, while modeManager is the RuleManager that supplies the rules.
     */
    private final PPDeviceManager ruleManager = PPDeviceManager.getInstance();
    private final RuleManager modeManager = RuleManager.getInstance();

    /**
     * Wraps this activity so that results from both managers reach onRequestSuccess and
     * onRequestFailure.
     */
    private final ResponseHandler responseListener = new ResponseHandler(this);

    /**
     * Both flags are cleared when the rules result (234) arrives or a request fails.
     */
    private boolean requestPending = false;
    /**
     * Set only by refresh, just before it calls requestRules, which then takes the branch that
     * does not set requestPending.
     */
    private boolean refreshRequested = false;


    @Override
    public void onResume() {
        super.onResume();

        // Register to get device updated messages
        ruleManager.registerHandler(responseListener, TAG);
        // Both managers get the same handler under the same TAG, and onPause removes both by that
        // TAG.
        modeManager.registerHandler(responseListener, TAG);
    }

    @Override
    public void onPause() {
        super.onPause();

        ruleManager.unregisterHandler(TAG);
        modeManager.unregisterHandler(TAG);
    }

    /**
     * The swipe spinner is turned on and off within this call, so it does not stay visible while
     * the request runs; the only progress shown meanwhile is the dialog opened by requestRules.
     */
    private void refresh() {
        // Start refresh animation to show it to the user
        refreshLayout.setRefreshing(true);

        // Refresh the Device List
        if (!requestPending) {
            // Setting the flag first makes requestRules show the progress dialog and request
            // devices without marking requestPending.
            refreshRequested = true;
            requestRules();
        }

        // Stop refresh for now. This will be changed when response is received and we have the device list
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_list);

        // Kept for the dialogs, inflater and intents created in the listeners.
        context = this;

        initViews();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_rulelist_layout);

        // Setup refresh listener which triggers new data loading
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs every time the activity becomes visible, so returning from rule creation or a rule
        // list reloads the groups. On a first launch with a network, initViews has already sent
        // the same device request.
        requestRules();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.btn_rule_left1);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(clickListener);

        ruleHeader = findViewById(R.id.rule_header);
        ruleHeader.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.tv_rule_title);
        titleView.setText(R.string.title_mode_rules);

        rulesListView = (ListView) findViewById(R.id.lv_rules_list);

        listHeaderView = getLayoutInflater().inflate(R.layout.rules_list_header, null, false);
        // Guards against adding a second header. The header also shifts list positions by one,
        // which the item click listener allows for.
        if (rulesListView.getHeaderViewsCount() == 0) {
            rulesListView.addHeaderView(listHeaderView);
        }

        addRuleButton = (Button) findViewById(R.id.btn_add_rule);

        // Set listener for item click
        rulesListView.setOnItemClickListener(itemClickListener);

        // Set the add-rule button
        addRuleButton.setVisibility(View.VISIBLE);
        addRuleButton.setOnClickListener(clickListener);

        // With no network, only error dialog 4 is shown here; onStart still calls requestRules
        // afterwards.
        if (!VirtuosoUtils.isNetworkAvailable()) {
            // Virtuoso is not initialized yet
            CommonDialogs.showErrorDialog(context, 4);
        } else {
            // Already initialized: send the request right away
            requestRules();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Both branches show the progress dialog and start step one of the chain, the device list
     * request. The dialog is hidden only by the 234 success or by any failure.
     */
    private void requestRules() {
        if (refreshRequested) {
            CommonDialogs.showProgressDialog(context, false);
            ruleManager.requestDevices(TAG);
        } else if (ruleManager != null) {
            requestPending = true;

            CommonDialogs.showProgressDialog(context, false);

            // Get the device list first
            ruleManager.requestDevices(TAG);
        }
    }

    /**
     * Step two of the chain, called only after the device list succeeds (151). Its answer arrives
     * as result 234.
     */
    private void requestDeviceInfo() {
        // Fetch the rules from the backend
        modeManager.requestRules(TAG, true);
    }

    /**
     * Builds a fresh map from only the three mode groups, so any other key in the rules map is
     * never listed. The adapter sorts the keys, so insertion order does not matter. For example,
     * 04 with 2 rules, 05 empty and 06 with 1 rule gives two rows, 04 then 06.
     */
    private void showRuleGroups() {
        this.rules = this.modeManager.getRules();
        this.ruleGroups = this.modeManager.getRulesMap();

        Map<String, List<PPRuleModel>> eventRuleGroup = new HashMap<String, List<PPRuleModel>>(); // make new HashMap for <string, list>
        List<PPRuleModel> rules05 = this.ruleGroups.get("05"); // when change mode
        if (rules05 != null && rules05.size() > 0) {
            eventRuleGroup.put("05", rules05); // put the mode changes
        }

        List<PPRuleModel> rules04 = this.ruleGroups.get("04"); // You in mode
        if (rules04 != null && rules04.size() > 0) {
            eventRuleGroup.put("04", rules04); // put the You in mode
        }

        List<PPRuleModel> rules06 = this.ruleGroups.get("06"); // Set in mode
        if (rules06 != null && rules06.size() > 0) {
            eventRuleGroup.put("06", rules06); // put the Set in mode
        }

        // A new adapter is created for each rules result, and its constructor rewrites
        // sortedGroupKeys before the list is rebound.
        this.adapter = new RuleGroupAdapter(eventRuleGroup, context);
        this.rulesListView.setAdapter(this.adapter);
        this.rulesListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

        // Cleared for every successful result, whatever its id.
        RuleManager.loadingInProgress = false;

        switch (reqid) {
            // The progress dialog stays open across this step because the rules request follows
            // immediately.
            case 151: // REQ_GET_DEVICE_LIST
                requestDeviceInfo();
                AppLogger.logDebug("PPDeviceListActivity", "REQ_DEVICE_INFO RES_SUCCESS");
                break;

            case 234: // REQ_GET_RULES
                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }

                // Clearing both flags lets the next swipe send a new request.
                requestPending = false;
                refreshRequested = false;

                // Stop the refreshing animation
                refreshLayout.setRefreshing(false);

                modeManager.setLoading(false);
                // Rules are available. Display rule groups
                showRuleGroups();
                break;

            // Rule attribute updates are only logged; the list is not reloaded.
            case 233: // REQ_PUT_UPDATE_RULE_ATTRIBUTE
                AppLogger.logError(TAG, "REQ_PUT_UPDATE_RULE_ATTRIBUTE SUCCESS");
                break;

            default:
                break;
        }

    }

    /**
     * Hides the progress dialog, clears the request flags and logs. No retry is made.
     */
    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        requestPending = false;
        refreshRequested = false;

        // Either step failing ends the chain. Ids other than 151 and 234 only clear the flags and
        // hide the dialog.
        switch (reqid) {
            case 151: // REQ_GET_DEVICE_LIST
                AppLogger.logError(TAG, "REQ_GET_DEVICE_LIST FAILED");
                break;

            case 234: // REQ_GET_RULES
                AppLogger.logError(TAG, "REQ_GET_RULES FAILED");
                break;

            default:
                break;
        }
    }


    /**
     * Maps the fixed keys 01 to 06 to string resources. Any other key is treated as a device key,
     * and its description from the device manager is formatted into the rules_for string. This
     * activity passes only 04, 05 or 06.
     */
    private String getGroupTitle(String deviceDesc) {
        String string;

        if (deviceDesc.equals("01")) {
            //returns string resource for 'When time is'
            string = getResources().getString(R.string.when_time_is);
        } else if (deviceDesc.equals("05")) {
            //returns string resource for 'When you change modes'
            string = getResources().getString(R.string.when_change_mode);
        } else if (deviceDesc.equals("02")) {
            //returns string resource for 'Text your phone when'
            string = getResources().getString(R.string.text_your_phone);
        } else if (deviceDesc.equals("03")) {
            //returns string resource for 'Send email when'
            string = getResources().getString(R.string.send_email_when);
        } else if (deviceDesc.equals("06") ) {
            //returns string resource for 'Set your Mode'
            string = getResources().getString(R.string.set_your_mode);
        } else if (deviceDesc.equals("04")) {
            //returns string resource for 'when you 're in mode '
            string = getResources().getString(R.string.you_in_mode);
        } else {
            //returns string resource for 'Rules For'
            String rulesFor = getResources().getString(R.string.rules_for);
            string = String.format(rulesFor, ruleManager.getDeviceDescription(deviceDesc));
        }

        return string;
    }


    /**
     * Row views are cached in the row's tag so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView iconView = null;
        public TextView nameView = null;
        public TextView countView = null;
    }

    /**
     * Lists one row per group, ordered by sorted key. The position, the key in sortedGroupKeys and
     * the group in the map stay aligned because the map is not changed after construction.
     */
    private class RuleGroupAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private Map<String, List<PPRuleModel>> ruleGroups = null;

        public RuleGroupAdapter(Map<String, List<PPRuleModel>> ruleGroups, Context context) {
            this.ruleGroups = ruleGroups;
            this.inflater = LayoutInflater.from(context);

            // String sort of two-digit keys matches numeric order, so "04" comes before "05" and
            // "06".
            sortedGroupKeys = ruleGroups.keySet().toArray
                    (new String[ruleGroups.size()]);

            Arrays.sort(sortedGroupKeys);
        }

        @Override
        public int getCount() {
            // Equals sortedGroupKeys.length because both come from the same key set.
            return ruleGroups.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the group key, which the item click listener passes on to the next activity.
            return sortedGroupKeys[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener uses the item, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String key = sortedGroupKeys[position];

            ViewHolder viewHolder;

            // The icon typeface is set only when a row is inflated, since recycled rows keep it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rules_list_row, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.iconView = (TextView) convertView.findViewById(R.id.iv_rule_icon);
                viewHolder.iconView.setTypeface(PPApp.iconTypeface);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_rule_name);
                viewHolder.countView = (TextView) convertView.findViewById(R.id.tv_rule_count);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String ruleString = getGroupTitle(key);
            viewHolder.nameView.setText(ruleString);

            // Exactly one rule uses the singular resource and any other count the plural, so 3
            // rules show as "3 " plus rules_count. Groups here always hold at least one rule.
            if (ruleGroups.get(sortedGroupKeys[position]).size() == 1) {
                viewHolder.countView.setText((ruleGroups.get(sortedGroupKeys[position]).size()) + " " + getResources().getString(R.string.rule_count));
            } else {
                viewHolder.countView.setText((ruleGroups.get(sortedGroupKeys[position]).size()) + " " + getResources().getString(R.string.rules_count));
            }

            // Groups 04, 05 and 06 share one glyph. Keys outside the fixed set take their glyph
            // from the device manager.
            if (key.equals("01")) {
                viewHolder.iconView.setText("\uea63");
            }
            else if (key.equals("05") || key.equals("06") || key.equals("04")) {
                viewHolder.iconView.setText("\uea40");
            }
            else if (key.equals("02")){
                viewHolder.iconView.setText("\uea46");
            }
            else if (key.equals("03")){
                viewHolder.iconView.setText("\uea3c");
            }
            else {
                String iconStr = ruleManager.getDeviceIconUnicode(key);
                viewHolder.iconView.setText(iconStr);
            }

            // Set the background for the list of rules
            RelativeLayout rlBackground = (RelativeLayout) convertView.findViewById(R.id.rl_row_layout);

            // The background is set on every bind because recycled rows keep the previous one.
            // With 3 rows, position 0 gets the top-rounded background, 1 the plain one and 2 the
            // bottom-rounded one; a single row is rounded at both ends.
            if(position == (getCount() - 1)){
                if(getCount() == 1){
                    // Only one row in the list. Change the background
                    rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                } else {
                    // Last row. Change the background of this row to curved bottom
                    rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
                }
            } else if(position == 0 && (getCount() > 1)){
                // First row. Change the background of this row to curved top
                rlBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            } else {
                // Default non-curved background
                rlBackground.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
            }

            return convertView;
        }
    }


    /**
     * Shared by the back and add-rule buttons and dispatched by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = null;
            switch (v.getId()) {

                case R.id.btn_rule_left1:
                    // Back-navigation
                    finish();
                    break;

                // After creation finishes, onStart reloads the groups.
                case R.id.btn_add_rule:
                    // Rule creation

                    intent = new Intent(context, PPRuleCreateActivity.class);
                    startActivity(intent);

                    break;

                default:
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Because a header was added, parent.getAdapter() is the header-wrapping adapter. The
            // header at position 0 has a null item, so tapping it returns early, and position 1
            // maps to the first group.
            String key = (String) parent.getAdapter().getItem(position);
            if (key == null) {
                return;
            }
            // Store the selected item information to pass to the next activity
            Intent intent = new Intent(context, PPRuleListActivity.class);
            Bundle bundle = new Bundle();
            // The next activity reads the group key as RULE_SELECTED_ITEM_ID inside the
            // RULE_BUNDLE extra.
            bundle.putString("RULE_SELECTED_ITEM_ID", key);
            intent.putExtra("RULE_BUNDLE", bundle);

            startActivity(intent);
        }
    };
}
