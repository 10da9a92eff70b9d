/*
 * Creates and versions the SQLite file "SyvaRo.db" with tables for bicycles, lock rules, their
 * weekday details and per-bicycle lock status. The helper is a singleton, and its first
 * getDbOpenHelper call also opens the writable database into the static sqLiteDatabase field. DAOs
 * read that field directly, as BicycleLockStatusDao.updateToUnlock does, so getDbOpenHelper must
 * have run before them.
 */
package com.syvaro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static DBOpenHelper dbOpenHelper;
	public static SQLiteDatabase sqLiteDatabase;

	/**
	 * Raising this number triggers onUpgrade on existing installs, and each new schema step needs
	 * a matching case there.
	 */
	private static int version = 3;

	// 构造函数私有
	private DBOpenHelper(Context context) {
		super(context, "SyvaRo.db", null, version); // 数据库名字为"SyvaRo.db"
	}

	/**
	 * Fresh installs get the latest schema, including Number and Evaluated, so the ALTER steps in
	 * onUpgrade run only on older databases.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Bicycle("
				+ "ID INTEGER primary key not null,"
				+ "BicycleID VARCHAR(10),"
				+ "ImageUrl VARCHAR(200),"
				+ "Model VARCHAR(20),"
				+ "Color VARCHAR(20),"
				+ "InstallationPlace VARCHAR(20),"
				+ "InstallTime VARCHAR(20),"
				+ "IsDefaultBicycle VARCHAR(10),"
				+ "AreaCode  VARCHAR(20),"
				+ "Number VARCHAR(50),"
				+ "Evaluated INT)");// 自行车相关信息表
		db.execSQL("CREATE TABLE LockRule("
				+ "ID INTEGER primary key not null,"
				+ "BicycleID VARCHAR(10),"
				+ "StartTime VARCHAR(20),"
				+ "EndTime VARCHAR(20),"
				+ "IsEnabled VARCHAR(10),"
				+ "NextEffectTime VARCHAR(20))");// 上锁规则表
		db.execSQL("CREATE TABLE BicycleLockStatus("
				+ "ID INTEGER primary key not null,"
				+ "BicycleID VARCHAR(10),"
				+ "UpdateTime VARCHAR(20),"
				+ "Status VARCHAR(10),"
				+ "LockRuleIDs VARCHAR(20))");// 自行车上锁状态表
		db.execSQL("CREATE TABLE LockRuleDetail("
				+ "ID INTEGER primary key not null,"
				+ "LockRuleID VARCHAR(10),"
				+ "Week VARCHAR(10))");// 上锁规则星期明细表
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each pass applies the step for version i+1: upgrading from 1 to 3 runs case 2, then case
		// 3, and the last pass reaches 4, which matches no case.
		for (int i = oldVersion; i <= newVersion; i++) {
			switch (i+1) {
				case 2:
					db.execSQL("ALTER TABLE Bicycle ADD COLUMN Number VARCHAR(50)");
					break;
				case 3:
					db.execSQL("ALTER TABLE Bicycle ADD COLUMN Evaluated INT");
					break;
			}
		}
	}

	// 单例.这个方法用于获取DBOpenHelper实例对象（单例模式）
	public static DBOpenHelper getDbOpenHelper(Context context) {
		// Later calls ignore their context argument and return the first instance.
		if (dbOpenHelper == null) {
			dbOpenHelper = new DBOpenHelper(context);
			sqLiteDatabase = dbOpenHelper.getWritableDatabase();
		}
		return dbOpenHelper;
	}

}
