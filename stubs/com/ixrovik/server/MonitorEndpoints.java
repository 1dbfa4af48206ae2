/*
 * Stand-in for the cloud server, written from the app's callers (CallCenterManager, SettingsManager,
 * ServiceManager, QuestionsManager, AppManager and the monitoring screens that read their models);
 * it is not the real service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ixrovik.server.CloudServer.fail;
import static com.ixrovik.server.CloudServer.ok;

/**
 * The monitoring endpoints of the stand-in: the call center (136/137), the user properties
 * (201/203), the bots' questions and answers (192/193), apps, app instances and their device
 * accesses (900-904) and the SMS group-text subscribers (905-907). Per account it keeps the lists
 * "callCenter", "userProperties", "appInstances", "appDeviceData" and "smsSubscribers".
 */
public final class MonitorEndpoints {

	/** The security app's bundle; the monitoring screens look for an instance of it. */
	public static final String SECURITY_BUNDLE = "com.fplss.MyPlaceSecurity";
	/** The prefix the user properties' names carry in answers. */
	static final String PROPERTY_PREFIX = "ppc.api.";
	/** Access category of a device access (read the device, trigger on it). */
	static final int DEVICE_ACCESS = 4;

	/** Bundle to app: {bundle, deviceTypes: [{id, reason}], questions: [...]}. */
	private static final Map<String, JSONObject> APPS = new LinkedHashMap<String, JSONObject>();
	private static final AtomicInteger nextInstanceId = new AtomicInteger(1);

	static {
		JSONObject security = app(SECURITY_BUNDLE, deviceType(10014, "Alerts when a door or window opens"),
				deviceType(10038, "Alerts on motion while you are away"), deviceType(10017, "Alerts on water leaks"));
		JSONArray questions = security.getJSONArray("questions");
		questions.add(question(1, "Household", 1, 0, "Do you have pets at home?", null));
		questions.add(question(2, "Household", 1, 1, "Does anyone stay home during the day?", null));
		questions.add(question(3, "Household", 2, 0, "Who usually comes home first?", null,
				option(0, "Me"), option(1, "My partner"), option(2, "The kids")));
		questions.add(question(4, "Household", 4, 0, "Which rooms have sensors?", null,
				option(0, "Living room"), option(1, "Bedroom"), option(2, "Kitchen"), option(3, "Garage")));
		questions.add(question(5, "Household", 10, 0, "Anything the call center should know?", "Notes"));
		questions.add(question(6, "Schedule", 6, 0, "On which days is nobody home?", null));
		questions.add(question(7, "Schedule", 7, 0, "How many minutes before the alarm sounds?", null)
				.fluentPut("sliderMin", 0).fluentPut("sliderMax", 30).fluentPut("sliderInc", 1).fluentPut("defaultAnswer", "10"));
		questions.add(question(8, "Schedule", 7, 2, "How long may a door stay open?", null));
		questions.add(question(9, "Schedule", 8, 1, "When do you go to bed?", null));
		questions.add(question(10, "Schedule", 9, 1, "When does your next trip start?", null));
		APPS.put(SECURITY_BUNDLE, security);
		APPS.put("com.ppc.Geofencing", app("com.ppc.Geofencing"));
	}

	private MonitorEndpoints() {
	}

	static void install(CloudServer s) {
		s.register(136, false, MonitorEndpoints::callCenter);
		s.register(137, false, MonitorEndpoints::updateCallCenter);
		s.register(201, false, MonitorEndpoints::userProperties);
		s.register(203, false, MonitorEndpoints::updateUserProperty);
		s.register(192, false, MonitorEndpoints::questions);
		s.register(193, false, MonitorEndpoints::answers);
		s.register(900, false, MonitorEndpoints::apps);
		s.register(901, false, c -> answer("appInstances", instances(c.account)));
		s.register(902, false, MonitorEndpoints::updateInstance);
		s.register(903, false, c -> c.param("bundle") == null ? fail(CloudServer.BAD_REQUEST, "bundle needed")
				: answer("appInstanceId", addAppInstance(c.server, c.account, c.param("bundle")).getIntValue("appInstanceId")));
		s.register(904, false, MonitorEndpoints::deviceData);
		s.register(905, false, MonitorEndpoints::subscribers);
		s.register(906, false, MonitorEndpoints::updateSubscriber);
		s.register(907, false, MonitorEndpoints::removeSubscriber);
	}

	private static JSONObject answer(String key, Object value) {
		JSONObject answer = ok();
		answer.put(key, value);
		return answer;
	}

	// call center

