/*
 * Performs the request described by a Url inside run() using HttpURLConnection. It then stores the
 * status and the first value of each response header for later reads. The listener is called on
 * the thread that ran run(), after those fields are filled, so getters called from it see the
 * answer. The body stream is opened only on demand through getInputStream, and close releases both
 * it and the connection.
 */
package com.ralrorix.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HttpConnection over HttpURLConnection. 206 Partial Content is reported as 200.
 */
public class HttpConnector implements HttpConnection {
	private Url url;
	private TaskListener listener;
	private HttpURLConnection connection;
	private InputStream input;
	/**
	 * Case-insensitive keys, so "etag" and "ETag" find the same entry, as HttpConnection promises.
	 */
	private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private int statusCode;

	public HttpConnector(Context context, Url url) {
		this.url = url;
	}

	@Override
	public void run() {
		try {
			// Request headers from the Url are applied before getResponseCode, which is the call
			// that actually sends the request.
			HttpURLConnection c = (HttpURLConnection) new URL(this.url.getAddress()).openConnection();
			for (Map.Entry<String, String> header : this.url.getHeaders().entrySet()) {
				c.setRequestProperty(header.getKey(), header.getValue());
			}
			// Stored before the response is read, so disconnect and getErrorStream still reach it
			// if getResponseCode throws.
			this.connection = c;
			int code = c.getResponseCode();
			for (Map.Entry<String, List<String>> field : c.getHeaderFields().entrySet()) {
				// HttpURLConnection lists the status line under a null key, which is skipped; for
				// a repeated header only the first value is kept.
				if (field.getKey() != null) {
					this.headers.put(field.getKey(), field.getValue().get(0));
				}
			}
			// For example, a range answer with 206 becomes 200, so a listener cannot tell a
			// partial body from a whole one by the code alone.
			this.statusCode = code == HttpURLConnection.HTTP_PARTIAL ? 200 : code;
		} catch (IOException e) {
			// -4 marks a failure before any answer; the header map may then be empty.
			this.statusCode = -4;
		}
		// A listener set after run() has begun may miss this single call.
		if (this.listener != null) {
			this.listener.onResponse(this, this.statusCode);
		}
	}

	@Override
	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	public Url getUrl() {
		return this.url;
	}

	@Override
	public Map<String, String> getHeaders() {
		return this.headers;
	}

	@Override
	public int getStatusCode() {
		return this.statusCode;
	}

	@Override
	public InputStream getInputStream() {
		try {
			// Asks the connection for its body on each call; on IOException, as HttpURLConnection
			// throws for an error status, it returns null instead.
			this.input = this.connection.getInputStream();
		} catch (IOException e) {
			this.input = null;
		}
		return this.input;
	}

	@Override
	public InputStream getErrorStream() {
		// Null until run() has opened a connection.
		return this.connection == null ? null : this.connection.getErrorStream();
	}

	@Override
	public void close() {
		// Only the stream last returned by getInputStream is closed before disconnecting.
		if (this.input != null) {
			try {
				this.input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		disconnect();
	}

	@Override
	public void disconnect() {
		if (this.connection != null) {
			this.connection.disconnect();
		}
	}
}
