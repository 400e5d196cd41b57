/*
 * One HTTP exchange: a caller sets a listener and runs it (ConnectionRegistry does so on a new
 * thread). Once told of the answer, the caller reads the status, headers and streams, and finally
 * closes it.
 */
package com.ralrorix.net;

import java.io.InputStream;
import java.util.Map;

/**
 * One request and its answer. run() sends it and reports the answer to the listener.
 */
public interface HttpConnection extends Runnable {
	void setListener(TaskListener listener);

	Url getUrl();

	/** Response header name to value; names are case-insensitive. */
	Map<String, String> getHeaders();

	int getStatusCode();

	InputStream getInputStream();

	InputStream getErrorStream();

	void close();

	void disconnect();
}
