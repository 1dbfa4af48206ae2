/*
 * Stand-in for the cloud server, written from the app's callers (PPDeviceManager, CurrencyManager,
 * DeviceListParser and the device screens that read their models); it is not the real service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.ixrovik.server.CloudServer.fail;
import static com.ixrovik.server.CloudServer.ok;

/**
 * The device endpoints of the stand-in: the device list (151, and 165 the same), a device's update
 * (154), removal (155), parameters (170, set by 171), properties (162, set by 161), measurement
 * history (173), activation keys (159), QR setup (166), firmware jobs (169, status 168), the
 * location's billing rate (255/256), the addable device types (260), goals and their installation
 * text (275/276), third-party applications (280) and FAQs (908, also as /templates/TYPE/faq.html),
 * with the pages a device's detail URL (/devices/detail.html) and an application's authorization
 * (/auth/authorize/APP) open.
 * 150 and 500 are CameraEndpoints'.
 * <p>
 * Per account: "devices" as CameraEndpoints keeps them ({id, type, typeCategory, goalId,
 * locationId, desc, lastDataReceivedDate, lastMeasureDate, lastMeasureDateMs, connected,
 * newDevice, shared, proxyId, typeAttributes, parameters:[{name, value}], properties:[{name,
 * value}]}); "deviceHistory" one {deviceId, timeMs, timeStamp, parameters} per reading;
 * "activations" {activationKey, deviceType, locationId}; "firmwareJobs" {deviceId,
 * currentFirmware, firmware, status, startDate}; "billingRate" one {id, value}; "authorizations"
 * the applications the user authorized ({id, name}).
 */
public final class DeviceEndpoints {

	/** Result code of a device that belongs to another account. */
	public static final int OTHER_ACCOUNT = 22;

	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ssXXX";

	/** The addable device types (260) in list order; a separator row has only separator and separatorName. */
	private static final JSONArray CATALOG = new JSONArray();
	/** Goals by device type (275); each goal's installation text (276) under "installation". */
	private static final Map<Integer, JSONArray> GOALS = new HashMap<Integer, JSONArray>();
	/** FAQs by device name as the app asks for them ("10014-mk2", "10031", ...). */
	private static final Map<String, JSONArray> FAQS = new HashMap<String, JSONArray>();
	/** Third-party applications devices are authorized with (280). */
	private static final JSONArray APPLICATIONS = new JSONArray();

	static {
		separator("Gateways");
		type(10031, "Gateway", "wifi", 18000, "maxSlaves", "32");
		separator("Sensors");
		type(10014, "Door/Window Sensor", "entry", 20000);
		type(10016, "Motion Sensor", "motion", 20000);
		type(10017, "Leak Detector", "water", 20000);
		type(10019, "Movement Sensor", "touch", 20000);
		type(10038, "Motion Detector", "motion", 20000);
		type(10033, "Temperature Sensor", "temperature", 20000);
		type(10034, "Temperature and Humidity Sensor", "temp-humidity", 20000);
		type(9001, "Switch", "switch", 20000);
		type(9002, "Siren", "bullhorn", 20000);
		separator("Lights and Plugs");
		type(10035, "Smart Plug", "plug", 20000);
		type(10036, "Light Bulb", "lightbulb", 20000);
		type(2014, "Wi-Fi Smart Plug", "plug", 16000);
		separator("Cameras");
		type(23, "Android Camera", "camera-android", 6);
		type(7001, "IP Camera", "camera-ip", 6);
		type(7002, "Network Camera", "camera-ip", 6);
		type(3103, "360 Camera", "camera-p360", 6);
		separator("Energy");
		type(1004, "Energy Meter", "tachometer-alt", 14000);
		type(1100, "Energy Gateway", "tachometer-alt", 14000);
		type(200, "Utility Energy Data", "tachometer-alt", 14000);
		separator("Climate");
		type(10037, "Thermostat", "thermostat", 7000);
		type(4220, "Air Conditioner", "ac", 7000, "authApplication", "climate-cloud");
		type(130, "Dryer Lint Alert", "dryer", 4000);

		goal(10014, 1, "Front door", "Know when the front door opens.", "Doors",
				"<p>Stick the sensor on the door frame and the magnet on the door, no more than 1 cm apart.</p>");
		goal(10014, 2, "Window", "Know when a window opens.", "Windows",
				"<p>Stick the sensor on the window frame and the magnet on the window, no more than 1 cm apart.</p>");
		goal(10014, 3, "Cabinet", "Know when someone opens a cabinet or drawer.", "Inside", "");
		goal(10017, 11, "Under the sink", "Know when the sink leaks.", "Kitchen",
				"<p>Put the detector on the floor under the sink, contacts down.</p>");
		goal(10017, 12, "Water heater", "Know when the water heater leaks.", "Utility room",
				"<p>Put the detector on the floor next to the water heater, contacts down.</p>");
		goal(10019, 21, "Valuables", "Know when something valuable is moved.", "Inside",
				"<p>Stick the sensor on the back of the thing to watch.</p>");
		goal(10019, 22, "Mailbox", "Know when mail arrives.", "Outside", "<p>Stick the sensor inside the mailbox lid.</p>");
		goal(10038, 31, "Hallway", "Know when someone walks through the hallway.", "Inside",
				"<p>Mount the detector 2 m high in a corner facing the hallway.</p>");
		goal(10035, 41, "Lamp", "Turn a lamp on and off.", "Lights", "");
		goal(10035, 42, "Appliance", "Watch what an appliance uses.", "Energy", "");

		faq("10014-mk2", "How far apart may sensor and magnet be?", "No more than 1 cm when the door is closed.",
				"How long does the battery last?", "About two years.");
		faq("10038-mk2", "Does the detector see pets?", "Pets under 20 kg are ignored when it is mounted 2 m high.");
		faq("10017", "Where do I put the leak detector?", "On the floor where water would collect first.");
		faq("10019", "What does the movement sensor feel?", "Being moved or shaken.");
		faq("10031", "How do I connect the gateway?", "Plug it into power and into your router with the network cable.",
				"How many devices can one gateway have?", "Up to 32.");
		faq("10035", "How much power may the plug switch?", "Up to 16 A.");

		application("utility-energy", "Utility energy data");
		application("climate-cloud", "Climate control cloud");
	}

