/*
 * Time picker that opens at the hour and minute read at construction, with the caller's 24-hour
 * choice and title.
 */
package com.syvaro.custom;

import java.util.Calendar;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * 时间选择对话框 with a title, starting at the current time; the hour and minute passed in are
 * not used.
 */
public class MyTimePickerDialog extends TimePickerDialog {

	public MyTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
			int minute, boolean is24HourView, String title) {
		super(context, listener, Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
				Calendar.getInstance().get(Calendar.MINUTE), is24HourView);
		setTitle(title);
	}
}
