/*
 * Stand-in for the cloud server, written from the app's callers (MonitorService, DeviceManager's
 * notification subscriptions, DataUploader's file attribute, delete and old files as the video
 * settings and recover screens use them, the plans screen and the web pages the settings, store
 * and payment screens load); it is not the real service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static com.ixrovik.server.CloudServer.fail;
import static com.ixrovik.server.CloudServer.ok;

/**
 * The settings endpoints of the stand-in: the service plans with the user's subscriptions (238),
 * cancelling a subscription (242), the notification subscriptions (176 read, 177 update; per
 * account "notifications", one {name, type, isPush, isEmail, isSms, pushPeriod, emailPeriod,
 * smsPeriod} a type, type 7 the videos), and the plain
 * web pages under /settings/ (terms.html: the terms the server holds), /devices/device.html, /products/ (the store) and /store/apps/ (rate
 * this app). addFile seeds the account's "files" (FileEndpoints serves them). Billing is
 * a stand-in as well: the payment page takes no payment, so a user has a subscription only when
 * subscribe() adds one; a Pro Video subscription brings the "ProVideo" service with it.
 */
public final class SettingsEndpoints {

	/** Pass types of a plan price, as the plans screen reads them. */
	static final int SEVEN_DAYS = 1, MONTH = 3, YEAR = 4;

	private static final JSONArray PLANS = new JSONArray();

	static {
		PLANS.add(plan(1, "Pro Video", price(SEVEN_DAYS, "PV-7DAY", "1.99"), price(MONTH, "PV-MONTH", "4.99"), price(YEAR, "PV-YEAR", "49.99")));
		PLANS.add(plan(2, "Pro Security", price(MONTH, "PS-MONTH", "29.99")));
	}

	private SettingsEndpoints() {
	}

	static void install(CloudServer s) {
		s.register(238, false, SettingsEndpoints::servicePlans);
		s.register(242, false, SettingsEndpoints::cancelSubscription);
		s.register(176, false, SettingsEndpoints::notificationSubscriptions);
		s.register(177, false, SettingsEndpoints::updateNotificationSubscription);
		s.serve("/settings/", exchange -> settingsPage(s, exchange));
		s.serve("/devices/device.html", exchange -> page(exchange, 200, "Device FAQ", "Answers to common questions about device type "
				+ query(exchange).get("deviceType") + "."));
		s.serve("/products/", exchange -> page(exchange, 200, "Store", "Sensors, cameras and gateways for your place."));
		s.serve("/store/apps/", exchange -> page(exchange, 200, "Rate this app", "Tell others what you think of MyPlace."));
	}

	private static JSONObject plan(int id, String name, JSONObject... prices) {
		JSONObject plan = new JSONObject(true);
		plan.put("servicePlanId", id);
		plan.put("serviceName", name);
		JSONArray list = new JSONArray();
		for (JSONObject price : prices) list.add(price);
		plan.put("prices", list);
		return plan;
	}

	/** A price sold through PayPal (no Apple store id), in dollars. */
	private static JSONObject price(int type, String paypalId, String dollars) {
		JSONObject amount = new JSONObject(true);
		amount.put("currencySymbol", "$");
		amount.put("value", dollars);
		JSONObject price = new JSONObject(true);
		price.put("type", type);
		price.put("paypalId", paypalId);
		price.put("amounts", new JSONArray().fluentAdd(amount));
		return price;
	}

	private static JSONObject findPlan(String nameOrId) {
		for (Object p : PLANS) {
			JSONObject plan = (JSONObject) p;
			if (plan.getString("serviceName").equals(nameOrId) || plan.getString("servicePlanId").equals(nameOrId)) return plan;
		}
		return null;
	}