	private DeviceEndpoints() {
	}

	static void install(CloudServer s) {
		s.register(151, false, DeviceEndpoints::devices);
		s.register(165, false, DeviceEndpoints::devices);
		s.register(154, false, DeviceEndpoints::update);
		s.register(155, false, DeviceEndpoints::remove);
		s.register(159, false, DeviceEndpoints::activate);
		s.register(161, false, DeviceEndpoints::command);
		s.register(162, false, DeviceEndpoints::properties);
		s.register(166, false, DeviceEndpoints::setup);
		s.register(168, false, DeviceEndpoints::jobStatus);
		s.register(169, false, DeviceEndpoints::jobs);
		s.register(170, false, DeviceEndpoints::parameters);
		s.register(171, false, DeviceEndpoints::updateParameters);
		s.register(173, false, DeviceEndpoints::history);
		s.register(255, false, c -> answer("billingRate", billingRate(c.account)));
		s.register(256, false, DeviceEndpoints::updateBillingRate);
		s.register(260, false, DeviceEndpoints::deviceTypes);
		s.register(275, false, DeviceEndpoints::goals);
		s.register(276, false, DeviceEndpoints::installation);
		s.register(280, false, c -> answer("applications", copy(APPLICATIONS)));
		s.register(908, false, c -> answer("faqs", copy(FAQS.get(c.param("device")))));
		s.serve("/templates/", exchange -> {
			// /templates/TYPE/faq.html: a page of the type's FAQs, 404 for a type with none
			String[] parts = exchange.getRequestURI().getPath().split("/");
			JSONArray faqs = parts.length == 4 && parts[3].equals("faq.html") ? faqsOfType(parts[2]) : null;
			StringBuilder page = new StringBuilder("<html><body>");
			for (int i = 0; faqs != null && i < faqs.size(); i++) {
				page.append("<h3>").append(faqs.getJSONObject(i).getString("question")).append("</h3><p>")
						.append(faqs.getJSONObject(i).getString("answer")).append("</p>");
			}
			sendPage(exchange, faqs == null ? 404 : 200, page.append("</body></html>").toString());
		});
		s.serve("/devices/detail.html", exchange -> {
			// a device's own page (the list's deviceDetailURL): its name and latest readings, 404 for no device
			String id = queryParam(exchange, "deviceId");
			StringBuilder page = new StringBuilder("<html><body>");
			JSONObject device;
			synchronized (s) {
				Account owner = ownerOf(s, id);
				device = owner == null ? null : JSON.parseObject(findDevice(owner, id).toJSONString());
			}
			if (device != null) {
				page.append("<h1>").append(escape(device.getString("desc"))).append("</h1><ul>");
				for (Object p : parametersOf(device)) {
					page.append("<li>").append(escape(((JSONObject) p).getString("name"))).append(": ")
							.append(escape(((JSONObject) p).getString("value"))).append("</li>");
				}
				page.append("</ul>");
			}
			sendPage(exchange, device == null ? 404 : 200, page.append("</body></html>").toString());
		});
		s.serve("/auth/", exchange -> authorize(s, exchange));
	}

