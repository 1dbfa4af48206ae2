/*
 * Shows the rules stored for one device, or for one fixed rule category, as a list in which each
 * row can be switched on or off. Rules come from the shared RuleManager cache, or from a new
 * request when the cache is stale, the user pulls to refresh, or the screen was opened from a
 * device page. Replies arrive through onRequestSuccess and onRequestFailure, and only while the
 * activity is resumed. populateList sorts the cached rules and hands them to the inner adapter.
 * The adapter may insert condition and action header rows. Tapping a row, or the add button, opens
 * the rule editor for users who are owner or admin; when the editor returns OK, the list reloads.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.helpers.RuleParameterUtils;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.presencepro.views.store.PPStoreActivity;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.RuleManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleAndModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as the ResponseListener behind callbackHandler, so replies to requests sent under TAG
 * come back to the two callback methods here.
 */
public class PPRuleListActivity extends Activity implements ResponseListener {
    private View ruleHeader = null;
    private Button addRuleButton = null;
    private Button backButton = null;
    private ListView rulesListView = null;
    private View listHeaderView = null;
    private Context context = null;
    private TextView titleView = null;
    private LinearLayout backgroundLayout;

    /**
     * Shared scratch value that getView resets and fills for each row it draws; it carries nothing
     * from one row to the next.
     */
    private String iconText = null;
    private boolean fromDevicePage = false;
    private boolean scheduleMode = false;

    private RuleListAdapter adapter = null;

    /**
     * Record of the most recent toggle sent to the server, so that a failed update can flip that
     * adapter row back to its old state.
     */
    private int pendingPosition = 0;
    private boolean pendingEnable = true;
    /**
     * Set only when a status update fails.
     */
    private boolean updateFailed = false;

    private boolean loadPending = false;
    private boolean refreshRequested = false;

    /**
     * rules holds the sorted list from the rule manager's cache. adapterRules is a copy of it,
     * with header placeholder rules added, and is rebuilt each time the adapter builds its rows.
     */
    private List<PPRuleModel> rules = null;
    private List<PPRuleModel> adapterRules = null;

    /**
     * Registered in onResume and removed in onPause, so replies are only delivered while this
     * screen is in the foreground.
     */
    private final ResponseHandler callbackHandler = new ResponseHandler(this);
    private String deviceId = null;
    private int deviceCategory = 0;
    private List<PPDeviceInfoModel> devices = null;
    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
    private final RuleManager ruleManager = RuleManager.getInstance();

    private SwipeRefreshLayout refreshLayout;

    // common tag for enabling or disabling callback.
    private static final String TAG = PPRuleListActivity.class.getSimpleName();

    /**
     * Views of one row: header rows fill only separatorView, while rule rows fill the icon, name,
     * count and toggle views.
     */
    public class RuleRowHolder {
        public TextView iconView = null;
        public TextView nameView = null;
        public TextView countView = null;
        public ToggleButton toggleView = null;
        public TextView extraView = null;
        public TextView separatorView = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from another activity reloads the list; this uses the cache unless a refresh
        // condition in loadRules is met.
        loadRules();
    };

