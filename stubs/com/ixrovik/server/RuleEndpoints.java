/*
 * Stand-in for the cloud server, written from the app's callers (RuleManager, the rule screens and
 * the rule models); it is not the real service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;
import com.ixrovik.server.CloudServer.Location;

import static com.ixrovik.server.CloudServer.fail;
import static com.ixrovik.server.CloudServer.ok;

/** The stand-in's rule endpoints: phrases (230) and each place's rules (231 create, 232 update, 233 status, 234 list, 236 delete). */
public final class RuleEndpoints {

	/*
	 * Rules are kept under "rules" of the account that owns the place (a user the place is shared
	 * with sees and changes the same rules), in the shape the rules answer gives: {id, locationId,
	 * name, status, timeZone, trigger, states: {state: [...]} (or {and: [{state: [...]}, ...]}),
	 * actions: [...], calendars: [{startTime, endTime, daysOfWeek, include}]}. A saved property gets
	 * its phrase's desc and past text (values filled in), display and parameter categories:
	 * {id, desc, past, display, parameters: [{name, value, category}]}.
	 */

	/** Parameter categories: a number to type, a device, a choice. */
	static final int NUMBER = 1, DEVICE = 5, CHOICE = 15;

	private RuleEndpoints() {
	}

	static void install(CloudServer s) {
		s.register(230, false, c -> phrases(c, location(c)));
		s.register(231, false, RuleEndpoints::create);
		s.register(232, false, RuleEndpoints::update);
		s.register(233, false, RuleEndpoints::status);
		s.register(234, false, RuleEndpoints::rules);
		s.register(236, false, RuleEndpoints::delete);
	}

	/** The caller's place named by locationId, else the first; null when the account has no such place. */
	private static Location location(Call c) {
		String id = c.param("locationId");
		for (Location location : c.account.locations) {
			if (id == null || id.equals(String.valueOf(location.id))) return location;
		}
		return null;
	}

	// phrases

	private static JSONObject phrase(int id, int display, String desc, String past, JSONObject... parameters) {
		JSONObject phrase = new JSONObject(true);
		phrase.put("id", id);
		phrase.put("display", display);
		phrase.put("desc", desc);
		phrase.put("past", past);
		phrase.put("parameters", new JSONArray().fluentAddAll(java.util.Arrays.asList(parameters)));
		return phrase;
	}

	private static JSONObject parameter(String name, int category, String desc, JSONArray values) {
		JSONObject parameter = new JSONObject(true);
		parameter.put("name", name);
		parameter.put("category", category);
		parameter.put("desc", desc);
		if (values != null) parameter.put("values", values);
		return parameter;
	}

	private static JSONObject number(String name, String desc, int min, int max, int value) {
		JSONObject parameter = parameter(name, NUMBER, desc, null);
		parameter.put("minValue", String.valueOf(min));
		parameter.put("maxValue", String.valueOf(max));
		parameter.put("value", String.valueOf(value));
		return parameter;
	}

	private static JSONArray values(String... idsAndNames) {
		JSONArray values = new JSONArray();
		for (int i = 0; i + 1 < idsAndNames.length; i += 2) {
			values.add(new JSONObject(true).fluentPut("id", idsAndNames[i]).fluentPut("name", idsAndNames[i + 1]));
		}
		return values;
	}

	/**
	 * The phrases of a place: {triggers, states, actions}. A device parameter's values are the
	 * place's devices, {id, name}; the devices are the owner's "devices" entries (read as JSON:
	 * id, desc, locationId) at this place.
	 */
	private static JSONObject phrases(Call c, Location location) {
		if (location == null) return fail(CloudServer.NOT_FOUND, "no such location");
		return phrases(location);
	}