	/** The account's call center, {status, alertStatus, codeword, permit, contacts}; status 1 (available) with the monitoring service, else 0. */
	private static JSONObject callCenterOf(Account a) {
		List<JSONObject> list = a.list("callCenter");
		if (list.isEmpty()) {
			Integer fpl = a.services.get("Avantguard.FPL");
			list.add(new JSONObject(true).fluentPut("status", fpl != null && fpl > 0 ? 1 : 0).fluentPut("alertStatus", 0)
					.fluentPut("codeword", null).fluentPut("permit", null).fluentPut("contacts", new JSONArray()));
		}
		return list.get(0);
	}

	private static JSONObject callCenter(Call c) {
		return answer("callCenter", callCenterOf(c.account));
	}

	/** Stores what the update carries (codeword, permit, status, contacts); each contact needs a phone. */
	private static JSONObject updateCallCenter(Call c) {
		JSONObject callCenter = callCenterOf(c.account);
		if (c.params.containsKey("contacts")) {
			JSONArray contacts = new JSONArray();
			for (Object each : c.params.getJSONArray("contacts")) {
				JSONObject contact = (JSONObject) each;
				if (contact.getString("phone") == null || contact.getString("phone").isEmpty()) return fail(CloudServer.BAD_REQUEST, "contact phone needed");
				contacts.add(new JSONObject(true).fluentPut("firstName", contact.getString("firstName"))
						.fluentPut("lastName", contact.getString("lastName")).fluentPut("phone", contact.getString("phone")));
			}
			callCenter.put("contacts", contacts);
		}
		for (String key : new String[] { "codeword", "permit" }) {
			if (c.params.containsKey(key)) callCenter.put(key, c.param(key));
		}
		if (c.params.containsKey("status")) callCenter.put("status", c.params.getIntValue("status"));
		return ok();
	}

	// user properties

	/** {properties: [{name, value}]}: each name with the "ppc.api." prefix; only the named one when name is given. */
	private static JSONObject userProperties(Call c) {
		String name = c.param("name");
		JSONArray properties = new JSONArray();
		for (JSONObject property : c.account.<JSONObject>list("userProperties")) {
			if (name == null || name.equals(property.getString("name")) || (PROPERTY_PREFIX + name).equals(property.getString("name"))) {
				properties.add(property);
			}
		}
		return answer("properties", properties);
	}

	private static JSONObject updateUserProperty(Call c) {
		String name = c.param("name");
		if (name == null || name.isEmpty()) return fail(CloudServer.BAD_REQUEST, "name needed");
		if (!name.startsWith(PROPERTY_PREFIX)) name = PROPERTY_PREFIX + name;
		for (JSONObject property : c.account.<JSONObject>list("userProperties")) {
			if (name.equals(property.getString("name"))) {
				property.put("value", c.param("value"));
				return ok();
			}
		}
		c.account.list("userProperties").add(new JSONObject(true).fluentPut("name", name).fluentPut("value", c.param("value")));
		return ok();
	}

	// apps and their instances

	private static JSONObject app(String bundle, JSONObject... deviceTypes) {
		JSONArray types = new JSONArray();
		for (JSONObject type : deviceTypes) types.add(type);
		return new JSONObject(true).fluentPut("bundle", bundle).fluentPut("deviceTypes", types).fluentPut("questions", new JSONArray());
	}

	private static JSONObject deviceType(int id, String reason) {
		return new JSONObject(true).fluentPut("id", id).fluentPut("reason", reason);
	}

	private static JSONObject question(int id, String section, int responseType, int displayType, String text, String placeholder, JSONObject... options) {
		JSONArray list = new JSONArray();
		for (JSONObject option : options) list.add(option);
		return new JSONObject(true).fluentPut("id", id).fluentPut("sectionTitle", section).fluentPut("responseType", responseType)
				.fluentPut("displayType", displayType).fluentPut("question", text).fluentPut("placeholder", placeholder)
				.fluentPut("answerStatus", 0).fluentPut("options", list);
	}

	private static JSONObject option(int id, String text) {
		return new JSONObject(true).fluentPut("id", id).fluentPut("text", text);
	}

	/** Adds an instance of the app to the account, or returns the one it has: {appInstanceId, bundle, status, models, questions}. */
	public static JSONObject addAppInstance(CloudServer s, Account a, String bundle) {
		synchronized (s) {
			for (JSONObject instance : a.<JSONObject>list("appInstances")) {
				if (bundle.equals(instance.getString("bundle"))) return instance;
			}
			JSONObject app = APPS.get(bundle);
			JSONObject instance = new JSONObject(true).fluentPut("appInstanceId", nextInstanceId.getAndIncrement()).fluentPut("bundle", bundle)
					.fluentPut("status", 1).fluentPut("models", new JSONArray())
					.fluentPut("questions", app == null ? new JSONArray() : JSON.parseArray(app.getJSONArray("questions").toJSONString()));
			a.list("appInstances").add(instance);
			return instance;
		}
	}