    @Override
    public void onResume() {
        super.onResume();
        deviceManager.registerHandler(callbackHandler, TAG);
        ruleManager.registerHandler(callbackHandler, TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        deviceManager.unregisterHandler(TAG);
        ruleManager.unregisterHandler(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.rules_list);
        this.context = this;
        initViews();
    }

    /**
     * Pull-to-refresh handler: it forces a server fetch by setting refreshRequested, unless
     * loadPending is set, in which case no new load starts.
     */
    private void refreshRules() {
        refreshLayout.setRefreshing(true);
        if (!loadPending) {
            refreshRequested = true;
            loadRules();

        }
        // The spinner is cleared as soon as the request is sent; the progress dialog shown by
        // loadRules signals the load instead, and the success reply clears the spinner again.
        refreshLayout.setRefreshing(false);
    }

    private void initViews() {
        ruleHeader = findViewById(R.id.rule_header);
        ruleHeader.setVisibility(View.VISIBLE);
        backButton = (Button) ruleHeader.findViewById(R.id.btn_rule_left1);
        rulesListView = (ListView) findViewById(R.id.lv_rules_list);
        listHeaderView = getLayoutInflater().inflate(R.layout.rules_list_header, null, false);
        titleView = (TextView) findViewById(R.id.tv_rule_title);
        // Prevents the same header view from being added twice to the ListView.
        if (rulesListView.getHeaderViewsCount() == 0)
            rulesListView.addHeaderView(listHeaderView);
        rulesListView.setVisibility(View.VISIBLE);
        addRuleButton = (Button) findViewById(R.id.btn_add_rule);

        try {
            // Every extra is read from the nested RULE_BUNDLE. If DEVICE_CATEGORY is missing or
            // not a number, parseInt throws. deviceId has already been set by then, but
            // deviceCategory stays 0 and fromDevicePage and scheduleMode stay false, because they
            // are read after the failing line.
            Bundle bundle = this.getIntent().getBundleExtra("RULE_BUNDLE");
            if (bundle != null) {
                deviceId = bundle.getString("RULE_SELECTED_ITEM_ID");
                String deviceCategory = bundle.getString("DEVICE_CATEGORY");
                this.deviceCategory = Integer.parseInt(deviceCategory);
                fromDevicePage = bundle.getBoolean("IS_FROM_DEVICE_PAGE", false);
                scheduleMode = bundle.getBoolean("SCHEDULE", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // deviceId is used as a key here even if no bundle supplied it.
        setTitleForKey(deviceId);
        rulesListView.setOnItemClickListener(itemClickListener);
        addRuleButton.setVisibility(View.VISIBLE);
        addRuleButton.setOnClickListener(buttonClickListener);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(buttonClickListener);
        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
        // When developer mode is on, the background is tinted so that this mode is visible on
        // screen.
        if (PPApp.dataStore.isDeveloperMode()) {
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }

        // Intialize refresh layout
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_rulelist_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshRules();
            }
        });
        // First load; later loads come from onRestart, pull-to-refresh, editor results and
        // device-info replies.
        loadRules();
    }

    /**
     * A handful of two-digit keys each pick a fixed title. Any other key is treated as a device
     * id, and that device's description is placed into the rules_for format string.
     */
    private void setTitleForKey(String key) {
        if (key.equals("05")) {
            titleView.setText(R.string.rules_modes);
        } else if (key.equals("01")) {
            titleView.setText(R.string.schedule_rules);
        } else if (key.equals("02")) {
            titleView.setText(R.string.rule_text);
        } else if (key.equals("03")) {
            titleView.setText(R.string.rule_email);
        } else if (key.equals("06")) {
            titleView.setText(R.string.rule_set);
        } else if (key.equals("04")) {
            titleView.setText(R.string.rule_am);
        } else {
            String rulesFor = getResources().getString(R.string.rules_for);
            String title = String.format(rulesFor, deviceManager.getDeviceDescription(key));
            titleView.setText(title);
        }
    }

    // this will populate list.
    protected void loadRules() {
        // needsRefresh is a static flag shared through RuleManager. It is set after a successful
        // status update and cleared on every successful reply here. Screens opened from a device
        // page fetch every time.
        if (RuleManager.needsRefresh || refreshRequested || fromDevicePage) {
            // The progress dialog is shown only when none is already up, so overlapping loads do
            // not stack dialogs.
            if (!CommonDialogs.isProgressShowing())
                CommonDialogs.showProgressDialog(context, false);
            ruleManager.requestRules(TAG, true);
        } else
            populateList();
    }

    /**
     * ruleStatus uses 1 for enabled and 2 for disabled, the same codes setItemStatus writes and
     * getView reads.
     */
    protected void setRuleStatus(int ruleStatus, PPRuleModel rule, int position) {
        pendingPosition = position;

        int ruleId = rule.getId();
        pendingEnable = ruleStatus == 1 ? true : false;

        // The dialog stays up until either callback hides it, which blocks further taps while the
        // update is in flight.
        CommonDialogs.showProgressDialog(this, false);
        ruleManager.updateRuleStatus(TAG, ruleId, ruleStatus);
    }

    private void populateList() {
        // The device list is cached here, but this class does not read it anywhere else.
        devices = deviceManager.getDevices();

        // The rules map is keyed by the same string passed in as RULE_SELECTED_ITEM_ID; a key with
        // no entry gives an empty list.
        rules = (List<PPRuleModel>) ruleManager.getRulesMap().get(deviceId);
        if (rules == null)
            rules = new ArrayList<PPRuleModel>();

        // Keys shorter than four characters, such as the two-digit category keys, get the
        // trigger-text order. Any longer key is taken as a device id and gets the priority order,
        // which places rules that use that device first.
        if (deviceId.length() < 4 && rules.size() > 1)
            Collections.sort(rules, new RuleTriggerComparator());
        else
            Collections.sort(rules, new RuleStatusComparator());

        // The adapter is created once and then rebuilt in place, so the ListView keeps the same
        // adapter object.
        if (adapter == null) {
            adapter = new RuleListAdapter(rules, context);
            rulesListView.setAdapter(adapter);
        } else {
            adapter.updateItems(rules);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 3208 is the request code used for both creating and editing a rule, so a
                // successful return from either one reloads the list.
                case 3208:
                    loadRules();
                    break;
                default:
                    break;
            }
        }
    }

