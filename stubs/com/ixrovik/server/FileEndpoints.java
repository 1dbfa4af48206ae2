/*
 * Stand-in for the cloud server, written from the app's callers (DataUploader, the videos tab, the
 * dashboard's recent strip and the file models); it is not the real service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ixrovik.server.CloudServer.fail;
import static com.ixrovik.server.CloudServer.ok;

/**
 * The file endpoints of the stand-in: the account's files (the ones cameras upload, kept by
 * CameraEndpoints in "files" and "fileData") listed by page or by date (211, 229), the oldest
 * first (226), aggregated by day with the storage used (217), marked favourite or viewed (215) and
 * deleted (216); and the file URLs the app builds, /espapi/cloud/json/files/{tempKey}/{id}, which
 * answer the thumbnail (?thumbnail=true) or the file itself as an attachment; and the
 * getting-started clip and picture that two system properties name.
 * <p>
 * A file list answers {tempKey, fileList}: the temp key is the caller's, for the file URLs; a
 * userId other than the caller's lists that user's files from the devices they share with the
 * caller.
 */
public final class FileEndpoints {

	/** The storage each account may fill, in bytes. */
	public static long totalFileSpace = 1024L * 1024 * 1024;

	private static final AtomicInteger nextFileId = new AtomicInteger(100000);
	private static final long DAY = 24L * 3600 * 1000;

	private FileEndpoints() {
	}

	static void install(CloudServer s) {
		s.register(211, false, FileEndpoints::files);
		s.register(229, false, FileEndpoints::files);
		s.register(226, false, FileEndpoints::oldestFiles);
		s.register(217, false, FileEndpoints::aggregated);
		s.register(215, false, FileEndpoints::attribute);
		s.register(216, false, FileEndpoints::delete);
		s.serve("/espapi/cloud/json/files/", exchange -> download(s, exchange));
		s.systemProperties.put("android-getting-started-video-url", s.getUrl() + "/media/getting-started.mp4");
		s.systemProperties.put("getting-started-video-array", s.getUrl() + "/media/getting-started.png");
		s.serve("/media/", FileEndpoints::media);
	}

	/** GET /media/NAME: the getting-started clip and picture (small placeholders beside this file, under media/). */
	private static void media(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/media/".length());
		InputStream in = FileEndpoints.class.getResourceAsStream("media/" + name);
		if (in == null) {
			CloudServer.send(exchange, 404, "text/plain", "");
			return;
		}
		byte[] bytes = in.readAllBytes();
		in.close();
		CloudServer.send(exchange, 200, name.endsWith(".mp4") ? "video/mp4" : "image/png", bytes);
	}

	/**
	 * A file of the owner's device as an upload leaves it (complete), created at the time given
	 * (ms); type "1" video, "2" picture; named by its id, with no bytes kept.
	 */
	public static JSONObject addFile(Account owner, String deviceId, String type, long creationTime) {
		JSONObject file = addFile(owner, deviceId, type, null, creationTime, new byte[0], new byte[0]);
		file.put("name", "file_" + file.getString("id") + ("2".equals(type) ? ".jpg" : ".mp4"));
		file.put("isThumbnail", true);
		return file;
	}

	/**
	 * Keeps a file of the account's device as a camera upload leaves it: type "1" video or "2"
	 * picture, created at the time (ms), with its thumbnail (empty for none) and its bytes.
	 */
	public static JSONObject addFile(Account account, String deviceId, String type, String name, long created, byte[] thumbnail, byte[] data) {
		String fileId = String.valueOf(nextFileId.getAndIncrement());
		JSONObject device = DeviceEndpoints.findDevice(account, deviceId);
		JSONObject deviceInfo = new JSONObject(true);
		deviceInfo.put("deviceId", deviceId);
		deviceInfo.put("description", device == null ? null : device.getString("desc"));
		deviceInfo.put("deviceType", device == null ? 0 : device.getIntValue("type"));

		JSONObject file = new JSONObject(true);
		file.put("id", fileId);
		file.put("type", type);
		file.put("name", name);
		file.put("creationDate", format(created));
		file.put("creationTime", created);
		file.put("size", data.length);
		file.put("duration", "1".equals(type) ? "10" : null);
		file.put("isIncomplete", false);
		file.put("isThumbnail", thumbnail.length > 0);
		file.put("rotate", 0);
		file.put("shared", 0);
		file.put("isFavourite", false);
		file.put("isViewed", false);
		file.put("isPublicAccess", false);
		file.put("deviceInfoList", new JSONArray().fluentAdd(deviceInfo));
		account.list("files").add(file);

		JSONObject bytes = new JSONObject(true);
		bytes.put("fileId", fileId);
		bytes.put("thumbnail", thumbnail);
		bytes.put("data", data);
		bytes.put("fragments", 1);
		account.list("fileData").add(bytes);
		return file;
	}

	/** The account's file of the id, or null. */
	public static JSONObject findFile(Account account, String fileId) {
		return find(account.list("files"), "id", fileId);
	}