	private static JSONObject findInstance(Account a, String appInstanceId) {
		for (JSONObject instance : a.<JSONObject>list("appInstances")) {
			if (String.valueOf(instance.getIntValue("appInstanceId")).equals(appInstanceId)) return instance;
		}
		return null;
	}

	/**
	 * The account's instances without their questions. Each instance's device accesses ("models")
	 * gain an entry, allowed, for each of the account's devices ("devices" entries read as JSON: id,
	 * type) of a type its app supports.
	 */
	private static JSONArray instances(Account a) {
		JSONArray list = new JSONArray();
		for (JSONObject instance : a.<JSONObject>list("appInstances")) {
			JSONObject app = APPS.get(instance.getString("bundle"));
			JSONArray models = instance.getJSONArray("models");
			for (Object entry : a.list("devices")) {
				JSONObject device = (JSONObject) JSON.toJSON(entry);
				String deviceId = device.getString("id") != null ? device.getString("id") : device.getString("deviceId");
				int type = device.containsKey("type") ? device.getIntValue("type") : device.getIntValue("deviceType");
				if (deviceId == null || app == null || !supports(app, type) || findAccess(models, DEVICE_ACCESS, deviceId) != null) continue;
				models.add(new JSONObject(true).fluentPut("category", DEVICE_ACCESS).fluentPut("deviceId", deviceId)
						.fluentPut("excluded", false).fluentPut("trigger", true).fluentPut("read", true));
			}
			JSONObject shown = new JSONObject(true);
			shown.putAll(instance);
			shown.remove("questions");
			list.add(shown);
		}
		return list;
	}

	private static boolean supports(JSONObject app, int type) {
		for (Object each : app.getJSONArray("deviceTypes")) {
			if (((JSONObject) each).getIntValue("id") == type) return true;
		}
		return false;
	}

	private static JSONObject findAccess(JSONArray models, int category, String deviceId) {
		for (Object each : models) {
			JSONObject access = (JSONObject) each;
			if (access.getIntValue("category") == category && String.valueOf(deviceId).equals(String.valueOf(access.getString("deviceId")))) return access;
		}
		return null;
	}

	/** {accesses, deviceTypes}: the device accesses and device types of the apps the account has instances of. */
	private static JSONObject apps(Call c) {
		JSONArray accesses = new JSONArray();
		JSONArray deviceTypes = new JSONArray();
		for (Object each : instances(c.account)) {
			JSONObject instance = (JSONObject) each;
			accesses.addAll(instance.getJSONArray("models"));
			JSONObject app = APPS.get(instance.getString("bundle"));
			if (app != null) deviceTypes.addAll(app.getJSONArray("deviceTypes"));
		}
		JSONObject answer = answer("accesses", accesses);
		answer.put("deviceTypes", deviceTypes);
		return answer;
	}

	/** Sets the instance's status and/or its accesses from app = {"app": {"access": [{category, deviceId, excluded}]}}. */
	private static JSONObject updateInstance(Call c) {
		JSONObject instance = findInstance(c.account, c.param("appInstanceId"));
		if (instance == null) return fail(CloudServer.NOT_FOUND, "no such app instance");
		if (c.params.containsKey("status")) instance.put("status", c.params.getIntValue("status"));
		if (c.param("app") != null) {
			JSONObject app = JSON.parseObject(c.param("app")).getJSONObject("app");
			JSONArray access = app == null ? null : app.getJSONArray("access");
			if (access == null) return fail(CloudServer.BAD_REQUEST, "app access needed");
			JSONArray models = instance.getJSONArray("models");
			for (Object each : access) {
				JSONObject change = (JSONObject) each;
				JSONObject stored = findAccess(models, change.getIntValue("category"), change.getString("deviceId"));
				if (stored == null) {
					stored = new JSONObject(true).fluentPut("category", change.getIntValue("category")).fluentPut("deviceId", change.getString("deviceId"))
							.fluentPut("trigger", false).fluentPut("read", false);
					models.add(stored);
				}
				stored.put("excluded", change.getBooleanValue("excluded"));
			}
		}
		return ok();
	}

