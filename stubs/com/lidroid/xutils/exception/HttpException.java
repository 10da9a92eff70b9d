/*
 * Stand-in for xUtils 2's HttpException (xUtils is not served): the failure of a request. The
 * exception code is the HTTP status of a reply of 300 or more, and 0 when no reply came.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