	/**
	 * The billing side's only way to a paid plan: gives the user a subscription to the named plan
	 * ("Pro Video", "Pro Security"), paid the given way (1 = Apple store). Returns its id.
	 */
	public static int subscribe(CloudServer s, int userId, String serviceName, int paymentType) {
		synchronized (s) {
			JSONObject plan = findPlan(serviceName);
			if (plan == null) throw new IllegalArgumentException("no such plan: " + serviceName);
			int id = 1;
			for (Account account : s.accounts.values()) {
				for (JSONObject sub : account.<JSONObject>list("subscriptions")) id = Math.max(id, sub.getIntValue("id") + 1);
			}
			JSONObject subscription = new JSONObject(true);
			subscription.put("id", id);
			subscription.put("servicePlanId", plan.getIntValue("servicePlanId"));
			subscription.put("startDateMs", String.valueOf(System.currentTimeMillis()));
			subscription.put("paymentType", paymentType);
			s.getAccount(userId).list("subscriptions").add(subscription);
			if (plan.getIntValue("servicePlanId") == 1) s.getAccount(userId).services.put("ProVideo", 1);
			return id;
		}
	}

	/** {servicePlans: [{servicePlanId, serviceName, prices, subscriptions: the user's own}]}. */
	private static JSONObject servicePlans(Call c) {
		JSONArray plans = new JSONArray();
		for (Object p : PLANS) {
			JSONObject plan = (JSONObject) ((JSONObject) p).clone();
			JSONArray subscriptions = new JSONArray();
			for (JSONObject sub : c.account.<JSONObject>list("subscriptions")) {
				if (sub.getIntValue("servicePlanId") == plan.getIntValue("servicePlanId")) subscriptions.add(sub);
			}
			plan.put("subscriptions", subscriptions);
			plans.add(plan);
		}
		JSONObject answer = ok();
		answer.put("servicePlans", plans);
		return answer;
	}

	private static JSONObject cancelSubscription(Call c) {
		String id = c.param("subscriptionId");
		for (Iterator<JSONObject> it = c.account.<JSONObject>list("subscriptions").iterator(); it.hasNext(); ) {
			JSONObject sub = it.next();
			if (sub.getString("id").equals(id)) {
				it.remove();
				if (sub.getIntValue("servicePlanId") == 1) c.account.services.remove("ProVideo");
				return ok();
			}
		}
		return fail(CloudServer.NOT_FOUND, "no such subscription");
	}

	// notification subscriptions

	/** The account's subscriptions; each account starts with the videos' (type 7): push on, email off, every time. */
	private static List<JSONObject> notifications(Account account) {
		List<JSONObject> list = account.list("notifications");
		if (list.isEmpty()) {
			JSONObject videos = new JSONObject(true);
			videos.put("name", "video");
			videos.put("type", 7);
			videos.put("isPush", true);
			videos.put("isEmail", false);
			videos.put("isSms", false);
			videos.put("pushPeriod", 0);
			videos.put("emailPeriod", 0);
			videos.put("smsPeriod", 0);
			list.add(videos);
		}
		return list;
	}

	private static JSONObject notificationSubscriptions(Call c) {
		JSONObject answer = ok();
		answer.put("notifications", new JSONArray(new ArrayList<Object>(notifications(c.account))));
		return answer;
	}

	/** {type, email, push, emailPeriod, pushPeriod}: updates the subscription of that type. */
	private static JSONObject updateNotificationSubscription(Call c) {
		Integer type = c.params.getInteger("type");
		if (type == null) return fail(CloudServer.BAD_REQUEST, "type needed");
		for (JSONObject sub : notifications(c.account)) {
			if (sub.getIntValue("type") == type) {
				if (c.params.containsKey("email")) sub.put("isEmail", c.params.getBooleanValue("email"));
				if (c.params.containsKey("push")) sub.put("isPush", c.params.getBooleanValue("push"));
				if (c.params.containsKey("sms")) sub.put("isSms", c.params.getBooleanValue("sms"));
				if (c.params.containsKey("emailPeriod")) sub.put("emailPeriod", c.params.getIntValue("emailPeriod"));
				if (c.params.containsKey("pushPeriod")) sub.put("pushPeriod", c.params.getIntValue("pushPeriod"));
				if (c.params.containsKey("smsPeriod")) sub.put("smsPeriod", c.params.getIntValue("smsPeriod"));
				return ok();
			}
		}
		return fail(CloudServer.NOT_FOUND, "no subscription of type " + type);
	}

	// files

