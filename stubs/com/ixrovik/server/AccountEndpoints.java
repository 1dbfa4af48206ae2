/*
 * Stand-in for the cloud server, written from the app's callers (UserSession, ConnectionManager
 * and the screens that read their models); it is not the real service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;
import com.ixrovik.server.CloudServer.Location;
import com.ixrovik.server.CloudServer.Terms;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import static com.ixrovik.server.CloudServer.fail;
import static com.ixrovik.server.CloudServer.ok;

/**
 * The account endpoints of the stand-in: sign-in and keys, registration, user info and profile,
 * locations and modes, password reset, badges, terms and the system property naming their current
 * version, countries, UI screens, totals, operation tokens, host information and the streaming
 * server.
 */
public final class AccountEndpoints {

	/** The result code of a location update whose zip code is not one of its country. */
	static final int BAD_ZIP = 8;

	private AccountEndpoints() {
	}

	static void install(CloudServer s) {
		seed(s);
		s.register(110, true, AccountEndpoints::login);
		s.register(111, true, AccountEndpoints::loginByKey);
		s.register(112, false, AccountEndpoints::logout);
		s.register(120, true, AccountEndpoints::register);
		s.register(121, false, c -> userInfo(c.server, c.account));
		s.register(122, false, AccountEndpoints::updateUser);
		s.register(125, false, AccountEndpoints::addLocation);
		s.register(126, false, AccountEndpoints::updateLocation);
		s.register(127, false, AccountEndpoints::changeMode);
		s.register(131, true, AccountEndpoints::passwordReset);
		s.register(133, false, AccountEndpoints::resetBadges);
		s.register(134, false, AccountEndpoints::signTerms);
		s.register(135, true, AccountEndpoints::termsList);
		s.register(139, true, c -> answer("countries", c.server.countries));
		s.register(140, false, AccountEndpoints::profile);
		s.register(200, true, AccountEndpoints::systemProperty);
		s.register(141, false, c -> userInfo(c.server, c.account));
		s.register(245, false, AccountEndpoints::uiScreens);
		s.register(246, false, AccountEndpoints::totals);
		s.register(297, true, AccountEndpoints::operationToken);
		s.register(102, true, AccountEndpoints::settings);
		s.register(104, false, AccountEndpoints::server);
	}

	/** What the stand-in holds from the start: countries, the terms of service, the dashboard's UI screens. */
	private static void seed(CloudServer s) {
		s.countries.add(country(1, "United States", "US", "USD", "$",
				state(1, "California", "US/Pacific"), state(2, "New York", "US/Eastern"), state(3, "Texas", "US/Central")));
		s.countries.add(country(2, "Canada", "CA", "CAD", "$",
				state(4, "Ontario", "America/Toronto"), state(5, "British Columbia", "America/Vancouver")));
		s.countries.add(country(3, "United Kingdom", "GB", "GBP", "£"));
		s.publishTerms("myplace-tos", "Terms of Service", "Use this service for your own places and devices.");

		JSONObject item = new JSONObject(true);
		item.put("name", "Energy");
		item.put("details", "Energy use of your place");
		item.put("icons", "energy.png");
		item.put("product", "energy");
		JSONObject section = new JSONObject(true);
		section.put("sectionName", "Services");
		section.put("organizationId", "1");
		section.put("items", new JSONArray().fluentAdd(item));
		s.uiScreens.put("presence-web", new JSONArray().fluentAdd(section));
	}

	private static JSONObject country(int id, String name, String code, String currency, String symbol, JSONObject... states) {
		JSONObject country = new JSONObject(true);
		country.put("id", id);
		country.put("countryName", name);
		country.put("countryCode", code);
		country.put("currencyCode", currency);
		country.put("currencySymbol", symbol);
		JSONArray list = new JSONArray();
		for (JSONObject state : states) list.add(state);
		country.put("states", list);
		return country;
	}

	private static JSONObject state(int id, String name, String timezoneId) {
		JSONObject state = new JSONObject(true);
		state.put("id", id);
		state.put("name", name);
		state.put("timezoneId", timezoneId);
		return state;
	}

