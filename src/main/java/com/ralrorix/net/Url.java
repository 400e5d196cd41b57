/*
 * Bundles an address with request headers kept in insertion order; HttpConnector copies them onto
 * the request in that order. Calling setHeader with an existing name replaces its value.
 * getHeaders returns the live map, so changes made through it reach later requests.
 */
package com.ralrorix.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An address and the headers its request is sent with.
 */
public class Url {
	private String address;
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public Url(String address) {
		this.address = address;
	}

	public void setHeader(String name, String value) {
		this.headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return this.headers;
	}

	public String getAddress() {
		return this.address;
	}
}
