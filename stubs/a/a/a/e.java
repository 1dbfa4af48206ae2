/*
 * Stand-in for an outside websocket client that no registry serves: a small working replacement
 * that hands on to org.java-websocket:Java-WebSocket, with only the members the app calls.
 */
package a.a.a;

/**
 * A websocket connection could not be started.
 */
public class e extends Exception {

	public e(String message) {
		super(message);
	}
}
