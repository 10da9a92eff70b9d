/*
 * Stand-in for the AMap location SDK's error holder (the AMap SDK can't be had): error code 0
 * means the request succeeded.
 */
package com.amap.api.location.core;

public class AMapLocException extends Exception {

	private int errorCode;

	public AMapLocException() {
		this(0);
	}

	public AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
