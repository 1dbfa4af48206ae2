/*
 * Lets the user build a new rule or edit an existing one: a first condition (the trigger),
 * optional further conditions (states and one calendar), and one or more actions, then sends the
 * rule to the server. onCreate sets up the views and adapters and requests rule phrases. When
 * request 230 succeeds, loadRulePhrases builds devicePhrasesList, and populateRule fills the
 * condition and action lists from rule. Tapping a row or a plus button stores pickType and a list
 * position, shows the filtered device list, and then shows a phrase list or an input screen. The
 * chosen phrase reaches applyPhraseToRule, which edits rule and calls populateRule again. Saving
 * may first ask for a time zone; buildAndSaveRule then serializes the rule with fastjson and sends
 * a create or an update, and the write responses close the screen.
 */
package com.ixrovik.presencepro.views.rules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapter.DevicePhrasesAdapter;
import com.ixrovik.presencepro.adapter.PhraseAdapter;
import com.ixrovik.presencepro.adapter.RulePropertyAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.IntentUtil;
import com.ixrovik.presencepro.helpers.RuleParameterUtils;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.presencepro.helpers.TimeFormatUtil;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.RuleManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleAndModel;
import com.ixrovik.virtuoso.models.rules.PPRuleCalendarModel;
import com.ixrovik.virtuoso.models.rules.PPRuleDevicePhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleGetPhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveActionsModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSavePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveRequestModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveStatesAndModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveStatesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleTypeForSelectedDeviceModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the ResponseListener for the settings, device and rule managers. requestDispatcher is
 * built around this instance and registered with all three in onResume, so manager responses
 * arrive in onRequestSuccess and onRequestFailure only while the activity is resumed.
 */
public class PPRuleCreateActivity extends Activity implements ResponseListener {

    /**
     * Used as the log tag and also as the request tag given to every manager call and to
     * registerHandler/unregisterHandler, so registration and unregistration are matched by this
     * one string.
     */
    private static final String TAG = PPRuleCreateActivity.class.getSimpleName();
    /**
     * Role of the list being picked for: 1 trigger, 2 state, 3 action. showDeviceList sets it, and
     * showPhraseList, applyPhraseToRule and removeSelectedRule read it later. updateAddButtons
     * checks triggers only when it is 1, and checks states for any other value, including the
     * starting 0.
     */
    private int pickType = 0;

    /* Access to requests and handlers. */
    private final ResponseHandler requestDispatcher = new ResponseHandler(this);

    /**
     * Holds the save and delete buttons. It is shown at once when an existing rule is opened for
     * editing, and otherwise only when the first condition row and the first action row both have
     * a non-zero display.
     */
    private View saveBar = null;
    private View headerView = null;
    private Context context = null;

    // Header
    private TextView titleView = null;
    private TextView iconView = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private Button saveButton = null;
    private Button deleteButton = null;

    // Rule body
    private Button addConditionButton = null;
    private Button addActionButton = null;
    private ListView deviceListView = null;
    /**
     * Each of the two rule lists gets one header row in initAdapters, so a click position is one
     * more than the index of the rule in the adapter, and position 0 is the header.
     */
    private PPRuleNoScrollListView conditionListView = null;

    private PPRuleNoScrollListView actionListView = null;
    private ListView phraseListView = null;

    // Layout
    private View ruleBody;
    private RelativeLayout ruleLayout;

    // Current rule
    private PPRuleModel rule;
    /**
     * Copied from rule in populateRule. A value of 0 means the rule has not been saved yet: saving
     * then creates a rule instead of updating one, and delete just closes the screen.
     */
    private int ruleId;
    /**
     * Set only from the time zone picker result in onActivityResult; until then buildAndSaveRule
     * sends whatever value it already holds.
     */
    private String timeZone;

    // Current rule list;
    private List<PPRuleTypeForSelectedDeviceModel> selectedDeviceTypes = null;

    /**
     * Backing lists of the two adapters. Index 0 of conditionRules is the trigger or the "this"
     * placeholder, then come the states, then the calendar row. populateRule clears and refills
     * both lists in place, so the adapters keep pointing at the same instances.
     */
    private List<PPRulePropertyModel> conditionRules;
    private List<PPRulePropertyModel> actionRules;

    /**
     * Every pickable entry: the pseudo devices "event", "schedule", "action_notification" and
     * "action_email", followed by one entry for each real device. filteredDevices is the subset
     * shown in the device list, and it is the same instance that deviceAdapter displays, so it is
     * only cleared and refilled, never replaced.
     */
    private List<PPRuleDevicePhrasesModel> devicePhrasesList;
    private List<PPRuleDevicePhrasesModel> filteredDevices;
    /**
     * The device last tapped, or the one found from initialDeviceId. buildPhraseText uses its
     * name, and toRuleParameters and the input screens use its id, so it must be set before a
     * device phrase is applied.
     */
    private PPRuleDevicePhrasesModel selectedDevice;

    private List<PPRulePhraseModel> phraseList;

    // Rule Adapters
    private RulePropertyAdapter actionAdapter;
    private RulePropertyAdapter conditionAdapter;
    private DevicePhrasesAdapter deviceAdapter;

    /**
     * Ids of the devices and pseudo devices already used by rule, rebuilt by
     * collectSelectedDeviceIds. The filter methods remove these ids from the device list.
     */
    private List<String> selectedDeviceIds;
    /**
     * Parsed from the DEVICE_CATEGORY extra. Values from 7000 through 7998 (strictly between 6999
     * and 7999) switch to a shortened flow: the device list is skipped, and a condition tap goes
     * straight to schedule input.
     */
    private int deviceCategory = 0;
    private String initialDeviceId = null;
    /**
     * Positions, within the current phrase's parameters, of the parameters with category 1 or 13.
     * Set by findPhraseInputs; the wheel picker steps are compared against its last element.
     */
    private List<Integer> inputIndexes = null;

    // Phrase Adapter
    private PhraseAdapter phraseAdapter;
    private PPRuleGetPhrasesModel rulePhrases;
    /**
     * Created once and reused on every save; buildAndSaveRule resets its states and calendar
     * before each build.
     */
    private PPRuleSaveModel saveModel;

    /**
     * List positions that include the header row, so 0 means a new item is being added and
     * position - 1 is the index of the row being edited. Setting one of them resets the other to
     * 0.
     */
    private int actionPosition = 0;
    private int conditionPosition = 0;

    /**
     * timeZonePicked becomes true after the picker returns data, so needsTimeZone stops asking.
     * isThisPhrase is true when the tapped row is the "this" or "that" placeholder;
     * filterDevicesByType then leaves hiding to shouldHideDevice.
     */
    private boolean timeZonePicked = false;
    private boolean isThisPhrase = false;

    // PP Request managers.
    private RuleManager ruleManager = RuleManager.getInstance();
    private PPDeviceManager deviceManager = PPDeviceManager.getInstance();
    private SettingsManager settingsManager = SettingsManager.getInstance();

    /**
     * This is called when the activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initAdapters, which uses saveBar and the list views. Nothing
        // is shown in the lists until the phrases request started by requestRuleList succeeds and
        // populateRule runs.
        super.onCreate(savedInstanceState);

        // Android requires requestWindowFeature to be called before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.rules_create_new);
        this.context = this;

        initViews();
        initAdapters();
        loadSettings();
        requestRuleList();
    }

    /**
     * Initialize all of the views.
     */
    private void initViews() {
        headerView = findViewById(R.id.rule_header);
        // The header buttons and title are looked up inside headerView and not in the whole
        // layout.
        leftButton = (Button) headerView.findViewById(R.id.btn_rule_left1);
        rightButton = (Button) headerView.findViewById(R.id.btn_rule_right);
        titleView = (TextView) headerView.findViewById(R.id.tv_rule_title);

        ruleBody = findViewById(R.id.ly_rule);

        saveBar = findViewById(R.id.rule_save);
        saveButton = (Button) saveBar.findViewById(R.id.btnsave);
        deleteButton = (Button) saveBar.findViewById(R.id.btndelete);

        addConditionButton = (Button) findViewById(R.id.btn_add_condition);
        addActionButton = (Button) findViewById(R.id.btn_add_action);

        iconView = (TextView) findViewById(R.id.lv_condition_icon);
        conditionListView = (PPRuleNoScrollListView) findViewById(R.id.lv_condition_list);
        actionListView = (PPRuleNoScrollListView) findViewById(R.id.lv_action_list);
        deviceListView = (ListView) findViewById(R.id.lv_rule_devices);
        phraseListView = (ListView) findViewById(R.id.lv_phrase_list);

        // Set font
        iconView.setTypeface(PPApp.iconTypeface);
        // This character is a glyph of PPApp.iconTypeface, so the typeface has to be set for it to
        // display. Later device clicks replace it with the tapped device's icon.
        iconView.setText("\uea55");

        // Set event handler
        leftButton.setVisibility(View.VISIBLE);

        // All six buttons share buttonClickListener, which picks the action by view id.
        leftButton.setOnClickListener(buttonClickListener);
        rightButton.setOnClickListener(buttonClickListener);
        saveButton.setOnClickListener(buttonClickListener);
        deleteButton.setOnClickListener(buttonClickListener);
        addConditionButton.setOnClickListener(buttonClickListener);
        addActionButton.setOnClickListener(buttonClickListener);
        conditionListView.setOnItemClickListener(conditionClickListener);
        actionListView.setOnItemClickListener(actionClickListener);
        deviceListView.setOnItemClickListener(deviceClickListener);
        phraseListView.setOnItemClickListener(phraseClickListener);

        // When there is no network, only an error dialog is shown; setup continues, and the
        // phrases request is still sent.
        if (VirtuosoUtils.isNetworkAvailable() == false) {
            // Show an error dialog when the service is not available.
            CommonDialogs.showErrorDialog(context, 4);
        }

        ruleLayout = (RelativeLayout) findViewById(R.id.ll_rule_create);

        if (PPApp.dataStore.isDeveloperMode()) {
            ruleLayout.setBackgroundResource(R.color.developer_mode);
        }

        // Created here because applyPhraseToRule and shouldHideDevice read and append to it with
        // no null check.
        selectedDeviceTypes = new ArrayList<PPRuleTypeForSelectedDeviceModel>();

    }

