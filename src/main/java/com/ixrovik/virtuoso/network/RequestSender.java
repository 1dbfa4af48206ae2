package com.ixrovik.virtuoso.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.devicelist.ResponseHandler;
import com.ixrovik.virtuoso.devicelist.ServerListParser;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;
import com.ixrovik.virtuoso.models.PPUIScreenModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationBadgeModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationOrganizationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationServiceModel;
import com.ixrovik.virtuoso.network.JsonModelParser.Slot;
import com.ixrovik.virtuoso.util.LogUtil;
import com.ixrovik.virtuoso.util.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends numbered requests to the server URL held in the preferences, each on a worker thread, and
 * answers on the handler with a Message: what = request id, arg1 = 1 on success, arg2 = the
 * server's result code on failure (2 = bad key), obj = the answer text, data "TAG" = the caller's
 * tag. The containers passed with a request are filled from the answer before the message goes.
 */
public class RequestSender {
	private static final String TAG = RequestSender.class.getSimpleName();

	/** The server's result code for a key it does not know. */
	public static final int BAD_KEY = 2;
	/** arg2 when the server could not be reached. */
	public static final int NO_CONNECTION = -1;
	/** arg2 when the server's answer was no JSON. */
	public static final int BAD_ANSWER = -2;

	/** One request id: HTTP method, path under the server URL, and the reader of its answer. */
	public static class Route {
		public final String method;
		public final String path;
		final ResponseHandler parser;

		Route(String method, String path, ResponseHandler parser) {
			this.method = method;
			this.path = path;
			this.parser = parser;
		}
	}

	/** Request id to route; the server stand-in serves the same table. */
	public static final Map<Integer, Route> ROUTES = new HashMap<Integer, Route>();

	private static void route(int reqid, String method, String path, Slot... slots) {
		ROUTES.put(reqid, new Route(method, path, new JsonModelParser(slots)));
	}

	private static void route(int reqid, String method, String path, ResponseHandler parser) {
		ROUTES.put(reqid, new Route(method, path, parser));
	}