	/**
	 * /auth/authorize/APP?API_KEY=key: the key's user lets the application reach the place (kept in
	 * the account's "authorizations"), and the page goes on to /auth/result with the outcome
	 * (resultCode and resultCodeMessage, as the app's authorization screen reads them).
	 */
	private static void authorize(CloudServer s, HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		if (parts.length == 3 && parts[2].equals("result")) {
			sendPage(exchange, 200, "<html><body><p>" + escape(queryParam(exchange, "resultCodeMessage")) + "</p></body></html>");
			return;
		}
		if (parts.length != 4 || !parts[2].equals("authorize")) {
			sendPage(exchange, 404, "");
			return;
		}
		int code;
		String message;
		synchronized (s) {
			Account account = s.keys.get(queryParam(exchange, "API_KEY"));
			JSONObject application = findBy(APPLICATIONS, "id", parts[3]);
			if (account == null) {
				code = CloudServer.BAD_KEY;
				message = "Unknown API key";
			} else if (application == null) {
				code = CloudServer.NOT_FOUND;
				message = "No application " + parts[3];
			} else {
				if (findBy(account.list("authorizations"), "id", parts[3]) == null) account.list("authorizations").add(application.clone());
				code = CloudServer.OK;
				message = "Authorized successfully";
			}
		}
		exchange.getResponseHeaders().set("Location", s.getUrl() + "/auth/result?resultCode=" + code + "&resultCodeMessage="
				+ URLEncoder.encode(message, StandardCharsets.UTF_8));
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	/** Answers a page request with the html (headers only for HEAD and for a status other than 200). */
	private static void sendPage(HttpExchange exchange, int status, String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, head || status != 200 ? -1 : bytes.length);
		if (!head && status == 200) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}

	private static String queryParam(HttpExchange exchange, String name) {
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;");
	}

	// seeds

	private static void separator(String name) {
		JSONObject item = new JSONObject(true);
		item.put("separator", true);
		item.put("separatorName", name);
		CATALOG.add(item);
	}

	private static void type(int id, String name, String icon, int category, String... more) {
		JSONObject item = new JSONObject(true);
		item.put("id", id);
		item.put("name", name);
		JSONArray attributes = new JSONArray();
		attributes.add(pair("myplaceAvailable", "true"));
		attributes.add(pair("available", "true"));
		attributes.add(pair("defaultDescription", name));
		attributes.add(pair("deviceListIcon", icon));
		attributes.add(pair("category", String.valueOf(category)));
		for (int i = 0; i + 1 < more.length; i += 2) attributes.add(pair(more[i], more[i + 1]));
		item.put("attributes", attributes);
		CATALOG.add(item);
	}

	private static void goal(int type, int id, String name, String desc, String category, String installation) {
		JSONObject goal = new JSONObject(true);
		goal.put("id", id);
		goal.put("name", name);
		goal.put("desc", desc);
		goal.put("category", category);
		goal.put("deviceUsage", 1);
		goal.put("installation", installation);
		JSONArray list = GOALS.get(type);
		if (list == null) GOALS.put(type, list = new JSONArray());
		list.add(goal);
	}

	private static void faq(String device, String... questionsAndAnswers) {
		JSONArray list = new JSONArray();
		for (int i = 0; i + 1 < questionsAndAnswers.length; i += 2) {
			JSONObject item = new JSONObject(true);
			item.put("question", questionsAndAnswers[i]);
			item.put("answer", questionsAndAnswers[i + 1]);
			list.add(item);
		}
		FAQS.put(device, list);
	}

	private static void application(String id, String name) {
		JSONObject app = new JSONObject(true);
		app.put("id", id);
		app.put("name", name);
		APPLICATIONS.add(app);
	}

	// the store, for the endpoints and for tests and other stand-ins acting as devices