    /**
     * Initialize all of the adapters.
     */
    private void initAdapters() {
        // A RULE_BUNDLE extra means an existing rule is being edited. Its RULE_DETAILS entry
        // becomes rule, and the save bar is shown at once so delete is reachable. Without the
        // extra an empty PPRuleModel is edited.
        Bundle extra = getIntent().getBundleExtra("RULE_BUNDLE");
        conditionRules = new ArrayList<PPRulePropertyModel>();
        actionRules = new ArrayList<PPRulePropertyModel>();
        selectedDeviceIds = new ArrayList<String>();

        if (extra == null) {
            rule = new PPRuleModel();
        } else {
            saveBar.setVisibility(View.VISIBLE);
            rule = (PPRuleModel) extra.getSerializable("RULE_DETAILS");
        }

        Intent intent = getIntent();

        // Get the deviceCategory.
        String devcat = IntentUtil.getStringExtra(intent, "DEVICE_CATEGORY");
        // The DEVICE_CATEGORY text is parsed with Integer.parseInt, which throws
        // NumberFormatException if it holds anything but an int.
        initialDeviceId = IntentUtil.getStringExtra(intent, "DEVICE_ID");

        if (!devcat.isEmpty()) {
            deviceCategory = Integer.parseInt(devcat);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create adapter for condition list
        View conditionHeader = inflater.inflate(R.layout.rule_list_header, null);
        TextView conditionTitle = (TextView) conditionHeader.findViewById(R.id.tv_separator_title);
        conditionTitle.setText(getString(R.string.rule_mode_if));
        conditionListView.addHeaderView(conditionHeader);
        conditionAdapter = new RulePropertyAdapter(context, conditionRules, 1);
        conditionListView.setAdapter(conditionAdapter);
        
        // Create adapter for action list
        View actionHeader = inflater.inflate(R.layout.rule_list_header, null);
        TextView actionTitle = (TextView) actionHeader.findViewById(R.id.tv_separator_title);
        actionTitle.setText(getString(R.string.rule_then_uppercase));
        actionListView.addHeaderView(actionHeader);
        actionAdapter = new RulePropertyAdapter(context, actionRules, 2);
        actionListView.setAdapter(actionAdapter);
        
        // Device adapter starts out empty.
        filteredDevices = new ArrayList<PPRuleDevicePhrasesModel>();
        deviceAdapter = new DevicePhrasesAdapter(context, filteredDevices);
        deviceListView.setAdapter(deviceAdapter);

        // Phrase adapter
        phraseList = new ArrayList<PPRulePhraseModel>();
        // phraseList is filled by showPhraseList; its contents are the phrase objects held in
        // devicePhrasesList.
        phraseAdapter = new PhraseAdapter(context, phraseList);
        phraseListView.setAdapter(phraseAdapter);
    }

    /**
     * Load the settings.
     */
    private void loadSettings() {
        // Fetches the user properties. The result is not awaited here; the temperature property is
        // read later, when phrases are filtered.
        settingsManager.requestUserProperties(TAG, null);
    }

    /**
     * Rebuilds the condition and action lists from the current rule.
     */
    private void populateRule() {
        if (rule != null) {
            // ruleId follows the model each time, so after applyPhraseToRule or removeSelectedRule
            // it still matches the rule being edited.
            ruleId = rule.getId();
            
            if (conditionRules == null) {
                conditionRules = new ArrayList<PPRulePropertyModel>();
            } else {
                conditionRules.clear();
            }

            if (actionRules == null) {
                actionRules = new ArrayList<PPRulePropertyModel>();
            } else {
                actionRules.clear();
            }

            // Fix event name
            PPRulePropertyModel trigger = rule.getTrigger();
            if (trigger != null) {
                List<PPRuleParameterModel> parameters = trigger.getParameters();
                if (parameters != null && parameters.size() > 0) {
                    for (PPRuleParameterModel parameter : parameters) {
                        if (parameter.getName().equals("event")) {
                            trigger.setName(parameter.getValue());
                            break;
                        }
                    }
                }
            }

            // Fix state name
            PPRuleStatesModel states = rule.getStates();
            // A stored calendar is turned into a display-21 condition row, which is added after
            // the states.
            List<PPRuleCalendarModel> calendarList = rule.getCalendars();
            PPRulePropertyModel cal = null;
            if (calendarList != null && calendarList.size() > 0) {
                // Time model;
                cal = buildCalendarProperty(calendarList);
                cal.setDisplay(21);
            }

            // When there is no flat state list, the first "and" group's list is adopted as
            // states.state, so the rest of this method and removeSelectedRule can use getState().
            // In that case getAnd() must hold at least one group. The same list instance is then
            // reachable both ways.
            if (states != null) {
                List<PPRulePropertyModel> stateList = states.getState();
                if (stateList == null) {
                    stateList = states.getAnd().get(0).getState();
                    states.setState(stateList);
                }
            }

            // Without a trigger a "this" placeholder takes index 0, so conditionRules.get(0) below
            // and in buildRuleText has an element.
            if (trigger == null) {
                addEmptyRule(1);
            } else if (trigger != null) {
                conditionRules.add(rule.getTrigger());
            }

            if (states != null) {
                List<PPRulePropertyModel> stateList = states.getState();

                if (stateList != null) {
                    // The same "event" renaming as for the trigger, so mode states carry names
                    // such as "HOME".
                    for (PPRulePropertyModel state : stateList) {
                        List<PPRuleParameterModel> parameters = state.getParameters();
                        if (parameters != null && parameters.size() > 0) {
                            for (PPRuleParameterModel parameter : parameters) {
                                if (parameter.getName().equals("event")) {
                                    state.setName(parameter.getValue());
                                    break;
                                }
                            }
                        }
                    }
                    conditionRules.addAll(stateList);
                }
            }

            if (cal != null) {
                conditionRules.add(cal);
            }

            // Fix action name
            List<PPRulePropertyModel> actions = rule.getActions();
            // No actions leaves a single "that" placeholder, so actionRules.get(0) exists.
            if (actions == null || actions.size() == 0) {
                addEmptyRule(2);
            } else {
                for (PPRulePropertyModel action : actions) {
                    List<PPRuleParameterModel> parameters = action.getParameters();
                    if (parameters != null && parameters.size() > 0) {
                        for (PPRuleParameterModel parameter : parameters) {
                            if (parameter.getName().equals("event")) {
                                action.setName(parameter.getValue());
                                break;
                            }
                        }
                    }
                }
                actionRules.addAll(actions);
            }

            // The used ids must be rebuilt before updateAddButtons, which filters devices by them.
            collectSelectedDeviceIds();

            updateAddButtons();

            conditionAdapter.notifyDataSetChanged();
            actionAdapter.notifyDataSetChanged();

            // Placeholder rows never get a display set, so the bar is shown only when both first
            // rows come from picked phrases.
            if (conditionRules.get(0).getDisplay() != 0 && actionRules.get(0).getDisplay() != 0) {
                saveBar.setVisibility(View.VISIBLE);
            } else {
                saveBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check if we still need a time zone.
     * @return : Whether a schedule condition exists and no timezone was picked yet.
     */
    private boolean needsTimeZone() {
        // Returns true while no zone has been picked and some condition is a schedule trigger (11)
        // or a time-between row (21). For example, conditions with displays 12 and 21 return true
        // on the first save and false after the picker has returned.
        if (!this.timeZonePicked) {
            for (PPRulePropertyModel each : conditionRules) {
                int display = each.getDisplay();
                if (display == 11 ||
                    display == 21) {
                    return true;
                }
            }

        }

        return false;
    }

    // Save rule
    private void saveRule() {
        // When a zone is needed, the picker is opened with request 1113, and onActivityResult
        // stores the zone and then calls buildAndSaveRule.
        if (needsTimeZone() == false) {
            buildAndSaveRule();
        } else {
            startActivityForResult(new Intent(this, PPRuleTimeZoneActivity.class), 1113);
        }
    }

    private void deleteRule() {
        // An unsaved rule (id 0) is just closed; otherwise a delete request is sent, and the
        // response closes the screen.
        if (ruleId == 0) {
            finish();
        } else {
            requestDeleteRule();
        }
    }

    // Build rule
    private void buildAndSaveRule() {
        // saveModel is created once and then reused. States and calendar are cleared first, so
        // only the values set in this pass are sent.
        if (saveModel == null) {
            saveModel = new PPRuleSaveModel();
        }
        saveModel.setStates(null);
        saveModel.setCalendar(null);

        // Without conditions the method returns and sends nothing.
        if (conditionRules == null || conditionRules.size() <= 0) {
            return;
        }

        // Builds the rule name from the string resources plus the single spaces added here.
        // Conditions A and B with action C give: if-text, space, A, and-text, space, B, then-text,
        // space, C. Any other spacing must come from the resources or the rule texts.
        StringBuilder sb = new StringBuilder(getString(R.string.rule_mode_if) + " ");
        int i = 0;

        for (PPRulePropertyModel condition : conditionRules) {
            if (i > 0) {
                sb.append(getString(R.string.rule_and));
                sb.append(" ");
            }
            sb.append(condition.getRuleText());
            ++i;
        }

        sb.append(getString(R.string.rule_then));
        sb.append(" ");
        i = 0;

        for (PPRulePropertyModel action : actionRules) {
            if (i > 0) {
                sb.append(getString(R.string.rule_and));
                sb.append(" ");
            }
            sb.append(action.getRuleText());
            ++i;
        }

        saveModel.setName(sb.toString());
        // Status 1 is sent on every save. The time zone is whatever the picker set, if anything.
        saveModel.setStatus(1);
        saveModel.setTimeZone(this.timeZone);

        // The first condition row is sent as the trigger.
        PPRulePropertyModel trigger = conditionRules.get(0);
        if (trigger == null) {
            Toast.makeText(PPRuleCreateActivity.this, getString(R.string.msg_add_primary_condition),
                           Toast.LENGTH_LONG)
                 .show();

        } else {
            PPRuleSavePropertyModel saveTrigger = new PPRuleSavePropertyModel();
            saveTrigger.setId(trigger.getId());
            List<PPRuleSaveParameterModel> parameters = new ArrayList<PPRuleSaveParameterModel>();
            // Trigger parameters depend on display. 12 (mode) sends event plus locationId. 11
            // (schedule) sends only the first parameter's value under the name "schedule". Any
            // other display copies every parameter's name and value.
            int display = trigger.getDisplay();
            if (display == 12) {
                addEventParameter(trigger.getName(), parameters);
            } else if (display == 11) {
                PPRuleSaveParameterModel parameter = new PPRuleSaveParameterModel();
                parameter.setName("schedule");
                String value = trigger.getParameters().get(0).getValue();
                parameter.setValue(value);
                parameters.add(parameter);
            } else {
                List<PPRuleParameterModel> ruleParameters = trigger.getParameters();
                if (ruleParameters != null && ruleParameters.size() > 0) {
                    for (PPRuleParameterModel parameter : ruleParameters) {
                        PPRuleSaveParameterModel saveParameter = new PPRuleSaveParameterModel();
                        saveParameter.setName(parameter.getName());
                        saveParameter.setValue(parameter.getValue());
                        parameters.add(saveParameter);
                    }
                }
            }

            saveTrigger.setParameter(parameters);
            saveModel.setTrigger(saveTrigger);

            // Rows after the first become states, or the calendar for display 21.
            if (conditionRules.size() > 1) {
                // The and/states wrappers and stateList are shared by the loop. Each non-calendar
                // row is appended and the wrappers are set again, so the save holds one "and"
                // group with those rows in order. If only calendar rows follow the trigger, states
                // stays null from the reset above.
                PPRuleSaveStatesAndModel and = new PPRuleSaveStatesAndModel();
                PPRuleSaveStatesModel states = new PPRuleSaveStatesModel();

                List<PPRuleSavePropertyModel> stateList = new ArrayList<PPRuleSavePropertyModel>();

                for (int i1 = 1; i1 < conditionRules.size(); i1++) {
                    PPRulePropertyModel state = conditionRules.get(i1);
                    display = state.getDisplay();
                    if (display == 21) {
                        List<PPRuleCalendarModel> calParameters = new ArrayList<PPRuleCalendarModel>();
                        fillCalendarParameters(state, calParameters);
                        // fillCalendarParameters adds nothing when the row has fewer than two
                        // parameters. The rule's stored calendars are then sent as they are.
                        if (calParameters.size() == 0) {
                            saveModel.setCalendar(rule.getCalendars());
                        } else {
                            saveModel.setCalendar(calParameters);
                        }
                    } else {
                        PPRuleSavePropertyModel saveStateProp = new PPRuleSavePropertyModel();
                        saveStateProp.setId(state.getId());

                        List<PPRuleSaveParameterModel> parameters1 = new ArrayList<PPRuleSaveParameterModel>();
                        // A mode state (22) is sent as event plus locationId, like a mode trigger.
                        if (display == 22) {
                            addEventParameter(state.getName(), parameters1);
                        } else {
                            List<PPRuleParameterModel> params = state.getParameters();
                            if (params != null && params.size() > 0) {
                                for (PPRuleParameterModel param : params) {
                                    PPRuleSaveParameterModel parameter = new PPRuleSaveParameterModel();
                                    parameter.setName(param.getName());
                                    parameter.setValue(param.getValue());
                                    parameters1.add(parameter);
                                }
                            }
                        }

                        saveStateProp.setParameter(parameters1);
                        stateList.add(saveStateProp);
                        states.setState(stateList);
                        List<PPRuleSaveStatesModel> saveStates = new ArrayList<PPRuleSaveStatesModel>();
                        saveStates.add(states);
                        and.setAnd(saveStates);
                        saveModel.setStates(and);
                    }
                }
            }

            PPRuleSaveActionsModel actions = new PPRuleSaveActionsModel();
            List<PPRuleSavePropertyModel> actionList = new ArrayList<PPRuleSavePropertyModel>();
            for (PPRulePropertyModel action : actionRules) {
                PPRuleSavePropertyModel saveActionProp = new PPRuleSavePropertyModel();
                saveActionProp.setId(action.getId());
                List<PPRuleSaveParameterModel> parameters1 = new ArrayList<PPRuleSaveParameterModel>();
                display = action.getDisplay();

                // Action parameters by display: 34 (mode) is sent as event plus locationId. 31 and
                // 32 (notification and email) are sent as location plus generated text plus device
                // parameters. Any other display copies all of its parameters.
                if (display == 34) {
                    addEventParameter(action.getName(), parameters1);
                } else if (display == 31 ||
                           display == 32) {
                    addLocationAndText(parameters1);
                    int j = 0;

                    // For each condition, the first parameter with category 5 adds one device
                    // parameter, named "device", then "device-1", "device-2", and so on. For
                    // example, a trigger and a state that each have one such parameter give
                    // "device" and "device-1", the names the placeholders in buildRuleText use.
                    for (PPRulePropertyModel model : conditionRules) {
                        List<PPRuleParameterModel> params = model.getParameters();
                        if (params != null && params.size() > 0) {
                            for (PPRuleParameterModel param : params) {
                                if (param.getCategory() == 5) {
                                    PPRuleSaveParameterModel parameter = new PPRuleSaveParameterModel();
                                    if (j == 0) {
                                        parameter.setName("device");
                                    } else {
                                        parameter.setName("device-" + j);
                                    }

                                    parameter.setValue(param.getValue());
                                    parameters1.add(parameter);
                                    ++j;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    List<PPRuleParameterModel> params = action.getParameters();
                    if (params != null && params.size() > 0) {
                        for (PPRuleParameterModel param : params) {
                            PPRuleSaveParameterModel parameter = new PPRuleSaveParameterModel();
                            parameter.setName(param.getName());
                            parameter.setValue(param.getValue());
                            parameters1.add(parameter);
                        }
                    }
                }

                saveActionProp.setParameter(parameters1);
                actionList.add(saveActionProp);
            }

            actions.setAction(actionList);
            saveModel.setActions(actions);

            PPRuleSaveRequestModel request = new PPRuleSaveRequestModel();
            request.setRule(saveModel);

            // The whole request is serialized with fastjson. A rule id of 0 creates a new rule;
            // any other id updates that rule.
            String json = JSON.toJSONString(request);
            if (ruleId == 0) {
                sendSaveRequest(json);
            } else {
                sendUpdateRequest(json);
            }
        }
    }

    /**
     * Builds the row text from the first calendar only: the time-between text, the start time
     * formatted with its day value through schedule_time_day_apm, the time-and text, and the
     * formatted end time. The returned property has no display; populateRule sets it to 21. If the
     * first calendar entry is null, null is returned.
     */
    private PPRulePropertyModel buildCalendarProperty(List<PPRuleCalendarModel> calendarList) {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.rule_str_time_between));
        PPRuleCalendarModel calendar = calendarList.get(0);
        sb.append(" ");

        PPRulePropertyModel model = null;

        if (calendar != null) {
            String desc = TimeFormatUtil.formatTime(calendar.getStartTime());
            if (calendar.getDaysOfWeek() != 0) {
                String day = TimeFormatUtil.formatDaysOfWeek(String.valueOf(calendar.getDaysOfWeek()));
                desc = context.getString(R.string.schedule_time_day_apm, desc, day);
            } else {
                String day = TimeFormatUtil.formatDaysOfWeek(String.valueOf(calendar.getDaysOfWeek()));
                desc = context.getString(R.string.schedule_time_day_apm, desc, day);
            }

            desc += (" " + context.getString(R.string.time_and) + " ");
            String cronString = String.valueOf(calendar.getEndTime());
            desc += TimeFormatUtil.formatTime(Integer.valueOf(cronString));
            sb.append(desc);
            model = new PPRulePropertyModel();
            model.setRuleText(sb.toString());
            List<PPRuleParameterModel> parameters = new ArrayList<PPRuleParameterModel>();
            PPRuleParameterModel parameter = new PPRuleParameterModel();
            parameter.setName("time_start");
            parameter.setValue(calendar.getStartTime() + ":" + calendar.getDaysOfWeek());
            parameters.add(parameter);
            PPRuleParameterModel parameter1 = new PPRuleParameterModel();
            parameter1.setName("time_end");
            parameter1.setValue(String.valueOf(calendar.getEndTime()));
            parameters.add(parameter1);
        }

        return model;
    }

    /**
     * Mode rows are sent as two parameters: the mode name under "event", and the location id from
     * PPApp.dataStore under "locationId".
     */
    private void addEventParameter(String value, List<PPRuleSaveParameterModel> parameters) {
        PPRuleSaveParameterModel parameter = new PPRuleSaveParameterModel();
        parameter.setName("event");
        parameter.setValue(value);
        parameters.add(parameter);
        PPRuleSaveParameterModel parameter1 = new PPRuleSaveParameterModel();
        parameter1.setName("locationId");
        parameter1.setValue(PPApp.dataStore.getLocationId());
        parameters.add(parameter1);
    }

    /**
     * Reads the first two parameters in order. The first value must be "start:days" and the second
     * is the end. For example, time_start "480:62" and time_end "1020" give start 480, days 62,
     * end 1020, with include set to true. A start value without a colon makes values[1] throw
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    private void fillCalendarParameters(PPRulePropertyModel state, List<PPRuleCalendarModel> calParameters) {
        List<PPRuleParameterModel> parameters = state.getParameters();
        if (parameters != null && parameters.size() > 1) {
            PPRuleParameterModel paramStart = parameters.get(0);
            PPRuleParameterModel paramEnd = parameters.get(1);
            String[] values = paramStart.getValue().split(":");
            PPRuleCalendarModel cal = new PPRuleCalendarModel();
            cal.setInclude(true);
            cal.setDaysOfWeek(Integer.valueOf(values[1]));
            cal.setStartTime(Integer.valueOf(values[0]));
            cal.setEndTime(Integer.valueOf(paramEnd.getValue()));
            calParameters.add(cal);
        }
    }

    /**
     * Notification and email actions carry the location id and the text built by buildRuleText.
     */
    private void addLocationAndText(List<PPRuleSaveParameterModel> parameters) {
        PPRuleSaveParameterModel parameter = new PPRuleSaveParameterModel();
        parameter.setName("location");
        parameter.setValue(PPApp.dataStore.getLocationId());
        parameters.add(parameter);
        PPRuleSaveParameterModel parameter1 = new PPRuleSaveParameterModel();
        parameter1.setName("text");
        parameter1.setValue(buildRuleText());
        parameters.add(parameter1);
    }

    /**
     * Builds the message template for notification and email actions. Each
     * #if(!$owner)…#{else}…#{end} block holds both the second-person and the first-person word,
     * and '$device.description' style placeholders stay unresolved in the text. The trigger part
     * depends on its display; the states follow the while-text.
     */
    private String buildRuleText() {
        String your = getString(R.string.rule_your);
        String my = getString(R.string.rule_my);
        String you = getString(R.string.rule_you);
        String iStr = getString(R.string.rule_i);

        StringBuilder sb = new StringBuilder();
        String deviceString;
        int deviceCount = 0;
        PPRulePropertyModel trigger = conditionRules.get(0);
        String eventName;
        String ruleText;
        int display = trigger.getDisplay();

        // Schedule trigger (11): the time-is text followed by the first parameter's schedule,
        // formatted by TimeFormatUtil.
        if (display == 11) {
            sb.append(getString(R.string.timeis));
            sb.append(" ");
            String timeStr = TimeFormatUtil.formatSchedule(trigger.getParameters().get(0).getValue());
            sb.append(timeStr);
        } else if (display == 13 || display == 14) {
            deviceString = "device";

            sb.append("#if(!$owner)" + your + " #{else}" + my + " #{end}");
            sb.append("'$" + deviceString + ".description'");

            if (StringUtils.isEmpty(trigger.getPast())) {
                sb.append(trigger.getDesc());
            } else {
                sb.append(trigger.getPast());
            }
            deviceCount++;

        } else if (display == 12) {
            sb.append("#if(!$owner)" + you + "#{else}" + iStr + "#{end}");
            sb.append(" ");
            eventName = trigger.getName();
            ruleText = null;
            if (eventName.equals("HOME")) {
                ruleText = getString(R.string.rule_went_into_home);
            } else if (eventName.equals("AWAY")) {
                ruleText = getString(R.string.rule_went_into_away);
            } else if (eventName.equals("VACATION")) {
                ruleText = getString(R.string.rule_went_into_vacation);
            } else if (eventName.equals("SLEEP")) {
                ruleText = getString(R.string.rule_went_into_sleep);
            } else if (eventName.equals("STAY")) {
                ruleText = getString(R.string.rule_went_into_stay);
            } else if (eventName.equals("TEST")) {
                ruleText = getString(R.string.rule_went_into_test);
            }
            sb.append(ruleText);
        }

        if (conditionRules.size() > 1) {
            sb.append(" " + getString(R.string.rule_while) + " ");

            for (int i = 1; i < conditionRules.size(); ++i) {
                PPRulePropertyModel state = conditionRules.get(i);
                display = state.getDisplay();

                // Mode states (22) use the same names as triggers, with the "were in" sentences.
                if (display == 22) {
                    eventName = state.getName();
                    ruleText = null;
                    String youStr = getString(R.string.rule_you_lowercase);
                    sb.append("#if(!$owner)" + youStr + "#{else}" + iStr + "#{end}");
                    sb.append(" ");
                    if (eventName.equals("HOME")) {
                        ruleText = getString(R.string.rule_were_in_home);
                    } else if (eventName.equals("AWAY")) {
                        ruleText = getString(R.string.rule_were_in_away);
                    } else if (eventName.equals("VACATION")) {
                        ruleText = getString(R.string.rule_were_in_vacation);
                    } else if (eventName.equals("SLEEP")) {
                        ruleText = getString(R.string.rule_were_in_sleep);
                    } else if (eventName.equals("STAY")) {
                        ruleText = getString(R.string.rule_were_in_stay);
                    } else if (eventName.equals("TEST")) {
                        ruleText = getString(R.string.rule_were_in_test);
                    }
                    sb.append(ruleText);
                } else if (display == 21) {
                    sb.append(getString(R.string.rule_time_was));
                    List<PPRuleCalendarModel> calendars = rule.getCalendars();
                    if (calendars != null && calendars.size() > 0) {
                        PPRuleCalendarModel calendar = calendars.get(0);
                        String desc = TimeFormatUtil.formatTime(calendar.getStartTime());
                        if (calendar.getDaysOfWeek() != 0) {
                            String day = TimeFormatUtil.formatDaysOfWeek(String.valueOf(calendar.getDaysOfWeek()));
                            desc = getString(R.string.schedule_time_day_apm, desc, day);
                        }

                        desc += (" " + getString(R.string.time_and) + " ");

                        desc += TimeFormatUtil.formatTime(calendar.getEndTime());

                        sb.append(" ");
                        sb.append(desc);
                    }
                } else if (display == 23) {
                    if (deviceCount == 0) {
                        deviceString = "device";
                    } else {
                        deviceString = "device-" + deviceCount;
                    }

                    if (deviceCount > 1) {
                        sb.append(" " + getString(R.string.rule_and) + " ");
                    }

                    sb.append("#if(!$owner)" + your + " #{else}" + my + " #{end}" +
                                "'$" + deviceString + ".description'");
                    if (StringUtils.isEmpty(state.getPast())) {
                        sb.append(state.getDesc());
                    } else {
                        sb.append(state.getPast());
                    }
                    deviceCount++;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Shows the progress dialog unless one is already up. The request callbacks hide it again. The
     * manager call takes the JSON as a StringBuilder.
     */
    private void sendSaveRequest(String json) {
        if (CommonDialogs.isProgressShowing() == false) {
            CommonDialogs.showProgressDialog(context, false);
        }

        ruleManager.createRule(TAG, new StringBuilder(json));
    }

    private void sendUpdateRequest(String json) {
        if (CommonDialogs.isProgressShowing() == false) {
            CommonDialogs.showProgressDialog(context, false);
        }

        ruleManager.updateRule(TAG, ruleId, new StringBuilder(json));
    }

    /**
     * Same progress handling as saving. A successful response to the delete also ends in
     * finishWithSuccess.
     */
    private void requestDeleteRule() {
        if (CommonDialogs.isProgressShowing() == false) {
            CommonDialogs.showProgressDialog(context, false);
        }

        ruleManager.deleteRule(TAG, ruleId);
    }

    /**
     * The dialog stays up until the response to request 230 arrives. populateRule is called only
     * from that success path.
     */
    private void requestRuleList() {
        if (CommonDialogs.isProgressShowing() == false) {
            CommonDialogs.showProgressDialog(context, false);
        }

        ruleManager.requestRulePhrases(TAG);
    }

    // Show device list
    private void showDeviceList(int type) {
        // pickType is stored first because filterDevicesByType reads the positions, and
        // showPhraseList and applyPhraseToRule read pickType later.
        pickType = type;

        // Load device phrases
        filterDevicesByType(type);

        // In the shortened flow the device list is skipped and the phrases of initialDeviceId's
        // device are shown directly. findSelectedDevice returns null when that device is not among
        // the filtered entries, and showPhraseList then shows no phrases.
        if (deviceCategory > 6999 &&
            deviceCategory < 7999) {

            showPhraseList(this.findSelectedDevice());
            deviceListView.setVisibility(View.GONE);
        } else {
            // Category types are copied in before sorting. Collections.sort is stable, so each
            // pass keeps the order of entries its comparator calls equal. The type pass orders
            // only entries with the same category type, and the name pass only entries with the
            // same category and device type.
            loadDeviceCategories();
            Collections.sort(filteredDevices, new DeviceCategoryComparator());
            Collections.sort(filteredDevices, new DeviceTypeComparator());
            Collections.sort(filteredDevices, new DeviceNameComparator());
            deviceAdapter.notifyDataSetChanged();
            deviceListView.setVisibility(View.VISIBLE);
        }

        // The remove button is offered only when an existing row was tapped (a position above 0),
        // not when adding.
        if (conditionPosition <= 0 && actionPosition <= 0) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
        }

        ruleBody.setVisibility(View.GONE);
    }

    /**
     * Rebuilds filteredDevices for one role: 1 triggers, 2 states, 3 actions. A pseudo device is
     * kept when its display belongs to that role. A real device is kept when it has phrases for
     * the role. Entries without an id are skipped.
     */
    private void filterDevicesByType(int type) {
        if (filteredDevices == null) {
            filteredDevices = new ArrayList<PPRuleDevicePhrasesModel>();
        } else {
            filteredDevices.clear();
        }

        // Device type.
        for (PPRuleDevicePhrasesModel device : devicePhrasesList) {
            String deviceId = device.getDeviceId();
            if (!StringUtils.isEmpty(deviceId)) {
                int display = device.getDisplay();
                switch (type) {
                case 1:
                    if (display == 12 ||
                        display == 11) {
                        filteredDevices.add(device);
                    } else if (device.getTriggers() == null || device.getTriggers().size() <= 0) {
                        continue;
                    } else {
                        filteredDevices.add(device);
                    }
                    break;
                case 2:
                    if (display == 22 ||
                        display == 21) {
                        filteredDevices.add(device);
                    } else if (device.getStates() == null || device.getStates().size() <= 0) {
                        continue;
                    } else {
                        filteredDevices.add(device);
                    }
                    break;
                case 3:
                    if (display == 34 ||
                        display == 31 ||
                        display == 32) {
                        filteredDevices.add(device);
                    } else if (device.getActions() == null || device.getActions().size() <= 0) {
                        continue;
                    } else {
                        filteredDevices.add(device);
                    }
                    break;
                }
            }
        }

        // Filter out selected devices
        for (String id : selectedDeviceIds) {
            for (int i = filteredDevices.size() - 1; i >= 0; i--) {
                PPRuleDevicePhrasesModel device = filteredDevices.get(i);
                AppLogger.logDebug(TAG, "Filtered device = " + filteredDevices.get(i).getDeviceId());
                if (id.equals(device.getDeviceId())) {
                    if (isThisPhrase == true && device.getDeviceCategoryType() != 0) {
                        if (shouldHideDevice(device.getDeviceId(), type)) {
                            AppLogger.logDebug(TAG, "Removed device id in Filtered device = "
                                                      + filteredDevices.get(i).getDeviceId());
                            filteredDevices.remove(i);
                        }
                    } else {
                        AppLogger.logDebug(TAG, "Removed device id in Filtered device = "
                                                  + filteredDevices.get(i).getDeviceId());
                        filteredDevices.remove(i);
                    }
                }
            }
        }

        String dId = "";
        PPRulePropertyModel rule = null;
        int display;

        // When an existing row is being edited, its device id is found so that its device can be
        // put back into the list. The tapped row is position - 1. Rows without a device parameter
        // map to a pseudo id by display.
        if (conditionPosition == 0 || conditionRules.size() <= 0) {
            if (actionPosition != 0 && actionRules.size() > 0) {
                rule = actionRules.get(actionPosition - 1);
                dId = RuleParameterUtils.getDeviceId(rule.getParameters());
                if (StringUtils.isEmpty(dId)) {
                    display = rule.getDisplay();
                    if (display == 34) {
                        dId = "event";
                    } else if (display == 31) {
                        dId = "action_notification";
                    } else if (display == 32) {
                        dId = "action_email";
                    }
                }
            }
        } else {
            rule = conditionRules.get(conditionPosition - 1);
            dId = RuleParameterUtils.getDeviceId(rule.getParameters());
            if (StringUtils.isEmpty(dId)) {
                display = rule.getDisplay();
                if (display == 12 ||
                    display == 22) {
                    dId = "event";
                } else if (display == 11 ||
                           display == 21) {
                    dId = "schedule";
                }
            }
        }

        // Puts entries back after the used-device removal: for "event" or "schedule", the entries
        // whose display equals the edited row's. For any other id, the first entry with that id is
        // added, and the method then returns.
        if (!StringUtils.isEmpty(dId) && rule != null) {
            int i = 0;
            for (PPRuleDevicePhrasesModel device : devicePhrasesList) {
                String deviceId = device.getDeviceId();
                display = device.getDisplay();

                if (!StringUtils.isEmpty(deviceId) &&
                    (deviceId.equals("event") || deviceId.equals("schedule")) &&
                    rule.getDisplay() == display) {
                    filteredDevices.add(devicePhrasesList.get(i));
                    continue;
                }

                if (!StringUtils.isEmpty(deviceId) && deviceId.equals(dId) &&
                    !deviceId.equals("event") && !deviceId.equals("schedule")) {
                    filteredDevices.add(devicePhrasesList.get(i));
                    return;
                }

                ++i;
            }
        }
    }

    /**
     * Like filterDevicesByType, but keeps devices usable for any role, and removes every used id
     * without consulting shouldHideDevice. It is used to decide whether the plus buttons have
     * anything to offer.
     */
    private void filterSelectableDevices() {
        if (filteredDevices == null) {
            filteredDevices = new ArrayList<PPRuleDevicePhrasesModel>();
        } else {
            filteredDevices.clear();
        }

        // Devices
        for (PPRuleDevicePhrasesModel device : devicePhrasesList) {
            String deviceId = device.getDeviceId();
            if (!StringUtils.isEmpty(deviceId)) {
                int display = device.getDisplay();

                if (display == 12 ||
                    display == 11 ||
                    display == 22 ||
                    display == 21 ||
                    display == 34 ||
                    display == 32 ||
                    display == 31 ) {
                    filteredDevices.add(device);
                } else if ((device.getTriggers() != null && device.getTriggers().size() > 0) ||
                        (device.getStates() != null && device.getStates().size() > 0) ||
                        (device.getActions() != null && device.getActions().size() > 0)) {
                    filteredDevices.add(device);
                }
            }
        }

        // Filter out selected devices
        for (String id : selectedDeviceIds) {
            for (int i = filteredDevices.size() - 1; i >= 0; i--) {
                PPRuleDevicePhrasesModel device = filteredDevices.get(i);
                if (id.equals(device.getDeviceId())) {
                    filteredDevices.remove(i);
                }
            }
        }
    }

    private void updateAddButtons() {
        // Disable '+' if there is no device to select.
        boolean showConditionPlus = false;
        boolean showActionPlus = false;

        filterSelectableDevices();

        // Device
        if (filteredDevices != null) {
            // Both plus buttons are reset to shown first, then hidden only when no remaining
            // device can supply that role. The condition side checks triggers when pickType is 1
            // and states otherwise. The loop stops as soon as both are known to be needed.
            conditionAdapter.setPlusHidden(false);
            actionAdapter.setPlusHidden(false);

            for (PPRuleDevicePhrasesModel device : filteredDevices) {
                if (pickType == 1) {
                    if (device.getTriggers() != null && device.getTriggers().size() > 0) {
                        showConditionPlus = true;
                    }
                } else {
                    if (device.getStates() != null && device.getStates().size() > 0) {
                        showConditionPlus = true;
                    }
                }

                if (device.getActions() != null && device.getActions().size() > 0) {
                    showActionPlus = true;
                }

                if (showConditionPlus && showActionPlus) {
                    break;
                }
            }

            if (showActionPlus == false) {
                actionAdapter.setPlusHidden(true);
            }

            if (showConditionPlus == false) {
                conditionAdapter.setPlusHidden(true);
            }
        }
    }

    // Show phrase list
    private void showPhraseList(PPRuleDevicePhrasesModel device) {
        AppLogger.logDebug(TAG, "show Phrases List ======");

        // Switches from the device list to the phrase list. The list is cleared first, so an empty
        // or missing phrase set shows an empty list.
        deviceListView.setVisibility(View.GONE);
        phraseListView.setVisibility(View.VISIBLE);

        if (phraseList == null) {
            phraseList = new ArrayList<PPRulePhraseModel>();
        } else {
            phraseList.clear();
        }

        switch (pickType) {
        case 1:
            AppLogger.logDebug(TAG, "show Phrases List TRIGGER ======");
            List<PPRulePhraseModel> triggers = device == null ? null : device.getTriggers();
            if (triggers != null && triggers.size() > 0) {
                // blankOutParameters edits the phrase objects in place, and these are the same
                // objects held in devicePhrasesList. After the first call their "$name" markers
                // are already gone, so later calls count fewer markers.
                blankOutParameters(triggers);
                phraseList.addAll(triggers);
            }
            break;
        case 2:
            AppLogger.logDebug(TAG, "show Phrases List STATE ======");
            List<PPRulePhraseModel> states = device == null ? null : device.getStates();
            if (states != null && states.size() > 0) {
                blankOutParameters(states);
                phraseList.addAll(states);
            }
            break;
        case 3:
            AppLogger.logDebug(TAG, "show Phrases List ACTION ======");
            if (device != null) {
                String deviceId = device.getDeviceId();
                // The notification and email pseudo devices have a single phrase, which is applied
                // at once without listing.
                if (deviceId != null && deviceId.equals("action_notification") ||
                    deviceId.equals("action_email")) {
                    applyPhraseToRule(device.getActions().get(0));
                } else {
                    List<PPRulePhraseModel> actions = device.getActions();
                    if (actions != null && actions.size() > 0) {
                        // The action list drops the phrases for the temperature unit the user does
                        // not use before blanking.
                        actions = filterTemperaturePhrases(actions);
                        blankOutParameters(actions);
                        phraseList.addAll(actions);
                    }
                }
            }
            break;
        }
        
        phraseAdapter.notifyDataSetChanged();
    }

    /**
     * Hides phrases whose desc mentions the other unit. When the user property is "F", Celsius
     * phrases are hidden; for any other value, including an empty one, Fahrenheit phrases are
     * hidden. The match is case-sensitive.
     */
    private boolean isOtherTemperatureUnit(PPRulePhraseModel phrase) {
        String symbol =  settingsManager.getUserProperty("ppc.api.user-temperature");
        if (!StringUtils.isEmpty(symbol) && symbol.equals("F")) {
            return phrase.getDesc().contains("Celsius");
        }
        return phrase.getDesc().contains("Fahrenheit");
    }

    /**
     * Case-insensitive unit filter that returns a new list holding the same phrase objects.
     * Fahrenheit phrases are dropped for "C" and Celsius phrases for "F". degreeType.equals runs
     * only after a unit word is found, so a missing property matters only for phrases that mention
     * a unit.
     */
    private  List<PPRulePhraseModel> filterTemperaturePhrases(List<PPRulePhraseModel> phrases) {
        String degreeType = settingsManager.getUserProperty("ppc.api.user-temperature");
        List<PPRulePhraseModel> filtedPharses = new ArrayList<PPRulePhraseModel>();
        for (PPRulePhraseModel phrase : phrases) {
            String desc = phrase.getDesc();
            if (desc.toLowerCase().contains("fahrenheit") && degreeType.equals("C")) {
                //Do nothing
            } else if (desc.toLowerCase().contains("celsius") && degreeType.equals("F")){
                //Do nothing
            } else {
                filtedPharses.add(phrase);
            }
        }
        return filtedPharses;
    }
    
    /**
     * Replaces parameter markers in a phrase's desc and past with "____" for display. Markers are
     * counted by repeated indexOf. For example, "set $mode at $level" counts 2, so every desc
     * marker for a category 1, 15 or 13 parameter is replaced. A count of 1 replaces only the
     * first such parameter. A count of 0 or 3 or more leaves the text unchanged. The parameter
     * list must be non-null when the count is 1 or 2.
     */
    private void blankOutParameters(List<PPRulePhraseModel> phrases) {
        for (PPRulePhraseModel phrase : phrases) {
            int index = 0, count = 0;
            String toFind = "$";
            String desc = phrase.getDesc();
            String past = phrase.getPast();

            if (!StringUtils.isEmpty(desc)) {
                String temp = desc;
                while (index != -1) {
                    index = temp.indexOf(toFind);
                    if (index == -1) {
                        break;
                    }

                    temp = temp.substring(toFind.length() + index);
                    ++count;
                }

                List<PPRulePhraseParameterModel> parameters = phrase.getParameters();

                if (count == 1) {
                    for (PPRulePhraseParameterModel parameter : parameters) {
                        if (parameter.getCategory() == 1 ||
                            parameter.getCategory() == 15 ||
                            parameter.getCategory() == 13) {
                            desc = desc.replace(toFind + parameter.getName(), "____");
                            break;
                        }
                    }
                } else if (count == 2) {
                    for (PPRulePhraseParameterModel parameter : parameters) {
                        if (parameter.getCategory() == 1 ||
                            parameter.getCategory() == 15 ||
                            parameter.getCategory() == 13) {
                            desc = desc.replace(toFind + parameter.getName(), "____");
                        }
                    }
                }

                phrase.setDesc(desc);
            }

            // The past text uses the same counting, but replaces only category 1 markers.
            if (!StringUtils.isEmpty(past)) {
                index = 0;
                count = 0;
                String temp = past;
                while (index != -1) {
                    index = temp.indexOf(toFind);
                    if (index == -1) {
                        break;
                    }

                    temp = temp.substring(toFind.length() + index);
                    ++count;
                }

                List<PPRulePhraseParameterModel> parameters = phrase.getParameters();

                if (count == 1) {
                    for (PPRulePhraseParameterModel parameter : parameters) {
                        if (parameter.getCategory() == 1) {
                            past = past.replace(toFind + parameter.getName(), "____");
                            break;
                        }
                    }
                } else if (count == 2) {
                    for (PPRulePhraseParameterModel parameter : parameters) {
                        if (parameter.getCategory() == 1) {
                            past = past.replace(toFind + parameter.getName(), "____");
                        }
                    }
                }

                phrase.setPast(past);
            }
        }
    }

    /**
     * Called after request 230 succeeds, and reads the phrases the rule manager then holds. If
     * there are none, the method returns early and leaves devicePhrasesList as it was. A missing
     * device list is treated as empty, so only the pseudo devices are built.
     */
    private void loadRulePhrases() {
        // Base on what is returned here, we add first set of devices.
        rulePhrases = ruleManager.getRulePhrases();

        if (rulePhrases == null) {
            AppLogger.logDebug(TAG, "No rule phases found!");
            return;
        }

        // Get devices.
        List<PPDeviceInfoModel> deviceList = deviceManager.getDevices();

        if (deviceList == null) {
            AppLogger.logDebug(TAG, "No devices found!");
            deviceList = new ArrayList<PPDeviceInfoModel>();
        }

        // Init devices containers.
        if (devicePhrasesList == null) {
            devicePhrasesList = new ArrayList<PPRuleDevicePhrasesModel>();
        } else {
            devicePhrasesList.clear();
        }

        // Add special event devices
        addTriggerDevices();
        addStateDevices();
        addActionDevices();

        // Add other devices.
        for (PPDeviceInfoModel device : deviceList) {
            // A real device's entry collects every trigger, state and action phrase whose
            // parameters name the device, according to RuleParameterUtils.getDeviceName. One
            // phrase object can appear under several devices. The entry's display ends up as the
            // display of the last matching phrase. An entry that matched nothing never gets an id,
            // so the filters skip it.
            PPRuleDevicePhrasesModel devicePhrases = new PPRuleDevicePhrasesModel();

            // Get trigger phrases of this device
            List<PPRulePhraseModel> triggers = rulePhrases.getTriggers();
            List<PPRulePhraseModel> deviceTriggers = new ArrayList<PPRulePhraseModel>();
            for (PPRulePhraseModel trigger : triggers) {
                if (isOtherTemperatureUnit(trigger)) {
                    continue;
                }
                List<PPRulePhraseParameterModel> parameters = trigger.getParameters();

                String deviceName = RuleParameterUtils.getDeviceName(parameters, device.sDeviceId);
                if (!StringUtils.isEmpty(deviceName)) {
                    devicePhrases.setDeviceId(device.sDeviceId);
                    devicePhrases.setDeviceType(device.nDeviceType);
                    devicePhrases.setDeviceName(deviceName);
                    devicePhrases.setDeviceIcon(deviceManager.getDeviceIconUnicode(device.sDeviceId));
                    devicePhrases.setDisplay(trigger.getDisplay());

                    deviceTriggers.add(trigger);

                    setSequenceByDisplay(device.nDeviceType, devicePhrases);
                }
            }
            devicePhrases.setTriggers(deviceTriggers);

            // Get state phrases of this device
            List<PPRulePhraseModel> states = rulePhrases.getStates();
            List<PPRulePhraseModel> deviceStates = new ArrayList<PPRulePhraseModel>();
            for (PPRulePhraseModel state : states) {
                if (isOtherTemperatureUnit(state)) {
                    continue;
                }
                List<PPRulePhraseParameterModel> parameters = state.getParameters();

                String deviceName = RuleParameterUtils.getDeviceName(parameters, device.sDeviceId);

                if (!StringUtils.isEmpty(deviceName)) {
                    devicePhrases.setDeviceId(device.sDeviceId);
                    devicePhrases.setDeviceType(device.nDeviceType);
                    devicePhrases.setDeviceName(deviceName);
                    devicePhrases.setDeviceIcon(deviceManager.getDeviceIconUnicode(device.sDeviceId));
                    devicePhrases.setDisplay(state.getDisplay());
                    deviceStates.add(state);

                    setSequenceByDisplay(device.nDeviceType, devicePhrases);
                }
            }
            devicePhrases.setStates(deviceStates);

            // Get action phrases of this device
            List<PPRulePhraseModel> actions = rulePhrases.getActions();
            List<PPRulePhraseModel> deviceActions = new ArrayList<PPRulePhraseModel>();
            for (PPRulePhraseModel action : actions) {
                // Notification and email phrases (31, 32) are left out here because
                // addActionDevices offers them as pseudo devices.
                if (action.getDisplay() == 32
                ||  action.getDisplay() == 31
                ||  isOtherTemperatureUnit(action)) {
                    continue;
                }

                List<PPRulePhraseParameterModel> parameters = action.getParameters();

                String deviceName = RuleParameterUtils.getDeviceName(parameters, device.sDeviceId);

                if (!StringUtils.isEmpty(deviceName)) {
                    devicePhrases.setDeviceId(device.sDeviceId);
                    devicePhrases.setDeviceType(device.nDeviceType);
                    devicePhrases.setDeviceName(deviceName);
                    devicePhrases.setDeviceIcon(deviceManager.getDeviceIconUnicode(device.sDeviceId));
                    devicePhrases.setDisplay(action.getDisplay());
                    deviceActions.add(action);

                    setSequenceByDisplay(device.nDeviceType, devicePhrases);
                }
            }
            devicePhrases.setActions(deviceActions);

            devicePhrasesList.add(devicePhrases);
        }
    }

    // Set the list sequence from the given value
    private void setSequenceByDisplay(int display, PPRuleDevicePhrasesModel device) {
        if (display == 23) {
            device.setSequence(4);
        } else if (display == 24) {
            device.setSequence(5);
        } else {
            device.setSequence(6);
        }
    }

    /**
     * Placeholders have id 0 and the "this" (type 1) or "that" text. The click listeners compare
     * row text with the same strings to set isThisPhrase.
     */
    private void addEmptyRule(int type) {
        if (type == 1) {
            PPRulePropertyModel empty = new PPRulePropertyModel();
            empty.setId(0);
            empty.setRuleText(getString(R.string.rule_this));
            conditionRules.add(empty);
        } else {
            PPRulePropertyModel empty = new PPRulePropertyModel();
            empty.setId(0);
            empty.setRuleText(getString(R.string.rule_that));
            actionRules.add(empty);
        }
    }

    // Add triggers 'Change mode' and 'Schedule'
    private void addTriggerDevices() {
        // Mode
        PPRuleDevicePhrasesModel device = new PPRuleDevicePhrasesModel();
        // The mode trigger device has display 12 and four mode phrases. It shares the "event" id
        // with the mode state and mode action devices; only display tells the three apart.
        device.setDeviceId("event");
        device.setDeviceName(getString(R.string.rule_change_modes_trigger));
        device.setDeviceIcon("\uea40");
        device.setSequence(2);
        device.setDisplay(12);
        List<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
        addModePhrases(phrases, 12);
        device.setTriggers(phrases);
        devicePhrasesList.add(device);

        // Schedule
        PPRuleDevicePhrasesModel device1 = new PPRuleDevicePhrasesModel();
        device1.setDeviceId("schedule");
        device1.setDeviceName(getString(R.string.rule_str_time_is_con));
        device1.setDeviceIcon("\uea63");
        device1.setSequence(2);
        device1.setDisplay(11);
        // The schedule trigger reuses the server's display-11 phrase. If there is none, its
        // triggers are never set, and the trigger filter and the display-11 click check
        // getTriggers() for null.
        PPRulePhraseModel schedule = findPhrase(11);
        if (schedule != null) {
            List<PPRulePhraseModel> phrases1 = new ArrayList<PPRulePhraseModel>();
            phrases1.add(schedule);
            device1.setTriggers(phrases1);
        }
        devicePhrasesList.add(device1);
    }

    // add condition 'Mode' and 'Schedule'
    private void addStateDevices() {
        // Mode
        PPRuleDevicePhrasesModel device = new PPRuleDevicePhrasesModel();
        device.setDeviceId("event");
        device.setDeviceName(getString(R.string.rule_change_modes_state));
        device.setDeviceIcon("\uea40");
        device.setSequence(1);
        device.setDisplay(22);
        List<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
        addModePhrases(phrases, 22);
        device.setStates(phrases);
        devicePhrasesList.add(device);

        // Schedule
        PPRuleDevicePhrasesModel device1 = new PPRuleDevicePhrasesModel();
        device1.setDeviceId("schedule");
        device1.setDeviceName(getString(R.string.rule_str_time_between_con));
        device1.setDeviceIcon("\uea63");
        device1.setSequence(2);
        device1.setDisplay(21);
        // The time-between state phrase is built locally. Its two parameters carry only the names
        // time_start and time_end, in the order fillCalendarParameters reads them.
        PPRulePhraseModel schedule = new PPRulePhraseModel();
        schedule.setDisplay(21);
        List<PPRulePhraseParameterModel> parameters = new ArrayList<PPRulePhraseParameterModel>();
        PPRulePhraseParameterModel parameter = new PPRulePhraseParameterModel();
        parameter.setName("time_start");
        parameters.add(parameter);
        PPRulePhraseParameterModel parameter1 = new PPRulePhraseParameterModel();
        parameter1.setName("time_end");
        parameters.add(parameter1);
        schedule.setParameters(parameters);
        List<PPRulePhraseModel> phrases1 = new ArrayList<PPRulePhraseModel>();
        phrases1.add(schedule);
        device1.setStates(phrases1);
        devicePhrasesList.add(device1);
    }

    // Add action 'Change Mode' and SMS and Email.
    private void addActionDevices() {
        // SMS
        PPRuleDevicePhrasesModel device = new PPRuleDevicePhrasesModel();
        device.setDeviceId("action_notification");
        device.setDeviceName(getString(R.string.rule_str_notify_by_phone));
        device.setDeviceIcon("\uea46");
        device.setDisplay(31);
        device.setSequence(1);
        List<PPRulePhraseModel> actions = new ArrayList<PPRulePhraseModel>();
        PPRulePhraseModel phrase = new PPRulePhraseModel();
        phrase.setDesc(getString(R.string.rule_str_notify_by_phone));
        phrase.setPast(getString(R.string.rule_str_notify_by_phone));
        phrase.setDisplay(31);
        // Notification and email phrases take the id of the server phrase with the same display,
        // or 0 when findPhraseId finds none.
        int phraseId = findPhraseId(31);
        phrase.setId(phraseId);
        actions.add(phrase);
        device.setActions(actions);
        devicePhrasesList.add(device);

        // Email
        PPRuleDevicePhrasesModel device1 = new PPRuleDevicePhrasesModel();
        device1.setDeviceId("action_email");
        device1.setDeviceName(getString(R.string.rule_str_notify_by_email));
        device1.setDeviceIcon("\uea3c");
        device1.setDisplay(32);
        device1.setSequence(2);
        List<PPRulePhraseModel> actions1 = new ArrayList<PPRulePhraseModel>();
        PPRulePhraseModel phrase1 = new PPRulePhraseModel();
        phrase1.setDesc(getString(R.string.rule_str_notify_by_email));
        phrase1.setPast(getString(R.string.rule_str_notify_by_email));
        phrase1.setDisplay(32);
        phraseId = findPhraseId(32);
        phrase1.setId(phraseId);
        actions1.add(phrase1);
        device1.setActions(actions1);
        devicePhrasesList.add(device1);

        // Mode
        PPRuleDevicePhrasesModel device2 = new PPRuleDevicePhrasesModel();
        device2.setDeviceId("event");
        device2.setDeviceName(getString(R.string.rule_change_modes_action));
        device2.setDeviceIcon("\uea40");
        device2.setSequence(3);
        device2.setDisplay(34);
        List<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
        addModePhrases(phrases, 34);
        device2.setActions(phrases);
        devicePhrasesList.add(device2);

    }

    // Back key
    private void handleBack() {
        // In the shortened flow both lists are hidden: back from the rule body closes the screen,
        // and back from anything else returns to the body. Otherwise back goes from phrases to
        // devices, from devices to the rule body, and from the rule body closes the screen.
        if (deviceCategory > 6999 &&
            deviceCategory < 7999) {
            phraseListView.setVisibility(View.GONE);
            deviceListView.setVisibility(View.GONE);
            if (ruleBody.getVisibility() == View.VISIBLE) {
                finish();
            } else {
                ruleBody.setVisibility(View.VISIBLE);
            }
        } else if (phraseListView.getVisibility() == View.VISIBLE) {
            // Show device list.
            phraseListView.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);
        } else if (deviceListView.getVisibility() == View.VISIBLE) {
            // Show new rule
            deviceListView.setVisibility(View.GONE);
            rightButton.setVisibility(View.INVISIBLE);
            ruleBody.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    private void finishWithSuccess() {
        // RESULT_OK tells the caller that the rule changed. Plain finish in handleBack and
        // deleteRule returns without it.
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }

    /**
     * All four mode phrases share the one phrase id found for the display. The name (HOME, AWAY,
     * STAY, TEST) is what tells them apart, and it becomes the "event" value when saved.
     */
    private void addModePhrases(List<PPRulePhraseModel> phrases, int display) {
        int phraseId = findPhraseId(display);

        PPRulePhraseModel event = new PPRulePhraseModel();
        event.setDesc(getString(R.string.rule_mode_home));
        event.setPast(getString(R.string.rule_mode_home));
        event.setDisplay(display);
        event.setId(phraseId);
        event.setName("HOME");
        phrases.add(event);

        PPRulePhraseModel event1 = new PPRulePhraseModel();
        event1.setDesc(getString(R.string.rule_mode_away));
        event1.setPast(getString(R.string.rule_mode_away));
        event1.setDisplay(display);
        event1.setId(phraseId);
        event1.setName("AWAY");
        phrases.add(event1);

        PPRulePhraseModel event2 = new PPRulePhraseModel();
        event2.setDesc(getString(R.string.rule_mode_stay));
        event2.setPast(getString(R.string.rule_mode_stay));
        event2.setDisplay(display);
        event2.setId(phraseId);
        event2.setName("STAY");
        phrases.add(event2);

        PPRulePhraseModel event3 = new PPRulePhraseModel();
        event3.setDesc(getString(R.string.rule_mode_test));
        event3.setPast(getString(R.string.rule_mode_test));
        event3.setDisplay(display);
        event3.setId(phraseId);
        event3.setName("TEST");
        phrases.add(event3);
    }

    /**
     * Searches triggers, then states, then actions for the first phrase with this display and
     * returns its id, or 0 if none is found. rulePhrases and its trigger and action lists must be
     * non-null; only the state list may be null.
     */
    private int findPhraseId(int display) {
        List<PPRulePhraseModel> triggers = rulePhrases.getTriggers();
        for (PPRulePhraseModel phrase : triggers) {
            if (phrase.getDisplay() == display) {
                return phrase.getId();
            }
        }

        List<PPRulePhraseModel> states = rulePhrases.getStates();

        if (states != null) {
            for (PPRulePhraseModel phrase : states) {
                if (phrase.getDisplay() == display) {
                    return phrase.getId();
                }
            }
        }

        List<PPRulePhraseModel> actions = rulePhrases.getActions();
        for (PPRulePhraseModel phrase : actions) {
            if (phrase.getDisplay() == display) {
                return phrase.getId();
            }
        }

        return 0;
    }

    /**
     * Same search order as findPhraseId, but returns the phrase itself, or null.
     */
    private PPRulePhraseModel findPhrase(int display) {
        List<PPRulePhraseModel> triggers = rulePhrases.getTriggers();
        for (PPRulePhraseModel phrase : triggers) {
            if (phrase.getDisplay() == display) {
                return phrase;
            }
        }

        List<PPRulePhraseModel> states = rulePhrases.getStates();
        if (states != null) {
            for (PPRulePhraseModel phrase : states) {
                if (phrase.getDisplay() == display) {
                    return phrase;
                }
            }
        }

        List<PPRulePhraseModel> actions = rulePhrases.getActions();
        for (PPRulePhraseModel phrase : actions) {
            if (phrase.getDisplay() == display) {
                return phrase;
            }
        }

        return null;
    }

    // Remove condition or action from list.
    private void removeSelectedRule() {
        AppLogger.logDebug(TAG, "Perform Remove Action");

        // Uses pickType from the last showDeviceList, so the remove button acts on whichever list
        // was tapped last. actionRules holds the rule's own action objects (populateRule used
        // addAll), so identity comparison finds the model entry.
        if (pickType == 3) {
            if (actionPosition > 0) {
                int index = actionPosition - 1;
                PPRulePropertyModel rule = actionRules.get(index);

                // Selected device
                this.removeSelectedDeviceId(rule);

                // Model
                List<PPRulePropertyModel> actions = (this.rule.getActions());
                if (actions != null && actions.size() > 0) {
                    int i = 0;
                    for (PPRulePropertyModel action : actions) {
                        if (action == rule) {
                            AppLogger.logDebug(TAG, "Remove Action");
                            // break is needed because the for-each iterator would throw
                            // ConcurrentModificationException if the loop went on after the
                            // remove.
                            actions.remove(i);
                            this.removeSelectedType(rule.getParameters(), 3);
                            break;
                        }
                        ++i;
                    }
                }
            }
        } else {
            if (conditionPosition > 0) {
                int index = conditionPosition - 1;
                PPRulePropertyModel rule = conditionRules.get(index);

                this.removeSelectedDeviceId(rule);

                // The trigger is matched by id. States are matched by identity against the rule's
                // state list, which populateRule filled conditionRules from.
                PPRulePropertyModel trigger = this.rule.getTrigger();
                if (trigger != null && trigger.getId() == rule.getId()) {
                    this.rule.setTrigger(null);
                    AppLogger.logDebug(TAG, "Remove Trigger");
                    this.removeSelectedType(rule.getParameters(), 1);
                } else {
                    PPRuleStatesModel states = this.rule.getStates();
                    if (states != null) {
                        List<PPRulePropertyModel> stateList = states.getState();
                        if (stateList != null && stateList.size() > 0) {
                            int i = 0;
                            for (PPRulePropertyModel state : stateList) {
                                if (state == rule) {
                                    AppLogger.logDebug(TAG, "Remove State");
                                    stateList.remove(i);
                                    this.removeSelectedType(rule.getParameters(), 2);
                                    break;
                                }
                                ++i;
                            }
                        }
                    }
                }

                // Remove any calendar models;
                List<PPRuleCalendarModel> cals = this.rule.getCalendars();
                // A calendar row is not in the state list, so removing it is done by clearing the
                // rule's calendars when the removed row has display 21.
                if (cals != null && cals.size() > 0 &&
                    rule.getDisplay() == 21) {
                    this.rule.setCalendars(null);
                }
            }
        }

        // The lists are rebuilt from the edited rule, and the screen returns to the rule body.
        populateRule();

        phraseListView.setVisibility(View.GONE);
        deviceListView.setVisibility(View.GONE);
        ruleBody.setVisibility(View.VISIBLE);
        this.rightButton.setVisibility(View.INVISIBLE);
    }

    // Collect selected devices
    private void collectSelectedDeviceIds() {
        // Rebuilds the used-id list from rule. Mode rows map to "event", schedule rows and any
        // calendar to "schedule", notification and email actions to their pseudo ids, and
        // everything else to its deviceId parameter. Duplicates are kept.
        AppLogger.logDebug(TAG, "Add selected device");
        if (selectedDeviceIds == null) {
            selectedDeviceIds = new ArrayList<String>();
        } else {
            selectedDeviceIds.clear();
        }

        if (rule == null) {
            return;
        }

        // Trigger and phrases list
        PPRulePropertyModel trigger = rule.getTrigger();
        String deviceId;
        if (trigger != null) {
            int display = trigger.getDisplay();
            if (display == 12) {
                deviceId = "event";
            } else if (display == 11) {
                deviceId = "schedule";
            } else {
                deviceId = RuleParameterUtils.getDeviceId(trigger.getParameters());
            }
            selectedDeviceIds.add(deviceId);
        }

        PPRuleStatesModel states = rule.getStates();
        if (states != null) {
            List<PPRulePropertyModel> stateList = states.getState();
            if (stateList != null) {
                for (PPRulePropertyModel state : stateList) {
                    int display = state.getDisplay();
                    if (display == 22) {
                        deviceId = "event";
                    } else if (display == 21) {
                        deviceId = "schedule";
                    } else {
                        deviceId = RuleParameterUtils.getDeviceId(state.getParameters());
                    }
                    selectedDeviceIds.add(deviceId);
                }
            }
        }

        List<PPRuleCalendarModel> calendarList = rule.getCalendars();
        if (calendarList != null && calendarList.size() > 0) {
            // add calendar model.
            deviceId = "schedule";
            selectedDeviceIds.add(deviceId);
        }

        List<PPRulePropertyModel> actions = rule.getActions();

        if (actions != null && actions.size() > 0) {
            for (PPRulePropertyModel action : actions) {
                int display = action.getDisplay();
                if (display == 34) {
                    deviceId = "event";
                } else if (display == 31) {
                    deviceId = "action_notification";
                } else if (display == 32) {
                    deviceId = "action_email";
                } else {
                    deviceId = RuleParameterUtils.getDeviceId(action.getParameters());
                }

                selectedDeviceIds.add(deviceId);
            }
        }
    }

    /**
     * Removes only the first matching id, and break stops the loop before the iterator can throw
     * ConcurrentModificationException.
     */
    private void removeSelectedDeviceId(PPRulePropertyModel rule) {
        // Remove selected device
        String deviceId = RuleParameterUtils.getDeviceId(rule.getParameters());
        int i = 0;
        for (String id : selectedDeviceIds) {
            if (id.equals(deviceId)) {
                selectedDeviceIds.remove(i);
                break;
            }
            ++i;
        }
    }

    /**
     * An action replaces the tapped action itself, or is appended. A trigger replaces
     * the trigger. A schedule state becomes the rule's calendar and removes the state it replaces.
     * Other states replace or append within the "and" group when there is one, otherwise within
     * states. Each pick is also recorded in selectedDeviceTypes for shouldHideDevice.
     */
    private void applyPhraseToRule(PPRulePhraseModel phrase) {
        AppLogger.logDebug(TAG, "Change phrase to rule");
        // The same text is stored on the phrase and on the new property, so the row shows it and
        // buildAndSaveRule joins it into the rule name.
        String ruleText = buildPhraseText(phrase);
        phrase.setRuleText(ruleText);
        PPRulePropertyModel property = new PPRulePropertyModel(phrase, toRuleParameters(phrase));
        property.setId(phrase.getId());
        property.setName(phrase.getName());
        property.setRuleText(ruleText);

        this.collectSelectedDeviceIds();

        PPRuleTypeForSelectedDeviceModel selectedDeviceStateModel = new PPRuleTypeForSelectedDeviceModel();

        if (pickType == 3) {
            AppLogger.logDebug(TAG, "Change phrase to rule ACTION");

            // When there is no action list yet, a new one holding only the property is made.
            // Otherwise the property replaces the tapped row by identity, or is appended when
            // adding (actionPosition 0).
            List<PPRulePropertyModel> actions = rule.getActions();
            if (actions == null || actions.size() <= 0) {
                actions = new ArrayList<PPRulePropertyModel>();
                actions.add(property);
            } else {
                if (actionPosition > 0) {
                    PPRulePropertyModel rule = actionRules.get(actionPosition - 1);
                    int i = 0;
                    for (PPRulePropertyModel action : actions) {
                        if (action == rule) {
                            actions.set(i, property);
                            break;
                        }
                        ++i;
                    }
                } else {
                    actions.add(property);
                }
            }
            rule.setActions(actions);

            selectedDeviceStateModel.setDeviceId(RuleParameterUtils.getDeviceId(property.getParameters()));
            selectedDeviceStateModel.setId(property.getId());
            selectedDeviceStateModel.setRuleType(3);
            selectedDeviceTypes.add(selectedDeviceStateModel);

        } else if (pickType == 1) {
            AppLogger.logDebug(TAG, "Change phrase to rule TRIGGER");

            rule.setTrigger(property);

            selectedDeviceStateModel.setDeviceId(RuleParameterUtils.getDeviceId(property.getParameters()));
            selectedDeviceStateModel.setId(property.getId());
            selectedDeviceStateModel.setRuleType(1);
            selectedDeviceTypes.add(selectedDeviceStateModel);

        } else {
            boolean isSetCalendar = false;
            PPRuleStatesModel states = rule.getStates();
            AppLogger.logDebug(TAG, "Change phrase to rule GET STATE");
            List<PPRulePropertyModel> stateList;
            // A time-between pick replaces the rule's calendars. The state list is touched only
            // when a row was tapped: that row is removed from the "and" group if there is one,
            // otherwise from states. Only in that case is the pick recorded in
            // selectedDeviceTypes.
            if (property.getDisplay() == 21) {
                List<PPRuleCalendarModel> calParameters = new ArrayList<PPRuleCalendarModel>();
                fillCalendarParameters(property, calParameters);
                rule.setCalendars(calParameters);
                isSetCalendar = true;
                if (states != null) {
                    stateList = states.getState();
                    List<PPRuleAndModel> and = states.getAnd();
                    if (and != null) {
                        stateList = and.get(0).getState();
                    }

                    if (stateList != null && conditionPosition > 0) {
                        PPRulePropertyModel rule = conditionRules.get(conditionPosition - 1);

                        int i = 0;
                        for (PPRulePropertyModel state : stateList) {
                            if (state == rule) {
                                stateList.remove(i);
                                break;
                            }
                            ++i;
                        }

                        if (and != null) {
                            and.get(0).setState(stateList);
                        } else {
                            states.setState(stateList);
                        }

                        AppLogger.logDebug(TAG, "Change phrase to rule SET STATE 1");
                        this.rule.setStates(states);

                        selectedDeviceStateModel.setDeviceId(RuleParameterUtils.getDeviceId(property.getParameters()));
                        selectedDeviceStateModel.setId(property.getId());
                        selectedDeviceStateModel.setRuleType(2);
                        selectedDeviceTypes.add(selectedDeviceStateModel);
                    }
                }
            }
            if (!isSetCalendar) {
                // When the tapped row was the calendar and a non-calendar state replaces it, the
                // calendar is cleared.
                if (conditionPosition > 0 && conditionRules.get(conditionPosition - 1).getDisplay() == 21) {
                    rule.setCalendars(null);
                }

                // Without states, a new states model is made with one "and" group holding the
                // property.
                if (states == null) {
                    states = new PPRuleStatesModel();
                    List<PPRuleAndModel> andStates = new ArrayList<PPRuleAndModel>(1);
                    stateList = new ArrayList<PPRulePropertyModel>();
                    stateList.add(property);
                    PPRuleAndModel and = new PPRuleAndModel();
                    and.setState(stateList);
                    andStates.add(and);
                    states.setAnd(andStates);
                } else {
                    List<PPRulePropertyModel> stateList1 = states.getState();
                    List<PPRuleAndModel> and = states.getAnd();
                    if (and != null) {
                        stateList1 = and.get(0).getState();
                    }

                    // An existing but empty list receives the property; the list must be non-null
                    // here.
                    if (stateList1 == null || stateList1.size() <= 0) {
                        stateList1.add(property);
                    } else {
                        if (conditionPosition > 0) {
                            PPRulePropertyModel rule = conditionRules.get(conditionPosition - 1);
                            // A tapped calendar row is not in the state list, so the new state is
                            // appended instead of replacing it.
                            if (rule.getDisplay() != 21) {
                                int i = 0;
                                for (PPRulePropertyModel state : stateList1) {
                                    if (state == rule) {
                                        stateList1.set(i, property);
                                        break;
                                    }
                                    ++i;
                                }
                            } else {
                                stateList1.add(property);
                            }
                        } else {
                            stateList1.add(property);
                        }
                    }

                    if (and != null) {
                        and.get(0).setState(stateList1);
                    } else {
                        states.setState(stateList1);
                    }
                }

                AppLogger.logDebug(TAG, "Change phrase to rule SET STATE 2");
                rule.setStates(states);
                selectedDeviceStateModel.setDeviceId(RuleParameterUtils.getDeviceId(property.getParameters()));
                selectedDeviceStateModel.setId(property.getId());
                selectedDeviceStateModel.setRuleType(2);
                selectedDeviceTypes.add(selectedDeviceStateModel);
            }
        }

        // populateRule rebuilds both lists from the edited rule; the remove button is then hidden
        // again.
        populateRule();

        if (this.rightButton.getVisibility() == View.VISIBLE) {
            this.rightButton.setVisibility(View.INVISIBLE);
        }

        if (conditionRules.get(0).getDisplay() != 0 && actionRules.get(0).getDisplay() != 0) {
            this.saveBar.setVisibility(View.VISIBLE);
        } else {
            this.saveBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a row's display text from the phrase's display. Note that 11 is checked in its own
     * if, so a schedule trigger gets the time-is text and skips the later branches. Mode phrases
     * (12, 22, 34) pick a sentence by name and add nothing for an unlisted name. Device phrases
     * (13, 14, 23, 33) need selectedDevice for its name.
     */
    private String buildPhraseText(PPRulePhraseModel phrase) {
        StringBuilder sb = new StringBuilder();

        int displayType = phrase.getDisplay();

        if (displayType == 11) {
            sb.append(getString(R.string.rule_str_time_is)).append(" ").append(phrase.getDesc());
        }

        if (displayType == 21) {
            sb.append(getString(R.string.rule_str_time_between));
            sb.append(" ").append(phrase.getDesc());
        } else if (displayType == 12) {
            String eventName = phrase.getName();
            if (eventName.equals("HOME")) {
                sb.append(getString(R.string.rule_i_go_into_home_mode));
            } else if (eventName.equals("AWAY")) {
                sb.append(getString(R.string.rule_i_go_into_away_mode));
            } else if (eventName.equals("VACATION")) {
                sb.append(getString(R.string.rule_i_go_into_vacation_mode));
            } else if (eventName.equals("SLEEP")) {
                sb.append(getString(R.string.rule_i_go_into_sleep_mode));
            } else if (eventName.equals("STAY")) {
                sb.append(getString(R.string.rule_i_go_into_stay_mode));
            } else if (eventName.equals("TEST")) {
                sb.append(getString(R.string.rule_i_go_into_test_mode));
            }
        } else if (displayType == 14 ||
                   displayType == 13 ||
                   displayType == 23 ||
                   displayType == 33) {
            String myDevice = String.format(getString(R.string.rule_str_my_device),
                                            selectedDevice.getDeviceName());
            sb.append(myDevice).append(" ");
            sb.append(phrase.getDesc());
        } else if (displayType == 22) {
            String eventName = phrase.getName();
            if (eventName.equals("HOME")) {
                sb.append(getString(R.string.rule_mode_i_am_home));
            } else if (eventName.equals("AWAY")) {
                sb.append(getString(R.string.rule_mode_i_am_away));
            } else if (eventName.equals("VACATION")) {
                sb.append(getString(R.string.rule_mode_i_am_vacation));
            } else if (eventName.equals("SLEEP")) {
                sb.append(getString(R.string.rule_mode_i_am_sleep));
            } else if (eventName.equals("STAY")) {
                sb.append(getString(R.string.rule_mode_i_am_stay));
            } else if (eventName.equals("TEST")) {
                sb.append(getString(R.string.rule_mode_i_am_test));
            }
        } else if (displayType == 34) {
            String eventName = phrase.getName();
            if (eventName.equals("HOME")) {
                sb.append(getString(R.string.rule_mode_put_home));
            } else if (eventName.equals("AWAY")) {
                sb.append(getString(R.string.rule_mode_put_away));
            } else if (eventName.equals("VACATION")) {
                sb.append(getString(R.string.rule_mode_put_vacation));
            } else if (eventName.equals("SLEEP")) {
                sb.append(getString(R.string.rule_mode_put_sleep));
            } else if (eventName.equals("STAY")) {
                sb.append(getString(R.string.rule_mode_put_stay));
            } else if (eventName.equals("TEST")) {
                sb.append(getString(R.string.rule_mode_put_test));
            }
        } else if (displayType == 31 ||
                   displayType == 32) {
            sb.append(phrase.getDesc());
        }

        return sb.toString();
    }

    /**
     * Converts phrase parameters to rule parameters. A "deviceId" parameter takes the selected
     * device's id. Only deviceId and schedule parameters keep their category, so for properties
     * built here the category 5 check in buildAndSaveRule can match only those two.
     */
    private List<PPRuleParameterModel> toRuleParameters(PPRulePhraseModel phrase) {
        List<PPRuleParameterModel> ruleParameters = new ArrayList<PPRuleParameterModel>(1);
        List<PPRulePhraseParameterModel> parameters = phrase.getParameters();
        if (parameters != null && parameters.size() > 0) {
            for (PPRulePhraseParameterModel parameter : parameters) {
                String name = parameter.getName();
                if (name.equals("deviceId")) {
                    PPRuleParameterModel ruleParameter = new PPRuleParameterModel();
                    ruleParameter.setName(name);
                    ruleParameter.setValue(selectedDevice.getDeviceId());
                    ruleParameter.setCategory(parameter.getCategory());
                    ruleParameters.add(ruleParameter);
                } else if (name.equals("schedule")) {
                    PPRuleParameterModel ruleParameter = new PPRuleParameterModel();
                    ruleParameter.setName(name);
                    ruleParameter.setValue(parameter.getValue());
                    ruleParameter.setCategory(parameter.getCategory());
                    ruleParameters.add(ruleParameter);
                } else {
                    PPRuleParameterModel ruleParameter = new PPRuleParameterModel();
                    ruleParameter.setName(name);
                    ruleParameter.setValue(parameter.getValue());
                    ruleParameters.add(ruleParameter);
                }
            }
        }

        return ruleParameters;
    }

    // Shows the device list for a new condition.
    public void showConditionDevices() {
        conditionPosition = 0;
        actionPosition = 0;

        if (this.rule.getTrigger() == null) {
            AppLogger.logDebug(TAG, "Show device list TRIGGER");
            this.showDeviceList(1);
        } else {
            AppLogger.logDebug(TAG, "Show device list STATE");
            this.showDeviceList(2);
        }
    }

    // Shows the device list for a new action.
    public void showActionDevices() {
        // Unlike the add-action button path, this also clears isThisPhrase, so filterDevicesByType
        // removes every used device.
        isThisPhrase = false;
        conditionPosition = 0;
        actionPosition = 0;
        AppLogger.logDebug(TAG, "Show device list ACTION");
        this.showDeviceList(3);
    }

    // UI event handlers
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_rule_left1:
                handleBack();
                break;
            case R.id.btn_rule_right :
                removeSelectedRule();
                break;
            case R.id.btnsave:
                saveRule();
                break;
            case R.id.btndelete :
                deleteRule();
                break;
            // Adding resets both positions to 0, so filterDevicesByType puts no device back and
            // the remove button stays hidden.
            case R.id.btn_add_condition:
                conditionPosition = 0;
                actionPosition = 0;
                if (rule.getTrigger() == null) {
                    showDeviceList(1);
                } else {
                    showDeviceList(2);
                }
                break;
            case R.id.btn_add_action:
                conditionPosition = 0;
                actionPosition = 0;
                showDeviceList(3);
                break;
            }
        }
    };

    AdapterView.OnItemClickListener conditionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the header and is ignored. conditionPosition keeps the raw position;
            // the row is position - 1.
            if (position != 0) {
                AppLogger.logDebug(TAG, "Condition List Click ======");
                PPRulePropertyModel item = conditionAdapter.getRule(position - 1);
                conditionPosition = position;
                actionPosition = 0;

                PPRulePropertyModel trigger = rule.getTrigger();

                // The placeholder row is recognised by its text, which addEmptyRule set from the
                // same string resource.
                if (item.getRuleText().equals(getString(R.string.rule_this))) {
                    isThisPhrase = true;
                } else {
                    isThisPhrase = false;
                }

                // In the shortened flow a condition tap sets the trigger role, filters trigger
                // devices and goes straight to schedule input.
                if (deviceCategory > 6999 &&
                    deviceCategory < 7999) {

                    pickType = 1;
                    filterDevicesByType(1);

                    openScheduleInput();

                } else {
                    // The trigger row, or any row while there is no trigger, opens trigger
                    // devices. A placeholder has id 0, so it matches a trigger only if that
                    // trigger also has id 0.
                    if (trigger == null || trigger.getId() == item.getId()) {
                        showDeviceList(1);
                    } else {
                        showDeviceList(2);
                    }
                }
            }
        }
    };

    AdapterView.OnItemClickListener actionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppLogger.logDebug(TAG, "Action List Click ======");
            // The positions are set before the header check, so a header tap still leaves
            // actionPosition at 0 and clears conditionPosition.
            actionPosition = position;
            conditionPosition = 0;

            // The header row is not an action.
            if (position == 0) {
                return;
            }

            PPRulePropertyModel item = actionAdapter.getRule(position - 1);

            if (item.getRuleText().equals(getString(R.string.rule_that))) {
                isThisPhrase = true;
            } else {
                isThisPhrase = false;
            }

            showDeviceList(3);
        }
    };

    AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppLogger.logDebug(TAG, "Device List Click ======");
            PPRuleDevicePhrasesModel device = deviceAdapter.getDevice(position);
            // Stored before any branch, because buildPhraseText, toRuleParameters and the input
            // screens read selectedDevice later.
            selectedDevice = device;
            int display = device.getDisplay();
            iconView.setText(device.getDeviceIcon());

            // Notification and email devices are applied at once with their only phrase, and the
            // screen returns to the rule body.
            if (display == 32 ||
                display == 31) {
                PPRulePhraseModel phrase = (PPRulePhraseModel) device.getActions().get(0);
                applyPhraseToRule(phrase);
                deviceListView.setVisibility(View.GONE);
                rightButton.setVisibility(View.INVISIBLE);
                ruleBody.setVisibility(View.VISIBLE);
            } else if (display == 11 && device.getTriggers() != null) {
                PPRulePhraseModel phrase = (PPRulePhraseModel) device.getTriggers().get(0);
                Intent it = new Intent(context, PPRuleScheduleInputActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("requestCode", 2123);
                bundle.putSerializable("RULE_INFO", phrase);
                it.putExtra("RULE_BUNDLE", bundle);
                startActivityForResult(it, 2123);
            } else if (display == 21) {
                PPRulePhraseModel phrase = (PPRulePhraseModel) device.getStates().get(0);
                Intent it = new Intent(context, PPRuleScheduleInputActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("requestCode", 2124);
                bundle.putSerializable("RULE_INFO", phrase);
                it.putExtra("RULE_BUNDLE", bundle);
                startActivityForResult(it, 2124);
            } else {
                showPhraseList(device);
            }

        }
    };

    AdapterView.OnItemClickListener phraseClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppLogger.logDebug(TAG, "Phrase List Click ======");
            // The rule body is shown before deciding, so a device phrase without parameters just
            // returns to the body without applying anything.
            phraseListView.setVisibility(View.GONE);
            ruleBody.setVisibility(View.VISIBLE);

            PPRulePhraseModel phrase = phraseAdapter.getPhrase(position);
            int display = phrase.getDisplay();
            List<PPRulePhraseParameterModel> parameters = phrase.getParameters();

            // Only device phrases (13, 14, 23, 33) may need input; every other display is applied
            // at once.
            if (display != 14 &&
                display != 23 &&
                display != 13 &&
                display != 33) {
                applyPhraseToRule(phrase);
                return;
            }

            if (parameters == null || parameters.size() <= 0) {
                return;
            }

            boolean hasInput = false;
            int category = 0;
            countInputParameters(parameters);

            // Finds the first parameter of category 1, 15 or 13. category keeps that value after
            // the break. When there is none, hasInput stays false and the phrase is applied as is.
            for (PPRulePhraseParameterModel parameter : parameters) {
                category = parameter.getCategory();
                if (parameter.getCategory() == 1 ||
                    parameter.getCategory() == 15 ||
                    parameter.getCategory() == 13) {
                    hasInput = true;
                    break;
                }
            }

            if (!hasInput) {
                applyPhraseToRule(phrase);
                return;
            }

            // A category 15 parameter opens the enum picker with 2133 only when the phrase has
            // more than one parameter; with just one, nothing is opened.
            if (category != 1 &&
                    category != 13) {

                if (category == 15 && parameters.size() > 1) {
                    int requestCode = 2133;
                    Intent it = new Intent(context, PPRuleSelectEnumActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("RULE_INFO", phrase);
                    bundle.putString("deviceId", selectedDevice.getDeviceId());
                    bundle.putInt("requestCode", requestCode);
                    it.putExtra("RULE_BUNDLE", bundle);
                    startActivityForResult(it, requestCode);
                }

            } else {
                // For category 1 or 13 at least one index is recorded, so inputIndexes.get(0)
                // exists. The bundle's requestCode is that parameter index, while the activity
                // itself is started with request code 1.
                findPhraseInputs(phrase);

                int requestCode = inputIndexes.get(0);

                Intent it = new Intent(context, PPRuleEventInputWheelPickerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("RULE_INFO", phrase);
                bundle.putString("deviceId", selectedDevice.getDeviceId());
                bundle.putInt("requestCode", requestCode);
                bundle.putInt("category", 13);
                bundle.putInt("numberOfInput", inputIndexes.size());

                it.putExtra("RULE_BUNDLE", bundle);
                startActivityForResult(it, 1);
            }
        }
    };

    // Back button
    @Override
    public void onBackPressed() {
        this.handleBack();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Custom result codes are checked before request codes. Request codes 1113 and 2133 are
        // handled only when the result is none of 2121, 1112 and 1111.
        if (resultCode == 2121) {
            PPRulePhraseModel phrase = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
            switch (requestCode) {
            case 2123:
                applyPhraseToRule(phrase);
                deviceListView.setVisibility(View.GONE);
                ruleBody.setVisibility(View.VISIBLE);
                break;
            // The first half of a time-between input: the returned phrase is sent to a second
            // schedule input as 2125, and only that result is applied.
            case 2124: {
                // Continue with a second schedule input.
                Intent it = new Intent(context, PPRuleScheduleInputActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("RULE_INFO", phrase);
                bundle.putInt("requestCode", 2125);
                it.putExtra("RULE_BUNDLE", bundle);
                startActivityForResult(it, 2125);
                break;
            }
            case 2125:
                applyPhraseToRule(phrase);
                deviceListView.setVisibility(View.GONE);
                ruleBody.setVisibility(View.VISIBLE);
                break;
            }
        } else if (resultCode == 1112) {
            // A 1112 result carries a finished phrase, which is applied whichever input screen
            // returned it.
            PPRulePhraseModel phrase = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
            applyPhraseToRule(phrase);
            deviceListView.setVisibility(View.GONE);
            ruleBody.setVisibility(View.VISIBLE);
        } else if (resultCode == 1111) {
            PPRulePhraseModel phrase = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
            
            // The wheel picker returns its step counter in the "requestCode" extra. It is launched
            // again while that counter is at most the last input index. After that, any category
            // 13 parameter starts a further wheel step; otherwise the value input screen opens
            // under 1128.
            int numberOfInput = data.getIntExtra("requestCode", 0);
            List<PPRulePhraseParameterModel> parameters = phrase.getParameters();
            // With inputIndexes [0, 2], a returned counter of 1 is at most 2, so the picker opens
            // again. A counter of 3 moves on to the category 13 check.
            if ( numberOfInput <= inputIndexes.get(inputIndexes.size() - 1)) {
                Intent it = new Intent(context, PPRuleEventInputWheelPickerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("RULE_INFO", phrase);
                bundle.putString("deviceId", selectedDevice.getDeviceId());
                bundle.putInt("requestCode", numberOfInput );
                bundle.putInt("category", 13);
                bundle.putInt("numberOfInput", inputIndexes.size());

                it.putExtra("RULE_BUNDLE", bundle);
                startActivityForResult(it, requestCode);
            }else {                 
                boolean bContinueValueSelect = false;
                for (PPRulePhraseParameterModel parameter : parameters) {
                    if (parameter.getCategory() == 13){ 
                        bContinueValueSelect = true;
                    }
                }
                if (bContinueValueSelect) {
                    Intent it = new Intent(context, PPRuleEventInputWheelPickerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("RULE_INFO", phrase);
                    bundle.putString("deviceId", selectedDevice.getDeviceId());
                    bundle.putInt("requestCode", requestCode);
                    bundle.putInt("category", 13 );
                    it.putExtra("RULE_BUNDLE", bundle);
                    startActivityForResult(it, requestCode);

                } else {
                    Intent it = new Intent(context, PPRuleValueInputActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("RULE_INFO", phrase);
                    bundle.putInt("requestCode", 1128);
                    it.putExtra("RULE_BUNDLE", bundle);
                    startActivityForResult(it, 1128);
                }
            }
        } else if (requestCode == 1113) {
            // A picker that returns no data leaves timeZonePicked false and saves nothing. An
            // empty zone falls back to the device's default zone ID, and the rule is then built
            // and sent.
            if (data != null) {
                this.timeZonePicked = true;
                timeZone = data.getStringExtra("TIMEZONE");
                if (StringUtils.isEmpty(timeZone)) {
                    timeZone = TimeZone.getDefault().getID();
                }
                this.buildAndSaveRule();
            }
        } else if (requestCode == 2133) {
            // The enum picker's result is applied like any other finished phrase.
            if (data != null) {
                PPRulePhraseModel phrase = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
                applyPhraseToRule(phrase);

                deviceListView.setVisibility(View.GONE);
                ruleBody.setVisibility(View.VISIBLE);
            }
        }
        
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Called when the activity is resumed. Registers the response handler
     * with the managers.
     */
    @Override
    public void onResume() {
        // Handlers are registered with all three managers only between onResume and onPause.
        super.onResume();

        // Register your activity to receive notifications from managers.
        settingsManager.registerHandler(requestDispatcher, TAG);
        deviceManager.registerHandler(requestDispatcher, TAG);
        ruleManager.registerHandler(requestDispatcher, TAG);
    }

    /**
     * Called when the activity is paused. Unregisters the response handler
     * from the managers.
     */
    @Override
    public void onPause() {
        // Unregisters with the same TAG that was used to register in onResume.
        super.onPause();

        // Unregister from each corresponding manager.
        settingsManager.unregisterHandler(TAG);
        deviceManager.unregisterHandler(TAG);
        ruleManager.unregisterHandler(TAG);

    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // =========================== ResponseListener
    // ========================================= //
    /* Integer extracted from string such as "A30" corresponds to 30. */
    private int parseDigits(String s) {
        // All digits are joined, so "A3B12" gives 312 and a string without digits gives 0. More
        // digits than an int can hold make Integer.parseInt throw NumberFormatException.
        String num = s.replaceAll("\\D", "");
        return num.isEmpty() ? 0 : Integer.parseInt(num);
    }
    
    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object oResult, String requestTag) {
        switch (reqid) {

            // Order matters: devicePhrasesList must be built before populateRule, which calls
            // updateAddButtons and filters that list.
            case 230:
                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }

                this.loadRulePhrases();
                this.filterSelectableDevices();
                this.populateRule();

                AppLogger.logDebug("PPDeviceListActivity",
                                    "REQ_GET_RULE_PHRASES SUCCESS");
                break;
            // All three rule write responses mark the rule list as changed and close this screen
            // with RESULT_OK, which the rule list waits for.
            case 231:
            case 232:
            case 236:
                // The static refresh flag is set before the screen closes.
                RuleManager.needsRefresh = true;

                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }

                this.finishWithSuccess();
                AppLogger.logDebug("PPDeviceListActivity",
                                    "REQ_PUT_UPDATE_RULE SUCCESS");
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object oResult, String requestTag) {
        // The progress dialog is hidden for every failure, including request ids not listed below.
        // Failures are only logged, and the screen stays open so the user can try again.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }

        switch (reqid) {

            case 230:
                AppLogger.logError(TAG, "REQ_GET_RULE_PHRASES FAILURE");
                break;
            case 231:
            case 232:
            case 236:
                AppLogger.logError(TAG, "REQ_UPDATE FAILURE");
                break;
        }
    }

    /**
     * Uses the "schedule" entry among the filtered trigger devices. If it has been filtered out, a
     * null phrase is put in the bundle. Request 2123 sends the result down the path that applies
     * it directly.
     */
    private void openScheduleInput() {
        PPRulePhraseModel phrase = null;
        for (PPRuleDevicePhrasesModel devicePhraseModel : filteredDevices) {
            if (devicePhraseModel.getDeviceId().equals("schedule")) {
                phrase = (PPRulePhraseModel) devicePhraseModel.getTriggers().get(0);
                break;
            }
        }

        Intent it = new Intent(context, PPRuleScheduleInputActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", 2123);
        bundle.putSerializable("RULE_INFO", phrase);
        it.putExtra("RULE_BUNDLE", bundle);
        startActivityForResult(it, 2123);
    }

    /**
     * Also sets selectedDevice as a side effect. Returns null when initialDeviceId is not in
     * filteredDevices. Every filtered entry has a non-empty id, because the filters skip empty
     * ones.
     */
    private PPRuleDevicePhrasesModel findSelectedDevice() {

        for (PPRuleDevicePhrasesModel model : filteredDevices) {

            if (model.getDeviceId().equals(initialDeviceId)) {
                selectedDevice = model;
                return model;
            }
        }


        return null;
    }

    /**
     * For parameters with categories [5, 1, 13], the result is [1, 2].
     */
    private void findPhraseInputs(PPRulePhraseModel phrase) {
        this.inputIndexes = new ArrayList<Integer>();
        for (int i = 0; i < phrase.getParameters().size(); i++) {
            if (phrase.getParameters().get(i).getCategory() == 1 || 
                phrase.getParameters().get(i).getCategory() == 13) {
                this.inputIndexes.add(i);
                AppLogger.logDebug(TAG, "Number of Input = " + i);
            }
        }
    }

    /**
     * Counts earlier picks of this device by role. For states (2), it is hidden when exactly one
     * state pick exists, or when it has both a trigger and a state pick. For actions (3), it is
     * hidden when exactly one action pick exists. For any other type, it is hidden only when all
     * three roles are present. For example, one state pick hides the device from the state list,
     * but two do not.
     */
    private boolean shouldHideDevice(String deviceId, int type) {
        boolean bAction = false;
        boolean bTrigger = false;
        boolean bState = false;
        int actionCount = 0;
        int stateCount = 0;

        for (PPRuleTypeForSelectedDeviceModel ruleTypeModel : selectedDeviceTypes) {
            if (ruleTypeModel.getDeviceId().equals(deviceId)) {
                if (ruleTypeModel.getRuleType() == 3) {
                    bAction = true;
                    actionCount++;
                    AppLogger.logDebug(TAG, "LIST_TYPE_ACTION");
                }

                if (ruleTypeModel.getRuleType() == 1) {
                    bTrigger = true;
                    AppLogger.logDebug(TAG, "LIST_TYPE_TRIGGER");
                }

                if (ruleTypeModel.getRuleType() == 2) {
                    bState = true;
                    stateCount++;
                    AppLogger.logDebug(TAG, "LIST_TYPE_STATE");
                }
            }
        }

        if (type == 2) {
            if (stateCount == 1) {
                AppLogger.logDebug(TAG, "This should not be shown, it is already in STATE");
                return true;
            }

            if (bTrigger && bState) {
                AppLogger.logDebug(TAG, "This should not be shown in STATE");
                return true;
            }
        } else if (type == 3) {
            if (actionCount == 1) {
                AppLogger.logDebug(TAG, "This should not be shown, it is already in ACTION");
                return true;
            }

        } else {
            if (bAction && bTrigger && bState) {
                AppLogger.logDebug(TAG, "This should not be shown");
                return true;
            } else {
                AppLogger.logDebug(TAG, "This should be shown");
            }
        }

        return false;
    }

    private void removeSelectedType(List<PPRuleParameterModel> parameters, int type) {
        String deviceId = null;

        // The last "deviceId" parameter wins. Without one, nothing is removed.
        for (PPRuleParameterModel paramModel : parameters) {
            if (paramModel.getName().equals("deviceId")) {
                deviceId = paramModel.getValue();
            }
        }

        // Remove only the first matching entry
        if (deviceId != null) {
            // index is incremented before the test, so index - 1 is the matching entry. Only the
            // first entry with the same role and device id is removed, and it is removed after the
            // loop so the iterator is not disturbed.
            int index = 0;
            boolean found = false;
            for (PPRuleTypeForSelectedDeviceModel ruleTypeModel : selectedDeviceTypes) {
                ++index;
                if (ruleTypeModel.getRuleType() == type && deviceId.equals(ruleTypeModel.getDeviceId())) {
                    found = true;
                    break;
                }
            }

            if (found) {
                AppLogger.logDebug(TAG, "Removed rule phrase type = " + selectedDeviceTypes.get(index - 1).getRuleType());
                selectedDeviceTypes.remove(index - 1);
            }
        }

    }

    /**
     * Orders only entries with the same category and device type and non-empty names; any other
     * pair compares as 0. Names whose letters match once digits are removed (ignoring case) are
     * ordered by number, so "Lamp 2" comes before "Lamp 10" (2 - 10 = -8). Other names use
     * case-sensitive compareTo. Any exception is printed and counts as equal.
     */
    public class DeviceNameComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((PPRuleDevicePhrasesModel) o1,(PPRuleDevicePhrasesModel) o2);
        }

        public int compareByName(PPRuleDevicePhrasesModel lDevice,
                                 PPRuleDevicePhrasesModel rDevice) {
            int result = 0;

            try {
                if (lDevice.getDeviceCategoryType() == rDevice.getDeviceCategoryType() && 
                    lDevice.getDeviceType() == rDevice.getDeviceType() &&
                    !StringUtils.isEmpty(lDevice.getDeviceName()) &&
                    !StringUtils.isEmpty(rDevice.getDeviceName())) {
                    String StringPart1 = lDevice.getDeviceName().replaceAll("\\d", "");
                    String StringPart2 = rDevice.getDeviceName().replaceAll("\\d", "");
                    if (StringPart1.equalsIgnoreCase(StringPart2)) {
                        result = parseDigits(lDevice.getDeviceName()) -
                                 parseDigits(rDevice.getDeviceName());
                    } else {
                        result = lDevice.getDeviceName().compareTo(rDevice.getDeviceName());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Within one category type, the device types are subtracted; entries from different categories
     * compare as 0.
     */
    public class DeviceTypeComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            return compareByType((PPRuleDevicePhrasesModel) o1, (PPRuleDevicePhrasesModel) o2);
        }

        public int compareByType(PPRuleDevicePhrasesModel lDevice,
                                 PPRuleDevicePhrasesModel rDevice) {
            int result = 0;

            try {
                if (lDevice.getDeviceCategoryType() == rDevice.getDeviceCategoryType()) {
                    result = lDevice.getDeviceType() - rDevice.getDeviceType();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Orders by the difference of category types, which loadDeviceCategories sets shortly before
     * sorting.
     */
    public class DeviceCategoryComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            return compareByCategory((PPRuleDevicePhrasesModel) o1, (PPRuleDevicePhrasesModel) o2);
        }

        public int compareByCategory(PPRuleDevicePhrasesModel lDevice,
                                     PPRuleDevicePhrasesModel rDevice) {
            int result = 0;

            try {
                result = lDevice.getDeviceCategoryType() - rDevice.getDeviceCategoryType();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Counts parameters of categories 1, 13 and 15, the same set phraseClickListener treats as
     * needing input.
     */
    private int countInputParameters(List<PPRulePhraseParameterModel> parameters) {
        int iInputCategoryCount = 0;
        for (PPRulePhraseParameterModel param : parameters) {
            if (param.getCategory() == 1 ||
                param.getCategory() == 13 ||
                param.getCategory() == 15) {
                ++iInputCategoryCount;
            }
        }

        return iInputCategoryCount;
    }

    /**
     * Copies nDeviceCategory onto each filtered entry from the device with the same id; pseudo
     * devices match no real device and keep their value. Any exception, such as a missing device
     * list, is printed, and the remaining entries keep their old categories.
     */
    private void loadDeviceCategories() {
        try {
            List<PPDeviceInfoModel> deviceList = deviceManager.getDevices();

            for (int i = 0; i < filteredDevices.size(); i++) {
                for (PPDeviceInfoModel deviceModel : deviceList) {
                    if (!StringUtils.isEmpty(deviceModel.sDeviceId)) {
                        if (filteredDevices.get(i).getDeviceId().equals(deviceModel.sDeviceId)) {
                            filteredDevices.get(i).setDeviceCategoryType(deviceModel.nDeviceCategory);
                            AppLogger.logDebug(TAG, "SET DeviceCategory = " + deviceModel.nDeviceCategory);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
