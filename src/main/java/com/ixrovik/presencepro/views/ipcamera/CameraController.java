package com.ixrovik.presencepro.views.ipcamera;

import android.os.Handler;
import android.util.Base64;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds an IP camera and its administrator over HTTP, one step at a time on a worker thread, and
 * reports each step to the handler: 0 address found (obj), -1/-2 no address; 1 camera port found
 * (arg1), 2 nothing on that port; 3 the camera opens to the default admin without a password (a new
 * admin is needed), 4 signed in as the given admin, 5 the camera refused the user, each with the
 * camera's parameter lines (obj) when it gave them; -3, -5, -6 a check, the new admin or the
 * existing admin's sign-in failed. The address searched is the LAN camera host setting.
 */
public class CameraController {
	private static final String TAG = CameraController.class.getSimpleName();

	private final Handler handler;
	private ExecutorService worker = null;

	public CameraController(Handler handler) {
		this.handler = handler;
	}

	/** Starts the search with the camera's address. */
	public synchronized void start() {
		worker = Executors.newSingleThreadExecutor();
		run(new Runnable() {
			@Override
			public void run() {
				String host = PPApp.dataStore.getLanCameraHost();
				if (host == null || host.isEmpty()) {
					send(-1, 0, null);
					return;
				}
				try {
					send(0, 0, InetAddress.getByName(host).getHostAddress());
				} catch (Exception e) {
					AppLogger.logError(TAG, "address of " + host + ": " + e);
					send(-2, 0, null);
				}
			}
		});
	}

	public synchronized void stop() {
		if (worker != null) {
			worker.shutdownNow();
			worker = null;
		}
	}

	public void scanPort(final String ip, final int port) {
		run(new Runnable() {
			@Override
			public void run() {
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(ip, port), 500);
					send(1, port, null);
				} catch (Exception e) {
					send(2, port, null);
				} finally {
					try {
						socket.close();
					} catch (Exception ignored) {
					}
				}
			}
		});
	}

	/** Probes the camera with the default admin: 3 when it lets it in, 5 when it asks for another. */
	public void checkAuthorization(final String ip, final String path, final String port, final String user, final String password) {
		run(new Runnable() {
			@Override
			public void run() {
				authorize(ip, path, port, user, password, 3, -3);
			}
		});
	}

	/** Signs in with an existing admin: 4 when the camera accepts it, 5 when not. */
	public void requestAuthorization(final String ip, final String path, final String port, final String user, final String password) {
		run(new Runnable() {
			@Override
			public void run() {
				authorize(ip, path, port, user, password, 4, -6);
			}
		});
	}

	/** Adds the admin to the camera as the default admin, then signs in with it. */
	public void requestNewAdmin(final String ip, final String path, final String port, final String user, final String password) {
		run(new Runnable() {
			@Override
			public void run() {
				try {
					String query = "?action=add&user=" + URLEncoder.encode(user, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8")
							+ "&grp=users&sgrp=admin";
					if (get(ip, port, path + query, "admin", "", new ArrayList<String>()) != HttpURLConnection.HTTP_OK) {
						send(-5, 0, null);
						return;
					}
				} catch (Exception e) {
					AppLogger.logError(TAG, "new admin: " + e);
					send(-5, 0, null);
					return;
				}
				authorize(ip, "/param.cgi", port, user, password, 4, -6);
			}
		});
	}

	private void authorize(String ip, String path, String port, String user, String password, int acceptedCode, int failureCode) {
		try {
			List<String> lines = new ArrayList<String>();
			int status = get(ip, port, path + "?action=list", user, password, lines);
			if (status == HttpURLConnection.HTTP_OK) {
				send(acceptedCode, 0, lines);
			} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				send(5, 0, null);
			} else {
				send(failureCode, status, null);
			}
		} catch (Exception e) {
			AppLogger.logError(TAG, "authorization: " + e);
			send(failureCode, 0, null);
		}
	}

	/** One GET with basic authentication; the answer's lines go into lines. */
	private int get(String ip, String port, String pathAndQuery, String user, String password, List<String> lines) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + ip + ":" + port + pathAndQuery).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		String credentials = user + ":" + (password == null ? "" : password);
		conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		int status = conn.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null; ) {
				lines.add(line);
			}
			reader.close();
		}
		conn.disconnect();
		return status;
	}

	private synchronized void run(Runnable step) {
		if (worker != null) {
			worker.execute(step);
		}
	}

	private void send(int what, int arg1, Object obj) {
		handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}
}
