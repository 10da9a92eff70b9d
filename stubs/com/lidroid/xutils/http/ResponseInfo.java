/*
 * Stand-in for xUtils 2's ResponseInfo (xUtils is not served): a reply below 300, its body and
 * status.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;
	public final int statusCode;

	public ResponseInfo(T result, int statusCode) {
		this.result = result;
		this.statusCode = statusCode;
	}
}
