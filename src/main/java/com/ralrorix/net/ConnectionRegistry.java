/*
 * Runs each registered connection on a fresh thread of its own, so its listener is called off the
 * caller's thread.
 */
package com.ralrorix.net;

/**
 * Starts connections: each registered one runs in a background thread.
 */
public class ConnectionRegistry {
	public void register(HttpConnection connection) {
		new Thread(connection).start();
	}
}