	/**
	 * 211 and 229: a page (pageSize, pageOffset, sorted by sortBy in sortOrder, newest first when
	 * not given) or up to rowCount files created from startDate and before endDate, newest first;
	 * only the device's (deviceId), of the type, or favourites (favourite "true") when asked.
	 */
	private static JSONObject files(Call c) {
		List<JSONObject> files = visibleFiles(c);
		Long start = parseDate(c.param("startDate"));
		Long end = parseDate(c.param("endDate"));
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		for (JSONObject file : files) {
			long time = file.getLongValue("creationTime") / 1000 * 1000; // the dates sent are whole seconds
			if (start != null && time < start) continue;
			if (end != null && time >= end) continue;
			if (c.param("deviceId") != null && !c.param("deviceId").equals(deviceOf(file))) continue;
			if (c.param("type") != null && !c.param("type").equals(file.getString("type"))) continue;
			if ("true".equals(c.param("favourite")) && !file.getBooleanValue("isFavourite")) continue;
			chosen.add(file);
		}
		sort(chosen, c.param("sortBy"), !"asc".equalsIgnoreCase(c.param("sortOrder")));
		int offset = toInt(c.param("pageOffset"), 0);
		int count = toInt(c.param("pageSize") != null ? c.param("pageSize") : c.param("rowCount"), Integer.MAX_VALUE);
		return fileList(c, page(chosen, offset, count));
	}

	/** 226: the account's files, oldest first (by sortBy, creationTime when not given). */
	private static JSONObject oldestFiles(Call c) {
		List<JSONObject> files = new ArrayList<JSONObject>(c.account.<JSONObject>list("files"));
		sort(files, c.param("sortBy"), false);
		return fileList(c, files);
	}

	/**
	 * 217: the files created from startDate and before endDate (favourites only when favourite is
	 * "true"): their count, the oldest one's date, the storage the account uses and may use, and
	 * one summary a day that has files, newest first, with the day's midnight (UTC plus offset
	 * hours); no summary list when there are no such files.
	 */
	private static JSONObject aggregated(Call c) {
		Long start = parseDate(c.param("startDate"));
		Long end = parseDate(c.param("endDate"));
		long offset = toInt(c.param("offset"), 0) * 3600L * 1000;
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		long used = 0;
		for (JSONObject file : c.account.<JSONObject>list("files")) {
			used += file.getLongValue("size");
			long time = file.getLongValue("creationTime") / 1000 * 1000; // the dates sent are whole seconds
			if (start != null && time < start) continue;
			if (end != null && time >= end) continue;
			if ("true".equals(c.param("favourite")) && !file.getBooleanValue("isFavourite")) continue;
			chosen.add(file);
		}
		sort(chosen, "creationTime", true);

		// null values are written out: the app reads a missing summary list as "nothing aggregated"
		// only when the answer says null
		JSONObject answer = new JSONObject(true) {
			@Override
			public String toJSONString() {
				return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
			}
		};
		answer.put("resultCode", CloudServer.OK);
		answer.put("fileCount", chosen.size());
		answer.put("usedFileSpace", used);
		answer.put("totalFileSpace", totalFileSpace);
		if (chosen.isEmpty()) {
			answer.put("startDate", null);
			answer.put("startDateMs", 0);
			answer.put("summaryList", null);
			return answer;
		}
		JSONObject oldest = chosen.get(chosen.size() - 1);
		answer.put("startDate", oldest.getString("creationDate"));
		answer.put("startDateMs", oldest.getLongValue("creationTime"));
		JSONArray days = new JSONArray();
		long lastDay = Long.MIN_VALUE;
		for (JSONObject file : chosen) {
			long day = Math.floorDiv(file.getLongValue("creationTime") + offset, DAY) * DAY - offset;
			if (day == lastDay) continue;
			lastDay = day;
			JSONObject summary = new JSONObject(true);
			summary.put("date", format(day));
			summary.put("dateMs", day);
			days.add(summary);
		}
		answer.put("summaryList", days);
		return answer;
	}

	/** 215: sets the file's favourite mark ("favourite") or viewed mark ("viewed"). */
	private static JSONObject attribute(Call c) {
		JSONObject file = findFile(c.account, c.param("fileId"));
		if (file == null) {
			return fail(CloudServer.NOT_FOUND, "no file " + c.param("fileId"));
		}
		if (c.param("favourite") != null) {
			file.put("isFavourite", Boolean.parseBoolean(c.param("favourite")));
		}
		if (c.param("viewed") != null) {
			file.put("isViewed", Boolean.parseBoolean(c.param("viewed")));
		}
		return ok();
	}

