package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;
import com.ixrovik.virtuoso.network.JsonModelParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton that sends this area's requests and hands the answers on to the
 * registered handlers. It keeps the friends of the last answer, the friend chosen in the UI, the
 * user found by email and the devices picked for sharing.
 */
public class FriendsManager extends BaseRequestManager implements ResponseListener {
	private static FriendsManager instance = null;

	private final ArrayList<PPFriendsInfoModel> friends = new ArrayList<PPFriendsInfoModel>();
	private PPFriendsInfoModel selectedFriend = null;
	private PPFriendsInfoModel searchResult = null;
	private ArrayList<PPDeviceInfoModel> selectedDevices = null;

	private FriendsManager() {
		initialize(this);
	}

	public static FriendsManager getInstance() {
		synchronized (FriendsManager.class) {
			if (instance == null) {
				instance = new FriendsManager();
			}
		}
		return instance;
	}

	/** Releases the instance; the next getInstance() makes a fresh one. */
	public static void destroy() {
		synchronized (FriendsManager.class) {
			if (instance != null) {
				instance.release();
				instance = null;
			}
		}
	}

	//-------------------------------------------------------------------------
	// 							cached data
	//-------------------------------------------------------------------------

	/** The friends list itself; clearing it drops the cache. */
	public List<PPFriendsInfoModel> getCachedFriends() {
		return friends;
	}

	/** A copy of the friends not blocked, which callers may change. */
	public List<PPFriendsInfoModel> getFriends() {
		return copyFriends(false);
	}

	/** A copy of the blocked friends. */
	public List<PPFriendsInfoModel> getBlockedFriends() {
		return copyFriends(true);
	}

	private List<PPFriendsInfoModel> copyFriends(boolean blocked) {
		List<PPFriendsInfoModel> list = new ArrayList<PPFriendsInfoModel>();
		for (PPFriendsInfoModel friend : friends) {
			if (friend.bBlocked == blocked)
				list.add(friend);
		}
		return list;
	}

	/** The friend with this email (any case), or null. */
	public PPFriendsInfoModel getFriendByEmail(String email) {
		for (PPFriendsInfoModel friend : friends) {
			if (friend.sEmail != null && friend.sEmail.equalsIgnoreCase(email))
				return friend;
		}
		return null;
	}

	public PPFriendsInfoModel getSelectedFriend() {
		return selectedFriend;
	}

	public void setSelectedFriend(PPFriendsInfoModel friend) {
		selectedFriend = friend;
	}

	/** The user the last lookup by email (295) found. */
	public PPFriendsInfoModel getSearchResult() {
		return searchResult;
	}

	/** The devices picked for sharing with the selected friend; null before initSelectedDevices. */
	public List<PPDeviceInfoModel> getSelectedDevices() {
		return selectedDevices;
	}

	public void initSelectedDevices() {
		selectedDevices = new ArrayList<PPDeviceInfoModel>();
	}

	public void clearSelectedDevices() {
		selectedDevices.clear();
	}

	//-------------------------------------------------------------------------
	// 							Server Calls
	//-------------------------------------------------------------------------

