/*
 * Stand-in for the streaming server, written from the app's callers (the camera screen and the
 * viewers); it is not the real service. It relays settings and commands between a camera and its
 * viewers over websockets, on a port of its own.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A websocket relay between cameras and their viewers. A camera connects to /streaming/camera and
 * a viewer to /streaming/viewer; the first message of each names a session that the streaming
 * session request (601) opened for a device: {"sessionId", "params":[...]}. Then:
 * <ul>
 * <li>a camera's message is a report ({"params":[{name, value, commandId}]} or {"name": value}):
 * it is kept as the device's current settings and passed to every viewer of the device;</li>
 * <li>a viewer's "params" are commands: each gets a commandId when it has none and goes to the
 * camera; {"requestAllParams":true} goes to the camera as it is;</li>
 * <li>a viewer that joins gets the settings kept for the device, and {"cameraConnectedStatus":6}
 * when its camera is not connected; viewers hear 7 when the camera connects and 6 when it leaves
 * or a command finds it gone (the values the viewer reads); camera and viewers hear
 * {"viewerCount"} whenever it changes; a camera's binary messages go to its viewers.</li>
 * </ul>
 */
public class StreamingRelay extends WebSocketServer {

	/** Told of what the relay learns about a device; called outside the relay's lock. */
	public interface Listener {
		void onCameraReport(String deviceId, JSONArray params);

		void onCameraConnected(String deviceId, boolean connected);
	}

	private static final String CAMERA = "camera";
	private static final String VIEWER = "viewer";
	/** cameraConnectedStatus values as the viewer reads them. */
	private static final int CONNECTED = 7, OFFLINE = 6;

	private final Listener listener;
	private final CountDownLatch started = new CountDownLatch(1);

	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<WebSocket, String> members = new HashMap<WebSocket, String>();
	private final Map<String, WebSocket> cameras = new HashMap<String, WebSocket>();
	private final Map<String, Set<WebSocket>> viewers = new HashMap<String, Set<WebSocket>>();
	/** Device id to its settings by name, each {name, value}. */
	private final Map<String, Map<String, JSONObject>> settings = new HashMap<String, Map<String, JSONObject>>();
	private int nextCommandId = 1;

	private StreamingRelay(Listener listener) {
		super(new InetSocketAddress("127.0.0.1", 0));
		this.listener = listener;
		setReuseAddr(true);
		setDaemon(true);
	}

