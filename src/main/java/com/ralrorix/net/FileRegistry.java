package com.ralrorix.net;

/**
 * Starts connections: each registered one runs in a background thread.
 */
public class FileRegistry {
	public void register(HttpResponse2 connection) {
		new Thread(connection).start();
	}
}
