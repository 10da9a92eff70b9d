/*
 * Builds a date picker, then moves it to the date parsed from a text field.
 */
package com.syvaro.custom;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 日期选择对话框 with a title. It starts at the date in currentText ("yyyy-M-d"), or today when
 * the text is empty or not a date; the year, month and day passed in are not used.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int month,
			int day, String title, String currentText) {
		super(context, listener, year, month, day);
		Calendar calendar = Calendar.getInstance();
		try {
			// A null or unparsable text throws and leaves the calendar at now. Example: "2023-5-7"
			// gives year 2023, month 4 (zero-based), day 7; the default lenient parse rolls
			// "2023-13-1" over to January 2024.
			calendar.setTime(new SimpleDateFormat("yyyy-M-d").parse(currentText));
		} catch (Exception e) {
			// 无效日期: today
		}
		updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		setTitle(title);
	}
}