	/** Starts a relay on a free port of this machine and waits until it listens. */
	public static StreamingRelay start(Listener listener) {
		StreamingRelay relay = new StreamingRelay(listener);
		relay.start();
		try {
			if (!relay.started.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("the streaming relay did not start");
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return relay;
	}

	/** Opens a session for a device and returns its id. */
	public synchronized String openSession(String deviceId) {
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, deviceId);
		return sessionId;
	}

	/** The settings the device's camera last reported, each {name, value}. */
	public synchronized JSONArray getSettings(String deviceId) {
		Map<String, JSONObject> kept = settings.get(deviceId);
		return kept == null ? new JSONArray() : new JSONArray(new ArrayList<Object>(kept.values()));
	}

	/**
	 * Sends commands ({name, value}) to the device's camera; false when no camera is connected.
	 */
	public boolean sendCommands(String deviceId, JSONArray params, String sessionId) {
		WebSocket camera;
		JSONObject command = new JSONObject(true);
		synchronized (this) {
			camera = cameras.get(deviceId);
			JSONArray numbered = new JSONArray();
			for (int i = 0; i < params.size(); i++) {
				JSONObject param = (JSONObject) params.getJSONObject(i).clone();
				if (param.getString("commandId") == null) {
					param.put("commandId", String.valueOf(nextCommandId++));
				}
				numbered.add(param);
			}
			if (sessionId != null) {
				command.put("sessionId", sessionId);
			}
			command.put("params", numbered);
		}
		if (camera == null) {
			return false;
		}
		send(camera, command.toJSONString());
		return true;
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String path = handshake.getResourceDescriptor();
		if (path.startsWith("/streaming/camera")) {
			conn.setAttachment(CAMERA);
		} else if (path.startsWith("/streaming/viewer")) {
			conn.setAttachment(VIEWER);
		} else {
			conn.close(CloseFrame.POLICY_VALIDATION, "no such stream: " + path);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		JSONObject json;
		try {
			json = JSON.parseObject(text);
		} catch (RuntimeException e) {
			send(conn, "{\"errorCode\":1}");
			return;
		}
		if (json == null) {
			return;
		}

		String deviceId;
		boolean joined = false;
		synchronized (this) {
			deviceId = members.get(conn);
			if (deviceId == null) {
				deviceId = sessions.get(json.getString("sessionId"));
				if (deviceId != null) {
					members.put(conn, deviceId);
					joined = true;
				}
			}
		}
		if (deviceId == null) {
			send(conn, "{\"errorCode\":2}");
			conn.close(CloseFrame.POLICY_VALIDATION, "unknown session");
			return;
		}

		if (CAMERA.equals(conn.getAttachment())) {
			if (joined) {
				cameraJoined(conn, deviceId);
			}
			cameraReport(deviceId, json, text);
		} else {
			if (joined) {
				viewerJoined(conn, deviceId);
			}
			if (json.containsKey("requestAllParams")) {
				WebSocket camera;
				synchronized (this) {
					camera = cameras.get(deviceId);
				}
				if (camera != null) {
					send(camera, text);
				}
			}
			JSONArray params = json.getJSONArray("params");
			if (params != null && !params.isEmpty() && !sendCommands(deviceId, params, json.getString("sessionId"))) {
				send(conn, "{\"cameraConnectedStatus\":" + OFFLINE + "}");
			}
		}
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer data) {
		if (!CAMERA.equals(conn.getAttachment())) {
			return;
		}
		for (WebSocket viewer : viewersOf(members(conn))) {
			send(viewer, data.duplicate());
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		String deviceId;
		boolean wasCamera = false;
		synchronized (this) {
			deviceId = members.remove(conn);
			if (deviceId == null) {
				return;
			}
			if (cameras.get(deviceId) == conn) {
				cameras.remove(deviceId);
				wasCamera = true;
			}
			Set<WebSocket> set = viewers.get(deviceId);
			if (set != null) {
				set.remove(conn);
			}
		}
		if (wasCamera) {
			for (WebSocket viewer : viewersOf(deviceId)) {
				send(viewer, "{\"cameraConnectedStatus\":" + OFFLINE + "}");
			}
			listener.onCameraConnected(deviceId, false);
		} else {
			sendViewerCount(deviceId);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}

	private void cameraJoined(WebSocket conn, String deviceId) {
		WebSocket previous;
		synchronized (this) {
			previous = cameras.put(deviceId, conn);
		}
		if (previous != null && previous != conn) {
			previous.close(CloseFrame.NORMAL, "another camera connected");
		}
		for (WebSocket viewer : viewersOf(deviceId)) {
			send(viewer, "{\"cameraConnectedStatus\":" + CONNECTED + "}");
		}
		listener.onCameraConnected(deviceId, true);
		sendViewerCount(deviceId);
	}

	private void cameraReport(String deviceId, JSONObject json, String text) {
		JSONArray reported = new JSONArray();
		JSONArray params = json.getJSONArray("params");
		if (params != null) {
			reported.addAll(params);
		}
		for (Map.Entry<String, Object> entry : json.entrySet()) {
			if (!entry.getKey().equals("params") && !entry.getKey().equals("sessionId") && !entry.getKey().equals("commandId")) {
				JSONObject param = new JSONObject(true);
				param.put("name", entry.getKey());
				param.put("value", entry.getValue() == null ? null : String.valueOf(entry.getValue()));
				reported.add(param);
			}
		}

		synchronized (this) {
			Map<String, JSONObject> kept = settings.get(deviceId);
			if (kept == null) {
				kept = new LinkedHashMap<String, JSONObject>();
				settings.put(deviceId, kept);
			}
			for (int i = 0; i < reported.size(); i++) {
				JSONObject param = reported.getJSONObject(i);
				JSONObject setting = new JSONObject(true);
				setting.put("name", param.getString("name"));
				setting.put("value", param.getString("value"));
				kept.put(param.getString("name"), setting);
			}
		}

		for (WebSocket viewer : viewersOf(deviceId)) {
			send(viewer, text);
		}
		if (!reported.isEmpty()) {
			listener.onCameraReport(deviceId, reported);
		}
	}

	private void viewerJoined(WebSocket conn, String deviceId) {
		boolean cameraConnected;
		synchronized (this) {
			Set<WebSocket> set = viewers.get(deviceId);
			if (set == null) {
				set = new LinkedHashSet<WebSocket>();
				viewers.put(deviceId, set);
			}
			set.add(conn);
			cameraConnected = cameras.containsKey(deviceId);
		}
		JSONObject report = new JSONObject(true);
		report.put("params", getSettings(deviceId));
		send(conn, report.toJSONString());
		if (!cameraConnected) {
			send(conn, "{\"cameraConnectedStatus\":" + OFFLINE + "}");
		}
		sendViewerCount(deviceId);
	}

	private void sendViewerCount(String deviceId) {
		List<WebSocket> targets = viewersOf(deviceId);
		WebSocket camera;
		synchronized (this) {
			camera = cameras.get(deviceId);
		}
		String count = "{\"viewerCount\":" + targets.size() + "}";
		if (camera != null) {
			targets.add(camera);
		}
		for (WebSocket target : targets) {
			send(target, count);
		}
	}

	/** A connection that closed meanwhile is skipped. */
	private static void send(WebSocket conn, String text) {
		try {
			conn.send(text);
		} catch (WebsocketNotConnectedException e) {
			// closed meanwhile; onClose tidies up
		}
	}

	private static void send(WebSocket conn, ByteBuffer data) {
		try {
			conn.send(data);
		} catch (WebsocketNotConnectedException e) {
			// closed meanwhile; onClose tidies up
		}
	}

	private synchronized String members(WebSocket conn) {
		return members.get(conn);
	}

	private synchronized List<WebSocket> viewersOf(String deviceId) {
		Set<WebSocket> set = deviceId == null ? null : viewers.get(deviceId);
		return set == null ? new ArrayList<WebSocket>() : new ArrayList<WebSocket>(set);
	}
}
