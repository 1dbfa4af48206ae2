package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.helpers.RuleParameterUtils;
import com.ixrovik.presencepro.helpers.RuleTextFormatter;
import com.ixrovik.presencepro.helpers.TimeFormatUtil;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.rules.PPRuleCalendarModel;
import com.ixrovik.virtuoso.models.rules.PPRuleGetPhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;
import com.ixrovik.virtuoso.util.StringUtils;
import com.jupiter.myplace.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Singleton for the place's rules (230 phrases, 231 create, 232 update, 233 status, 234 rules, 236 delete), kept by device and group. */
public class RuleManager extends BaseRequestManager implements ResponseListener {
	private static RuleManager instance = null;

	/** Set when the rules changed on the server, so the next rule list fetches them again. */
	public static boolean needsRefresh = true;
	/** True while a rules request (234) is under way. */
	public static boolean loadingInProgress = false;

	private final List<PPRuleModel> rules = new ArrayList<PPRuleModel>();
	private final PPRuleGetPhrasesModel rulePhrases = new PPRuleGetPhrasesModel();
	private Map<String, List<PPRuleModel>> rulesMap = null;
	private boolean scheduleMode = false;
	private String selectedDeviceId = null;

	private RuleManager() {
		initialize(this);
	}

	public static RuleManager getInstance() {
		synchronized (RuleManager.class) {
			if (instance == null) {
				instance = new RuleManager();
			}
		}
		return instance;
	}

	/** Releases the instance; the next getInstance() makes a fresh one. */
	public static void destroy() {
		synchronized (RuleManager.class) {
			if (instance != null) {
				instance.release();
				instance = null;
			}
		}
	}

	public void setNeedsRefresh(boolean refresh) {
		needsRefresh = refresh;
	}

	public void setLoading(boolean loading) {
		loadingInProgress = loading;
	}

	public void setScheduleMode(boolean schedule) {
		scheduleMode = schedule;
	}

	public void setSelectedDeviceId(String deviceId) {
		selectedDeviceId = deviceId;
	}

	/** Every rule of the last rules answer. */
	public List<PPRuleModel> getRules() {
		return rules;
	}

	/** The rules by device id and by group code; null until the first rules answer. */
	public Map<String, List<PPRuleModel>> getRulesMap() {
		return rulesMap;
	}

	/** The phrases of the last phrases answer; null until one came. */
	public PPRuleGetPhrasesModel getRulePhrases() {
		return rulePhrases.getTriggers() == null ? null : rulePhrases;
	}

