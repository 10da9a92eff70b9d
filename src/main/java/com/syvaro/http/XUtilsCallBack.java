/*
 * Receives the three stages of a request made through HttpXUtils.
 */
package com.syvaro.http;

public interface XUtilsCallBack {

	public void loading();

	public void fail(String str);

	public void success(String str);

}
