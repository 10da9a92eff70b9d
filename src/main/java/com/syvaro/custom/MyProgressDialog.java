/*
 * Progress dialog with a title, a message and an endless spinner; the back key cannot cancel it,
 * so code must close it.
 */
package com.syvaro.custom;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载对话框: a modal spinner with a message. dismiss may be called from any thread.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		setMessage(message);
		setCancelable(false);
		setIndeterminate(true);
	}
}