	private static JSONObject phrases(Location location) {
		JSONArray devices = new JSONArray();
		for (Object entry : location.owner.list("devices")) {
			JSONObject device = (JSONObject) JSON.toJSON(entry);
			Object at = device.get("locationId");
			if (at != null && !String.valueOf(at).equals(String.valueOf(location.id))) continue;
			devices.add(new JSONObject(true).fluentPut("id", device.getString("id")).fluentPut("name", device.getString("desc")));
		}
		JSONArray modes = values("HOME", "Home", "AWAY", "Away", "STAY", "Stay", "SLEEP", "Sleep", "VACATION", "Vacation", "TEST", "Test");
		JSONObject answer = ok();
		answer.put("triggers", new JSONArray()
				.fluentAdd(phrase(1, 11, "$schedule", "$schedule", parameter("schedule", 0, "The time", null)))
				.fluentAdd(phrase(2, 12, "go into $event mode", "went into $event mode",
						parameter("event", 0, "Mode", modes), parameter("locationId", 0, "Place", null)))
				.fluentAdd(phrase(3, 13, "opens", "opened", parameter("deviceId", DEVICE, "Device", devices)))
				.fluentAdd(phrase(4, 13, "closes", "closed", parameter("deviceId", DEVICE, "Device", devices)))
				.fluentAdd(phrase(5, 14, "goes above $level", "went above $level",
						parameter("deviceId", DEVICE, "Device", devices), number("level", "Pick the level", 0, 100, 50))));
		answer.put("states", new JSONArray()
				.fluentAdd(phrase(10, 22, "am in $event mode", "were in $event mode",
						parameter("event", 0, "Mode", modes), parameter("locationId", 0, "Place", null)))
				.fluentAdd(phrase(11, 23, "is open", "was open", parameter("deviceId", DEVICE, "Device", devices)))
				.fluentAdd(phrase(12, 23, "is closed", "was closed", parameter("deviceId", DEVICE, "Device", devices))));
		answer.put("actions", new JSONArray()
				.fluentAdd(phrase(20, 31, "Send me a text", "Sent me a text",
						parameter("location", 0, "Place", null), parameter("text", 0, "Text", null), parameter("device", 0, "Device", null)))
				.fluentAdd(phrase(21, 32, "Send me an email", "Sent me an email",
						parameter("location", 0, "Place", null), parameter("text", 0, "Text", null), parameter("device", 0, "Device", null)))
				.fluentAdd(phrase(22, 34, "Put my place into $event mode", "Put my place into $event mode",
						parameter("event", 0, "Mode", modes), parameter("locationId", 0, "Place", null)))
				.fluentAdd(phrase(23, 33, "turn $state", "turned $state",
						parameter("deviceId", DEVICE, "Device", devices), parameter("state", CHOICE, "Turn it", values("ON", "on", "OFF", "off")))));
		return answer;
	}

	/** The phrase with this id among the place's phrases, or null. */
	private static JSONObject findPhrase(JSONObject phrases, int id) {
		for (String kind : new String[] {"triggers", "states", "actions"}) {
			for (Object phrase : phrases.getJSONArray(kind)) {
				if (((JSONObject) phrase).getIntValue("id") == id) return (JSONObject) phrase;
			}
		}
		return null;
	}

	// rules

