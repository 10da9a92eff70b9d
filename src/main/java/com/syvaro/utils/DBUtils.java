/*
 * Reads the default bicycle's lock status with one join query on the shared database. The method
 * is synchronized, so callers query one at a time, and the cursor is closed on every path.
 */
package com.syvaro.utils;

import android.database.Cursor;

import com.syvaro.db.DBOpenHelper;

/**
 * 数据库查询工具
 */
public class DBUtils {

	/** 默认车辆的上锁状态: "1" locked; null when there is no default bicycle or no status row. */
	public static synchronized String inquiryDefalutBikeStatus() {
		Cursor c = null;
		try {
			c = DBOpenHelper.sqLiteDatabase.rawQuery("select s.Status from BicycleLockStatus s"
					+ " inner join Bicycle b on b.BicycleID=s.BicycleID where b.IsDefaultBicycle=?",
					new String[] { "1" });
			// If several bicycles are marked as default, only the first row returned counts.
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
