/*
 * Stand-in for the cloud server, written from the app's callers (PPDeviceManager's registration,
 * the camera screen, VideoUploader and UploadTask, the viewers' streaming session); it is not the
 * real service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ixrovik.server.CloudServer.fail;
import static com.ixrovik.server.CloudServer.ok;

/**
 * The camera endpoints of the stand-in: a device registered (150) with its settings (500),
 * streaming sessions on the relay (601), motion records (700), and clips uploaded as a thumbnail
 * (800) and then video chunks (801), which become the account's files; a still goes up as a
 * thumbnail whose record (mediaType "0") makes its file a picture.
 * <p>
 * Per account: "devices" holds each device as the device list reads it ({id, type, typeCategory,
 * locationId, desc, connected, newDevice, shared, proxyId, typeAttributes, parameters:[{name,
 * value}]}); "deviceTokens" {deviceId, authToken}; "files" each file as the file lists read it
 * ({id, type "1" video or "2" picture, name, creationDate, creationTime, size, duration,
 * isIncomplete, isThumbnail, rotate, ...}); "fileData" {fileId, thumbnail, data, fragments} with
 * the bytes; "motionRecords" one {deviceId, type, time, and each param} per motion request.
 */
public final class CameraEndpoints {

	/** The next this many video chunks (801) fail, as over a broken connection; for tests. */
	public static final AtomicInteger failingChunks = new AtomicInteger(0);

	private static final AtomicInteger nextFileId = new AtomicInteger(1);
	private static final int CAMERA_CATEGORY = 6;

	private CameraEndpoints() {
	}

