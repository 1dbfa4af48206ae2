/*
 * Stand-in for an outside websocket client that no registry serves: a small working replacement
 * that hands on to org.java-websocket:Java-WebSocket, with only the members the app calls.
 */
package a.a.a;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One websocket connection. It connects in the background and tells its observer on the main
 * thread; c() connects again to the last address after the connection ended.
 */
public class d {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Client client = null;
	private URI uri = null;
	private c.a_2 observer = null;

	/** True while the connection is open. */
	public synchronized boolean a() {
		return client != null && client.isOpen();
	}

	/** Starts connecting to the address; the observer hears a() once the connection is open. */
	public synchronized void a(URI uri, c.a_2 observer) throws e {
		if (a()) {
			throw new e("already connected");
		}
		if (uri == null || observer == null) {
			throw new e("no address or observer");
		}
		this.uri = uri;
		this.observer = observer;
		open();
	}

	/** Sends a text message; false when the connection is not open. */
	public synchronized boolean a(String text) {
		if (!a()) {
			return false;
		}
		client.send(text);
		return true;
	}

	/** Closes the connection; the observer hears it as NORMAL. */
	public synchronized void b() {
		if (client != null) {
			Client closing = client;
			client = null;
			closing.close();
		}
	}

	/**
	 * Connects again to the last address with the last observer. False when there was none, or
	 * when the connection is still open.
	 */
	public synchronized boolean c() {
		if (uri == null || observer == null || a()) {
			return false;
		}
		open();
		return true;
	}

	private void open() {
		if (client != null) {
			client.close();
		}
		client = new Client(uri, observer);
		client.connect();
	}

	private void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/** Hands Java-WebSocket's events to the observer on the main thread. */
	private class Client extends WebSocketClient {
		private final c.a_2 target;
		private volatile boolean opened = false;

		Client(URI uri, c.a_2 target) {
			super(uri);
			this.target = target;
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			opened = true;
			post(() -> target.a());
		}

		@Override
		public void onMessage(final String message) {
			post(() -> {
				target.a(message);
				target.a(message.getBytes(StandardCharsets.UTF_8));
			});
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			final byte[] data = new byte[bytes.remaining()];
			bytes.get(data);
			post(() -> target.b(data));
		}

		@Override
		public void onClose(int code, final String reason, boolean remote) {
			final c.a_2.a_3 why;
			if (!opened) {
				why = c.a_2.a_3.CANNOT_CONNECT;
			} else if (code == CloseFrame.NORMAL || code == CloseFrame.GOING_AWAY && !remote) {
				why = c.a_2.a_3.NORMAL;
			} else if (code == CloseFrame.PROTOCOL_ERROR) {
				why = c.a_2.a_3.PROTOCOL_ERROR;
			} else if (code == CloseFrame.UNEXPECTED_CONDITION) {
				why = c.a_2.a_3.SERVER_ERROR;
			} else {
				why = c.a_2.a_3.CONNECTION_LOST;
			}
			post(() -> target.a(why, reason));
		}

		@Override
		public void onError(Exception ex) {
			// onClose follows with the reason.
		}
	}
}