    // common onResponse for all the requests. add case to
    // handle specific request as per requirement.
    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        // Every successful reply clears the shared stale flag. The status-update case below sets
        // it again, so the next loadRules fetches from the server.
        RuleManager.needsRefresh = false;
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        switch (reqid) {
            // The rules reply: it clears the load flags, passes the schedule setting from the
            // intent to the rule manager, and then rebuilds the list from the freshly filled
            // cache.
            case 234:
                loadPending = false;
                refreshRequested = false;
                refreshLayout.setRefreshing(false);
                if (scheduleMode)
                    ruleManager.setScheduleMode(true);
                else
                    ruleManager.setScheduleMode(false);
                populateList();
                break;

            // A device-info reply reloads the rules, because the titles and icons depend on device
            // data.
            case 151:
                loadRules();
                AppLogger.logDebug("PPDeviceListActivity", "REQ_DEVICE_INFO RES_SUCCESS");
                break;

            case 233:
                // After a status change the cached rules are marked stale, so the next load
                // fetches them again instead of using the cache.
                RuleManager.needsRefresh = true;
                AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_RULE_ATTRIBUTE SUCCESS");
                break;

            default:
                break;
        }

    }

    // common onResult for all the request. add case to
    // handle specific request as per requirement.
    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        switch (reqid) {
            case 234:
                AppLogger.logError(TAG, "REQ_GET_RULES FAILED");
                break;
            case 233:
                updateFailed = true;
                // The toggle was flipped before the request was sent, so a failure resets the
                // pending row to the opposite of the requested state and redraws the list.
                adapter.setItemStatus(pendingPosition, !pendingEnable);
                AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_RULE_ATTRIBUTE FAILED");
                break;
            case 151:
                AppLogger.logError(TAG, "REQ_GET_DEVICE_LIST FAILED");
                break;
            default:
                break;
        }
    }

    // item click listener
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Only owners and admins can open the editor; every other user gets the permission
            // dialog.
            if (UserSession.getInstance().isOwner() || UserSession.getInstance().isAdmin()) {
                // parent.getAdapter() is the ListView's wrapping adapter, so the position already
                // counts the list header added in initViews. Header placeholder rules are ignored.
                PPRuleModel rule = (PPRuleModel) parent.getAdapter().getItem(position);
                if (rule != null && (rule.isActionHeader() || rule.isConditionHeader()))
                    return;
                Intent m_CallEditRule = new Intent(context, PPRuleCreateActivity.class);
                Bundle m_Bundle = new Bundle();
                m_Bundle.putSerializable("RULE_DETAILS", rule);
                m_CallEditRule.putExtra("RULE_BUNDLE", m_Bundle);
                // The rule is passed as a Serializable inside RULE_BUNDLE, the same bundle key
                // this activity reads for its own input.
                startActivityForResult(m_CallEditRule, 3208);
            } else {
                showPermissionDialog();
            }
        }
    };

    // button click listener
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_rule_left1:
                    goBack();
                    break;
                case R.id.btn_add_rule:
                    if (UserSession.getInstance().isOwner() || UserSession.getInstance().isAdmin()) {
                        Intent m_createRule = new Intent(context, PPRuleCreateActivity.class);
                        // deviceCategory is sent back to the editor as a string, in the same form
                        // this activity read it from its own bundle.
                        m_createRule.putExtra("DEVICE_CATEGORY", Integer.toString(deviceCategory));
                        m_createRule.putExtra("DEVICE_ID", deviceId);
                        startActivityForResult(m_createRule, 3208);
                    } else {
                        showPermissionDialog();
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The listener passed to the dialog helper opens the store activity.
     */
    private void showPermissionDialog() {
        DialogHelper.createMessageDialog(this, R.string.place_permission_no_title,
                R.string.place_permission_no_message,
                R.string.place_permission_store,
                R.string.place_permission_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(PPRuleListActivity.this, PPStoreActivity.class));
                    }
                });

    }

    /**
     * Returns a string that sorts as 0, 1 or 2. Header placeholders get 2. A rule whose trigger
     * device, or any state device, equals deviceId gets 0. Every other rule gets 1. For example, a
     * rule triggered by another device but holding a state on this device gets 0.
     */
    private String getRulePriority(PPRuleModel ruleModel) {
        String sResult = "1";

        if (ruleModel.isActionHeader() || ruleModel.isConditionHeader()) {
            sResult = "2";
        } else {

            PPRulePropertyModel trigger = ruleModel.getTrigger();
            if (trigger != null) {
                String sDeviceIdIntrigger = RuleParameterUtils.getDeviceId(trigger.getParameters());
                if (sDeviceIdIntrigger.equals(deviceId)) {
                    sResult = "0";
                }
            }

            PPRuleStatesModel states = ruleModel.getStates();
            if (states != null) {
                List<PPRulePropertyModel> stateList = states.getState();
                // When the states object has no direct list, the first AND group's state list is
                // used in its place.
                if (stateList == null)
                    stateList = ((PPRuleAndModel) states.getAnd().get(0)).getState();
                if (stateList != null) {
                    for (PPRulePropertyModel state : stateList) {
                        String sDeviceIdInState = RuleParameterUtils.getDeviceId(state.getParameters());
                        if (sDeviceIdInState.equals(deviceId)) {
                            sResult = "0";
                            break;
                        }
                    }
                }
            }
        }

        return sResult;
    }

    /**
     * Turns the sorted rules into rows. When the current device has both kinds of rules, it adds a
     * condition header and an action header.
     */
    private class RuleListAdapter extends BaseAdapter {

        /**
         * One row: either a real rule or a header placeholder, plus the view type worked out for
         * it.
         */
        private class RuleItem {
            private int viewType = -1;
            private PPRuleModel rule = null;

            public RuleItem(PPRuleModel ruleModel, int Type) {
                rule = ruleModel;
                viewType = Type;
            }

            public PPRuleModel getRule() {
                return rule;
            }

            public int getViewType() {
                return viewType;
            }

        }

        /**
         * conditionFound and actionFound record whether any priority-0 or priority-1 rule exists.
         * hasHeaders stays true once headers have been added. skipEnableCheck makes isEnabled
         * return false for a single call.
         */
        private ArrayList<RuleItem> items = null;
        private LayoutInflater inflater = null;
        private boolean conditionFound = false;
        private boolean actionFound = false;
        private boolean skipEnableCheck = false;
        private boolean hasHeaders = false;

        public RuleListAdapter(List<PPRuleModel> m_RuleGetListModels, Context m_Context) {
            items = new ArrayList<RuleItem>();
            buildItems(m_RuleGetListModels);
            inflater = LayoutInflater.from(m_Context);
        }

        /**
         * Runs two passes. The first finds the index of the first priority-0 rule and of the first
         * priority-1 rule. The second builds items from adapterRules, which by then holds any
         * headers that were added.
         */
        private void buildItems(List<PPRuleModel> m_RuleGetListModels) {
            items.clear();
            adapterRules = new ArrayList<PPRuleModel>();
            int m_viewType = 0;
            adapterRules.addAll(m_RuleGetListModels);
            conditionFound = false;
            actionFound = false;
            int conditionIndex = 0;
            int actionIndex = 0;
            int index = 0;

            // A null deviceId skips the priority check, so the flags stay false and no headers are
            // added.
            if (m_RuleGetListModels != null) {
                for (PPRuleModel m_PPRulesInfoListModel : m_RuleGetListModels) {
                    if (deviceId != null) {
                        String priority = getRulePriority(m_PPRulesInfoListModel);
                        if (priority.equals("0") && !conditionFound) {
                            conditionFound = true;
                            conditionIndex = index;
                        } else if (priority.equals("1") && !actionFound) {
                            actionFound = true;
                            actionIndex = index;
                        }
                    }
                    index++;
                }
            }

            // Headers are added only when both kinds exist. For example, priorities [0,0,1,1] give
            // conditionIndex 0 and actionIndex 2. The condition header goes in at 0, giving
            // [H,0,0,1,1], and the action header at 2+1=3, giving [H,0,0,A,1,1]. The +1 makes up
            // for the condition header that was added first.
            if (conditionFound && actionFound) {
                hasHeaders = true;
                addConditionHeader(conditionIndex);
                addActionHeader(actionIndex + 1);
            }

            if (adapterRules != null) {
                for (PPRuleModel m_PPRulesInfoListModel : adapterRules) {
                    if (deviceId != null) {

                        // The view type comes from the rule's priority together with the found
                        // flags set by the first pass. Rows for a null deviceId always get type 2.
                        String m_sPriority = getRulePriority(m_PPRulesInfoListModel);
                        if (m_sPriority.equals("0") && !conditionFound) {
                            m_viewType = 0;
                        } else if (m_sPriority.equals("1") && !actionFound) {
                            m_viewType = 1;
                        } else {
                            m_viewType = 2;
                        }
                    } else {
                        m_viewType = 2;
                    }
                    items.add(new RuleItem(m_PPRulesInfoListModel, m_viewType));

                }
            }
        }

        /**
         * A header is a blank PPRuleModel with only its header flag set. getView and the item
         * click listener check that flag to tell it apart from a real rule.
         */
        private void addConditionHeader(int index) {
            PPRuleModel ruleModel = new PPRuleModel();
            ruleModel.setConditionHeader(true);
            adapterRules.add(index, ruleModel);
        }

        private void addActionHeader(int index) {
            PPRuleModel ruleModel = new PPRuleModel();
            ruleModel.setActionHeader(true);
            adapterRules.add(index, ruleModel);
        }

        /**
         * Rebuilds both adapterRules and items from the new list, then notifies the ListView.
         */
        public void updateItems(List<PPRuleModel> ruleModels) {
            buildItems(ruleModels);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).getRule();
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0, so no code here can rely on row ids.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // With no device and no headers, every row uses one view type; otherwise three are
            // reported, matching the 0 to 2 values that buildItems assigns.
            return deviceId == null && !hasHeaders ? 1 : 3;
        }

        @Override
        public int getItemViewType(int position) {
            return deviceId == null && !hasHeaders ? 0 : items.get(position).getViewType();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returns true unless skipEnableCheck is set. In that case it returns false once and
         * clears the flag.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean z = false;
            if (!skipEnableCheck)
                z = true;
            else
                skipEnableCheck = false;
            return z;
        }

        /**
         * Writes status 1 or 2 straight into the cached rule model, so the redraw shows the toggle
         * in that state.
         */
        public void setItemStatus(int position, boolean isEnable) {
            PPRuleModel ruleModel = items.get(position).getRule();
            if (isEnable) {
                ruleModel.setStatus(1);
            } else {
                ruleModel.setStatus(2);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean isLastItem;

            View m_View = convertView;
            PPRuleModel ruleModel = items.get(position).getRule();

            // A row counts as the last of its section when it is the final row or when the next
            // row is the action header. This lets the last condition rule get the bottom-rounded
            // background.
            isLastItem = position == getCount() - 1;

            if (!isLastItem) {
                PPRuleModel nextItem = items.get(position + 1).getRule();
                if (nextItem.isActionHeader()) {
                    isLastItem = true;
                } else {
                    isLastItem = false;
                }
            }

            boolean shouldCreate = true;
            RuleRowHolder m_ViewHolder;

            // Because shouldCreate is true, a fresh row view and holder are inflated on every
            // call, and the else branch that reuses a tag is never reached.
            if (m_View == null || shouldCreate) {
                if (ruleModel.isActionHeader() || ruleModel.isConditionHeader()) {
                    m_View = inflater.inflate(R.layout.common_list_seperator, null);
                    m_ViewHolder = new RuleRowHolder();
                    m_ViewHolder.separatorView = (TextView) m_View.findViewById(R.id.tv_separator_title);
                    if (ruleModel.isConditionHeader()) {
                        m_ViewHolder.separatorView.setText(getResources().getString(R.string.rule_condition_header));
                        m_ViewHolder.separatorView.setVisibility(View.VISIBLE);
                        m_ViewHolder.separatorView.setBackgroundResource(R.drawable.bg_round_light_rect_header);
                    } else if (ruleModel.isActionHeader()) {
                        m_ViewHolder.separatorView.setText(getResources().getString(R.string.rule_action_header));
                        m_ViewHolder.separatorView.setVisibility(View.VISIBLE);
                        m_ViewHolder.separatorView.setBackgroundResource(R.drawable.bg_round_light_rect_header);
                    }
                } else {
                    m_View = inflater.inflate(R.layout.rules_list_row, null);
                    m_ViewHolder = new RuleRowHolder();
                    m_ViewHolder.iconView = (TextView) m_View.findViewById(R.id.iv_rule_icon);
                    m_ViewHolder.iconView.setTypeface(PPApp.iconTypeface);
                    m_ViewHolder.nameView = (TextView) m_View.findViewById(R.id.tv_rule_name);
                    m_ViewHolder.countView = (TextView) m_View.findViewById(R.id.tv_rule_count);
                    m_ViewHolder.toggleView = (ToggleButton) m_View.findViewById(R.id.tb_rule_on_off);
                    m_ViewHolder.toggleView.setVisibility(View.VISIBLE);

                }
                m_View.setTag(m_ViewHolder);
            } else {
                m_ViewHolder = (RuleRowHolder) m_View.getTag();
            }

            if (!ruleModel.isActionHeader() && !ruleModel.isConditionHeader()) {
                // set data for the row.
                String ruleStr = ruleManager.getRuleDescription(ruleModel);

                // The rule description is split at the first occurrence of the localized "then"
                // word. The text before it goes to nameView, and the rest, starting with that
                // word, goes to countView.
                int thenIndex = ruleStr.indexOf(getString(R.string.rule_then));
                String titleStr = ruleStr.substring(0, thenIndex);
                String thenStr = ruleStr.substring(thenIndex);

                m_ViewHolder.nameView.setText(titleStr);
                m_ViewHolder.countView.setText(thenStr);

                // for toggle state
                int m_RuleStatus = Integer.valueOf(items.get(position).getRule().getStatus());

                if (m_RuleStatus == 1)
                    m_ViewHolder.toggleView.setChecked(true);

                else if (m_RuleStatus == 2)
                    m_ViewHolder.toggleView.setChecked(false);

                m_ViewHolder.toggleView.setOnClickListener(toggleClickListener);
                // The adapter position is stored on the toggle so that its click handler can find
                // the matching item.
                m_ViewHolder.toggleView.setTag(position);

                // for background changing.
                RelativeLayout rlBackground = (RelativeLayout) m_View.findViewById(R.id.rl_row_layout);
                // Background by position, for example with six rows [H,0,0,A,1,1]. Row 5 is the
                // final row and gets the bottom drawable. Row 2 comes right before the action
                // header and also gets the bottom drawable. Rows 1 and 4 get the middle drawable.
                // A list with a single row gets the top-and-bottom drawable.
                if (position == getCount() - 1) {
                    if (getCount() == 1) {
                        rlBackground.setBackgroundResource(R.drawable.list_bg_top_bottom);
                    } else {
                        rlBackground.setBackgroundResource(R.drawable.list_bg_bottom);
                    }
                } else if (position == 0 && getCount() > 1)
                    rlBackground.setBackgroundResource(R.drawable.list_bg_top);
                else if (isLastItem)
                    rlBackground.setBackgroundResource(R.drawable.list_bg_bottom);
                else
                    rlBackground.setBackgroundResource(R.drawable.list_bg);

                // show icon as per the rule condition device.
                PPRulePropertyModel trigger = ruleModel.getTrigger();
                if (trigger != null) {
                    // The trigger's display code picks the icon. Codes 11 and 12 use fixed glyphs
                    // from the icon typeface. Codes 13 and 14 use the icon of the device named in
                    // the trigger's parameters. Any other code leaves iconText null, which clears
                    // the icon.
                    int display = trigger.getDisplay();
                    iconText = null;
                    switch (display) {
                        case 11:
                            iconText = "\uEA63";
                            break;
                        case 12:
                            iconText = "\uEA40";
                            break;
                        case 13:
                        case 14:
                            // This local deviceId hides the activity field of the same name, so
                            // the lookup uses the trigger's own device.
                            String deviceId = RuleParameterUtils.getDeviceId(trigger.getParameters());
                            if (!StringUtils.isEmpty(deviceId))
                                iconText = deviceManager.getDeviceIconUnicode(deviceId);
                            break;
                        default:
                            break;
                    }
                    m_ViewHolder.iconView.setText(iconText);
                }

            }
            return m_View;
        }

        /**
         * By the time onClick runs, the ToggleButton has already flipped its checked state, so
         * isChecked() shows the state the user asked for.
         */
        private View.OnClickListener toggleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user without permission gets the flip undone right away, so the toggle shows
                // the rule's real state again.
                if (!UserSession.getInstance().isOwner() && !UserSession.getInstance().isAdmin()) {
                    ToggleButton tb = (ToggleButton) view;
                    tb.setChecked(!tb.isChecked());
                    showPermissionDialog();
                    return;
                }

                ToggleButton tb_ruleStatusToggle = (ToggleButton) view;
                // The tag set in getView maps the button back to its adapter row. The status sent
                // is 1 for checked and 2 for unchecked.
                int position = (Integer) view.getTag();
                PPRuleModel rule = items.get(position).getRule();
                if (tb_ruleStatusToggle.isChecked()) {
                    setRuleStatus(1, rule, position);// enable

                    AppLogger.logDebug(TAG, "STATUS CHANGED:-TRUE");
                } else {
                    // disable rule
                    setRuleStatus(2, rule, position);

                    AppLogger.logDebug(TAG, "STATUS CHANGED:-FALSE");
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Shared by the header back button and the system back key.
     */
    private void goBack() {
        if (updateFailed)
            finish();
        else
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list is emptied and the reference dropped when the activity is destroyed.
        if (adapterRules != null) {
            adapterRules.clear();
            adapterRules = null;
        }
    }

    /**
     * Triggers that mention neither home nor away come first, with descriptions ordered
     * descending, ignoring case; triggers that mention home or away follow, ordered ascending.
     * Rules without a trigger come last.
     * Collections.sort is stable, so such rules keep their relative order.
     */
    private class RuleTriggerComparator implements Comparator<PPRuleModel> {

        @Override
        public int compare(PPRuleModel lhs, PPRuleModel rhs) {
            return compareTriggers(lhs, rhs);
        }

        /**
         * For example, with triggers "Motion" and "Home arrives" (where "Home" is the home
         * string), the groups are 1 and 0, so the result is 0-1=-1 and Motion sorts first.
         */
        public int compareTriggers(PPRuleModel lhs, PPRuleModel rhs) {

            int m_ConditionResult = 0;

            PPRulePropertyModel lTrigger = lhs.getTrigger();
            PPRulePropertyModel rTrigger = rhs.getTrigger();

            if (lTrigger != null && rTrigger != null) {
                String LhsTriggerDesc = lTrigger.getDesc();
                String RhsTriggerDesc = rTrigger.getDesc();
                int lGroup = triggerGroup(LhsTriggerDesc);
                int rGroup = triggerGroup(RhsTriggerDesc);

                if (lGroup != rGroup) {
                    m_ConditionResult = rGroup - lGroup;
                } else if (lGroup == 0) {
                    m_ConditionResult = LhsTriggerDesc.compareToIgnoreCase(RhsTriggerDesc);
                } else {
                    m_ConditionResult = RhsTriggerDesc.compareToIgnoreCase(LhsTriggerDesc);
                }
            } else if (lTrigger != null || rTrigger != null) {
                // When only one rule has a trigger, the rule without one is placed after it. When
                // neither has a trigger, the result is 0.
                m_ConditionResult = lTrigger == null ? 1 : -1;
            }

            return m_ConditionResult;
        }

        /**
         * The check is case-sensitive and uses the localized home and away strings, so it changes
         * with the device language.
         */
        private int triggerGroup(String desc) {
            return desc.contains(getResources().getString(R.string.rule_home))
                    || desc.contains(getResources().getString(R.string.rule_away)) ? 0 : 1;
        }
    }

    /**
     * Sorts by the string from getRulePriority. Because "0" < "1" < "2", rules that use the
     * current device come before the others.
     */
    private class RuleStatusComparator implements Comparator<PPRuleModel> {

        @Override
        public int compare(PPRuleModel lhs, PPRuleModel rhs) {
            return compareRulePriority(lhs, rhs);
        }

        public int compareRulePriority(PPRuleModel lhs, PPRuleModel rhs) {

            return getRulePriority(lhs).compareTo(getRulePriority(rhs));
        }
    }
}