	static {
		// account
		route(110, "GET", "/cloud/json/login", new Slot(""));
		route(111, "GET", "/cloud/json/loginByKey", new Slot(""));
		route(112, "GET", "/cloud/json/logout");
		route(120, "POST", "/cloud/json/user", new Slot(""));
		route(121, "GET", "/cloud/json/user", new Slot(""));
		route(122, "PUT", "/cloud/json/user");
		route(125, "POST", "/cloud/json/location");
		route(126, "PUT", "/cloud/json/location");
		route(127, "POST", "/cloud/json/mode", new Slot(""));
		route(131, "GET", "/cloud/json/passwordReset");
		route(133, "PUT", "/cloud/json/badges");
		route(134, "PUT", "/cloud/json/termsSignature");
		route(135, "GET", "/cloud/json/terms", new Slot("terms", PPTermsOfServiceModel.class));
		route(139, "GET", "/cloud/json/countries", new Slot("countries", PPCountryInfoModel.class));
		route(140, "GET", "/cloud/json/userInformation", new Slot("user"), new Slot("locations", PPUserInformationLocationModel.class),
				new Slot("services", PPUserInformationServiceModel.class), new Slot("badges", PPUserInformationBadgeModel.class),
				new Slot("organizations", PPUserInformationOrganizationModel.class));
		route(141, "GET", "/cloud/json/accountDetails", new Slot(""));
		route(245, "GET", "/cloud/json/uiScreens", new Slot("screens", PPUIScreenModel.class));
		route(246, "GET", "/cloud/json/totals", new Slot(""));
		route(297, "GET", "/cloud/json/operationToken", new Slot(""));
		// call center
		route(136, "GET", "/cloud/json/callCenter", new Slot("callCenter"));
		route(137, "PUT", "/cloud/json/callCenter");
		// connection
		ROUTES.put(102, new Route("GET", "/cloud/json/settings", new ServerListParser()));
		route(104, "GET", "/cloud/json/streamingServer", new Slot(""));
		// devices
		route(150, "POST", "/cloud/json/devices", new Slot(""));
		// a fresh DeviceListParser per answer: it keeps state while it works and reads the prefs when made
		route(151, "GET", "/cloud/json/devices", (jso, obj) -> new com.ixrovik.virtuoso.devicelist.DeviceListParser().handleResponse(jso, obj));
		route(154, "PUT", "/cloud/json/device");
		route(155, "DELETE", "/cloud/json/device");
		route(159, "GET", "/cloud/json/deviceActivation", new Slot(""));
		route(161, "POST", "/cloud/json/deviceCommand");
		route(162, "GET", "/cloud/json/deviceProperties", new Slot("properties", com.ixrovik.virtuoso.models.PPDevicePropertyModel.class));
		route(165, "GET", "/cloud/json/pendingDevices", (jso, obj) -> new com.ixrovik.virtuoso.devicelist.DeviceListParser().handleResponse(jso, obj));
		route(166, "POST", "/cloud/json/deviceSetup", new Slot(""));
		route(168, "PUT", "/cloud/json/deviceStatus");
		route(169, "GET", "/cloud/json/firmwareJobs", new Slot("jobs", com.ixrovik.virtuoso.models.devices.PPFirmwareJobModel.class));
		route(170, "GET", "/cloud/json/deviceParameters", new Slot("devices", com.ixrovik.virtuoso.models.PPDeviceParameterModel.class));
		route(171, "PUT", "/cloud/json/deviceParameters");
		route(173, "GET", "/cloud/json/measurementHistory", new Slot("measures", com.ixrovik.virtuoso.models.devices.PPDeviceMeasurmentHistoryModel.class));
		route(176, "GET", "/cloud/json/notificationSubscriptions", new Slot("notifications", com.ixrovik.virtuoso.models.PPNotificationSubscriptions.class));
		route(177, "PUT", "/cloud/json/notificationSubscriptions");
		route(178, "POST", "/cloud/json/appNotifications");
		route(179, "DELETE", "/cloud/json/appNotifications");
		route(255, "GET", "/cloud/json/billingInfo", new Slot("billingRate"));
		route(256, "PUT", "/cloud/json/billingInfo");
		route(260, "GET", "/cloud/json/deviceTypes", new Slot("deviceTypes", com.ixrovik.virtuoso.models.PPAddDeviceModel.class));
		route(275, "GET", "/cloud/json/deviceGoals", new Slot("goals", com.ixrovik.virtuoso.models.PPDeviceGoalsModel.class));
		route(276, "GET", "/cloud/json/deviceGoalInstallation", new Slot(""));
		route(500, "POST", "/cloud/json/defaultParameters");
		route(908, "GET", "/cloud/json/deviceFaqs", new Slot("faqs", com.ixrovik.virtuoso.models.devices.PPDeviceFAQModel.class));
		// settings and properties
		route(200, "GET", "/cloud/json/systemProperty");
		route(201, "GET", "/cloud/json/userProperties", new Slot("properties", com.ixrovik.virtuoso.models.PPUserPropertyModel.class));
		route(203, "PUT", "/cloud/json/userProperty");
		// files
		route(211, "GET", "/cloud/json/files", new Slot(""));
		route(215, "PUT", "/cloud/json/fileAttribute");
		route(216, "DELETE", "/cloud/json/files");
		route(217, "GET", "/cloud/json/filesAggregated", new Slot(""));
		route(226, "GET", "/cloud/json/oldFiles", new Slot(""));
		route(229, "GET", "/cloud/json/lastFiles", new Slot(""));
		// rules
		route(230, "GET", "/cloud/json/rulePhrases", new Slot(""));
		route(231, "POST", "/cloud/json/rules");
		route(232, "PUT", "/cloud/json/rules");
		route(233, "PUT", "/cloud/json/ruleStatus");
		route(234, "GET", "/cloud/json/rules", new Slot("rules", com.ixrovik.virtuoso.models.rules.PPRuleModel.class));
		route(236, "DELETE", "/cloud/json/rules");
		// monitoring service
		route(238, "GET", "/cloud/json/subscriptions", new Slot("servicePlans", com.ixrovik.virtuoso.models.PPServicePlanModel.class));
		route(242, "DELETE", "/cloud/json/subscriptions");
		route(280, "GET", "/cloud/json/thirdPartyApps", new Slot("applications", com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel.class));
		// friends
		route(290, "POST", "/cloud/json/friends");
		route(291, "GET", "/cloud/json/friends");
		route(292, "PUT", "/cloud/json/friends");
		route(293, "DELETE", "/cloud/json/friends");
		route(294, "DELETE", "/cloud/json/sharedDevice");
		route(295, "GET", "/cloud/json/userByEmail");
		route(296, "PUT", "/cloud/json/blockedFriends");
		// questions
		route(192, "GET", "/cloud/json/questions", new Slot("questions", com.ixrovik.virtuoso.models.PPQuestionsModel.class));
		route(193, "PUT", "/cloud/json/answers");
		// apps
		route(900, "GET", "/cloud/json/apps", new Slot("accesses", com.ixrovik.virtuoso.models.appinfo.PPAppAccessesModel.class), new Slot("deviceTypes", com.ixrovik.virtuoso.models.appinfo.PPAppDeviceTypesModel.class));
		route(901, "GET", "/cloud/json/appInstances", new Slot("appInstances", com.ixrovik.virtuoso.models.appinfo.PPAppInstanceModel.class));
		route(902, "PUT", "/cloud/json/appInstances");
		route(903, "POST", "/cloud/json/appInstance");
		route(904, "POST", "/cloud/json/appDeviceData");
		// services
		route(905, "GET", "/cloud/json/smsSubscribers", new Slot("subscribers", com.ixrovik.virtuoso.models.PPSMSSubscriberModel.class));
		route(906, "PUT", "/cloud/json/smsSubscribers");
		route(907, "DELETE", "/cloud/json/smsSubscribers");
		// camera and streaming
		route(601, "GET", "/cloud/json/streamingSession", new Slot(""));
		route(700, "POST", "/cloud/json/motionRecord");
		route(800, "POST", "/cloud/json/thumbnail", new Slot(""));
		route(801, "POST", "/cloud/json/fileChunk", new Slot(""));
	}

