/*
 * Reads and writes the local Bicycle table through the SQLiteDatabase it is given. Every public
 * method locks on the dao, so calls through one instance run one at a time. Writes go straight to
 * execSQL. Reads go through select, which joins the lock status and builds entities, or through
 * selectColumn, which returns one text value from the first matching row.
 */
package com.syvaro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvaro.entity.BicycleEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 自行车表操作类. BicycleEntity._ID is the BicycleID column; ID is only the local key. The
 * status comes from the BicycleLockStatus row of the same bicycle.
 */
public class BicycleDao {

	/**
	 * The column order here is the index order select reads, 0 to 10; reordering it means changing
	 * the constructor call too.
	 */
	private static final String SELECT = "select b.BicycleID,b.ImageUrl,b.Model,b.Color,"
			+ "b.InstallationPlace,b.InstallTime,b.IsDefaultBicycle,b.AreaCode,s.Status,b.Number,"
			+ "b.Evaluated from Bicycle b left join BicycleLockStatus s on s.BicycleID=b.BicycleID";

	private SQLiteDatabase db;

	public BicycleDao(SQLiteDatabase db) {
		this.db = db;
	}

	public synchronized boolean addBicycle(List<BicycleEntity> bicycles) {
		boolean isSuccess = true;
		try {
			for (BicycleEntity entity : bicycles) {
				// Each row is a separate statement with no transaction around the loop, so after a
				// failure the method returns false while the earlier rows stay stored.
				String sql = "insert into Bicycle (BicycleID,ImageUrl,Model,Color,InstallationPlace,"
						+ "InstallTime,IsDefaultBicycle,AreaCode,Number,Evaluated) values(?,?,?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[] { entity.get_ID(), entity.get_ImageUrl(),
						entity.get_Model(), entity.get_Color(), entity.get_RegisterPoliceName(),
						entity.get_InstallTime(), entity.get_IsDefaultBicycle(),
						entity.get_AreaCode(), entity.get_Number(), entity.get_Evaluated() });
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	public synchronized void deleteAllData() {
		db.execSQL("delete from Bicycle");
	}

	public synchronized boolean isDefaultByID(String BicycleID) {
		// The constant is compared to the result, so a missing bicycle or a null value gives
		// false.
		return "1".equals(selectColumn("IsDefaultBicycle", "BicycleID=?", BicycleID));
	}

	public synchronized List<BicycleEntity> selectBicyle() {
		return select("", new String[0]);
	}

	public synchronized BicycleEntity selectBicyleByID(String BicycleID) {
		List<BicycleEntity> list = select(" where b.BicycleID=?", new String[] { BicycleID });
		return list.isEmpty() ? null : list.get(0);
	}

	/** 可评价的车辆: Evaluated 1 (to rate) or 2 (rated). */
	public synchronized List<BicycleEntity> selectBicyleFilterNotAllowedEvaluate() {
		return select(" where b.Evaluated in (1,2)", new String[0]);
	}

	public synchronized String selectBicyleAreaCode(String BicycleID) {
		return selectColumn("AreaCode", "BicycleID=?", BicycleID);
	}

	public synchronized String selectDefalutBicyleID() {
		return selectColumn("BicycleID", "IsDefaultBicycle=?", "1");
	}

	public synchronized String selectDefaultBicycleAreaCode() {
		return selectColumn("AreaCode", "IsDefaultBicycle=?", "1");
	}

	/** 评价完成 */
	public synchronized void updateBicycle(String BicycleID) {
		db.execSQL("update Bicycle set Evaluated=2 where BicycleID=?", new Object[] { BicycleID });
	}

	/** 设为默认车辆, and every other bicycle not. */
	public synchronized void updateBicycleDefault(String BicycleID) {
		// One statement sets every row: the matching bicycle to '1' and all others to '0'. With
		// bicycles A, B and C and ID B, only B ends up as default; an unknown ID leaves no default
		// at all.
		db.execSQL("update Bicycle set IsDefaultBicycle=case when BicycleID=? then '1' else '0' end",
				new Object[] { BicycleID });
	}

	private String selectColumn(String column, String where, String arg) {
		Cursor c = null;
		try {
			// column and where are pasted into the SQL and only arg is bound; callers pass fixed
			// text for both. Unlike select, errors here are not caught and reach the caller.
			c = db.rawQuery("select " + column + " from Bicycle where " + where, new String[] { arg });
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private List<BicycleEntity> select(String where, String[] args) {
		List<BicycleEntity> list = new ArrayList<BicycleEntity>();
		Cursor c = null;
		try {
			// The left join keeps bicycles that have no status row, giving them a null status;
			// ordering by the local ID gives a stable list order.
			c = db.rawQuery(SELECT + where + " order by b.ID", args);
			while (c.moveToNext()) {
				list.add(new BicycleEntity(c.getString(0), c.getString(1), c.getString(2),
						c.getString(3), c.getString(4), c.getString(5), c.getString(6),
						c.getString(7), c.getString(8), c.getString(9), c.getInt(10)));
			}
		} catch (Exception e) {
			// On a failure the method returns the entities read so far, possibly none, instead of
			// throwing.
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}
}