	/**
	 * A saved property {id, parameter: [{name, value}]} in the rules answer's shape: {id, desc,
	 * past, display, parameters: [{name, value, category}]}, with "$name" in desc and past replaced
	 * by the value (or the value's name when the parameter lists its values). Null for an unknown
	 * phrase.
	 */
	private static JSONObject property(JSONObject phrases, JSONObject saved) {
		JSONObject phrase = findPhrase(phrases, saved.getIntValue("id"));
		if (phrase == null) return null;
		String desc = phrase.getString("desc"), past = phrase.getString("past");
		JSONArray parameters = new JSONArray();
		JSONArray given = saved.getJSONArray("parameter");
		for (int i = 0; given != null && i < given.size(); i++) {
			JSONObject value = given.getJSONObject(i);
			String name = value.getString("name"), text = value.getString("value");
			int category = 0;
			for (Object each : phrase.getJSONArray("parameters")) {
				JSONObject known = (JSONObject) each;
				if (!known.getString("name").equals(name)) continue;
				category = known.getIntValue("category");
				JSONArray values = known.getJSONArray("values");
				for (int j = 0; values != null && j < values.size(); j++) {
					if (values.getJSONObject(j).getString("id").equals(text)) text = values.getJSONObject(j).getString("name");
				}
			}
			if (text != null) {
				desc = desc.replace("$" + name, text);
				past = past.replace("$" + name, text);
			}
			parameters.add(new JSONObject(true).fluentPut("name", name).fluentPut("value", value.getString("value")).fluentPut("category", category));
		}
		JSONObject property = new JSONObject(true);
		property.put("id", phrase.getIntValue("id"));
		property.put("desc", desc);
		property.put("past", past);
		property.put("display", phrase.getIntValue("display"));
		property.put("parameters", parameters);
		return property;
	}

	/**
	 * Fills a stored rule from a saved one {name, status, timeZone, trigger, states: {and: [{state:
	 * [...]}]}, calendar, actions: {action: [...]}}; returns an error answer, or null when done.
	 */
	private static JSONObject fill(JSONObject rule, JSONObject saved, JSONObject phrases) {
		if (saved == null || saved.getJSONObject("trigger") == null && saved.getJSONObject("states") == null
				&& saved.getJSONArray("calendar") == null || saved.getJSONObject("actions") == null) {
			return fail(CloudServer.BAD_REQUEST, "a rule needs a condition and an action");
		}
		JSONObject trigger = null;
		if (saved.getJSONObject("trigger") != null) {
			trigger = property(phrases, saved.getJSONObject("trigger"));
			if (trigger == null) return fail(CloudServer.BAD_REQUEST, "unknown trigger phrase");
		}
		JSONArray groups = new JSONArray();
		JSONObject states = saved.getJSONObject("states");
		JSONArray and = states == null ? null : states.getJSONArray("and");
		for (int i = 0; and != null && i < and.size(); i++) {
			JSONArray list = new JSONArray();
			JSONArray given = and.getJSONObject(i).getJSONArray("state");
			for (int j = 0; given != null && j < given.size(); j++) {
				JSONObject state = property(phrases, given.getJSONObject(j));
				if (state == null) return fail(CloudServer.BAD_REQUEST, "unknown state phrase");
				list.add(state);
			}
			groups.add(new JSONObject(true).fluentPut("state", list));
		}
		JSONArray actions = new JSONArray();
		JSONArray given = saved.getJSONObject("actions").getJSONArray("action");
		for (int i = 0; given != null && i < given.size(); i++) {
			JSONObject action = property(phrases, given.getJSONObject(i));
			if (action == null) return fail(CloudServer.BAD_REQUEST, "unknown action phrase");
			actions.add(action);
		}
		if (actions.isEmpty()) return fail(CloudServer.BAD_REQUEST, "a rule needs an action");
		rule.put("name", saved.getString("name"));
		rule.put("status", saved.containsKey("status") ? saved.getIntValue("status") : 1);
		rule.put("timeZone", saved.getString("timeZone"));
		rule.put("trigger", trigger);
		// One group is answered as a plain list, which every reader of the states takes.
		rule.put("states", groups.isEmpty() ? null : groups.size() == 1 ? groups.getJSONObject(0) : new JSONObject(true).fluentPut("and", groups));
		rule.put("actions", actions);
		rule.put("calendars", saved.getJSONArray("calendar"));
		return null;
	}

	/** The rule named by ruleId at one of the caller's places, or null. */
	private static JSONObject findRule(Call c) {
		String id = c.param("ruleId");
		for (Location location : c.account.locations) {
			for (JSONObject rule : location.owner.<JSONObject>list("rules")) {
				if (String.valueOf(rule.getIntValue("id")).equals(id) && rule.getIntValue("locationId") == location.id) return rule;
			}
		}
		return null;
	}