	public static JSONObject findDevice(Account account, String deviceId) {
		for (Object item : account.list("devices")) {
			if (item instanceof JSONObject && deviceId != null && deviceId.equals(((JSONObject) item).getString("id"))) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	/** The account whose list holds the device, or null. */
	public static Account ownerOf(CloudServer s, String deviceId) {
		for (Account account : s.accounts.values()) {
			if (findDevice(account, deviceId) != null) return account;
		}
		return null;
	}

	/** Adds a device to the account's first location, in the record shape the device list reads. */
	public static JSONObject addDevice(Account account, String deviceId, int type, String desc, boolean connected) {
		JSONObject device = new JSONObject(true);
		device.put("id", deviceId);
		device.put("type", type);
		device.put("typeCategory", categoryOf(type));
		device.put("goalId", 0);
		device.put("locationId", account.locations.isEmpty() ? 0 : account.locations.get(0).id);
		device.put("desc", desc);
		device.put("lastDataReceivedDate", format(new Date()));
		device.put("connected", connected);
		device.put("newDevice", false);
		device.put("shared", false);
		device.put("proxyId", null);
		JSONArray typeAttributes = new JSONArray();
		String icon = attribute(type, "deviceListIcon");
		if (icon != null) typeAttributes.add(pair("deviceListIcon", icon));
		device.put("typeAttributes", typeAttributes);
		device.put("parameters", new JSONArray());
		account.list("devices").add(device);
		return device;
	}

	/** The device reports a reading: its parameter changes and the reading joins its history. */
	public static void report(Account account, String deviceId, String name, String value) {
		JSONObject device = findDevice(account, deviceId);
		if (device == null) throw new IllegalArgumentException("no device " + deviceId);
		long now = System.currentTimeMillis();
		setPair(parametersOf(device), name, value);
		device.put("lastMeasureDate", format(new Date(now)));
		device.put("lastMeasureDateMs", now);
		device.put("lastDataReceivedDate", format(new Date(now)));
		JSONObject reading = new JSONObject(true);
		reading.put("deviceId", deviceId);
		reading.put("timeMs", now);
		reading.put("timeStamp", format(new Date(now)));
		reading.put("parameters", new JSONArray().fluentAdd(pair(name, value)));
		account.list("deviceHistory").add(reading);
	}

	/** Offers the device a new firmware: a job with status 1 (available). */
	public static JSONObject addFirmwareJob(Account account, String deviceId, String currentFirmware, String firmware) {
		JSONObject job = new JSONObject(true);
		job.put("deviceId", deviceId);
		job.put("currentFirmware", currentFirmware);
		job.put("firmware", firmware);
		job.put("status", 1);
		account.list("firmwareJobs").add(job);
		return job;
	}

	/** The activation handed out under the key ({activationKey, deviceType, locationId}), or null. */
	public static JSONObject findActivation(Account account, String activationKey) {
		return findBy(account.list("activations"), "activationKey", activationKey);
	}

	// endpoints

	private static JSONObject devices(Call c) {
		JSONArray devices = new JSONArray();
		for (Object item : c.account.list("devices")) {
			JSONObject device = (JSONObject) ((JSONObject) item).clone();
			device.remove("properties");
			device.put("deviceDetailURL", c.server.getUrl() + "/devices/detail.html?deviceId="
					+ URLEncoder.encode(device.getString("id"), StandardCharsets.UTF_8) + "&locationId=" + device.getString("locationId"));
			devices.add(device);
		}
		return answer("devices", devices);
	}

	/** 154: the first of "params" holds what changes ({desc, newDevice, goalId, ...}). */
	private static JSONObject update(Call c) {
		JSONObject device = findDevice(c.account, c.param("deviceId"));
		if (device == null) return fail(CloudServer.NOT_FOUND, "no device " + c.param("deviceId"));
		JSONArray params = c.params.getJSONArray("params");
		if (params == null || params.isEmpty()) return fail(CloudServer.BAD_REQUEST, "nothing to update");
		JSONObject changes = params.getJSONObject(0);
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			if (!e.getKey().equals("id")) device.put(e.getKey(), e.getValue());
		}
		return ok();
	}

	/** 155: the device goes, with the devices it is the gateway of and its history and jobs. */
	private static JSONObject remove(Call c) {
		String id = c.param("deviceId");
		JSONObject device = findDevice(c.account, id);
		if (device == null) return fail(CloudServer.NOT_FOUND, "no device " + id);
		for (Iterator<Object> it = c.account.list("devices").iterator(); it.hasNext(); ) {
			JSONObject other = (JSONObject) it.next();
			if (other == device || id.equals(other.getString("proxyId"))) it.remove();
		}
		removeAll(c.account.list("deviceHistory"), "deviceId", id);
		removeAll(c.account.list("firmwareJobs"), "deviceId", id);
		return ok();
	}

	/** 159: a key a new device of the type joins the location with, and the server it talks to. */
	private static JSONObject activate(Call c) {
		JSONObject activation = new JSONObject(true);
		activation.put("activationKey", UUID.randomUUID().toString());
		activation.put("deviceType", c.param("deviceType"));
		activation.put("locationId", c.param("locationId"));
		c.account.list("activations").add(activation);
		JSONObject server = c.server.servers.get("deviceio");
		JSONObject answer = answer("activationKey", activation.getString("activationKey"));
		answer.put("host", server.getString("host"));
		answer.put("uri", "/deviceio/mljson");
		answer.put("port", server.getString("port"));
		answer.put("ssl", server.getString("ssl"));
		return answer;
	}

	/** 161: the device's stored properties, {name, value} each in "params". */
	private static JSONObject command(Call c) {
		JSONObject device = findDevice(c.account, c.param("deviceId"));
		if (device == null) return fail(CloudServer.NOT_FOUND, "no device " + c.param("deviceId"));
		JSONArray params = c.params.getJSONArray("params");
		JSONArray properties = device.getJSONArray("properties");
		if (properties == null) device.put("properties", properties = new JSONArray());
		for (int i = 0; params != null && i < params.size(); i++) {
			setPair(properties, params.getJSONObject(i).getString("name"), params.getJSONObject(i).getString("value"));
		}
		return ok();
	}

	private static JSONObject properties(Call c) {
		JSONObject device = findDevice(c.account, c.param("deviceId"));
		if (device == null) return fail(CloudServer.NOT_FOUND, "no device " + c.param("deviceId"));
		JSONArray properties = device.getJSONArray("properties");
		return answer("properties", properties == null ? new JSONArray() : copy(properties));
	}

	/**
	 * 166: a device set up from its QR code; new to the account it is added as a new device. An id
	 * of no known kind (no deviceType, not a gateway's "LCGW" id) is refused.
	 */
	private static JSONObject setup(Call c) {
		String id = c.param("deviceId");
		if (id == null || id.isEmpty()) return fail(CloudServer.BAD_REQUEST, "deviceId needed");
		Account owner = ownerOf(c.server, id);
		if (owner != null && owner != c.account) return fail(OTHER_ACCOUNT, "The device " + id + " belongs to another place.");
		boolean exists = owner != null;
		if (!exists) {
			String type = c.param("deviceType");
			if (type == null && !id.contains("LCGW")) return fail(CloudServer.NOT_FOUND, "The device " + id + " is not known.");
			int nType = type != null ? Integer.parseInt(type) : 10031;
			String desc = c.param("desc") != null ? c.param("desc") : attribute(nType, "defaultDescription");
			JSONObject device = addDevice(c.account, id, nType, desc, false);
			device.put("newDevice", true);
		}
		JSONObject answer = answer("deviceId", id);
		answer.put("exist", exists);
		return answer;
	}

	private static JSONObject jobs(Call c) {
		JSONArray jobs = new JSONArray();
		for (Object item : c.account.list("firmwareJobs")) {
			JSONObject job = (JSONObject) item;
			JSONObject device = findDevice(c.account, job.getString("deviceId"));
			if (device == null) continue;
			JSONObject answer = (JSONObject) job.clone();
			answer.remove("deviceId");
			answer.put("device", device.clone());
			jobs.add(answer);
		}
		return answer("jobs", jobs);
	}

	/** 168: the job's new status (2 approved, with the startDate it runs at, 3 declined, ...). */
	private static JSONObject jobStatus(Call c) {
		JSONObject job = findBy(c.account.list("firmwareJobs"), "deviceId", c.param("deviceId"));
		if (job == null) return fail(CloudServer.NOT_FOUND, "no firmware job for " + c.param("deviceId"));
		job.put("status", c.params.getIntValue("status"));
		if (c.params.containsKey("startDate")) job.put("startDate", c.params.getLongValue("startDate"));
		return ok();
	}

	/** 170: {devices: [{deviceId, parameters}]}, of the device named or else of every device. */
	private static JSONObject parameters(Call c) {
		String id = c.param("deviceId");
		JSONArray devices = new JSONArray();
		for (Object item : c.account.list("devices")) {
			JSONObject device = (JSONObject) item;
			if (id != null && !id.equals(device.getString("id"))) continue;
			JSONObject entry = new JSONObject(true);
			entry.put("deviceId", device.getString("id"));
			entry.put("parameters", copy(parametersOf(device)));
			devices.add(entry);
		}
		if (id != null && devices.isEmpty()) return fail(CloudServer.NOT_FOUND, "no device " + id);
		return answer("devices", devices);
	}

	/** 171: {deviceId, paramsObj: {parameters: {param: [{name, content or value}]}}}; each is reported by the device. */
	private static JSONObject updateParameters(Call c) {
		String id = c.param("deviceId");
		if (findDevice(c.account, id) == null) return fail(CloudServer.NOT_FOUND, "no device " + id);
		JSONObject paramsObj = c.params.getJSONObject("paramsObj");
		JSONArray list = paramsObj == null || paramsObj.getJSONObject("parameters") == null ? null
				: paramsObj.getJSONObject("parameters").getJSONArray("param");
		if (list == null || list.isEmpty()) return fail(CloudServer.BAD_REQUEST, "no parameters");
		for (int i = 0; i < list.size(); i++) {
			JSONObject param = list.getJSONObject(i);
			String value = param.containsKey("content") ? param.getString("content") : param.getString("value");
			report(c.account, id, param.getString("name"), value);
		}
		return ok();
	}

	/**
	 * 173: the device's readings from startDate to endDate, newest first, holding paramName when
	 * one is named. The last reading before the day follows last, stamped with startDate.
	 */
	private static JSONObject history(Call c) {
		String id = c.param("deviceId");
		if (findDevice(c.account, id) == null) return fail(CloudServer.NOT_FOUND, "no device " + id);
		String paramName = c.param("paramName");
		long start = parseTime(c.param("startDate"), Long.MIN_VALUE);
		long end = parseTime(c.param("endDate"), Long.MAX_VALUE);
		List<JSONObject> inRange = new ArrayList<JSONObject>();
		JSONObject before = null;
		for (Object item : c.account.list("deviceHistory")) {
			JSONObject reading = (JSONObject) item;
			if (!id.equals(reading.getString("deviceId"))) continue;
			if (paramName != null && findBy(reading.getJSONArray("parameters"), "name", paramName) == null) continue;
			long time = reading.getLongValue("timeMs");
			if (time >= start && time < end) inRange.add(0, reading);
			else if (time < start) before = reading;
		}
		JSONArray measures = new JSONArray();
		for (JSONObject reading : inRange) measures.add(measure(reading, null));
		if (before != null) measures.add(measure(before, c.param("startDate")));
		return answer("measures", measures);
	}

	private static JSONObject billingRate(Account account) {
		List<Object> rates = account.list("billingRate");
		if (rates.isEmpty()) {
			JSONObject rate = new JSONObject(true);
			rate.put("id", 1);
			rates.add(rate);
		}
		return (JSONObject) ((JSONObject) rates.get(0)).clone();
	}

	/** 256: the first of "params" is {id, value}. */
	private static JSONObject updateBillingRate(Call c) {
		JSONArray params = c.params.getJSONArray("params");
		if (params == null || params.isEmpty()) return fail(CloudServer.BAD_REQUEST, "no billing rate");
		String value = params.getJSONObject(0).getString("value");
		if (value == null || value.trim().isEmpty()) return fail(CloudServer.BAD_REQUEST, "no billing rate");
		try {
			Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return fail(CloudServer.BAD_REQUEST, "not a rate: " + value);
		}
		billingRate(c.account);
		((JSONObject) c.account.list("billingRate").get(0)).put("value", value.trim());
		return ok();
	}

	/** 260: the types whose attribute attrName is "true", each separator kept while a type follows it. */
	private static JSONObject deviceTypes(Call c) {
		String attrName = c.param("attrName");
		JSONArray types = new JSONArray();
		JSONObject pendingSeparator = null;
		for (int i = 0; i < CATALOG.size(); i++) {
			JSONObject item = CATALOG.getJSONObject(i);
			if (item.getBooleanValue("separator")) {
				pendingSeparator = item;
				continue;
			}
			if (attrName != null && !"true".equals(attribute(item.getIntValue("id"), attrName))) continue;
			if (pendingSeparator != null) types.add(pendingSeparator.clone());
			pendingSeparator = null;
			JSONObject type = (JSONObject) JSON.parse(item.toJSONString());
			if (type.getIntValue("id") == 10031) {
				type.getJSONArray("attributes").add(pair("myplaceStoreUrl", c.server.getUrl() + "/products/"));
			}
			types.add(type);
		}
		return answer("deviceTypes", types);
	}

	private static JSONObject goals(Call c) {
		String type = c.param("deviceTypeId");
		JSONArray goals = new JSONArray();
		JSONArray known = type == null ? null : GOALS.get(Integer.valueOf(type));
		for (int i = 0; known != null && i < known.size(); i++) {
			JSONObject goal = (JSONObject) known.getJSONObject(i).clone();
			goal.remove("installation");
			goals.add(goal);
		}
		return answer("goals", goals);
	}

	private static JSONObject installation(Call c) {
		String id = c.param("goalId");
		for (JSONArray goals : GOALS.values()) {
			for (int i = 0; i < goals.size(); i++) {
				if (goals.getJSONObject(i).getString("id").equals(id)) {
					return answer("installationDetail", goals.getJSONObject(i).getString("installation"));
				}
			}
		}
		return fail(CloudServer.NOT_FOUND, "no goal " + id);
	}

	// helpers

	private static JSONArray faqsOfType(String type) {
		return FAQS.containsKey(type) ? FAQS.get(type) : FAQS.get(type + "-mk2");
	}

	private static JSONObject measure(JSONObject reading, String stamp) {
		JSONObject measure = new JSONObject(true);
		measure.put("timeMs", reading.getLongValue("timeMs"));
		measure.put("timeStamp", stamp != null ? stamp : reading.getString("timeStamp"));
		measure.put("parameters", copy(reading.getJSONArray("parameters")));
		return measure;
	}

	private static int categoryOf(int type) {
		String category = attribute(type, "category");
		return category == null ? 0 : Integer.parseInt(category);
	}

	/** The attribute of the catalog's type, or null. */
	private static String attribute(int type, String name) {
		for (int i = 0; i < CATALOG.size(); i++) {
			JSONObject item = CATALOG.getJSONObject(i);
			if (!item.getBooleanValue("separator") && item.getIntValue("id") == type) {
				JSONObject attribute = findBy(item.getJSONArray("attributes"), "name", name);
				return attribute == null ? null : attribute.getString("value");
			}
		}
		return null;
	}

	private static JSONArray parametersOf(JSONObject device) {
		JSONArray parameters = device.getJSONArray("parameters");
		if (parameters == null) device.put("parameters", parameters = new JSONArray());
		return parameters;
	}

	private static void setPair(JSONArray pairs, String name, String value) {
		JSONObject pair = findBy(pairs, "name", name);
		if (pair == null) pairs.add(pair(name, value));
		else pair.put("value", value);
	}

	private static JSONObject pair(String name, String value) {
		JSONObject pair = new JSONObject(true);
		pair.put("name", name);
		pair.put("value", value);
		return pair;
	}

	private static JSONObject findBy(List<?> items, String key, String value) {
		for (Object item : items) {
			if (item instanceof JSONObject && value != null && value.equals(((JSONObject) item).getString(key))) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	private static void removeAll(List<Object> items, String key, String value) {
		for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
			if (value.equals(((JSONObject) it.next()).getString(key))) it.remove();
		}
	}

	private static JSONArray copy(JSONArray array) {
		return array == null ? new JSONArray() : (JSONArray) JSON.parse(array.toJSONString());
	}

	private static JSONObject answer(String key, Object value) {
		JSONObject answer = ok();
		answer.put(key, value);
		return answer;
	}

	private static String format(Date date) {
		return new SimpleDateFormat(ISO).format(date);
	}

	/** An ISO date and time with its offset ("+01:00" or "+0100"), or milliseconds; fallback when absent. */
	private static long parseTime(String text, long fallback) {
		if (text == null || text.isEmpty()) return fallback;
		if (text.matches("-?\\d+")) return Long.parseLong(text);
		for (String pattern : new String[] { ISO, "yyyy-MM-dd'T'HH:mm:ssZ" }) {
			try {
				return new SimpleDateFormat(pattern).parse(text).getTime();
			} catch (ParseException e) {
				// the next pattern
			}
		}
		return fallback;
	}
}