	private static JSONObject answer(String key, Object value) {
		JSONObject answer = ok();
		answer.put(key, value);
		return answer;
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	// sign-in and keys

	private static JSONObject login(Call c) {
		Account account = c.server.findAccount(c.param("username"));
		if (account == null || !account.password.equals(c.param("password"))) {
			return fail(CloudServer.BAD_PASSWORD, "wrong user name or password");
		}
		return keyAnswer(c.server, account, c.param("expiry"));
	}

	/** {key, keyExpire, id, userId, userName}: what the user model and the stored user key read. */
	private static JSONObject keyAnswer(CloudServer s, Account account, String expiry) {
		JSONObject answer = ok();
		answer.put("key", s.newKey(account));
		answer.put("keyExpire", expiry == null ? "-1" : expiry);
		answer.put("id", String.valueOf(account.id));
		answer.put("userId", account.id);
		answer.put("userName", account.email);
		return answer;
	}

	private static JSONObject loginByKey(Call c) {
		if (c.account == null) return fail(CloudServer.BAD_KEY, "unknown API key");
		JSONObject answer = ok();
		answer.put("tempKey", c.server.newKey(c.account));
		answer.put("expire", System.currentTimeMillis() + 3600000L);
		answer.put("userId", c.account.id);
		return answer;
	}

	/** Signs the account out on every phone: all its keys go, and no phone of it gets pushes any more. */
	private static JSONObject logout(Call c) {
		c.server.keys.values().removeIf(account -> account == c.account);
		PushEndpoints.removeAll(c.account);
		return ok();
	}

	private static JSONObject operationToken(Call c) {
		String token = UUID.randomUUID().toString();
		c.server.tokens.put(token, String.valueOf(c.param("tokenType")));
		JSONObject answer = ok();
		answer.put("token", token);
		answer.put("validFrom", "0");
		return answer;
	}

	private static JSONObject register(Call c) {
		String token = c.param("operationToken");
		if (token == null || c.server.tokens.remove(token) == null) {
			return fail(CloudServer.BAD_TOKEN, "operation token not valid");
		}
		String email = c.param("email") != null ? c.param("email") : c.param("username");
		String password = c.param("password");
		if (isEmpty(email) || isEmpty(password)) return fail(CloudServer.BAD_REQUEST, "email and password needed");
		if (c.server.findAccount(email) != null) return fail(CloudServer.DUPLICATE, "user already exists");
		int userId = c.server.createAccount(email, password, c.param("firstName"), c.param("lastName"));
		return keyAnswer(c.server, c.server.getAccount(userId), null);
	}

	private static JSONObject passwordReset(Call c) {
		Account account = c.server.findAccount(c.param("username"));
		if (account == null) return fail(CloudServer.NOT_FOUND, "unknown user");
		JSONObject reset = new JSONObject(true);
		reset.put("username", account.email);
		reset.put("forward", c.param("forward"));
		reset.put("brand", c.param("brand"));
		reset.put("time", System.currentTimeMillis());
		c.server.passwordResets.add(reset);
		return ok();
	}

	// user

	/** The user info (121) and account details (141) answer, flat in the shape PPUserInfoModel reads. */
	private static JSONObject userInfo(CloudServer s, Account a) {
		JSONObject answer = ok();
		answer.put("userId", a.id);
		answer.put("userInfoName", a.email);
		answer.put("userEmail", a.email);
		answer.put("userFirstName", a.firstName);
		answer.put("userLastName", a.lastName);
		answer.put("phoneNumber", a.phone);
		answer.put("anonymous", a.anonymous);
		answer.put("fileUploadPolicy", a.fileUploadPolicy);
		answer.put("iLocationCount", a.locations.size());
		if (!a.locations.isEmpty()) {
			Location location = a.locations.get(0);
			answer.put("locationId", location.id);
			answer.put("userInfoLoEvent", location.event);
			answer.put("locationAccess", location.owner == a ? "OWNER" : location.access.get(a.id));
			answer.put("stimezoneId", location.timezoneId);
			answer.put("latitude", location.latitude);
			answer.put("longitude", location.longitude);
		}
		JSONArray services = new JSONArray();
		for (Map.Entry<String, Integer> e : a.services.entrySet()) {
			JSONObject service = new JSONObject(true);
			service.put("userServiceName", e.getKey());
			service.put("userServiceAmount", String.valueOf(e.getValue()));
			services.add(service);
		}
		answer.put("userInfoServiceList", services);
		answer.put("userAuthModelList", new JSONArray());
		answer.put("userInfoBadgeList", badges(a));
		JSONArray signatures = new JSONArray();
		for (Map.Entry<String, String> e : a.signatures.entrySet()) {
			JSONObject signature = new JSONObject(true);
			signature.put("name", e.getKey());
			signature.put("signatureId", e.getValue());
			signatures.add(signature);
		}
		answer.put("signatures", signatures);
		return answer;
	}

	private static JSONArray badges(Account a) {
		JSONArray badges = new JSONArray();
		for (Map.Entry<Integer, Integer> e : a.badges.entrySet()) {
			JSONObject badge = new JSONObject(true);
			badge.put("type", e.getKey());
			badge.put("count", e.getValue());
			badges.add(badge);
		}
		return badges;
	}

	private static JSONObject updateUser(Call c) {
		Account a = c.account;
		JSONObject data = c.params.getJSONObject("data");
		if (data == null) data = new JSONObject();
		String email = data.getString("email") != null ? data.getString("email") : data.getString("username");
		if (!isEmpty(email) && !email.equalsIgnoreCase(a.email)) {
			if (c.server.findAccount(email) != null) return fail(CloudServer.DUPLICATE, "user already exists");
			a.email = email;
		}
		if (!isEmpty(data.getString("password"))) a.password = data.getString("password");
		if (data.containsKey("firstName")) a.firstName = data.getString("firstName");
		if (data.containsKey("lastName")) a.lastName = data.getString("lastName");
		if (data.containsKey("phone")) a.phone = data.getString("phone");
		if (data.containsKey("anonymous")) a.anonymous = data.getBooleanValue("anonymous");
		if (data.containsKey("fileUploadPolicy")) a.fileUploadPolicy = data.getString("fileUploadPolicy");
		return ok();
	}

	/** {user, locations, services, badges, organizations}: the user profile (140). */
	private static JSONObject profile(Call c) {
		Account a = c.account;
		JSONObject user = new JSONObject(true);
		user.put("id", a.id);
		user.put("firstName", a.firstName);
		user.put("lastName", a.lastName);
		user.put("email", a.email);
		user.put("phone", a.phone);
		JSONArray locations = new JSONArray();
		for (Location location : a.locations) locations.add(location(c.server, location));
		JSONArray services = new JSONArray();
		for (Map.Entry<String, Integer> e : a.services.entrySet()) {
			JSONObject service = new JSONObject(true);
			service.put("name", e.getKey());
			service.put("amount", e.getValue());
			services.add(service);
		}
		JSONObject answer = answer("user", user);
		answer.put("locations", locations);
		answer.put("services", services);
		answer.put("badges", badges(a));
		answer.put("organizations", new JSONArray());
		return answer;
	}

	private static JSONObject resetBadges(Call c) {
		Integer type = c.params.getInteger("type");
		if (type == null) return fail(CloudServer.BAD_REQUEST, "type needed");
		c.account.badges.put(type, 0);
		return ok();
	}

	// locations and modes

	private static JSONObject location(CloudServer s, Location location) {
		JSONObject json = new JSONObject(true);
		json.put("id", location.id);
		json.put("name", location.name);
		json.put("event", location.event);
		json.put("addrStreet1", location.addrStreet1);
		json.put("addrStreet2", location.addrStreet2);
		json.put("addrCity", location.addrCity);
		json.put("zip", location.zip);
		json.put("latitude", location.latitude);
		json.put("longitude", location.longitude);
		if (location.timezoneId != null) json.put("timezone", new JSONObject().fluentPut("id", location.timezoneId));
		// a location always has a state and a country, id 0 while not chosen
		json.put("country", new JSONObject(true).fluentPut("id", 0).fluentPut("name", null));
		json.put("state", new JSONObject(true).fluentPut("id", 0).fluentPut("name", null).fluentPut("timezone", null));
		for (Object c : s.countries) {
			JSONObject country = (JSONObject) c;
			if (country.getIntValue("id") == location.countryId) {
				json.put("country", new JSONObject(true).fluentPut("id", location.countryId).fluentPut("name", country.getString("countryName")));
			}
			for (Object st : country.getJSONArray("states")) {
				JSONObject state = (JSONObject) st;
				if (state.getIntValue("id") == location.stateId) {
					json.put("state", new JSONObject(true).fluentPut("id", location.stateId).fluentPut("name", state.getString("name"))
							.fluentPut("timezone", state.getString("timezoneId")));
				}
			}
		}
		return json;
	}

	/** The location named by locationId, else the account's first one; null when there is none. */
	private static Location findLocation(Call c) {
		String id = c.param("locationId");
		for (Location location : c.account.locations) {
			if (id == null || id.equals(String.valueOf(location.id))) return location;
		}
		return null;
	}

	private static void apply(Location location, JSONObject p) {
		if (p.containsKey("name")) location.name = p.getString("name");
		if (p.containsKey("addrStreet1")) location.addrStreet1 = p.getString("addrStreet1");
		if (p.containsKey("addrStreet2")) location.addrStreet2 = p.getString("addrStreet2");
		if (p.containsKey("addrCity")) location.addrCity = p.getString("addrCity");
		if (p.containsKey("zip")) location.zip = p.getString("zip");
		if (p.containsKey("latitude")) location.latitude = p.getDouble("latitude");
		if (p.containsKey("longitude")) location.longitude = p.getDouble("longitude");
		if (p.get("state") instanceof JSONObject) location.stateId = p.getJSONObject("state").getIntValue("id");
		if (p.get("country") instanceof JSONObject) location.countryId = p.getJSONObject("country").getIntValue("id");
		if (p.get("timezone") instanceof JSONObject) location.timezoneId = p.getJSONObject("timezone").getString("id");
	}

	private static JSONObject addLocation(Call c) {
		Location location = c.server.addLocation(c.account, "home");
		apply(location, c.params);
		return answer("locationId", location.id);
	}

	private static JSONObject updateLocation(Call c) {
		Location location = findLocation(c);
		if (location == null) return fail(CloudServer.NOT_FOUND, "no such location");
		int countryId = c.params.get("country") instanceof JSONObject ? c.params.getJSONObject("country").getIntValue("id") : location.countryId;
		if (c.params.containsKey("zip") && !isZip(c.server, countryId, c.param("zip"))) return fail(BAD_ZIP, "zip code not valid");
		apply(location, c.params);
		return ok();
	}

	/** A postal code of the country: US 12345 or 12345-6789, Canada A1A 1A1, elsewhere 2 to 10 letters, digits, spaces or hyphens. */
	private static boolean isZip(CloudServer s, int countryId, String zip) {
		String code = null;
		for (Object each : s.countries) {
			if (((JSONObject) each).getIntValue("id") == countryId) code = ((JSONObject) each).getString("countryCode");
		}
		if (zip == null) return false;
		if ("US".equals(code)) return zip.matches("\\d{5}(-\\d{4})?");
		if ("CA".equals(code)) return zip.matches("[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d");
		return zip.matches("[A-Za-z0-9 -]{2,10}");
	}

	/**
	 * Stores the location's mode: the event name less a ".SILENT" / ".DURESS" suffix, while the
	 * account's "modeChanges" keeps each event name as asked. Devices shared with a friend only in
	 * some modes (shareInModes) start or stop being shared: {sharedDevices, stopSharingDevices},
	 * each [{deviceId, friends: [{userId, email, firstName, lastName}]}].
	 */
	private static JSONObject changeMode(Call c) {
		String event = c.param("eventName");
		if (isEmpty(event)) return fail(CloudServer.BAD_REQUEST, "eventName needed");
		Location location = findLocation(c);
		if (location == null) return fail(CloudServer.NOT_FOUND, "no such location");
		c.account.list("modeChanges").add(event.toUpperCase());
		String mode = event.toUpperCase().split("\\.")[0];
		JSONArray shared = new JSONArray(), stopped = new JSONArray();
		for (JSONObject rule : location.owner.<JSONObject>list("modeSharing")) {
			boolean was = rule.getJSONArray("modes").contains(location.event), now = rule.getJSONArray("modes").contains(mode);
			Account friend = c.server.getAccount(rule.getIntValue("friendId"));
			if (was == now || !share(location.owner, rule.getString("deviceId"), friend, now)) continue;
			JSONObject user = new JSONObject(true).fluentPut("userId", friend.id).fluentPut("email", friend.email)
					.fluentPut("firstName", friend.firstName).fluentPut("lastName", friend.lastName);
			(now ? shared : stopped).add(new JSONObject(true).fluentPut("deviceId", rule.getString("deviceId")).fluentPut("friends", new JSONArray().fluentAdd(user)));
		}
		location.event = mode;
		JSONObject answer = answer("sharedDevices", shared);
		answer.put("stopSharingDevices", stopped);
		return answer;
	}

	/**
	 * Shares the owner's device with the friend (made friends when they are not yet) only while
	 * the owner's place is in one of the modes (HOME, AWAY, STAY, ...).
	 */
	public static void shareInModes(CloudServer s, Account owner, String deviceId, Account friend, String... modes) {
		synchronized (s) {
			if (!share(owner, deviceId, friend, false)) {
				FriendEndpoints.Friendship f = new FriendEndpoints.Friendship(owner, friend);
				owner.list("friends").add(f);
				friend.list("friends").add(f);
			}
			JSONArray list = new JSONArray();
			for (String mode : modes) list.add(mode);
			owner.list("modeSharing").add(new JSONObject(true).fluentPut("deviceId", deviceId).fluentPut("friendId", friend.id).fluentPut("modes", list));
			share(owner, deviceId, friend, list.contains(owner.locations.get(0).event));
		}
	}

	/** Starts or stops sharing the device in the owner's friendship with the friend; false when they are no friends. */
	private static boolean share(Account owner, String deviceId, Account friend, boolean on) {
		for (FriendEndpoints.Friendship f : owner.<FriendEndpoints.Friendship>list("friends")) {
			if (f.users[1 - f.side(owner)] != friend) continue;
			if (on) f.shared.get(f.side(owner)).add(deviceId);
			else f.shared.get(f.side(owner)).remove(deviceId);
			return true;
		}
		return false;
	}

	// terms

	/** {terms: [{name, title, signatureId, tos, signed}]}; tos is the signature id the user signed, "" when none. */
	private static JSONObject termsList(Call c) {
		JSONArray list = new JSONArray();
		for (Terms doc : c.server.terms) {
			String signed = c.account == null ? null : c.account.signatures.get(doc.name);
			JSONObject item = new JSONObject(true);
			item.put("name", doc.name);
			item.put("title", doc.title);
			item.put("signatureId", doc.signatureId);
			item.put("tos", signed == null ? "" : signed);
			item.put("signed", doc.signatureId.equals(signed));
			list.add(item);
		}
		return answer("terms", list);
	}

	/**
	 * {name, value} of a system property (e.g. "myplace-tos": the current terms' signature id); for
	 * a signed-in caller, a name that is no system property is read from the user's own properties
	 * (value null when the user has not set it).
	 */
	private static JSONObject systemProperty(Call c) {
		String name = c.param("name");
		String value = c.server.systemProperties.get(name);
		if (value == null && c.account == null) return fail(CloudServer.NOT_FOUND, "no such property");
		if (value == null) {
			for (JSONObject property : c.account.<JSONObject>list("userProperties")) {
				if (("ppc.api." + name).equals(property.getString("name"))) value = property.getString("value");
			}
		}
		JSONObject answer = answer("name", name);
		answer.put("value", value);
		return answer;
	}

	private static JSONObject signTerms(Call c) {
		String signatureId = c.param("signatureId");
		for (Terms doc : c.server.terms) {
			if (doc.signatureId.equals(signatureId)) {
				c.account.signatures.put(doc.name, doc.signatureId);
				return ok();
			}
		}
		return fail(CloudServer.NOT_FOUND, "no such terms");
	}

	// dashboard

	private static JSONObject uiScreens(Call c) {
		JSONArray sections = c.server.uiScreens.get(c.param("appName"));
		return answer("screens", sections == null ? new JSONArray() : sections);
	}

	/** {devices, files, rules, friends}: the sizes of the account's lists, for each one asked for. */
	private static JSONObject totals(Call c) {
		JSONObject answer = ok();
		for (String name : new String[] { "devices", "files", "rules", "friends" }) {
			String wanted = c.param(name);
			if (wanted == null || wanted.equals("true")) answer.put(name, c.account.list(name).size());
		}
		return answer;
	}

	// connection

	/** {settings: [{name, servers: [{type, host, port, ssl}]}]}: host information and the server list screen. */
	private static JSONObject settings(Call c) {
		JSONArray settings = new JSONArray();
		String name = c.param("name");
		if (name == null || name.equals(c.server.settingsName)) {
			JSONObject setting = new JSONObject(true);
			setting.put("name", c.server.settingsName);
			setting.put("servers", new JSONArray(new ArrayList<Object>(c.server.servers.values())));
			settings.add(setting);
		}
		return answer("settings", settings);
	}

	/** {type, host, port, ssl} of the server of the asked type ("streaming" by default); 29 when none. */
	private static JSONObject server(Call c) {
		String type = c.param("type") == null ? "streaming" : c.param("type");
		JSONObject server = c.server.servers.get(type);
		if (server == null) return fail(CloudServer.NO_SERVER, "no " + type + " server");
		JSONObject answer = ok();
		answer.putAll(server);
		return answer;
	}
}