	static void install(CloudServer s) {
		StreamingRelay relay = StreamingRelay.start(new StreamingRelay.Listener() {
			@Override
			public void onCameraReport(String deviceId, JSONArray params) {
				synchronized (s) {
					JSONObject device = findDevice(s, deviceId);
					if (device != null) {
						mergeParameters(device, params);
					}
				}
			}

			@Override
			public void onCameraConnected(String deviceId, boolean connected) {
				synchronized (s) {
					JSONObject device = findDevice(s, deviceId);
					if (device != null) {
						device.put("connected", connected);
						device.put("lastDataReceivedDate", now());
					}
				}
			}
		});
		s.setServer("streaming", "127.0.0.1", String.valueOf(relay.getPort()), false);
		s.onStop(() -> {
			try {
				relay.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});

		s.register(150, false, CameraEndpoints::createDevice);
		s.register(500, false, c -> parameters(c, relay));
		s.register(601, false, c -> session(c, relay));
		s.register(700, false, CameraEndpoints::motion);
		s.register(800, false, CameraEndpoints::thumbnail);
		s.register(801, false, CameraEndpoints::chunk);
	}

	/** 150: creates the device (or finds it by deviceId) and, when asked, its auth token. */
	private static JSONObject createDevice(Call c) {
		Account account = c.account;
		String id = c.param("deviceId");
		if (id == null || id.isEmpty()) {
			id = UUID.randomUUID().toString();
		}
		int type = toInt(c.param("deviceType"), 0);

		JSONObject device = findDevice(account, id);
		if (device == null) {
			device = new JSONObject(true);
			device.put("id", id);
			device.put("goalId", 0);
			device.put("locationId", account.locations.isEmpty() ? 0 : account.locations.get(0).id);
			device.put("connected", false);
			device.put("newDevice", false);
			device.put("shared", false);
			device.put("proxyId", null);
			device.put("lastDataReceivedDate", now());
			device.put("typeAttributes", new JSONArray());
			device.put("parameters", new JSONArray());
			account.list("devices").add(device);
		}
		device.put("type", type);
		device.put("typeCategory", type == 23 ? CAMERA_CATEGORY : 0);
		if (c.param("desc") != null) {
			device.put("desc", c.param("desc"));
		}

		JSONObject answer = ok();
		answer.put("deviceId", id);
		if ("true".equals(c.param("authToken"))) {
			JSONObject token = findToken(account, id);
			if (token == null) {
				token = new JSONObject(true);
				token.put("deviceId", id);
				token.put("authToken", UUID.randomUUID().toString());
				account.list("deviceTokens").add(token);
			}
			answer.put("authToken", token.getString("authToken"));
		}
		return answer;
	}

	/**
	 * 500: the device's settings ({name, value} in "params"). A camera's answer to a command
	 * carries "result"; anything else is also passed to the device's camera as commands when it is
	 * on the relay.
	 */
	private static JSONObject parameters(Call c, StreamingRelay relay) {
		String id = c.param("deviceId") != null ? c.param("deviceId") : c.param("DeviceId");
		JSONObject device = findDevice(c.account, id);
		if (device == null) {
			return fail(CloudServer.NOT_FOUND, "no device " + id);
		}
		JSONArray params = c.params.getJSONArray("params");
		if (params == null) {
			params = new JSONArray();
		}
		mergeParameters(device, params);
		if (c.param("result") == null && !params.isEmpty()) {
			relay.sendCommands(id, params, null);
		}
		return ok();
	}

	/** 601: a session on the relay for one of the account's devices, and where the relay is. */
	private static JSONObject session(Call c, StreamingRelay relay) {
		String id = c.param("deviceId");
		if (findDevice(c.account, id) == null) {
			return fail(CloudServer.NOT_FOUND, "no device " + id);
		}
		String port = String.valueOf(relay.getPort());
		JSONObject answer = ok();
		answer.put("sessionId", relay.openSession(id));
		answer.put("websocketServer", "127.0.0.1");
		answer.put("websocketPort", port);
		answer.put("websocketServerSsl", false);
		answer.put("videoServer", "127.0.0.1:" + port);
		answer.put("videoPort", port);
		answer.put("videoServerSsl", false);
		return answer;
	}

	/**
	 * 700: records a motion event of the device (the "params" list flattened in); the record of a
	 * picture (mediaType "0") makes the file of its fileRef a complete picture of the still.
	 */
	private static JSONObject motion(Call c) {
		String id = c.param("DeviceId");
		JSONObject refused = checkDevice(c, id);
		if (refused != null) {
			return refused;
		}
		JSONObject record = new JSONObject(true);
		record.put("deviceId", id);
		record.put("type", c.param("Type"));
		record.put("time", now());
		JSONArray params = c.params.getJSONArray("params");
		for (int i = 0; params != null && i < params.size(); i++) {
			JSONObject param = params.getJSONObject(i);
			record.put(param.getString("name"), param.get("value"));
		}
		c.account.list("motionRecords").add(record);
		JSONObject file = findById(c.account.list("files"), "id", record.getString("fileRef"));
		JSONObject data = findById(c.account.list("fileData"), "fileId", record.getString("fileRef"));
		if ("0".equals(record.getString("mediaType")) && file != null && data != null) {
			data.put("data", data.getBytes("thumbnail"));
			file.put("type", "2");
			file.put("name", "picture_" + file.getString("id") + ".jpg");
			file.put("size", data.getBytes("data").length);
			file.put("duration", null);
			file.put("isIncomplete", false);
		}
		return ok();
	}

	/** 800: a new file of the device with its thumbnail; the answer's fileRef names it. */
	private static JSONObject thumbnail(Call c) {
		String id = c.param("deviceId");
		JSONObject refused = checkDevice(c, id);
		if (refused != null) {
			return refused;
		}
		JSONObject device = findDevice(c.account, id);
		int fileId = nextFileId.getAndIncrement();
		Date created = new Date();

		JSONObject deviceInfo = new JSONObject(true);
		deviceInfo.put("deviceId", id);
		deviceInfo.put("description", device.getString("desc"));
		deviceInfo.put("deviceType", device.getIntValue("type"));

		JSONObject file = new JSONObject(true);
		file.put("id", String.valueOf(fileId));
		file.put("type", "1");
		file.put("name", "motion_" + fileId + "." + (c.param("ext") == null ? "mp4" : c.param("ext")));
		file.put("creationDate", format(created));
		file.put("creationTime", created.getTime());
		file.put("size", 0);
		file.put("duration", c.param("duration"));
		file.put("isIncomplete", true);
		file.put("isThumbnail", true);
		file.put("rotate", 0);
		file.put("shared", 0);
		file.put("isFavourite", false);
		file.put("isViewed", false);
		file.put("isPublicAccess", false);
		file.put("deviceInfoList", new JSONArray().fluentAdd(deviceInfo));
		c.account.list("files").add(file);

		JSONObject data = new JSONObject(true);
		data.put("fileId", String.valueOf(fileId));
		data.put("thumbnail", decode(c.param("data")));
		data.put("data", new byte[0]);
		data.put("fragments", 0);
		c.account.list("fileData").add(data);

		JSONObject answer = ok();
		answer.put("fileRef", fileId);
		answer.put("thumbnail", true);
		answer.put("fragments", 0);
		return answer;
	}

	/**
	 * 801: a video chunk. The first names the thumbnail's file as newFileId; the next ones give
	 * fileId and index 1, 2, ... "incomplete" false marks the file complete.
	 */
	private static JSONObject chunk(Call c) {
		String id = c.param("deviceId") != null ? c.param("deviceId") : c.param("proxyId");
		JSONObject refused = checkDevice(c, id);
		if (refused != null) {
			return refused;
		}
		if (failingChunks.get() > 0 && failingChunks.getAndDecrement() > 0) {
			return fail(CloudServer.BAD_REQUEST, "the chunk did not arrive whole");
		}

		boolean first = c.param("newFileId") != null;
		String fileId = first ? c.param("newFileId") : c.param("fileId");
		JSONObject file = findById(c.account.list("files"), "id", fileId);
		JSONObject data = findById(c.account.list("fileData"), "fileId", fileId);
		if (file == null || data == null) {
			return fail(CloudServer.NOT_FOUND, "no file " + fileId);
		}

		byte[] bytes = decode(c.param("data"));
		int index = first ? 0 : toInt(c.param("index"), -1);
		int fragments = data.getIntValue("fragments");
		if (index > fragments || index < 0) {
			return fail(CloudServer.BAD_REQUEST, "chunk " + index + " after " + fragments + " chunks");
		}
		if (index == fragments) {
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			byte[] before = first ? new byte[0] : data.getBytes("data");
			joined.write(before, 0, before.length);
			joined.write(bytes, 0, bytes.length);
			data.put("data", joined.toByteArray());
			data.put("fragments", fragments + 1);
		}
		if (first) {
			file.put("duration", c.param("duration"));
			file.put("rotate", toInt(c.param("rotate"), 0));
		}
		file.put("size", data.getBytes("data").length);
		file.put("isIncomplete", !"false".equals(c.param("incomplete")));

		JSONObject answer = ok();
		answer.put("fileRef", toInt(fileId, 0));
		answer.put("thumbnail", false);
		answer.put("fragments", data.getIntValue("fragments"));
		return answer;
	}

	/** null when the device is the account's and the token (EspToken) is the device's own. */
	private static JSONObject checkDevice(Call c, String deviceId) {
		if (findDevice(c.account, deviceId) == null) {
			return fail(CloudServer.NOT_FOUND, "no device " + deviceId);
		}
		JSONObject token = findToken(c.account, deviceId);
		if (token != null && !token.getString("authToken").equals(c.param("EspToken"))) {
			return fail(CloudServer.BAD_TOKEN, "wrong device token");
		}
		return null;
	}

	private static void mergeParameters(JSONObject device, JSONArray params) {
		JSONArray kept = device.getJSONArray("parameters");
		for (int i = 0; i < params.size(); i++) {
			JSONObject param = params.getJSONObject(i);
			JSONObject setting = findById(kept, "name", param.getString("name"));
			if (setting == null) {
				setting = new JSONObject(true);
				setting.put("name", param.getString("name"));
				kept.add(setting);
			}
			setting.put("value", param.getString("value"));
		}
	}

	private static JSONObject findDevice(CloudServer s, String deviceId) {
		for (Account account : s.accounts.values()) {
			JSONObject device = findDevice(account, deviceId);
			if (device != null) {
				return device;
			}
		}
		return null;
	}

	private static JSONObject findDevice(Account account, String deviceId) {
		return findById(account.list("devices"), "id", deviceId);
	}

	private static JSONObject findToken(Account account, String deviceId) {
		return findById(account.list("deviceTokens"), "deviceId", deviceId);
	}

	private static JSONObject findById(List<?> items, String key, String value) {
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

	private static byte[] decode(String base64) {
		return base64 == null ? new byte[0] : Base64.getDecoder().decode(base64);
	}

	private static int toInt(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String now() {
		return format(new Date());
	}

	private static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