	/** Adds a finished video of the device to the account's files, as an upload leaves it; returns it. */
	public static JSONObject addFile(CloudServer s, Account account, String deviceId, String description, Date created, boolean favourite) {
		synchronized (s) {
			int id = 1000;
			for (Account a : s.accounts.values()) {
				for (JSONObject file : a.<JSONObject>list("files")) id = Math.max(id, file.getIntValue("id") + 1);
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			JSONObject deviceInfo = new JSONObject(true);
			deviceInfo.put("deviceId", deviceId);
			deviceInfo.put("description", description);
			JSONObject file = new JSONObject(true);
			file.put("id", String.valueOf(id));
			file.put("type", "1");
			file.put("name", "motion_" + id + ".mp4");
			file.put("creationDate", format.format(created));
			file.put("creationTime", created.getTime());
			file.put("size", 1500000);
			file.put("duration", "10");
			file.put("isIncomplete", false);
			file.put("isThumbnail", false);
			file.put("rotate", 0);
			file.put("shared", 0);
			file.put("isFavourite", favourite);
			file.put("isViewed", false);
			file.put("isPublicAccess", false);
			file.put("deviceInfoList", new JSONArray().fluentAdd(deviceInfo));
			account.list("files").add(file);
			return file;
		}
	}

	private static void settingsPage(CloudServer s, HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/settings/".length());
		Map<String, String> q = query(exchange);
		switch (name) {
			case "about.html":
				page(exchange, 200, "About", "MyPlace watches over your place: its devices, modes, rules, friends and videos.");
				break;
			case "privacy.html":
				page(exchange, 200, "Privacy policy", "This server keeps your account and your place's data in memory only.");
				break;
			case "terms.html":
				StringBuilder terms = new StringBuilder();
				synchronized (s) {
					for (CloudServer.Terms doc : s.terms) terms.append("<h2>").append(DeviceEndpoints.escape(doc.title)).append("</h2><p>").append(DeviceEndpoints.escape(doc.text)).append("</p>");
				}
				html(exchange, 200, "Terms of use", terms.toString());
				break;
			case "faq.html":
				page(exchange, 200, "FAQ", "How do I add a device? Open the Devices tab and tap Add.");
				break;
			case "feature.html":
				page(exchange, 200, "Request a feature", "Tell us what you would like MyPlace to do.");
				break;
			case "problem.html":
				page(exchange, 200, "Report a problem", "Tell us what went wrong.");
				break;
			case "purchase.html":
				purchasePage(s, exchange, q);
				break;
			default:
				page(exchange, 404, "Not found", "No page " + name + ".");
				break;
		}
	}

	/** The payment page: names the plan and price for the temp key's user and takes no payment. */
	private static void purchasePage(CloudServer s, HttpExchange exchange, Map<String, String> q) throws IOException {
		Account account;
		JSONObject plan;
		synchronized (s) {
			account = q.get("tempKey") == null ? null : s.keys.get(q.get("tempKey"));
			plan = q.get("planId") == null ? null : findPlan(q.get("planId"));
		}
		if (account == null) {
			page(exchange, 403, "Payment", "Please sign in again.");
		} else if (plan == null) {
			page(exchange, 404, "Payment", "No such plan.");
		} else {
			String price = null;
			for (Object p : plan.getJSONArray("prices")) {
				JSONObject item = (JSONObject) p;
				if (item.getString("paypalId").equals(q.get("paypalPlanId"))) {
					JSONObject amount = item.getJSONArray("amounts").getJSONObject(0);
					price = amount.getString("currencySymbol") + amount.getString("value");
				}
			}
			page(exchange, 200, "Payment", plan.getString("serviceName") + (price == null ? "" : " for " + price)
					+ " for " + account.email + ". Payments cannot be made here, so nothing was charged.");
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void page(HttpExchange exchange, int status, String title, String text) throws IOException {
		html(exchange, status, title, "<p>" + DeviceEndpoints.escape(text) + "</p>");
	}

	/** A page of the title, with the body (HTML) under it. */
	private static void html(HttpExchange exchange, int status, String title, String body) throws IOException {
		String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
		CloudServer.send(exchange, status, "text/html; charset=utf-8", html);
	}
}