	/**
	 * Saves a rule at the place as a create request (231) does, from the saved shape {name, status,
	 * timeZone, trigger, states: {and: [{state: [...]}]}, calendar, actions: {action: [...]}};
	 * returns the stored rule, or throws when the rule is refused.
	 */
	public static JSONObject addRule(CloudServer s, Location location, JSONObject saved) {
		JSONObject answer = create(s, location, saved);
		if (!answer.containsKey("ruleId")) throw new IllegalArgumentException(answer.toJSONString());
		return findRule(location, answer.getIntValue("ruleId"));
	}

	/** The stored rule with this id at the place, or null. */
	public static JSONObject findRule(Location location, int ruleId) {
		for (JSONObject rule : location.owner.<JSONObject>list("rules")) {
			if (rule.getIntValue("id") == ruleId && rule.getIntValue("locationId") == location.id) return rule;
		}
		return null;
	}

	private static JSONObject create(Call c) {
		Location location = location(c);
		if (location == null) return fail(CloudServer.NOT_FOUND, "no such location");
		return create(c.server, location, c.params.getJSONObject("rule"));
	}

	private static JSONObject create(CloudServer s, Location location, JSONObject saved) {
		JSONObject rule = new JSONObject(true);
		int id = 1;
		synchronized (s) {
			for (Account account : s.accounts.values()) {
				for (JSONObject each : account.<JSONObject>list("rules")) id = Math.max(id, each.getIntValue("id") + 1);
			}
			rule.put("id", id);
			rule.put("locationId", location.id);
			JSONObject error = fill(rule, saved, phrases(location));
			if (error != null) return error;
			location.owner.list("rules").add(rule);
		}
		return ok().fluentPut("ruleId", id);
	}

	private static JSONObject update(Call c) {
		JSONObject rule = findRule(c);
		if (rule == null) return fail(CloudServer.NOT_FOUND, "no such rule");
		Location location = null;
		for (Location each : c.account.locations) {
			if (each.id == rule.getIntValue("locationId")) location = each;
		}
		if (location == null) return fail(CloudServer.NOT_FOUND, "no such location");
		JSONObject changed = (JSONObject) rule.clone();
		JSONObject error = fill(changed, c.params.getJSONObject("rule"), phrases(c, location));
		if (error != null) return error;
		rule.putAll(changed);
		return ok();
	}

	private static JSONObject status(Call c) {
		JSONObject rule = findRule(c);
		if (rule == null) return fail(CloudServer.NOT_FOUND, "no such rule");
		String status = c.param("status");
		if (!"1".equals(status) && !"2".equals(status)) return fail(CloudServer.BAD_REQUEST, "status is 1 (on) or 2 (off)");
		rule.put("status", Integer.parseInt(status));
		return ok();
	}

	/** The place's rules, oldest first; with details=false only id, name and status. */
	private static JSONObject rules(Call c) {
		Location location = location(c);
		if (location == null) return fail(CloudServer.NOT_FOUND, "no such location");
		boolean details = !"false".equals(c.param("details"));
		JSONArray list = new JSONArray();
		for (JSONObject rule : location.owner.<JSONObject>list("rules")) {
			if (rule.getIntValue("locationId") != location.id) continue;
			if (details) {
				list.add(rule);
			} else {
				list.add(new JSONObject(true).fluentPut("id", rule.get("id")).fluentPut("name", rule.get("name")).fluentPut("status", rule.get("status")));
			}
		}
		return ok().fluentPut("rules", list);
	}

	private static JSONObject delete(Call c) {
		JSONObject rule = findRule(c);
		if (rule == null) return fail(CloudServer.NOT_FOUND, "no such rule");
		for (Location location : c.account.locations) {
			if (location.id == rule.getIntValue("locationId")) location.owner.<JSONObject>list("rules").remove(rule);
		}
		return ok();
	}
}
