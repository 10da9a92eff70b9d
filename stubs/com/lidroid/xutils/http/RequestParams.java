/*
 * Stand-in for xUtils 2's RequestParams (xUtils is not served): the headers and the body of a
 * request.
 */
package com.lidroid.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Unlike xUtils', it takes no query-string or form parameters.
 */
public class RequestParams {

	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private HttpEntity bodyEntity;

	/** Sets a header, replacing one of the same name. */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public HttpEntity getBodyEntity() {
		return bodyEntity;
	}
}
