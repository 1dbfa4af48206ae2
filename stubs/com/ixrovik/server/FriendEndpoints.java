/*
 * Stand-in for the cloud server, written from the app's callers (FriendsManager, the friends
 * screens and the friend models); it is not the real service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ixrovik.server.CloudServer.fail;
import static com.ixrovik.server.CloudServer.ok;

/**
 * The friend endpoints of the stand-in: invitations by email (290), the friends list (291),
 * friendship updates (292: block, the devices each side shares, mutes), deleting a friendship
 * (293), stopping sharing one device (294), finding a user by email (295) and blocking (296).
 * A friendship is kept in both accounts' "friends" lists; an address without an account waits in
 * the inviter's "invitations" until an account with it asks for its friends. A friend's devices
 * come from the other account's "devices" records ({id, desc, type, ...}).
 */
public final class FriendEndpoints {

	private static final AtomicInteger nextId = new AtomicInteger(1);

	/** Two accounts; per side (0, 1): whether it blocked the other, the device ids it shares, the other's device ids it muted. */
	static final class Friendship {
		final int id = nextId.getAndIncrement();
		final Account[] users;
		final boolean[] blocked = new boolean[2];
		final List<Set<String>> shared = Arrays.<Set<String>>asList(new LinkedHashSet<String>(), new LinkedHashSet<String>());
		final List<Set<String>> muted = Arrays.<Set<String>>asList(new LinkedHashSet<String>(), new LinkedHashSet<String>());

		Friendship(Account a, Account b) {
			users = new Account[] { a, b };
		}

		int side(Account a) {
			return users[0] == a ? 0 : 1;
		}
	}

	private FriendEndpoints() {
	}

	static void install(CloudServer s) {
		s.register(290, false, FriendEndpoints::invite);
		s.register(291, false, c -> friendsAnswer(c.server, c.account, !"false".equals(c.param("devices"))));
		s.register(292, false, FriendEndpoints::update);
		s.register(293, false, FriendEndpoints::delete);
		s.register(294, false, FriendEndpoints::stopSharing);
		s.register(295, false, FriendEndpoints::userByEmail);
		s.register(296, false, FriendEndpoints::block);
	}

	/**
	 * The ids of owner's devices that viewer sees: those owner shares with viewer, unless viewer
	 * blocked owner. Empty when they are not friends.
	 */
	public static Set<String> sharedDeviceIds(Account owner, Account viewer) {
		Set<String> ids = new LinkedHashSet<String>();
		Friendship f = find(owner, viewer);
		if (f != null && !f.blocked[f.side(viewer)]) ids.addAll(f.shared.get(f.side(owner)));
		return ids;
	}

	private static Friendship find(Account a, Account b) {
		for (Friendship f : a.<Friendship>list("friends")) {
			if (f.users[1 - f.side(a)] == b) return f;
		}
		return null;
	}

	private static Friendship find(Call c) {
		int id = c.params.getIntValue("friendshipId");
		for (Friendship f : c.account.<Friendship>list("friends")) {
			if (f.id == id) return f;
		}
		return null;
	}

	private static void befriend(Account a, Account b) {
		if (a == b || find(a, b) != null) return;
		Friendship f = new Friendship(a, b);
		a.list("friends").add(f);
		b.list("friends").add(f);
	}

	/** Owner shares these of its devices with the friend, as the owner's update with ownDevices does. */
	public static void share(Account owner, Account friend, String... deviceIds) {
		Friendship f = find(owner, friend);
		if (f != null) f.shared.get(f.side(owner)).addAll(Arrays.asList(deviceIds));
	}

	/** Ends the friendship of a and b, as either side's delete does. */
	public static void unfriend(Account a, Account b) {
		Friendship f = find(a, b);
		if (f == null) return;
		a.list("friends").remove(f);
		b.list("friends").remove(f);
	}

	/** Invitations to addresses that have an account by now become friendships. */
	private static void claimInvitations(CloudServer s) {
		for (Account inviter : s.accounts.values()) {
			List<String> invitations = inviter.list("invitations");
			for (int i = invitations.size() - 1; i >= 0; i--) {
				Account invitee = s.findAccount(invitations.get(i));
				if (invitee != null) {
					invitations.remove(i);
					befriend(inviter, invitee);
				}
			}
		}
	}

	/** {user: {userId, email, firstName, lastName, emailVerified}}-shaped fields of an account. */
	private static JSONObject user(Account a) {
		JSONObject user = new JSONObject(true);
		user.put("userId", a.id);
		user.put("email", a.email);
		user.put("firstName", a.firstName);
		user.put("lastName", a.lastName);
		user.put("emailVerified", true);
		return user;
	}