	/** 216: deletes the file; an empty fileId deletes every file that is not a favourite. */
	private static JSONObject delete(Call c) {
		String fileId = c.param("fileId");
		boolean all = fileId == null || fileId.isEmpty();
		if (!all && findFile(c.account, fileId) == null) {
			return fail(CloudServer.NOT_FOUND, "no file " + fileId);
		}
		for (Iterator<JSONObject> it = c.account.<JSONObject>list("files").iterator(); it.hasNext(); ) {
			JSONObject file = it.next();
			if (all ? !file.getBooleanValue("isFavourite") : fileId.equals(file.getString("id"))) {
				it.remove();
				JSONObject data = find(c.account.list("fileData"), "fileId", file.getString("id"));
				c.account.list("fileData").remove(data);
			}
		}
		return ok();
	}

	/** The caller's files, or those another user (userId) shares with the caller (none from no such user). */
	private static List<JSONObject> visibleFiles(Call c) {
		String userId = c.param("userId");
		if (userId == null || userId.isEmpty() || userId.equals(String.valueOf(c.account.id))) {
			return c.account.list("files");
		}
		Account owner = c.server.getAccount(toInt(userId, -1));
		return owner == null ? new ArrayList<JSONObject>() : sharedFiles(owner, c.account);
	}

	private static List<JSONObject> sharedFiles(Account owner, Account viewer) {
		Set<String> devices = FriendEndpoints.sharedDeviceIds(owner, viewer);
		List<JSONObject> files = new ArrayList<JSONObject>();
		for (JSONObject file : owner.<JSONObject>list("files")) {
			if (devices.contains(deviceOf(file))) files.add(file);
		}
		return files;
	}

	private static JSONObject fileList(Call c, List<JSONObject> files) {
		JSONObject answer = ok();
		answer.put("tempKey", c.server.newKey(c.account));
		JSONArray list = new JSONArray();
		for (JSONObject file : files) {
			list.add(file.clone()); // the answer is written out after the server's lock is let go
		}
		answer.put("fileList", list);
		return answer;
	}

	/**
	 * GET /espapi/cloud/json/files/{tempKey}/{id}[?thumbnail=true]: the file of the key's account
	 * (or one shared with it): its thumbnail, or the file as an attachment named by its name.
	 */
	private static void download(CloudServer s, HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring("/espapi/cloud/json/files/".length()).split("/");
		String query = exchange.getRequestURI().getRawQuery();
		boolean thumbnail = query != null && URLDecoder.decode(query, "UTF-8").contains("thumbnail=true");
		byte[] bytes = null;
		String name = null, type = null;
		int status;
		synchronized (s) {
			Account viewer = parts.length == 2 ? s.keys.get(parts[0]) : null;
			JSONObject file = null;
			JSONObject data = null;
			if (viewer != null) {
				file = findFile(viewer, parts[1]);
				data = file == null ? null : find(viewer.list("fileData"), "fileId", parts[1]);
				for (Iterator<Account> it = s.accounts.values().iterator(); file == null && it.hasNext(); ) {
					Account owner = it.next();
					if (owner == viewer) continue;
					file = find(new ArrayList<Object>(sharedFiles(owner, viewer)), "id", parts[1]);
					data = file == null ? null : find(owner.list("fileData"), "fileId", parts[1]);
				}
			}
			if (viewer == null) {
				status = 403;
			} else if (file == null || data == null) {
				status = 404;
			} else {
				bytes = data.getBytes(thumbnail ? "thumbnail" : "data");
				name = file.getString("name");
				type = file.getString("type");
				status = bytes == null || bytes.length == 0 ? 404 : 200;
			}
		}
		if (status != 200) {
			CloudServer.send(exchange, status, "text/plain", "");
			return;
		}
		if (!thumbnail) exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
		CloudServer.send(exchange, 200, thumbnail ? "image/png" : "1".equals(type) ? "video/mp4" : "image/jpeg", bytes);
	}

	private static String deviceOf(JSONObject file) {
		JSONArray devices = file.getJSONArray("deviceInfoList");
		return devices == null || devices.isEmpty() ? null : devices.getJSONObject(0).getString("deviceId");
	}

	private static void sort(List<JSONObject> files, String field, boolean descending) {
		final String key = field == null || field.isEmpty() ? "creationTime" : field;
		Comparator<JSONObject> order = Comparator.comparingLong(f -> f.getLongValue(key));
		files.sort(descending ? order.reversed() : order);
	}

	private static List<JSONObject> page(List<JSONObject> files, int offset, int count) {
		int from = Math.min(Math.max(offset, 0), files.size());
		int to = (int) Math.min((long) from + Math.max(count, 0), files.size());
		return files.subList(from, to);
	}

	private static JSONObject find(List<?> items, String key, String value) {
		if (value == null) {
			return null;
		}
		for (Object item : items) {
			if (item instanceof JSONObject && value.equals(((JSONObject) item).getString(key))) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	/** A date the app sends back: a file's creation date or an aggregate's, with Z or a +hhmm zone. */
	private static Long parseDate(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			return format.parse(text.endsWith("Z") ? text.substring(0, text.length() - 1) + "+0000" : text).getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	private static String format(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	private static int toInt(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
