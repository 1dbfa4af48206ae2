/*
 * Stand-in for the cloud server, written from the app's callers (the managers' requests, the
 * models they fill and the screens that read them); it is not the real service. It keeps its state
 * in memory and answers each request id of RequestSender.ROUTES by that id's method and path.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.network.RequestSender;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The server core and its in-memory store: accounts, keys, tokens, locations, terms, countries, UI
 * screens and the servers it hands out. Endpoint groups (AccountEndpoints, ...) register one
 * Endpoint per request id; every call runs under the server's lock.
 */
public class CloudServer {

	/** Answers one request id. */
	public interface Endpoint {
		JSONObject answer(Call call);
	}

	/** One request: its id, parameters (query and JSON body merged), key and the key's account. */
	public static class Call {
		public final CloudServer server;
		public final int reqid;
		public final JSONObject params;
		public final String apiKey;
		public final Account account;

		Call(CloudServer server, int reqid, JSONObject params, String apiKey, Account account) {
			this.server = server;
			this.reqid = reqid;
			this.params = params;
			this.apiKey = apiKey;
			this.account = account;
		}

		public String param(String name) {
			return params.getString(name);
		}
	}

	/** One user account and what the server holds for it. */
	public static class Account {
		public final int id;
		public String email;
		public String password;
		public String firstName;
		public String lastName;
		public String phone;
		public boolean anonymous;
		public String fileUploadPolicy = "0";
		public final List<Location> locations = new ArrayList<Location>();
		/** Service name to amount (e.g. "MyPlace" -> 1). */
		public final Map<String, Integer> services = new LinkedHashMap<String, Integer>();
		/** Badge type to count. */
		public final Map<Integer, Integer> badges = new LinkedHashMap<Integer, Integer>();
		/** Terms name to the signature id the user signed. */
		public final Map<String, String> signatures = new HashMap<String, String>();
		/** Lists other endpoint groups keep per account ("devices", "files", "rules", "friends", ...). */
		public final Map<String, List<Object>> data = new HashMap<String, List<Object>>();

		Account(int id) {
			this.id = id;
		}

		@SuppressWarnings("unchecked")
		public <T> List<T> list(String name) {
			List<Object> list = data.get(name);
			if (list == null) {
				list = new ArrayList<Object>();
				data.put(name, list);
			}
			return (List<T>) list;
		}
	}

	/** One location (place) of an account. */
	public static class Location {
		public final int id;
		public final Account owner;
		public String name;
		/** The location's mode: HOME, AWAY, STAY, SLEEP, VACATION, TEST. */
		public String event = "HOME";
		public String addrStreet1, addrStreet2, addrCity, zip, timezoneId;
		public int stateId, countryId;
		public Double latitude, longitude;
		/** User ids the place is shared with, to the access it was shared with (HOME, ADMIN, ...). */
		public final Map<Integer, String> access = new HashMap<Integer, String>();

		Location(int id, Account owner) {
			this.id = id;
			this.owner = owner;
		}
	}

	/** One terms document; signing records its current signature id. */
	public static class Terms {
		public final String name;
		public String title;
		public String text;
		public String signatureId;

		Terms(String name) {
			this.name = name;
		}
	}

	public static final int OK = 0;
	public static final int BAD_REQUEST = 1;
	public static final int BAD_KEY = 2;
	public static final int BAD_PASSWORD = 12;
	public static final int NOT_FOUND = 17;
	public static final int DUPLICATE = 20;
	public static final int NO_SERVER = 29;
	public static final int BAD_TOKEN = 33;

	private final HttpServer http;
	private final Map<String, Integer> routeIds = new HashMap<String, Integer>();
	private final Map<Integer, Endpoint> endpoints = new HashMap<Integer, Endpoint>();
	private final Set<Integer> open = new HashSet<Integer>();