	/** [{deviceId, desc, type, mute}] of owner's devices whose ids are given. */
	private static JSONArray devices(Account owner, Set<String> ids, Set<String> muted) {
		JSONArray list = new JSONArray();
		for (Object record : owner.list("devices")) {
			JSONObject device = (JSONObject) JSON.toJSON(record);
			String id = device.getString("id");
			if (!ids.contains(id)) continue;
			JSONObject item = new JSONObject(true);
			item.put("deviceId", id);
			item.put("desc", device.getString("desc"));
			item.put("type", device.getIntValue("type"));
			item.put("mute", muted.contains(id));
			list.add(item);
		}
		return list;
	}

	/** The friendship as viewer sees it: the friend, blocked, and with devices the devices shared each way. */
	private static JSONObject friend(Friendship f, Account viewer, boolean withDevices) {
		int me = f.side(viewer), other = 1 - me;
		JSONObject friend = user(f.users[other]);
		friend.put("friendshipId", f.id);
		friend.put("blocked", f.blocked[me]);
		if (withDevices) {
			friend.put("ownDevices", devices(viewer, f.shared.get(me), new LinkedHashSet<String>()));
			friend.put("friendDevices", devices(f.users[other], sharedDeviceIds(f.users[other], viewer), f.muted.get(me)));
		}
		return friend;
	}

	private static JSONObject friendsAnswer(CloudServer s, Account account, boolean withDevices) {
		claimInvitations(s);
		JSONArray list = new JSONArray();
		for (Friendship f : account.<Friendship>list("friends")) list.add(friend(f, account, withDevices));
		JSONObject answer = ok();
		answer.put("friends", list);
		return answer;
	}

	private static JSONObject friendAnswer(Friendship f, Account viewer) {
		JSONObject answer = ok();
		answer.put("friend", friend(f, viewer, true));
		return answer;
	}

	private static JSONObject invite(Call c) {
		JSONArray emails = c.params.getJSONArray("emails");
		if (emails == null || emails.isEmpty()) return fail(CloudServer.BAD_REQUEST, "emails needed");
		for (Object item : emails) {
			String email = String.valueOf(item).trim();
			Account invitee = c.server.findAccount(email);
			if (invitee != null) {
				befriend(c.account, invitee);
			} else if (!c.account.<String>list("invitations").contains(email.toLowerCase())) {
				c.account.<String>list("invitations").add(email.toLowerCase());
			}
		}
		return friendsAnswer(c.server, c.account, true);
	}

	/** blocked; friendObj.friend.ownDevices [{id}]: the caller's devices the friend sees; friendObj.friend.friendDevices [{id, mute}]. */
	private static JSONObject update(Call c) {
		Friendship f = find(c);
		if (f == null) return fail(CloudServer.NOT_FOUND, "no such friendship");
		int me = f.side(c.account);
		if (c.params.containsKey("blocked")) f.blocked[me] = c.params.getBooleanValue("blocked");
		JSONObject friendObj = c.params.getJSONObject("friendObj");
		JSONObject changes = friendObj == null ? null : friendObj.getJSONObject("friend");
		if (changes != null && changes.containsKey("ownDevices")) {
			Set<String> mine = new LinkedHashSet<String>();
			for (Object record : c.account.list("devices")) mine.add(((JSONObject) JSON.toJSON(record)).getString("id"));
			f.shared.get(me).clear();
			for (Object item : changes.getJSONArray("ownDevices")) {
				String id = ((JSONObject) item).getString("id");
				if (mine.contains(id)) f.shared.get(me).add(id);
			}
		}
		if (changes != null && changes.containsKey("friendDevices")) {
			f.muted.get(me).clear();
			for (Object item : changes.getJSONArray("friendDevices")) {
				JSONObject device = (JSONObject) item;
				if (device.getBooleanValue("mute")) f.muted.get(me).add(device.getString("id"));
			}
		}
		return friendAnswer(f, c.account);
	}

	private static JSONObject delete(Call c) {
		Friendship f = find(c);
		if (f == null) return fail(CloudServer.NOT_FOUND, "no such friendship");
		f.users[0].list("friends").remove(f);
		f.users[1].list("friends").remove(f);
		JSONObject answer = ok();
		answer.put("friendshipId", f.id);
		return answer;
	}

	private static JSONObject stopSharing(Call c) {
		Friendship f = find(c);
		if (f == null) return fail(CloudServer.NOT_FOUND, "no such friendship");
		f.shared.get(f.side(c.account)).remove(c.param("deviceId"));
		JSONObject answer = ok();
		answer.put("friendshipId", f.id);
		answer.put("deviceId", c.param("deviceId"));
		return answer;
	}

	private static JSONObject userByEmail(Call c) {
		Account account = c.server.findAccount(c.param("email"));
		if (account == null) return fail(CloudServer.NOT_FOUND, "no user with this email");
		JSONObject answer = ok();
		answer.put("user", user(account));
		return answer;
	}

	private static JSONObject block(Call c) {
		Friendship f = find(c);
		if (f == null) return fail(CloudServer.NOT_FOUND, "no such friendship");
		f.blocked[f.side(c.account)] = !c.params.containsKey("blocked") || c.params.getBooleanValue("blocked");
		return friendAnswer(f, c.account);
	}
}