	/** The place's rule phrases (230). */
	public void requestRulePhrases(String tag) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("locationId", AppConfig.getInstance().getPrefs().getLocationId());
		jsonObj.put("TAG", tag);
		dispatcher.getRequest(230, jsonObj, rulePhrases);
	}

	/** The place's rules (234), with their triggers, states and actions when details is true. */
	public void requestRules(String tag, boolean details) {
		loadingInProgress = true;
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("locationId", AppConfig.getInstance().getPrefs().getLocationId());
		jsonObj.put("details", details);
		jsonObj.put("TAG", tag);
		dispatcher.getRequest(234, jsonObj, rules);
	}

	/** Creates a rule (231) from the JSON {"rule": ...} the rule screen builds. */
	public void createRule(String tag, StringBuilder json) {
		JSONObject jsonObj = JSON.parseObject(json.toString());
		jsonObj.put("locationId", AppConfig.getInstance().getPrefs().getLocationId());
		jsonObj.put("TAG", tag);
		dispatcher.postRequest(231, jsonObj);
	}

	/** Replaces a rule (232) with the JSON {"rule": ...} the rule screen builds. */
	public void updateRule(String tag, int ruleId, StringBuilder json) {
		JSONObject jsonObj = JSON.parseObject(json.toString());
		jsonObj.put("ruleId", ruleId);
		jsonObj.put("TAG", tag);
		dispatcher.putRequest(232, jsonObj);
	}

	/** Turns a rule on (status 1) or off (status 2) (233). */
	public void updateRuleStatus(String tag, int ruleId, int status) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("ruleId", ruleId);
		jsonObj.put("status", status);
		jsonObj.put("TAG", tag);
		dispatcher.putRequest(233, jsonObj);
	}

	/** Deletes a rule (236). */
	public void deleteRule(String tag, int ruleId) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("ruleId", ruleId);
		jsonObj.put("TAG", tag);
		dispatcher.deleteRequest(236, jsonObj);
	}

	/**
	 * The sentence the rule list shows, built the way the rule screen names a rule: "IF" the
	 * conditions "then" the actions, each joined by "and".
	 */
	public String getRuleDescription(PPRuleModel rule) {
		String and = context.getString(R.string.rule_and) + " ";
		StringBuilder sb = new StringBuilder(context.getString(R.string.rule_mode_if) + " ");
		int i = 0;
		for (PPRulePropertyModel condition : getConditions(rule)) {
			if (i++ > 0)
				sb.append(and);
			sb.append(describe(condition));
		}
		List<PPRuleCalendarModel> calendars = rule.getCalendars();
		if (calendars != null && calendars.size() > 0) {
			if (i > 0)
				sb.append(and);
			sb.append(describe(calendars.get(0)));
		}
		sb.append(context.getString(R.string.rule_then)).append(" ");
		i = 0;
		if (rule.getActions() != null) {
			for (PPRulePropertyModel action : rule.getActions()) {
				if (i++ > 0)
					sb.append(and);
				sb.append(describe(action));
			}
		}
		return sb.toString();
	}

	/** The trigger, then the states (the first "and" group when there is no plain list). */
	private List<PPRulePropertyModel> getConditions(PPRuleModel rule) {
		List<PPRulePropertyModel> conditions = new ArrayList<PPRulePropertyModel>();
		if (rule.getTrigger() != null)
			conditions.add(rule.getTrigger());
		PPRuleStatesModel states = rule.getStates();
		if (states != null) {
			if (states.getState() != null)
				conditions.addAll(states.getState());
			else if (states.getAnd() != null && states.getAnd().size() > 0 && states.getAnd().get(0).getState() != null)
				conditions.addAll(states.getAnd().get(0).getState());
		}
		return conditions;
	}

	/** One trigger, state or action: its subject (RuleTextFormatter) and its description. */
	private String describe(PPRulePropertyModel property) {
		int display = property.getDisplay();
		String desc = property.getDesc();
		if (display == 11 && RuleParameterUtils.hasParameters(property.getParameters()))
			desc = TimeFormatUtil.formatSchedule(property.getParameters().get(0).getValue());
		// A mode action names no device; its description says it all.
		String subject = display == 34 ? null : RuleTextFormatter.buildRuleText(display, getDeviceName(property));
		if (subject == null)
			return desc;
		if (display == 31 || display == 32 || StringUtils.isEmpty(desc))
			return subject;
		return subject + " " + desc;
	}

	private String describe(PPRuleCalendarModel calendar) {
		String desc = TimeFormatUtil.formatTime(calendar.getStartTime());
		if (calendar.getDaysOfWeek() != 0)
			desc = context.getString(R.string.schedule_time_day_apm, desc, TimeFormatUtil.formatDaysOfWeek(String.valueOf(calendar.getDaysOfWeek())));
		desc += " " + context.getString(R.string.time_and) + " " + TimeFormatUtil.formatTime(calendar.getEndTime());
		return RuleTextFormatter.buildRuleText(21, null) + " " + desc;
	}

	/** The name of the device a property names, from the device list or else from the phrases; null when unknown. */
	private String getDeviceName(PPRulePropertyModel property) {
		String deviceId = RuleParameterUtils.getDeviceId(property.getParameters());
		if (StringUtils.isEmpty(deviceId))
			return null;
		String name = PPDeviceManager.getInstance().getDeviceDescription(deviceId);
		if (StringUtils.isEmpty(name) && getRulePhrases() != null) {
			List<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>(rulePhrases.getTriggers());
			if (rulePhrases.getStates() != null)
				phrases.addAll(rulePhrases.getStates());
			if (rulePhrases.getActions() != null)
				phrases.addAll(rulePhrases.getActions());
			for (PPRulePhraseModel phrase : phrases) {
				if (phrase.getId() == property.getId() && StringUtils.isEmpty(name))
					name = RuleParameterUtils.getDeviceName(phrase.getParameters(), deviceId);
			}
		}
		return StringUtils.isEmpty(name) ? null : name;
	}

	/**
	 * Gives each trigger, state and action its text, and files each rule under the ids of the
	 * devices it names and under its group codes: "01" a schedule trigger, "05" a mode trigger,
	 * "04" a mode state, "02" a text action, "03" an email action, "06" a mode action.
	 */
	private void groupRules() {
		Map<String, List<PPRuleModel>> map = new HashMap<String, List<PPRuleModel>>();
		for (PPRuleModel rule : rules) {
			Set<String> keys = new LinkedHashSet<String>();
			List<PPRulePropertyModel> properties = getConditions(rule);
			if (rule.getActions() != null)
				properties.addAll(rule.getActions());
			for (PPRulePropertyModel property : properties) {
				property.setRuleText(describe(property));
				String deviceId = RuleParameterUtils.getDeviceId(property.getParameters());
				if (!StringUtils.isEmpty(deviceId))
					keys.add(deviceId);
			}
			PPRulePropertyModel trigger = rule.getTrigger();
			if (trigger != null && trigger.getDisplay() == 11)
				keys.add("01");
			if (trigger != null && trigger.getDisplay() == 12)
				keys.add("05");
			for (PPRulePropertyModel property : properties) {
				if (property == trigger)
					continue;
				if (property.getDisplay() == 22)
					keys.add("04");
				else if (property.getDisplay() == 31)
					keys.add("02");
				else if (property.getDisplay() == 32)
					keys.add("03");
				else if (property.getDisplay() == 34)
					keys.add("06");
			}
			for (String key : keys) {
				List<PPRuleModel> list = map.get(key);
				if (list == null) {
					list = new ArrayList<PPRuleModel>();
					map.put(key, list);
				}
				list.add(rule);
			}
		}
		rulesMap = map;
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 234) {
			loadingInProgress = false;
			groupRules();
		}
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 234)
			loadingInProgress = false;
		dispatchResult(reqid, arg1, arg2, result, tag);
	}
}