	/** Keeps the data a device of the app sent: {address, data, organizational, time}. */
	private static JSONObject deviceData(Call c) {
		if (c.param("address") == null) return fail(CloudServer.BAD_REQUEST, "address needed");
		c.account.list("appDeviceData").add(new JSONObject(true).fluentPut("address", c.param("address")).fluentPut("data", c.param("data"))
				.fluentPut("organizational", c.param("organizational")).fluentPut("time", System.currentTimeMillis()));
		// The geofencing app, where the account runs it, sets the place's mode: away on leaving home, home on coming back.
		boolean exit = "geofencing_exit".equals(c.param("address"));
		if (exit || "geofencing_enter".equals(c.param("address"))) {
			String locationId = JSON.parseObject(c.param("data")).getJSONObject("feed").getString("locationId");
			for (JSONObject instance : c.account.<JSONObject>list("appInstances")) {
				if (!"com.ppc.Geofencing".equals(instance.getString("bundle"))) continue;
				for (CloudServer.Location location : c.account.locations) {
					if (String.valueOf(location.id).equals(locationId)) location.event = exit ? "AWAY" : "HOME";
				}
			}
		}
		return ok();
	}

	// questions

	/** {questions: [...]} of the app instance named by appInstanceId. */
	private static JSONObject questions(Call c) {
		JSONObject instance = findInstance(c.account, c.param("appInstanceId"));
		if (instance == null) return fail(CloudServer.NOT_FOUND, "no such app instance");
		return answer("questions", instance.getJSONArray("questions"));
	}

	/** Stores each {id, answer} of questions as the question's answer (answerStatus 4). */
	private static JSONObject answers(Call c) {
		JSONObject instance = findInstance(c.account, c.param("appInstanceId"));
		if (instance == null) return fail(CloudServer.NOT_FOUND, "no such app instance");
		JSONArray given = c.params.getJSONArray("questions");
		if (given == null) return fail(CloudServer.BAD_REQUEST, "questions needed");
		for (Object each : given) {
			JSONObject answer = (JSONObject) each;
			for (Object q : instance.getJSONArray("questions")) {
				JSONObject question = (JSONObject) q;
				if (question.getIntValue("id") == answer.getIntValue("id") && answer.containsKey("answer")) {
					question.put("answer", answer.getString("answer"));
					question.put("answerStatus", 4);
				}
			}
		}
		return ok();
	}

	// SMS subscribers

	/** {subscribers: [{firstName, lastName, initials, phone, status, categories}]}; only those of the given categories when asked. */
	private static JSONObject subscribers(Call c) {
		String categories = c.param("categories");
		JSONArray list = new JSONArray();
		for (JSONObject subscriber : c.account.<JSONObject>list("smsSubscribers")) {
			boolean wanted = categories == null;
			for (String category : categories == null ? new String[0] : categories.split(",")) {
				wanted |= subscriber.getJSONArray("categories").contains(Integer.valueOf(category.trim()));
			}
			if (wanted) list.add(subscriber);
		}
		return answer("subscribers", list);
	}

	/** Adds the subscriber of {subscriber: {phone, firstName, lastName, categories}}, or updates the one with that phone. */
	private static JSONObject updateSubscriber(Call c) {
		JSONObject given = c.params.getJSONObject("subscriber");
		String phone = given == null ? null : given.getString("phone");
		if (phone == null || phone.isEmpty()) return fail(CloudServer.BAD_REQUEST, "subscriber phone needed");
		JSONObject subscriber = null;
		for (JSONObject each : c.account.<JSONObject>list("smsSubscribers")) {
			if (phone.equals(each.getString("phone"))) subscriber = each;
		}
		if (subscriber == null) {
			subscriber = new JSONObject(true).fluentPut("phone", phone).fluentPut("status", 1).fluentPut("categories", new JSONArray());
			c.account.list("smsSubscribers").add(subscriber);
		}
		if (given.containsKey("firstName")) subscriber.put("firstName", given.getString("firstName"));
		if (given.containsKey("lastName")) subscriber.put("lastName", given.getString("lastName"));
		String first = subscriber.getString("firstName"), last = subscriber.getString("lastName");
		subscriber.put("initials", (first == null || first.isEmpty() ? "" : first.substring(0, 1)) + (last == null || last.isEmpty() ? "" : last.substring(0, 1)));
		if (given.containsKey("categories")) {
			JSONArray categories = new JSONArray();
			for (Object category : given.getJSONArray("categories")) categories.add(Integer.valueOf(String.valueOf(category)));
			subscriber.put("categories", categories);
		}
		return ok();
	}

	/** Removes the subscriber with the phone; removing one that is not there changes nothing. */
	private static JSONObject removeSubscriber(Call c) {
		String phone = c.param("phone");
		if (phone == null) return fail(CloudServer.BAD_REQUEST, "phone needed");
		for (Iterator<JSONObject> it = c.account.<JSONObject>list("smsSubscribers").iterator(); it.hasNext(); ) {
			if (phone.equals(it.next().getString("phone"))) it.remove();
		}
		return ok();
	}
}