	// store
	public final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	public final Map<String, Account> keys = new HashMap<String, Account>();
	/** Operation tokens not used yet, to their type. */
	public final Map<String, String> tokens = new HashMap<String, String>();
	/** Password resets asked for: {username, forward, brand, time}. */
	public final List<JSONObject> passwordResets = new ArrayList<JSONObject>();
	public final List<Terms> terms = new ArrayList<Terms>();
	public final JSONArray countries = new JSONArray();
	/** App name to its UI screen sections. */
	public final Map<String, JSONArray> uiScreens = new HashMap<String, JSONArray>();
	/** Server type ("deviceio", "streaming", ...) to {type, host, port, ssl}. */
	public final Map<String, JSONObject> servers = new LinkedHashMap<String, JSONObject>();
	public final Map<String, String> systemProperties = new HashMap<String, String>();
	public String settingsName = "local";
	private String emergencyText = null;
	private int nextUserId = 1, nextLocationId = 1, nextSignatureId = 1;

	private CloudServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "cloud-stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		http.createContext("/", this::handle);
		for (Map.Entry<Integer, RequestSender.Route> e : RequestSender.ROUTES.entrySet()) {
			routeIds.put(e.getValue().method + " " + e.getValue().path, e.getKey());
		}
	}

	/** Starts a stand-in on the port (0 = a free one) with every endpoint group installed. */
	public static CloudServer start(int port) {
		try {
			CloudServer server = new CloudServer(port);
			String self = String.valueOf(server.getPort());
			server.setServer("deviceio", "127.0.0.1", self, false);
			server.setServer("streaming", "127.0.0.1", self, false);
			AccountEndpoints.install(server);
			SettingsEndpoints.install(server);
			RuleEndpoints.install(server);
			FriendEndpoints.install(server);
			MonitorEndpoints.install(server);
			CameraEndpoints.install(server);
			FileEndpoints.install(server);
			DeviceEndpoints.install(server);
			PushEndpoints.install(server);
			ViewerEndpoints.install(server);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Serves a path outside the request routes (a web page) with the handler; the server's lock is the caller's to take. */
	public void serve(String path, com.sun.net.httpserver.HttpHandler handler) {
		http.createContext(path, handler);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Stops the server and what its endpoint groups started beside it. */
	public void stop() {
		http.stop(0);
		for (Runnable closer : closers) closer.run();
	}

	private final List<Runnable> closers = new ArrayList<Runnable>();

	/** Something an endpoint group started that stops with the server. */
	public synchronized void onStop(Runnable closer) {
		closers.add(closer);
	}

	/** Registers the endpoint of a request id; an open one answers without a known API_KEY. */
	public synchronized void register(int reqid, boolean isOpen, Endpoint endpoint) {
		endpoints.put(reqid, endpoint);
		if (isOpen) open.add(reqid);
		else open.remove(reqid);
	}

	/** Creates an account and returns its user id. */
	public synchronized int createAccount(String email, String password, String firstName, String lastName) {
		if (findAccount(email) != null) throw new IllegalStateException("account exists: " + email);
		Account account = new Account(nextUserId++);
		account.email = email;
		account.password = password;
		account.firstName = firstName;
		account.lastName = lastName;
		accounts.put(account.id, account);
		return account.id;
	}

	public synchronized Account findAccount(String email) {
		for (Account account : accounts.values()) {
			if (account.email != null && account.email.equalsIgnoreCase(email)) return account;
		}
		return null;
	}

	public synchronized Account getAccount(int userId) {
		return accounts.get(userId);
	}

	/** Issues a new key for the account. */
	public synchronized String newKey(Account account) {
		String key = UUID.randomUUID().toString();
		keys.put(key, account);
		return key;
	}

	public synchronized Location addLocation(Account account, String name) {
		Location location = new Location(nextLocationId++, account);
		location.name = name;
		account.locations.add(location);
		return location;
	}

	/** Shares the place with the account at the access given; the account lists it among its places. */
	public synchronized void sharePlace(Location location, Account account, String access) {
		location.access.put(account.id, access);
		account.locations.add(location);
	}

	/** Publishes (a new version of) a terms document: it gets a new signature id. */
	public synchronized Terms publishTerms(String name, String title, String text) {
		Terms doc = findTerms(name);
		if (doc == null) {
			doc = new Terms(name);
			terms.add(doc);
		}
		doc.title = title;
		doc.text = text;
		doc.signatureId = String.valueOf(nextSignatureId++);
		systemProperties.put(name, doc.signatureId);
		return doc;
	}

	public synchronized Terms findTerms(String name) {
		for (Terms doc : terms) {
			if (doc.name.equals(name)) return doc;
		}
		return null;
	}

	/** Sets the server of a type that host information and the streaming server request hand out. */
	public synchronized void setServer(String type, String host, String port, boolean ssl) {
		JSONObject server = new JSONObject(true);
		server.put("type", type);
		server.put("host", host);
		server.put("port", port);
		server.put("ssl", String.valueOf(ssl));
		servers.put(type, server);
	}

	/** The text of /IOT_emergency.txt; null answers 404. */
	public synchronized void setEmergencyText(String text) {
		emergencyText = text;
	}

	public static JSONObject ok() {
		JSONObject answer = new JSONObject(true);
		answer.put("resultCode", OK);
		return answer;
	}

	public static JSONObject fail(int code, String message) {
		JSONObject answer = new JSONObject(true);
		answer.put("resultCode", code);
		answer.put("resultCodeMessage", message);
		return answer;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if (method.equals("GET") && (path.equals("/cloud/json/") || path.equals("/cloud/json"))) {
				send(exchange, 200, "application/json", ok().toJSONString());
				return;
			}
			if (method.equals("GET") && path.equals("/IOT_emergency.txt")) {
				String text;
				synchronized (this) {
					text = emergencyText;
				}
				if (text == null) send(exchange, 404, "text/plain", "");
				else send(exchange, 200, "text/plain; charset=utf-8", text);
				return;
			}
			Integer reqid = routeIds.get(method + " " + path);
			JSONObject params = query(exchange.getRequestURI().getRawQuery());
			if (method.equals("POST") || method.equals("PUT")) {
				String body = read(exchange.getRequestBody()).trim();
				if (!body.isEmpty()) params.putAll(JSON.parseObject(body));
			}
			String apiKey = exchange.getRequestHeaders().getFirst("API_KEY");
			String answer;
			synchronized (this) {
				Endpoint endpoint = reqid == null ? null : endpoints.get(reqid);
				JSONObject result = null;
				if (endpoint != null) {
					Account account = apiKey == null ? null : keys.get(apiKey);
					if (account == null && !open.contains(reqid)) result = fail(BAD_KEY, "unknown API key");
					else result = endpoint.answer(new Call(this, reqid, params, apiKey, account));
				}
				answer = result == null ? null : result.toJSONString(); // under the lock: the answer may hold the server's own lists
			}
			if (answer == null) send(exchange, 404, "text/plain", "no such request: " + method + " " + path);
			else send(exchange, 200, "application/json; charset=utf-8", answer);
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private static JSONObject query(String raw) {
		JSONObject params = new JSONObject(true);
		if (raw == null || raw.isEmpty()) return params;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	/** Answers with the text as the body (none when empty), of the content type. */
	static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers with the bytes as the body (none when empty), of the content type. */
	static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}

	/** Starts the stand-in: args = [port [email password [firstName lastName]]]; prints its URL. */
	public static void main(String[] args) {
		CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		if (args.length > 2) {
			server.createAccount(args[1], args[2], args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
		}
		System.out.println(server.getUrl());
	}

	/** The endpoint registered for a request id (null when none), for a group that adds to another group's answer. */
	public synchronized Endpoint endpoint(int reqid) {
		return endpoints.get(reqid);
	}
}