	private static final ExecutorService workers = Executors.newCachedThreadPool();

	private final Handler handler;
	private final List<Future<?>> pending = new ArrayList<Future<?>>();
	private boolean stopped = false;

	public RequestSender(Handler handler) {
		this.handler = handler;
	}

	public void getRequest(int reqid, JSONObject params, Object... containers) {
		send(reqid, params, containers);
	}

	public void postRequest(int reqid, JSONObject params, Object... containers) {
		send(reqid, params, containers);
	}

	public void putRequest(int reqid, JSONObject params, Object... containers) {
		send(reqid, params, containers);
	}

	public void deleteRequest(int reqid, JSONObject params, Object... containers) {
		send(reqid, params, containers);
	}

	/** Drops the requests still under way; their answers are not delivered. */
	public synchronized void cancelRequests() {
		for (Future<?> f : pending) f.cancel(true);
		pending.clear();
	}

	/** Cancels what is under way and refuses every later request. */
	public synchronized void shutdown() {
		cancelRequests();
		stopped = true;
	}

	private synchronized void send(final int reqid, JSONObject params, final Object[] containers) {
		if (stopped) return;
		final JSONObject query = params == null ? new JSONObject() : (JSONObject) params.clone();
		final String tag = query.getString("TAG");
		query.remove("TAG");
		// JSONObject containers are what the request carries, sent as the "params" list; the
		// other containers are filled from the answer.
		JSONArray items = new JSONArray();
		List<Object> fill = new ArrayList<Object>();
		for (Object c : containers) {
			if (c instanceof JSONObject) items.add(c); else fill.add(c);
		}
		if (!items.isEmpty()) query.put("params", items);
		final Object[] targets = fill.toArray();
		// The server and the user key are the ones of the moment the request is made (a sign-out clears the key right after).
		final PreferenceStore prefs = AppConfig.getInstance().getPrefs();
		final String serverUrl = prefs.getServerUrl(), apiKey = prefs.getApiKey();
		final Future<?>[] self = new Future<?>[1];
		self[0] = workers.submit(new Runnable() {
			@Override
			public void run() {
				Route route = ROUTES.get(reqid);
				String answer = null;
				Exception failure = null;
				try {
					answer = exchange(serverUrl, route.method, route.path, query, apiKey);
				} catch (Exception e) {
					LogUtil.error(TAG, reqid + ": " + e);
					failure = e;
				}
				final String text = answer;
				final Exception error = failure;
				// The containers are filled on the handler's thread, where their readers are.
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (RequestSender.this) {
							if (self[0].isCancelled()) return;
							pending.remove(self[0]);
						}
						Message msg = error != null ? handler.obtainMessage(reqid, 0, NO_CONNECTION, error.getMessage()) : read(reqid, text, targets);
						if (tag != null) {
							Bundle data = new Bundle();
							data.putString("TAG", tag);
							msg.setData(data);
						}
						msg.sendToTarget();
					}
				});
			}
		});
		pending.add(self[0]);
	}

	/** The message for an answer: success once the containers are filled, else the failure. */
	private Message read(int reqid, String answer, Object[] containers) {
		Route route = ROUTES.get(reqid);
		PreferenceStore prefs = AppConfig.getInstance().getPrefs();
		JSONObject json;
		try {
			json = JSON.parseObject(answer);
		} catch (Exception e) {
			json = null;
		}
		if (json == null) {
			return handler.obtainMessage(reqid, 0, BAD_ANSWER, answer);
		}
		int code = json.getIntValue("resultCode");
		if (code != 0) {
			return handler.obtainMessage(reqid, 0, code, answer);
		}
		if (route.parser != null && !route.parser.handleResponse(json, containers)) {
			return handler.obtainMessage(reqid, 0, BAD_ANSWER, answer);
		}
		keep(reqid, json, prefs);
		// 903's result is the app instance's id (its caller casts it to Integer)
		return handler.obtainMessage(reqid, 1, 0, reqid == 903 ? json.getInteger("appInstanceId") : answer);
	}

	/**
	 * Stores what the app reads later but no screen stores: the user key and user id (110, 120),
	 * the temp key (111), the user and location ids (121), each terms' signature id (135) and a
	 * system property's value (200).
	 */
	private static void keep(int reqid, JSONObject json, PreferenceStore prefs) {
		switch (reqid) {
			case 110:
			case 120:
				prefs.setApiKey(json.getString("key"));
				if (json.containsKey("userId")) prefs.setUserId(json.getString("userId"));
				break;
			case 111:
				prefs.setTempKey(json.getString("tempKey"));
				break;
			case 121:
				if (json.containsKey("userId")) prefs.setUserId(json.getString("userId"));
				if (json.containsKey("locationId")) prefs.setLocationId(json.getString("locationId"));
				break;
			case 135:
				JSONArray terms = json.getJSONArray("terms");
				for (int i = 0; terms != null && i < terms.size(); i++) {
					JSONObject item = terms.getJSONObject(i);
					prefs.setSignatureId(item.getString("name"), item.getString("signatureId"));
				}
				break;
			case 200:
				prefs.setSystemPropertyValue(json.getString("name"), json.getString("value"));
				break;
			default:
				break;
		}
	}

	/**
	 * One HTTP exchange: GET and DELETE carry the parameters in the query, POST and PUT as a JSON
	 * body. The user's key goes in the API_KEY header.
	 */
	static String exchange(String server, String method, String path, JSONObject params, String apiKey) throws Exception {
		StringBuilder url = new StringBuilder(server).append(path);
		boolean body = method.equals("POST") || method.equals("PUT");
		if (!body && !params.isEmpty()) {
			char sep = '?';
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (e.getValue() == null) continue;
				url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
				sep = '&';
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod(method);
		if (apiKey != null) conn.setRequestProperty("API_KEY", apiKey);
		if (body) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(params.toJSONString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
			} finally {
				in.close();
			}
		}
		return text.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
