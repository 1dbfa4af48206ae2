/*
 * Stand-in for the cloud server, written from the app's callers (DataUploader, the videos tab, the
 * friend's sharing screen, the recover screen); it is not the real service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ixrovik.server.CloudServer.ok;

/**
 * The file list endpoints of the stand-in over the files CameraEndpoints keeps in
 * Account.list("files"): a page of files (211) and the oldest files (226), each with a temp key
 * for the file URLs. With userId naming another account, the files are that account's files of
 * the devices it shares with the caller (none when they are not friends).
 */
public final class FileEndpoints {

	private static final AtomicInteger nextFileId = new AtomicInteger(100000);

	private FileEndpoints() {
	}

	static void install(CloudServer s) {
		s.register(211, false, c -> answer(c, !"asc".equalsIgnoreCase(c.param("sortOrder"))));
		s.register(226, false, c -> answer(c, false));
	}

	/**
	 * A file of the owner's device as an upload leaves it (complete), created at the time given
	 * (ms); type "1" video, "2" picture.
	 */
	public static JSONObject addFile(Account owner, String deviceId, String type, long creationTime) {
		JSONObject device = DeviceEndpoints.findDevice(owner, deviceId);
		JSONObject deviceInfo = new JSONObject(true);
		deviceInfo.put("deviceId", deviceId);
		deviceInfo.put("description", device == null ? null : device.getString("desc"));
		deviceInfo.put("deviceType", device == null ? 0 : device.getIntValue("type"));

		String id = String.valueOf(nextFileId.getAndIncrement());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject file = new JSONObject(true);
		file.put("id", id);
		file.put("type", type);
		file.put("name", "file_" + id + ("2".equals(type) ? ".jpg" : ".mp4"));
		file.put("creationDate", format.format(new Date(creationTime)));
		file.put("creationTime", creationTime);
		file.put("size", 0);
		file.put("duration", "0");
		file.put("isIncomplete", false);
		file.put("isThumbnail", true);
		file.put("rotate", 0);
		file.put("shared", 0);
		file.put("isFavourite", false);
		file.put("isViewed", false);
		file.put("isPublicAccess", false);
		file.put("deviceInfoList", new JSONArray().fluentAdd(deviceInfo));
		owner.list("files").add(file);
		return file;
	}

	/**
	 * {tempKey, fileList}: the files filtered by deviceId, type and favourite when given, newest
	 * or oldest first, from pageOffset (or none) up to pageSize or rowCount of them.
	 */
	private static JSONObject answer(Call c, boolean newestFirst) {
		Account owner = c.account;
		Set<String> shared = null;
		if (c.param("userId") != null && !c.param("userId").isEmpty() && !c.param("userId").equals(String.valueOf(c.account.id))) {
			owner = c.server.getAccount(toInt(c.param("userId"), -1));
			shared = owner == null ? new HashSet<String>() : FriendEndpoints.sharedDeviceIds(owner, c.account);
		}

		List<JSONObject> files = new ArrayList<JSONObject>();
		for (Object record : owner == null ? new ArrayList<Object>() : owner.list("files")) {
			JSONObject file = (JSONObject) JSON.toJSON(record);
			if (shared != null && !sharedDevice(file, shared)) continue;
			if (c.param("deviceId") != null && !c.param("deviceId").isEmpty() && !sharedDevice(file, Collections.singleton(c.param("deviceId")))) continue;
			if (c.param("type") != null && !c.param("type").isEmpty() && !c.param("type").equals(file.getString("type"))) continue;
			if ("true".equals(c.param("favourite")) && !file.getBooleanValue("isFavourite")) continue;
			files.add(file);
		}
		Comparator<JSONObject> byTime = Comparator.comparingLong(f -> f.getLongValue("creationTime"));
		files.sort(newestFirst ? byTime.reversed() : byTime);

		int from = Math.min(Math.max(toInt(c.param("pageOffset"), 0), 0), files.size());
		int count = toInt(c.param("pageSize"), toInt(c.param("rowCount"), files.size()));
		JSONArray page = new JSONArray();
		page.addAll(files.subList(from, Math.min(files.size(), from + Math.max(count, 0))));

		JSONObject answer = ok();
		answer.put("tempKey", c.server.newKey(c.account));
		answer.put("fileList", page);
		return answer;
	}

	/** Whether one of the file's devices is among the ids. */
	private static boolean sharedDevice(JSONObject file, Set<String> ids) {
		JSONArray devices = file.getJSONArray("deviceInfoList");
		for (int i = 0; devices != null && i < devices.size(); i++) {
			if (ids.contains(devices.getJSONObject(i).getString("deviceId"))) return true;
		}
		return false;
	}

	private static int toInt(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
