package com.ixrovik.presencepro.camera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A viewer on another phone, as the relay sees one: it opens a streaming session (601) for the
 * device, joins the relay as a viewer and sends settings as commands; it keeps what the relay
 * passes on.
 */
public class RelayViewer extends WebSocketClient {
	private final String sessionId;
	public final List<JSONObject> heard = new CopyOnWriteArrayList<JSONObject>();

	private RelayViewer(URI uri, String sessionId) {
		super(uri);
		this.sessionId = sessionId;
	}

	/** Joins the relay for the device with a key of the account. */
	public static RelayViewer join(CloudServer server, CloudServer.Account account, String deviceId) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + "/cloud/json/streamingSession?deviceId=" + deviceId).openConnection();
		conn.setRequestProperty("API_KEY", server.newKey(account));
		JSONObject session = JSON.parseObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
		RelayViewer viewer = new RelayViewer(new URI("ws://127.0.0.1:" + session.getString("websocketPort") + "/streaming/viewer"), session.getString("sessionId"));
		viewer.connectBlocking();
		JSONObject hello = new JSONObject();
		hello.put("sessionId", viewer.sessionId);
		viewer.send(hello.toJSONString());
		return viewer;
	}

	/** Sends settings as commands: name, value, name, value, ... */
	public void command(String... nameValues) {
		JSONArray params = new JSONArray();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			JSONObject param = new JSONObject(true);
			param.put("name", nameValues[i]);
			param.put("value", nameValues[i + 1]);
			params.add(param);
		}
		JSONObject command = new JSONObject(true);
		command.put("sessionId", sessionId);
		command.put("params", params);
		send(command.toJSONString());
	}

	/** True once the camera reported the setting with the value. */
	public boolean reported(String name, String value) {
		for (JSONObject message : heard) {
			JSONArray params = message.getJSONArray("params");
			for (int i = 0; params != null && i < params.size(); i++) {
				if (name.equals(params.getJSONObject(i).getString("name")) && value.equals(params.getJSONObject(i).getString("value"))) return true;
			}
		}
		return false;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
	}

	@Override
	public void onMessage(String text) {
		heard.add(JSON.parseObject(text));
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception e) {
	}
}
