/*
 * Single callback that HttpConnector.run makes on its own thread once the status and headers are
 * stored.
 */
package com.ralrorix.net;

/**
 * Told of a connection's answer: its status code, 200 for a whole or partial body, or -4 when
 * the request failed before any answer.
 */
public interface TaskListener {
	void onResponse(HttpConnection response, int returnCode);
}
