/*
 * Stand-in for the cloud server, written from the app's callers (DeviceManager's app notification
 * registration, PPRegistrationIntentService and PPGcmListenerService); it is not the real service.
 */
package com.ixrovik.server;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.gcm.GcmListenerService;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.ixrovik.server.CloudServer.fail;
import static com.ixrovik.server.CloudServer.ok;

/**
 * The push endpoints of the stand-in: registering a phone's push token for the signed-in account
 * (178: token, platform) and removing it (179: token). Registrations are kept in the account's
 * "pushRegistrations" list ({token, platform}); a token belongs to the account that registered it
 * last. push(...) sends a message to an account's phones through the GCM stand-in.
 */
public final class PushEndpoints {

	/** The sender id pushes come from: the app's gcm_defaultSenderId. */
	public static final String SENDER = "0";

	private PushEndpoints() {
	}

	static void install(CloudServer s) {
		s.register(178, false, PushEndpoints::register);
		s.register(179, false, PushEndpoints::unregister);
	}

	private static JSONObject register(Call c) {
		String token = c.param("token");
		if (token == null || token.isEmpty()) return fail(CloudServer.BAD_REQUEST, "token needed");
		for (Account account : c.server.accounts.values()) {
			remove(account, token);
		}
		JSONObject registration = new JSONObject(true);
		registration.put("token", token);
		registration.put("platform", c.param("platform") == null ? "GCM" : c.param("platform"));
		c.account.list("pushRegistrations").add(registration);
		return ok();
	}

	private static JSONObject unregister(Call c) {
		String token = c.param("token");
		if (token == null || !remove(c.account, token)) return fail(CloudServer.NOT_FOUND, "token not registered");
		return ok();
	}

	private static boolean remove(Account account, String token) {
		List<JSONObject> registrations = account.list("pushRegistrations");
		for (int i = 0; i < registrations.size(); i++) {
			if (token.equals(registrations.get(i).getString("token"))) {
				registrations.remove(i);
				return true;
			}
		}
		return false;
	}

	/** Drops every push registration of the account (it signed out everywhere). */
	static void removeAll(Account account) {
		account.list("pushRegistrations").clear();
	}

	/** The tokens registered for the account. */
	public static List<String> tokens(CloudServer s, Account account) {
		List<String> tokens = new ArrayList<String>();
		synchronized (s) {
			for (JSONObject registration : account.<JSONObject>list("pushRegistrations")) {
				tokens.add(registration.getString("token"));
			}
		}
		return tokens;
	}

	/**
	 * Pushes data (string values: displayText, type, badge, ...) to every phone registered for the
	 * account; phone is the app's context on the phone that receives, as the GCM stand-in needs.
	 * Returns how many registrations took the message; the app gets it on its main looper.
	 */
	public static int push(CloudServer s, Context phone, Account account, Map<String, ?> data) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, ?> e : data.entrySet()) {
			bundle.putString(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
		}
		int delivered = 0;
		for (String token : tokens(s, account)) {
			if (GcmListenerService.deliver(phone, token, SENDER, bundle)) delivered++;
		}
		return delivered;
	}
}
