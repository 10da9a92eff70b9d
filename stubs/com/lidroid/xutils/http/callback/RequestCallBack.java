/*
 * Stand-in for xUtils 2's RequestCallBack (xUtils is not served): what a request reports, on the
 * main thread.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * There is no onStart or onCancelled, both of which xUtils' RequestCallBack has.
 */
public abstract class RequestCallBack<T> {

	/** Progress of the reply's body: current of total bytes read. */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
