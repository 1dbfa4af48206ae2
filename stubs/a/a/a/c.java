/*
 * Stand-in for an outside websocket client that no registry serves: a small working replacement
 * that hands on to org.java-websocket:Java-WebSocket, with only the members the app calls.
 */
package a.a.a;

/**
 * Websocket types.
 */
public class c {

	private c() {
	}

	/**
	 * Observer of one websocket connection; each call comes on the main thread.
	 */
	public interface a_2 {

		/** Why a connection ended (or never started). */
		enum a_3 {
			NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR, SERVER_ERROR
		}

		/** The connection is open. */
		void a();

		/** The connection ended. */
		void a(a_3 code, String reason);

		/** A text message arrived. */
		void a(String text);

		/** A text message arrived, as its UTF-8 bytes (after a(String)). */
		void a(byte[] data);

		/** A binary message arrived. */
		void b(byte[] data);
	}
}
