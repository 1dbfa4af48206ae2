/*
 * Stand-in for an IP camera on the LAN, written from the app's callers (CameraController: the
 * camera's parameter list and its accounts over HTTP with basic authentication, the search over
 * ports 50 to 100); it is not a real camera. The app finds it through its LAN camera host setting.
 */
package com.ixrovik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An IP camera: /param.cgi?action=list lists its parameters (root.Brand.ProdNbr=...) to a user it
 * knows, and /pwdgrp.cgi?action=add&user=&pwd=&grp=&sgrp=admin lets an admin add an admin. Until
 * an admin with a password is added, the default admin "admin" gets in with no password.
 */
public class LanCamera {
	private final HttpServer http;
	/** User to password. */
	private final Map<String, String> users = new LinkedHashMap<String, String>();
	private final Map<String, String> admins = new LinkedHashMap<String, String>();
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private final List<String> signIns = new ArrayList<String>();

	private LanCamera(String host, int port, String productNumber) throws IOException {
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		http.createContext("/", this::handle);
		admins.put("admin", "");
		users.putAll(admins);
		parameters.put("root.Brand.Brand", "LAN Camera");
		parameters.put("root.Brand.ProdNbr", productNumber);
		parameters.put("root.Network.HTTP.Port", String.valueOf(port));
	}

	/** Starts a camera answering on host:port (the app's search tries ports 50 to 100). */
	public static LanCamera start(String host, int port, String productNumber) {
		try {
			LanCamera camera = new LanCamera(host, port, productNumber);
			camera.http.start();
			return camera;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The users the camera listed its parameters to, in order (each sign-in of the app). */
	public synchronized List<String> getSignIns() {
		return new ArrayList<String>(signIns);
	}

	/** The camera's admins and their passwords. */
	public synchronized Map<String, String> getAdmins() {
		return new LinkedHashMap<String, String>(admins);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String user = null, password = null;
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			user = colon < 0 ? pair : pair.substring(0, colon);
			password = colon < 0 ? "" : pair.substring(colon + 1);
		}
		synchronized (this) {
			if (path.equals("/param.cgi") && "list".equals(query.get("action"))) {
				if (!password(users, user, password)) {
					refuse(exchange);
					return;
				}
				signIns.add(user);
				StringBuilder text = new StringBuilder();
				for (Map.Entry<String, String> e : parameters.entrySet()) text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
				send(exchange, 200, text.toString());
			} else if (path.equals("/pwdgrp.cgi") && "add".equals(query.get("action"))) {
				if (!password(admins, user, password)) {
					refuse(exchange);
					return;
				}
				String name = query.get("user"), pwd = query.get("pwd");
				if (name == null || name.isEmpty() || pwd == null) {
					send(exchange, 400, "Error: user and pwd needed");
					return;
				}
				users.put(name, pwd);
				if (String.valueOf(query.get("sgrp")).contains("admin")) {
					admins.put(name, pwd);
					// the camera is no longer open once it has an admin with a password
					if (!pwd.isEmpty() && "".equals(admins.get("admin")) && !name.equals("admin")) {
						admins.remove("admin");
						users.remove("admin");
					}
				}
				send(exchange, 200, "Created account " + name + ".");
			} else {
				send(exchange, 404, "Error: no such page");
			}
		}
	}

	private static boolean password(Map<String, String> accounts, String user, String password) {
		return user != null && accounts.containsKey(user) && accounts.get(user).equals(password);
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"LAN Camera\"");
		send(exchange, 401, "Unauthorized");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) return params;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		CloudServer.send(exchange, status, "text/plain; charset=utf-8", text);
	}

	/** The PTZ mount's pan and tilt (steps from home) and zoom, and the last move asked for. */
	private int pan = 0, tilt = 0, zoom = 0;
	private String lastMove = null;

	/**
	 * Gives the camera a PTZ mount: /ptz.cgi?move=l|r|u|d|tl|tr|bl|br moves one step, sr stops,
	 * reset goes home, zi|zo zoom in or out and zs stops the zoom (for an admin);
	 * /ptz.cgi?action=status answers pan=, tilt=, zoom=, move= lines to a user.
	 */
	public LanCamera withPtz() {
		http.createContext("/ptz.cgi", this::ptz);
		return this;
	}

	public synchronized int getPan() {
		return pan;
	}

	public synchronized int getTilt() {
		return tilt;
	}

	public synchronized int getZoom() {
		return zoom;
	}

	public synchronized String getLastMove() {
		return lastMove;
	}

	private void ptz(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String user = null, password = null;
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			user = colon < 0 ? pair : pair.substring(0, colon);
			password = colon < 0 ? "" : pair.substring(colon + 1);
		}
		synchronized (this) {
			if ("status".equals(query.get("action"))) {
				if (!password(users, user, password)) {
					refuse(exchange);
					return;
				}
				send(exchange, 200, "pan=" + pan + "\ntilt=" + tilt + "\nzoom=" + zoom + "\nmove=" + lastMove + "\n");
				return;
			}
			if (!password(admins, user, password)) {
				refuse(exchange);
				return;
			}
			String move = String.valueOf(query.get("move"));
			int dx = move.endsWith("r") && !move.equals("sr") ? 1 : move.endsWith("l") ? -1 : 0;
			int dy = move.startsWith("u") || move.startsWith("t") ? 1 : move.startsWith("d") || move.startsWith("b") ? -1 : 0;
			if (move.equals("reset")) {
				pan = 0;
				tilt = 0;
			} else if (move.equals("zi")) {
				zoom++;
			} else if (move.equals("zo")) {
				zoom = Math.max(0, zoom - 1);
			} else if (dx != 0 || dy != 0) {
				pan += dx;
				tilt += dy;
			} else if (!move.equals("sr") && !move.equals("zs")) {
				send(exchange, 400, "Error: no such move " + move);
				return;
			}
			lastMove = move;
			send(exchange, 200, "OK");
		}
	}
}
