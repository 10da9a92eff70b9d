/*
 * Wraps the xUtils HttpUtils client for one-off GET and POST requests and hands each string
 * response to an XUtilsCallBack. Every call first checks connectivity through Utils. Without a
 * network it only shows a toast and never calls the callback, so callers must not wait for one.
 * POST also sends the logged-in user's ID and authorization code as headers, read from the login
 * info held by MyApplication.
 */
package com.syvaro.http;

import android.content.Context;

import com.syvaro.app.MyApplication;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class HttpXUtils {

	public static void get(final String url, final Context context,
			final XUtilsCallBack callBack) {
		if (Utils.checkNetwork(context)) {
			HttpUtils http = new HttpUtils();
			// Cache expiry 0 keeps a cached GET result from being returned, so each call reaches
			// the server.
			http.configCurrentHttpCacheExpiry(0);
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				public void onLoading(long total, long current,
						boolean isUploading) {
					// Called on every progress update, so a callback can see loading several times
					// before fail or success.
					callBack.loading();
				}

				@Override
				public void onFailure(HttpException exception, String message) {
					callBack.fail(message);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					callBack.success(responseInfo.result);
				}
			});
		} else {
			Utils.promptToast(context, "请确保网络通畅!");
		}
	}

	public static void post(String url, String str, Context context,
			final XUtilsCallBack callBack) {
		// The cast requires the application object to be a MyApplication, and getLoginInfo below
		// must be non-null or setting the headers throws.
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		if (Utils.checkNetwork(context)) {
				HttpUtils http = new HttpUtils();
				RequestParams param = new RequestParams();
				param.setHeader("UserID", myApplication.getLoginInfo().getID());
				param.setHeader("AuthorizationCode", myApplication
						.getLoginInfo().getAuthorizationCode());
				try {
					if (str != null) {

						// A null str sends the POST with no body, and the encoding exception also
						// leaves the body unset.
						param.setBodyEntity(new StringEntity(str, "UTF-8"));
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				http.send(HttpRequest.HttpMethod.POST, url, param,
						new RequestCallBack<String>() {

							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
								callBack.loading();
							}

							@Override
							public void onFailure(HttpException exception,
									String message) {
								// The exception code is appended with no separator, e.g. message
								// "Not Found" with code 404 gives "Not Found404".
								callBack.fail(message
										+ exception.getExceptionCode());
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								callBack.success(responseInfo.result);
							}
						});
		} else {
			Utils.promptToast(context, "请确保网络通畅！");
		}
	}
}