	/** Invites the addresses; those with an account become friends at once (290). */
	public void inviteFriends(String tag, List<String> emails) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("emails", new JSONArray(new ArrayList<Object>(emails)));
		dispatcher.postRequest(290, jsonObj);
	}

	/** The friends; devices "true" also brings the devices shared each way (291). */
	public void requestFriendList(String tag, String devices) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("devices", devices);
		dispatcher.getRequest(291, jsonObj);
	}

	/** Blocks or unblocks a friend (292). */
	public void updateFriendship(String tag, int friendshipId, boolean blocked) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("friendshipId", friendshipId);
		jsonObj.put("blocked", blocked);
		dispatcher.putRequest(292, jsonObj);
	}

	/**
	 * Sends a friendship update built by the caller: friendshipId and friendObj.friend with
	 * ownDevices (the user's devices the friend sees) or friendDevices (id and mute of each device
	 * the friend shares) (292).
	 */
	public void updateFriendship(String tag, JSONObject request) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.putAll(request);
		jsonObj.put("TAG", tag);
		dispatcher.putRequest(292, jsonObj);
	}

	/** Ends the friendship (293). */
	public void requestDeleteFriendship(String tag, int friendshipId) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("friendshipId", friendshipId);
		dispatcher.deleteRequest(293, jsonObj);
	}

	/** Stops sharing one of the user's devices with the friend (294). */
	public void requestShareDevice(String tag, int friendshipId, String deviceId) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("friendshipId", friendshipId);
		jsonObj.put("deviceId", deviceId);
		dispatcher.deleteRequest(294, jsonObj);
	}

	/** Looks up a user by email (295). */
	public void requestFriendByEmail(String tag, String email) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("email", email);
		dispatcher.getRequest(295, jsonObj);
	}

	/** Blocks or unblocks a friend (296). */
	public void requestBlockFriend(String tag, int friendshipId, boolean blocked) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("friendshipId", friendshipId);
		jsonObj.put("blocked", blocked);
		dispatcher.putRequest(296, jsonObj);
	}

	//-------------------------------------------------------------------------
	// 							Response handling
	//-------------------------------------------------------------------------

	/**
	 * Keeps what the answer brings before the handlers hear of it: the whole list (290, 291), one
	 * changed friend (292, 296), a removed friendship (293), a device no longer shared with a
	 * friend (294) or the user found (295). Known friends are updated in place, so screens holding
	 * one see the change.
	 */
	private void keep(int reqid, JSONObject answer) throws Exception {
		switch (reqid) {
			case 290:
			case 291:
				JSONArray list = answer.getJSONArray("friends");
				ArrayList<PPFriendsInfoModel> kept = new ArrayList<PPFriendsInfoModel>();
				for (int i = 0; list != null && i < list.size(); i++)
					kept.add(readFriend(list.getJSONObject(i)));
				friends.clear();
				friends.addAll(kept);
				break;
			case 292:
			case 296:
				PPFriendsInfoModel friend = readFriend(answer.getJSONObject("friend"));
				if (!friends.contains(friend))
					friends.add(friend);
				break;
			case 294:
				PPFriendsInfoModel sharing = findFriend(answer.getIntValue("friendshipId"));
				for (int i = 0; sharing != null && sharing.m_OwnDevices != null && i < sharing.m_OwnDevices.size(); i++) {
					if (sharing.m_OwnDevices.get(i).getDeviceID().equals(answer.getString("deviceId")))
						sharing.m_OwnDevices.remove(i--);
				}
				break;
			case 293:
				PPFriendsInfoModel gone = findFriend(answer.getIntValue("friendshipId"));
				friends.remove(gone);
				break;
			case 295:
				searchResult = new PPFriendsInfoModel();
				JsonModelParser.fill(searchResult, answer.getJSONObject("user"));
				break;
			default:
				break;
		}
	}

	private PPFriendsInfoModel findFriend(int friendshipId) {
		for (PPFriendsInfoModel friend : friends) {
			if (friend.nFriendshipId == friendshipId)
				return friend;
		}
		return null;
	}

	/** {friendshipId, userId, email, firstName, lastName, emailVerified, blocked, ownDevices, friendDevices} */
	private PPFriendsInfoModel readFriend(JSONObject json) throws Exception {
		PPFriendsInfoModel friend = findFriend(json.getIntValue("friendshipId"));
		if (friend == null)
			friend = new PPFriendsInfoModel();
		JsonModelParser.fill(friend, json);
		if (json.containsKey("ownDevices"))
			friend.m_OwnDevices = readDevices(json.getJSONArray("ownDevices"));
		if (json.containsKey("friendDevices"))
			friend.m_FriendDevices = readDevices(json.getJSONArray("friendDevices"));
		return friend;
	}

	/** [{deviceId, desc, type, mute}] */
	private static ArrayList<PPSharedDeviceModel> readDevices(JSONArray array) throws Exception {
		ArrayList<PPSharedDeviceModel> devices = new ArrayList<PPSharedDeviceModel>();
		for (int i = 0; array != null && i < array.size(); i++) {
			PPSharedDeviceModel device = new PPSharedDeviceModel();
			JsonModelParser.fill(device, array.getJSONObject(i));
			devices.add(device);
		}
		return devices;
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		try {
			keep(reqid, JSON.parseObject((String) result));
		} catch (Exception e) {
			e.printStackTrace();
		}
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}
}
